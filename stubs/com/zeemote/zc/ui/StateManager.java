// Stand-in for the Zeemote controller SDK's connection UI state machine (menu, search, result message).
package com.zeemote.zc.ui;

import com.zeemote.zc.AndroidApplicationStorage;
import com.zeemote.zc.Controller;

public class StateManager {
    final Controller controller;
    final AndroidApplicationStorage storage;
    State current = new HiddenState(this);

    private StateManager(Controller controller, AndroidApplicationStorage storage) {
        this.controller = controller;
        this.storage = storage;
    }

    public static StateManager getStateManager(Controller controller, AndroidApplicationStorage storage) {
        return new StateManager(controller, storage);
    }

    public boolean isAutoConnectEnabled() {
        return storage.isAutoConnect();
    }

    public State getCurrentState() {
        return current;
    }
}
