// Stand-in for Firebase JobDispatcher's dispatcher (the library cannot be had here): driver is the driver
// that schedules, builderDriver what a job builder is made with.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    public final GooglePlayDriver driver;
    public final GooglePlayDriver builderDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
        builderDriver = driver;
    }
}
