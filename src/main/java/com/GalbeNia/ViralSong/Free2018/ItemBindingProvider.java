/*
 * Keeps a dashboard generic: it casts bindings, names the binding class, supplies the helper that
 * inflates and binds, and lists the screens, whose count sets the number of cards.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.databinding.ViewDataBinding;

/** Supplies the item bindings of a dashboard and the screens its items open. */
public interface ItemBindingProvider {
	ViewDataBinding getBinding(ViewDataBinding binding);

	Class<? extends ViewDataBinding> getItemBindingClass();

	ItemBindingUtils getItemBindingUtils();

	String[] getClassNamesArray(Context context);
}
