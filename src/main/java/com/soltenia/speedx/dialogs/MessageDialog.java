/*
 * A general message box. The constructors store an optional icon, a title, a message, up to two
 * button labels and a DialogInterface listener, and onCreate builds the messagebox layout from
 * them. A click on either button is reported to the listener as BUTTON_POSITIVE or
 * BUTTON_NEGATIVE, and then the dialog dismisses itself unless told not to. setWideButtons and
 * removeButtons change only a flag, and onCreate reads those flags when it builds the layout, so
 * they must be called before then.
 */
package com.soltenia.speedx.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltenia.speedx.GameActivity;
import com.norlania.speedx3d.R;

/**
 * Utility dialog for displaying a message with buttons
 */
public class MessageDialog extends SpeedxDialog implements View.OnClickListener {

	/**
	 * May be null, in which case a click only dismisses the dialog (when isDismiss is set).
	 */
	private DialogInterface.OnClickListener listener;
	
	/**
	 * When true, which is the default, every button click dismisses the dialog after the listener
	 * has run.
	 */
	private boolean isDismiss = true;
	
	private CharSequence title, message, positiveButton, negativeButton;
	private Integer iconId;
	private boolean wideButtons;
	/**
	 * Consulted only when neither button label is given, where it chooses between hiding both
	 * buttons and showing a single close button.
	 */
	private boolean removeButtons = false;
	
	public MessageDialog(GameActivity context, CharSequence title, CharSequence message, 
			DialogInterface.OnClickListener listener) {
		this(context, null, title, message, null, null, listener);
	}
	
	public MessageDialog(GameActivity context, CharSequence title, CharSequence message) {
		this(context, null, title, message, null, null, null);
	}

	public MessageDialog(GameActivity context, Integer iconId, CharSequence title, CharSequence message) {
		this(context, iconId, title, message, null, null, null);
	}

	public MessageDialog(GameActivity context, CharSequence title, CharSequence message, 
			CharSequence positiveButton, DialogInterface.OnClickListener listener) {
		this(context, null, title, message, positiveButton, null, listener);
	}
	
	public MessageDialog(GameActivity context, Integer iconId, CharSequence title, CharSequence message, 
			CharSequence positiveButton, DialogInterface.OnClickListener listener) {
		this(context, iconId, title, message, positiveButton, null, listener);
	}

	public MessageDialog(GameActivity context, CharSequence title, CharSequence message, 
			CharSequence positiveButton, CharSequence negativeButton,
			DialogInterface.OnClickListener listener) {
		this(context, null, title, message, positiveButton, negativeButton, listener);
	}

	/**
	 * The shorter overloads chain to this one. It passes false to the base constructor, while the
	 * overload below passes its fullscreen flag in the same position.
	 */
	public MessageDialog(GameActivity context, Integer iconId, CharSequence title, CharSequence message,
			CharSequence positiveButton, CharSequence negativeButton,
			DialogInterface.OnClickListener listener) {
		super(context, false);

		this.iconId = iconId;
		this.title = title;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.listener = listener;
	}


	/**
	 * Same as above, except the caller chooses fullscreen; a fullscreen dialog skips the message
	 * width clamp in onCreate.
	 */
	public MessageDialog(GameActivity context, boolean fullscreen, Integer iconId, CharSequence title, CharSequence message,
			CharSequence positiveButton, CharSequence negativeButton,
			DialogInterface.OnClickListener listener) {
		super(context, fullscreen);

		this.iconId = iconId;
		this.title = title;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.listener = listener;
	}

	
	public void setOnClickListener(DialogInterface.OnClickListener l) {
		listener = l;
	}

	/**
	 * Called when the dialog is first created, we create the gui elements and position them
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The display width in pixels, used below to fix the message width; for example, 1080
		// gives 810.
		int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		setContent(LayoutInflater.from(getContext()).inflate(R.layout.messagebox, null));
		setTitle(title);
		setCloseButtonVisible(false);
		
		((TextView)findViewById(R.id.message)).setText(message);
		// Only non-fullscreen dialogs pin the message to exactly three quarters of the screen
		// width, by setting both the minimum and the maximum width.
		if(!fullscreen) {
			((TextView)findViewById(R.id.message)).setMaxWidth(width*3/4);
			((TextView)findViewById(R.id.message)).setMinWidth(width*3/4);
		}
		if(iconId != null) {
			setIconVisible(true);
			setIcon(iconId);
		}
		
		// Both buttons use the same font from the assets, loaded each time onCreate runs.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/quer.ttf");
		Button positive = (Button)findViewById(R.id.positive);
		Button negative = (Button)findViewById(R.id.negative);
		positive.setTypeface(tf);
		negative.setTypeface(tf);
		
		// Each button gets the same layout weight, 0.5 when wide and 0.3 otherwise.
		float weight = wideButtons ? 0.5f : 0.3f;
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)negative.getLayoutParams();
		lp.weight = weight;
		negative.setLayoutParams(lp);
		lp = (LinearLayout.LayoutParams)positive.getLayoutParams();
		lp.weight = weight;
		positive.setLayoutParams(lp);
		
		// Both buttons share this dialog as their click handler, and onClick tells them apart by
		// comparing the clicked view with the positive button.
		positive.setOnClickListener(this);
		negative.setOnClickListener(this);

		if(positiveButton == null && negativeButton == null) {
			// no buttons given: either hide both or show a single close button
			if(removeButtons){
				positive.setVisibility(View.GONE);
				negative.setVisibility(View.GONE);
			} else {
				// The negative button doubles as the close button, so clicking it reports
				// BUTTON_NEGATIVE to any listener.
				positive.setVisibility(View.GONE);
				negative.setVisibility(View.VISIBLE);
				negative.setText(R.string.alert_button_close);
			}
		} else {
			if (positiveButton != null) {
				positive.setVisibility(View.VISIBLE);
				positive.setText(positiveButton);
			} else {
				positive.setVisibility(View.GONE);
			}

			if (negativeButton != null) {
				negative.setVisibility(View.VISIBLE);
				negative.setText(negativeButton);
			} else {
				negative.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any click that is not on the positive button, including the default close button, reports
	 * BUTTON_NEGATIVE. The listener runs before the dismissal.
	 */
	public void onClick(View src) {
		if(listener != null)
			listener.onClick(this, src == findViewById(R.id.positive)? 
					DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		if(isDismiss) dismiss();
	}
	
	public void setDismissAfterClick(boolean isDismiss) {
		this.isDismiss = isDismiss;
	}

	public void setWideButtons(boolean wide) {
		this.wideButtons = wide;
	}	
	
	public void removeButtons() {
		this.removeButtons = true;
	}
	
	/**
	 * Returns the first visible button, positive before negative, or null when both are hidden.
	 */
	@Override
	protected View getFirstView() {
		View res = (Button)findViewById(R.id.positive);
		if(res.getVisibility() != View.VISIBLE) {
			res = (Button)findViewById(R.id.negative);
		}
		if(res.getVisibility() != View.VISIBLE) {
			res = null;
		}
		return res;
	}


}
