package com.belrera.sudokugen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its host does and drives it as a user would. All test classes share one
 * Robolectric sandbox, so the app's singletons are cleared before each start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    /** Starts MainActivity as the launcher does; settings saved by earlier starts stay. */
    protected MainActivity start() throws Exception {
        for (Class<?> c : new Class<?>[] {MainActivity.class, SettingsManager.class, Sudoku.class, AdManager.class}) {
            Field instance = c.getDeclaredField("m_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker threads' results have come back. */
    protected void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 120_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    /** True while a processing panel (the one with Stop or the small one) is shown. */
    protected boolean processing() {
        ViewGroup modal = activity.getModalWindowView();
        for (int i = 0; i < modal.getChildCount(); i++) {
            View child = modal.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.findViewById(R.id.gearImageView1) != null) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the button, then Stop, before any worker thread can hand back a result. */
    protected void clickThenStop(int buttonId) throws InterruptedException {
        synchronized (Sudoku.getInstance()) {
            click(buttonId);
            assertTrue(processing());
            click(R.id.processingStopButton);
            assertFalse(processing());
        }
        Thread.sleep(200);
        idle();
    }

    protected void waitForProcessing() throws InterruptedException {
        waitUntil(() -> !processing());
    }

    /** Touches the middle of a cell of a grid. */
    protected void tapCell(int gridId, int cell) {
        GridView grid = view(gridId);
        float frame = activity.getResources().getDimension(R.dimen.grid_frame_line_width);
        float size = (grid.getWidth() - 2 * frame) / 9f;
        float x = frame + (cell % 9 + 0.5f) * size;
        float y = frame + (cell / 9 + 0.5f) * size;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Whether the grid, as drawn, shows the colour somewhere in the cell. */
    protected boolean cellShows(int gridId, int cell, int colorId) {
        View grid = view(gridId);
        Bitmap bitmap = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(bitmap));
        float frame = activity.getResources().getDimension(R.dimen.grid_frame_line_width);
        float size = (grid.getWidth() - 2 * frame) / 9f;
        int color = activity.getResources().getColor(colorId);
        for (int y = 2; y < size - 2; y++) {
            for (int x = 2; x < size - 2; x++) {
                if (bitmap.getPixel((int) (frame + cell % 9 * size) + x, (int) (frame + cell / 9 * size) + y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the generator's seek bar with the arrow keys, as a user can. */
    protected void setGeneratorClues(int clues) {
        SeekBar seekBar = view(R.id.generatorNumberOfCluesSeekBar);
        while (seekBar.getProgress() + 22 != clues) {
            int key = seekBar.getProgress() + 22 < clues ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            seekBar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    /** Types the clues of an 81-character puzzle ('.' or '0' for empty) into the solver. */
    protected void enterSolverClues(String puzzle) {
        int[] digitButtons = {R.id.solverEraseButton, R.id.solverButton1, R.id.solverButton2, R.id.solverButton3,
                R.id.solverButton4, R.id.solverButton5, R.id.solverButton6, R.id.solverButton7, R.id.solverButton8,
                R.id.solverButton9};
        for (int i = 0; i < 81; i++) {
            char c = puzzle.charAt(i);
            if (c >= '1' && c <= '9') {
                tapCell(R.id.solverGridView, i);
                click(digitButtons[c - '0']);
            }
        }
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sudoku_studio", 0);
    }

    /** What reached the analytics stand-in: each event's name and parameters. */
    protected List<String> events() {
        return messages("FirebaseAnalytics");
    }

    protected List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static int clues(int[] grid) {
        int clues = 0;
        for (int i = 0; i < 81; i++) {
            clues += grid[i] != 0 ? 1 : 0;
        }
        return clues;
    }

    /** Counts a grid's solutions up to the limit, independently of the native solver. */
    protected static int countSolutions(int[] grid, int limit) {
        int[] cells = grid.clone();
        return count(cells, limit);
    }

    private static int count(int[] cells, int limit) {
        int empty = -1;
        for (int i = 0; i < 81 && empty < 0; i++) {
            if (cells[i] == 0) {
                empty = i;
            }
        }
        if (empty < 0) {
            return 1;
        }
        int solutions = 0;
        for (int value = 1; value <= 9 && solutions < limit; value++) {
            if (allowed(cells, empty, value)) {
                cells[empty] = value;
                solutions += count(cells, limit - solutions);
                cells[empty] = 0;
            }
        }
        return solutions;
    }

    protected static boolean allowed(int[] cells, int cell, int value) {
        int row = cell / 9, column = cell % 9, box = row / 3 * 27 + column / 3 * 3;
        for (int i = 0; i < 9; i++) {
            int[] peers = {row * 9 + i, i * 9 + column, box + i / 3 * 9 + i % 3};
            for (int peer : peers) {
                if (peer != cell && cells[peer] == value) {
                    return false;
                }
            }
        }
        return true;
    }
}
