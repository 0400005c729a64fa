// Stand-in for the Zeemote controller SDK: a state of the connection UI (types 0 hidden, 1 choice, 2 processing, 3 message).
package com.zeemote.zc.ui;

public abstract class State {
    final StateManager sm;

    State(StateManager sm) {
        this.sm = sm;
    }

    public abstract int getStateType();

    State go(State next) {
        sm.current = next;
        return next;
    }
}
