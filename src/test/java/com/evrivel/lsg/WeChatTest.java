package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivel.lsg.activity.ANSWER_activity;
import com.evrivel.lsg.activity.Bound_weinxin_Login;
import com.evrivel.lsg.activity.Bound_weinxin_register_Activity;
import com.evrivel.lsg.activity.Bound_weixin_Activity;
import com.evrivel.lsg.activity.LoginActivity;
import com.evrivel.lsg.activity.MyInformationActivity;
import com.evrivel.lsg.activity.Pay_cost_Activity;
import com.evrivel.lsg.activity.RegisterActivity;
import com.evrivel.lsg.activity.Task_activity;
import com.evrivel.lsg.activity.boundActivity;
import com.evrivel.lsg.wxapi.WXEntryActivity;
import com.evrivel.lsg.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest extends ServerTestBase {

    /** WeChat's answer: it starts the entry activity with the extras IWXAPI.handleIntent reads. */
    private static <T extends Activity> T answer(Class<T> entry, int command, int errCode, String state) {
        // The command type picks which kind of answer the entry activity handles, errCode 0 is
        // success and a negative one a failure, and the state string is echoed back from the
        // request; the token extra carries the auth code.
        Intent i = new Intent(App.context, entry).putExtra("_wxapi_command_type", command)
                .putExtra("_wxapi_baseresp_errcode", errCode).putExtra("_wxapi_sendauth_resp_state", state)
                .putExtra("_wxapi_sendauth_resp_token", "code");
        // setup runs onCreate, where the entry activity handles this intent at once, so its
        // effects can be awaited right after building it.
        return Robolectric.buildActivity(entry, i).setup().get();
    }

    /** WeChat's web service gave this openid: the app keeps it in the "user" preferences. */
    private static void openid(String id) {
        // commit writes synchronously, so screens built after this call read the new openid.
        App.context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("openid", id).commit();
    }

    private static String started(Activity a) {
        // The intent is consumed, so a second call returns the next started screen; the short
        // class name is package-relative, such as .activity.LoginActivity, and null means nothing
        // was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void weChatLoginAndRegisterSayInstallWeChatAndSendNothing() {
        App.LOG_SUCCESS = false;
        // weixin starts empty and is asserted still empty at the end, so neither tap sets it.
        App.weixin = "";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.weixin).performClick();
        assertEquals("请安装微信！", ShadowToast.getTextOfLatestToast());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.wiexin_rg).performClick();
        // One toast per screen: two taps give a count of two, and neither screen starts anything.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请安装微信！", ShadowToast.getTextOfLatestToast());
        assertEquals("", App.weixin);
        assertNull(started(login));
        assertNull(started(register));
    }

    @Test
    public void anAuthAnswerLogsInABoundOpenidAndOffersBindingToAnUnboundOne() throws Exception {
        // The paid account is bound to wx-paid on the server, while wx-new matches no account.
        server.accounts.get(StubServer.PAID_PHONE).openid = "wx-paid";
        openid("wx-new");
        final boundActivity unbound = next(answer(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDAUTH, 0, "log"));
        // Advancing the clock two seconds runs the screen's timed steps; the wait dialog must then
        // close once the lookup for wx-new answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // For an unbound openid the screen offers a choice: bound_id leads to binding an existing
        // account and bound_register_id to registering a new one.
        unbound.findViewById(R.id.bound_id).performClick();
        assertEquals(".activity.Bound_weixin_Activity", started(unbound));
        unbound.findViewById(R.id.bound_register_id).performClick();
        assertEquals(".activity.Bound_weinxin_register_Activity", started(unbound));

        openid("wx-paid");
        final boundActivity bound = next(answer(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDAUTH, 0, "log"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> shadowOf(bound).peekNextStartedActivity() != null);
        assertEquals(".MainApp", started(bound));
        assertEquals(StubServer.PAID_PHONE, server.tokens.get(App.result_tag));
    }

    @Test
    public void bindingAnAccountLogsItInAndWxloginThenFindsIt() throws Exception {
        App.LOG_SUCCESS = false;
        openid("wx-3");
        Bound_weixin_Activity bind = Robolectric.buildActivity(Bound_weixin_Activity.class).setup().get();
        type(bind, R.id.account, StubServer.UNPAID_PHONE);
        type(bind, R.id.password, StubServer.PASSWORD);
        // Binding the unpaid account to wx-3 logs it in and opens MainApp.
        bind.findViewById(R.id.bound_log).performClick();
        waitFor(() -> App.LOG_SUCCESS);
        assertEquals(".MainApp", started(bind));
        assertEquals(StubServer.UNPAID_PHONE, server.tokens.get(App.result_tag));
        // A later wxlogin with wx-3 returns a token for the same phone, so the binding was stored
        // on the server and not only in the app.
        String token = post("/wxlogin.do", null, "wxuuid", "wx-3").get("result").getAsString();
        assertEquals(StubServer.UNPAID_PHONE, server.tokens.get(token));
    }

    @Test
    public void bindingRefusesAWrongPasswordAndAnAccountBoundToAnotherWeChat() throws Exception {
        server.accounts.get(StubServer.PAID_PHONE).openid = "wx-other";
        openid("wx-3");
        Bound_weixin_Activity bind = Robolectric.buildActivity(Bound_weixin_Activity.class).setup().get();
        type(bind, R.id.account, StubServer.PAID_PHONE);
        // The wrong password is tried first to get the credentials error; the right one then meets
        // the account already bound to wx-other.
        type(bind, R.id.password, "654321");
        bind.findViewById(R.id.bound_log).performClick();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(bind, R.id.password, StubServer.PASSWORD);
        bind.findViewById(R.id.bound_log).performClick();
        waitFor(() -> "用户已经绑定微信".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(bind));
        // The refused bind must leave the server's openid for the account untouched.
        assertEquals("wx-other", server.accounts.get(StubServer.PAID_PHONE).openid);
    }

    @Test
    public void registeringBindsTheNewAccountAndSavesTheNickname() throws Exception {
        App.LOG_SUCCESS = false;
        openid("wx-4");
        final Bound_weinxin_register_Activity register =
                Robolectric.buildActivity(Bound_weinxin_register_Activity.class).setup().get();
        type(register, R.id.phone, StubServer.NEW_PHONE);
        register.findViewById(R.id.verification_code).performClick();
        waitFor(() -> server.smsCode(StubServer.NEW_PHONE, "MOBKEY_REGISTER") != null);
        type(register, R.id.verification, server.smsCode(StubServer.NEW_PHONE, "MOBKEY_REGISTER"));
        type(register, R.id.password, StubServer.PASSWORD);
        register.findViewById(R.id.register).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

        // Bound_weinxin_Login logs in by itself once built; LOG_SUCCESS turning true, with wx-4
        // stored on the new account, shows registering also bound the openid.
        final Bound_weinxin_Login login = next(register);
        waitFor(() -> App.LOG_SUCCESS);
        assertEquals("wx-4", server.accounts.get(StubServer.NEW_PHONE).openid);
        login.findViewById(R.id.send).performClick();
        // An empty nickname is refused by the screen with a toast before any request.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        type(login, R.id.name, "阿飞");
        login.findViewById(R.id.send).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(".MainApp", started(login));
        StubServer.Account account = server.accounts.get(StubServer.NEW_PHONE);
        assertEquals("阿飞", account.nickname);
        // The other profile fields are saved as empty strings, not null.
        assertEquals(Arrays.asList("", "", "", "", "", ""), Arrays.asList(account.username, account.sex,
                account.birthdateStr, account.cardType, account.cardNumber, account.clothesSize));
    }

    @Test
    public void theBindScreensSaySystemErrorOnAnUnreadableReply() throws Exception {
        openid("wx-3");
        server.replies.put("/wxBindLogin.do", "<html>502 Bad Gateway</html>");
        Bound_weixin_Activity bind = Robolectric.buildActivity(Bound_weixin_Activity.class).setup().get();
        type(bind, R.id.account, StubServer.UNPAID_PHONE);
        type(bind, R.id.password, StubServer.PASSWORD);
        bind.findViewById(R.id.bound_log).performClick();
        waitFor(() -> "系统异常请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After an unreadable bind reply the wait dialog must be closed, not left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Resetting toasts keeps the next wait from matching the toast already shown.
        ShadowToast.reset();
        Intent extras = new Intent().putExtra("account", StubServer.UNPAID_PHONE).putExtra("password", StubServer.PASSWORD);
        // Built with account and password extras, this screen shows the same system-error toast on
        // creation while the reply set above is still in place.
        Bound_weinxin_Login login = Robolectric.buildActivity(Bound_weinxin_Login.class, extras).setup().get();
        waitFor(() -> "系统异常请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // An empty JSON object parses but lacks the fields the app reads, and must still give the
        // system-error toast rather than opening MainApp.
        server.replies.put("/updateUserInfo.do", "{}");
        type(login, R.id.name, "阿飞");
        login.findViewById(R.id.send).performClick();
        waitFor(() -> "系统异常请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(bind));
        assertNull(started(login));
    }

    @Test
    public void registeringSaysSystemErrorOnAnUnreadableReply() throws Exception {
        // Registration gets an empty JSON object and the code request gets HTML, so both taps
        // below end in the system-error toast.
        server.replies.put("/register.do", "{}");
        server.replies.put("/sendMobileKey.do", "<html>502 Bad Gateway</html>");
        Bound_weinxin_register_Activity register =
                Robolectric.buildActivity(Bound_weinxin_register_Activity.class).setup().get();
        type(register, R.id.phone, StubServer.NEW_PHONE);
        type(register, R.id.verification, "123456");
        type(register, R.id.password, StubServer.PASSWORD);
        register.findViewById(R.id.register).performClick();
        waitFor(() -> "系统异常请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        register.findViewById(R.id.verification_code).performClick();
        // The getting-code toast appears at once on tap; the error toast replaces it when the
        // reply arrives.
        assertEquals("正在获取验证码", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "系统异常请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(register));
    }

    @Test
    public void theWeChatLoginWaitEndsOnAnUnreadableReplyOrNoNetwork() throws Exception {
        openid("wx-new");
        server.replies.put("/wxlogin.do", "<html>502 Bad Gateway</html>");
        Robolectric.buildActivity(boundActivity.class).setup();
        final Dialog unreadable = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Even when the wxlogin reply cannot be read, the screen's wait dialog must close.
        waitFor(() -> !unreadable.isShowing());

        // With App.URL moved to a local port for the no-network case, the request fails to connect
        // and the dialog must close as well.
        App.URL = "http://127.0.0.1:1";
        Robolectric.buildActivity(boundActivity.class).setup();
        final Dialog offline = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !offline.isShowing());
    }

    @Test
    public void aCancelledOrDeniedAuthReturnsToTheScreenThatAsked() {
        // Each screen calls wx() before the answer arrives; a failed auth with state log returns
        // to LoginActivity and one with r_log to RegisterActivity.
        Robolectric.buildActivity(LoginActivity.class).setup().get().wx();
        assertEquals(".activity.LoginActivity",
                started(answer(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDAUTH, -2, "log")));
        Robolectric.buildActivity(RegisterActivity.class).setup().get().wx();
        assertEquals(".activity.RegisterActivity",
                started(answer(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDAUTH, -4, "r_log")));
        // Neither failed answer logs anyone in.
        assertFalse(App.LOG_SUCCESS);
    }

    @Test
    public void aShareAnswerAddsThePointsShareCreditsOnceAndTheTaskScreensShowShared() throws Exception {
        logIn(StubServer.PAID_PHONE);
        App.ActivityID = StubServer.ACTIVITY_ID;
        App.coordinatePointId = 102;
        // coordinatePointId and endTask describe the point the share is for, which the share
        // reward request is made about.
        App.endTask = false;
        Intent extras = new Intent().putExtra("key", "B").putExtra("id", "1002");
        ActivityController<ANSWER_activity> answer = Robolectric.buildActivity(ANSWER_activity.class, extras).setup();
        ActivityController<Task_activity> task = Robolectric.buildActivity(Task_activity.class).setup();
        // Each screen is paused while WeChat answers and then resumed, as when the user comes back
        // from sharing.
        for (ActivityController<? extends Activity> screen : Arrays.asList(answer, task)) {
            screen.pause();
            answer(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, 0, null);
            waitFor(() -> App.shareAnswered);
            final Activity a = screen.resume().get();
            waitFor(() -> "团队积分:5".equals(text(a, R.id.team)));
            assertEquals("已分享", text(a, R.id.share));
            screen.pause().stop().destroy();
        }
        // After two share answers the server holds 5 credits, not 10, so the share reward is
        // counted once.
        assertEquals(5, server.teamOf(StubServer.PAID_PHONE).credits);
    }

    @Test
    public void anUnreadableShareReplyIsTakenAsAnyOtherStatus() throws Exception {
        logIn(StubServer.PAID_PHONE);
        App.coordinatePointId = 102;
        App.endTask = false;
        // TaskCredit starts at -1 so the assert can see it overwritten; after an unreadable share
        // reply it equals App.credits, as for any other status.
        App.TaskCredit = -1;
        server.replies.put("/shareSignTask.do", "<html>502 Bad Gateway</html>");
        answer(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, 0, null);
        waitFor(() -> App.shareAnswered);
        assertEquals(App.credits, App.TaskCredit);
    }

    @Test
    public void aPaidAnswerMarksThePendingOrderPaidAndMyActivitiesShowsPaid() throws Exception {
        logIn(StubServer.UNPAID_PHONE);
        Intent extras = new Intent().putExtra("imageurl", App.URL + StubServer.IMG_ACTIVITY)
                .putExtra("id", "" + StubServer.ACTIVITY_ID);
        Pay_cost_Activity pay = Robolectric.buildActivity(Pay_cost_Activity.class, extras).setup().get();
        // The team name showing means the screen has loaded its details before pay is tapped.
        waitFor(() -> "猎豹队".equals(text(pay, R.id.name)));
        pay.findViewById(R.id.pay).performClick();
        waitFor(() -> "请安装微信！".equals(ShadowToast.getTextOfLatestToast()));
        // Tapping pay creates a PENDING order whose number App.OrderNumber holds, even though
        // WeChat then cannot open.
        final StubServer.Order order = server.orders.get(App.OrderNumber);
        assertEquals("PENDING", order.status);

        WXPayEntryActivity wx = answer(WXPayEntryActivity.class, ConstantsAPI.COMMAND_PAY_BY_WX, 0, null);
        waitFor(() -> "PAID".equals(order.status));
        // A successful pay answer marks the order PAID and opens My Activities, whose single row
        // must read as paid.
        final MyInformationActivity mine = next(wx);
        final ListView list = (ListView) mine.findViewById(R.id.lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        TextView status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.activityStatusType);
        assertEquals("已缴费", status.getText().toString());
    }

    @Test
    public void aCancelledOrFailedPayCancelsTheOrderAndOpensMyActivities() throws Exception {
        String token = logIn(StubServer.UNPAID_PHONE);
        for (int errCode : new int[] {-2, -1}) {
            App.OrderNumber = post("/getAppPayPackage.do", token).getAsJsonObject("result").get("orderNumber").getAsString();
            final StubServer.Order order = server.orders.get(App.OrderNumber);
            // errCode -2 and -1 both cancel the order and open MyInformationActivity.
            WXPayEntryActivity wx = answer(WXPayEntryActivity.class, ConstantsAPI.COMMAND_PAY_BY_WX, errCode, null);
            waitFor(() -> "CANCELLED".equals(order.status));
            assertEquals(".activity.MyInformationActivity", started(wx));
        }
        // Cancelled payments leave the team's status at ALREADY_APPLY.
        assertEquals("ALREADY_APPLY", server.teamOf(StubServer.UNPAID_PHONE).status);
    }

    @Test
    public void sharingFromTheTaskScreensSaysInstallWeChatAndSendsNothing() throws Exception {
        logIn(StubServer.PAID_PHONE);
        App.shareSent = false;
        App.ONE_share = true;
        Intent extras = new Intent().putExtra("key", "B").putExtra("id", "1002");
        ANSWER_activity answer = Robolectric.buildActivity(ANSWER_activity.class, extras).setup().get();
        answer.findViewById(R.id.share).performClick();
        assertEquals("请安装微信！", ShadowToast.getTextOfLatestToast());
        Task_activity task = Robolectric.buildActivity(Task_activity.class).setup().get();
        task.findViewById(R.id.complete).performClick();
        // On the task screen the share is reached through complete's dialog and its t2 view.
        ShadowDialog.getLatestDialog().findViewById(R.id.t2).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请安装微信！", ShadowToast.getTextOfLatestToast());
        // Neither share tap marks shareSent or starts a screen; each only toasts.
        assertFalse(App.shareSent);
        assertNull(started(answer));
        assertNull(started(task));
    }
}
