// Stand-in for Fabric (io.fabric.sdk.android), which starts crash reporting: with() keeps the kits
// it was given, and Crashlytics.getInstance() finds its kit here.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        // Each call replaces the kits, while Fabric keeps its first setup and ignores later calls.
        singleton = new Fabric(kits);
        return singleton;
    }

    /** The started kit of the given class, or null when Fabric has not started one. */
    public static <T extends Kit> T getKit(Class<T> type) {
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
