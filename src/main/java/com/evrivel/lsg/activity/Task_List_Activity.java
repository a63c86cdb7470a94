/*
 * Shows the checkpoints of the current activity (App.ActivityID) as a list of image rows with
 * countdowns, and sends the user from a row's button to the screen for the current task. onCreate
 * starts two async POSTs. getActivityTask.do stores the current task's type, result and id in
 * fields that the row button reads later. getCoordiantePoint.do fills list and posts message 1 to
 * the main-thread handler. Message 1 attaches a TaskAdapter and starts its ticker thread, which
 * posts message 4 every second to refresh a row's countdown. Each row bind posts message 2, which
 * drives the header countdown from App.Time.
 */
package com.evrivel.lsg.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.CoordiantePoint;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.entity.on_task;
import com.evrivel.lsg.util.TLog;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.Utils;

public class Task_List_Activity extends Activity {
    /**
     * Filled on OkHttp's callback thread in initDate and read on the main thread by the adapter;
     * message 1 is posted only after the last add, so the adapter first sees the full list.
     */
    ArrayList<CoordiantePoint.ResultBean> list = new ArrayList<CoordiantePoint.ResultBean>();
    ArrayList<RelativeLayout> itemLayouts = new ArrayList<RelativeLayout>();
    /**
     * Created during activity construction, so it runs on the main looper; message codes are 1
     * list ready, 2 header countdown tick, 3 full redraw while untouched, 4 per-second row
     * refresh.
     */
    Handler handler = new Handler() {
        // Assigned only by message 1; messages 3 and 4 dereference it, so they rely on message 1
        // having been handled first.
        private TaskAdapter taskAdapter;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The second argument goes to the constructor's pos, which it ignores; the row
                // count always comes from list.size() in getCount.
                taskAdapter = new TaskAdapter(Task_List_Activity.this, list.size());
                listView.setAdapter(taskAdapter);
                // tag_even is false from finger down through moves and true again on release, and
                // message 3 redraws only while it is true, so full redraws pause while the user
                // drags the list.
                listView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            tag_even = false;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            tag_even = true;
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            tag_even = false;
                        }

                        return false;// 不消耗事件
                    }
                });
                // Runs once per message 1, and initDate posts message 1 once per call, so one
                // ticker thread exists per loaded list.
                taskAdapter.start();

            }
            if (msg.what == 2) {
                // Each helper parses App.Time and reads the clock on its own, and each returns
                // only its own part of the remaining time.
                Long hour = hoursLeft(App.Time);
                Long minute = minutesLeft(App.Time);
                Long second = secondsLeft(App.Time);
                // secondsLeft goes negative only after the end is a whole second or more past:
                // diff = -1500 ms gives days 0, hour 0, min 0, s = -1, while diff = -500 ms
                // truncates to s = 0.
                if (second < 0) {
                    time.setVisibility(View.GONE);
                    title.setText("活动已经结束");
                } else {
                    time.setVisibility(View.VISIBLE);
                    // Parts are not zero-padded, so 1 h 5 min 7 s shows as "1:5:7"; whole days are
                    // left out because hoursLeft subtracts days * 24.
                    time.setText(hour + ":" + minute + ":" + second);
                    // Re-posts itself a second later, so the header keeps counting down until
                    // the countdown goes negative.
                    Message m = new Message();
                    m.what = 2;
                    handler.sendMessageDelayed(m, 1000);
                }
            }
            // While no touch or key has cleared tag_even, this redraws every row and re-arms
            // itself one second later; once tag_even is false when it fires, the chain stops.
            if (msg.what == 3) {
                if (tag_even) {
                    taskAdapter.notifyDataSetChanged();
                    Tag = false;
                    handler.sendEmptyMessageDelayed(3, 1000);
                }
            }
            // Sent once a second by the thread from TaskAdapter.start.
            if (msg.what == 4) {
                taskAdapter.updateTime();
            }
        }
    };
    private ListView listView;
    private TextView time;
    private TextView title;
    private FinalBitmap bitmapLoader;
    private TextView endtime;
    private TextView endtime1;
    private ScrollView scrollView;
    /**
     * True while no gesture is in progress; touch down or move, any key press and a qd click set
     * it false.
     */
    boolean tag_even = true;
    private boolean Tag = true;
    private boolean TagIamge = false;
    private String taskResult;
    private String TaskTY;
    private String Taskid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        // The callback only writes TaskTY, taskResult and Taskid, so it needs no views and can
        // start before setContentView's views are looked up.
        gettask_on();
        time = (TextView) findViewById(R.id.time);
        title = (TextView) findViewById(R.id.title_ac);
        // Message 1 from this call is queued on the main thread and so is handled only after
        // onCreate returns, by which time listView below is assigned.
        initDate();
        listView = (ListView) findViewById(R.id.lv);
        // Configured here, before any row is bound, because the adapter's getView calls
        // bitmapLoader.display for each row background.
        bitmapLoader = FinalBitmap.create(this);
        bitmapLoader.configDiskCachePath(Utils.getDiskCacheDir(this, "afinalCache").getAbsolutePath());
        bitmapLoader.configMemoryCacheSize(4);

        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Posts activityId with the Authentication header taken from App.result_tag; on success the
     * JSON becomes a CoordiantePoint whose results are appended to list before message 1 is
     * posted. On failure only a log line is written, so no adapter is attached and the list stays
     * empty.
     */
    private void initDate() {

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("activityId", "" + App.ActivityID);
        Request request = new Request.Builder()
                .url(App.URL + "/getCoordiantePoint.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                //   错误后执行
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                //   正常后执行
                Gson gson = new Gson();
                CoordiantePoint coordiantePoint = gson.fromJson(response.body().string(), CoordiantePoint.class);
                // Appends without clearing, so each call adds the server's points again; onCreate
                // calls this once.
                for (int i = 0; i < coordiantePoint.getResult().size(); i++) {
                    list.add(coordiantePoint.getResult().get(i));
                }
                // Logs the third point's end time only when at least three points came back.
                if (coordiantePoint.getResult().size() > 2) {
                    TLog.log(coordiantePoint.getResult().get(2).getEndTimeStr() + "------------------end");
                }
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);

            }

        });
    }

    /**
     * Posts App.ActivityID and keeps the current task for the qd button.
     */
    public void gettask_on() {

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("activityId", App.ActivityID + "");
        Request request = new Request.Builder()
                .url(App.URL + "/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                //   错误后执行
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                //   正常后执行
                on_task on_task = new Gson().fromJson(response.body().string(), on_task.class);
                TLog.log(on_task.getStatus() + "-----------------任务------------------");
                // With every task done the reply has no result, and the qd button opens nothing.
                if (on_task.getResult() != null) {
                    TaskTY = on_task.getResult().getTaskType();
                    taskResult = on_task.getResult().getTaskResult();
                    Taskid = on_task.getResult().getId() + "";
                }

            }

        });
    }

    /**
     * Posts the trimmed task id with a fixed answerResult, and adds answerTypeStr twice, first
     * "SKIP" and then "ANSWER", so the form carries both values under the same key. On status "OK"
     * it calls gettask_on so the fields the qd button reads move on to the next task.
     */
    private void Input(String id) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID + "---ActivityID");
        builder.add("taskId", id.trim());
        builder.add("answerResult", "123456");
        builder.add("answerTypeStr", "SKIP");
        builder.add("answerTypeStr", "ANSWER");
        Request request = new Request.Builder()
                .url(App.URL + "/userCommitTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                //   错误后执行
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                //   正常后执行

                Gson gson = new Gson();
                OnResponse onResponse = gson.fromJson(response.body().string(), OnResponse.class);
                TLog.log(onResponse.getStatus().toString() + "               onResponse.getStatus().toString()");
                if (onResponse.getStatus().equals("OK")) {
                    gettask_on();
                }
            }

        });
    }

    /**
     * dp转换px
     */
    public int dip(int dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fpixels = metrics.density * dipValue;
        return (int) (fpixels + 0.5f);
    }

    /**
     * Parses date as "yyyy-MM-dd HH:mm:ss" in the default time zone and returns the hour part of
     * the time left after whole days are removed, or null if parsing fails. For example, diff =
     * 93784000 ms gives days 1, hour 26 - 24 = 2.
     */
    public Long hoursLeft(String date) {
        Long hour = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date endDate = null;
        Date now = new Date(System.currentTimeMillis());
        try {
            endDate = df.parse(date);
            long diff = endDate.getTime() - now.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            // With diff = 7384000 ms (2 h 3 min 4 s ahead), days is 0 and hour is 2; min is 123 -
            // 120 = 3 and s is 7384 - 7200 - 180 = 4.
            hour = diff / (1000 * 60 * 60) - (days * 24);
            long min = diff / (1000 * 60) - (days * 24 * 60) - (hour * 60);
            long s = (diff / 1000 - days * 24 * 60 * 60 - hour * 60 * 60) - min * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return hour;
    }

    /**
     * Same split as hoursLeft, returning the minute part (0 to 59 while the end is ahead), or null
     * on a parse failure.
     */
    public Long minutesLeft(String date) {
        Long min = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date endDate = null;
        Date now = new Date(System.currentTimeMillis());
        try {
            endDate = df.parse(date);
            long diff = endDate.getTime() - now.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            long hour = diff / (1000 * 60 * 60) - (days * 24);
            min = diff / (1000 * 60) - (days * 24 * 60) - (hour * 60);
            long s = (diff / 1000 - days * 24 * 60 * 60 - hour * 60 * 60) - min * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return min;
    }

    /**
     * Same split again, returning the second part; integer division truncates toward zero, so this
     * turns negative only once diff reaches -1000 ms.
     */
    public Long secondsLeft(String date) {
        Long s = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date endDate = null;
        try {
            Date now = new Date(System.currentTimeMillis());
            endDate = df.parse(date);
            long diff = endDate.getTime() - now.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            long hour = diff / (1000 * 60 * 60) - (days * 24);
            long min = diff / (1000 * 60) - (days * 24 * 60) - (hour * 60);
            s = (diff / 1000 - days * 24 * 60 * 60 - hour * 60 * 60) - min * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * 这里需要复用，耗费内存
     */
    private View getView(int i) {
        View view = View.inflate(this, R.layout.item_activity_task, null);
        ImageButton transparency = (ImageButton) view.findViewById(R.id.transparency);
        TextView name = (TextView) view.findViewById(R.id.point);
        TextView time = (TextView) view.findViewById(R.id.endTimeStr);
        TextView qd = (TextView) view.findViewById(R.id.qd);
        qd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Task_List_Activity.this, Task_activity.class);
                startActivity(intent);
            }
        });
        RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.bg_one);


        name.setText(list.get(i).getName());
        time.setText(list.get(i).getEndTimeStr());
        Long hour = hoursLeft(list.get(i).getEndTimeStr());
        Long minute = minutesLeft(list.get(i).getEndTimeStr());
        Long second = secondsLeft(list.get(i).getEndTimeStr());
        time.setText(hour + ":" + minute + ":" + second);
        TLog.log(App.URL + list.get(i).getFlagImgUrl() + " ======圖片");

        if (i == 0) {
            transparency.setVisibility(View.GONE);
        } else {
            // For the other rows the overlay background's alpha is set to 230 of 255, so it covers
            // nearly all of the row image.
            transparency.getBackground().setAlpha(230);
        }
        // ViewPager.LayoutParams extends ViewGroup.LayoutParams, so only its width and height
        // apply here; the row is fixed at 180 dp tall.
        ViewPager.LayoutParams layout = new ViewPager.LayoutParams();
        layout.height = dip(180);
        view.setLayoutParams(layout);
        return view;
    }

    /**
     * Rows are read straight from the activity's list, and the ticker thread from start together
     * with updateTime keeps the visible countdown text current between full redraws.
     */
    private class TaskAdapter extends BaseAdapter {
        /**
         * Set true once a refreshed row's countdown is found negative; it is never reset to false.
         */
        public boolean en = false;
        private Context context;
        private final LayoutInflater mInflater;
        private Thread thread;

        public TaskAdapter(final Context context, int pos) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)


        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            TLog.log(i + "编号");

            View view1 = View.inflate(context, R.layout.item_activity_task, null);
            ImageButton transparency = (ImageButton) view1.findViewById(R.id.transparency);
            TextView name = (TextView) view1.findViewById(R.id.point);
            TextView time = (TextView) view1.findViewById(R.id.endTimeStr);
            TextView qd = (TextView) view1.findViewById(R.id.qd);
            RelativeLayout bg = (RelativeLayout) view1.findViewById(R.id.bg_one);

            qd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears tag_even so a running message 3 redraw chain stops.
                    tag_even = false;
                    // TaskTY, taskResult and Taskid are passed on as the "key" and "id" extras.
                    // Any other type, or none yet, does nothing.
                    if ("SIGN".equals(TaskTY)) {
                        // finish() after startActivity takes this list off the back stack, so
                        // leaving the task screen does not return here.
                        Intent intent = new Intent(Task_List_Activity.this, CaptureActivity.class);
                        Bundle bd = new Bundle();
                        bd.putString("key", taskResult);
                        bd.putString("id", Taskid);
                        intent.putExtras(bd);
                        startActivity(intent);
                        finish();
                    } else if ("ANSWER".equals(TaskTY)) {
                        Intent intent = new Intent(Task_List_Activity.this, ANSWER_activity.class);
                        Bundle bd = new Bundle();
                        bd.putString("key", taskResult);
                        bd.putString("id", Taskid);
                        TLog.log(taskResult + "key---------------" + Taskid);
                        intent.putExtras(bd);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            name.setText(list.get(i).getName());
            time.setText(list.get(i).getEndTimeStr());
            Long hour = hoursLeft(list.get(i).getEndTimeStr());
            Long minute = minutesLeft(list.get(i).getEndTimeStr());
            Long second = secondsLeft(list.get(i).getEndTimeStr());
            // FinalBitmap loads the flag image from App.URL plus the point's path into the row
            // background, using the caches set in onCreate.
            bitmapLoader.display(bg, App.URL + list.get(i).getFlagImgUrl());
            // A negative seconds part means the row's end time has passed, so the row shows
            // "任务已经结束" instead of the count.
            if (second < 0) {
                time.setText("任务已经结束");
            } else {
                time.setText(hour + ":" + minute + ":" + second);
            }

            TLog.log(App.URL + list.get(i).getFlagImgUrl() + " ======圖片");

            // Only the row at App.pointIndex is shown without the overlay.
            if (i == App.pointIndex) {
                transparency.setVisibility(View.GONE);
            } else {
                transparency.getBackground().setAlpha(230);
            }
            ViewPager.LayoutParams layout = new ViewPager.LayoutParams();
            layout.height = dip(180);
            view1.setLayoutParams(layout);
            // The header countdown always follows the row at App.Point, not the row being bound,
            // and every bind posts message 2 to show it at once.
            App.Time = list.get(App.Point).getEndTimeStr();
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
            return view1;
        }

        /**
         * Updates one row's text in place only if it is on screen; the child index is relative to
         * the first visible position, so with first visible 3, item 5 is child 2.
         */
        public void ud(int itemIndex) {
            int visibleFirstPosi = listView.getFirstVisiblePosition();
            int visibleLastPosi = listView.getLastVisiblePosition();
            if (itemIndex >= visibleFirstPosi && itemIndex <= visibleLastPosi) {
                TextView end = (TextView) listView.getChildAt(itemIndex - visibleFirstPosi).findViewById(R.id.endTimeStr);
                Long hour = hoursLeft(list.get(itemIndex).getEndTimeStr());
                Long minute = minutesLeft(list.get(itemIndex).getEndTimeStr());
                Long second = secondsLeft(list.get(itemIndex).getEndTimeStr());
                if (second < 0) {
                    en = true;
                }
                end.setText(hour + ":" + minute + ":" + second);
            }
        }

        /**
         * The loop walks the visible range, but flag lets only its first pass run. So only the
         * first visible row, at list index start, is refreshed: with rows 2 to 5 on screen, only
         * child 0 gets list item 2's countdown.
         */
        private void updateTime() {
            if (listView != null) {
                int start = listView.getFirstVisiblePosition();
                int flag = 0;
                for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
                    if (flag == 0) {
                        flag++;
                        TextView end = (TextView) listView.getChildAt(i - start).findViewById(R.id.endTimeStr);
                        Long hour = hoursLeft(list.get(start).getEndTimeStr());
                        Long minute = minutesLeft(list.get(start).getEndTimeStr());
                        Long second = secondsLeft(list.get(start).getEndTimeStr());
                        if (second < 0) {
                            en = true;
                        }
                        end.setText(hour + ":" + minute + ":" + second);
                    }
                }
            }
        }

        /**
         * Each call starts another thread that posts message 4 every second until the activity is
         * destroyed. Interrupts are logged and the loop goes on.
         */
        public void start() {
            thread = new Thread() {
                @Override
                public void run() {
                    // isDestroyed is the outer Activity's method (API 17 and above). Because sleep
                    // comes before the send, the first message 4 arrives one second after start.
                    while (!isDestroyed()) {
                        try {
                            sleep(1000);
                            Log.e("url", "uu");
                            handler.sendEmptyMessage(4);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
            thread.start();
        }

        public final class ViewHolder {
            public View view;
            public ImageView img;
            public TextView name;
            public TextView time;
            public TextView qd;

        }
    }

    /**
     * Deletes any existing name.jpg in the app's private files directory, then writes the bitmap
     * there as a JPEG at quality 100 through openFileOutput, which uses that same directory. A
     * missing file is ignored silently, and the stream is flushed and closed in finally, with the
     * success log written only when it was opened.
     */
    public void sd(Bitmap bitmap, String name) {
        File pictrue = new File(getFilesDir(), name + ".jpg");
        pictrue.delete();
        FileOutputStream fos = null;
        try {
            fos = openFileOutput(name + ".jpg", Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                    TLog.log("存储成功————————————————————————————————");
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Downloads and decodes the image on a new background thread, so neither the network call nor
     * sd's file write runs on the main thread; failures are only printed.
     */
    private void returnBitmap(final String url, final String name) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                URL fileUrl = null;
                try {
                    fileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    sd(bitmap, name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, Back included, stops a message 3 redraw chain; the event still goes to super,
        // so Back still finishes the activity.
        tag_even = false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells FinalBitmap to drop pending loads while the activity is not in the foreground.
        bitmapLoader.setExitTasksEarly(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loader's caches and drops the pending countdown messages when the activity
        // goes away.
        bitmapLoader.closeCache();
        handler.removeCallbacksAndMessages(null);
    }
}
