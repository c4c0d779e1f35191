// Stand-in for Firebase JobDispatcher's retry strategy (the library cannot be had here): a is the
// default strategy; jobs here are never retried on their own.
package com.firebase.jobdispatcher;

public final class t {

    public static final t a = new t();

    private t() {
    }
}
