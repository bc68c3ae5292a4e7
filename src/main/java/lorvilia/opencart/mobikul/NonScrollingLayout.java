/*
 * Overrides isCheckable to return false and otherwise keeps FileExplorerAdapter's behavior
 * unchanged.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;

public class NonScrollingLayout extends FileExplorerAdapter {

    public NonScrollingLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean isCheckable() {
        return false;
    }
}
