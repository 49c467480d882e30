/*
 * Sizes an ImageView so that it follows the drawable's intrinsic width-to-height proportion. The
 * constructor reads the match flags, an optional ancestor id and two size fractions from styled
 * attributes once. onMeasure takes the space left after padding, can shrink it to a fraction of
 * the named ancestor's size, and then picks one of three scaling branches by the flags set. Each
 * branch hands the superclass an EXACTLY spec for every dimension it derives. With no drawable, no
 * flags or no positive intrinsic size, the default ImageView measurement runs instead.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Scales the drawable to fill the available width, height or both while keeping its intrinsic
 * aspect ratio. The fitMode attribute holds the match flags; referenceView can name an ancestor
 * whose size caps the available space.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchingWidth;
    private final boolean matchingHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is read as a bit set: bit value 1 turns on width matching and bit value 2 turns
        // on height matching, so 3 sets both and 0 sets neither.
        this.matchingWidth = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        this.matchingHeight = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // View.NO_ID means no reference view. The ancestor cap below is then skipped.
        this.referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both fractions default to 1, and when both are 1 the ancestor cap in onMeasure is
        // skipped even if referenceView is set.
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must not be read after recycle, so every attribute is copied into a final
        // field first.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSize;
        int heightSize;
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        widthSize = MeasureSpec.getSize(widthSpec);
        heightSize = MeasureSpec.getSize(heightSpec);
        int widthInset = this.getPaddingLeft() + this.getPaddingRight();
        int heightInset = this.getPaddingTop() + this.getPaddingBottom();
        // The limits are the content space, meaning spec size minus padding, kept as doubles so
        // that scaling keeps its fractions until rounding; a 400 spec with 16 padding per side
        // gives 368.
        double maxWidth = MeasureSpec.getSize(widthSpec) - widthInset;
        double maxHeight = MeasureSpec.getSize(heightSpec) - heightInset;

        // Limit the available size by a fraction of an ancestor view's size
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            // Walks up the parents and uses only the first ancestor with a matching id. The walk
            // ends at the first parent that is not a view, such as the window's root.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View ancestor = (View)parent;
                if (ancestor.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout size wins; match_parent and wrap_content are
                        // negative and fall back to the last measured size. An ancestor 1000 wide
                        // with widthRatio 0.5 and 32 horizontal padding gives 468.
                        double refMaxWidth = (lp.width > 0 ? lp.width : ancestor.getMeasuredWidth()) * this.widthRatio - widthInset;
                        double refMaxHeight = (lp.height > 0 ? lp.height : ancestor.getMeasuredHeight()) * this.heightRatio - heightInset;
                        // The cap can only shrink the limits, and only when it is positive, so an
                        // ancestor not yet measured (size 0) leaves the spec sizes in place.
                        if (refMaxWidth > 0 && maxWidth > refMaxWidth) maxWidth = refMaxWidth;
                        if (refMaxHeight > 0 && maxHeight > refMaxHeight) maxHeight = refMaxHeight;
                    }
                    // The walk stops at the first id match even if that ancestor has no layout
                    // params.
                    break;
                }
            }
        }

        Drawable drawable = this.getDrawable();

        if (drawable != null) {
            if (this.matchingWidth && this.matchingHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Math.abs makes the scale positive even when the padding is larger than the
                    // spec size. The smaller of the two scales fits the drawable inside both
                    // limits: for a 368x500 space and a 200x100 drawable the scales are 1.84 and
                    // 5, so the result is 368x184 plus padding.
                    double horizontalScale = Math.abs(maxWidth / drawableWidth);
                    double verticalScale = Math.abs(maxHeight / drawableHeight);
                    double scale = Math.min(horizontalScale, verticalScale);
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    widthSize = (int)(drawableWidth * scale + 0.5);
                    heightSize = (int)(drawableHeight * scale + 0.5);
                    widthSize += widthInset;
                    heightSize += heightInset;
                    // Both modes are EXACTLY, so the superclass keeps the computed size whatever
                    // modes came in.
                    widthMode = MeasureSpec.EXACTLY;
                    heightMode = MeasureSpec.EXACTLY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (this.matchingWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Only the height is derived here, and the incoming width spec passes through
                    // unchanged; with maxWidth 368 and a 200x100 drawable the height becomes 184
                    // plus the vertical padding.
                    double horizontalScale = maxWidth / drawableWidth;
                    heightSize = (int)((horizontalScale * drawableHeight) + 0.5);
                    heightSize += heightInset;
                    heightMode = MeasureSpec.EXACTLY;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (this.matchingHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // This branch mirrors the width-only case: the height spec is kept and the
                    // width follows from the height scale.
                    double verticalScale = maxHeight / drawableHeight;
                    widthSize = (int)((verticalScale * drawableWidth) + 0.5);
                    widthSize += widthInset;
                    widthMode = MeasureSpec.EXACTLY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
