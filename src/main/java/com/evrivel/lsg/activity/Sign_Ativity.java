/*
 * Lets the user open the task list only after the server reports that its first listed activity
 * has begun. onCreate starts three asynchronous POSTs, each carrying App.result_tag as the
 * Authentication header, and onResume sends the team request again. Replies arrive on OkHttp
 * threads: getTeam hands its credits to the UI through handler code 5, getBYUser sets the started
 * flag that the get_list button reads, and gettask_on stores a point index in App. Handler code 15
 * starts a separate path that downloads the share image on a worker thread.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.Team;
import com.evrivel.lsg.entity.ac_get_net;
import com.evrivel.lsg.entity.on_task;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Sign_Ativity extends Activity {

    private boolean Tag_user = true;
    /**
     * Written on an OkHttp thread by the getBYUser reply and read by the button click on the UI
     * thread, so a click only sees true after a reply has set it.
     */
    private boolean started = false;
    private Button get_list;
    private TextView tv_text, team;
    /**
     * Holds the credits from the latest getTeam reply. It is written before code 5 is sent, so the
     * handler shows the new value.
     */
    private int tcredits1;
    private String EndTimeStr;

    private TextView share;


    /**
     * 生成带时间戳的交易标识
     */
    private String buildTransaction(final String orderPre) {
        // With "a" as the prefix the result is "a" followed by the current millisecond count. A
        // null prefix gives the digits alone.
        return (orderPre == null) ? String.valueOf(System.currentTimeMillis()) : orderPre + System.currentTimeMillis();

    }

    /**
     * Shared by getTeam and getCoordinateShareAndAd, so it must exist before either runs. onCreate
     * creates it before its own call to getTeam.
     */
    private OkHttpClient mOkHttpClient;


    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. handleMessage therefore runs on the UI thread, and that is why network
     * callbacks send codes here instead of touching views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 5) {
                team.setText("团队积分:" + tcredits1);
            }
            // Code 15 only starts the image download, which then runs on its own thread.
            if (msg.what == 15) {
                getShareImage();
            }
        }
    };

    protected void onResume() {
        super.onResume();
        TLog.log("onResume" + App.share + App.shareTo);
        // The share button changes only when App shows the share was both answered and successful.
        // In every other case it keeps its text and stays clickable.
        if (App.shareAnswered) {
            TLog.log("微信加粉2-------------------------------" + App.TaskCredit);
            if (App.shareSucceeded) {
                share.setText("已分享");
                share.setClickable(false);
            }
        }
        // Refreshes the team credits on every return to this screen. On the first showing this
        // runs after the call in onCreate, so two team requests are sent.
        getTeam();
    }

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
        setContentView(R.layout.activity_sign);

        // 微信分享
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        // Must come before getTeam below, which sends its request through this client.
        mOkHttpClient = new OkHttpClient();

        initDate();

        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        get_list = (Button) findViewById(R.id.get_list);
        // Uses the same back2 id as back, so the listener set on it below replaces the first one.
        // Both listeners call finish.
        LinearLayout back4 = (LinearLayout) findViewById(R.id.back2);
        tv_text = (TextView) findViewById(R.id.tv_text);
        team = (TextView) findViewById(R.id.team);
        share = (TextView) findViewById(R.id.share);

        // These three requests run in parallel, so their replies can arrive in any order.
        gettask_on();
        getTeam();
        // 当前时间
        getBYUser();
        back4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        get_list.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // started is filled in by the async getBYUser call. A click before that reply arrives
                // takes the "not started" branch.
                if (started) {
                    get_list.setBackgroundResource(R.drawable.login_bg);
                    Intent intent = new Intent(Sign_Ativity.this,
                            Task_list_two_Actvity.class);

                    startActivity(intent);
                    // Finishing this screen means that pressing back in the task list does not
                    // return here.
                    Sign_Ativity.this.finish();
                } else {
                    get_list.setBackgroundResource(R.drawable.activity_sign_bt_bg);

                    ToastUtil.T("活动未开始");
                    // Asks the server again, so a later click can pass once a reply sets started.
                    getBYUser();
                }

            }
        });
    }

    private void initDate() {

    }

    private IWXAPI api;
    /**
     * Written on the download thread by connectNet.
     */
    private Bitmap mBitmap;

    private Runnable connectNet = new Runnable() {

        public void run() {
            try {
                String imageUrl = App.URL + App.shareImgUrl;// 自定义或者从网络获取

                TLog.log(App.URL + App.shareImgUrl + "----------");
                // Runs on a worker thread from getShareImage, so the blocking download does not run
                // on the UI thread.
                byte[] data = getImage(imageUrl);
                if (data != null) {
                    TLog.log("下载成功");
                    // bitmap
                    mBitmap = BitmapFactory.decodeByteArray(data, 0,
                            data.length);
                    // Message 10 is sent only after mBitmap has been set.
                    handler.sendEmptyMessage(10);
                } else {
                    TLog.log("下载错误");
                }

            } catch (Exception e) {
                // Any exception, such as a bad URL or a timeout, is printed here, and mBitmap
                // keeps its previous value.
                e.printStackTrace();
            }
        }
    };

    /**
     * 获取微信分享图片
     */
    public void getShareImage() {
        TLog.log("开始下载");
        // Each call starts a new thread, so two quick calls download the image twice.
        new Thread(connectNet).start();
    }

    /**
     * 从输入流中读取全部数据，返回字节数组
     */
    public byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies the stream in chunks of up to 1024 bytes until read returns -1. An empty stream
        // gives an empty array.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        // Closes the caller's stream as well, so the caller must not read from it afterwards.
        inStream.close();
        return outStream.toByteArray();
    }

    public byte[] getImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only the connect time is limited, to 5000 ms. No read timeout is set here.
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        InputStream inStream = conn.getInputStream();
        TLog.log(conn.getResponseCode() + "------code");
        // Only a 200 reply is read. Any other code that gets this far returns null, and connectNet
        // logs that as a download error.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

            return readStream(inStream);
        }
        return null;
    }

    /*
     * 获取团队统计信息
     */
    public void getTeam() {
/*
*
参数: activityId(活动ID)
头信息:Authentication(登陆成功返回的验证)
*
* */
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // The activity id is sent as text taken from App.ActivityID. The server uses it to pick
        // the team.
        builder.add("activityId", App.ActivityID + "");

        Request request = new Request.Builder()
                .url(App.URL + "/getTeamDto.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        // enqueue returns at once, and the callback runs later on an OkHttp thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            int size;

            @Override
            public void onFailure(Request request, IOException e) {
                // A failure is only logged, so the team text keeps its previous value.
                TLog.log(request.body().toString() + "-----------------onFailure2------------------");

            }

            @Override
            public void onResponse(Response response) throws IOException {

                Gson gson = new Gson();
                String json = response.body().string();

                // The reply body is parsed into Team. Only its result's credits, name and route
                // name are used.
                Team teamReply = gson.fromJson(json, Team.class);
                // Only a reply with a result object changes anything. The fields are written on
                // the OkHttp thread before code 5 is posted.
                if (teamReply.getResult() != null) {
                    tcredits1 = teamReply.getResult().getCredits();
                    // The name and the route name are stored in App, where other screens can read
                    // them. Neither is shown on this screen.
                    App.TNAME = teamReply.getResult().getName();
                    App.routeName = teamReply.getResult().getRouteName();

                    handler.sendEmptyMessage(5);
                }
            }
        });


    }

    /**
     * 请求用户
     */
    public void getBYUser() {
        /*
		 * 地址:/getActivitysByUser.do
		 * 参数:
page 页码
pageSize  页条数
		 */
        OkHttpClient client = new OkHttpClient();

        FormEncodingBuilder builder = new FormEncodingBuilder();

        // Requests only the first page of ten activities, so only those can decide the start
        // state.
        builder.add("page", "1");
        builder.add("pageSize", "10");

        Request request = new Request.Builder()
                .url(App.URL + "/getActivitysByUser.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        // Each call builds a new client, so repeated button clicks send independent requests.
        client.newCall(request).enqueue(new Callback() {
            int size;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");

            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                String json = response.body().string();

                ac_get_net activity_get = gson.fromJson(json, ac_get_net.class);

                // The status must be exactly "OK", and the result list must hold at least one
                // entry.
                if (activity_get.getStatus().equals("OK") && !activity_get.getResult().isEmpty()) {
                    // Only the first activity in the list decides the start state. An empty list
                    // leaves started as it was.
                    String startTimeStr = activity_get.getResult().get(0)
                            .getStartTimeStr();
                    String sysCurrTimeStr = activity_get.getResult().get(0)
                            .getSysCurrTimeStr();

                    try {

                        SimpleDateFormat df = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        // Both strings must match "yyyy-MM-dd HH:mm:ss" after trimming. On a
                        // ParseException started keeps its value, so the activity still counts as not
                        // started.
                        Date stTime = df.parse(startTimeStr.trim());
                        Date aTime = df.parse(sysCurrTimeStr.trim());
                        Long startMillis = stTime.getTime();
                        long nowMillis = aTime.getTime();
                        TLog.log(stTime + "         " + aTime + " " + startMillis + "-------------" + nowMillis);
                        // Both times come from the same server reply, so the device clock does not
                        // matter. started becomes true when the start time is at or before the
                        // server's current time, and nothing here sets it back to false.
                        if (startMillis <= nowMillis) {
                            started = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }


    /*
     * 获取任务条，序号  getActivityTask
     */
    public void gettask_on() {
        // This also uses its own client. The reply only updates App.pointIndex when the status is "OK".
        OkHttpClient client = new OkHttpClient();

        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        // This is the same activity id that getTeam sends.
        builder.add("activityId", App.ActivityID + "");

        Request request = new Request.Builder()
                .url(App.URL + "/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");

            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                Gson gson = new Gson();
                on_task on_task = gson
                        .fromJson(json, on_task.class);
                // Any status other than "OK" leaves App.pointIndex as it was.
                if (on_task.getStatus().equals("OK")) {
                    int sortNumber = on_task.getResult()
                            .getCoordinatePointSortNumber();
                    TLog.log(sortNumber + "--------------------序号" + App.pointIndex);
                    // The server sort number starts at 1 and App.pointIndex starts at 0, so a sort number
                    // of 3 is stored as 2.
                    App.pointIndex = sortNumber - 1;
                }
            }
        });
    }

    /**
     * 跳过任务
     */
    public void getCoordinateShareAndAd() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.pointIndex + "---coordinatePointId");
        // Posts the constant id "1". App.pointIndex is only logged.
        builder.add("coordinatePointId", "1");

        Request request = new Request.Builder()
                .url(App.URL + "/getCoordinateShareAndAd.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag).build();
        // The reply is only logged. Nothing on this screen changes because of it.
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");

            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();

                TLog.log(json + "-----------------跳过任务------------------");

            }
        });
    }
}
