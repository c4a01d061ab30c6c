/*
 * Shows a black overlay and a loading image while each page loads and hides them when the page
 * finishes. Finished pages also supply the host for MainActivity.SERVER while SERVER is still
 * empty.
 */
package com.privera.ibasketmanager3

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reads and changes the views and fields of the MainActivity passed in.
 */
class CustomWebViewClient(private val mainActivity: MainActivity) : WebViewClient() {
  private var pageStarted=false;
  override fun onReceivedHttpAuthRequest(
      view: WebView, handler: HttpAuthHandler, host: String, realm: String
  ) {
	Log.d("strikermanager32","onReceivedHttpAuthRequest: $host $realm")
	handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
		Log.d("strikermanager32","onPageStarted: $url ")
	pageStarted=true;
	mainActivity.shouldShowLoading=true;
	mainActivity.blackOverlay.visibility=View.VISIBLE
	mainActivity.loadingImage.visibility = View.VISIBLE // Ensure loading is visible
    }

  override fun onPageFinished(view: WebView?, url: String?) {
		Log.d("strikermanager32","onPageFinished: $url ")
	if(mainActivity.SERVER.length==0 ){
		var host:String?=if(url!=null){ Uri.parse(url).host } else{null}
		if( ! host.isNullOrBlank()){
			Log.d("strikermanager32","cambio SERVER a $host")
			mainActivity.SERVER=host
		}
	}
	mainActivity.blackOverlay.visibility=View.GONE
	mainActivity.loadingImage.visibility = View.GONE // Hide loading indicator when done

	pageStarted=false;
  }
}
