package com.evrivel.lsg.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evrivel.lsg.App;

/**
 * Short toast through the application context, shown on the main thread from any thread.
 */
public class ToastUtil {

    public static void T(final String text) {
        // A Toast needs a looper thread. Calls from other threads are posted to the main one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
