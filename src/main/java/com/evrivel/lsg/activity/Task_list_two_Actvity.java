package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.CoordSA;
import com.evrivel.lsg.entity.CoordiantePoint;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.entity.on_task;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalBitmap;

/**
 * 流程图页面
 */
public class Task_list_two_Actvity extends Activity {

    /**
     * Message 1 appends one inflated row per list entry here. The refresh button removes every row
     * before requesting the data again.
     */
    private LinearLayout taskContainer;
    private TextView time;
    private ImageView refresh;
    /**
     * Filled on an OkHttp thread by loadCoordinatePoints, which clears it and then appends the
     * server results in order. The handler and the per-row countdown threads read it by row index.
     */
    ArrayList<CoordiantePoint.ResultBean> list = new ArrayList<>();

    private OkHttpClient mOkHttpClient;
    private FinalBitmap bitmapLoader;//图片加载
    /**
     * Task type from the server; the code compares it with "SIGN", "ANSWER", "ACCOMPLISH" and
     * "SHARE". It stays null until gettask_on or gettaskNext stores a result, which is why
     * initView checks it for null.
     */
    private String TaskTY;
    private String taskResult;
    private String Taskid;
    private String taskCredits;
    private Bitmap mBitmap;
    private byte[] picByte;
    /**
     * 1-based position of the current point; row index i is the current row when i ==
     * coordinatePointSortNumber - 1. For example, a sort number of 3 unmasks row 2.
     */
    private int coordinatePointSortNumber;//任务的序号
    private int coordinatePointId;//坐标的序列ID
    private TextView title;
    private TextView titile;
    /**
     * A label and a button are added per bound row in row order, so index i here matches list
     * index i; message 16 reads taskButtons at coordinatePointSortNumber - 1.
     */
    ArrayList<TextView> timeLabels = new ArrayList<>();//保存文本信息，进行每个时间显示
    ArrayList<TextView> taskButtons = new ArrayList<>();//保存每个任务的按钮

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread; the network callbacks and worker threads post codes here instead of touching
     * views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                timeLabels.clear();
                // Rows are bound in list order, and initView also starts one countdown thread per
                // row.
                for (int i = 0; i < list.size(); i++) {
                    View view1 = LayoutInflater.from(Task_list_two_Actvity.this).inflate(
                            R.layout.item_activity_task, taskContainer, false);
                    initView(view1, i);
                    taskContainer.addView(view1);
                }
            }
            /**
             * 整体活动
             */
            if (msg.what == 2) {
                // Self-rescheduling ticker: it shows the remaining time, then after 1000 ms
                // subtracts a second from App.activityTimeLeft on the UI thread and posts message
                // 2 again. onDestroy removes the pending runnable, which ends the loop. Example:
                // 90061000 ms is shown as "1天 01:01:01".
                time.setText(""
                        + long2time(App.activityTimeLeft));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.activityTimeLeft -= 1000;
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                }, 1000);
            }
            /**
             * 文本倒计时
             */
            if (msg.what == 6) {
                // arg1 == -1 means the row in arg2 has reached its end; otherwise arg1 is the row
                // index, and the label is recomputed from that row's end time and the current
                // clock.
                int n = msg.arg1;
                if (n == -1) {
                    timeLabels.get(msg.arg2).setText("任务已经结束");
                } else {
                    SimpleDateFormat df = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    Date parse;
                    try {
                        // A ParseException here only logs, and the label keeps its previous text.
                        parse = df.parse(list.get(n).getEndTimeStr().trim());
                        Date now = new Date(System.currentTimeMillis());
                        long end = parse.getTime();
                        long sys = now.getTime();
                        // The difference becomes negative once the end time has passed, and
                        // long2time then formats negative fields.
                        long l = end - sys;
                        String s = long2time(l);
                        timeLabels.get(n).setText(s + "");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            /**
             * 没有权限，跳转签到页面
             */
            if (msg.what == 7) {
                // Sent by gettask_on on NO_PERMISSION: opens Sign_Ativity and closes this screen;
                // the toast uses this activity's context just after finish.
                Intent intent = new Intent(Task_list_two_Actvity.this, Sign_Ativity.class);
                startActivity(intent);
                finish();
                Toast.makeText(Task_list_two_Actvity.this, "活动未开始", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 8) {
                Toast.makeText(Task_list_two_Actvity.this, "未参加活动", Toast.LENGTH_SHORT).show();
            }
            /**
             * 下载分享图片
             */
            if (msg.what == 15) {
                // The download runs on a new thread started by getShareImage, because the image
                // request must not run on the UI thread.
                getShareImage();
            }
            /**
             * 保存图片
             */
            if (msg.what == 18) {
                new Thread(saveFileRunnable).start();
            }
            /**
             * 获取返回的错误请求
             */
            if (msg.what == 12) {
                // msg.obj carries the server's message text from commitShareTask.
                String s = (String) msg.obj;
                Toast.makeText(Task_list_two_Actvity.this, s, Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 20) {
                Toast.makeText(Task_list_two_Actvity.this, "未知错误", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 19) {
                Toast.makeText(Task_list_two_Actvity.this, "活动未开始", Toast.LENGTH_SHORT).show();
            }
            /**
             * 更新当前任务按钮并获取分享和广告信息
             */
            if (msg.what == 16) {
                // Runs after a task callback has set TaskTY and coordinatePointSortNumber. The
                // size check skips relabelling when no rows have been bound yet; initView relabels
                // at bind time for that case. SIGN tasks keep their original button text.
                if (!(TaskTY.equals("SIGN")) && (taskButtons.size() != 0)) {
                    taskButtons.get(coordinatePointSortNumber - 1).setText("继续活动");
                }
                // The rows may have been built before the task came: only the current point is unmasked.
                for (int r = 0; r < taskContainer.getChildCount(); r++) {
                    // Example: with sort number 2 and three rows, row 1's mask is hidden and rows
                    // 0 and 2 stay masked.
                    taskContainer.getChildAt(r).findViewById(R.id.transparency)
                            .setVisibility(r == coordinatePointSortNumber - 1 ? View.GONE : View.VISIBLE);
                }

                // Uses App.coordinatePointId, which the task callback stores before sending
                // message 16.
                getCoordinateShareAndAd();
            }
        }
    };


    /**
     * Set to false when a row button is tapped.
     */
    private boolean tag_even = true;
    /**
     * Cleared when the server reports ALREADY_EXIST, NO_PERMISSION or UNSUPPORTED. While it is
     * false, loadCoordinatePoints sends no request and initView leaves rows unbound.
     */
    private boolean Tag_user = true;

    /**
     * 毫秒数–>时分秒
     *
     * @param milliscond 时间戳
     */
    private String long2time(Long milliscond) {
        // Splits milliseconds by successive division and remainder into days, hours, minutes and
        // seconds; the day prefix appears only when days > 0. Example: 3725000 ms gives 3725 s,
        // which is 62 min 5 s, then 1 h 2 min, so the result is "01:02:05".
        String time = "";
        long second = milliscond / 1000;
        long minute = second / 60;
        second = second % 60;
        long hour = minute / 60;
        minute = minute % 60;
        long day = hour / 24;
        hour = hour % 24;
        if (day > 0)
            time = day + "天 ";
        time = time
                + String.format("%1$02d:%2$02d:%3$02d", hour, minute, second);
        return time;
    }

    /**
     * 获取当前任务的状态
     */
    public void gettask_on() {
        // POSTs activityId with the App.result_tag Authentication header to getActivityTask.do and
        // routes on the returned status. The callback runs on an OkHttp thread, so view work goes
        // through the handler, while activity starts and finish are called directly.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("activityId", App.ActivityID + "");
        final Request request = new Request.Builder()
                .url(App.URL + "/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed request is only logged; the screen keeps its current state.
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                TLog.log("进来1");
                Gson gson = new Gson();
                on_task on_task = gson.fromJson(json, on_task.class);
                // The status is checked before the try block below, so exceptions raised here are
                // not turned into the Sign_Ativity fallback.
                if (on_task.getStatus().equals("ALREADY_EXIST")) {
                    Tag_user = false;
                    Intent intent = new Intent(Task_list_two_Actvity.this, Task_end.class);
                    startActivity(intent);
                    finish();
                } else {
                    try {
                        // Hands off to Question_refresh_activity. The result values are passed
                        // both as extras and as App static fields.
                        if (on_task.getStatus().equals("ALREADY_ACCOMPLISH")) {
                            Intent intent = new Intent(Task_list_two_Actvity.this, Question_refresh_activity.class);
                            Bundle bd = new Bundle();
                            TLog.log(on_task.getResult().getTaskId() + "      Taskid_id            Question_id      "
                                    + on_task.getResult().getQuestionId());
                            App.Taskid_id = on_task.getResult().getTaskId() + "";
                            App.Question_id = on_task.getResult().getQuestionId();
                            bd.putString("taskId", on_task.getResult().getTaskId() + "");
                            bd.putString("questionId", on_task.getResult().getQuestionId() + "");
                            bd.putString("teamMembers", on_task.getResult().getTeamMembers() + " ");
                            bd.putString("answerMembers", on_task.getResult().getAnswerMembers() + " ");
                            bd.putString("answerOkCount", on_task.getResult().getAnswerOkCount() + " ");
                            bd.putBoolean("success", on_task.getResult().isSuccess());
                            App.taskResult = on_task.getResult().getTaskResult();
                            App.Taskid = on_task.getResult().getTaskId() + "";
                            App.credits = on_task.getResult().getCredits();
                            App.coorLastTask = on_task.getResult().isCoorLastTask();
                            App.isSucess = on_task.getResult().isSuccess();
                            intent.putExtras(bd);
                            startActivity(intent);
                            finish();
                        } else if (on_task.getStatus().equals("NO_PERMISSION")) {
                            Tag_user = false;
                            handler.sendEmptyMessage(7);
                        } else if (on_task.getStatus().equals("UNSUPPORTED")) {
                            Tag_user = false;
                            handler.sendEmptyMessage(8);
                        } else {
                            // Covers OK and any other unlisted status. When App.Question_Tag is
                            // set, the previous App.pointIndex is persisted as a string under
                            // App.taskbar before it is overwritten a few lines below, and the flag
                            // is then cleared.
                            if (App.Question_Tag) {
                                SharedPreferences sharedPreferences = App.context.getSharedPreferences(App.taskbar, Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.putString(App.taskbar, App.pointIndex + "");
                                edit.commit();
                                App.Question_Tag = false;
                            }
                            // Copies the task into fields and App statics.
                            // coordinatePointSortNumber must be stored before message 16 is sent,
                            // because the handler reads it to pick the current row.
                            TaskTY = on_task.getResult().getTaskType();
                            taskResult = on_task.getResult().getTaskResult();
                            Taskid = on_task.getResult().getId() + "";
                            taskCredits = on_task.getResult().getCredits() + "";
                            App.taskResult = on_task.getResult().getTaskResult();
                            App.Taskid = on_task.getResult().getTaskId() + "";
                            App.credits = on_task.getResult().getCredits();
                            App.coorLastTask = on_task.getResult().isCoorLastTask();
                            App.routeLastTask = on_task.getResult().isRouteLastTask();
                            App.taskText = on_task.getResult().getTaskText();
                            App.adText = on_task.getResult().getAdText();
                            App.adStayTime = on_task.getResult().getAdStayTime();
                            App.shareCredits = on_task.getResult().getShareCredits();
                            coordinatePointSortNumber = on_task.getResult().getCoordinatePointSortNumber();
                            App.coordinatePointId = on_task.getResult().getCoordinatePointId();

                            TLog.log(coordinatePointSortNumber + "--------------------序号" + App.pointIndex);
                            App.pointIndex = coordinatePointSortNumber;
                            handler.sendEmptyMessage(16);

                            // A share image URL triggers a download through message 15;
                            // getCoordinateShareAndAd may trigger another one afterwards.
                            if (on_task.getResult().getShareImgUrl() != null) {
                                App.shareImgUrl = on_task.getResult().getShareImgUrl();
                                handler.sendEmptyMessage(15);
                            }
                            App.taskText = on_task.getResult().getTaskText();
                            TLog.log(on_task.getResult().getTaskText() + "            ------------on_task.getResult().getShareImgUrl()---------");
                            // The URL is stored under the App.SHAREURL preferences file and key;
                            // the read-back value is only logged.
                            if (App.shareImgUrl != null && !App.shareImgUrl.isEmpty() && !(App.shareImgUrl == "")) {
                                /**进行二维码图片存储*/
                                SharedPreferences data = App.context.getSharedPreferences(App.SHAREURL, Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = data.edit();
                                edit.putString(App.SHAREURL, App.shareImgUrl + "");
                                edit.commit();
                                String no = data.getString(App.SHAREURL, "no");
                                TLog.log("缓存成功" + no);
                            }
                            // Stores the result's id, not its taskId, under App.SHAREID.
                            if (Taskid != null && !Taskid.isEmpty()) {
                                /**保存任务ID*/
                                SharedPreferences data = App.context.getSharedPreferences(App.SHAREID, Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = data.edit();
                                edit.putString(App.SHAREID, on_task.getResult().getId() + "");
                                edit.commit();
                            }
                            // SHARE tasks are submitted at once; commitShareTask calls gettask_on
                            // again on an OK reply, so consecutive share tasks are handled one
                            // after another.
                            if (TaskTY.equals("SHARE")) {
                                commitShareTask(Taskid);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the branches above, for example a missing result, ends
                        // this screen and opens Sign_Ativity.
                        finish();
                        Intent intent = new Intent(Task_list_two_Actvity.this, Sign_Ativity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * 每秒刷新第 i 个任务的倒计时
     */
    private void startRowCountdown(final int i) {
        // One thread per row. It loops about once a second until the row's seconds component turns
        // negative or the activity is destroyed. secondsLeft returns only the remainder within the
        // minute; Java division truncates toward zero, so that remainder goes negative soon after
        // the end time passes.
        Thread th = new Thread() {
            public void run() {
                super.run();
                Long second;
                second = secondsLeft(list.get(i).getEndTimeStr());
                while (second >= 0 && !isDestroyed()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    second = secondsLeft(list.get(i).getEndTimeStr());
                    Long hour = hoursLeft(list.get(i).getEndTimeStr());
                    Long minute = minutesLeft(list.get(i).getEndTimeStr());
                    // Treats the row as ended when the hour and minute components are zero and at
                    // most one second remains. In that case it sends arg1 -1 with the row in arg2;
                    // otherwise arg1 carries the row index.
                    if ((hour == 0) && minute == 0 && second <= 1) {
                        Message msg1 = new Message();
                        msg1.what = 6;
                        msg1.arg1 = -1;
                        msg1.arg2 = i;
                        handler.sendMessage(msg1);
                    } else {
                        Message msg1 = new Message();
                        msg1.what = 6;
                        msg1.arg1 = i;
                        handler.sendMessage(msg1);
                    }
                }
            }
        };
        th.start();
    }


    /**
     * 点击按钮后获取下一个任务
     */
    public void gettaskNext() {
        // Same request as gettask_on, but an OK reply navigates by task type instead of refreshing
        // the list. Each target receives "key" (taskResult), "id" (the result id) and "credits".
        // This callback has no try block around the result handling.
        FormEncodingBuilder builder4 = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder4.add("activityId", App.ActivityID + "");
        final Request request4 = new Request.Builder()
                .url(App.URL + "/getActivityTask.do")
                .post(builder4.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request4).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                TLog.log("进来1");
                Gson gson = new Gson();
                on_task on_task = gson.fromJson(json, on_task.class);
                // The copied fields match gettask_on, including message 16 and the share image
                // handling, so the list can update before navigation happens.
                if (on_task.getStatus().equals("OK")) {
                    TaskTY = on_task.getResult().getTaskType();
                    taskResult = on_task.getResult().getTaskResult();
                    Taskid = on_task.getResult().getId() + "";
                    taskCredits = on_task.getResult().getCredits() + "";
                    App.taskResult = on_task.getResult().getTaskResult();
                    App.Taskid = on_task.getResult().getTaskId() + "";
                    App.credits = on_task.getResult().getCredits();
                    App.coorLastTask = on_task.getResult().isCoorLastTask();
                    App.routeLastTask = on_task.getResult().isRouteLastTask();
                    App.taskText = on_task.getResult().getTaskText();
                    App.adText = on_task.getResult().getAdText();
                    App.adStayTime = on_task.getResult().getAdStayTime();
                    App.shareCredits = on_task.getResult().getShareCredits();
                    coordinatePointSortNumber = on_task.getResult().getCoordinatePointSortNumber();
                    App.coordinatePointId = on_task.getResult().getCoordinatePointId();

                    TLog.log(coordinatePointSortNumber + "--------------------序号" + App.pointIndex);
                    App.pointIndex = coordinatePointSortNumber;
                    handler.sendEmptyMessage(16);

                    if (on_task.getResult().getShareImgUrl() != null) {
                        App.shareImgUrl = on_task.getResult().getShareImgUrl();
                        handler.sendEmptyMessage(15);
                    }
                    App.taskText = on_task.getResult().getTaskText();
                    TLog.log(on_task.getResult().getTaskText() + "            ------------on_task.getResult().getShareImgUrl()---------");
                    if (App.shareImgUrl != null && !App.shareImgUrl.isEmpty() && !(App.shareImgUrl == "")) {
                        /**进行二维码图片存储*/
                        SharedPreferences data = App.context.getSharedPreferences(App.SHAREURL, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = data.edit();
                        edit.putString(App.SHAREURL, App.shareImgUrl + "");
                        edit.commit();
                        String no = data.getString(App.SHAREURL, "no");
                        TLog.log("缓存成功" + no);
                    }
                    if (Taskid != null && !Taskid.isEmpty()) {
                        /**保存任务ID*/
                        SharedPreferences data = App.context.getSharedPreferences(App.SHAREID, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = data.edit();
                        edit.putString(App.SHAREID, on_task.getResult().getId() + "");
                        edit.commit();
                    }
                    // A SIGN task opens CaptureActivity. Types other than SIGN, ANSWER and
                    // ACCOMPLISH start no screen, and this screen stays open.
                    if (TaskTY.equals("SIGN")) {
                        Intent intent = new Intent(Task_list_two_Actvity.this, CaptureActivity.class);
                        Bundle bd = new Bundle();
                        bd.putString("key", taskResult);
                        bd.putString("id", Taskid);
                        bd.putString("credits", taskCredits);
                        intent.putExtras(bd);
                        startActivity(intent);
                        finish();
                    } else if (TaskTY.equals("ANSWER")) {
                        // App.AD selects between ANSWER_activity and AD_ANSWER; both set
                        // App.shareTaskid and App.Taskid to the result id.
                        if (App.AD) {
                            Intent intent = new Intent(Task_list_two_Actvity.this, ANSWER_activity.class);
                            Bundle bd = new Bundle();
                            bd.putString("key", taskResult);
                            bd.putString("id", Taskid);
                            bd.putString("credits", taskCredits);
                            App.Taskid = Taskid;
                            TLog.log(Taskid + "----------ANSWER-------Taskid");
                            if (Taskid != null) {
                                SharedPreferences data = App.context.getSharedPreferences(App.SHAREID, Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = data.edit();
                                edit.putString(App.SHAREID, Taskid + "");
                                edit.commit();
                            }
                            App.shareTaskid = Taskid;
                            intent.putExtras(bd);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(Task_list_two_Actvity.this, AD_ANSWER.class);
                            Bundle bd = new Bundle();
                            bd.putString("key", taskResult);
                            bd.putString("id", Taskid);
                            bd.putString("credits", taskCredits);
                            App.shareTaskid = Taskid;
                            App.Taskid = Taskid;
                            intent.putExtras(bd);
                            startActivity(intent);
                            finish();
                        }
                    } else if (TaskTY.equals("ACCOMPLISH")) {
                        if (App.AD) {
                            Intent intent = new Intent(Task_list_two_Actvity.this, Task_activity.class);
                            Bundle bd = new Bundle();
                            bd.putString("key", taskResult);
                            bd.putString("id", Taskid);
                            TLog.log(Taskid + "----------ACCOMPLISH-------Taskid");
                            App.shareTaskid = Taskid;
                            bd.putString("credits", taskCredits);
                            App.taskResult = taskResult;
                            App.Taskid = Taskid;
                            // taskCredits was built by string concatenation from getCredits(), and
                            // here it is parsed back into an int for App.credits.
                            App.credits = Integer.parseInt(taskCredits);
                            TLog.log(taskResult + "key---------------" + Taskid);
                            intent.putExtras(bd);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(Task_list_two_Actvity.this, AD_ACCOMPLISH.class);
                            Bundle bd = new Bundle();
                            bd.putString("key", taskResult);
                            bd.putString("id", Taskid);
                            bd.putString("credits", taskCredits);
                            App.shareTaskid = Taskid;
                            App.taskResult = taskResult;
                            App.Taskid = Taskid;
                            App.credits = Integer.parseInt(taskCredits);
                            intent.putExtras(bd);
                            startActivity(intent);
                            finish();
                        }
                    }

                } else if (on_task.getStatus().equals("ALREADY_EXIST")) {
                    // ALREADY_EXIST goes to Task_end; every other non-OK status shows the "未知错误"
                    // toast through message 20.
                    Intent intent = new Intent(Task_list_two_Actvity.this, Task_end.class);
                    startActivity(intent);
                    finish();
                } else {
                    //服务器的错误
                    handler.sendEmptyMessage(20);
                }
            }
        });
    }


    /**
     * 填充内容中的数据
     *
     * @param itemView
     */
    private void initView(View itemView, final int i) {
        // When Tag_user is false, message 1 still adds the inflated row, but nothing is bound to
        // it.
        if (Tag_user) {
            final ImageButton transparency = (ImageButton) itemView.findViewById(R.id.transparency);
            TextView point = (TextView) itemView.findViewById(R.id.point);
            TextView endTimeLabel = (TextView) itemView.findViewById(R.id.endTimeStr);
            RelativeLayout rely = (RelativeLayout) itemView.findViewById(R.id.rely);
            final int n = i;
            // Tapping a row opens activity_introduction with that point's explain text and closes
            // this screen; n is captured so the listener keeps its row.
            rely.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Task_list_two_Actvity.this, activity_introduction.class);
                    intent.putExtra("explain", list.get(n).getExplain());
                    startActivity(intent);
                    finish();
                }
            });
            final TextView qd = (TextView) itemView.findViewById(R.id.qd);
            final RelativeLayout bg = (RelativeLayout) itemView.findViewById(R.id.bg_one);
            // Every row's button sends the same request, whichever row it belongs to; the server
            // decides the next task.
            qd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tag_even = false;
                    gettaskNext();
                }
            });
            // Labels the current row at bind time if the task is already known; message 16 covers
            // the case where the task arrives later. Exceptions here are ignored.
            try {
                if (TaskTY != null) {
                    if (TaskTY.equals("ACCOMPLISH") || TaskTY.equals("ANSWER")) {
                        TLog.log("=========================================--");
                        if (i == (coordinatePointSortNumber - 1)) {
                            qd.setText("继续活动");
                        }
                    }
                }
            }catch (Exception e){

            }
            point.setText(list.get(i).getName());
            endTimeLabel.setText(list.get(i).getEndTimeStr());
            // These are components of the remaining time, not totals, so the first label is
            // unpadded, such as "2:5:9". Message 6 replaces it within a second with the padded
            // long2time form.
            Long hour = hoursLeft(list.get(i).getEndTimeStr());
            Long minute = minutesLeft(list.get(i).getEndTimeStr());
            Long second = secondsLeft(list.get(i).getEndTimeStr());


            /**
             * 图片显示
             */
            bitmapLoader.display(bg, App.URL + list.get(i).getFlagImgUrl());


            // Appended in bind order so that timeLabels index i refers to this row in message 6.
            timeLabels.add(endTimeLabel);
            taskButtons.add(qd);
            // A negative seconds component means the end time has already passed.
            if (second < 0) {//当时间小于0
                endTimeLabel.setText("任务已经结束");
            } else {
                endTimeLabel.setText(hour + ":" + minute + ":" + second);
            }
            startRowCountdown(i);
            //读取缓存
            SharedPreferences sharedPreferences = App.context.getSharedPreferences(App.taskbar, Activity.MODE_PRIVATE);
            sharedPreferences.getString(App.taskbar, "0");
            TLog.log(App.URL + list.get(i).getFlagImgUrl() + " ======图片");

            TLog.log(coordinatePointSortNumber + "=--------coordinatePointSortNumber");
            // Only the current point's row has its overlay hidden; the others keep it at alpha 180
            // out of 255.
            if (i == (coordinatePointSortNumber - 1)) {
                transparency.setVisibility(View.GONE);
            } else {
                transparency.getBackground().setAlpha(180);
            }
        }
    }

    public int dip(int px) {
        // Multiplies by screen density and adds 0.5 before truncating to round. Example: dip(10)
        // at density 1.5 gives (int)15.5, which is 15.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (px * scale + 0.5f);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list_two);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // App.activityTimeLeft is the parsed end time minus App.sysCurrTimeStr, in
            // milliseconds. A parse failure leaves the previous value, which the ticker started
            // below then displays.
            long end = df.parse(App.endTime.trim()).getTime(); //获取结束时间（从1970年开始的毫秒数）
            App.activityTimeLeft = end - App.sysCurrTimeStr;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //找控件
        taskContainer = (LinearLayout) findViewById(R.id.main1);
        time = (TextView) findViewById(R.id.time);
        title = (TextView) findViewById(R.id.title_ac);
        refresh = (ImageView) findViewById(R.id.refresh);
        // Refresh clears the rows and sends both requests again; the toast appears before any
        // result arrives.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.T("刷新成功！");
                taskContainer.removeAllViews();
                gettask_on();
                loadCoordinatePoints();

            }
        });
        // The client and image loader exist before any request or row binding, and refresh clicks
        // can only be handled after onCreate returns.
        mOkHttpClient = new OkHttpClient();
        bitmapLoader = FinalBitmap.create(this);//图片加载
        /**
         *活动的整体时间
         */
        handler.sendEmptyMessage(2);

        LinearLayout back2 = (LinearLayout) findViewById(R.id.back2);
        back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without App.LOG_SUCCESS, nothing is loaded until the refresh button is tapped.
        if (App.LOG_SUCCESS) {
            gettask_on();
            loadCoordinatePoints();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(2);
            handler.removeMessages(6);
            // Passing null removes every pending message and posted runnable, including the
            // ticker's delayed runnable. The row threads stop on their own by checking
            // isDestroyed.
            handler.removeCallbacksAndMessages(null);
        }
        if (mBitmap != null) {
            // Frees the decoded share image held in mBitmap.
            mBitmap.recycle();
        }
        if (mOkHttpClient != null) {
            mOkHttpClient.clone();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * 初始化所有节点信息（并没有填充，在里面的View中填充
     */
    private void loadCoordinatePoints() {
        //请求参数
        if (Tag_user) {
            // POSTs activityId to getCoordiantePoint.do. The list is cleared whatever the status,
            // and only an OK reply refills it and posts message 1 to build rows.
            FormEncodingBuilder builder = new FormEncodingBuilder();
            TLog.log(App.ActivityID + "---ActivityID");
            builder.add("activityId", App.ActivityID + "");
            final Request request1 = new Request.Builder()
                    .url(App.URL + "/getCoordiantePoint.do")
                    .post(builder.build())
                    .addHeader("Authentication", App.result_tag)
                    .build();
            mOkHttpClient.newCall(request1).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    TLog.log(request.body().toString() + "-----------------onFailure------------------");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String json = response.body().string();
                    Gson gson = new Gson();
                    CoordiantePoint coordiantePoint = gson.fromJson(json, CoordiantePoint.class);
                    list.clear();
                    if (coordiantePoint.getStatus().equals("OK")) {
                        for (int i = 0; i < coordiantePoint.getResult().size(); i++) {
                            list.add(coordiantePoint.getResult().get(i));
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            });
        }

    }

    /**
     * 提交分享任务
     */
    private void commitShareTask(final String id) {
        //请求参数
        FormEncodingBuilder builder4 = new FormEncodingBuilder();
        // Sends the trimmed task id, a fixed answerResult and two answerTypeStr values; form
        // encoding keeps both entries in order. ALREADY_EXIST opens Task_end, OK reloads the
        // current task, and any other status shows the server's message through message 12.
        TLog.log(App.ActivityID + "---ActivityID");
        builder4.add("taskId", id.trim());
        builder4.add("answerResult", "123456");
        builder4.add("answerTypeStr", "SKIP");
        builder4.add("answerTypeStr", "ANSWER");
        final Request request4 = new Request.Builder()
                .url(App.URL + "/userCommitTask.do")
                .post(builder4.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request4).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                Gson gson = new Gson();
                OnResponse onResponse = gson.fromJson(json, OnResponse.class);
                if (onResponse.getStatus().equals("ALREADY_EXIST")) {
                    finish();
                    Intent intent1 = new Intent(Task_list_two_Actvity.this, Task_end.class);
                    startActivity(intent1);
                } else if (onResponse.getStatus().equals("OK")) {
                    gettask_on();
                } else {
                    String message = onResponse.getMessage();
                    Message msg = new Message();
                    msg.what = 12;
                    msg.obj = message;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 时分秒的获取方法
     */
    public Long hoursLeft(String endtime) {
        // Splits end-minus-now into day, hour, minute and second components and returns the hour
        // component, 0 to 23 before the end time. Example: 1 d 2 h 3 m 4 s left gives b =
        // 93784000, day 1, hour 26 - 24 = 2, so it returns 2. It returns null for a null or
        // unparseable end time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date end = new Date(System.currentTimeMillis());//得到的系统时间
        if (endtime != null) {
            Date data = null;
            try {
                data = df.parse(endtime);
                long b = data.getTime() - end.getTime();
                long day = b / 24 / 60 / 60 / 1000;//天
                long hour = b / 60 / 60 / 1000 - day * 24;//小时 　　
                long min = ((b / 60 / 1000) - day * 24 * 60 - hour * 60);//分钟
                long s = (b / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);//秒
                return hour;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 时分秒的获取方法
     */
    public Long day(String endtime) {
        // Computes the same components as hoursLeft and returns the hour component, not the day
        // count.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date end = new Date(System.currentTimeMillis());//得到的系统时间
        if (endtime != null) {
            Date data = null;
            try {
                data = df.parse(endtime);
                long b = data.getTime() - end.getTime();
                long day = b / 24 / 60 / 60 / 1000;//天
                long hour = b / 60 / 60 / 1000 - day * 24;//小时 　　
                long min = ((b / 60 / 1000) - day * 24 * 60 - hour * 60);//分钟
                long s = (b / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);//秒
                return hour;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 时分秒的获取方法
     */
    public Long minutesLeft(String endtime) {
        // Returns the minute component, 0 to 59 before the end time and zero or negative after it;
        // it returns null for a null or unparseable end time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date end = new Date(System.currentTimeMillis());//得到的系统时间
        if (endtime != null) {
            Date data = null;
            try {
                data = df.parse(endtime);
                long b = data.getTime() - end.getTime();
                long day = b / 24 / 60 / 60 / 1000;//天
                long hour = b / 60 / 60 / 1000 - day * 24;//小时 　　
                long min = ((b / 60 / 1000) - day * 24 * 60 - hour * 60);//分钟
                long s = (b / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);//秒
                return min;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 时分秒的获取方法
     */
    public Long secondsLeft(String endtime) {
        // Returns the seconds remainder within the minute, 0 to 59 before the end time and
        // negative shortly after it. It has no null check on endtime and returns null only when
        // parsing throws ParseException.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date end = new Date(System.currentTimeMillis());//得到的系统时间
        Date data;
        Long s1 = null;
        try {
            data = df.parse(endtime);
            long b = data.getTime() - end.getTime();
            long day = b / 24 / 60 / 60 / 1000;//天
            long hour = b / 60 / 60 / 1000 - day * 24;//小时 　　
            long min = ((b / 60 / 1000) - day * 24 * 60 - hour * 60);//分钟
            long s = (b / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);//秒
            s1 = s;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return s1;
    }


    /**
     * The same name is used for the external album copy and for the internal files copy.
     */
    private String mFileName = "test.jpg";
    /**
     * Evaluated once when the class loads, from the external storage directory.
     */
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/download_test/";

    public void getShareImage() {
        // Starts connectNet on its own thread; a download begins on every call, so repeated 15
        // messages download again.
        TLog.log("开始下载");
        new Thread(connectNet).start();
    }

    /**
     * 下载分享图片并存进应用内部文件
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Downloads with a 10 s read timeout, collects the body into picByte in 1 KB chunks,
            // decodes it and writes it to internal storage through sd. A non-200 reply writes
            // nothing.
            try {
                URL url = new URL(App.URL + App.shareImgUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream fis = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) != -1) {
                        bos.write(bytes, 0, length);
                    }
                    picByte = bos.toByteArray();
                    bos.close();
                    fis.close();
                    if (picByte != null) {
                        mBitmap = BitmapFactory.decodeByteArray(picByte, 0, picByte.length);
                    }
                    sd(mBitmap, mFileName);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable connectNet = new Runnable() {
        @Override
        public void run() {
            // getImage checks that a 200 body comes back, then getImageStream opens a second
            // connection to decode the bitmap. The decoded mBitmap is then written to the external
            // album on another thread.
            try {
                if (App.shareImgUrl != null && !App.shareImgUrl.isEmpty()) {
                    String filePath = App.URL + App.shareImgUrl;//要下载的图片
                    TLog.log(filePath+"----------1-------");
                    byte[] data = getImage(filePath);
                    if (data != null) {
                        mBitmap = BitmapFactory.decodeStream(getImageStream(filePath));
                        new Thread(saveFileRunnable).start();
                        TLog.log("下载成功");
                    } else {
                        TLog.log("下载错误");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Writes whatever mBitmap currently holds, so it must run after a decode has set
                // it.
                saveFile(mBitmap, mFileName);
                TLog.log("保存成功");
            } catch (IOException e) {
                TLog.log("保存失败");
                e.printStackTrace();
            }
        }
    };

    /**
     * 将bitmap 存进SD上的自定义文件夹
     *
     * @param bm
     * @param fileName
     * @throws IOException
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        // mkdir creates a single directory level under external storage. The file is overwritten
        // as a JPEG at quality 80, and write exceptions are ignored.
        File dirFile = new File(ALBUM_PATH);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(ALBUM_PATH + fileName);
        try {
            TLog.log("分享图片");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {

        }
    }

    /**
     * 将bitmap存进应用内部文件
     *
     * @param bitmap
     * @param fileName
     */
    public void sd(Bitmap bitmap, String fileName) {
        // If nothing exists at the name, mkdir creates an empty directory that delete then
        // removes; an existing file there is also deleted. openFileOutput then writes the file
        // privately under getFilesDir().
        File f = new File(getFilesDir(), fileName);
        if (!f.exists()) {
            f.mkdir();
        }
        f.delete();
        FileOutputStream fos = null;
        try {
            // Quality 100 is the highest JPEG quality; stream close errors are ignored in finally.
            fos = openFileOutput(fileName, Context.MODE_PRIVATE);
            // 将Bitmap压缩成JPEG编码，质量为100%存储
            //参数1：  压缩对象
            // 参数2： 压缩质量
            // 参数3：  压缩路径
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); //把位图的压缩信息写入到一个指定的输出流中
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                    TLog.log("存储成功———————————————————————————————————");
                } catch (IOException e) { /*ignore*/ }
            }
        }
    }

    /**
     * Uses a 5 s connect timeout. getInputStream is called before the status check, so
     * HttpURLConnection throws IOException for error statuses, while other non-200 codes return
     * null.
     */
    public byte[] getImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        InputStream inStream = conn.getInputStream();
        TLog.log(conn.getResponseCode() + "------code");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return readStream(inStream);
        }
        return null;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1, then closes both streams.
     */
    public byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * 获取图片的输入流
     */

    public InputStream getImageStream(String path) throws Exception {
        // Opens a fresh connection each call and returns the live stream on 200, or null for any
        // other code.
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        return null;
    }

    /**
     * 获取当前坐标点的分享和广告信息
     */
    public void getCoordinateShareAndAd() {
        // POSTs App.coordinatePointId to getCoordinateShareAndAd.do. On OK it overwrites the ad
        // and share values in App, persists the share URL under the "shareImage" preferences file,
        // and posts message 15 to download the image.
        FormEncodingBuilder builder5 = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder5.add("coordinatePointId", App.coordinatePointId + "");
        final Request request5 = new Request.Builder()
                .url(App.URL + "/getCoordinateShareAndAd.do")
                .post(builder5.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request5).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                Gson gson = new Gson();
                CoordSA shareAndAd = gson.fromJson(json, CoordSA.class);
                if (shareAndAd.getStatus().equals("OK")) {
                    App.adImgUrl = shareAndAd.getResult().getAdImgUrl();
                    App.adText = shareAndAd.getResult().getAdText();
                    App.adStayTime = shareAndAd.getResult().getAdStayTime();
                    App.shareCredits = shareAndAd.getResult().getShareCredits();
                    App.shareImgUrl = shareAndAd.getResult().getShareImgUrl();
                    SharedPreferences data = App.context.getSharedPreferences("shareImage", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = data.edit();
                    edit.putString("shareImgUrl", shareAndAd.getResult().getShareImgUrl());
                    edit.commit();
                    handler.sendEmptyMessage(15);
                }
            }
        });
    }

}
