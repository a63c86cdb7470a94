package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evrivel.lsg.activity.AD_ACCOMPLISH;
import com.evrivel.lsg.activity.AD_ANSWER;
import com.evrivel.lsg.activity.ANSWER_activity;
import com.evrivel.lsg.activity.CaptureActivity;
import com.evrivel.lsg.activity.Task_activity;
import com.evrivel.lsg.activity.Task_list_two_Actvity;
import com.evrivel.lsg.activity.advertisement;
import com.evrivel.lsg.activity.task_complete_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TaskTest extends EventTestBase {

    /** Answers the camera the check-in asked for with the picture; returns what the check-in starts next. */
    private static Intent snap(CaptureActivity capture, Intent camera, String qr) throws Exception {
        // The check-in must have asked for a plain image capture; the picture made from qr goes
        // back in the data extra, as a thumbnail result from that action would.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // receiveResult delivers the result to the capture screen's onActivityResult, and idle
        // then runs whatever that posted to the main looper.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(qr)));
        idle();
        // getNextStartedActivity consumes the intent, so a second snap on the same capture only
        // sees screens started after this one.
        return shadowOf(capture).getNextStartedActivity();
    }

    private static void tick(int seconds) {
        // The clock moves one second per step so callbacks timed a second apart run in order;
        // tick(1) takes an ad's label from 3s to 2s.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void checkInCommitsRaisesCreditsAndMovesOn() throws Exception {
        // The chained assignment sets all three flags to false; with credits at 0, the team line
        // can only show the server's figure.
        App.AllEnd = App.routeLastTask = App.coorLastTask = false;
        App.credits = 0;
        MainApp main = tab(StubServer.PAID_PHONE);
        main.findViewById(R.id.sign).performClick();
        CaptureActivity capture = open(CaptureActivity.class, started(main));
        final task_complete_Activity complete = open(task_complete_Activity.class,
                snap(capture, shadowOf(capture).getNextStartedActivity(), "LSG-P101"));
        // Checking in at P101 gives +10 and moves the team's server-side taskIndex from 0 to 1,
        // which the next assert reads.
        waitFor(() -> "团队积分:10".equals(text(complete, R.id.team)));
        assertEquals("+10", text(complete, R.id.integral));
        assertEquals(1, server.teamOf(StubServer.PAID_PHONE).taskIndex);

        assertOpens(Task_list_two_Actvity.class, nextTask(complete));

        // at 图书馆 the check-in is followed by the photo task at the same point
        CaptureActivity library = open(CaptureActivity.class, go(route(2), 1));
        // The first getNextStartedActivity on the library capture is its camera request; snap
        // answers it and returns the completion screen's intent.
        task_complete_Activity checkedIn = open(task_complete_Activity.class,
                snap(library, shadowOf(library).getNextStartedActivity(), "LSG-P102"));
        Task_activity photo = open(Task_activity.class, nextTask(checkedIn));
        assertEquals("全队在图书馆门前合影，然后扫描服务台的任务二维码", text(photo, R.id.tv_text));
    }

    /** Taps 下一任务 until it starts a screen (the first tap may only fetch the task). */
    private static Intent nextTask(final task_complete_Activity complete) throws Exception {
        // The condition taps end on every poll, so it keeps tapping until a screen is started; the
        // first started intent is the one returned.
        waitFor(() -> {
            complete.findViewById(R.id.end).performClick();
            return shadowOf(complete).peekNextStartedActivity() != null;
        });
        return shadowOf(complete).getNextStartedActivity();
    }

    @Test
    public void checkInRefusesNoCodeAndShowsServerRefusal() throws Exception {
        logIn(StubServer.PAID_PHONE);
        // The capture is opened directly with point id 1001 and credits 10 in its extras instead
        // of through a route.
        CaptureActivity capture = open(CaptureActivity.class, new Intent().putExtra("id", "1001").putExtra("credits", "10"));
        // A null qr yields a picture with no readable code; the check-in toasts and asks for the
        // camera again, and that request is what the second snap answers.
        Intent again = snap(capture, shadowOf(capture).getNextStartedActivity(), null);
        assertEquals("未识别到二维码，请重新扫描", ShadowToast.getTextOfLatestToast());
        // LSG-P999 is read but refused by the server, so the team's taskIndex must stay at 0.
        task_complete_Activity complete = open(task_complete_Activity.class, snap(capture, again, "LSG-P999"));
        waitFor(() -> "二维码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.teamOf(StubServer.PAID_PHONE).taskIndex);

        // after the route's last task 下一任务 goes back to the route, once
        App.AllEnd = true;
        // With AllEnd set, one tap must start the route list once and finish the completion
        // screen; the null from the second getNextStartedActivity proves only one start.
        complete.findViewById(R.id.end).performClick();
        assertOpens(Task_list_two_Actvity.class, shadowOf(complete).getNextStartedActivity());
        assertNull(shadowOf(complete).getNextStartedActivity());
        assertTrue(complete.isFinishing());
    }

    @Test
    public void adsShowImageCountDownAndOpenTheTask() throws Exception {
        // Clearing AD and adImgUrl makes the route screen fetch the ad image, and waiting for
        // adImgUrl ensures the ad page has one to load.
        App.AD = false;
        App.adImgUrl = null;
        Task_list_two_Actvity route = route(1);
        waitFor(() -> App.adImgUrl != null);
        final AD_ANSWER ad = open(AD_ANSWER.class, go(route, 0));
        waitFor(() -> ((ImageView) ad.findViewById(R.id.advertisement)).getDrawable() != null);
        // The countdown starts at 3s; tick(1) shows 2s, and two more seconds reach zero and start
        // ANSWER_activity with the key B and id 1002 the ad was given.
        assertEquals("3s", text(ad, R.id.time));
        tick(1);
        assertEquals("2s", text(ad, R.id.time));
        tick(2);
        Intent answer = shadowOf(ad).getNextStartedActivity();
        assertOpens(ANSWER_activity.class, answer);
        assertEquals("B", answer.getStringExtra("key"));
        assertEquals("1002", answer.getStringExtra("id"));

        // advertisement opened with an empty intent still counts down from 3s and then opens
        // Task_activity.
        advertisement plain = open(advertisement.class, new Intent());
        assertEquals("3s", text(plain, R.id.time));
        tick(3);
        assertOpens(Task_activity.class, shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void adLeftAndReturnedToOpensTheNextScreenOnce() throws Exception {
        // With a stay of 3 seconds, leaveAndReturn's tick(1) leaves two seconds on each ad when it
        // is left.
        App.adStayTime = 3;
        leaveAndReturn(Robolectric.buildActivity(AD_ANSWER.class, new Intent().putExtra("key", "B").putExtra("id", "1002")),
                ANSWER_activity.class);
        leaveAndReturn(Robolectric.buildActivity(AD_ACCOMPLISH.class), Task_activity.class);
        leaveAndReturn(Robolectric.buildActivity(advertisement.class), Task_activity.class);
    }

    /** Leaves the ad a second into its countdown and comes back: the next screen opens then, and only then. */
    private static void leaveAndReturn(ActivityController<? extends Activity> ad, Class<?> next) {
        ad.setup();
        tick(1);
        // The full pause, stop, restart and resume cycle is what must open the next screen right
        // away, before the countdown ends.
        ad.pause().stop().restart().resume();
        assertOpens(next, shadowOf(ad.get()).getNextStartedActivity());
        tick(3);
        // Ticking past the original three seconds must start nothing more, so the next screen
        // opens once.
        assertNull(shadowOf(ad.get()).getNextStartedActivity());
    }

    @Test
    public void taskPageSharesLeadsToCheckInAndSkips() throws Exception {
        // The team's credits are set while holding the server object's lock, and the 25 must then
        // appear on the task page.
        synchronized (server) {
            server.teamOf(StubServer.PAID_PHONE).credits = 25;
        }
        App.AD = false;
        App.ONE_share = true;
        AD_ACCOMPLISH ad = open(AD_ACCOMPLISH.class, go(route(3), 1));
        tick(3);
        final Task_activity task = open(Task_activity.class, shadowOf(ad).getNextStartedActivity());
        waitFor(() -> "团队积分:25".equals(text(task, R.id.team)));
        assertEquals("全队在图书馆门前合影，然后扫描服务台的任务二维码", text(task, R.id.tv_text));
        // The task page shows the task's reward of 30 next to the team total of 25.
        assertEquals("+30", text(task, R.id.integral));

        task.findViewById(R.id.share).performClick();
        idle();
        // Without WeChat the share tap only toasts; it starts no screen.
        assertEquals("请安装微信！", ShadowToast.getTextOfLatestToast());

        task.findViewById(R.id.complete).performClick();
        // In the dialog from complete, t1 opens the scan, carrying point id 1004 in the id extra.
        ShadowDialog.getLatestDialog().findViewById(R.id.t1).performClick();
        Intent scan = shadowOf(task).getNextStartedActivity();
        assertOpens(CaptureActivity.class, scan);
        assertEquals("1004", scan.getStringExtra("id"));

        task.findViewById(R.id.fins).performClick();
        // In the dialog from fins, t2 skips the task: the route list opens, taskIndex becomes 4
        // and credits stay at 25, so a skip awards nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.t2).performClick();
        assertOpens(Task_list_two_Actvity.class, started(task));
        assertEquals(4, server.teamOf(StubServer.PAID_PHONE).taskIndex);
        assertEquals(25, server.teamOf(StubServer.PAID_PHONE).credits);
    }
}
