/*
 * WebView subclass that adds no behaviour; layouts inflate it through the Context and AttributeSet
 * constructor.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView {
	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NestedScrollWebView(Context context) {
		super(context);
	}
}
