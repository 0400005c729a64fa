// Stand-in for the Zeemote controller SDK: the result of a search.
package com.zeemote.zc.ui;

public class MessageDialogState extends State {
    private final boolean connected;

    MessageDialogState(StateManager sm, boolean connected) {
        super(sm);
        this.connected = connected;
    }

    public int getStateType() {
        return 3;
    }

    public int getDialogType() {
        return connected ? 0 : 1;
    }

    public String getTitle() {
        return "Zeemote";
    }

    public String getMessage() {
        return connected ? "Zeemote controller connected." : "No Zeemote controller found. Switch it on and try again.";
    }

    public State dismiss() {
        return go(new HiddenState(sm));
    }
}
