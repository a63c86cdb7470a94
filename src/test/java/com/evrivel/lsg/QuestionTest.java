/*
 * Plays the paid team through a question task against the stub server. question opens the task
 * page from a route, confirms the dialog and waits for the question text; answer submits an answer
 * and waits for the result screen's countdown. otherAnswers logs in as another phone over HTTP and
 * commits an answer for it. The tests check the shown counts, credits that rise only when enough
 * answers are right, the refresh or next-task label, a refused commit, the event ending, and the
 * end screen after the last task.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.evrivel.lsg.activity.ANSWER_activity;
import com.evrivel.lsg.activity.Question_Activity;
import com.evrivel.lsg.activity.Question_refresh_activity;
import com.evrivel.lsg.activity.Task_activity;
import com.evrivel.lsg.activity.Task_end;
import com.evrivel.lsg.activity.Task_list_two_Actvity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest extends EventTestBase {
    private static final String Q1 = "钟楼建于哪一年？ A.1900 B.1928 C.1950";

    /** From the route, the question task's page, past the share prompt, to the question. */
    private Question_Activity question(int taskIndex, String text) throws Exception {
        // With App.AD true the task button opens ANSWER_activity rather than AD_ANSWER, as
        // RouteTest checks.
        App.AD = true;
        App.ONE_share = true;
        final ANSWER_activity task = open(ANSWER_activity.class, go(route(taskIndex), 0));
        waitFor(() -> text(task, R.id.team).startsWith("团队积分:"));
        task.findViewById(R.id.send2).performClick();
        // The dialog's t1 button has to be clicked before the question screen starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.t1).performClick();
        final Question_Activity q = next(task);
        waitFor(() -> text.equals(text(q, R.id.question)));
        return q;
    }

    /** Answers the question and returns the result screen once it shows the server's counts. */
    private Question_refresh_activity answer(Question_Activity q, String answer) throws Exception {
        ((EditText) q.findViewById(R.id.answer)).setText(answer);
        q.findViewById(R.id.send).performClick();
        final Question_refresh_activity result = next(q);
        waitFor(() -> text(result, R.id.time).startsWith("剩余时间："));
        return result;
    }

    private void otherAnswers(String phone, String taskId, String answer) throws Exception {
        // The login reply's result is the token, sent with the commit as that member's session.
        String token = post("/login.do", null, "account", phone, "password", StubServer.PASSWORD).get("result").getAsString();
        post("/userCommitTask.do", token, "taskId", taskId, "answerResult", answer, "answerTypeStr", "ANSWER");
    }

    @Test
    public void answerCountedAndMajorityRightRaisesCredits() throws Exception {
        server.teamOf(StubServer.PAID_PHONE).credits = 10;
        Question_Activity q = question(1, Q1);
        // An empty answer only raises a prompt toast and starts no screen.
        q.findViewById(R.id.send).performClick();
        idle();
        assertEquals("请输入答案", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(q).getNextStartedActivity());

        final Question_refresh_activity result = answer(q, "B");
        assertEquals("回答正确！", text(result, R.id.t1));
        assertEquals("1", text(result, R.id.name1));
        assertEquals("1", text(result, R.id.name2));
        assertEquals("2", text(result, R.id.name3));
        assertEquals("1", text(result, R.id.name4));
        // The countdown must read between 4 and 5 minutes, which allows for time that passes
        // during the test.
        assertTrue(text(result, R.id.time).matches("剩余时间：00:0[45]:\\d\\d"));
        assertEquals("下一任务", text(result, R.id.send));

        // The mate answers A, so credits go from 10 to 30, shown as +20.
        otherAnswers(StubServer.PAID_MATE_PHONE, "1002", "A");
        result.findViewById(R.id.send).performClick();
        waitFor(() -> "团队积分:30".equals(text(result, R.id.team)));
        assertEquals("+20", text(result, R.id.integral));
        // The button now reads next task and returns to the route screen.
        result.findViewById(R.id.send).performClick();
        assertOpens(Task_list_two_Actvity.class, shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void minorityRightNeedsMoreAndRaisesNothing() throws Exception {
        synchronized (server) {
            server.teamOf(StubServer.PAID_PHONE).members.add(StubServer.LONE_PHONE);
            // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, which the countdown shows as 1天
            // 01:01:00 or 01.
            server.answerWindowMillis = 90061000;
            server.teamOf(StubServer.PAID_PHONE).credits = 10;
            // the question moves to 图书馆, ahead of its photo task
            StubServer.Task clock = server.routes.get(StubServer.ROUTE_1).points.get(0).tasks.remove(1);
            clock.point = server.routes.get(StubServer.ROUTE_1).points.get(1);
            clock.point.tasks.add(1, clock);
        }
        final Question_refresh_activity result = answer(question(2, Q1), "B");
        assertEquals("1", text(result, R.id.name1));
        assertEquals("2", text(result, R.id.name4));
        assertTrue(text(result, R.id.time).matches("剩余时间：1天 01:01:0[01]"));
        assertEquals("刷新", text(result, R.id.send));

        otherAnswers(StubServer.PAID_MATE_PHONE, "1002", "A");
        otherAnswers(StubServer.LONE_PHONE, "1002", "C");
        // With one of three right, credits stay at 10 and +0 shows; the team's index moves to 3,
        // the photo task that now follows the question.
        result.findViewById(R.id.send).performClick();
        waitFor(() -> "团队积分:10".equals(text(result, R.id.team)));
        assertEquals("+0", text(result, R.id.integral));
        assertEquals("抱歉！回答错误！", text(result, R.id.t1));
        assertEquals(3, server.teamOf(StubServer.PAID_PHONE).taskIndex);
        waitFor(() -> "下一任务".equals(text(result, R.id.send)));
        result.findViewById(R.id.send).performClick();
        Task_activity photo = next(result);
        assertEquals("全队在图书馆门前合影，然后扫描服务台的任务二维码", text(photo, R.id.tv_text));
    }

    @Test
    public void twoRightOfFiveIsNoMajorityAndARefusedCommitIsShown() throws Exception {
        synchronized (server) {
            // Three more members make a team of five.
            server.teamOf(StubServer.PAID_PHONE).members.addAll(Arrays.asList("13800000011", "13800000012", "13800000013"));
        }
        Question_Activity q = question(1, Q1);
        // Two members commit B before the screen's own commit, which the server then refuses.
        otherAnswers(StubServer.PAID_PHONE, "1002", "B");
        otherAnswers(StubServer.PAID_MATE_PHONE, "1002", "B");
        // the commit is not taken, so the screen fetches the task, which has the two answers
        server.replies.put("/userCommitTask.do", "{\"status\":\"UNSUPPORTED\",\"message\":\"任务已结束\"}");
        final Question_refresh_activity result = answer(q, "B");
        assertEquals("2", text(result, R.id.name1));
        assertEquals("3", text(result, R.id.name4));
        // The label stays on refresh because two right answers out of five is no majority.
        assertEquals("刷新", text(result, R.id.send));

        server.replies.remove("/userCommitTask.do");
        synchronized (server) {
            // Moving the event's end a minute into the past makes the next refresh raise the toast
            // and finish the screen.
            server.activity.endTime = LocalDateTime.now().minusMinutes(1);
        }
        result.findViewById(R.id.send).performClick();
        waitFor(() -> "活动未开始或已结束".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(result.isFinishing());
    }

    @Test
    public void afterTheLastTaskTheTabOpensTheEnd() throws Exception {
        Question_Activity q = question(6, "湖心亭四周是什么？ A.湖水 B.草地 C.沙漠");
        otherAnswers(StubServer.PAID_MATE_PHONE, "1007", "A");
        Question_refresh_activity result = answer(q, "A");
        // Once the last question is answered, the team status becomes ALREADY_ACCOMPLISH.
        assertEquals("ALREADY_ACCOMPLISH", server.teamOf(StubServer.PAID_PHONE).status);
        result.findViewById(R.id.back2).performClick();
        MainApp main = next(result);
        final Button sign = (Button) main.findViewById(R.id.sign);
        // Back on MainApp, the sign button changes its label only after its reply arrives, and
        // then it opens Task_end.
        waitFor(() -> "查看积分".equals(sign.getText().toString()));
        sign.performClick();
        assertOpens(Task_end.class, shadowOf(main).getNextStartedActivity());
    }
}
