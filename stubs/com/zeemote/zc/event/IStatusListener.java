// Stand-in for the Zeemote controller SDK: told when the controller connects or disconnects.
package com.zeemote.zc.event;

public interface IStatusListener {
    void connectionChanged(boolean connected);
}
