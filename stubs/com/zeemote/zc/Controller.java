// Stand-in for the Zeemote controller SDK's Controller: a device that only a test's own call connects, presses and steers.
package com.zeemote.zc;

import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller {
    private final List<IButtonListener> buttonListeners = new CopyOnWriteArrayList<IButtonListener>();
    private final List<IJoystickListener> joystickListeners = new CopyOnWriteArrayList<IJoystickListener>();
    private final List<IStatusListener> statusListeners = new CopyOnWriteArrayList<IStatusListener>();
    private volatile boolean connected;
    private volatile boolean batteryLow;

    public boolean isConnected() {
        return connected;
    }

    public boolean isBatteryLow() {
        return connected && batteryLow;
    }

    /** Test hook: the controller's battery runs low (or is replaced). */
    public void setBatteryLow(boolean low) {
        batteryLow = low;
    }

    public void addButtonListener(IButtonListener l) {
        buttonListeners.add(l);
    }

    public void addJoystickListener(IJoystickListener l) {
        joystickListeners.add(l);
    }

    public void addStatusListener(IStatusListener l) {
        statusListeners.add(l);
    }

    public void disconnect() {
        setConnected(false);
    }

    /** Test hook: the controller is switched on and paired. */
    public void connect() {
        setConnected(true);
    }

    /** Test hook: press and release a button; game actions 1-4 up/down/left/right, 5 and 6 fire, 8 back. */
    public void pressButton(int gameAction) {
        if (!connected) return;
        ButtonEvent e = new ButtonEvent(gameAction);
        for (IButtonListener l : buttonListeners) l.buttonPressed(e);
        for (IButtonListener l : buttonListeners) l.buttonReleased(e);
    }

    /** Test hook: move the stick; x and y run from -1 to 1, 0 is centred, positive x is right, positive y down. */
    public void moveJoystick(float x, float y) {
        if (!connected) return;
        for (IJoystickListener l : joystickListeners) l.joystickMoved(x, y);
    }

    private void setConnected(boolean c) {
        if (connected == c) return;
        connected = c;
        for (IStatusListener l : statusListeners) l.connectionChanged(c);
    }
}
