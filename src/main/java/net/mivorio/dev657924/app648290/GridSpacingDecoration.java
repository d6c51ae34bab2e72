/*
 * Gives every item the same inset on all four sides, so two neighbouring cells end up separated by
 * twice the inset.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A 1dp gap around each grid cell. */
final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    GridSpacingDecoration(Context context) {
        // Density rounded to whole pixels: 1.5 gives 2 px, 2.75 gives 3 px, 0.75 gives 1 px.
        spacing = Math.round(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
