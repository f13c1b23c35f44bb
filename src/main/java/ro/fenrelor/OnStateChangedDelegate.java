/*
 * Callback that receives each new state as a string.
 */
package ro.fenrelor;

public interface OnStateChangedDelegate {
    void onStateChanged(String newState);
}
