/*
 * Downloads an image on a new thread and shows it on an ImageView. getPicture opens the URL with
 * five-second connect and read timeouts and decodes the stream into a bitmap. It then posts the
 * assignment to the main looper, since views may only be touched there. Any failure is logged with
 * the URL, and the view keeps its image.
 */
package com.evrivel.lsg.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a URL off the main thread and sets it on an ImageView.
 */
public class NormalLoadPictrue {

    /**
     * Bound to the main looper, so it can be built on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public NormalLoadPictrue() {
    }

    /**
     * Each call starts its own thread and nothing cancels it, so when calls overlap on one view
     * the last to finish sets the image.
     */
    public void getPicture(final String url, final ImageView iv) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, and that null is still
                    // set, which clears the view.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iv.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    TLog.log("加载图片失败 " + url + " " + e);
                }
            }
        }).start();
    }
}
