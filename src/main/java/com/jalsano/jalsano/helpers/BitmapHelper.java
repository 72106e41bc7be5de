package com.jalsano.jalsano.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.URL;

public class BitmapHelper {

    /**
     * Downloads and decodes an image, or returns null on failure.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            return BitmapFactory.decodeStream(new URL(src).openStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
