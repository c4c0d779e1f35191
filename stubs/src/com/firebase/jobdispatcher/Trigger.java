// Stand-in for Firebase JobDispatcher's execution-window trigger (the library cannot be had here):
// executionWindow(start, end) is a window of seconds from now.
package com.firebase.jobdispatcher;

public final class Trigger {

    final int start;
    final int end;

    private Trigger(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static Trigger executionWindow(int start, int end) {
        return new Trigger(start, end);
    }
}
