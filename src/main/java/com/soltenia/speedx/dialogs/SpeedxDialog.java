/*
 * Base dialog for the game that wraps subclass content in a shared layout with a title, icon,
 * close button and an optional small ad view, and lets a Zeemote controller drive it. While a
 * fullscreen dialog is started, the game renderer is paused either at once or after 300 ms,
 * depending on CPU architecture and screen size. onStop resumes either the renderer or the menu.
 * Controller callbacks are posted to a Handler made in onCreate and turned into D-pad key events
 * and focus moves, so setContent, setTitle and button input work only after onCreate has inflated
 * the layout.
 */
package com.soltenia.speedx.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltenia.speedx.GLMoPub;
import com.soltenia.speedx.GameActivity;
import com.norlania.speedx3d.R;
import com.mopub.mobileads.MoPubView;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.IButtonListener;

public abstract class SpeedxDialog extends Dialog implements IButtonListener {

	/**
	 * Created in onCreate on the thread that creates the dialog; buttonPressed and buttonReleased
	 * post to it, so they must not be called before onCreate.
	 */
	Handler handler;

	private ViewGroup root;

	/**
	 * Read only in onCreate, so ShowAd or the three-argument constructor must set it before the
	 * dialog is first created.
	 */
	protected boolean showAd;
	protected boolean fullscreen;
	/**
	 * Mirrors the value passed to setCancelable, because onStart uses it to decide whether the
	 * close button is shown.
	 */
	private boolean cancelable = true;
	protected GLMoPub glMoPub;
	protected boolean dialogActive;
	
	protected GameActivity gameActivity;
    protected Typeface tf;        
    private boolean closeButtonVisible = true;
    private boolean pauseOnStart = false;
    

    /**
     * Deferred pause posted by onStart; the isShowing check skips the pause if the dialog closed
     * within the delay, and onStop also removes it.
     */
    private Runnable pauseDelayedAct = new Runnable() {
        public void run() {
        	if(isShowing())
        		gameActivity.pauseRendererForDialog();
        }
    };
    
    public void ShowAd(boolean showAd) {
    	this.showAd = showAd;
    }
	public SpeedxDialog(GameActivity context, boolean fullscreen) {
		super(context, fullscreen? R.style.Theme_Dialog_Fullscreen : R.style.Theme_Dialog);
		this.fullscreen = fullscreen;
		gameActivity = context;

        tf = Typeface.createFromAsset(context.getAssets(), "fonts/quer.ttf");
        Display display = context.getWindowManager().getDefaultDisplay();
        
        // True means pause the renderer immediately, false means pause after the 300 ms delay:
        // ARMv5/v6 pause at once, ARMv7 and x86 are delayed, and any other or unknown architecture
        // falls back to screen area, so 480x320 = 153600 pixels or fewer pauses at once while
        // 800x480 = 384000 is delayed.
        String arch = System.getProperty("os.arch");
        pauseOnStart = false;
        if (arch != null){
            arch = arch.toLowerCase();
            if (arch.contains("armv6") || arch.contains("armv5"))
                pauseOnStart = true;
            else if (arch.contains("armv7") || arch.contains("x86"))
                pauseOnStart = false;
            else
                pauseOnStart = (display.getWidth() * display.getHeight()) <= 480*320;
        } else {
            pauseOnStart = (display.getWidth()*display.getHeight()) > 480*320 ? false : true;
        }
	}

	public SpeedxDialog(GameActivity context, boolean fullscreen, boolean showAdForThis) {
		this(context, fullscreen);
		showAd = showAdForThis;
		dialogActive = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // On devices chosen for an immediate pause, the renderer is stopped before the layout is
        // inflated; onStart pauses again when the dialog starts.
        if(fullscreen && pauseOnStart) {
			gameActivity.pauseRendererForDialog();
        }
		super.onCreate(savedInstanceState);
	    ViewGroup.LayoutParams params;

	    if (fullscreen)
	    	params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    else
	    	params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// root keeps the inflated layout for focus searches and as the default getFirstView
		// target.
		setContentView(root = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog, null), params);
		
		((TextView)findViewById(R.id.title)).setTypeface(tf);

		// With ads on, the ad helper takes the layout's ad view; otherwise that MoPubView is
		// destroyed and glMoPub stays null, so ClearAd then does nothing.
		if(showAd) {
			glMoPub = new GLMoPub();
			glMoPub.Initialize(gameActivity, findViewById(R.id.adviewSmall));
		}  else {
			MoPubView view = ((MoPubView)findViewById(R.id.adviewSmall));
			view.destroy(); 
		}

		handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if (msg.what == 0)
            		buttonReleasedImpl((ButtonEvent) msg.obj);
            	else 
            		buttonPressedImpl((ButtonEvent) msg.obj);
            }
		};
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}
	
	@Override
	public void setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		this.cancelable = cancelable;
	}

	@Override
	protected void onStart() {
        if (fullscreen) {
        	if (pauseOnStart) 
        		gameActivity.pauseRendererForDialog();
        	else
        		handler.postDelayed(pauseDelayedAct, 300);
        }
		super.onStart();
        // Controller input is routed here only while the dialog is started; onStop clears it.
        gameActivity.setZeemoteButtonListener(this);
        // The close button shows only when the dialog is cancelable and setCloseButtonVisible has
        // not hidden it; changes made after onStart take effect at the next start.
        if (cancelable && closeButtonVisible)
        	findViewById(R.id.close_button).setVisibility(View.VISIBLE);
        else
        	findViewById(R.id.close_button).setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        gameActivity.setZeemoteButtonListener(null);
        // Removing the pending delayed pause keeps it from running after the resume below.
        handler.removeCallbacks(pauseDelayedAct);
        if (fullscreen) 
			gameActivity.resumeRendererAfterDialog();			
        else 
			gameActivity.resumeMenuAfterDialog();			
	}

	/**
	 * Called by the controller listener; message what 1 marks a press and 0 a release, and
	 * handleMessage runs the matching Impl method on the handler's thread.
	 */
	public void buttonPressed(ButtonEvent e) {
        handler.sendMessage(handler.obtainMessage(1, e));
    }

	public void buttonReleased(ButtonEvent e) {
		handler.sendMessage(handler.obtainMessage(0, e));
    }
	
	public void ClearAd()
	{
		if(glMoPub != null)
			glMoPub.Destroy();
	}
	
	// Game actions: 1-4 move focus up/down/left/right, 5 and 6 select, 8 cancels
	public void buttonPressedImpl(ButtonEvent e) {

		// Actions 5 and 6 press the D-pad centre on the dialog itself, so the focused view is
		// activated.
		if (5 == e.getButtonGameAction() || 6 == e.getButtonGameAction())
        {
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        else if (8 == e.getButtonGameAction())
        	cancel();
        else if (1 == e.getButtonGameAction())
        {
        	// The activity gets the key first; only if it does not consume it does the dialog move
        	// focus itself, falling back to getFirstView when the found view refuses focus and
        	// staying put when none is found. Actions 2 to 4 repeat this for down, left and right.
        	if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))) {
    			View focused = root.findFocus();
    			View nextFocus = root.focusSearch(focused, View.FOCUS_UP);
    			if (nextFocus != null)
    			{
    				if (!nextFocus.requestFocus())
    					getFirstView().requestFocus();
    			}
        	}
        }        	
        else if (2 == e.getButtonGameAction())
        {
        	if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))) {
    			View focused = root.findFocus();
    			View nextFocus = root.focusSearch(focused, View.FOCUS_DOWN);
    			if (nextFocus != null)
    			{
    				if (!nextFocus.requestFocus())
    					getFirstView().requestFocus();
    			}
        	}
        }         
        else if (3 == e.getButtonGameAction())
        {
        	if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
        	{
    			View focused = root.findFocus();
    			View nextFocus = root.focusSearch(focused, View.FOCUS_LEFT);
    			if (nextFocus != null)
    			{
    				if (!nextFocus.requestFocus())
    					getFirstView().requestFocus();
    			}
        	}
        }
        else if (4 == e.getButtonGameAction())
        {
        	if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        	{
    			View focused = root.findFocus();
    			View nextFocus = root.focusSearch(focused, View.FOCUS_RIGHT);
    			if (nextFocus != null)
    			{
    				if (!nextFocus.requestFocus())
    					getFirstView().requestFocus();
    			}
        	}
        }
	}
	
    public void buttonReleasedImpl(ButtonEvent e) {
    	// Releases go only to the dialog, not the activity, and action 8 has no release handling.
    	if (5 == e.getButtonGameAction() || 6 == e.getButtonGameAction())
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        else if (1 == e.getButtonGameAction()) 
        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));        
        else if (2 == e.getButtonGameAction()) 
        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));        
        else if (3 == e.getButtonGameAction()) 
        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        else if (4 == e.getButtonGameAction()) 
        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    }    

	/**
	 * Fallback focus target when a found view will not take focus; it is the root layout unless a
	 * subclass overrides it.
	 */
	protected View getFirstView() {
		return root;
	}
	
	/**
	 * Adds the view to the content container at full width and height; the other overloads let the
	 * caller set width, or width and height.
	 */
	protected void setContent(View contentView) {
		LinearLayout contentHolder =  (LinearLayout)findViewById(R.id.content);
		contentHolder.addView(contentView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

	protected void setContent(View contentView, int width) {
		LinearLayout contentHolder =  (LinearLayout)findViewById(R.id.content);
		contentHolder.addView(contentView, width, LinearLayout.LayoutParams.FILL_PARENT);
	}

	protected void setContent(View contentView, int width, int height) {
		LinearLayout contentHolder =  (LinearLayout)findViewById(R.id.content);
		contentHolder.addView(contentView, width, height);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.title)).setText(title);
	}
	
	@Override
	public void setTitle(int id) {
		// Resolves the string resource and goes through setTitle(CharSequence), so the title view
		// must already exist.
		setTitle(getContext().getString(id));
	}
	
	public void setIconVisible(boolean visible) {
		findViewById(R.id.icon).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setIcon(int icon) {
		((ImageView)findViewById(R.id.icon)).setImageResource(icon);
	}
	
	/**
	 * Only stored; onStart applies it.
	 */
	public void setCloseButtonVisible(boolean visible) {
		this.closeButtonVisible = visible;
	}
}
