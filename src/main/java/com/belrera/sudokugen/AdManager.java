/*
 * Manages the app's Google Mobile Ads: one banner on the main screen and one interstitial that is
 * shown after a set number of solver or generator runs. init() starts the SDK, and its completion
 * callback builds and loads the banner and starts loading the first interstitial. The one loaded
 * interstitial lives in m_interstitialAd, which the load, dismiss and failure callbacks set or
 * clear. showInterstitialAd() counts down per-tier counters kept in SettingsManager and shows that
 * ad when a counter runs out. Every view and context comes from MainActivity.getInstance().
 */
package com.belrera.sudokugen;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Map;

public class AdManager
{
    //static
    private static AdManager m_instance = null;
    /**
     * Creates the single instance on the first call and returns the same object afterwards; the
     * private constructor keeps other code from making more.
     */
    public static AdManager getInstance()
    {
        if(m_instance == null)
        {
            m_instance = new AdManager();
        }
        return m_instance;
    }

    /**
     * Fixed switches: with the banner flag off, init() builds no banner; with the interstitial
     * flag off, init() loads no interstitial and showInterstitialAd() only logs.
     */
    public static final boolean AD_BANNER_ENABLED = true;
    private static final boolean AD_INTERSTITIAL_ENABLED = true;

    /**
     * Ad unit id sent with every interstitial load request.
     */
    private static final String interstitialAdID = "YOUR_INTERSTITIAL_AD_UNIT_ID";


    //members
    private AdView m_adBanner;
    /**
     * Holds the one interstitial that is loaded and not yet spent; null means none is ready. The
     * load callback sets it, and it is cleared when loading fails, when the ad is dismissed or
     * when it fails to show.
     */
    private InterstitialAd m_interstitialAd;

    private AdManager()
    {
        m_adBanner = null;
        m_interstitialAd = null;
    }

    /**
     * Answers whether an ad is ready right now and never waits; when none is, it starts a load as
     * a side effect, so the first call after a miss returns false.
     */
    private boolean interstitialAdLoaded()
    {
        if(m_interstitialAd != null)
        {
            return true;
        }
        else
        {
            //no ad available yet: start loading one
            createAndLoadInterstitialAd();
        }

        return false;
    }

    /**
     * Picks a counter by clue count: 0 is the solver, then generator tiers for up to 26 clues
     * (negative counts land here too), 27 to 31, 32 to 36 and 37 to 41. Counts above 41 match no
     * branch and change nothing. Each tier has its own counter and reset interval.
     */
    public void showInterstitialAd(int numberOfClues)
    {
        MainActivity.logMessage("showInterstitialAd()");

        if(AD_INTERSTITIAL_ENABLED)
        {
            if(numberOfClues == 0)
            {
                //solver mode
                int solverCount = SettingsManager.getInstance().getSolverAdCounter();
                solverCount--;

                // The decremented value is saved only in the else branch. Example: a stored 1
                // becomes 0, so the ad is shown if one is loaded and the counter resets to the
                // interval. If no ad is loaded, nothing is saved, the stored 1 stays and the next
                // call reaches zero again and retries.
                if(solverCount <= 0)
                {
                    // A miss here still triggers a load, so a later call can find an ad ready.
                    if(interstitialAdLoaded())
                    {
                        //show ad
                        m_interstitialAd.show(MainActivity.getInstance());
                        //reset counter
                        SettingsManager.getInstance().setSolverAdCounter(SettingsManager.SOLVER_AD_COUNTER_INTERVAL);
                    }
                }
                else
                {
                    //just decrease counter
                    SettingsManager.getInstance().setSolverAdCounter(solverCount);
                }
            }
            else if(numberOfClues <= 26)
            {
                // Same countdown as the solver branch, using this tier's own stored counter and
                // interval, so each clue range is paced separately.
                int generatorCount = SettingsManager.getInstance().getGeneratorAdCounter_Tier1();
                generatorCount--;

                if(generatorCount <= 0)
                {
                    if(interstitialAdLoaded())
                    {
                        //show ad
                        m_interstitialAd.show(MainActivity.getInstance());
                        //reset counter
                        SettingsManager.getInstance().setGeneratorAdCounter_Tier1(SettingsManager.GENERATOR_AD_COUNTER_TIER_1_INTERVAL);
                    }
                }
                else
                {
                    //just decrease counter
                    SettingsManager.getInstance().setGeneratorAdCounter_Tier1(generatorCount);
                }
            }
            else if(numberOfClues <= 31)
            {
                int generatorCount = SettingsManager.getInstance().getGeneratorAdCounter_Tier2();
                generatorCount--;

                if(generatorCount <= 0)
                {
                    if(interstitialAdLoaded())
                    {
                        //show ad
                        m_interstitialAd.show(MainActivity.getInstance());
                        //reset counter
                        SettingsManager.getInstance().setGeneratorAdCounter_Tier2(SettingsManager.GENERATOR_AD_COUNTER_TIER_2_INTERVAL);
                    }
                }
                else
                {
                    //just decrease counter
                    SettingsManager.getInstance().setGeneratorAdCounter_Tier2(generatorCount);
                }
            }
            else if(numberOfClues <= 36)
            {
                int generatorCount = SettingsManager.getInstance().getGeneratorAdCounter_Tier3();
                generatorCount--;

                if(generatorCount <= 0)
                {
                    if(interstitialAdLoaded())
                    {
                        //show ad
                        m_interstitialAd.show(MainActivity.getInstance());
                        //reset counter
                        SettingsManager.getInstance().setGeneratorAdCounter_Tier3(SettingsManager.GENERATOR_AD_COUNTER_TIER_3_INTERVAL);
                    }
                }
                else
                {
                    //just decrease counter
                    SettingsManager.getInstance().setGeneratorAdCounter_Tier3(generatorCount);
                }
            }
            else if(numberOfClues <= 41)
            {
                int generatorCount = SettingsManager.getInstance().getGeneratorAdCounter_Tier4();
                generatorCount--;

                if(generatorCount <= 0)
                {
                    if(interstitialAdLoaded())
                    {
                        //show ad
                        m_interstitialAd.show(MainActivity.getInstance());
                        //reset counter
                        SettingsManager.getInstance().setGeneratorAdCounter_Tier4(SettingsManager.GENERATOR_AD_COUNTER_TIER_4_INTERVAL);
                    }
                }
                else
                {
                    //just decrease counter
                    SettingsManager.getInstance().setGeneratorAdCounter_Tier4(generatorCount);
                }
            }
        }
    }

    /**
     * Returns before initialization finishes; the banner and the first interstitial are created
     * only in the completion callback below.
     */
    public void init()
    {
        MainActivity.logMessage("AdManager.init()");
        MobileAds.initialize(MainActivity.getInstance(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
                MainActivity.logMessage("AdManager.init() OnInitializationCompleteListener.onInitializationComplete initializationStatus = " + initializationStatus);

                // Logs each mediation adapter's description and latency; this has no effect on ad
                // behaviour.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet())
                {
                    AdapterStatus status = statusMap.get(adapterClass);
                    MainActivity.logMessage("AdManager.init() OnInitializationCompleteListener.onInitializationComplete Adapter name: " + adapterClass + " Description: " + status.getDescription() + " Latency: " + status.getLatency());
                }

                if(AD_BANNER_ENABLED)
                {
                    // The banner is placed inside the adView frame from the activity layout and
                    // then sized; the size has to be set before loadAd(), which the SDK requires.
                    FrameLayout adFrame = MainActivity.getInstance().findViewById(R.id.adView);
                    m_adBanner = new AdView(MainActivity.getInstance());
                    m_adBanner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                    adFrame.addView(m_adBanner);
                    m_adBanner.setAdSize(AdSize.SMART_BANNER);

                    MainActivity.logMessage("AdManager.init() m_adBanner.getAdSize() = " + m_adBanner.getAdSize());
                    //adjust bottom margin
                    ConstraintLayout clientRect = MainActivity.getInstance().findViewById(R.id.clientRectView);
                    // Gives the client area a bottom margin equal to the banner's height in
                    // pixels; this reads getAdSize(), so it has to come after setAdSize().
                    ConstraintLayout.LayoutParams clientRectParams = (ConstraintLayout.LayoutParams) clientRect.getLayoutParams();
                    clientRectParams.bottomMargin = m_adBanner.getAdSize().getHeightInPixels(MainActivity.getInstance());
                    clientRect.setLayoutParams(clientRectParams);

                    // The listener is attached before loadAd() so the result of this load is
                    // reported to it.
                    m_adBanner.setAdListener(new BannerAdListener());
                    //create request to load the ad
                    AdRequest adRequest = new AdRequest.Builder().build();
                    m_adBanner.loadAd(adRequest);
                }

                if(AD_INTERSTITIAL_ENABLED)
                {
                    // First interstitial load; later ones come from the dismiss and failure
                    // callbacks and from interstitialAdLoaded().
                    createAndLoadInterstitialAd();
                }
            }
        });
    }

    /**
     * Callbacks for a shown interstitial. The ad is spent once dismissed or failed to show, so
     * both drop it and request a replacement.
     */
    private class InterstitialAdListener extends FullScreenContentCallback
    {
        @Override
        public void onAdDismissedFullScreenContent()
        {
            MainActivity.logMessage("InterstitialAdListener.onAdDismissedFullScreenContent");
            m_interstitialAd = null;
            //create and load next interstitial ad...
            createAndLoadInterstitialAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError)
        {
            MainActivity.logError("InterstitialAdListener.onAdFailedToShowFullScreenContent with error: " + adError.getMessage());
            m_interstitialAd = null;
            createAndLoadInterstitialAd();
        }

        @Override
        public void onAdShowedFullScreenContent()
        {
            MainActivity.logMessage("InterstitialAdListener.onAdShowedFullScreenContent");
        }
    }

    /**
     * Only logs banner load results; nothing here retries a failed banner.
     */
    private class BannerAdListener extends AdListener
    {
        @Override
        public void onAdLoaded()
        {
            MainActivity.logMessage("AdManager.BannerAdListener.onAdLoaded");
            // Logs which mediation adapter served the banner.
            String adapterClassName = m_adBanner.getResponseInfo().getMediationAdapterClassName();
            MainActivity.logMessage("AdManager.BannerAdListener.onAdLoaded getMediationAdapterClassName = " + adapterClassName);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError)
        {
            AdError cause = adError.getCause();
            // Gets an error message.
            MainActivity.logError("AdManager.BannerAdListener.onAdFailedToLoad with error: \"" + adError.getMessage() + "\" errorCode = " + adError.getCode());

            //the cause may be null
            if(cause != null)
            {
                MainActivity.logError("AdManager.BannerAdListener.onAdFailedToLoad with cause: \"" + cause.getMessage() + "\" errorCode = " + cause.getCode() );
            }
            else
            {
                MainActivity.logError("AdManager.BannerAdListener.onAdFailedToLoad with cause = null");
            }
        }
    }

    /**
     * Starts an asynchronous load and returns at once; the ad can be used only after onAdLoaded
     * stores it.
     */
    private void createAndLoadInterstitialAd()
    {
        MainActivity.logMessage("AdManager.createAndLoadInterstitialAd()");
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(MainActivity.getInstance(), interstitialAdID, adRequest,
                new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd)
                    {
                        MainActivity.logMessage("AdManager.createAndLoadInterstitialAd() onAdLoaded()");
                        // Attaching the full-screen callback here makes each stored ad start
                        // loading its successor when it is dismissed or fails to show.
                        m_interstitialAd = interstitialAd;
                        m_interstitialAd.setFullScreenContentCallback(new InterstitialAdListener());
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
                    {
                        MainActivity.logError("AdManager.createAndLoadInterstitialAd() onAdFailedToLoad() with error: " + loadAdError.getMessage());
                        // Leaves no ad ready; the next countdown that reaches zero retries through
                        // interstitialAdLoaded().
                        m_interstitialAd = null;
                    }
                });
    }
}
