/*
 * Shown after a task is finished, this screen reports the completion to the server, shows the
 * team's credit total, and offers a button that either returns to the task list or fetches and
 * opens the activity's next task. Each server call is an OkHttp request run in the background.
 * Replies reach the views through the handler's message codes or go straight to a new screen. The
 * task fields and the SIGN, ANSWER and ACCOMPLISH flags are written by getQuestion's reply and
 * read by the end button. A tap that finds no flag set only starts that fetch, and a later tap
 * does the navigation.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.entity.Team;
import com.evrivel.lsg.entity.on_task;
import com.evrivel.lsg.util.TLog;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class task_complete_Activity extends Activity {
    private int tcredits;
    private int credits1;
    /**
     * Team credit total written by the getTeam callback and shown by message 5; it keeps 0 until a
     * reply has been parsed.
     */
    private int tcredits1;
    private String TaskTY;
    private Button end;
    private OkHttpClient mOkHttpClient;
    /**
     * taskCredits, Taskid, taskResult and TaskTY are filled from the getActivityTask.do reply and
     * passed on as extras when the end button opens the next task.
     */
    private String taskCredits;
    private String Taskid;
    /**
     * SIGN, ANSWER and ACCOMPLISH are set from the fetched task type; each reply sets at most one,
     * and none is cleared while this screen lives.
     */
    private boolean SIGN = false;
    /**
     * Built during construction on the main thread, so every message runs there; the OkHttp
     * callbacks post codes 1, 5 and 12 to touch views from their own threads.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The flag is set just before code 1 is sent and cleared here, so a repeated code
                // 1 does not start a second team query.
                if (App.isCoorLastTask) {
                    next = false;
                    App.isCoorLastTask = false;
                    getTeam();

                }
            }
            if (msg.what == 2) {
                // Each return to the task list resets the same App flags (share, shareTo, shareAnswered,
                // AD off and shareSucceeded on) before starting Task_list_two_Actvity.
                Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
                App.share = false;
                App.shareTo = false;
                App.shareAnswered = false;
                App.shareSucceeded = true;
                App.AD = false;
                startActivity(intent);
                task_complete_Activity.this.finish();
            }
            if (msg.what == 9) {
                // Code 9 writes credits1 as a bare number, without the label that code 5 uses.
                team.setText("" + credits1);
            }
            if (msg.what == 5) {
                // The label text is joined to the total, so a total of 120 shows as the label
                // followed by 120.
                team.setText("团队积分:" + tcredits1);
            }
            if (msg.what == 12) {
                // The text comes from the server's message field in commitTask's reply and is
                // shown unchanged.
                String message = (String) msg.obj;
                Toast.makeText(task_complete_Activity.this, message, Toast.LENGTH_SHORT).show();
            }

        }
    };
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null){
            mOkHttpClient.clone();
        }
    }
    boolean next = false;
    boolean ANSWER = false;
    boolean ACCOMPLISH = false;
    private String id;
    private String result;
    private String taskResult;
    private TextView time;
    private TextView title;
    private TextView titile;
    private TextView team;
    private String credits;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_end);
        mOkHttpClient = new OkHttpClient();
        Intent intent = getIntent();
        // The extras "id" and "result" must be present, because commitTask trims both and would
        // throw a NullPointerException on null.
        credits = intent.getStringExtra("credits");
        id = intent.getStringExtra("id");
        result = intent.getStringExtra("result");
        end = (Button) findViewById(R.id.end);
        TextView integral = (TextView) findViewById(R.id.integral);
        if (App.questionCredits != null) {
            integral.setText("+" + App.questionCredits);
        } else {
            integral.setText("+0");
        }
        integral.setText("+" + App.credits);
        // The branches are tried in a fixed order: AllEnd, then the route and coordinate last-task
        // flags, then the three task-type flags. The last-task flags come from the same
        // getQuestion reply, so they win over the task type.
        end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Like the branches below, this one finishes the screen; it returns so that they
                // don't run on the same tap.
                if (App.AllEnd) {
                    Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
                    App.share = false;
                    App.shareTo = false;
                    App.shareAnswered = false;
                    App.shareSucceeded = true;
                    App.AD = false;
                    startActivity(intent);
                    task_complete_Activity.this.finish();
                    return;
                }
                if (App.routeLastTask) {
                    Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
                    App.share = false;
                    App.shareTo = false;
                    App.shareAnswered = false;
                    App.shareSucceeded = true;
                    App.AD = false;
                    startActivity(intent);
                    task_complete_Activity.this.finish();
                } else if (App.coorLastTask) {
                    // App.pointIndex is advanced and saved as a string in the preferences file named
                    // App.taskbar, under that same key, so the count survives a restart.
                    App.pointIndex++;
                    SharedPreferences preferences = App.context.getSharedPreferences(
                            App.taskbar, MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(App.taskbar, App.pointIndex + "");
                    editor.apply();
                    Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
                    App.share = false;
                    App.shareTo = false;
                    App.shareAnswered = false;
                    App.shareSucceeded = true;
                    App.AD = false;
                    startActivity(intent);
                    task_complete_Activity.this.finish();
                } else if (SIGN) {
                    Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
                    App.share = false;
                    App.shareTo = false;
                    App.shareAnswered = false;
                    App.shareSucceeded = true;
                    App.AD = false;
                    startActivity(intent);
                    task_complete_Activity.this.finish();

                } else if (ANSWER) {
                    // The ANSWER screen gets the task's result as "key", plus its id and credits,
                    // all as strings from the fetched task.
                    Intent intent = new Intent(task_complete_Activity.this, ANSWER_activity.class);
                    Bundle bd = new Bundle();
                    bd.putString("key", taskResult);
                    bd.putString("id", Taskid);
                    bd.putString("credits", taskCredits);

                    TLog.log(Taskid + "----------ANSWER-------Taskid");

                    intent.putExtras(bd);
                    startActivity(intent);
                    task_complete_Activity.this.finish();

                } else if (ACCOMPLISH) {
                    // The ACCOMPLISH task opens Task_activity with the same three extras; its
                    // values were also copied into App statics when the reply arrived.
                    Intent intent = new Intent(task_complete_Activity.this, Task_activity.class);
                    Bundle bd = new Bundle();
                    bd.putString("key", taskResult);
                    bd.putString("id", Taskid);
                    TLog.log(Taskid + "----------ACCOMPLISH-------Taskid");
                    bd.putString("credits", taskCredits);
                    intent.putExtras(bd);
                    startActivity(intent);
                    task_complete_Activity.this.finish();

                } else {
                    // No flag is set yet, so this tap only asks the server for the next task; the
                    // reply sets the flags and a later tap navigates. If the reply fails or has an
                    // unknown type, later taps fetch again.
                    getQuestion();
                }
            }
        });
        LinearLayout back = (LinearLayout) this.findViewById(R.id.back2);
        // Leaving through this view resets the same App sharing flags as the other exits before
        // reopening the task list.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task_complete_Activity.this.finish();
                Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
                App.share = false;
                App.shareTo = false;
                App.shareAnswered = false;
                App.shareSucceeded = true;
                App.AD = false;
                startActivity(intent);
            }
        });
        // commitTask only enqueues a request, and handler messages run after onCreate returns, so
        // team is assigned before code 1 or 5 can use it.
        commitTask();
        team = (TextView) findViewById(R.id.team);
        getTeam();
    }

    /**
     * The repeat count check makes a held back key act once, on its first press.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
            App.share = false;
            App.shareTo = false;
            App.shareAnswered = false;
            App.shareSucceeded = true;
            App.AD = false;
            startActivity(intent);
            // Of the exits, only the back key also sets App.Question_Tag.
            App.Question_Tag = true;
        }
        return false;

    } private void commitTask() {

        // Sends the finished task's id and answer to userCommitTask.do, with App.result_tag as the
        // Authentication header. The reply decides what happens next: close the screen, refresh
        // the team total, or show the server's message.
        TLog.log("               进来了onResponse.getStatus().toString()");
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("taskId", id.trim());
        builder.add("answerResult", result.trim());
        // The answer type is a fixed literal, whatever kind of task was finished.
        builder.add("answerTypeStr", "ACCOMPLISH ");


        final Request request2 = new Request.Builder().url(App.URL + "/userCommitTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        com.squareup.okhttp.Callback callback = new com.squareup.okhttp.Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                OnResponse onResponse = gson.fromJson(response.body().string(), OnResponse.class);

                // The reply's status must be non-null, since equals is called on it. ALREADY_EXIST
                // means the server already has this completion, so the screen closes and the task
                // list reopens straight from the callback thread.
                if (onResponse.getStatus().equals("ALREADY_EXIST")) {
                    task_complete_Activity.this.finish();
                    Intent intent = new Intent(task_complete_Activity.this, Task_list_two_Actvity.class);
                    App.share = false;
                    App.shareTo = false;
                    App.shareAnswered = false;
                    App.shareSucceeded = true;
                    App.AD = false;
                    startActivity(intent);

                } else if (onResponse.getStatus().equals("OK")) {
                    // The team query started with the commit may have read the credits before it.
                    App.isCoorLastTask = true;
                    handler.sendEmptyMessage(1);

                } else {
                    // Any status other than the two above is shown to the user as a toast through
                    // handler code 12.
                    String message = onResponse.getMessage();

                    Message msg = new Message();
                    msg.what = 12;
                    msg.obj = message;
                    handler.sendMessage(msg);

                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A failed request is only logged; no message is sent, so the screen stays as it
                // is.
                TLog.log(request.body().toString() + "-----------------onFailure------------------");

            }
        };
        mOkHttpClient.newCall(request2).enqueue(callback);
    }

    /**
     * Asks getActivityTask.do for the current task of App.ActivityID. On an OK status it stores
     * the task's data in fields and App statics and sets one type flag, which the end button reads
     * on its next tap.
     */
    public void getQuestion() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("activityId", "" + App.ActivityID);

        final Request request = new Request.Builder().url(App.URL + "/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        com.squareup.okhttp.Callback callback = new com.squareup.okhttp.Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                on_task taskReply = gson.fromJson(response.body().string(), on_task.class);
                if (taskReply.getStatus().equals("OK")) {

                    // These two App statics are overwritten on every OK reply and are checked by
                    // the end button before the task-type flags.
                    App.coorLastTask = taskReply.getResult().isCoorLastTask();
                    App.routeLastTask = taskReply.getResult().isRouteLastTask();
                    TaskTY = taskReply.getResult().getTaskType();
                    taskResult = taskReply.getResult().getTaskResult();
                    // The id and credits are turned into strings by adding "", so a numeric id of
                    // 42 is stored as "42".
                    Taskid = taskReply.getResult().getId()+"";
                    taskCredits = taskReply.getResult().getCredits() + "";
                    // TaskTY must be non-null here. A type other than the three checked sets no
                    // flag, so the end button will fetch again.
                    if (TaskTY.equals("SIGN")) {
                        SIGN = true;

                    } else if (TaskTY.equals("ANSWER")) {
                        // For ANSWER and ACCOMPLISH tasks, App.shareTaskid is set to the fetched
                        // id; SIGN tasks leave it as it was.
                        App.shareTaskid = Taskid;
                        ANSWER = true;

                    } else if (TaskTY.equals("ACCOMPLISH")) {
                        ACCOMPLISH = true;
                        App.shareTaskid = Taskid;
                        App.taskResult = taskResult;
                        App.Taskid = Taskid;
                        // taskCredits is built from getCredits() + "", so parseInt turns it back into a
                        // number. For example, 10 becomes "10" and then 10.
                        App.credits = Integer.parseInt(taskCredits);
                        App.taskText = taskReply.getResult().getTaskText();
                        TLog.log(taskResult + "key---------------" + App.Taskid);
                    }

                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

        };
        //异步调用
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts App.ActivityID to getTeamDto.do and shows the team's credit total. It is called once
     * from onCreate and again through handler code 1 after a successful commit.
     */
    public void getTeam() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("activityId", "" + App.ActivityID);
        final Request request = new Request.Builder().url(App.URL + "/getTeamDto.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        com.squareup.okhttp.Callback callback = new com.squareup.okhttp.Callback() {
            private int size;

            @Override
            public void onResponse(Response response) throws IOException {
                // Any exception while reading or parsing the body, or from a null result, is
                // caught; then no message is sent and the label keeps its old text.
                try {
                    Gson gson = new Gson();
                    Team teamReply = gson.fromJson(response.body().string(), Team.class);

                    tcredits1 = teamReply.getResult().getCredits();

                    handler.sendEmptyMessage(5);

                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // Like the other failure callbacks, this only logs, and the team label is not
                // changed.
                TLog.log(request.body().toString() + "-----------------onFailure2------------------");
            }

        };
        //异步调用
        mOkHttpClient.newCall(request).enqueue(callback);
    }
}
