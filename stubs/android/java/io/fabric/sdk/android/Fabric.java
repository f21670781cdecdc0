// Stand-in for the Fabric SDK, written for this project: crash reporting is not rebuilt, with() does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {}

    public static Fabric with(Context context, Object... kits) { return INSTANCE; }
}
