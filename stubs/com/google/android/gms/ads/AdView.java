// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members
// AdManager calls. Ads are blank, always load and report back on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain grey view as high as its ad size; loadAd reports a blank ad as loaded. */
public class AdView extends View {
    private AdSize m_adSize;
    private AdListener m_adListener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        m_adSize = adSize;
        requestLayout();
    }

    public AdSize getAdSize() {
        return m_adSize;
    }

    public void setAdListener(AdListener adListener) {
        m_adListener = adListener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (m_adListener != null) {
                m_adListener.onAdLoaded();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = m_adSize == null ? 0 : m_adSize.getHeightInPixels(getContext());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }
}
