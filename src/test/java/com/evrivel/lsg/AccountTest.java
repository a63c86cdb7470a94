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
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Register, log in and the forgotten password, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Jobs {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String startedClass(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aNewPhoneRegistersWithTheSmsCodeAndIsLoggedIn() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.account, StubServer.NEW_PHONE);
        TextView getCode = (TextView) reg.findViewById(R.id.verification_code);
        getCode.performClick();
        waitFor(() -> "60s".equals(getCode.getText().toString()));
        assertFalse(getCode.isClickable());

        type(reg, R.id.keyTypeStr, server.smsCode(StubServer.NEW_PHONE, "MOBKEY_REGISTER"));
        type(reg, R.id.password, "secret1");
        reg.findViewById(R.id.zc).performClick();
        waitFor(() -> App.LOG_SUCCESS);

        assertEquals("secret1", server.accounts.get(StubServer.NEW_PHONE).password);
        assertEquals(StubServer.NEW_PHONE, server.tokens.get(App.result_tag));
        assertEquals(MainApp.class.getName(), startedClass(reg));
    }

    @Test
    public void registerRefusesBadInputWrongCodeAndAKnownPhoneAndOpensTheAgreement() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        reg.findViewById(R.id.user_ag).performClick();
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
        for (String[] r : refused) {
            type(reg, R.id.account, r[0]);
            type(reg, R.id.keyTypeStr, r[1]);
            type(reg, R.id.password, r[2]);
            reg.findViewById(R.id.zc).performClick();
            idle();
            assertEquals(r[3], toast());
        }
        // a code that was not sent
        type(reg, R.id.password, "123456");
        reg.findViewById(R.id.zc).performClick();
        waitFor(() -> "验证码出错".equals(toast()));
        // the known phone at register
        ShadowToast.reset();
        type(reg, R.id.account, StubServer.LONE_PHONE);
        reg.findViewById(R.id.zc).performClick();
        waitFor(() -> "用户已经注册".equals(toast()));
        assertFalse(server.accounts.containsKey(StubServer.NEW_PHONE));
        assertFalse(App.LOG_SUCCESS);
    }

    @Test
    public void loginKeepsTheTokenRefusesAWrongPasswordAndAShortPhone() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.e1, "1380000000");
        type(login, R.id.e2, StubServer.PASSWORD);
        login.findViewById(R.id.log).performClick();
        assertEquals("请输入11位的手机号码", toast());
        type(login, R.id.e1, StubServer.PAID_PHONE);
        type(login, R.id.e2, "12345");
        login.findViewById(R.id.log).performClick();
        assertEquals("请输入6-20位数的密码", toast());
        idle();
        assertTrue(server.tokens.isEmpty());

        type(login, R.id.e2, "654321");
        login.findViewById(R.id.log).performClick();
        waitFor(() -> "用户名或密码错误".equals(toast()));
        assertFalse(App.LOG_SUCCESS);
        assertTrue(server.tokens.isEmpty());

        type(login, R.id.e2, StubServer.PASSWORD);
        login.findViewById(R.id.log).performClick();
        waitFor(() -> App.LOG_SUCCESS);
        String token = App.result_tag;
        assertEquals(StubServer.PAID_PHONE, server.tokens.get(token));
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(token, c.getSharedPreferences(App.LOG_key, 0).getString(App.LOG_key, null));
        assertEquals(token, c.getSharedPreferences("user", 0).getString("result_tag", null));
        assertEquals(MainApp.class.getName(), startedClass(login));

        // the next start of the app is logged in with the kept token
        App.result_tag = "";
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
        waitFor(() -> server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD") != null);
        type(forget, R.id.keyTypeStr, server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD"));
        type(forget, R.id.password, "newpass1");
        forget.findViewById(R.id.forget).performClick();
        waitFor(() -> App.LOG_SUCCESS);

        assertEquals("修改成功", toast());
        assertEquals(MainApp.class.getName(), startedClass(forget));
        assertEquals("FAILED", post("/login.do", null, "account", StubServer.PAID_PHONE,
                "password", StubServer.PASSWORD).get("status").getAsString());
        assertEquals("OK", post("/login.do", null, "account", StubServer.PAID_PHONE,
                "password", "newpass1").get("status").getAsString());
        assertNull(server.smsCode(StubServer.PAID_PHONE, "MOBKEY_FORGETPWD"));
    }
}
