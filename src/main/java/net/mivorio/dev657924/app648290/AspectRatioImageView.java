/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads styled
 * attributes once: a flag value choosing whether width, height or both drive the scale, an
 * optional ancestor view id, and width and height ratios for that ancestor. onMeasure first takes
 * the offered size minus padding, may cap it by a scaled size of the ancestor, then scales the
 * drawable's intrinsic size into that space and passes EXACTLY specs to ImageView. Any case it
 * can't scale falls back to ImageView's own measuring.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    private final int ratioTargetId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Bit 1 of the first attribute turns on scaling from width and bit 2 scaling from height,
        // so 3 sets both and the default 0 sets neither.
        ratioFromWidth = ((a.getInt(0, 0) & 1) == 1);
        ratioFromHeight = ((a.getInt(0, 0) & 2) == 2);
        // A value of -1 means no ancestor is searched.
        ratioTargetId = a.getResourceId(1, -1);
        // Both ratios default to 1, and the ancestor cap is only applied when at least one of them
        // differs from 1.
        widthRatio = a.getFloat(2, 1f);
        heightRatio = a.getFloat(3, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        double widthMax = -1;
        double heightMax = -1;
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // limit the available size by a scaled size of the target ancestor view
        if ((ratioTargetId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Only ancestors are searched. If none has the target id, no cap applies; the walk
            // stops at the root, whose parent is not a View.
            ViewParent parent = this.getParent();
            while (parent instanceof View) {
                View v = (View) parent;
                if (v.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // The ancestor's fixed layout size is used when positive, else its
                        // measured size; e.g. lp.width 400, widthRatio 0.5 and padding 20 give
                        // widthMax 180.
                        widthMax =
                                ((lp.width > 0) ?
                                        ((double)lp.width * widthRatio) 
                                        : (double)v.getMeasuredWidth() * widthRatio) - horizontalPadding;
                        heightMax =
                                ((lp.height > 0) ?
                                        ((double)lp.height * heightRatio)
                                        : (double)v.getMeasuredHeight() * heightRatio) - verticalPadding;

                        // A cap of zero or less, as when padding exceeds the scaled size, leaves
                        // the size unchanged; with widthMax 180, an offered width of 300 becomes
                        // 180.
                        height = (heightMax > 0 && (height > heightMax)) ? heightMax : height;
                        width = (widthMax > 0 && (width > widthMax)) ? widthMax:  width;
                    }
                    break;
                }
                parent = v.getParent();
            }
        }

        Drawable d = getDrawable();

        if(d != null) {
            // Both flags set: e.g. width 300, height 200 and a 100x100 drawable give ratios 3 and
            // 2, so 2 is chosen and the view measures 200x200 plus padding.
            if (ratioFromWidth && ratioFromHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so scaling is skipped for it.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    double ratio = Math.abs(width / intrinsicWidth);
                    double ratioHeight = Math.abs(height / intrinsicHeight);
                    // select smallest ratio; a side measured UNSPECIFIED, such as the height in
                    // a vertical scroll view, sets no limit
                    ratio = (heightMode == MeasureSpec.UNSPECIFIED
                            || (widthMode != MeasureSpec.UNSPECIFIED && ratio < ratioHeight)) ? ratio : ratioHeight;
                    // Adding 0.5 before the int cast rounds to nearest, e.g. 133.6 becomes 134 and
                    // 133.4 becomes 133.
                    final int scaledWidth = (int) (ratio * intrinsicWidth + 0.5);
                    final int scaledHeight = (int) (ratio * intrinsicHeight + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    scaledWidth + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    scaledHeight + verticalPadding,
                                    MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else if (ratioFromWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Only the height is derived and the width spec passes through unchanged; e.g.
                    // width 300 and a 400x200 drawable give height 150.
                    final int scaledHeight = (int) (width * d.getIntrinsicHeight() / intrinsicWidth + 0.5);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    scaledHeight + verticalPadding,
                                    MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else if (ratioFromHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: e.g. height 150 and a 400x200 drawable give width
                    // 300, and the height spec passes through unchanged.
                    final int scaledWidth = (int) (d.getIntrinsicWidth() * height / intrinsicHeight + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    scaledWidth + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // fall back to the natural size of the image (not set to fit container)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // fall back to the natural size of the image (not set to fit container)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
