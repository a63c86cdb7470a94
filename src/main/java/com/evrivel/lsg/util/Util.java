package com.evrivel.lsg.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helper (WeChat thumbnails).
 */
public class Util {

    /** PNG bytes of the bitmap; recycles it when needRecycle. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The bitmap must not be used after this when needRecycle is true.
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
