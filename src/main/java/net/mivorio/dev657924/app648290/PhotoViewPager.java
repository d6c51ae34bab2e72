/*
 * ViewPager subclass that adds only the package-visible currentPageView field for the hosting
 * screen; both constructors pass straight through, the second for XML inflation.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The photo screen's pager. */
public class PhotoViewPager extends ViewPager {

    /** The page view in use; the screen clears it when the page changes. */
    View currentPageView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
