// Stand-in for afinal's FinalHttp (net.tsz.afinal): downloads a file over HTTP.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {

    private final Handler main = new Handler(Looper.getMainLooper());

    /** Downloads url into the file target on a background thread; callBack hears of it on the main thread. */
    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        // Nothing can stop this thread once started; afinal's download returns a handler for that.
        new Thread() {
            @Override
            public void run() {
                final File file = new File(target);
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    int status = conn.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        fail(callBack, new IOException("HTTP " + status), status);
                        return;
                    }
                    final long count = conn.getContentLength();
                    file.getParentFile().mkdirs();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        current += len;
                        final long done = current;
                        // Posts onLoading after every read; afinal calls it only when the
                        // callback's progress is on, and at most once per its rate.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onLoading(count, done);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (IOException e) {
                    fail(callBack, e, 0);
                }
            }
        }.start();
    }

    private void fail(final AjaxCallBack<File> callBack, final IOException e, final int errorNo) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, errorNo, e.getMessage());
            }
        });
    }
}
