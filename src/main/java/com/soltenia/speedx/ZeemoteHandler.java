/*
 * Runs a Zeemote controller connection flow through the library's StateManager, branching on the
 * current state's type: 0 hidden, 1 user choice, 2 processing, 3 message. Interactive connection
 * shows one dialog per state; each dialog's callback advances the state and calls updateUI again,
 * until the hidden state is reached and the delegate gets onUiHidden. Silent reconnection shows
 * nothing: it answers choice lists with their first entry, waits on processing listeners, and
 * rolls back to hidden when any other state appears. Processing callbacks that touch a dialog are
 * re-posted to the UI thread.
 */
package com.soltenia.speedx;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soltenia.speedx.dialogs.MessageDialog;
import com.soltenia.speedx.dialogs.ProgressDialog;
import com.soltenia.speedx.dialogs.SpeedxDialog;
import com.norlania.speedx3d.R;
import com.zeemote.zc.AndroidApplicationStorage;
import com.zeemote.zc.Controller;
import com.zeemote.zc.ui.HiddenState;
import com.zeemote.zc.ui.IProcessingDialogStateListener;
import com.zeemote.zc.ui.MessageDialogState;
import com.zeemote.zc.ui.ProcessingDialogState;
import com.zeemote.zc.ui.State;
import com.zeemote.zc.ui.StateManager;
import com.zeemote.zc.ui.UserChoiceState;

public class ZeemoteHandler {

	private GameActivity activity;
	private Controller controller;
	private StateManager sm;
	private Delegate delegate;
	
	/**
	 * Callbacks to the game: onUiHidden when the flow ends in, or cannot leave, the hidden state;
	 * onReconnectFinished(false) when a silent reconnect cannot start.
	 */
	public interface Delegate {
		void onUiHidden();
		void onReconnectFinished(boolean isConnected);
	}
	
	public ZeemoteHandler(GameActivity activity, Controller controller, Delegate delegate) {
		sm = StateManager.getStateManager(controller, AndroidApplicationStorage.getStorage(activity));
		this.activity = activity;
		this.controller = controller;
		this.delegate = delegate;
	}
	
	public void reconnect() {
		// Silent reconnect runs only when the library's auto-connect setting is on; otherwise
		// failure is reported at once.
		if(sm.isAutoConnectEnabled()) {
			startConnection(true);
		} else {
			delegate.onReconnectFinished(false);
		}
	}
	
	public void connect() {
		startConnection(false);
	}
	
    // Initial setup
	public void setup() {
		// updateUI then renders whatever state showMenu led to, with skipList false, so a
		// one-entry list is still shown.
		if(sm.getCurrentState().getStateType() == 0) {
			((HiddenState)sm.getCurrentState()).showMenu();
			updateUI(false);
		} else {
			delegate.onUiHidden();
		}
	}
		
	// State types: 0 - hidden, 1 - user choice, 2 - processing, 3 - message
	private void startConnection(boolean silent) {
		
		if(silent) {
			if(sm.getCurrentState().getStateType() == 0) {
				((HiddenState)sm.getCurrentState()).startConnectionProcess();
				
				// Silently, only a processing state can be waited on; any other result is undone
				// by rolling back to hidden, since no dialog may appear.
				if(2 == sm.getCurrentState().getStateType()) {
					silentConnect((ProcessingDialogState)sm.getCurrentState());
				} else {
					rollback(sm.getCurrentState());
				}
			} else {
				delegate.onReconnectFinished(false);
			}
		} else {
			if(sm.getCurrentState().getStateType() == 0) {
				((HiddenState)sm.getCurrentState()).startConnectionProcess();
				// skipList true means a following one-entry choice list is selected without a
				// dialog.
				updateUI(true);
			} else {
				delegate.onUiHidden();
			}
		}

	}
	
	/**
	 * Shows the dialog for the current state; dialog callbacks advance the state and call back
	 * here, so this repeats until the default (hidden) case ends the flow.
	 */
	private void updateUI(boolean skipList) {
		
		State state = sm.getCurrentState();
		
		switch(state.getStateType()) {
		case 1:
			userChoiceDialog((UserChoiceState)state, skipList, false);
			break;
		case 2:
			processingDialog((ProcessingDialogState)state, skipList);
			break;
		case 3:
 			messageDialog((MessageDialogState)state);
			break;
		default:
			delegate.onUiHidden();
			break;
		}
	}
	
	/**
	 * Used after a message is dismissed: a one-entry choice list is stepped back from (isBack
	 * true) rather than selected.
	 */
	private void updateUserChoiceUI() {
		
		State state = sm.getCurrentState();
		
		switch(state.getStateType()) {
		case 1:
			userChoiceDialog((UserChoiceState)state, true, true);
			break;
		default:
			updateUI(false);
			break;
		}
	}
	
	// Rollback state until HIDDEN
	private void rollback(State state) {
		// Each branch takes the exit a user would take for that dialog type, and the returned
		// state drives the next pass.
		while(state.getStateType() != 0) {
        	
        	switch(state.getStateType()) {
        	case 3:
        		state = ((MessageDialogState)state).dismiss();
        		break;
        	case 1:
        		state = ((UserChoiceState)state).back();
        		break;
        	case 2:
        		state = ((ProcessingDialogState)state).cancel();
        		break;
        	default:
        		break;
        	}
        }
	}
	
	private void doSilentProcess(State state) {
		// A choice list is answered with its first entry; if that starts new processing the silent
		// wait repeats, otherwise the flow rolls back to hidden.
		if(1 == state.getStateType()) {
			
			state = ((UserChoiceState)state).select(0);
			
			if(2 == state.getStateType()) {
				silentConnect((ProcessingDialogState)state);
			} else {
				rollback(state);
			}
			
		} else {
			rollback(state);
		}
	}
	
	private void silentConnect(ProcessingDialogState state) {
		
		// An unfinished state continues from the listener's processingDone; message updates are
		// ignored because nothing is displayed.
		if(!state.isDone()) {
			state.setProcessingDialogStateListener(new IProcessingDialogStateListener() {

				@Override
				public void processingDone(ProcessingDialogState state) {
					doSilentProcess(state.next());
				}

				@Override
				public void messageUpdated(ProcessingDialogState state, String message) {
					// Nothing to do here
					
				}
			});
		} else {
			doSilentProcess(state.next());
		}
	}
	
	private void processingDialog(ProcessingDialogState state, boolean skipList) {
		
		if(!state.isDone()) {
			ProcessingDialog dlg = new ProcessingDialog(state, skipList);
			dlg.show();
		} else {
			state.next();
			updateUI(skipList);
		}
	}
	
	private void messageDialog(final MessageDialogState state) {
		
		// Dialog type 0 gets the info icon; any other type gets the alert icon.
		MessageDialog dlg = new MessageDialog(activity,
				state.getDialogType() == 0 ? 
						android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert, 
				state.getTitle(), 
				state.getMessage());
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal closes the message state before moving on.
				state.dismiss();
				updateUserChoiceUI();
			}
		});
		
		dlg.show();
	}
	
	private void userChoiceDialog(final UserChoiceState state, boolean skipList, boolean isBack) {
		
		// With skipList and exactly one choice, no dialog is shown: isBack steps back, otherwise
		// choice 0 is selected, then rendering continues with skipList false.
		if(skipList && 1 == state.getChoiceList().length) {
			if(isBack) {
				state.back();
			} else {
				state.select(0);
			}
			updateUI(false);
		} else {
			Dialog dlg = new UserChoice(activity, state);
			// Cancelling the dialog goes back one state and re-renders.
			dlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					state.back();
					updateUI(false);
				}
			});
			dlg.show();
		}
	}
	
	/**
	 * Progress dialog bound to a processing state; it registers as that state's listener and can
	 * rebind to a chained processing state without closing.
	 */
	class ProcessingDialog extends ProgressDialog implements IProcessingDialogStateListener, 
		DialogInterface.OnCancelListener {
		
		private ProcessingDialogState state;
		private boolean skipList;
		
		public ProcessingDialog(ProcessingDialogState state, boolean skipList) {
			super(activity);
			this.state = state;
			this.skipList = skipList;
			this.state.setProcessingDialogStateListener(this);
			
			setMesssage(state.getMessage());
			// Cancelability follows the state's canCancel and is re-checked on every message
			// update.
			setCancelable(this.state.canCancel());
		}
		
		@Override
		public void messageUpdated(final ProcessingDialogState state, final String message) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					messageUpdatedImpl(state, message);
				}
			});
		}
		
		@Override
		public void processingDone(final ProcessingDialogState state) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					processingDoneImpl(state);
				}
			});			
		}
		
		private void messageUpdatedImpl(ProcessingDialogState state, String message) {
			setMesssage(message);
			setCancelable(this.state.canCancel());			
		}
		
		private void processingDoneImpl(ProcessingDialogState state) {
			// The dialog stays open only when skipList is set, a one-entry choice follows and
			// selecting it yields another processing state; it then rebinds and clears skipList,
			// so later one-entry lists are shown.
			State next = state.next();
			boolean wasProcessed = false;
			
			if(1 == next.getStateType()) {
				UserChoiceState choice = (UserChoiceState)next;
				if(skipList && 1 == choice.getChoiceList().length) {
					next = choice.select(0);
					if(2 == next.getStateType()) {
						this.state = (ProcessingDialogState)next;
						this.skipList = false;
						this.state.setProcessingDialogStateListener(this);
						setCancelable(this.state.canCancel());
						wasProcessed = true;
					}
				}
			} else if(3 == next.getStateType()){
				// A message that arrives while the controller is already connected is dismissed
				// without being shown.
				if(controller.isConnected()) {
					((MessageDialogState)next).dismiss();
				}
			}
			
			if(!wasProcessed) {
				dismiss();
				updateUI(false);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			state.getCancelCommandMessage();
			
			// cancel moves to another state, which updateUI then renders.
			state.cancel();
			updateUI(false);
			
		}
	}
	
	/**
	 * Lists the state's choices; tapping a row selects that index, closes the dialog and renders
	 * the next state.
	 */
	class UserChoice extends SpeedxDialog implements AdapterView.OnItemClickListener {
		private ListView list;
		private UserChoiceState state;
		
		public UserChoice(GameActivity context, UserChoiceState state) {
			super(context, false);
			this.state = state;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle(state.getTitle());
			
			list = new ListView(getContext());
			
			// Dark grey background, RGB 34,34,34.
			list.setBackgroundColor(Color.rgb(34, 34, 34));
			list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.select_item, state.getChoiceList()));
			list.setOnItemClickListener(this);
			
			setContent(list);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			state.select(position);
			dismiss();
			updateUI(false);
		}
		
		@Override
	    protected View getFirstView() {
	    	return list.getChildAt(0);
	    }
	}
}
