/*
 * Shows a channel's configuration page in a WebView, with a finish button that hands control back
 * to the host activity through ChannelConfigActivityCallback. The metadata and URL come in as
 * fragment arguments built by newInstance, or from saved state on re-creation. They are loaded
 * into the WebView in onActivityCreated, once the view exists. CustomisedWebViewClient keeps
 * navigation inside the WebView, shows a progress dialog while a page loads, and shows an error
 * dialog on load or SSL errors.
 */
package com.jalrevik.android.app.client.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.ChannelConfigActivityCallback;
import com.jalrevik.android.app.client.base.BaseFragment;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.ChannelMetadata;

public final class ChannelConfigFragment extends BaseFragment {

    // --- STATIC ATTRIBUTES

    public static final String TAG = "JalrevikChannelConfigFragment";

    // --- ATTRIBUTES

    private ChannelMetadata channelMetadata;

    private String configurationURL; 

    // --- CONSTRUCTORS AND INITIALIZERS

    public static ChannelConfigFragment newInstance(final ChannelMetadata channelMetadata, final String configurationURL) {
    	// Values go into the arguments Bundle, not into fields. The framework re-creates fragments
    	// through the no-argument constructor and hands back the arguments, so they survive. The
    	// keys must match initFragmentState.
    	ChannelConfigFragment channelConfigFragment = new ChannelConfigFragment();
    	// build the arguments for this fragment
        Bundle args = new Bundle();
        args.putSerializable("channelMetadata", channelMetadata);
        args.putString("channelConfigurationURL", configurationURL);
        channelConfigFragment.setArguments(args);
    	
        return channelConfigFragment;
    }

    // --- BUSINESS METHODS

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented the callback
		// interface. If not, it throws an exception.
		if (!(activity instanceof ChannelConfigActivityCallback)) {
			throw new ClassCastException(activity + " is not an instance of ChannelConfigActivityCallback");
		}
	}    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the view is not attached here; the fragment manager
		// attaches the returned view.
		View channelConfigView = inflater.inflate(R.layout.fragment_channel_config, null);

		// set up the configuration web view
		WebView webViewConfig = (WebView) channelConfigView.findViewById(R.id.channel_config_webview);
		webViewConfig.setScrollbarFadingEnabled(true);
		// set a web view client which handles error callbacks, so that we can do stuff to handle errors etc
		webViewConfig.setWebViewClient(new CustomisedWebViewClient());
		webViewConfig.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// JavaScript is switched on for the page loaded into this view;
		// setJavaScriptCanOpenWindowsAutomatically above also lets scripts open windows.
		webViewConfig.getSettings().setJavaScriptEnabled(true);

		// set a callback on the finish button
		Button configurationFinishButton = (Button) channelConfigView.findViewById(R.id.channel_config_button);
		// The cast in onClick relies on the onAttach check, which guarantees the host implements
		// ChannelConfigActivityCallback.
		configurationFinishButton.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   ((ChannelConfigActivityCallback) getActivity()).handleChannelConfigFinish();
		   }
		});

		// use inset scroll bars on Ice Cream Sandwich and later
		if (AndroidUtils.isAtLeastIceCreamSandwich()) {
			webViewConfig.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);	
		}
		
        return channelConfigView;
	}	    
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// do nothing at the moment
	} 

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	   super.onActivityCreated(savedInstanceState);

	   FragmentActivity activity = getActivity();
	   
	   // if the bundle was passed in then use it to re-init state, otherwise because we're not re-creating
	   // the fragment we can just use the fragment arguments to init state
	   
	   boolean isStateInited = false;
	   
	   // Saved state takes precedence, and the arguments are the fallback. This is the same order
	   // the activity uses for its own state.
	   if (savedInstanceState != null) {
		   try {
			   this.reInitFragmentState(savedInstanceState);
			   isStateInited = true;
		   } catch (Exception e) {
			   Log.w("Jalrevik-Client", "ChannelConfigFragment.onActivityCreated - unable to re-init state", e);
			   isStateInited = false;
		   }
	   }
	   
	   // initFragmentState does not check for keys. If the arguments lack a value, the field stays
	   // null and is caught by the checks below. Those checks throw instead of finishing the
	   // activity the way the catch block does.
	   if (!isStateInited) {
		   try {
			   this.initFragmentState();
		   } catch (Exception e) {
			   Log.e("Jalrevik-Client", "ChannelConfigFragment.onActivityCreated - an error occurred trying to init the fragment state", e);
			   ToastUtils.showToastShort(4, activity, getString(R.string.default_error_text));
			   activity.setResult(Activity.RESULT_CANCELED);
			   activity.finish();
			   return;
		   }
	   }	   

	   // Either value can still be null here, because reInitFragmentState accepts keys whose
	   // values are null and initFragmentState does not check.
	   if (channelMetadata == null) {
		   throw new IllegalStateException("No channel metadata specified, channelMetadata: null");
	   }
	   
	   if (configurationURL == null) {
		   throw new IllegalStateException("No channel configuration URL specified, channelMetadata: " + channelMetadata.getBoosterName());
	   }
	   
	   Log.i("Jalrevik-Client", "ChannelConfigFragment.onActivityCreated - channelMetadata: " + channelMetadata.getBoosterName() + ", config url: " + configurationURL);

	   // set the web view content
	   WebView configurationWebView = (WebView) this.getView().findViewById(R.id.channel_config_webview);
	   // The load happens here, not in onCreateView, because both the view and the state are ready
	   // only at this point in the lifecycle.
	   configurationWebView.loadUrl(configurationURL);
	   
	   // setup the action bar title
	   if (this.getView() != null && channelMetadata != null) {
		   // The header title lives in the activity's layout, not the fragment's, so it is looked
		   // up through getActivity(). If the layout has no header, nothing happens. The ${1}
		   // token is replaced with the booster name: a title text "A ${1}" with booster name "B"
		   // becomes "A B".
		   TextView headerTitleTextView = (TextView) getActivity().findViewById(R.id.header_title);
			if (headerTitleTextView != null) {
				headerTitleTextView.setText(this.getString(R.string.channel_config_title_text).replace("${1}", channelMetadata.getBoosterName()));
			}
	   }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones reInitFragmentState requires. Otherwise a re-created
		// fragment falls back to its arguments.
		outState.putSerializable("channelMetadata", channelMetadata);
		outState.putString("channelConfigurationURL", configurationURL);
	}	

	/**
	 * Unlike reInitFragmentState, missing keys just leave the fields null instead of throwing. A
	 * null arguments Bundle leaves both fields unchanged.
	 */
	private void initFragmentState() throws Exception {
		
		Bundle bundle = this.getArguments();

		if (bundle != null) {
			channelMetadata = (ChannelMetadata) bundle.getSerializable("channelMetadata");
			configurationURL = bundle.getString("channelConfigurationURL");
		}
	}	

	/**
	 * Fails as soon as either key is absent, which sends onActivityCreated to the arguments
	 * instead.
	 */
	private void reInitFragmentState(Bundle savedInstanceState) throws Exception {

		if (savedInstanceState.containsKey("channelMetadata")) {
			channelMetadata = (ChannelMetadata) savedInstanceState.getSerializable("channelMetadata");
		} else {
			throw new Exception("Saved state missing: channelMetadata");
		}
		if (savedInstanceState.containsKey("channelConfigurationURL")) {
			configurationURL = savedInstanceState.getString("channelConfigurationURL");
		} else {
			throw new Exception("Saved state missing: channelConfigurationURL");
		}
	}	

	/**
	 * Its lifecycle callbacks call getActivity() and getString() on the enclosing fragment, so
	 * they depend on the fragment still being attached.
	 */
	class CustomisedWebViewClient extends WebViewClient  {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			Log.i("Jalrevik-Client", "ChannelConfigDialogFragment.CustomisedWebViewClient.onPageStarted - url: " + url);
			
			// show an infinite spinner informing user that page is loading
			DialogUtils.showInfiniteProgressDialog(getActivity(), getString(R.string.default_info_dialog_title), 
					getString(R.string.channel_config_loading_page_text));
		}
		public void onPageFinished(WebView view, String url) {
			  super.onPageFinished(view, url);

				Log.i("Jalrevik-Client", "ChannelConfigDialogFragment.CustomisedWebViewClient.onPageFinished - url: " + url);

				// switch off dialog now that page has loaded
			  DialogUtils.dismissInfiniteProgressDialog(getActivity());
		}
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			Log.w("Jalrevik-Client", "ChannelConfigDialogFragment.CustomisedWebViewClient.onReceivedError - errorCode: " + errorCode + ", description: " + description
					+ ", failingUrl: " + failingUrl);

			DialogUtils.showErrorMessageDialog(getActivity(), getString(R.string.channel_config_error_loading_page_text));
		}
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// super runs first. The default WebViewClient handling of an SSL error cancels the
			// load, and then the user sees the same error dialog as for other load errors.
			super.onReceivedSslError(view, handler, error);
			
			Log.w("Jalrevik-Client", "ChannelConfigDialogFragment.CustomisedWebViewClient.onReceivedSslError - error: " + error);
			
			DialogUtils.showErrorMessageDialog(getActivity(), getString(R.string.channel_config_error_loading_page_text));
		}
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("Jalrevik-Client", "ChannelConfigDialogFragment.CustomisedWebViewClient.shouldOverrideUrlLoading - url: " + url);
			// Loading the URL in this same view and returning true keeps every link inside the
			// configuration WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}

}
