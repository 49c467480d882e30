// Stand-in for the data-binding runtime's ViewDataBinding (the library is not served): a binding holds its root view.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    /**
     * Takes only the root view, unlike the library's constructor, which also takes a binding
     * component and a local field count.
     */
    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
