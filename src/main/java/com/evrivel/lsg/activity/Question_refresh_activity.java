/*
 * Shows a player how a submitted quiz answer went and leads on to the next task of the activity.
 * onCreate reads the answer details from the Intent extras, fills the counters and posts the
 * answer through getCommitTask. That reply either refreshes the team counts and starts the
 * countdown or, on UNSUPPORTED, makes getQuestion fetch the next task and the team credits. The
 * OkHttp callbacks run off the main thread, so they only store results in fields or App statics
 * and post numbered messages to handler, which updates the views. The send button then uses
 * commitPending and the task type left by getQuestion to pick the next screen.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.MainApp;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.Question;
import com.evrivel.lsg.entity.Team;
import com.evrivel.lsg.entity.on_task;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import net.tsz.afinal.FinalBitmap;

public class Question_refresh_activity extends Activity {
    private LinearLayout ly1, lyy1;
    private TextView time, t1, team;
    private Button send;
    private int tcredits1;
    private RelativeLayout succeed;
    /**
     * teamMembers, answerMembers and answerOkCount start as the extras' strings and are replaced
     * by the counts in each ALREADY_ACCOMPLISH reply. initView and the handler trim them and pass
     * them to Integer.parseInt, so they must hold whole numbers. TaskTY, taskResult, Taskid and
     * taskCredits are filled only by an OK reply from getActivityTask.do.
     */
    private String taskId, questionId, teamMembers, answerMembers, answerOkCount, TaskTY, taskResult, Taskid, taskCredits, question_id, answerResult;
    private Question onResponse;
    private on_task taskReply;
    /**
     * Starts from the success extra and is overwritten by each ALREADY_ACCOMPLISH reply; message 1
     * reads it to update the verdict text.
     */
    private boolean success;
    private TextView name1, name2, name3, name4, integral;
    private FinalBitmap bitmapLoader;
    private ImageView image_sing;

    /**
     * One client carries every request this screen makes; onCreate creates it before the first
     * call.
     */
    private OkHttpClient mOkHttpClient;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null) {
            mOkHttpClient.clone();
        }
        // Drops pending countdown ticks and raises stopCountdown so the countdown thread stops after the
        // screen is gone; the thread interrupts itself on its next pass and its following sleep
        // ends the loop.
        handler.removeMessages(13);
        stopCountdown = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOkHttpClient = new OkHttpClient();
        // The choice question id comes from the Question_id preference and defaults to the empty
        // string; getCommitTask sends it trimmed.
        question_id = App.context.getSharedPreferences("Question_id", Activity.MODE_PRIVATE).getString("Question_id", "");
        setContentView(R.layout.activity_question_refresh);
        ly1 = (LinearLayout) findViewById(R.id.ly1);
        lyy1 = (LinearLayout) findViewById(R.id.lyy1);
        time = (TextView) findViewById(R.id.time);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // getExtras is dereferenced directly, so the Intent must carry extras, and success is
        // unboxed from a Boolean, so that extra must be present too.
        taskId = (String) extras.get("taskId");
        questionId = (String) extras.get("questionId");
        teamMembers = (String) extras.get("teamMembers");
        answerMembers = (String) extras.get("answerMembers");
        answerOkCount = (String) extras.get("answerOkCount");
        answerResult = (String) extras.get("tag");
        success = (Boolean) extras.get("success");

        // Integer division rounds down, so 5 members give 2; the value is only logged when the
        // button navigates.
        halfTeamSize = Integer.parseInt(teamMembers.trim()) / 2;
        TLog.log(success+"状态");
        send = (Button) findViewById(R.id.send);
        succeed = (RelativeLayout) findViewById(R.id.succeed);
        team = (TextView) findViewById(R.id.team);
        image_sing = (ImageView) findViewById(R.id.image_sing);
        image_sing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        integral = (TextView) findViewById(R.id.integral);
        // The gain shown first comes from App.questionCredits only when this answer succeeded;
        // otherwise it starts at +0 until team credits arrive as message 5.
        if(success){
            if (App.questionCredits!=null) {
                integral.setText("+"+ App.questionCredits);
            } else {
                integral.setText("+0");
            }
        }else{
            integral.setText("+0");
        }
        bitmapLoader = FinalBitmap.create(this);
        // The question image loads only when App.Question_URL is set, from App.URL joined with
        // that path.
        if (App.Question_URL != null) {
            bitmapLoader.display(image_sing, App.URL + App.Question_URL);
        }
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commitPending stays true until getActivityTask.do returns OK, so pressing the button
                // before then commits the answer again instead of moving on.
                if (commitPending) {
                    getCommitTask();
                } else {
                    TLog.log(teamMembers + answerMembers + answerOkCount + halfTeamSize);
                    // The branches are tried in order: coordinate last task, route last task, then
                    // the task type, so a last-task flag wins over any type. Each branch that
                    // matches finishes this screen.
                    if (App.coorLastTask) {
                        // The incremented App.pointIndex is saved as a string under the App.taskbar key, so
                        // the count survives a restart.
                        App.pointIndex++;
                        finish();
                        SharedPreferences preferences = App.context.getSharedPreferences(App.taskbar, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(App.taskbar, "" + App.pointIndex);
                        editor.apply();
                        // Leaving after a last task resets App's share and AD flags and marks
                        // shareSucceeded.
                        App.share = false;
                        App.shareTo = false;
                        App.shareAnswered = false;
                        App.shareSucceeded = true;
                        App.AD = false;
                        Intent intent = new Intent(Question_refresh_activity.this, Task_list_two_Actvity.class);
                        startActivity(intent);
                    } else if (App.routeLastTask) {
                        Intent i = new Intent(Question_refresh_activity.this, Task_list_two_Actvity.class);
                        App.share = false;
                        App.shareTo = false;
                        App.shareAnswered = false;
                        App.shareSucceeded = true;
                        App.AD = false;
                        startActivity(i);
                        finish();
                    } else if (TaskTY.equals("SIGN")) {
                        Intent i = new Intent(Question_refresh_activity.this, Task_list_two_Actvity.class);
                        Bundle bd = new Bundle();
                        bd.putString("key", taskResult);
                        bd.putString("id", Taskid);
                        bd.putString("credits", taskCredits);
                        i.putExtras(bd);
                        startActivity(i);
                        App.share = false;
                        App.shareTo = false;
                        App.shareAnswered = false;
                        App.shareSucceeded = true;
                        App.AD = false;
                        finish();
                    } else if (TaskTY.equals("ANSWER")) {
                        TLog.log(Taskid + "----------ANSWER-------Taskid");
                        App.shareTaskid = Taskid;
                        Intent i = new Intent(Question_refresh_activity.this, ANSWER_activity.class);
                        Bundle bd = new Bundle();
                        bd.putString("key", taskResult);
                        bd.putString("id", Taskid);
                        bd.putString("credits", taskCredits);
                        i.putExtras(bd);
                        startActivity(i);
                        finish();
                    } else if (TaskTY.equals("ACCOMPLISH")) {
                        Intent i = new Intent(Question_refresh_activity.this, Task_activity.class);
                        Bundle bd = new Bundle();
                        bd.putString("key", taskResult);
                        bd.putString("id", Taskid);
                        TLog.log(Taskid + "----------ACCOMPLISH-------Taskid");
                        App.shareTaskid = Taskid;
                        bd.putString("credits", taskCredits);
                        App.taskResult = taskResult;
                        App.Taskid = Taskid;
                        // taskCredits must be numeric text here or parseInt throws.
                        App.credits = Integer.parseInt(taskCredits);
                        TLog.log(taskResult + "key---------------" + Taskid);
                        i.putExtras(bd);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });
        // The header back control does what the back key does below, except that it does not set
        // App.Question_Tag.
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener()

                             {

                                 @Override
                                 public void onClick(View v) {
                                     finish();
                                     Intent i = new Intent(Question_refresh_activity.this, MainApp.class);
                                     startActivity(i);
                                 }
                             }

        );
        // initView looks up t1 and name1 to name4, which the handler writes when the commit reply
        // arrives, so it runs before getCommitTask.
        initView();
        getCommitTask();
    }

    /**
     * Asks getActivityTask.do for the current task of App.ActivityID and starts getTeam alongside
     * it. The reply status picks the outcome. An error status posts message 6 and finishes. OK
     * stores the next task in fields and App statics and posts 11 and 3. ALREADY_ACCOMPLISH
     * refreshes the counts the same way getCommitTask does. Each request sends App.result_tag in
     * the Authentication header.
     */
    public void getQuestion() {
        TLog.log("刷新");
        getTeam();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("activityId", App.ActivityID + "");
        Request request = new Request.Builder()
                .url(App.URL + "/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            private boolean success;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    taskReply = gson.fromJson(response.body().string(), on_task.class);
                    TLog.log(taskReply.getStatus() + "---------star");
                    // ALREADY_EXIST only raises next; no branch of the chain below matches it.
                    if (taskReply.getStatus().equals("ALREADY_EXIST")) {
                        next = true;
                    }
                    // These four statuses post message 6 and close the screen.
                    if (taskReply.getStatus().equals("SYS_ERROR") || taskReply.getStatus().equals("NO_PERMISSION") || taskReply.getStatus().equals("UNSUPPORTED") || taskReply.getStatus().equals("NOT_EXIST")) {
                        handler.sendEmptyMessage(6);
                        finish();
                    } else if (taskReply.getStatus().equals("OK")) {
                        // Clearing commitPending makes the next button press navigate instead of
                        // recommitting.
                        commitPending = false;
                        // The local Taskid takes getId while App.Taskid takes getTaskId; for
                        // ACCOMPLISH, App.Taskid is then overwritten with the getId text.
                        TaskTY = taskReply.getResult().getTaskType();
                        taskResult = taskReply.getResult().getTaskResult();
                        // Message 11 swaps the waiting counters for the success panel and relabels
                        // the button; message 3 sets the same label again after the fields below
                        // are stored.
                        handler.sendEmptyMessage(11);
                        Taskid = taskReply.getResult().getId() + "";
                        taskCredits = taskReply.getResult().getCredits() + "";
                        App.taskResult = taskReply.getResult().getTaskResult();
                        App.Taskid = "" + taskReply.getResult().getTaskId();
                        App.credits = taskReply.getResult().getCredits();
                        App.coorLastTask = taskReply.getResult().isCoorLastTask();
                        App.routeLastTask = taskReply.getResult().isRouteLastTask();
                        if (TaskTY.equals("SIGN")) {
                            SIGN = true;
                        } else if (TaskTY.equals("ANSWER")) {
                            ANSWER = true;
                            App.shareTaskid = Taskid;
                        } else if (TaskTY.equals("ACCOMPLISH")) {
                            ACCOMPLISH = true;
                            TLog.log(Taskid + "----------ACCOMPLISH-------Taskid");
                            App.shareTaskid = Taskid;
                            App.taskResult = taskResult;
                            App.Taskid = Taskid;
                            // taskCredits is the credits number turned into text, so parsing it
                            // back gives the same value.
                            App.credits = Integer.parseInt(taskCredits);
                            App.taskText = taskReply.getResult().getTaskText();
                        }
                        handler.sendEmptyMessage(3);
                    } else if (taskReply.getStatus().equals("ALREADY_ACCOMPLISH")) {
                        // The counts are refreshed only when an answerOkCount was already known.
                        if (answerOkCount != null) {
                            remainTime = taskReply.getResult().getRemainTime();
                            timeT = Long.parseLong(remainTime);
                            App.remainTime = timeT;
                            answerMembers = taskReply.getResult().getAnswerMembers() + "";
                            teamMembers = taskReply.getResult().getTeamMembers() + "";
                            answerOkCount = taskReply.getResult().getAnswerOkCount() + "";
                            success = taskReply.getResult().isSuccess();
                            TLog.log(teamMembers + "团队成员数量" + answerMembers + "当前问题团队回答人数" + answerOkCount + "团队回答正确人数" + "   " + remainTime);
                            int i = Integer.parseInt(teamMembers.trim());
                            // (i + 1) / 2 is integer division before widening to double. So 5
                            // members give 3.0 and 4 members give 2.0; with 4 members, 2 correct
                            // answers already show the success panel.
                            double majority = (i + 1) / 2;
                            int okCount = Integer.parseInt(answerOkCount.trim());
                            if (okCount >= majority) {
                                handler.sendEmptyMessage(11);
                            }
                            TLog.log(majority + "     题目大小---------------    " + okCount);
                            // Message 1 is posted whether or not the majority was reached; it
                            // restarts the countdown and redraws the counters.
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                    // Runs for every status. A reply with no result throws here, and the catch
                    // below drops it along with any earlier failure.
                    if (taskReply.getResult().isRouteLastTask()) {
                        App.AllEnd = true;
                    }
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Posts this player's answer to userCommitTask.do with App.Taskid as the task, the tag extra
     * as answerResult and the preference question id. The button calls it again while
     * commitPending is true. App.Taskid and question_id must not be null, because both are trimmed
     * before sending.
     */
    public void getCommitTask() {
        TLog.log("刷新" + question_id + "       " + App.Taskid);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("taskId", App.Taskid.trim());
        builder.add("answerResult", answerResult + "");
        builder.add("answerTypeStr", "ANSWER");
        builder.add("choiceQuestionId", question_id.trim());
        Request request = new Request.Builder()
                .url(App.URL + "/userCommitTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                on_task refresh = gson.fromJson(response.body().string(), on_task.class);

                TLog.log(refresh.getStatus() + "-------------");

                // Only three outcomes are handled; any other status, OK included, posts nothing
                // and leaves the screen as it is.
                if (refresh.getStatus().equals("ALREADY_ACCOMPLISH")) {

                    // remainTime keeps the server's text, and timeT is that value in milliseconds.
                    // App.remainTime is the shared copy that the countdown thread lowers and
                    // message 13 shows.
                    remainTime = refresh.getResult().getRemainTime();

                    timeT = Long.parseLong(remainTime);
                    App.remainTime = timeT;

                    answerMembers = refresh.getResult().getAnswerMembers() + "";
                    teamMembers = refresh.getResult().getTeamMembers() + "";
                    answerOkCount = refresh.getResult().getAnswerOkCount() + "";
                    success = refresh.getResult().isSuccess();
                    TLog.log(teamMembers + "团队成员数量" + answerMembers + "当前问题团队回答人数" + answerOkCount + "团队回答正确人数" + "   " + remainTime);
                    int i = Integer.parseInt(teamMembers.trim());
                    // Same majority rule as in getQuestion: 3 members give 2.0, so 2 correct
                    // answers show the success panel.
                    double majority = (i + 1) / 2;
                    int okCount = Integer.parseInt(answerOkCount.trim());
                    if (okCount >= majority) {
                        handler.sendEmptyMessage(11);
                    }
                    Message m = new Message();
                    m.what = 1;
                    handler.sendMessage(m);
                    TLog.log(majority + "     题目大小---------------    " + okCount);
                } else if (refresh.getStatus().equals("UNSUPPORTED")) {
                    // UNSUPPORTED means the answer was not taken; commitPending stays true and the next
                    // task is fetched.
                    commitPending = true;
                    getQuestion();
                } else if (refresh.getStatus().equals("AUTH_FAILURE") || refresh.getStatus().equals("NOT_EXIST") || refresh.getStatus().equals("BAD_REQUEST") || refresh.getStatus().equals("NO_PERMISSION")) {
                    // Error replies carry a message that message 12 shows as a toast; the screen
                    // finishes right after posting it.
                    String message = refresh.getMessage();
                    Message m = new Message();
                    m.what = 12;
                    m.obj = message;
                    handler.sendMessage(m);
                    finish();
                }
            }
        });
    }

    private int time1;
    private int Time1;

    /**
     * Fetches the activity task only to read its remaining time, and refreshes the team credits
     * through getTeam first. A non-zero time posts message 13, which redraws the timer from
     * App.remainTime. A parse failure or a reply without a result is swallowed by the catch.
     */
    public void get_ONE_Question() {
        getTeam();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("activityId", App.ActivityID + "");
        Request request = new Request.Builder()
                .url(App.URL + "/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            private boolean success;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    on_task on_task = gson.fromJson(response.body().string(), on_task.class);

                    startTime = on_task.getResult().getRemainTime();
                    // Trimmed first because parseInt rejects surrounding spaces; time1 only
                    // decides whether message 13 is sent.
                    time1 = Integer.parseInt(startTime.trim());
                    if (time1 != 0) {
                        Message m = new Message();
                        m.what = 13;
                        handler.sendMessage(m);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private String startTime;
    /**
     * Built on the main thread with the default constructor, so messages are handled on the UI
     * thread. The network callbacks and the countdown thread use it to reach the views. Each code
     * gets its own if, and a code with no branch here is ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Interrupting the previous ticker makes its next sleep throw, so a refresh ends
                // the old countdown instead of adding a second one.
                if (countdownThread != null) {
                    countdownThread.interrupt();
                }
                countdownThread = new Thread(countdownTicker);
                countdownThread.start();
                ToastUtil.T("刷新成功");
                // Team size minus members who answered, e.g. 6 members with 4 answers shows 2.
                int unanswered = Integer.parseInt(teamMembers.trim()) - Integer.parseInt(answerMembers.trim());

                name2.setText(unanswered + "");
                name1.setText(answerOkCount.trim());
                name3.setText(teamMembers.trim());
                // The verdict text changes only on success; otherwise the earlier text stays.
                if (success) {
                    t1.setText("回答正确！");
                }
                int n = 1;
                int i = Integer.parseInt(teamMembers.trim());
                n = (i + 1) / 2;
                if (n <= 0) {
                    n = 1;
                }
                name4.setText(n + "");
                // remainTime must hold milliseconds as text here; both senders of message 1 set it
                // first.
                Long i1 = Long.parseLong(remainTime);
                String s = long2time(i1);

                time.setText("剩余时间：" + s);
            }
            if (msg.what == 11) {
                // The waiting counters and the timer are hidden for the success panel; the
                // majority values are only logged.
                succeed.setVisibility(View.VISIBLE);
                lyy1.setVisibility(View.GONE);
                time.setVisibility(View.GONE);
                int i = Integer.parseInt(teamMembers.trim());
                double majority = (i + 1) / 2;
                int okCount = Integer.parseInt(answerOkCount.trim());
                TLog.log(majority + "     题目大小---------------    " + okCount);
                send.setText("下一任务");

            }
            if (msg.what == 5) {
                // The gain is the team total minus the value stored under the tcredits1
                // preference, which defaults to 0. A stored 120 and a new total of 150 show +30
                // and the congratulation text; an equal or lower total shows +0 and the
                // wrong-answer text. This replaces the value set in onCreate.
                int previousTeamCredits = App.context.getSharedPreferences("tcredits1", Activity.MODE_PRIVATE).getInt("tcredits1", 0);
                team.setText("团队积分:" + tcredits1);
                TLog.log(tcredits1 + "---------------tcredits1      " + previousTeamCredits);
                if (tcredits1 > previousTeamCredits) {
                    integral.setText("+" + (tcredits1 - previousTeamCredits));
                    t1.setText("恭喜获得积分！");
                } else {
                    integral.setText("+0");
                    t1.setText("抱歉！回答错误！");
                }
            }
            if (msg.what == 3) {
                send.setText("下一任务");
            }
            if (msg.what == 12) {
                // obj holds the server's message text from getCommitTask.
                String t = (String) msg.obj;
                Toast.makeText(Question_refresh_activity.this, t, Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 13) {
                // A formatting failure is ignored and the previous timer text stays.
                try {
                    String s = long2time(App.remainTime);
                    TLog.log(s + "----------------s");
                    time.setText("剩余时间：" + s);
                } catch (Exception e) {

                }
            }
        }
    };

    private long timeT;
    private String remainTime;

    /**
     * Splits milliseconds into days, hours, minutes and seconds and returns zero-padded HH:mm:ss.
     * The day count and 天 are added in front only when at least one whole day is left. Example:
     * 90061000 ms is 90061 s, then 1501 min and 1 s, then 25 h and 1 min, then 1 day and 1 h,
     * giving 1天 01:01:01. A negative count under one second, such as -500, gives 00:00:00.
     */
    private String long2time(Long milliscond) {
        String time = "";
        long days;
        long hours;
        long minutes;
        long seconds;
        seconds = milliscond / 1000;

        minutes = seconds / 60;
        seconds = seconds % 60;
        hours = minutes / 60;
        minutes = minutes % 60;
        days = hours / 24;
        hours = hours % 24;
        if (days > 0)
            time = days + "天 ";
        time += String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
        return time;
    }

    /**
     * initView shows it in name2; getCar writes to it.
     */
    String surplus = "0";
    private int halfTeamSize;

    /**
     * Stores the Chinese numeral for 1 to 10, or 0 for 0, in surplus, and leaves surplus unchanged
     * for other values. The result is only in the field, because the method always returns the
     * empty string.
     */
    public String getCar(int i) {
        if (i == 0) {
            surplus = "0";
        } else if (i == 1) {
            surplus = "一";
        } else if (i == 2) {
            surplus = "二";
        } else if (i == 3) {
            surplus = "三";
        } else if (i == 4) {
            surplus = "四";
        } else if (i == 5) {
            surplus = "五";
        } else if (i == 6) {
            surplus = "六";
        } else if (i == 7) {
            surplus = "七";
        } else if (i == 8) {
            surplus = "八";
        } else if (i == 9) {
            surplus = "九";
        } else if (i == 10) {
            surplus = "十";
        }
        return "";
    }

    private void initView() {

        t1 = (TextView) findViewById(R.id.t1);
        // The first verdict comes from the success extra; messages 1 and 5 can replace it later.
        if (success) {
            t1.setText("恭喜！回答正确！");
        } else {
            t1.setText("抱歉！回答错误！");
        }
        int unanswered = Integer.parseInt(teamMembers.trim()) - Integer.parseInt(answerMembers.trim());
        name1 = (TextView) findViewById(R.id.name1);
        name2 = (TextView) findViewById(R.id.name2);
        // name2 starts with surplus; message 1 later writes the unanswered count into it.
        name2.setText("" + surplus);
        name3 = (TextView) findViewById(R.id.name3);
        name4 = (TextView) findViewById(R.id.name4);
        name1.setText(answerOkCount.trim());
        name3.setText(teamMembers.trim());

        int n = 1;
        int i = Integer.parseInt(teamMembers.trim());
        // Rounded up, e.g. 5 members give 3, with a floor of 1, as message 1 shows it later.
        n = (i + 1) / 2;
        if (n <= 0) {
            n = 1;
        }
        name4.setText(n + "");
    }

    /**
     * Commits a skip for the task and question held in App.Taskid_id and App.Question_id, with
     * answerResult fixed at 1 and answer type SKIP.
     */
    private void send() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.Question_id + "           qid            " + App.Taskid_id + "         tid        ");
        builder.add("taskId", App.Taskid_id);
        builder.add("answerResult", "1");
        builder.add("answerTypeStr", "SKIP");
        builder.add("choiceQuestionId", App.Question_id + "");

        Request request = new Request.Builder()
                .url(App.URL + "/userCommitTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The reply is only logged. An OkHttp body can be read once, and this log call
                // reads it.
                TLog.log(response.body().string() + "-----------------任务完成------------------");
            }
        });
    }

    /**
     * Starts true, so a button press commits the answer again. Only an OK task reply clears it,
     * and UNSUPPORTED sets it back.
     */
    boolean commitPending = true;
    /**
     * getQuestion raises one of these three to record the next task's type; none is set back to
     * false.
     */
    boolean ANSWER = false;
    boolean ACCOMPLISH = false;
    private boolean SIGN = false;

    /**
     * Fetches the team for App.ActivityID from getTeamDto.do, stores its credit total in tcredits1
     * and posts message 5 to show the total and the gain. getQuestion and get_ONE_Question call it
     * before their own request, so the two replies can arrive in either order.
     */
    public void getTeam() {
        TLog.log("----------re");
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("activityId", App.ActivityID + "");
        Request request = new Request.Builder()
                .url(App.URL + "/getTeamDto.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure2------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error reply or a body without a result leaves the team label as it is.
                try {
                    Gson gson2 = new Gson();
                    Team teamReply = gson2.fromJson(response.body().string(), Team.class);


                    tcredits1 = teamReply.getResult().getCredits();
                    handler.sendEmptyMessage(5);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Set when getActivityTask.do answers ALREADY_EXIST.
     */
    boolean next = false;
    private boolean Next_tag = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press counts, so holding back does not start MainApp again
        // and again. The method returns false for every key and does not call super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            Intent i = new Intent(Question_refresh_activity.this, MainApp.class);
            startActivity(i);
            App.Question_Tag = true;
        }
        return false;
    }

    /**
     * The countdown thread now running, if any; message 1 interrupts it before starting a new one.
     */
    private Thread countdownThread;

    /**
     * Set by onDestroy and checked by the countdown thread after each tick.
     */
    boolean stopCountdown = false;

    // Counts App.remainTime down once per second and refreshes the remaining-time display.
    Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            try {
                // The loop runs while time is left. With App.remainTime at 2500 it ticks to 1500,
                // 500 and -500, then stops, so the value can end below zero.
                while (App.remainTime > 0) {
                    Thread.sleep(1000);
                    App.remainTime = App.remainTime - 1000;
                    handler.sendEmptyMessage(13);
                    // Interrupting itself makes the next sleep throw, which ends the loop once stopCountdown
                    // is set.
                    if (stopCountdown) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt, whether from message 1 or from the stop flag, ends the thread
                // here.
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
    };

}
