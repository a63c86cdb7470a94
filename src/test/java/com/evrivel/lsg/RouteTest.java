/*
 * Walks the route screens against the stub server: the waiting room Sign_Ativity, the point list
 * Task_list_two_Actvity, the older Task_List_Activity, and the screens that task buttons open. The
 * tests change the activity and point times, the team's task index and App.AD, always under the
 * server's lock for server data. They then check countdown texts, which rows are masked, and the
 * intents each button starts with their extras. One test also checks that a destroyed route screen
 * no longer lowers App.activityTimeLeft.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evrivel.lsg.activity.AD_ACCOMPLISH;
import com.evrivel.lsg.activity.AD_ANSWER;
import com.evrivel.lsg.activity.ANSWER_activity;
import com.evrivel.lsg.activity.CaptureActivity;
import com.evrivel.lsg.activity.Sign_Ativity;
import com.evrivel.lsg.activity.Task_List_Activity;
import com.evrivel.lsg.activity.Task_activity;
import com.evrivel.lsg.activity.Task_end;
import com.evrivel.lsg.activity.Task_list_two_Actvity;
import com.evrivel.lsg.activity.activity_introduction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RouteTest extends EventTestBase {

    @Test
    public void waitingRoomOpensTheRouteOnceStarted() throws Exception {
        synchronized (server) {
            server.teamOf(StubServer.PAID_PHONE).credits = 15;
            // A start an hour away makes the list button refuse with the not-started toast.
            server.activity.startTime = LocalDateTime.now().plusHours(1);
        }
        logIn(StubServer.PAID_PHONE);
        App.ActivityID = StubServer.ACTIVITY_ID;
        final Sign_Ativity room = open(Sign_Ativity.class, new Intent());
        waitFor(() -> "团队积分:15".equals(text(room, R.id.team)));
        room.findViewById(R.id.get_list).performClick();
        idle();
        assertEquals("活动未开始", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(room).getNextStartedActivity());

        synchronized (server) {
            server.activity.startTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        }
        // Each poll clicks again until some click starts a screen; peek leaves the intent in place
        // for the assertion below.
        waitFor(() -> {
            room.findViewById(R.id.get_list).performClick();
            return shadowOf(room).peekNextStartedActivity() != null;
        });
        assertOpens(Task_list_two_Actvity.class, shadowOf(room).getNextStartedActivity());
    }

    @Test
    public void routeListsPointsExplainsOneStartsTask() throws Exception {
        synchronized (server) {
            // A point that ends in 2 h 30 min reads 2:29:xx once a few seconds pass, and the event
            // end reads 2天 03:04:0x.
            server.routes.get(StubServer.ROUTE_1).points.get(1).endTime = LocalDateTime.now().plusHours(2).plusMinutes(30);
            server.activity.endTime = LocalDateTime.now().plusDays(2).plusHours(3).plusMinutes(4).plusSeconds(5);
        }
        Task_list_two_Actvity route = route(0);
        final LinearLayout rows = (LinearLayout) route.findViewById(R.id.main1);
        // The rows count as loaded once there are three and the first row's mask is gone.
        waitFor(() -> rows.getChildCount() == 3
                && rows.getChildAt(0).findViewById(R.id.transparency).getVisibility() == View.GONE);
        assertEquals("图书馆", text(rows.getChildAt(1), R.id.point));
        assertTrue(text(rows.getChildAt(1), R.id.endTimeStr).matches("0?2:29:[0-5]?\\d"));
        assertTrue(text(route, R.id.time).matches("2天 03:04:0[3-5]"));
        View mask = rows.getChildAt(1).findViewById(R.id.transparency);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // The second row is masked, and the mask covers the row's full height.
        assertEquals(rows.getChildAt(1).getHeight(), mask.getHeight());

        rows.getChildAt(1).findViewById(R.id.rely).performClick();
        activity_introduction intro = next(route);
        assertEquals("市图书馆，藏书百万。", text(intro, R.id.explain));
        intro.findViewById(R.id.back2).performClick();
        // Going back from the introduction returns to the route, whose first task button opens the
        // scanner with the point's key and the task id.
        Intent capture = go(next(intro), 0);
        assertOpens(CaptureActivity.class, capture);
        assertEquals("LSG-P101", capture.getStringExtra("key"));
        assertEquals("1001", capture.getStringExtra("id"));
    }

    @Test
    public void pointCountdownEndsAndAClosedRouteStopsCounting() throws Exception {
        Task_list_two_Actvity route = route(0);
        final LinearLayout rows = (LinearLayout) route.findViewById(R.id.main1);
        waitFor(() -> rows.getChildCount() == 3);
        synchronized (server) {
            // The point now ends in 4 seconds; after a refresh its countdown shows 1 to 3 seconds,
            // then the ended text.
            server.routes.get(StubServer.ROUTE_1).points.get(1).endTime = LocalDateTime.now().plusSeconds(4);
        }
        route.findViewById(R.id.refresh).performClick();
        waitFor(() -> rows.getChildCount() == 3);
        assertTrue(text(rows.getChildAt(1), R.id.endTimeStr).matches("0?0:0?0:0?[1-3]"));
        waitFor(() -> "任务已经结束".equals(text(rows.getChildAt(1), R.id.endTimeStr)));

        // a second route screen, closed: only the open one counts the activity's time down
        ActivityController<Task_list_two_Actvity> closed = Robolectric.buildActivity(Task_list_two_Actvity.class).setup();
        closed.destroy();
        long left = App.activityTimeLeft;
        // Moving the main looper's clock on 2 seconds lowers App.activityTimeLeft by exactly 2000
        // ms, so the time is counted once, not twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left - 2000, App.activityTimeLeft);
    }

    @Test
    public void taskButtonOpensByTypeAndShareCommitsItself() throws Exception {
        // The App.AD flag switches each task button between the AD_ screens and the task screens
        // themselves.
        App.AD = false;
        Intent ad = go(route(1), 0);
        assertOpens(AD_ANSWER.class, ad);
        assertEquals("1002", ad.getStringExtra("id"));
        App.AD = true;
        assertOpens(ANSWER_activity.class, go(route(1), 0));
        App.AD = false;
        assertOpens(AD_ACCOMPLISH.class, go(route(3), 1));
        App.AD = true;
        assertOpens(Task_activity.class, go(route(3), 1));

        Task_list_two_Actvity share = route(4);
        // Opening the share task commits it without any click, so the team's index moves from 4 to
        // 5.
        waitFor(() -> server.teamOf(StubServer.PAID_PHONE).taskIndex == 5);
        final LinearLayout rows = (LinearLayout) share.findViewById(R.id.main1);
        waitFor(() -> rows.getChildCount() == 3 && rows.getChildAt(2).findViewById(R.id.transparency).getVisibility() == View.GONE);
        // Row 1 stays masked while row 2 opens, and row 2's button carries task id 1006.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.transparency).getVisibility());
        assertEquals("1006", go(share, 2).getStringExtra("id"));

        synchronized (server) {
            server.teamOf(StubServer.PAID_PHONE).taskIndex = 7;
        }
        // Index 7 lies past the last task, so the route screen at once starts Task_end.
        assertOpens(Task_end.class, started(open(Task_list_two_Actvity.class, new Intent())));
    }

    @Test
    public void olderPointListOpensTheCurrentTask() throws Exception {
        synchronized (server) {
            // Index 1 makes the current task the question at the first point, id 1002.
            server.teamOf(StubServer.PAID_PHONE).taskIndex = 1;
        }
        logIn(StubServer.PAID_PHONE);
        App.ActivityID = StubServer.ACTIVITY_ID;
        Task_List_Activity list = open(Task_List_Activity.class, new Intent());
        final ListView lv = (ListView) list.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() > 0);
        assertEquals("钟楼", text(lv.getChildAt(0), R.id.point));
        // This list's countdown has no day part, only hours, minutes and seconds.
        assertTrue(text(lv.getChildAt(0), R.id.endTimeStr).matches("\\d+:\\d+:\\d+"));
        lv.getChildAt(0).findViewById(R.id.qd).performClick();
        Intent answer = shadowOf(list).getNextStartedActivity();
        assertOpens(ANSWER_activity.class, answer);
        assertEquals("1002", answer.getStringExtra("id"));

        // with every task done there is no task to open
        synchronized (server) {
            server.teamOf(StubServer.PAID_PHONE).taskIndex = 7;
        }
        Task_List_Activity done = open(Task_List_Activity.class, new Intent());
        final ListView rows = (ListView) done.findViewById(R.id.lv);
        waitFor(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.qd).performClick();
        assertNull(shadowOf(done).getNextStartedActivity());
    }
}
