// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members
// AdManager calls. Ads are blank, always load and report back on the main thread.
package com.google.android.gms.ads;

public class AdError {
    private final int m_code;
    private final String m_message;
    private final AdError m_cause;

    public AdError(int code, String message, AdError cause) {
        m_code = code;
        m_message = message;
        m_cause = cause;
    }

    public int getCode() {
        return m_code;
    }

    public String getMessage() {
        return m_message;
    }

    public AdError getCause() {
        return m_cause;
    }
}
