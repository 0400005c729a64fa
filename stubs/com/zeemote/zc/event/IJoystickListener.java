// Stand-in for the Zeemote controller SDK: joystick listener (x and y from -1 to 1).
package com.zeemote.zc.event;

public interface IJoystickListener {
    void joystickMoved(float x, float y);
}
