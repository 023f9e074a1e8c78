/*
 * Checks what happens from launch: the main window and its tabs, the banner and the layout around
 * it, the first-start settings, the once-only tips, the saved tab, the rate prompt's countdown
 * across restarts, and the static logging and analytics helpers. Each start comes from AppTest,
 * which keeps saved settings between starts within a test, so several tests restart repeatedly and
 * read the preferences to follow a setting through them.
 */
package com.belrera.sudokugen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Start, tabs, the rate prompt, and logging. */
public class StartTest extends AppTest {
    @Test
    public void startShowsTheMainWindowWithBannerAndSavedTab() throws Exception {
        start();

        assertTrue(view(R.id.mainViewGeneratorTabButton).isShown());
        assertTrue(view(R.id.mainViewConstructorTabButton).isShown());
        assertTrue(view(R.id.mainViewSolverTabButton).isShown());
        assertTrue(view(R.id.mainViewShareButton).isShown());
        assertTrue(view(R.id.generatorGridView).isShown());
        // With no saved tab the generator tab opens.
        assertFalse(view(R.id.solverGridView).isShown());

        FrameLayout adFrame = view(R.id.adView);
        AdView banner = (AdView) adFrame.getChildAt(0);
        assertEquals(50, banner.getHeight());
        ConstraintLayout clientRect = view(R.id.clientRectView);
        // The content's bottom margin equals the banner's height of 50, so the banner never covers
        // it.
        assertEquals(50, ((ConstraintLayout.LayoutParams) clientRect.getLayoutParams()).bottomMargin);
        // An interstitial is loaded at start.
        assertTrue(messages("FirebaseCrashlytics").contains(MainActivity.LOG_TAG + ": AdManager.createAndLoadInterstitialAd() onAdLoaded()"));
        assertTrue(prefs().contains("first_run_date"));
    }

    @Test
    public void tabsSwitchSaveAndShowEachTipOnce() throws Exception {
        start();
        // The tip's box is the grandparent of its text view.
        View tipBox = (View) view(R.id.message_box_ok_text).getParent().getParent();
        assertTrue(tipBox.isShown());
        assertTrue(((TextView) view(R.id.message_box_ok_text)).getText().toString()
                .startsWith(activity.getString(R.string.generator_tip)));
        click(R.id.message_box_ok_button);
        assertFalse(tipBox.isShown());

        click(R.id.mainViewSolverTabButton);
        assertTrue(((TabButton) view(R.id.mainViewSolverTabButton)).isChecked());
        assertFalse(((TabButton) view(R.id.mainViewGeneratorTabButton)).isChecked());
        assertTrue(view(R.id.solverGridView).isShown());
        assertFalse(view(R.id.generatorGridView).isShown());
        assertFalse(view(R.id.constructorGridView).isShown());
        // The solver tab is saved as index 2.
        assertEquals(2, prefs().getInt("current_main_view_tab", -1));
        assertTrue(((TextView) view(R.id.message_box_ok_text)).getText().toString()
                .startsWith(activity.getString(R.string.solver_tip)));
        click(R.id.message_box_ok_button);

        click(R.id.mainViewGeneratorTabButton);
        click(R.id.mainViewSolverTabButton);
        // Returning to a tab whose tip was dismissed shows no tip.
        assertFalse(tipBox.isShown());

        start();
        assertTrue(((TabButton) view(R.id.mainViewSolverTabButton)).isChecked());
        assertTrue(view(R.id.solverGridView).isShown());
        // After a restart on a seen tab no message box is built at all, so its text view is
        // absent.
        assertNull(view(R.id.message_box_ok_text));
    }

    @Test
    public void ratePromptCountsDownAndEachButtonDecides() throws Exception {
        // The default of -2 tells a missing key apart from the -1 used for never. The counter
        // drops by one per start, 2, 1, 0, and the prompt appears only at 0.
        int[] expectedCounters = {2, 1, 0};
        for (int expected : expectedCounters) {
            start();
            assertEquals(expected, prefs().getInt("rate_counter", -2));
            assertEquals(expected == 0, view(R.id.rate_me_later_button) != null);
        }

        click(R.id.rate_me_later_button);
        assertFalse(view(R.id.rate_me_later_button).isShown());
        // Later restarts the countdown at 5, so starts then read 4 down to 0, with the prompt
        // again only at 0.
        assertEquals(5, prefs().getInt("rate_counter", -2));
        assertTrue(events().contains("rate_me_button_later Bundle[{language=en}]"));
        assertTrue(events().contains("rate_me Bundle[{button=rate_later}]"));
        for (int i = 4; i >= 0; i--) {
            start();
            assertEquals(i, prefs().getInt("rate_counter", -2));
            assertEquals(i == 0, view(R.id.rate_me_rate_now_button) != null);
        }

        click(R.id.rate_me_rate_now_button);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.belrera.sudokugen", market.getDataString());
        // Rate now sets -1, and a later start neither counts down nor prompts.
        assertEquals(-1, prefs().getInt("rate_counter", -2));
        assertTrue(events().contains("rate_me Bundle[{button=rate_now}]"));
        start();
        assertEquals(-1, prefs().getInt("rate_counter", -2));
        assertNull(view(R.id.rate_me_rate_now_button));
    }

    @Test
    public void dontLikeNeverAsksAgain() throws Exception {
        // Preset to 1 so the next start counts down to 0 and shows the prompt.
        prefs().edit().putInt("rate_counter", 1).commit();
        start();
        click(R.id.rate_me_dont_like_button);
        // Don't like also sets -1, so the prompt never returns.
        assertEquals(-1, prefs().getInt("rate_counter", -2));
        assertTrue(events().contains("rate_me_button_dont_like Bundle[{language=en}]"));
        assertTrue(events().contains("rate_me Bundle[{button=rate_dont_like}]"));
        start();
        assertNull(view(R.id.rate_me_dont_like_button));
    }

    @Test
    public void logLinesEventsAndExceptionsReachTheStandInsAndMakeCrashThrows() throws Exception {
        start();
        MainActivity.logMessage("a log line");
        MainActivity.logError("an error line");
        Exception exception = new IllegalStateException("an exception");
        MainActivity.logException(exception);
        // The event name alone reaches analytics, with an empty bundle.
        MainActivity.analyticsCustomEvent("an_event", "", "ignored");

        assertTrue(messages("FirebaseCrashlytics").contains(MainActivity.LOG_TAG + ": a log line"));
        assertTrue(messages("FirebaseCrashlytics").contains(MainActivity.LOG_TAG + ": an error line"));
        assertTrue(messages("FirebaseCrashlytics").contains(MainActivity.LOG_TAG + ": an exception"));
        // The exact exception object is passed with its log line.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(item -> item.throwable == exception));
        assertTrue(events().contains("an_event Bundle[{}]"));

        // makeCrash must throw a RuntimeException whose message is Test Crash.
        RuntimeException crash = assertThrows(RuntimeException.class, MainActivity::makeCrash);
        assertEquals("Test Crash", crash.getMessage());
    }
}
