/*
 * Work runs on the Unity activity's UI thread, because WebView must be created and used there.
 * Callers start a load with ResolveURL, poll GetURL and release the view with CleanUp. A single
 * shared instance comes from GetInstance.
 */
package com.weltetia.utils;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class SFUrlResolver {

	/**
	 * Loads a URL in a hidden webview and records the URL of the last
	 * finished page, so the final target of redirects can be read back.
	 */
	
	private WebView _webView;
	private static SFUrlResolver _resolver = null;
	
	private String _lastKnownUrl;
	
	public static SFUrlResolver GetInstance()
	{
		if(_resolver == null)
			_resolver = new SFUrlResolver();
		return _resolver;
	}
	
	public SFUrlResolver(){
		_webView = null;
		_lastKnownUrl = "";
	}
	
	private WebViewClient _webViewClient = new WebViewClient(){
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("UnityWelteTia", "OnPageFinished url="+url);
			// Called on the UI thread for every finished page. Polling may therefore see
			// intermediate URLs before the value settles on the final redirect target.
			_lastKnownUrl = url; 
		}
	};
	
	public  void ResolveURL(String url){
		// Set before posting, so GetURL returns the input URL rather than a previous result until
		// a page finishes.
		_lastKnownUrl = url;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				// Destroying the previous view means a new call abandons any load still in
				// progress.
				if(_webView != null)
					_webView.destroy();
				_webView = new WebView(UnityPlayer.currentActivity);
				_webView.setWebViewClient(_webViewClient);
				_webView.setVisibility(View.GONE);
				_webView.loadUrl(url);
				Log.d("UnityWelteTia", "openning webview url="+url);
			}
		});	
	}
	
	public String GetURL(){
		return _lastKnownUrl;
	}

	public void CleanUp(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				if(_webView != null)
					_webView.destroy();
				_webView = null;
			}
		});
	}
}
