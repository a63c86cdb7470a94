/*
 * Checks the ranking screen against teams added to the stub server. loadsMoreAtTheEnd selects the
 * last row, waits until it is laid out, then passes the idle scroll state by hand so
 * RefreshListView asks for the next page, and waits for the adapter to reach the given count. The
 * test adds 19 teams over two routes, then checks the first page of 10 rows, paging, and a route
 * switch through the lv1 list. It also checks that both clicking a row's main view and
 * performItemClick open a team's detail dialog.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evrivel.lsg.activity.activity_ranking_activity;
import com.evrivel.lsg.view.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RankingTest extends EventTestBase {

    /** Scrolls to the last team and waits for the next page to bring the list to that count. */
    private static void loadsMoreAtTheEnd(final RefreshListView lv, int count) throws Exception {
        final int last = lv.getAdapter().getCount() - 1;
        lv.setSelection(last);
        waitFor(() -> lv.getLastVisiblePosition() == last);
        // setSelection alone delivers no scroll state, so the idle state is sent directly to
        // trigger the next page.
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> lv.getAdapter().getCount() == count);
    }

    @Test
    public void rankingSwitchesRoutesLoadsMoreShowsATeam() throws Exception {
        synchronized (server) {
            StubServer.Team lions = server.teams.get(33);
            // An end 1 day, 1 hour, 1 minute and 1 second after the start is shown as 1天 01:01:01.
            lions.endTime = lions.startTime.plusDays(1).plusHours(1).plusMinutes(1).plusSeconds(1);
            for (int i = 0; i < 19; i++) {
                StubServer.Team t = new StubServer.Team();
                t.id = 40 + i;
                t.name = "新队" + i;
                // Eight new teams go to route one and eleven to route two.
                t.routeId = i < 8 ? StubServer.ROUTE_1 : StubServer.ROUTE_2;
                server.teams.put(t.id, t);
            }
        }
        logIn("13800000011");
        App.ActivityID = StubServer.ACTIVITY_ID;
        activity_ranking_activity ranking = open(activity_ranking_activity.class,
                new Intent().putExtra("id", "" + StubServer.ACTIVITY_ID));
        final RefreshListView lv = (RefreshListView) ranking.findViewById(R.id.lv);
        // The first page holds 10 teams; the row views must also be laid out before they are read.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10 && lv.getChildCount() > 1);
        View first = lv.getChildAt(0);
        assertEquals("A03", text(first, R.id.teamNumber));
        assertEquals("雄狮队", text(first, R.id.name));
        assertEquals("90", text(first, R.id.credits2));
        assertEquals("1天 01:01:01", text(first, R.id.consumingTime2));
        assertEquals("海豚队", text(lv.getChildAt(1), R.id.name));
        // Paging grows route one's list from 10 to 12 rows.
        loadsMoreAtTheEnd(lv, 12);

        ranking.findViewById(R.id.go).performClick();
        final ListView routes = (ListView) ranking.findViewById(R.id.lv1);
        waitFor(() -> routes.getChildCount() == 2);
        assertEquals("B线", text(routes.getChildAt(1), R.id.t1));
        synchronized (server) {
            // The route click and a looper run happen inside the server's lock, so the new route's
            // reply is not yet on the main thread when the check below runs.
            routes.performItemClick(routes.getChildAt(1), 1, 1);
            idle();
        }
        // Until the main thread takes the new route's answer, the list shown keeps its 12 teams.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        assertEquals(12, lv.getAdapter().getCount());
        waitFor(() -> lv.getAdapter().getCount() == 10 && "火狐队".equals(text(lv.getChildAt(0), R.id.name)));

        // Paging grows route two's list from 10 to 13 rows.
        loadsMoreAtTheEnd(lv, 13);

        lv.setSelection(0);
        waitFor(() -> lv.getFirstVisiblePosition() == 0);
        // Clicking the row's main view opens a dialog with the team's number, name and credits.
        lv.getChildAt(0).findViewById(R.id.main).performClick();
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("B01", text(details, R.id.n1));
        assertEquals("火狐队", text(details, R.id.n2));
        assertEquals("40", text(details, R.id.n3));
        // A row chosen through the list (keys, accessibility) is a team too, not a route.
        lv.performItemClick(lv.getChildAt(3), 3, 3);
        assertEquals("新队9", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.n2));
    }
}
