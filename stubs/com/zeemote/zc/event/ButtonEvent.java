// Stand-in for the Zeemote controller SDK: a button press or release, by game action.
package com.zeemote.zc.event;

public class ButtonEvent {
    private final int gameAction;

    public ButtonEvent(int gameAction) {
        this.gameAction = gameAction;
    }

    public int getButtonGameAction() {
        return gameAction;
    }
}
