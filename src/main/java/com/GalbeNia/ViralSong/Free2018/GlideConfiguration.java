package com.GalbeNia.ViralSong.Free2018;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

	public final void a(GlideBuilder builder)
	{
		// Asks Glide to prefer full 32-bit ARGB decoding over smaller formats.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

	public GlideConfiguration()
	{
	}


}
