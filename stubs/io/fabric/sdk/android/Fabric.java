// Stand-in for Fabric (io.fabric.sdk.android): no crash report service runs.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {}
}
