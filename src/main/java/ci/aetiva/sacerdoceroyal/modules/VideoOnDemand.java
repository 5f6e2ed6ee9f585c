/*
 * Shows a remote video page in a WebView and swaps it for an error panel while offline.
 * onCreateView sets up the WebView with JavaScript on, no saved form data and no zoom, and
 * installs a chrome client that logs JavaScript alerts. The page loads only when
 * CheckLocalConnection reports a connection, on create, on refresh and on every resume.
 */
package ci.aetiva.sacerdoceroyal.modules;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ci.aetiva.sacerdoceroyal.MainActivity;
import ci.aetiva.sacerdoceroyal.R;

public class VideoOnDemand extends Fragment {

	
	/**
	 * Tag for the JavaScript alert messages logged by MyWebChromeClient.
	 */
	private static final String LOG_TAG = "WebViewDemo";
	private WebView mWebView;
	String URL_vod = "http://203.0.113.5/mobile/data.php?action=video";
	RelativeLayout rlerr;
	public ImageButton buttonRefresh;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.module_videoondemand, container, false);
		mWebView = (WebView) rootView.findViewById(R.id.WebViewVOD);

		rlerr = (RelativeLayout) rootView.findViewById(R.id.RL_errorConnection); 
		buttonRefresh = (ImageButton) rlerr.findViewById(R.id.btnRefreshViewErrConnexion);
		// refresh button
		buttonRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{ 
				if (CheckLocalConnection()) 
				{					
					mWebView.loadUrl(URL_vod);
				}
			}

		});

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		// Without a chrome client, JavaScript alerts are not routed to onJsAlert.
		mWebView.setWebChromeClient(new MyWebChromeClient());

		if (CheckLocalConnection()) {
			mWebView.loadUrl(URL_vod);
		}


		return rootView;

	}	


	/**
	 * Provides a hook for calling "alert" from javascript. Useful for
	 * debugging your javascript.
	 */
	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Log.d(LOG_TAG, message);
			result.confirm();
			return true;
		}
	}

	/**
	 * Asks MainActivity to refresh its state, then shows the WebView when online or the error
	 * panel when offline.
	 */
	public boolean CheckLocalConnection()
	{
		((MainActivity)getActivity()).CheckConnection();

		if (MainActivity.isEtatConnexion()) 
		{
			Log.e("CheckLocalConnection", "dans if");
			rlerr.setVisibility(View.GONE);	
			mWebView.setVisibility(View.VISIBLE);
			return true;		
		}
		else 
		{	
			Log.e("CheckLocalConnection", "dans else");
			rlerr.setVisibility(View.VISIBLE);	
			mWebView.setVisibility(View.GONE);
			return false;
		}		
	}
	
	
	/**
	 * Reloads the page on every resume while online, so a video that was playing starts over.
	 */
	public void onResume() {
		super.onResume();
		if (CheckLocalConnection()) {
			mWebView.loadUrl(URL_vod);
		}

	}

}
