/*
 * Callback reporting how processing ended: OK, no solutions, or multiple solutions.
 */
package com.belrera.sudokugen;

public interface ProcessingObserver {
    void onFinishProcessing(ProcessingResult processingResult);
    enum ProcessingResult {
        OK,
        NoSolutions,
        MultipleSolutions
    }
}
