/*
 * Base for device list tabs that work without a login. On each start it refreshes the list and,
 * when the network client is running, registers the subclass's media device listener, which onStop
 * removes again. The listener is fetched once in onCreate, so the same instance is added and
 * removed. The credential flag is also cached in onCreate; when a later start finds it newly
 * validated, isFirstStart is set again before the refresh.
 */
package com.jalrevik.android.app.client.base.selector;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectorUnrestrictedTabListFragment extends SelectorTabListFragment {
  
  private MediaDeviceEventListener mediaDeviceEventListener;

  /**
   * Credential state as last seen by this fragment; here it only moves from false to true.
   */
  protected boolean isCredentialsValidated;

// ################ Lifecycle Methods ################
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this.getActivity());
    // Fetched once so that onStart and onStop pass the same object to the network manager.
    mediaDeviceEventListener = this.getMediaDeviceEventListener();
  }

  @Override
  public void onStart() {
    super.onStart();

    FragmentActivity activity = getActivity();

    // if we are shutting down, just log it
    if (PreferencesUtils.isAppShutdown(activity)) {
      Log.w(
          "Jalrevik-Client", 
          "SelectorUnrestrictedTabListFragment.onStart [" + simpleClassName + "] - app is shutdown, exit..."
      );
    }
    else {
      // if the network client is running, register the media device event listener
      if (networkManager.isNetworkClientRunning()) {
        try {
          // A failure to register is only logged; the refresh below still runs.
          networkManager.addMediaDeviceEventListener(mediaDeviceEventListener);
        }
        catch (JalrevikNetworkException e) {
          Log.e(
              "Jalrevik-Client", 
              "SelectorUnrestrictedTabListFragment.onStart [" + simpleClassName + "] - an error occurred adding the media device event listener",
              e
          );
        }
      }
      else {
        Log.w(
            "Jalrevik-Client", 
            "SelectorUnrestrictedTabListFragment.onStart [" + simpleClassName + "] - unable to add media device listener as network manager/service is not running"
        );
      }

      // if the local var is false and the pref is true, then state has changed
      if (
          !isCredentialsValidated &&
          PreferencesUtils.isCredentialsValidated(activity)
      ) {
        // A login since the last start counts as a first start again. For example, not validated
        // at onCreate but validated at the next onStart sets isFirstStart to true once, and later
        // starts skip this branch.
        isFirstStart = true;
        isCredentialsValidated = true;
      }

      // always refresh
      handleRefresh();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // if the network client is running, unregister the media device event listener
    if (networkManager.isNetworkClientRunning()) {
      try {
        // Mirrors onStart: removal is attempted only while the network client runs, and a failure
        // is only logged.
        networkManager.removeMediaDeviceEventListener(mediaDeviceEventListener);
      }
      catch (JalrevikNetworkException e) {
        Log.e(
            "Jalrevik-Client", 
            "SelectorUnrestrictedTabListFragment.onStop [" + simpleClassName + "] - an error occurred removing the media device event listener",
            e
        );
      }
    }
    else {
      Log.w(
          "Jalrevik-Client", 
          "SelectorUnrestrictedTabListFragment.onStop [" + simpleClassName + "] - unable to remove media device listener as network manager/service is not running"
      );
    }
  }

// ################ Overridden Methods/Implementations ################
  @Override
  protected List<Device> initListData() {
    // Fresh state begins with an empty device list.
    return new ArrayList<Device>();
  }



// ################ Abstract Methods ################

  // provides the media device event listener
  protected abstract MediaDeviceEventListener getMediaDeviceEventListener();
}
