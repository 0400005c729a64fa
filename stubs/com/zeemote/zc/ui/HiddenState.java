// Stand-in for the Zeemote controller SDK: no connection UI shown.
package com.zeemote.zc.ui;

public class HiddenState extends State {
    HiddenState(StateManager sm) {
        super(sm);
    }

    public int getStateType() {
        return 0;
    }

    public void showMenu() {
        go(new UserChoiceState(sm));
    }

    public void startConnectionProcess() {
        go(new ProcessingDialogState(sm));
    }
}
