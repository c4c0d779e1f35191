// Stand-in for Firebase JobDispatcher's job parameters (the library cannot be had here); the app
// only passes it around.
package com.firebase.jobdispatcher;

public class JobParameters {
}
