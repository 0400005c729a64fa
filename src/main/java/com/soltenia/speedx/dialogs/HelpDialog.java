/*
 * Shows a help page bundled in the app's assets in a WebView inside a dialog. onCreate inflates
 * the webview layout, hides the icon and gives the page a dark background. It then loads the URL
 * that getHelpURL builds from the device locale and the given file name.
 */
package com.soltenia.speedx.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.soltenia.speedx.GameActivity;
import com.norlania.speedx3d.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Displays the app's help in a pop up dialog
 */
public class HelpDialog extends SpeedxDialog {

	private String title;
	private String helpFile;

	public HelpDialog(GameActivity context, String title, String helpFile, boolean ShowAd) {
		super(context, true, ShowAd);
		
		this.title = title;
		this.helpFile = helpFile;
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
			
			setTitle(title);		
			setIconVisible(false);

			WebView webview = (WebView)findViewById(R.id.webview);
			webview.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
			webview.setVerticalScrollbarOverlay(true);

			webview.loadUrl(getHelpURL());
			
		} catch(Throwable t) {
		}
		
	}

	private String getHelpURL() {
		String current = java.util.Locale.getDefault().getLanguage();
		String currentCountry = java.util.Locale.getDefault().getCountry();
		String help = null;
		try{
			// If listing the assets throws, help stays null and the English folder is used.
			String[] helpLocalizations = getContext().getAssets().list("help");
			// An empty country code skips the regional lookup, so only the bare language is tried.
			if(!"".equals(currentCountry)) {
				String temp = current + "-r"+currentCountry;
				for(String cand : helpLocalizations)
					if(cand.equals(temp)) { help = temp; break; }
			}	
			if(help == null) {
				for(String cand : helpLocalizations)
					if(cand.equals(current)) { help = current; break; }
			}
		} catch (IOException e) { e.printStackTrace(); }
		// Fall back to English when no matching localization exists
		if(help == null) help = "en";
		String res = "file:///android_asset/help/"+help+"/"+helpFile;
		return res;
	}
	
}
