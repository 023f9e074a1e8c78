/*
 * Holds the one shared puzzle state for three modes: generator, constructor and solver. Each grid
 * is an 81-int array in row-major order, where 0 marks an empty cell. Long work runs on background
 * threads that call native methods and then call back into the singleton through getInstance().
 * The synchronized finish handlers update state and post onFinishProcessing to the mode's observer
 * on the UI thread. The in-progress flags make repeated start calls no-ops. Solver edits push
 * snapshots onto an undo stack and save the clues to SettingsManager as 81-digit strings.
 */
package com.belrera.sudokugen;

import java.util.ArrayList;
import java.util.Arrays;

public class Sudoku {
    /**
     * Created on the first getInstance() call and reused after that, so every background thread
     * reaches the same state.
     */
    private static Sudoku m_instance = null;

    private int[] m_generatorClues = new int[81];
    private int[] m_generatorMatrix = new int[81];

    private int[] m_constructorClues = new int[81];
    private int[] m_constructorMatrix = new int[81];
    /**
     * Replaced wholesale by the array from the native removable-cell search; a null search result
     * keeps the previous array.
     */
    private int[] m_constructorRemovableCells = new int[81];

    private int[] m_solverClues = new int[81];
    private int[] m_solverMatrix = new int[81];
    /**
     * Buffer that getSolverCellStates() rewrites and returns on every call, so a caller holding
     * the old reference sees the new values.
     */
    private int[] m_solverCellStates = new int[81];
    /**
     * -1 means no cell is selected; the methods that use it accept only 0..80.
     */
    private int m_solverSelectedCell = -1;

    private ProcessingObserver m_generatorObserver = null;
    private ProcessingObserver m_constructorObserver = null;
    private ProcessingObserver m_solverObserver = null;

    private boolean m_generationInProgress = false;
    private boolean m_solvingInProgress = false;

    private ArrayList<GeneratorThread> m_generatorThreads = new ArrayList<>();
    /**
     * Undo stack of solver snapshots; the last element is the newest and solverUndo() pops from
     * the end.
     */
    private ArrayList<SudokuState> m_solverStates = new ArrayList<>();

    /**
     * Generator thread count is the processor count, but never below 4. For example, 2 cores give
     * 4 threads and 8 cores give 8.
     */
    private int m_generationThreadNumber;

    // Private constructor
    private Sudoku() {
        MainActivity.logMessage("Sudoku.Sudoku()");

        // The stored string must have at least 81 characters, one digit per cell.
        deserializeMatrix(m_generatorClues, SettingsManager.getInstance().getGeneratorClues());
        m_generatorMatrix = Arrays.copyOf(m_generatorClues, m_generatorClues.length);

        // Store the number of clues of the saved puzzle in settings
        int n = numberOfClues(m_generatorClues);
        // An empty saved puzzle leaves the stored clue-count setting untouched.
        if (n != 0) {
            SettingsManager.getInstance().setGeneratorNumberOfClues(n);
        }

        // Clear constructor data
        Arrays.fill(m_constructorClues, 0);
        Arrays.fill(m_constructorMatrix, 0);
        Arrays.fill(m_constructorRemovableCells, 0);

        deserializeMatrix(m_solverClues, SettingsManager.getInstance().getSolverClues());
        m_solverMatrix = Arrays.copyOf(m_solverClues, m_solverClues.length);

        m_generationThreadNumber = Runtime.getRuntime().availableProcessors();
        if (m_generationThreadNumber < 4) {
            m_generationThreadNumber = 4;
        }
    }

    // Returns existing Sudoku object or creates a new one
    public static Sudoku getInstance() {
        if (m_instance == null) {
            m_instance = new Sudoku();
        }
        return m_instance;
    }

    public void setGeneratorObserver(ProcessingObserver po) {
        m_generatorObserver = po;
    }

    public void setConstructorObserver(ProcessingObserver po) {
        m_constructorObserver = po;
    }

    public void setSolverObserver(ProcessingObserver po) {
        m_solverObserver = po;
    }

    public int getSolverSelectedCell() {
        return m_solverSelectedCell;
    }

    /**
     * Returns whether the selection actually changed; selecting the already selected cell returns
     * false.
     */
    public boolean setSelectedCell(int cell) {
        if (m_solverSelectedCell != cell) {
            m_solverSelectedCell = cell;
            return true;
        }
        return false;
    }

    // Get generator clues
    public int[] getGeneratorClues() {
        // Returns the live array, not a copy; onGenerationFinished() replaces it, so a reference
        // taken earlier keeps the old puzzle.
        return m_generatorClues;
    }

    public int getGeneratorNumberOfClues() {
        return numberOfClues(m_generatorClues);
    }

    // Get constructor clues
    public int[] getConstructorClues() {
        return m_constructorClues;
    }

    public int[] getConstructorRemovableCells() {
        return m_constructorRemovableCells;
    }

    // Get solver clues
    public int[] getSolverClues() {
        return m_solverClues;
    }

    // Get solver matrix
    public int[] getSolverMatrix() {
        return m_solverMatrix;
    }

    public int getSolverNumberOfClues() {
        return numberOfClues(m_solverClues);
    }

    /**
     * Acts only with a selected cell in range and a value different from its clue; a value of 0
     * erases the clue. The snapshot is taken before the change. The matrix is then reset to the
     * clues, which drops any solved digits, and the clues are saved.
     */
    public boolean solverPutNumber(int value) {
        if ((m_solverSelectedCell > -1) && (m_solverSelectedCell < 81) &&
                (m_solverClues[m_solverSelectedCell] != value)) {
            saveSolverState();
            m_solverClues[m_solverSelectedCell] = value;
            m_solverMatrix = Arrays.copyOf(m_solverClues, m_solverClues.length);
            SettingsManager.getInstance().setSolverClues(serializeMatrix(m_solverClues));
            return true;
        }
        return false;
    }

    /**
     * Acts only when the clues or the matrix hold a digit, so an already empty board never adds an
     * undo snapshot.
     */
    public void solverNew() {
        if ((numberOfClues(m_solverClues) != 0) || (numberOfClues(m_solverMatrix) != 0)) {
            saveSolverState();
            Arrays.fill(m_solverClues, 0);
            Arrays.fill(m_solverMatrix, 0);
            SettingsManager.getInstance().setSolverClues(serializeMatrix(m_solverClues));
        }
    }

    /**
     * Resets the matrix to the clues, removing solved digits. A snapshot is taken only when the
     * two differ.
     */
    public void solverClear() {
        if (!isEqual(m_solverClues, m_solverMatrix)) {
            saveSolverState();
            m_solverMatrix = Arrays.copyOf(m_solverClues, m_solverClues.length);
            SettingsManager.getInstance().setSolverClues(serializeMatrix(m_solverClues));
        }
    }

    /**
     * Pops the newest snapshot and installs its arrays as the live clue and matrix arrays, then
     * saves the restored clues.
     */
    public boolean solverUndo() {
        if (m_solverStates.size() != 0) {
            SudokuState state = m_solverStates.get(m_solverStates.size() - 1);
            m_solverStates.remove(m_solverStates.size() - 1);
            m_solverClues = state.getClues();
            m_solverMatrix = state.getMatrix();
            SettingsManager.getInstance().setSolverClues(serializeMatrix(m_solverClues));
            return true;
        }
        return false;
    }

    public boolean solverHasUndoStates() {
        return m_solverStates.size() > 0;
    }

    public boolean solverHasSelectedClue() {
        return (m_solverSelectedCell >= 0) && (m_solverSelectedCell < 81) &&
                (m_solverClues[m_solverSelectedCell] != 0);
    }

    /**
     * True when any cell of the matrix differs from its clue, that is, when the matrix holds
     * digits added beyond the clues.
     */
    public boolean solverMatrixCanBeCleared() {
        for (int i=0; i<81; i++) {
            if (m_solverClues[i] != m_solverMatrix[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean solverCanBeNew() {
        return (numberOfClues(m_solverClues) != 0);
    }

    /**
     * Runs checkCell on each non-empty clue and stops at the first conflict with another clue in
     * its row, column or box.
     */
    public boolean solverCluesHasErrors() {
        for (int i=0; i<81; i++) {
            if (m_solverClues[i] != 0) {
                if (!checkCell(m_solverClues, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Toggle cell to remove on constructor and runs search of removable cells
    public boolean toggleConstructorCell(int cellIndex) {
        if ((cellIndex < 0) || (cellIndex > 80)) {
            return false;
        }
        if (m_constructorClues[cellIndex] == 0) {
            m_constructorClues[cellIndex] = m_constructorMatrix[cellIndex];
        } else {
            m_constructorClues[cellIndex] = 0;
        }
        RemovableCellsSearcherThread t = new RemovableCellsSearcherThread(m_constructorClues);
        t.start();

        return true;
    }

    // Start generator threads
    public void generate(int numberOfClues, boolean symmetrical) {
        MainActivity.logMessage("Sudoku.generate(" + numberOfClues + ", " + symmetrical + ")");
        // The lock covers the in-progress check and the thread start-up together, so two
        // concurrent calls cannot both start generators. Both stop flags are cleared before any
        // thread runs; every thread gets the same parameters and its own index.
        synchronized (this) {
            if (m_generationInProgress) {
                return;
            }

            m_generationInProgress = true;
            setStopGenerationFlagNative(false);
            setStopSolvingFlagNative(false);
            m_generatorThreads.clear();
            for (int i=0; i<m_generationThreadNumber; i++) {
                m_generatorThreads.add(new GeneratorThread(i, numberOfClues, symmetrical));
            }
            for (GeneratorThread thread : m_generatorThreads) {
                thread.start();
            }
        }
    }

    // Called from one of GeneratorThreads when generation finished
    private void onGenerationFinished(int[] result, boolean symmetrical) {
        MainActivity.logMessage("Sudoku.onGenerationFinished");
        // The first thread to deliver a result wins; later callers find the flag cleared and
        // return. Setting the stop flag lets the other native searches end. Interrupting the
        // threads makes any that return later skip their callback.
        synchronized (this) {
            if (!m_generationInProgress) {
                return;
            }

            setStopGenerationFlagNative(true);

            m_generationInProgress = false;
            // A null result comes from stopProcessing(). The puzzle stays unchanged, but the
            // observer is still notified with OK.
            if (result != null) {
                // The result holds at least 82 elements; only the first 81 are the grid, and
                // result[81] goes to analytics.
                m_generatorClues = Arrays.copyOf(result, 81);
                SettingsManager.getInstance().setGeneratorClues(serializeMatrix(m_generatorClues));
                MainActivity.analyticsReportSudokuGenerated(numberOfClues(m_generatorClues), symmetrical, result[81]);
            }
            for (GeneratorThread thread : m_generatorThreads) {
                thread.interrupt();
            }
            m_generatorThreads.clear();
            if (m_generatorObserver != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        m_generatorObserver.onFinishProcessing(ProcessingObserver.ProcessingResult.OK);
                    }
                });
            }
        }
    }

    public void solve(boolean checkSolutionsNumber) {
        MainActivity.logMessage("Sudoku.solve()");
        // The solver thread clones the clues, so edits made while it runs do not affect the
        // search.
        synchronized (this) {
            if (m_solvingInProgress) {
                return;
            }

            m_solvingInProgress = true;
            setStopSolvingFlagNative(false);
            m_generatorThreads.clear();
            SolverThread t = new SolverThread(m_solverClues, checkSolutionsNumber);
            t.start();
        }
    }

    private void onSolvingFinished(int[] result, boolean checkSolutionsNumber, boolean userCancel) {
        MainActivity.logMessage("Sudoku.onSolvingFinished");
        // Maps the outcome to a result. A user cancel gives OK and no change. A null result gives
        // NoSolutions. When a count was requested and result[82] is 0, it gives MultipleSolutions
        // and the matrix is kept. Otherwise the first 81 values become the matrix, with an undo
        // snapshot only if they differ from it.
        synchronized (this) {
            if (!m_solvingInProgress) {
                return;
            }

            setStopSolvingFlagNative(true);

            m_solvingInProgress = false;

            ProcessingObserver.ProcessingResult pr = ProcessingObserver.ProcessingResult.OK;
            if (!userCancel) {
                if (result != null) {
                    if (checkSolutionsNumber && (result[82] == 0)) {
                        pr = ProcessingObserver.ProcessingResult.MultipleSolutions;
                    } else if (!isEqual(m_solverMatrix, result)) {
                        saveSolverState();
                        m_solverMatrix = Arrays.copyOf(result, 81);
                        MainActivity.analyticsReportSolutionFound(result[81]);
                    }
                } else {
                    pr = ProcessingObserver.ProcessingResult.NoSolutions;
                }
            }
            if (m_solverObserver != null) {
                final ProcessingObserver.ProcessingResult finalProcessingResult = pr;
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        m_solverObserver.onFinishProcessing(finalProcessingResult);
                    }
                });
            }
        }
    }

    public void generateMatrix() {
        MainActivity.logMessage("Sudoku.generateMatrix()");
        // Unlike generate() and solve(), this has no in-progress guard, so each call starts
        // another thread.
        synchronized (this) {
            MatrixGeneratorThread t = new MatrixGeneratorThread();
            t.start();
        }
    }

    private void onMatrixGenerationFinished(int[] result) {
        MainActivity.logMessage("Sudoku.onMatrixGenerationFinished");
        // On success, the clues and the matrix both start as the full grid. The matrix is a
        // separate clone, so toggleConstructorCell can restore emptied clues from it. The
        // removable-cell search then runs, and its completion notifies the observer; on failure
        // the observer is notified at once.
        synchronized (this) {
            if (result != null) {
                m_constructorClues = result;
                m_constructorMatrix = result.clone();
                RemovableCellsSearcherThread t = new RemovableCellsSearcherThread(m_constructorClues);
                t.start();
            } else {
                if (m_constructorObserver != null) {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            m_constructorObserver.onFinishProcessing(ProcessingObserver.ProcessingResult.OK);
                        }
                    });
                }
            }
        }
    }

    private void onRemovableCellsSearchFinished(int[] result) {
        MainActivity.logMessage("Sudoku.onRemovableCellsSearchFinished");
        synchronized (this) {
            if (result != null) {
                m_constructorRemovableCells = result;
            }
            if (m_constructorObserver != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        m_constructorObserver.onFinishProcessing(ProcessingObserver.ProcessingResult.OK);
                    }
                });
            }
        }
    }

    /**
     * Routes through the finish handlers with a null result; generation takes precedence when both
     * are running. The handlers lock this again, which Java's reentrant monitors allow.
     */
    public void stopProcessing() {
        synchronized (this) {
            if (m_generationInProgress) {
                onGenerationFinished(null, false);
            } else if (m_solvingInProgress) {
                onSolvingFinished(null, false, true);
            }
        }
    }

    // Returns number of clues in a given 9x9 matrix
    private static int numberOfClues(int[] matrix) {
        // Counts the non-zero entries, for example 30 for a puzzle with 30 givens.
        int numberOfClues = 0;
        for (int matrixValue : matrix) {
            if (matrixValue != 0) {
                numberOfClues++;
            }
        }
        return numberOfClues;
    }

    /**
     * Compares only the first 81 elements, so a native result longer than 81 can be compared with
     * a grid.
     */
    private static boolean isEqual(int[] matrix1, int[] matrix2) {
        for (int i=0; i<81; i++) {
            if (matrix1[i] != matrix2[i]) {
                return false;
            }
        }
        return true;
    }

    // Generate array with states of solver cells:
    // 0 - no cell at this position in solver matrix
    // 1 - no number set in this cell as clue
    // 2 - number set in this clue and correct
    // 3 - number set in this clue and incorrect
    public int[] getSolverCellStates() {
        // The matrix is checked first, so a cell empty in the matrix is state 0 whatever its clue.
        // A cell filled in the matrix but not a clue is state 1.
        for (int i=0; i<81; i++) {
            if (m_solverMatrix[i] == 0) {
                m_solverCellStates[i] = 0;
            } else if (m_solverClues[i] == 0) {
                m_solverCellStates[i] = 1;
            } else {
                if (checkCell(m_solverClues, i)) {
                    m_solverCellStates[i] = 2;
                } else {
                    m_solverCellStates[i] = 3;
                }
            }
        }
        return m_solverCellStates;
    }

    /**
     * Expects a non-zero value at item. The cell is zeroed for the scan so it does not match
     * itself, and every return writes the value back, leaving source unchanged. For item 40, row
     * and column are both 4 and the box base is 3*27+3=30, so the box scan covers 30-32, 39-41 and
     * 48-50.
     */
    private boolean checkCell(int[] source, int item) {
        int column = item % 9;
        int row = item / 9;
        int boxColumn = column / 3;
        int boxRow = row / 3;

        int value = source[item];
        source[item] = 0;

        // Row
        int baseIndex = row * 9;
        if (source[baseIndex + 0] == value) { source[item] = value; return false; }
        if (source[baseIndex + 1] == value) { source[item] = value; return false; }
        if (source[baseIndex + 2] == value) { source[item] = value; return false; }
        if (source[baseIndex + 3] == value) { source[item] = value; return false; }
        if (source[baseIndex + 4] == value) { source[item] = value; return false; }
        if (source[baseIndex + 5] == value) { source[item] = value; return false; }
        if (source[baseIndex + 6] == value) { source[item] = value; return false; }
        if (source[baseIndex + 7] == value) { source[item] = value; return false; }
        if (source[baseIndex + 8] == value) { source[item] = value; return false; }

        // Column
        baseIndex = column;
        if (source[baseIndex + 0*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 1*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 2*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 3*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 4*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 5*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 6*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 7*9] == value) { source[item] = value; return false; }
        if (source[baseIndex + 8*9] == value) { source[item] = value; return false; }

        // Box
        baseIndex = boxRow * 3 * 9 + boxColumn * 3;
        if (source[baseIndex + 0*9 + 0] == value) { source[item] = value; return false; }
        if (source[baseIndex + 0*9 + 1] == value) { source[item] = value; return false; }
        if (source[baseIndex + 0*9 + 2] == value) { source[item] = value; return false; }
        if (source[baseIndex + 1*9 + 0] == value) { source[item] = value; return false; }
        if (source[baseIndex + 1*9 + 1] == value) { source[item] = value; return false; }
        if (source[baseIndex + 1*9 + 2] == value) { source[item] = value; return false; }
        if (source[baseIndex + 2*9 + 0] == value) { source[item] = value; return false; }
        if (source[baseIndex + 2*9 + 1] == value) { source[item] = value; return false; }
        if (source[baseIndex + 2*9 + 2] == value) { source[item] = value; return false; }

        source[item] = value;
        return true;
    }

    /**
     * Each character becomes its digit value, for example '7' gives 7. The string needs at least
     * matrix.length characters.
     */
    private void deserializeMatrix(int[] matrix, String str) {
        MainActivity.logMessage("Sudoku.deserializeMatrix str = " + str);
        for (int i=0; i<matrix.length; i++) {
            matrix[i] = str.charAt(i) - '0';
        }
    }

    /**
     * Inverse of deserializeMatrix. setLength(81) pre-sizes the buffer so setCharAt can write
     * every index; cell values 0..9 map to '0'..'9'.
     */
    private String serializeMatrix(int[] matrix) {
        StringBuilder b = new StringBuilder();
        b.setLength(81);
        for (int i=0; i<81; i++) {
            b.setCharAt(i, (char)('0' + matrix[i]));
        }
        return b.toString();
    }

    private void saveGeneratorState() {
        m_solverStates.add(new SudokuState(m_generatorClues, m_generatorMatrix));
    }

    /**
     * SudokuState copies both arrays, so later edits to the live arrays leave the snapshot intact.
     */
    private void saveSolverState() {
        m_solverStates.add(new SudokuState(m_solverClues, m_solverMatrix));
    }

    /**
     * Blocks in the native generator. An interrupted thread has already lost to another one and
     * returns silently. A null result, as when a thread is stopped by the flag, ends nothing; only
     * a non-null result or stopProcessing() finishes generation.
     */
    private static class GeneratorThread extends Thread {
        private int m_threadIndex;
        private int m_numberOfClues;
        private boolean m_symmetrical;

        GeneratorThread(int threadIndex, int numberOfClues, boolean symmetrical) {
            m_threadIndex = threadIndex;
            m_numberOfClues = numberOfClues;
            m_symmetrical = symmetrical;
        }

        @Override
        public void run() {
            int[] result = generateNative(m_threadIndex, m_numberOfClues, m_symmetrical);
            if (isInterrupted()) {
                return;
            }
            if (result != null) {
                Sudoku.getInstance().onGenerationFinished(result, m_symmetrical);
            }
        }
    }

    /**
     * Unlike the generator threads, this also reports a null result, which onSolvingFinished()
     * turns into NoSolutions.
     */
    private static class SolverThread extends Thread {
        int[] m_clues;
        boolean m_checkSolutionsNumber;

        SolverThread(int[] clues, boolean checkSolutionsNumber) {
            m_clues = clues.clone();
            m_checkSolutionsNumber = checkSolutionsNumber;
        }

        @Override
        public void run() {
            int[] result = solveNative(m_clues, m_checkSolutionsNumber);
            if (isInterrupted()) {
                return;
            }
            Sudoku.getInstance().onSolvingFinished(result, m_checkSolutionsNumber, false);
        }
    }

    /**
     * Always calls back, even with null, so the constructor observer is notified either way.
     */
    private static class MatrixGeneratorThread extends Thread {
        @Override
        public void run() {
            int[] result = generateMatrixNative();
            Sudoku.getInstance().onMatrixGenerationFinished(result);
        }
    }

    /**
     * Works on a clone, so toggles made during the search do not change its input.
     */
    private static class RemovableCellsSearcherThread extends Thread {
        int[] m_matrix;

        RemovableCellsSearcherThread(int[] matrix) {
            m_matrix = matrix.clone();
        }

        @Override
        public void run() {
            int[] result = searchRemovableCellsNative(m_matrix);
            Sudoku.getInstance().onRemovableCellsSearchFinished(result);
        }
    }

    /**
     * Implemented outside Java through JNI.
     */
    private static native int[] generateNative(int threadIndex, int numberOfClues, boolean symmetrical);
    private static native int[] solveNative(int[] matrix, boolean checkSolutionsNumber);
    private static native int[] generateMatrixNative();
    private static native int[] searchRemovableCellsNative(int[] matrix);
    /**
     * Stop flags read by the native search loops; they are cleared when work starts and set when
     * it finishes.
     */
    private static native void  setStopGenerationFlagNative(boolean stop);
    private static native void  setStopSolvingFlagNative(boolean stop);

    public static native int random(int max);
    public static native long randoml(long max);

    /**
     * Immutable pair of copies used as one undo step; the getters hand out the stored arrays
     * themselves.
     */
    private static class SudokuState {
        private int[] m_clues;
        private int[] m_matrix;

        public SudokuState(int[] clues, int[] matrix) {
            m_clues = Arrays.copyOf(clues, clues.length);
            m_matrix = Arrays.copyOf(matrix, matrix.length);
        }

        public int[] getClues() {
            return m_clues;
        }

        public int[] getMatrix() {
            return m_matrix;
        }
    }
}
