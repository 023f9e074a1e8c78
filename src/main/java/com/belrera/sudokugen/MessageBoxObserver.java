/*
 * Callback MainView calls when OK is pressed in its OK-cancel box.
 */
package com.belrera.sudokugen;

public interface MessageBoxObserver {
    void onMessageBoxOKButton();
}
