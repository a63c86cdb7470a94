/*
 * Tests the sign button on MainApp's activity tab against the stub server, for phones whose teams
 * are in different states. The button's text arrives asynchronously, so each case waits on it
 * before tapping. A tap either toasts or starts a screen, and the intent and its extras are
 * checked. The last test checks that a reply arriving after the tab was left shows nothing.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.Button;

import com.evrivel.lsg.activity.CaptureActivity;
import com.evrivel.lsg.activity.Task_end;
import com.evrivel.lsg.activity.Task_list_two_Actvity;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest extends EventTestBase {

    @Test
    public void signSaysNotJoinedOrOpensTheCheckIn() throws Exception {
        MainApp main = tab(StubServer.LONE_PHONE);
        final Button sign = (Button) main.findViewById(R.id.sign);
        // The tap is repeated inside the wait until the fetched state has set the button's text.
        waitFor(() -> {
            sign.performClick();
            return "未报名".equals(sign.getText().toString());
        });
        assertEquals("未参与", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main = tab(StubServer.PAID_PHONE);
        main.findViewById(R.id.sign).performClick();
        Intent capture = started(main);
        assertOpens(CaptureActivity.class, capture);
        // The check-in screen receives the event's id and credits as string extras.
        assertEquals("1001", capture.getStringExtra("id"));
        assertEquals("10", capture.getStringExtra("credits"));
    }

    @Test
    public void signOpensRouteOrEndOrAsksToLogIn() throws Exception {
        // Each case gives a phone, the button text its team's state produces, and the screen a tap
        // opens.
        Object[][] cases = {{"13800000013", "继续活动", Task_list_two_Actvity.class}, {"13800000011", "查看积分", Task_end.class}};
        for (Object[] c : cases) {
            MainApp main = tab((String) c[0]);
            final Button sign = (Button) main.findViewById(R.id.sign);
            waitFor(() -> c[1].equals(sign.getText().toString()));
            sign.performClick();
            assertOpens((Class<?>) c[2], shadowOf(main).getNextStartedActivity());
        }

        MainApp main = tab(null);
        idle();
        // The toast from loading the tab while logged out ends with a full-width exclamation mark,
        // while the tap's toast has none.
        assertEquals("请登录！", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.sign).performClick();
        idle();
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signFollowsTheTeamToItsEndAndNothingReachesALeftTab() throws Exception {
        MainApp main = tab("13800000013");
        final Button sign = (Button) main.findViewById(R.id.sign);
        waitFor(() -> "继续活动".equals(sign.getText().toString()));
        // The stub's state is changed under the lock the test uses for server, so it cannot change
        // midway through a request.
        synchronized (server) {
            server.teamOf("13800000013").status = "ALREADY_ACCOMPLISH";
        }
        sign.performClick();
        // The first tap still uses the fetched underway state; the text only turns to 查看积分
        // afterwards.
        assertOpens(Task_list_two_Actvity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> "查看积分".equals(sign.getText().toString()));
        sign.performClick();
        assertOpens(Task_end.class, shadowOf(main).getNextStartedActivity());

        main = tab(StubServer.UNPAID_PHONE);
        Fragment left = main.getFragmentManager().findFragmentById(R.id.content);
        synchronized (server) {
            main.findViewById(R.id.sign).performClick();
            // Switching to the user tab right after tapping sign means the sign reply arrives
            // after its fragment has been left.
            main.findViewById(R.id.tab_user).performClick();
            idle();
        }
        // The left fragment's private OkHttpClient is read by reflection so the test can wait
        // until it has no running or queued calls, meaning the reply has been handled.
        final Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getField(left, "mOkHttpClient")).getDispatcher();
        waitFor(() -> calls.getRunningCallCount() + calls.getQueuedCallCount() == 0);
        // The unpaid answer must not reach the user as a toast.
        assertNotEquals("未缴费", ShadowToast.getTextOfLatestToast());
    }
}
