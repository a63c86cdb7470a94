/*
 * Follows the fee flow from the profile tab's list of the user's activities into
 * Pay_cost_Activity, against the stub server. myActivity opens that list for a phone and checks
 * its single row; button clicks the row's Pay_cost button and returns the intent it starts; fee
 * chains them for the unpaid account and waits for the team name. The tests check that the row
 * status decides between paying and ranking, and that a refresh keeps the old adapter until the
 * handler hands the new one over. They also check that paying creates one pending order, that a
 * second attempt is refused, and that pay failures close the screen with a toast.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evrivel.lsg.activity.MyInformationActivity;
import com.evrivel.lsg.activity.Pay_cost_Activity;
import com.evrivel.lsg.activity.activity_ranking_activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends EventTestBase {

    /** The phone's account opens my activities from the profile tab; returns the activity's row, its status shown. */
    private View myActivity(String phone, String status) throws Exception {
        MainApp main = tab(phone);
        main.findViewById(R.id.tab_user).performClick();
        idle();
        main.findViewById(R.id.my_activity).performClick();
        // next(main) is the screen the click started; its list fills from a server reply, so the
        // test waits for exactly one row.
        final ListView lv = (ListView) next(main).findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        assertEquals("城市定向挑战赛", text(lv.getChildAt(0), R.id.title));
        assertEquals(status, text(lv.getChildAt(0), R.id.activityStatusType));
        return lv.getChildAt(0);
    }

    /** Clicks the row's button and returns what it starts. */
    private static Intent button(View row) throws Exception {
        row.findViewById(R.id.Pay_cost).performClick();
        // A row's context is the activity that hosts it, so the started intent is read from that
        // activity.
        return started((Activity) row.getContext());
    }

    private Pay_cost_Activity fee() throws Exception {
        View row = myActivity(StubServer.UNPAID_PHONE, "已报名 未缴费");
        assertEquals("马上支付", text(row, R.id.Pay_cost));
        final Pay_cost_Activity pay = open(Pay_cost_Activity.class, button(row));
        // The fee screen loads the team after it opens, so it is only ready once the team name is
        // shown.
        waitFor(() -> "猎豹队".equals(text(pay, R.id.name)));
        return pay;
    }

    @Test
    public void myActivitiesLeadToFeeOrRanking() throws Exception {
        fee();
        myActivity(StubServer.PAID_PHONE, "已缴费");
        // Two more phones give the in-progress and ended labels; only the ended row's button
        // switches to the ranking label.
        myActivity("13800000013", "进行中");
        View done = myActivity("13800000011", "已结束");
        assertEquals("活动排名", text(done, R.id.Pay_cost));
        Intent ranking = button(done);
        assertOpens(activity_ranking_activity.class, ranking);
        // The ranking screen gets the activity id as a String extra, not an int.
        assertEquals("" + StubServer.ACTIVITY_ID, ranking.getStringExtra("id"));
    }

    @Test
    public void aRefreshKeepsTheShownListUntilTheNewOneIsHandedOver() throws Exception {
        MyInformationActivity mine = (MyInformationActivity) myActivity(StubServer.PAID_PHONE, "已缴费").getContext();
        final ListView lv = (ListView) mine.findViewById(R.id.lv);
        ListAdapter shown = lv.getAdapter();
        // the screen's handler, to look while the new list waits for the main thread
        java.lang.reflect.Field f = MyInformationActivity.class.getDeclaredField("Handler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(mine);
        // The refresh is answered with an empty list, so a count that drops from 1 to 0 marks the
        // moment the new adapter takes over.
        server.replies.put("/getActivitysByUser.do", "{\"status\":\"OK\",\"result\":[]}");
        mine.findViewById(R.id.refresh).performClick();
        // Polls up to 200 times 25 ms, about 5 seconds, for the refresh's message 2 to be queued.
        for (int i = 0; i < 200 && !handler.hasMessages(2); i++) {
            Thread.sleep(25);
        }
        assertTrue(handler.hasMessages(2));
        // While message 2 is still waiting, the adapter on screen must still report the old single
        // row.
        assertEquals(1, shown.getCount());
        waitFor(() -> lv.getAdapter().getCount() == 0);
    }

    @Test
    public void payingCreatesAnOrderThenAsksForWeChat() throws Exception {
        Pay_cost_Activity pay = fee();
        // Two people at 100.0 each give the 200.0 total.
        assertEquals("2", text(pay, R.id.nmb));
        assertEquals("100.0", text(pay, R.id.my));
        assertEquals("200.0", text(pay, R.id.total));
        pay.findViewById(R.id.pay).performClick();
        waitFor(() -> "请安装微信！".equals(ShadowToast.getTextOfLatestToast()));
        // The order is looked up by the number the app stored in App.OrderNumber; it stays PENDING
        // with the full 200.0 once the client stops at the WeChat toast.
        StubServer.Order order = server.orders.get(App.OrderNumber);
        assertEquals("PENDING", order.status);
        assertEquals(200.0, order.amount, 0);

        // A second pay while that order is pending shows a busy toast, finishes the screen and
        // creates no second order.
        Pay_cost_Activity again = fee();
        again.findViewById(R.id.pay).performClick();
        waitFor(() -> "正在缴费状态，请稍后".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isFinishing());
        assertEquals(1, server.orders.size());
    }

    @Test
    public void payWaitsForTheTeamChargesCentsAndClosesWhenTheOrderFails() throws Exception {
        synchronized (server) {
            // A price of 19.9 and a third member make the total 3 × 19.9 = 59.7.
            server.teamOf(StubServer.UNPAID_PHONE).price = 19.9;
            server.teamOf(StubServer.UNPAID_PHONE).members.add("13800000009");
        }
        Intent intent = button(myActivity(StubServer.UNPAID_PHONE, "已报名 未缴费"));
        final Pay_cost_Activity pay;
        // Opening the screen and clicking pay inside the server's lock puts the click ahead of the
        // team load waited for below; the pay button must still be clickable after that early
        // click.
        synchronized (server) {
            pay = open(Pay_cost_Activity.class, intent);
            pay.findViewById(R.id.pay).performClick();
        }
        assertTrue(pay.findViewById(R.id.pay).isClickable());
        waitFor(() -> "猎豹队".equals(text(pay, R.id.name)));
        assertEquals("59.7", text(pay, R.id.total));
        synchronized (server) {
            // The pay-package endpoint now answers with an error status, which must end in the
            // toast and a finished screen.
            server.replies.put("/getAppPayPackage.do", "{\"status\":\"SYS_ERROR\"}");
        }
        pay.findViewById(R.id.pay).performClick();
        waitFor(() -> "系统异常".equals(ShadowToast.getTextOfLatestToast()) && pay.isFinishing());
        // The amount logged under tag "lsg" is the 59.7 total computed above.
        assertTrue(ShadowLog.getLogsForTag("lsg").stream().anyMatch(l -> l.msg.equals("金额:----------------59.7")));

        final Pay_cost_Activity again = fee();
        ShadowToast.reset();
        // Port 1 on loopback has nothing expected to listen, so the request fails at connection
        // time and must still end in the same toast and finish.
        App.URL = "http://127.0.0.1:1/lsg";
        again.findViewById(R.id.pay).performClick();
        waitFor(() -> "系统异常".equals(ShadowToast.getTextOfLatestToast()) && again.isFinishing());
    }
}
