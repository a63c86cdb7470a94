// Stand-in for the support library's ViewPager (android.support.v4.view): only its LayoutParams.
package android.support.v4.view;

import android.view.ViewGroup;

public final class ViewPager {

    /**
     * The support ViewPager is a ViewGroup that can be created; this stub cannot be created.
     */
    private ViewPager() {
    }

    /** Full width and height until changed; a ListView turns it into its own LayoutParams. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }
}
