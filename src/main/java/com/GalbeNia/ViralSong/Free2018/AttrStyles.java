package com.GalbeNia.ViralSong.Free2018;

/** Attribute arrays read by the custom views. */
public class AttrStyles {
    public static class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
