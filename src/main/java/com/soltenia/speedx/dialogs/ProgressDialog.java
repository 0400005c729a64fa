/*
 * Themed dialog that shows the progress layout with a single message line. The layout is inflated
 * in the constructors and only attached in onCreate, so setMesssage can be called before the
 * dialog is shown. The protected constructor leaves the message text and its font unset.
 */
package com.soltenia.speedx.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norlania.speedx3d.R;

public class ProgressDialog extends Dialog
{
	private View content;
	
	protected ProgressDialog(Context context)
	{
		super(context, R.style.Theme_Dialog);
		content = LayoutInflater.from(context).inflate(R.layout.progress, null);
	}
	
	public ProgressDialog(Context context, String initialMessage)
	{
		super(context, R.style.Theme_Dialog);
		content = LayoutInflater.from(context).inflate(R.layout.progress, null);
		setMesssage(initialMessage);
		((TextView)content.findViewById(R.id.progress_message)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/quer.ttf"));
	}
	
	public void setMesssage(String message)
	{
		((TextView) content.findViewById(R.id.progress_message)).setText(message);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(content);
	}
}
