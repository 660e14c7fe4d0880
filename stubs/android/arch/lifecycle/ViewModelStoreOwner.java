/*
 * Stand-in for android.arch.lifecycle.ViewModelStoreOwner (lifecycle viewmodel), which no registry
 * serves: implemented by the support library's FragmentActivity and Fragment.
 */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {

    ViewModelStore getViewModelStore();
}
