// Stand-in for Firebase JobDispatcher's dispatcher (the library cannot be had here): a is the driver
// that schedules, b what a job builder is made with.
package com.firebase.jobdispatcher;

public final class e {

    public final g a;
    public final g b;

    public e(g driver) {
        a = driver;
        b = driver;
    }
}
