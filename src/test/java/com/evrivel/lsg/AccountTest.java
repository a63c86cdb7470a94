/*
 * Tests the register, login and forgotten-password screens under Robolectric against the stub
 * server, using waitFor, idle, next, post and server from ServerTestBase. Each test types into the
 * screen's fields, taps a button, then waits on the toast, a dialog or App's static login state.
 * server.replies replaces the stub's answer for a path, and App.URL is pointed at a dead local
 * port to take the network away. server.accounts, server.tokens and server.smsCode show what the
 * app actually did on the server side.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivel.lsg.activity.LoginActivity;
import com.evrivel.lsg.activity.RegisterActivity;
import com.evrivel.lsg.activity.forget_pw_Activity;
import com.evrivel.lsg.activity.user_Agreement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import stubserver.StubServer;

/** Register, log in and the forgotten password, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    /**
     * Sets the field's text directly by view id. The cast throws if the id is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Not JSON, so replying with it makes the app's parsing of the answer fail rather than read a
     * status.
     */
    private static final String ERROR_PAGE = "<html>502 Bad Gateway</html>";

    /** Taps the view, then waits until the dialog is hidden and the toast says the text. */
    private static void failsWith(Activity a, int id, String text) throws Exception {
        // Cleared first, so a toast with the same text left by an earlier step cannot end the wait
        // at once.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // Relies on the tap having shown a dialog, since getLatestDialog is dereferenced. The wait
        // ends only when that dialog is hidden and the toast matches.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && text.equals(toast()));
    }

    private static String startedClass(Activity a) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call sees
        // the next started screen. It throws if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aNewPhoneRegistersWithTheSmsCodeAndIsLoggedIn() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.account, StubServer.NEW_PHONE);
        TextView getCode = (TextView) reg.findViewById(R.id.verification_code);
        getCode.performClick();
        // The 60s countdown text and the unclickable button show that the code request went
        // through and a second one is blocked.
        waitFor(() -> "60s".equals(getCode.getText().toString()));
        assertFalse(getCode.isClickable());

        // The code is read back from the stub, keyed by phone and by purpose, the same way the
        // app's request names it.
        type(reg, R.id.keyTypeStr, server.smsCode(StubServer.NEW_PHONE, "MOBKEY_REGISTER"));
        type(reg, R.id.password, "secret1");
        reg.findViewById(R.id.zc).performClick();
        waitFor(() -> App.LOG_SUCCESS);

        assertEquals("secret1", server.accounts.get(StubServer.NEW_PHONE).password);
        // server.tokens maps each issued token to its phone. App.result_tag holds the token the
        // app kept after the automatic login that follows registration.
        assertEquals(StubServer.NEW_PHONE, server.tokens.get(App.result_tag));
        assertEquals(MainApp.class.getName(), startedClass(reg));
    }

    @Test
    public void registerRefusesBadInputWrongCodeAndAKnownPhoneAndOpensTheAgreement() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        reg.findViewById(R.id.user_ag).performClick();
        // The agreement screen opens with no request, so it can be checked at once.
        assertTrue(next(reg) instanceof user_Agreement);

        // 获取验证码 for a phone already registered
        type(reg, R.id.account, StubServer.LONE_PHONE);
        reg.findViewById(R.id.verification_code).performClick();
        waitFor(() -> "用户已经注册".equals(toast()));
        // phone, code and password lengths are checked before any request
        String[][] refused = {
                {"1390000000", "123456", "123456", "请填写正确的11位手机号码"},
                {StubServer.NEW_PHONE, "12345", "123456", "请填写正确6位验证码"},
                {StubServer.NEW_PHONE, "123456", "12345", "请填写6-20位密码"},
                {StubServer.NEW_PHONE, "123456", "123456789012345678901", "请填写6-20位密码"},
        };
        // Each row holds phone, code, password and the expected toast. The values sit just outside
        // the limits: a 10-digit phone, a 5-digit code, and 5- and 21-character passwords. idle()
        // lets anything posted run, so a request slipping through would change the toast.
        for (String[] r : refused) {
            type(reg, R.id.account, r[0]);
            type(reg, R.id.keyTypeStr, r[1]);
            type(reg, R.id.password, r[2]);
            reg.findViewById(R.id.zc).performClick();
            idle();
            // The fields are overwritten on each row. After the loop they hold NEW_PHONE, 123456
            // and the 21-character password, which is why only the password is retyped below.
            assertEquals(r[3], toast());
        }
        // a code that was not sent
        type(reg, R.id.password, "123456");
        reg.findViewById(R.id.zc).performClick();
        // With every field valid, a code the stub never sent is refused by the server.
        waitFor(() -> "验证码出错".equals(toast()));
        // the known phone at register
        ShadowToast.reset();
        type(reg, R.id.account, StubServer.LONE_PHONE);
        reg.findViewById(R.id.zc).performClick();
        waitFor(() -> "用户已经注册".equals(toast()));
        // None of the refused attempts created the account, and none logged in.
        assertFalse(server.accounts.containsKey(StubServer.NEW_PHONE));
        assertFalse(App.LOG_SUCCESS);
    }

    @Test
    public void loginKeepsTheTokenRefusesAWrongPasswordAndAShortPhone() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ten digits are refused before any request, so the toast is checked without waiting.
        type(login, R.id.e1, "1380000000");
        type(login, R.id.e2, StubServer.PASSWORD);
        login.findViewById(R.id.log).performClick();
        assertEquals("请输入11位的手机号码", toast());
        type(login, R.id.e1, StubServer.PAID_PHONE);
        type(login, R.id.e2, "12345");
        login.findViewById(R.id.log).performClick();
        assertEquals("请输入6-20位数的密码", toast());
        idle();
        // idle() has run any queued work, so an empty token map proves the refused inputs sent no
        // login.
        assertTrue(server.tokens.isEmpty());

        type(login, R.id.e2, "654321");
        login.findViewById(R.id.log).performClick();
        // 654321 is not the stub's password for this phone, so the server refuses it and no token
        // is issued.
        waitFor(() -> "用户名或密码错误".equals(toast()));
        assertFalse(App.LOG_SUCCESS);
        assertTrue(server.tokens.isEmpty());

        type(login, R.id.e2, StubServer.PASSWORD);
        login.findViewById(R.id.log).performClick();
        waitFor(() -> App.LOG_SUCCESS);
        String token = App.result_tag;
        assertEquals(StubServer.PAID_PHONE, server.tokens.get(token));
        Context c = RuntimeEnvironment.getApplication();
        // The token is kept twice: in the preferences file named App.LOG_key under that same key,
        // and in "user" under "result_tag".
        assertEquals(token, c.getSharedPreferences(App.LOG_key, 0).getString(App.LOG_key, null));
        assertEquals(token, c.getSharedPreferences("user", 0).getString("result_tag", null));
        assertEquals(MainApp.class.getName(), startedClass(login));

        // the next start of the app is logged in with the kept token
        App.result_tag = "";
        // Clearing the statics and rerunning App.onCreate acts as a fresh start of the app, which
        // must log in again from the kept token alone.
        App.LOG_SUCCESS = false;
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(App.LOG_SUCCESS);
        assertEquals(token, App.result_tag);
    }

    @Test
    public void aForgottenPasswordIsReplacedWithTheSmsCode() throws Exception {
        forget_pw_Activity forget = Robolectric.buildActivity(forget_pw_Activity.class).setup().get();
        type(forget, R.id.account, StubServer.PAID_PHONE);
        forget.findViewById(R.id.security_code_bg).performClick();
        // The code is sent in the background, so the test waits until the stub has issued it
        // before reading it.
        waitFor(() -> server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD") != null);
        type(forget, R.id.keyTypeStr, server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD"));
        type(forget, R.id.password, "newpass1");
        forget.findViewById(R.id.forget).performClick();
        waitFor(() -> App.LOG_SUCCESS);

        assertEquals("修改成功", toast());
        assertEquals(MainApp.class.getName(), startedClass(forget));
        // The old password is now refused and the new one accepted, checked by direct requests to
        // the stub rather than through the app.
        assertEquals("FAILED", post("/login.do", null, "account", StubServer.PAID_PHONE,
                "password", StubServer.PASSWORD).get("status").getAsString());
        assertEquals("OK", post("/login.do", null, "account", StubServer.PAID_PHONE,
                "password", "newpass1").get("status").getAsString());
        // After a successful reset the stub no longer holds the code, so each reset needs a fresh
        // one.
        assertNull(server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD"));
    }

    @Test
    public void aFailedRegisterOrTheLoginAfterItHidesTheDialogAndSaysSo() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.account, StubServer.NEW_PHONE);
        type(reg, R.id.keyTypeStr, "123456");
        type(reg, R.id.password, "secret1");
        // An unreadable answer to the code request gives the generic error toast.
        server.replies.put("/sendMobileKey.do", ERROR_PAGE);
        reg.findViewById(R.id.verification_code).performClick();
        waitFor(() -> "系统异常请稍后再试".equals(toast()));
        // register answers an error page or an unknown status
        for (String body : new String[] {ERROR_PAGE, "{\"status\":\"LOCKED\"}"}) {
            // The fields are still valid, so only the forced answer makes the register fail.
            server.replies.put("/register.do", body);
            failsWith(reg, R.id.zc, "系统异常请稍后再试");
        }
        // register passes, then its login answers an error page or a refusal, or the network is gone
        String[] phones = {StubServer.NEW_PHONE, "13900000008", "13900000007"};
        // Paired by index with phones: an error page, a refused login, and null for an unreachable
        // server. Each phone is new because every register in this loop succeeds and makes its
        // phone known.
        String[] logins = {ERROR_PAGE, "{\"status\":\"FAILED\",\"message\":\"用户名或密码错误\"}", null};
        for (int i = 0; i < phones.length; i++) {
            String phone = phones[i];
            // The overrides are removed so that the code request and the register reach the stub's
            // normal handling; only login is forced below.
            server.replies.clear();
            type(reg, R.id.account, phone);
            reg.findViewById(R.id.verification_code).performClick();
            waitFor(() -> server.smsCode(phone, "MOBKEY_REGISTER") != null);
            type(reg, R.id.keyTypeStr, server.smsCode(phone, "MOBKEY_REGISTER"));
            if (logins[i] != null) {
                server.replies.put("/login.do", logins[i]);
            }
            ShadowToast.reset();
            reg.findViewById(R.id.zc).performClick();
            if (logins[i] == null) {
                // The URL is switched after the tap, so the register still reaches the stub and
                // only the login after it meets the dead port.
                App.URL = "http://127.0.0.1:1/lsg";
            }
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && "系统异常请稍后再试".equals(toast()));
            // The account exists on the server even though the app reports failure.
            assertTrue(server.accounts.containsKey(phone));
        }
        // the network is gone at register
        failsWith(reg, R.id.zc, "系统异常请稍后再试");
        assertFalse(App.LOG_SUCCESS);
    }

    @Test
    public void theRegisterScreenLeavesTheEventBusWhenClosed() {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        screen.destroy();
        // Once destroyed, the register screen must no longer be on the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(screen.get()));
    }

    @Test
    public void aFailedResetOrTheLoginAfterItHidesTheDialogAndSaysSo() throws Exception {
        forget_pw_Activity forget = Robolectric.buildActivity(forget_pw_Activity.class).setup().get();
        type(forget, R.id.account, StubServer.PAID_PHONE);
        type(forget, R.id.password, "newpass1");
        server.replies.put("/sendMobileKey.do", ERROR_PAGE);
        forget.findViewById(R.id.security_code_bg).performClick();
        // This screen's error toast is 系统异常, without the 请稍后再试 that the register screen adds.
        waitFor(() -> "系统异常".equals(toast()));
        // the reset passes, then the login after it answers an error page or a refusal
        for (String login : new String[] {ERROR_PAGE, "{\"status\":\"FAILED\",\"message\":\"用户名或密码错误\"}"}) {
            server.replies.clear();
            // A new code is requested on each pass because the reset on the previous pass used up
            // the last one.
            forget.findViewById(R.id.security_code_bg).performClick();
            waitFor(() -> server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD") != null);
            type(forget, R.id.keyTypeStr, server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD"));
            server.replies.put("/login.do", login);
            failsWith(forget, R.id.forget, "系统异常");
        }
        // the reset answers an error page or an unknown status, then the network is gone
        for (String reset : new String[] {ERROR_PAGE, "{\"status\":\"SYS_ERROR\"}"}) {
            // replies is not cleared here, so a login override may remain. The reset fails before
            // any login is tried.
            server.replies.put("/forgetPassword.do", reset);
            failsWith(forget, R.id.forget, "系统异常");
        }
        App.URL = "http://127.0.0.1:1/lsg";
        // With the server unreachable, the reset request fails the same way.
        failsWith(forget, R.id.forget, "系统异常");
        assertFalse(App.LOG_SUCCESS);
    }
}
