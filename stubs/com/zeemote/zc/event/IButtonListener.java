// Stand-in for the Zeemote controller SDK: button listener.
package com.zeemote.zc.event;

public interface IButtonListener {
    void buttonPressed(ButtonEvent e);
    void buttonReleased(ButtonEvent e);
}
