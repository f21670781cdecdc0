// Stand-in for the Crashlytics kit, written for this project: an inert object passed to Fabric.with().
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {}
}
