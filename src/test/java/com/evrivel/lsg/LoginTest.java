/*
 * Drives the login screen against the stub server held by the base class, polling with waitFor
 * because replies arrive asynchronously. The first test gives the paid account's team 25 credits
 * and logs in with that phone and password. It then builds MainApp from the intent that login
 * started and waits for the profile tab to show the nickname and credits. The second test feeds
 * several non-login replies to the login endpoint and expects each one to close the progress
 * dialog and raise the same toast, with App.LOG_SUCCESS left false.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivel.lsg.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

    @Test
    public void aSeededAccountLogsInAndTheProfileShowsItsNicknameAndCredits() throws Exception {
        // The team is edited under the server's lock, as every test here does, so the edit does
        // not interleave with a request the server is handling.
        synchronized (server) {
            server.teamOf(StubServer.PAID_PHONE).credits = 25;
        }
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.e1)).setText(StubServer.PAID_PHONE);
        ((EditText) login.findViewById(R.id.e2)).setText(StubServer.PASSWORD);
        login.findViewById(R.id.log).performClick();
        // The click returns before the login reply is handled, so the test polls the static flag
        // rather than asserting right away.
        waitFor(() -> App.LOG_SUCCESS);

        // getNextStartedActivity consumes the intent, and MainApp is built from that same intent
        // so it starts with whatever login put into it.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainApp.class.getName(), started.getComponent().getClassName());
        final MainApp main = Robolectric.buildActivity(MainApp.class, started).setup().get();
        main.findViewById(R.id.tab_user).performClick();
        waitFor(() -> "25".equals(((TextView) main.findViewById(R.id.credits)).getText().toString())
                && "小明".equals(((TextView) main.findViewById(R.id.name)).getText().toString()));
        // The value the app stored in App.result_tag is a key of the server's token map, so the
        // client kept a token the server issued.
        assertTrue(server.tokens.containsKey(App.result_tag));
    }

    @Test
    public void aLoginReplyThatIsNoLoginHidesTheDialogAndSaysSo() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.e1)).setText(StubServer.PAID_PHONE);
        ((EditText) login.findViewById(R.id.e2)).setText(StubServer.PASSWORD);
        // an error page, an empty body, a reply without message, an unknown message
        for (String body : new String[] {"<html>502 Bad Gateway</html>", "", "{\"status\":\"OK\"}",
                "{\"status\":\"LOCKED\",\"message\":\"账号已锁定\"}"}) {
            // Each pass swaps the canned reply for the login path and clicks again, reusing the
            // same activity and inputs.
            server.replies.put("/login.do", body);
            // The reset means the wait below can only match a toast from this pass, not one left
            // over from the previous body.
            ShadowToast.reset();
            login.findViewById(R.id.log).performClick();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                    && "系统异常请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the four bodies may count as a successful login.
        assertFalse(App.LOG_SUCCESS);
    }
}
