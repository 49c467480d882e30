/*
 * RecyclerView that drops its adapter when it is detached from its window, so the adapter stops
 * being referenced by this view.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views currently shown, rather than keeping them
        // for a new adapter.
        swapAdapter(null, true);
    }
}
