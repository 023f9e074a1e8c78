// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members
// AdManager calls. Ads are blank, always load and report back on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    /** Full width; 32, 50 or 90 dp high as the screen is up to 400 dp, up to 720 dp or taller. */
    public static final AdSize SMART_BANNER = new AdSize();

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        return Math.round(heightDp * metrics.density);
    }

    @Override
    public String toString() {
        return "SMART_BANNER";
    }
}
