// Stand-in for the Zeemote controller SDK: the setup menu (connect or disconnect).
package com.zeemote.zc.ui;

public class UserChoiceState extends State {
    private static final String[] CHOICES = { "Connect controller", "Disconnect controller" };

    UserChoiceState(StateManager sm) {
        super(sm);
    }

    public int getStateType() {
        return 1;
    }

    public String getTitle() {
        return "Zeemote";
    }

    public String[] getChoiceList() {
        return CHOICES;
    }

    public State select(int index) {
        if (index == 0) return go(new ProcessingDialogState(sm));
        sm.controller.disconnect();
        sm.storage.setAutoConnect(false);
        return go(new HiddenState(sm));
    }

    public State back() {
        return go(new HiddenState(sm));
    }
}
