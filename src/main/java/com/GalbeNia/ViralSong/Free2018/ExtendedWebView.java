/*
 * Web view that reports whether horizontal scrolling can go on in a direction, judged from scroll
 * offset, range and extent.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context) {
        super(context);
    }

    /**
     * Negative direction asks about scrolling left. Example: range 1000, extent 400 gives max 600;
     * offset 599 returns false, so the last pixel counts as the end.
     */
    public final boolean canScrollFurther(int direction) {
        int offset = computeHorizontalScrollOffset();
        int maxOffset = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (maxOffset == 0)
            return false;
        if (direction < 0) {
            if (offset > 0) {
                return true;
            }
            return false;
        }
        if (offset < maxOffset - 1) {
            return true;
        }
        return false;
    }
}
