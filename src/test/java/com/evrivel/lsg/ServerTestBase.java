package com.evrivel.lsg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the tests share: a seeded server stand-in per test, App pointed at it, waiting. */
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws IOException {
        // Each test gets its own server, and App.URL is pointed at it before the test body builds
        // any screen, so requests made in onCreate already reach it.
        server = StubServer.start();
        App.URL = server.url();
        // The flags a fresh app starts with, which an earlier test's screens may have left set.
        App.shareAnswered = false;
        App.shareSucceeded = true;
        App.ONE_share = true;
        App.AD = false;
        App.AllEnd = false;
        App.Question_Tag = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with 25 ms sleeps give up after about five seconds, plus the time spent
        // idling and checking.
        for (int i = 0; i < 200; i++) {
            // Idling before each check runs the main-thread callbacks that background replies
            // posted, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Posts a form to the server stand-in, as another phone would, and returns the JSON reply. */
    protected JsonObject post(String path, String token, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authentication", token);
        }
        StringBuilder body = new StringBuilder();
        // The form is name, value pairs. An odd length throws on the last name. Only the values
        // are URL-encoded.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return new Gson().fromJson(new InputStreamReader(c.getInputStream(), "UTF-8"), JsonObject.class);
    }

    /** Logs the phone in at the server and keeps the token as the app's login screens do. */
    protected String logIn(String phone) throws IOException {
        String token = post("/login.do", null, "account", phone, "password", StubServer.PASSWORD)
                .get("result").getAsString();
        // The token goes into both preference files and the App fields, so a screen reading any of
        // them sees the same login.
        App.context.getSharedPreferences(App.LOG_key, Context.MODE_PRIVATE).edit().putString(App.LOG_key, token).commit();
        App.context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("result_tag", token).commit();
        App.result_tag = token;
        App.LOG_SUCCESS = true;
        return token;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, created and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        // This consumes the started intent. It throws NullPointerException if nothing was started.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return (T) org.robolectric.Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
