package com.evrivel.lsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivel.lsg.activity.AboutActivity;
import com.evrivel.lsg.activity.Feedback;
import com.evrivel.lsg.activity.FeedbackActivity;
import com.evrivel.lsg.activity.Personal_Information_Activity;
import com.evrivel.lsg.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** Settings: version, update check and download, about, logout, feedback; the empty screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

    /** Settings opened from the profile tab of MainApp. */
    private static SettingsActivity settings() {
        // The profile tab has to be clicked and the looper idled before the set view is clickable.
        // next then builds whatever the click started, cast to SettingsActivity by the return
        // type.
        MainApp main = Robolectric.buildActivity(MainApp.class).setup().get();
        main.findViewById(R.id.tab_user).performClick();
        idle();
        main.findViewById(R.id.set).performClick();
        return next(main);
    }

    @Test
    public void loggedOutSettingsShowTheVersionOpenAboutAndAskToLogInForTheCheck() {
        // No logIn happens here, so the update check never reaches the server: its toast is
        // already there when performClick returns and needs no waitFor.
        SettingsActivity set = settings();
        assertEquals("乐世狗V1.0", ((TextView) set.findViewById(R.id.version)).getText().toString());
        set.findViewById(R.id.jc).performClick();
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        set.findViewById(R.id.about).performClick();
        assertTrue(next(set) instanceof AboutActivity);
    }

    /** Taps the update check, then the download in the dialog it offers. */
    private static void download(SettingsActivity set) throws Exception {
        // The dialog showing before the tap is kept so the wait can tell the newly offered dialog
        // from one left by an earlier round. On the first call it may be null, and any new dialog
        // differs from null.
        Dialog before = ShadowDialog.getLatestDialog();
        set.findViewById(R.id.jc).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        // The download is started from the offered dialog's t2 view, so this helper depends on
        // that id in the dialog layout.
        ShadowDialog.getLatestDialog().findViewById(R.id.t2).performClick();
    }

    @Test
    public void theUpdateCheckSaysLatestOrDownloadsTheApkAndOffersToInstallIt() throws Exception {
        logIn(StubServer.PAID_PHONE);
        SettingsActivity set = settings();
        // An appVersion equal to the 1.0 shown in the version label gets the latest-version toast;
        // 1.1 below makes the check offer a download instead.
        server.appVersion = "1.0";
        set.findViewById(R.id.jc).performClick();
        waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        server.appVersion = "1.1";
        for (int i = 0; i < 2; i++) { // a second download in the same screen completes too
            download(set);
            // Each round consumes the install intent with getNextStartedActivity, so the peek in
            // the next round only sees the new download's intent.
            waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
            Intent install = shadowOf(set).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(install.getData().getPath());
            assertTrue(apk.getPath().startsWith(set.getExternalFilesDir(null).getPath() + "/"));
            assertArrayEquals(server.files.get(StubServer.APK_PATH), Files.readAllBytes(apk.toPath()));
        }
        // a download that fails says so and closes its progress dialog
        server.files.remove(StubServer.APK_PATH);
        // With APK_PATH removed, the offer still appears, but the file request itself fails.
        download(set);
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logOutDropsTheTokenAndTheStoredLoginAndOpensMainAppLoggedOut() throws Exception {
        String token = logIn(StubServer.PAID_PHONE);
        SettingsActivity set = settings();
        Context c = RuntimeEnvironment.getApplication();
        // The stored avatar path and picked image URI are seeded so the asserts below show logout
        // clears them too, not only the token.
        c.getSharedPreferences("user_information", 0).edit().putString("headImgUrl", "/h.jpg").commit();
        c.getSharedPreferences("uri", 0).edit().putString("uri", "file:///x.jpg").commit();
        set.findViewById(R.id.fins).performClick();
        // The screen finishes only after logout is handled, so isFinishing marks the moment to
        // check server and preferences.
        waitFor(set::isFinishing);

        assertFalse(server.tokens.containsKey(token));
        assertNull(c.getSharedPreferences(App.LOG_key, 0).getString(App.LOG_key, null));
        assertNull(c.getSharedPreferences("user_information", 0).getString("headImgUrl", null));
        assertNull(c.getSharedPreferences("uri", 0).getString("uri", null));
        MainApp main = next(set);
        main.findViewById(R.id.tab_user).performClick();
        idle();
        // A visible dl view on the profile tab is what this test takes as MainApp being logged
        // out.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dl).getVisibility());
        // feedback sends the logged-out token without failing
        SettingsActivity again = settings();
        again.findViewById(R.id.fk).performClick();
        // Nothing is asserted after this tap; the test only needs the feedback post not to throw
        // with no token.
        next(again).findViewById(R.id.post).performClick();
        // the next start of the app is logged out
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertFalse(App.LOG_SUCCESS);
    }

    @Test
    public void feedbackReachesTheServerWithTheUsersToken() throws Exception {
        logIn(StubServer.PAID_PHONE);
        SettingsActivity set = settings();
        set.findViewById(R.id.fk).performClick();
        Feedback fb = next(set);
        ((EditText) fb.findViewById(R.id.text)).setText("路线很好玩");
        // An HTML reply cannot be parsed as JSON, so the app must show its submit-error toast and
        // keep the feedback screen open for a retry.
        server.replies.put("/feedback.do", "<html>502 Bad Gateway</html>");
        fb.findViewById(R.id.post).performClick();
        waitFor(() -> "提交出错".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(fb.isFinishing());
        server.replies.clear();
        fb.findViewById(R.id.post).performClick();
        waitFor(fb::isFinishing);

        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The first recorded feedback carries the logged-in phone, which shows the token sent with
        // it identified the account.
        assertEquals(StubServer.PAID_PHONE, server.feedback.get(0).phone);
        assertEquals("路线很好玩", server.feedback.get(0).content);
    }

    @Test
    public void theEmptyScreensOpen() {
        // These screens have no behaviour to check; the test only proves each one builds and gets
        // a window.
        assertNotNull(Robolectric.buildActivity(FeedbackActivity.class).setup().get().getWindow());
        assertNotNull(Robolectric.buildActivity(Personal_Information_Activity.class).setup().get().getWindow());
    }
}
