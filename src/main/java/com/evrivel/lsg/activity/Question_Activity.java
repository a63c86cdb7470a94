/*
 * Presents the question of an answer task and checks the typed answer on the device. onCreate
 * takes the right answer from the "key" extra, disables sending and calls getQuestion, which posts
 * the activity id with the login token. The OkHttp callback runs off the main thread, so it stores
 * the task and leaves the view update to handler. On send, the trimmed answer is compared with the
 * trimmed right answer. The question id is saved to preferences, the credits go into
 * App.questionCredits, and the task fields and the result open Question_refresh_activity.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.on_task;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The question of an ANSWER task: loads the current task, shows its text, takes the answer and
 * opens Question_refresh_activity with it (extra key holds the right answer).
 */
public class Question_Activity extends Activity {
    private OkHttpClient mOkHttpClient;
    private TextView question;
    private EditText answer;
    private Button send;
    /**
     * Comes from the caller's "key" extra, not from the server reply.
     */
    private String rightAnswer;
    /**
     * Written on the OkHttp thread before message 1 is sent and read on the main thread
     * afterwards.
     */
    private on_task.ResultBean task;

    /** 1 shows the loaded question; 2 toasts the server message in obj. */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Enabling send only after the task is set keeps the click handler from reading a null
            // task.
            if (msg.what == 1) {
                question.setText(task.getTaskText());
                send.setEnabled(true);
            }
            if (msg.what == 2) {
                ToastUtil.T((String) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        mOkHttpClient = new OkHttpClient();
        rightAnswer = getIntent().getStringExtra("key");
        question = (TextView) findViewById(R.id.question);
        answer = (EditText) findViewById(R.id.answer);
        send = (Button) findViewById(R.id.send);
        // Enabled once the question has arrived.
        send.setEnabled(false);
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both sides are trimmed, so stray spaces do not spoil a match, but equals is
                // exact, so case still counts: " Paris " matches "Paris", "paris" does not.
                String typedAnswer = answer.getText().toString().trim();
                if (typedAnswer.isEmpty()) {
                    ToastUtil.T("请输入答案");
                    return;
                }
                SharedPreferences preferences = App.context.getSharedPreferences("Question_id", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Question_id", "" + task.getQuestionId());
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                App.questionCredits = "" + task.getCredits();
                Intent intent = new Intent(Question_Activity.this, Question_refresh_activity.class);
                Bundle bd = new Bundle();
                // Numbers travel as strings by prefixing "", so a task id of 12 is sent as "12".
                bd.putString("taskId", "" + task.getTaskId());
                bd.putString("questionId", "" + task.getQuestionId());
                bd.putString("teamMembers", "" + task.getTeamMembers());
                bd.putString("answerMembers", "" + task.getAnswerMembers());
                bd.putString("answerOkCount", "" + task.getAnswerOkCount());
                bd.putString("tag", typedAnswer);
                // The answer is judged here, not by the server: typed "  42" against a key of "42
                // " gives true.
                bd.putBoolean("success", typedAnswer.equals(rightAnswer.trim()));
                intent.putExtras(bd);
                startActivity(intent);
                // Finishing means back from the result screen skips this question.
                finish();
            }
        });
        // Called after the views and listeners exist, since the reply can arrive any time after
        // the request is queued.
        getQuestion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null) {
            mOkHttpClient.clone();
        }
    }

    /** Loads the team's current task; its text is the question. */
    private void getQuestion() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("activityId", "" + App.ActivityID);
        // A form post holding only the activity id, with the token in the Authentication header;
        // the token is empty when there is no login.
        Request request = new Request.Builder().url(App.URL + "/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        // enqueue returns at once; onResponse and onFailure run on an OkHttp worker thread, which
        // is why views are only touched through handler.
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                TLog.log(json + "---------getActivityTask");
                on_task onResponse = new Gson().fromJson(json, on_task.class);
                // Any status other than "OK" sends the server message as what 2 to be toasted, and
                // send stays disabled.
                if (onResponse.getStatus().equals("OK")) {
                    task = onResponse.getResult();
                    handler.sendEmptyMessage(1);
                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = onResponse.getMessage();
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.toString() + "-----------------onFailure------------------");
            }
        });
    }
}
