// Stand-in for the data binding runtime, which no registry here serves: holds the root view
// of a hand-written binding.
package android.databinding;

import android.view.View;

/**
 * This stub only keeps a root view; the data binding library's class also schedules and runs
 * bindings.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
