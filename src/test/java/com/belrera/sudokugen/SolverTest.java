/*
 * Covers the solver tab: entering, erasing and undoing clues, conflict marking, solving with no,
 * one or several solutions, Stop, and the saved clues. Clues are typed through taps and digit
 * buttons via AppTest helpers, and results are read from the Sudoku singleton and from the drawn
 * grid's colours. Each test starts on the solver tab with its first-visit tip dismissed.
 */
package com.belrera.sudokugen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Solver editing, solving and the rules they rest on. */
public class SolverTest extends AppTest {
    /**
     * 81 characters with '.' for empty cells; its only solution is SOLUTION.
     */
    private static final String UNIQUE =
            "53..7....6..195....98....6.8...6...34..8.3..17...2...6.6....28....419..5....8..79";
    private static final String SOLUTION =
            "534678912672195348198342567859761423426853791713924856961537284287419635345286179";
    /**
     * Row 0 holds 1 to 8 and cell 17 holds 9; cell 8 can only be 9, but cell 17 shares its column
     * and box, so there is no solution though no two clues conflict.
     */
    private static final String NO_SOLUTION = "12345678.........9" + ".".repeat(63);
    /**
     * A lone clue in cell 0 leaves many solutions.
     */
    private static final String SEVERAL = "1" + ".".repeat(80);

    private void startSolver() throws Exception {
        start();
        click(R.id.mainViewSolverTabButton);
        // The first visit to the solver tab shows its tip, which is dismissed here.
        click(R.id.message_box_ok_button);
    }

    private static int[] grid(String text) {
        int[] grid = new int[81];
        for (int i = 0; i < 81; i++) {
            // Maps '.' to 0 and each digit to its value.
            grid[i] = text.charAt(i) == '.' ? 0 : text.charAt(i) - '0';
        }
        return grid;
    }

    private boolean enabled(int id) {
        return view(id).isEnabled();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void editingPutsErasesAndUndoesCluesAndSavesThem() throws Exception {
        startSolver();
        assertEquals("0", text(R.id.solverNumberOfCluesTextView));
        // On an empty grid there is nothing to clear, undo or erase.
        assertFalse(enabled(R.id.solverNewButton) || enabled(R.id.solverUndoButton) || enabled(R.id.solverEraseButton));

        // Cell 40 is the centre; 44 shares its row, 4 its column and 30 its box, while cell 0
        // shares none.
        tapCell(R.id.solverGridView, 40);
        assertEquals(40, Sudoku.getInstance().getSolverSelectedCell());
        assertTrue(cellShows(R.id.solverGridView, 40, R.color.grid_selected_cell_color));
        assertTrue(cellShows(R.id.solverGridView, 44, R.color.grid_selected_area_color));
        assertTrue(cellShows(R.id.solverGridView, 4, R.color.grid_selected_area_color));
        assertTrue(cellShows(R.id.solverGridView, 30, R.color.grid_selected_area_color));
        assertFalse(cellShows(R.id.solverGridView, 0, R.color.grid_selected_area_color));

        // The 7s in cells 40 and 0 share no row, column or box, so neither is drawn as wrong.
        click(R.id.solverButton7);
        tapCell(R.id.solverGridView, 0);
        click(R.id.solverButton7);
        assertEquals("2", text(R.id.solverNumberOfCluesTextView));
        assertTrue(enabled(R.id.solverNewButton) && enabled(R.id.solverUndoButton) && enabled(R.id.solverEraseButton));
        assertFalse(cellShows(R.id.solverGridView, 0, R.color.grid_wrong_clue_number_color));
        assertTrue(cellShows(R.id.solverGridView, 0, R.color.grid_clue_number_color));

        click(R.id.solverEraseButton);
        assertEquals("1", text(R.id.solverNumberOfCluesTextView));
        // Erase is off because the selected cell 0 is now empty.
        assertFalse(enabled(R.id.solverEraseButton));
        click(R.id.solverUndoButton);
        assertEquals(7, Sudoku.getInstance().getSolverClues()[0]);
        assertEquals("2", text(R.id.solverNumberOfCluesTextView));

        // Saved as 81 characters with '0' for empty, here 7s in cells 0 and 40.
        String saved = "7" + ".".repeat(39) + "7" + ".".repeat(40);
        assertEquals(saved.replace('.', '0'), prefs().getString("solver_clues", ""));
        start();
        assertArrayEquals(grid(saved), Sudoku.getInstance().getSolverClues());
        assertEquals("2", text(R.id.solverNumberOfCluesTextView));
    }

    @Test
    public void cluesConflictAcrossARowAColumnAndABoxOnly() throws Exception {
        startSolver();
        // Cell 0 shares a row with 8, a column with 72 and a box with 20; cell 31, at row 3 column
        // 4, shares nothing with it.
        int[][] pairs = {{0, 8}, {0, 72}, {0, 20}, {0, 31}};
        for (int[] pair : pairs) {
            // New clears the grid so each pair is tested alone.
            click(R.id.solverNewButton);
            tapCell(R.id.solverGridView, pair[0]);
            click(R.id.solverButton5);
            tapCell(R.id.solverGridView, pair[1]);
            click(R.id.solverButton5);
            boolean conflict = pair[1] != 31;
            assertEquals(conflict, cellShows(R.id.solverGridView, pair[1], R.color.grid_wrong_clue_number_color));
            // The first cell's state is 3 when it conflicts and 2 when it is a plain clue.
            assertEquals(conflict ? 3 : 2, Sudoku.getInstance().getSolverCellStates()[pair[0]]);
            assertEquals(conflict, Sudoku.getInstance().solverCluesHasErrors());
        }

        // The grid still holds 5s in cells 0 and 31; another 5 in cell 8 conflicts in row 0, so
        // Solve shows the error at once without a processing panel.
        tapCell(R.id.solverGridView, 8);
        click(R.id.solverButton5);
        click(R.id.solverSolveButton);
        assertFalse(processing());
        assertEquals(activity.getString(R.string.sudoku_contains_errors), text(R.id.message_box_ok_text));
    }

    @Test
    public void undoStepsBackThroughDigitsNewAndClear() throws Exception {
        startSolver();
        // Typing the clues makes one undo step per digit, before the solve, Clear and New steps
        // below.
        enterSolverClues(UNIQUE);
        int[] clues = grid(UNIQUE);
        click(R.id.solverSolveButton);
        waitForProcessing();
        assertArrayEquals(grid(SOLUTION), Sudoku.getInstance().getSolverMatrix());
        assertTrue(enabled(R.id.solverClearButton));

        click(R.id.solverClearButton);
        assertArrayEquals(clues, Sudoku.getInstance().getSolverMatrix());
        // Clear is off once only the clues remain.
        assertFalse(enabled(R.id.solverClearButton));
        click(R.id.solverNewButton);
        assertEquals(0, clues(Sudoku.getInstance().getSolverMatrix()));
        assertFalse(enabled(R.id.solverNewButton));

        // Each undo goes back one step: before New, before Clear, before Solve, then before the
        // last digit typed.
        click(R.id.solverUndoButton);
        assertArrayEquals(clues, Sudoku.getInstance().getSolverMatrix());
        click(R.id.solverUndoButton);
        assertArrayEquals(grid(SOLUTION), Sudoku.getInstance().getSolverMatrix());
        click(R.id.solverUndoButton);
        assertArrayEquals(clues, Sudoku.getInstance().getSolverMatrix());
        click(R.id.solverUndoButton);
        assertEquals(clues(clues) - 1, clues(Sudoku.getInstance().getSolverClues()));
        // The last digit typed was the 9 in cell 80, the final clue of UNIQUE.
        assertEquals(0, Sudoku.getInstance().getSolverClues()[80]);
    }

    @Test
    public void solveDrawsAUniqueSolutionAndAsksAboutSeveral() throws Exception {
        startSolver();
        enterSolverClues(NO_SOLUTION);
        click(R.id.solverSolveButton);
        waitForProcessing();
        assertEquals(activity.getString(R.string.sudoku_has_no_solution), text(R.id.message_box_ok_text));
        click(R.id.message_box_ok_button);

        click(R.id.solverNewButton);
        enterSolverClues(SEVERAL);
        click(R.id.solverSolveButton);
        waitForProcessing();
        // The box around the ok-cancel text is its grandparent view.
        View okCancel = (View) view(R.id.message_box_ok_cancel_text).getParent().getParent();
        assertTrue(okCancel.isShown());
        assertEquals(activity.getString(R.string.sudoku_has_more_than_one_solution), text(R.id.message_box_ok_cancel_text));
        click(R.id.message_box_ok_cancel_cancel_button);
        assertFalse(okCancel.isShown());
        // Cancel leaves the grid with its one clue, unsolved.
        assertEquals(1, clues(Sudoku.getInstance().getSolverMatrix()));

        click(R.id.solverSolveButton);
        waitForProcessing();
        // OK accepts one of the several solutions, which takes another processing pass.
        click(R.id.message_box_ok_cancel_ok_button);
        waitForProcessing();
        int[] solved = Sudoku.getInstance().getSolverMatrix();
        assertEquals(1, solved[0]);
        assertEquals(81, clues(solved));
        assertEquals(1, countSolutions(solved, 2));

        click(R.id.solverNewButton);
        enterSolverClues(UNIQUE);
        // Logs so far are skipped so only lines from this solve are checked for the interstitial.
        int shown = messages("FirebaseCrashlytics").size();
        click(R.id.solverSolveButton);
        waitForProcessing();
        assertArrayEquals(grid(SOLUTION), Sudoku.getInstance().getSolverMatrix());
        // Cell 2 was empty in UNIQUE, so its solved digit is drawn in the number colour, not the
        // clue colour.
        assertTrue(cellShows(R.id.solverGridView, 2, R.color.grid_number_color));
        assertTrue(events().stream().anyMatch(e -> e.startsWith("solution_found ")));
        assertTrue(messages("FirebaseCrashlytics").subList(shown, messages("FirebaseCrashlytics").size())
                .contains(MainActivity.LOG_TAG + ": InterstitialAdListener.onAdShowedFullScreenContent"));
        assertEquals(1, prefs().getInt("solver_ad_counter_key", 0));
    }

    @Test
    public void stopEndsASolveAndKeepsTheGrid() throws Exception {
        startSolver();
        enterSolverClues(UNIQUE);
        // Stop leaves the grid as typed and reports no solution.
        clickThenStop(R.id.solverSolveButton);
        assertArrayEquals(grid(UNIQUE), Sudoku.getInstance().getSolverMatrix());
        assertTrue(events().stream().noneMatch(e -> e.startsWith("solution_found")));
    }
}
