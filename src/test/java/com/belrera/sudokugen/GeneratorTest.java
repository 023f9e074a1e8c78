/*
 * Drives the generator tab: generation through the seek bar, Symmetrical check box and Generate
 * button, Stop during a generation, the per-tier interstitial counters, and the names of
 * generation events. Each generated puzzle is checked with AppTest's independent counter, and a
 * restart checks that puzzle, count and check box come back from the saved settings. Ads shown are
 * counted from log lines, so those checks compare counts before and after a call.
 */
package com.belrera.sudokugen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

/** Generation, Stop, the interstitial schedule and the generation events. */
public class GeneratorTest extends AppTest {
    /**
     * Sets the count and check box, clicks Generate under the Sudoku lock so the processing panel
     * is still up, checks the gear is spinning, then waits and returns a copy of the result.
     */
    private int[] generate(int clues, boolean symmetrical) throws Exception {
        setGeneratorClues(clues);
        CheckBox symmetricalCheckBox = view(R.id.generatorSymmetricalCheckBox);
        // A click toggles the box, so it is clicked only when its state differs from the one
        // wanted.
        if (symmetricalCheckBox.isChecked() != symmetrical) {
            click(R.id.generatorSymmetricalCheckBox);
        }
        synchronized (Sudoku.getInstance()) {
            click(R.id.generatorGenerateButton);
            assertTrue(processing());
            ImageView gear = view(R.id.gearImageView1);
            ((View) gear.getParent()).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
            assertTrue(gear.getAnimation().hasStarted() && !gear.getAnimation().hasEnded());
        }
        waitForProcessing();
        return Sudoku.getInstance().getGeneratorClues().clone();
    }

    @Test
    public void generateGivesAPuzzleWithTheCountAndOneSolutionAndSavesIt() throws Exception {
        start();
        // On a first start the clue count is 30, shown and already saved.
        assertEquals("30", ((TextView) view(R.id.generatorNumberOfCluesTextView)).getText().toString());
        assertEquals(30, prefs().getInt("generator_number_of_clues", 0));

        int[] puzzle = generate(32, false);
        assertEquals("32", ((TextView) view(R.id.generatorNumberOfCluesTextView)).getText().toString());
        assertEquals(32, prefs().getInt("generator_number_of_clues", 0));
        assertFalse(prefs().getBoolean("generator_symmetrical", true));
        assertEquals(32, clues(puzzle));
        assertEquals(1, countSolutions(puzzle, 2));
        assertTrue(events().contains("sudoku_generated_number_of_clues Bundle[{number_of_clues=32}]"));
        // The time event rounds a count of thirty or more down to a multiple of five, so 32 gives
        // 30.
        assertTrue(events().stream().anyMatch(e -> e.startsWith("sudoku_generation_time_30 ")));
        // 32 clues falls in tier 3, which covers 32 to 36 in the tier table below.
        assertEquals(2, prefs().getInt("generator_ad_counter_tier3_key", 0));

        // Symmetrical puzzles keep the centre for an odd count and leave it out for an even one.
        for (int count : new int[] {30, 29}) {
            // Cell i and cell 80 - i are mirror images through the centre cell 40, so clues come
            // in pairs plus perhaps the centre: 30 is 15 pairs with the centre empty, 29 is 14
            // pairs plus the centre.
            puzzle = generate(count, true);
            assertEquals(count, clues(puzzle));
            assertEquals(1, countSolutions(puzzle, 2));
            for (int i = 0; i < 81; i++) {
                assertEquals(puzzle[i] != 0, puzzle[80 - i] != 0);
            }
        }
        assertTrue(events().stream().anyMatch(e -> e.startsWith("sudoku_generation_time_29_symm ")));

        // A restart must bring back the last puzzle, its count of 29 and the checked box from the
        // saved settings.
        start();
        assertArrayEquals(puzzle, Sudoku.getInstance().getGeneratorClues());
        assertEquals("29", ((TextView) view(R.id.generatorNumberOfCluesTextView)).getText().toString());
        assertTrue(((CheckBox) view(R.id.generatorSymmetricalCheckBox)).isChecked());
    }

    @Test
    public void stopEndsAGenerationAndKeepsTheOldPuzzle() throws Exception {
        start();
        int[] before = Sudoku.getInstance().getGeneratorClues().clone();
        setGeneratorClues(22);
        // 22 is the seek bar's lowest value, progress 0 plus 22.
        clickThenStop(R.id.generatorGenerateButton);
        assertArrayEquals(before, Sudoku.getInstance().getGeneratorClues());
        assertTrue(events().stream().noneMatch(e -> e.startsWith("sudoku_generated")));
    }

    @Test
    public void eachClueTierKeepsItsOwnSavedCounter() throws Exception {
        start();
        // Tier by clue count, and how many generations make one interstitial.
        int[][] tiers = {{26, 1}, {27, 2}, {31, 2}, {32, 3}, {36, 3}, {37, 4}, {41, 4}};
        // Keys run parallel to the tier rows; each pair of rows pins both edges of a tier, such as
        // 31 and 32 for tiers 2 and 3.
        String[] keys = {"generator_ad_counter_tier1_key", "generator_ad_counter_tier2_key",
                "generator_ad_counter_tier2_key", "generator_ad_counter_tier3_key", "generator_ad_counter_tier3_key",
                "generator_ad_counter_tier4_key", "generator_ad_counter_tier4_key"};
        for (int t = 0; t < tiers.length; t++) {
            int clues = tiers[t][0], interval = tiers[t][1];
            // For 32 clues, runs 1 and 2 must not be due and run 3 must be; an ad counts as due
            // only when the saved counter equals the interval and exactly one more ad was shown.
            for (int run = 1; run <= interval; run++) {
                int shown = adsShown();
                AdManager.getInstance().showInterstitialAd(clues);
                // Idling lets a replacement interstitial load before the next call.
                idle();
                boolean due = prefs().getInt(keys[t], 0) == interval && shown + 1 == adsShown();
                assertEquals(clues + " run " + run, run == interval, due);
            }
        }
        // A shown ad is spent: a second due call before its replacement loads shows none.
        int shown = adsShown();
        AdManager.getInstance().showInterstitialAd(26);
        // The second call comes with no idle between, so no replacement has loaded yet.
        AdManager.getInstance().showInterstitialAd(26);
        assertEquals(shown + 1, adsShown());
        idle();
        shown = adsShown();
        AdManager.getInstance().showInterstitialAd(42);
        assertEquals(shown, adsShown());

        // Due with no interstitial loaded yet: nothing is shown or saved, and one is loaded.
        Field instance = AdManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a fresh AdManager with no
        // interstitial loaded.
        instance.set(null, null);
        AdManager.getInstance().showInterstitialAd(26);
        assertEquals(shown, adsShown());
        // The tier-1 counter stays at the 1 it held before, so the due call saved nothing.
        assertEquals(1, prefs().getInt("generator_ad_counter_tier1_key", 0));
        idle();
        AdManager.getInstance().showInterstitialAd(26);
        assertEquals(shown + 1, adsShown());
    }

    /**
     * Counts every shown ad logged so far in this sandbox, so callers compare values taken before
     * and after.
     */
    private int adsShown() {
        List<String> lines = messages("FirebaseCrashlytics");
        lines.removeIf(line -> !line.endsWith("onAdShowedFullScreenContent"));
        return lines.size();
    }

    @Test
    public void generationEventNamesAreExactBelowThirtyAndRoundedFromThirty() throws Exception {
        start();
        // Times are passed in milliseconds and reported in whole seconds rounded down: 2999 gives
        // 2. Counts below thirty keep their exact value in the name, 30 stays 30, 37 becomes 35
        // and 34 becomes 30, and symmetrical ones get _symm.
        MainActivity.analyticsReportSudokuGenerated(29, false, 2999);
        MainActivity.analyticsReportSudokuGenerated(30, true, 1000);
        MainActivity.analyticsReportSudokuGenerated(37, true, 0);
        MainActivity.analyticsReportSudokuGenerated(34, false, 0);
        assertTrue(events().contains("sudoku_generation_time_29 Bundle[{time=2}]"));
        assertTrue(events().contains("sudoku_generation_time_30_symm Bundle[{time=1}]"));
        assertTrue(events().contains("sudoku_generation_time_35_symm Bundle[{time=0}]"));
        assertTrue(events().contains("sudoku_generation_time_30 Bundle[{time=0}]"));
    }
}
