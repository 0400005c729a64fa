/*
 * Shows a page of other apps, loaded from a URL supplied by the AdService singleton, in a dialog
 * WebView. A progress indicator stays visible until the page finishes loading. onCreate installs a
 * chrome client that copies the page's console output to the log. It also installs a view client
 * that closes the dialog and hands any navigated link to an external ACTION_VIEW activity instead
 * of loading it in place.
 */
package com.soltenia.speedx.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltenia.speedx.AdService;
import com.soltenia.speedx.GameActivity;
import com.norlania.speedx3d.R;

/**
 * Shows more apps in a WebView
 */
public class MoreAppsDialog extends SpeedxDialog {

	public MoreAppsDialog(GameActivity context) {
		super(context, true);
	}
	
	/**
	 * Called when the dialog is first created, we create the gui elements and
	 * position them
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {

			setContent(getLayoutInflater().inflate(R.layout.webview, null));
			
			setTitle(getContext().getString(R.string.title_more_games));		
			setIconVisible(false);

			final WebView webview = (WebView)findViewById(R.id.webview);
			
			// Shown before loading starts; onPageFinished below hides it again.
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					Log.v("WebViewConsole", sourceID + ":" + lineNumber + " - " + message);
				}
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.v("WebViewConsole",cm.message() + " -- From line "
				  + cm.lineNumber() + " of "
				   + cm.sourceId() );
				 return true;
				}
			});

			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading (WebView view, String url) {
					// open clicked links outside the dialog
					dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					getContext().startActivity(intent);
					
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					// Runs when a page load completes, hiding the indicator shown before loadUrl.
					findViewById(R.id.progress).setVisibility(View.GONE);
				}
			});
			
			webview.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
			webview.setVerticalScrollbarOverlay(true);
			// JavaScript is enabled before loadUrl, so scripts on the loaded page can run.
			webview.getSettings().setJavaScriptEnabled(true);
			webview.loadUrl(AdService.getInstance().getMoreAppsUrl());
			
		} catch(Throwable t) {
		}
		
	}

}
