package com.jalrevik.android.app.client.base.selector;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleButtonPressCallback;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.base.BaseListFragment;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectorTabListFragment extends BaseListFragment implements 
    HandleButtonPressCallback {

// ################ Properties ################
  protected List<?> listData;

  protected ArrayAdapter listAdapter;

  protected TextView emptyView;

  protected JalrevikFragmentAsyncTask<?,?,?> currentTask;

  protected boolean isFirstStart = true;

  protected int embeddedDevicesCount;



// ################ Abstract Methods ################

  protected abstract String getHeaderText();

  protected abstract String getInfoURL();

  protected abstract String getFetchingListDefaultText();

  protected abstract String getEmptyListDefaultText();

  public abstract void handleRefresh();

  protected abstract List<?> initListData();

  protected abstract ArrayAdapter initListAdapter();

  // ################ Lifecycle Methods ################
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // make sure the parent activity implements the right callbacks
    if (!(activity instanceof SelectorActivityCallback)) {
      throw new ClassCastException(
          activity + 
          " is not an instance of SelectorActivityCallback"
      );
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container, 
      Bundle savedInstanceState
  ) {
    View rc = null;

    // without a container there is nothing to inflate into, so return null
    if (container == null) {
      Log.w(
          "Jalrevik-Client", 
          "SelectorTabListFragment.onCreateView [" + simpleClassName + "] - no container, returning null"
      );
    }
    else {
      rc = inflater.inflate(R.layout.fragment_selector_tab_list, null);
    }

    return rc;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (view != null) {
      // UI setup
      this.initUI();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    FragmentActivity activity = getActivity();
    boolean isStateInited = false;

    // the activity can be re-created without a saved instance state
    if (savedInstanceState == null) {
      // pick up the saved state bundle from the fragment args
      Bundle b = this.getArguments();

      // if we get our state from the fragment args bundle, clone it before destroying it
      // so that reInitFragmentState works with a state bundle
      if (b.containsKey("listData")) {
        Log.w(
            "Jalrevik-Client", 
            "SelectorTabListFragment.onActivityCreated [" + simpleClassName + "] - no saved state, using saved args"
        );
        savedInstanceState = (Bundle)b.clone();

        // clear the saved state from our fragment args
        b.remove("listData");
        b.remove("embeddedDevicesCount");
      }
    }

    // now if we have some state, try and re-init the fragment with it
    if (savedInstanceState != null) {
      // this will re-init properties from saved state bundle
      try {
        reInitFragmentState(savedInstanceState);
        isStateInited = true;
      }
      catch (Exception e) {
        Log.w(
            "Jalrevik-Client", 
            "SelectorTabListFragment.onActivityCreated [" + simpleClassName + "] - unable to re-init state",
            e
        );
      }
    }

    // if we didn't have any state, or a problem re-initing the state,
    // just re-init it in a default manner
    if (!isStateInited) {
      try {
        this.initFragmentState();
      }
      catch (Exception e) {
        Log.e(
            "Jalrevik-Client",
            "SelectorTabListFragment.onActivityCreated [" + simpleClassName + "] - an error occurred trying to init the fragment state",
            e
        );

        ToastUtils.showToastShort(
            4,
            activity, 
            getString(R.string.default_error_text)
        );

        // set the result of this activity
        activity.setResult(Activity.RESULT_CANCELED);

        // finish this activity
        activity.finish();

        // and return
        return;
      }
    }

    // now init the list view and assign our list model to it
    listAdapter = initListAdapter();
    this.setListAdapter(listAdapter);
  }

  // store the list model in the fragment args bundle so that it survives
  // activity restarts
  @Override
  public void onStop() {
    super.onStop();

    // pick up the fragment args bundle to store the state in
    Bundle b = this.getArguments();

    // cast the listData object into an ArrayList so that we can force
    // its serialization, otherwise we run the risk of getting a NON_SERIALIZABLE
    // exception on restore
    b.putSerializable("listData", (ArrayList)listData);
    b.putInt("embeddedDevicesCount", embeddedDevicesCount);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // cancel any outstanding tasks
    if (
        (currentTask != null) && 
        !currentTask.isFinished()
    ) {
      Log.i("Jalrevik-Client", "SelectorTabListFragment.onDestroy - cancelling current task");
      currentTask.cancel(true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // cast the listData object into an ArrayList so that we can force
    // its serialization, otherwise we run the risk of getting a NON_SERIALIZABLE
    // exception on restore
    outState.putSerializable("listData", (ArrayList)listData);
    outState.putInt("embeddedDevicesCount", embeddedDevicesCount);
  }

// ################ Overridden Methods/Implementations ################
  @Override
  public boolean handleBackButtonPress() {
    return false;
  }
  
// ################ Infrastructure Methods ################
  protected void initFragmentState() throws Exception {
    // initialise the list data model
    listData = initListData();
    embeddedDevicesCount = 0;
  }

  @SuppressWarnings("unchecked")
  protected void reInitFragmentState(Bundle savedInstanceState) throws Exception {
    // test for expected state - throw exception if its not present so we
    // just reset however the fragment wishes
    if (!savedInstanceState.containsKey("listData")) {
      throw new Exception("Saved state missing: listData");
    }

    listData = (List<?>) savedInstanceState.getSerializable("listData");

    // if we could not re-init the listData from saved state, re-init via method
    if (listData == null) {
      Log.w(
          "Jalrevik-Client", 
          "SelectorTabListFragment.reInitFragmentState [" + simpleClassName + "] - saved list data is null, re-initing list data"
      );
      listData = initListData();
    }

    // test for expected state - throw exception if its not present so we
    // just reset however the fragment wishes
    if (!savedInstanceState.containsKey("embeddedDevicesCount")) {
      throw new Exception("Saved state missing: embeddedDevicesCount");
    }

    embeddedDevicesCount = savedInstanceState.getInt("embeddedDevicesCount");
  }

  protected void initUI() {
    FragmentActivity activity = getActivity();

    // set the header text
    TextView headerTextView = (TextView) activity.findViewById(R.id.selector_header_title);
    headerTextView.setText(getHeaderText());

    // setup the info link onClick
    View headerView = activity.findViewById(R.id.selector_header_info);
    headerView.setClickable(true);
    headerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogUtils.showInfoWebViewDialog(
            SelectorTabListFragment.this.getActivity(),
            getHeaderText(),
            getInfoURL()
        );
      }
    });

    // change the empty text to reflect that a fetching operation is in progress
    emptyView = (TextView) this.getListView().getEmptyView();
    if (emptyView != null)
      emptyView.setText(getFetchingListDefaultText());
  }

  // fetch the content for the tab list
  protected abstract JalrevikFragmentAsyncTask<?,?,?> fetchContent();
}
