/*
 * Drives the constructor tab as a user would and checks its removable-cell marks against the
 * brute-force counter in AppTest. A restart fills a complete grid, taps on marked cells clear them
 * one at a time, and finally every mark is recomputed independently. Each restart or tap starts
 * background work, so the Sudoku singleton's lock is held while clicking, which lets the
 * processing panel be asserted before a result comes back; the test then waits for the panel to
 * close.
 */
package com.belrera.sudokugen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The constructor: a full grid, cells removed and restored, and the removable-cell search. */
public class ConstructorTest extends AppTest {
    /**
     * Same pattern as clickThenStop, but the work is left to finish and its result is awaited
     * instead of stopped.
     */
    private void tapAndWait(int cell) throws Exception {
        synchronized (Sudoku.getInstance()) {
            tapCell(R.id.constructorGridView, cell);
            assertTrue(processing());
        }
        waitForProcessing();
    }

    @Test
    public void restartBuildsAFullGridAndTapsRemoveCellsKeepingOneSolution() throws Exception {
        start();
        click(R.id.mainViewConstructorTabButton);
        assertTrue(view(R.id.constructorGridView).isShown());
        // The constructor tab is saved as index 1; StartTest shows the solver tab as 2.
        assertEquals(1, prefs().getInt("current_main_view_tab", -1));
        synchronized (Sudoku.getInstance()) {
            click(R.id.constructorRestartButton);
            assertTrue(processing());
        }
        waitForProcessing();

        // A copy is kept so the final restore can be checked against the original digit of cell 0.
        int[] full = Sudoku.getInstance().getConstructorClues().clone();
        for (int i = 0; i < 81; i++) {
            // Each cell holds 1 to 9 with no equal peer, so the grid is a valid full solution;
            // removing any one digit from it still leaves one solution, hence every mark is 1.
            assertTrue(full[i] >= 1 && full[i] <= 9 && allowed(full, i, full[i]));
            assertEquals(1, Sudoku.getInstance().getConstructorRemovableCells()[i]);
        }
        assertTrue(cellShows(R.id.constructorGridView, 0, R.color.grid_clue_number_color));
        assertTrue(cellShows(R.id.constructorGridView, 0, R.color.grid_constructor_cell_color));

        // Remove cells as the marks allow, then check every mark against an independent count.
        int removed = 0;
        // Marks are read afresh on every step because each removal can make other cells
        // unremovable; cells before i are not revisited, and at most 45 are cleared.
        for (int i = 0; i < 81 && removed < 45; i++) {
            if (Sudoku.getInstance().getConstructorRemovableCells()[i] == 1) {
                tapAndWait(i);
                assertEquals(0, Sudoku.getInstance().getConstructorClues()[i]);
                assertFalse(cellShows(R.id.constructorGridView, i, R.color.grid_clue_number_color));
                removed++;
            }
        }
        int[] clues = Sudoku.getInstance().getConstructorClues().clone();
        // A limit of 2 stops the count at the second solution, so a result of 1 means the puzzle
        // is unique.
        assertEquals(1, countSolutions(clues, 2));
        for (int i = 0; i < 81; i++) {
            int[] without = clues.clone();
            without[i] = 0;
            // A cell counts as removable only if it holds a clue and the puzzle without it still
            // has one solution; an already empty cell must be marked 0.
            boolean removable = clues[i] != 0 && countSolutions(without, 2) == 1;
            assertEquals("cell " + i, removable ? 1 : 0, Sudoku.getInstance().getConstructorRemovableCells()[i]);
        }

        // Cell 0 was the first one cleared, since every mark was 1 at the start, so tapping it now
        // puts its digit back.
        tapAndWait(0);
        assertEquals(full[0], Sudoku.getInstance().getConstructorClues()[0]);
    }
}
