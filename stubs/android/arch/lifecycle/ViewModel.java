/*
 * Stand-in for android.arch.lifecycle.ViewModel (lifecycle viewmodel), which no registry serves:
 * state kept by a ViewModelStore across configuration changes, told when its store is cleared.
 */
package android.arch.lifecycle;

public abstract class ViewModel {

    /**
     * Called when the store that holds this model is cleared for good.
     */
    protected void onCleared() {
    }
}
