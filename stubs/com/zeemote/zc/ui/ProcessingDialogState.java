// Stand-in for the Zeemote controller SDK: the search for a controller, done on the main thread after a second.
package com.zeemote.zc.ui;

import android.os.Handler;
import android.os.Looper;

public class ProcessingDialogState extends State {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = new Runnable() {
        public void run() {
            done = true;
            if (listener != null) listener.processingDone(ProcessingDialogState.this);
        }
    };
    private boolean done;
    private IProcessingDialogStateListener listener;

    ProcessingDialogState(StateManager sm) {
        super(sm);
        handler.postDelayed(finish, 1000);
    }

    public int getStateType() {
        return 2;
    }

    public boolean isDone() {
        return done;
    }

    public void setProcessingDialogStateListener(IProcessingDialogStateListener listener) {
        this.listener = listener;
    }

    public String getMessage() {
        return "Searching for Zeemote controllers...";
    }

    public boolean canCancel() {
        return true;
    }

    public String getCancelCommandMessage() {
        return "Cancel";
    }

    /** The search finds the controller only if it is connected (switched on and paired). */
    public State next() {
        boolean found = sm.controller.isConnected();
        if (found) sm.storage.setAutoConnect(true);
        return go(new MessageDialogState(sm, found));
    }

    public State cancel() {
        handler.removeCallbacks(finish);
        return go(new HiddenState(sm));
    }
}
