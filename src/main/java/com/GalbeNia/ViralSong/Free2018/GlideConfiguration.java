/*
 * Glide module that makes decoded images prefer full 32-bit colour and registers no extra
 * components.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// Four bytes per pixel with alpha, at more memory per bitmap than 16-bit formats.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	public GlideConfiguration()
	{
	}

	public final void registerComponents(Context context, Glide glide)
	{
	}


}
