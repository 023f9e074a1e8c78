// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members
// AdManager calls. Ads are blank, always load and report back on the main thread.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, AdError cause) {
        super(code, message, cause);
    }
}
