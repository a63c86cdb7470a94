/*
 * Posts free-text feedback to feedback.do and closes the screen once the server answers OK. The
 * login code in App.result_tag goes out twice, as the form field loginAuthorizationCode and as the
 * Authentication header. The OkHttp callback runs off the main thread, so results pass through the
 * Handler: 1 shows success and finishes the screen, and 2 shows an error and keeps the text for
 * another try.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.util.TLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class Feedback extends Activity {
    private EditText text;
    private OkHttpClient mOkHttpClient;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null) {
            mOkHttpClient.clone();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOkHttpClient = new OkHttpClient();
        setContentView(R.layout.activity_feedback);
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text = (EditText) findViewById(R.id.text);
        Button post = (Button) findViewById(R.id.post);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // The text is trimmed but not checked, so an empty message is still posted.
        String s = text.getText() + "";
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        formBody.add("content", s.trim());
        // App.result_tag is filled in elsewhere after a successful login or bind; these two lines
        // send whatever value it holds.
        formBody.add("loginAuthorizationCode", App.result_tag);
        Request request = new Request.Builder().url(App.URL + "/feedback.do")
                .post(formBody.build()).addHeader("Authentication", App.result_tag).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure is only logged; the screen shows nothing and stays open.
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                OnResponse onResponse;
                try {
                    // Only a JsonSyntaxException from the parse is turned into null here.
                    onResponse = gson.fromJson(response.body().string(), OnResponse.class);
                } catch (JsonSyntaxException e) {
                    onResponse = null;
                }
                if (onResponse == null || onResponse.getStatus() == null) {
                    // A reply that is not JSON or has no status counts as a failed submit.
                    handler.sendEmptyMessage(2);
                } else if (onResponse.getStatus().equals("OK")) {//提交成功
                   handler.sendEmptyMessage(1);
                } else if (onResponse.getStatus().equals("FAILED")) {
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Created during activity construction, so the toasts and finish() run on the main thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Toast.makeText(Feedback.this, "提交成功", Toast.LENGTH_SHORT).show();
                Feedback.this.finish();
            }
            if (msg.what == 2) {
                Toast.makeText(Feedback.this, "提交出错", Toast.LENGTH_SHORT).show();
            }
        }

    };

}
