/*
 * Stand-in for android.arch.lifecycle.Observer (lifecycle livedata-core), which no registry serves:
 * the callback the support library's loaders register on a LiveData.
 */
package android.arch.lifecycle;

public interface Observer<T> {

    void onChanged(T t);
}
