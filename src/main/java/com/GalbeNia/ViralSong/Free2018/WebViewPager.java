/*
 * A ViewPager whose drag check defers to an ExtendedWebView, so the web content can keep scrolling
 * sideways before the page turns.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** Lets a page's web view scroll sideways before a swipe turns the page. */
public class WebViewPager extends ViewPager {
	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ExtendedWebView) {
			// dx is negated before it goes to canScrollFurther; every other view keeps ViewPager's
			// own check.
			return ((ExtendedWebView) v).canScrollFurther(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
