// Stand-in for afinal's FinalBitmap (net.tsz.afinal): shows an image from a URL on a view.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads each image afresh; it keeps no cache, so the cache settings have nothing to do. */
public class FinalBitmap {

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean exitTasksEarly;

    private FinalBitmap(Context context) {
        this.context = context;
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    /** Loads url off the main thread, then sets it on an ImageView, or as the background of another view. */
    public void display(final View view, final String url) {
        // Each call starts its own thread and an older load for the same view keeps running, so
        // the last to finish wins; afinal cancels the older load.
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    return; // no image: the view keeps what it shows
                }
                if (bitmap == null) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exitTasksEarly) {
                            return;
                        }
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else {
                            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                        }
                    }
                });
            }
        }.start();
    }

    public void configDiskCachePath(String path) {
    }

    public void configMemoryCacheSize(int size) {
    }

    /** true: loads still running set nothing when they finish. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public void closeCache() {
    }
}
