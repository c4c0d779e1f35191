// Stand-in for Firebase JobDispatcher's execution-window trigger (the library cannot be had here):
// a(start, end) is a window of seconds from now.
package com.firebase.jobdispatcher;

public final class u {

    final int start;
    final int end;

    private u(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static u a(int start, int end) {
        return new u(start, end);
    }
}
