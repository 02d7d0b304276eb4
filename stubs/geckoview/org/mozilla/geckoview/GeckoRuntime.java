// Stand-in for GeckoView's GeckoRuntime, which no registry reachable here serves; the renderer is
// not rebuilt. Only what the app calls.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private GeckoRuntime() {}

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime();
    }
}
