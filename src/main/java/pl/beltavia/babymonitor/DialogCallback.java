/*
 * Receives which dialog button was pressed, as one of the two constants below.
 */
package pl.beltavia.babymonitor;

public interface DialogCallback {
    int FIRST_BUTTON_PRESSED = 1;
    int SECOND_BUTTON_PRESSED = 2;

    void onCallback(int value);
}
