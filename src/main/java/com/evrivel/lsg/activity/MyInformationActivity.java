/*
 * Shows the signed-in user's most recent activity. When App.result_tag is non-empty, onResume and
 * the refresh button post page 1 with page size 10 to the user-activities endpoint, sending the
 * tag as the Authentication header. The OkHttp callback parses the reply with Gson, records the
 * first result's id in App.ActivityID, and passes a list holding at most the last result to
 * Handler. Handler swaps that list in and rebuilds the adapter, which draws the status text and
 * the pay or ranking button from the team and activity status. The activity finishes in onPause.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.ac_get_net;
import com.evrivel.lsg.entity.activity_get;
import com.evrivel.lsg.util.TLog;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class MyInformationActivity extends Activity {
    /**
     * Created in onCreate and used by the adapter to load each row's background image from the
     * server.
     */
    private FinalBitmap bitmapLoader;
    private OkHttpClient mOkHttpClient;
    /**
     * Replaced as a whole on the main thread by message 2. The adapter reads this field directly,
     * so the rows always follow the current list.
     */
    ArrayList<ac_get_net.ResultBean> list = new ArrayList<ac_get_net.ResultBean>();
    ArrayList<activity_get.ResultBean> image = new ArrayList<activity_get.ResultBean>();
    private ListView listView;
    private ActivityListAdapter adapter;
    private LinearLayout back;
    /**
     * Runs on the main thread. A message of 2 carries the new list, which replaces list before the
     * adapter is rebuilt from it, and 4 means the server status was not OK.
     */
    Handler Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                TLog.log("进来了");
                // The cast holds because the only sender of message 2, the callback below, always
                // attaches an ArrayList of ResultBean.
                list = (ArrayList<ac_get_net.ResultBean>) msg.obj;
                // A new adapter is made for every reply, and getCount reads list, so an empty
                // reply shows no rows.
                adapter = new ActivityListAdapter(MyInformationActivity.this, list.size());
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            // For a status other than OK the reply is only logged and the rows on screen stay as
            // they were.
            if (msg.what == 4) {
                TLog.log("活动未开始或者没有参与活动");
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null) {
            mOkHttpClient.clone();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty tag means nobody has logged in, so no request is sent and the list stays empty.
        if (!App.result_tag.isEmpty()) {
            initDate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myactivity);
        mOkHttpClient = new OkHttpClient();
        bitmapLoader = FinalBitmap.create(this);
        list.clear();
        listView = (ListView) findViewById(R.id.lv);
        ImageView refresh = (ImageView) findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.result_tag.isEmpty()) {
                    // The toast appears as soon as the request is queued, before any reply
                    // arrives.
                    Toast.makeText(MyInformationActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
                    initDate();
                }
            }
        });
        onListener();

    }

    private void onListener() {
        back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyInformationActivity.this.finish();
            }
        });
    }

    /**
     * Called from onResume and refresh. Each call queues its own request, and the last message 2
     * to be handled decides what is shown.
     */
    private void initDate() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("page", "1");
        builder.add("pageSize", "10");
        Request request = new Request.Builder()
                .url(App.URL + "/getActivitysByUser.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.toString() + "-----------------onFailure------------------");
            }
            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                ac_get_net reply = gson.fromJson(response.body().string(), ac_get_net.class);
                if (reply.getStatus().equals("OK")) {
                    // ActivityID takes the first result's id while the row shows the last result.
                    // For example, results [A, B, C] set ActivityID to A's id and display C, and
                    // the two match only when there is a single result.
                    if (!reply.getResult().isEmpty()) {
                        App.ActivityID = reply.getResult().get(0).getId();
                    }
                    // Filled on the OkHttp thread and handed to the main thread with message 2, so
                    // the list shown is never changed here; it holds zero or one entries.
                    ArrayList<ac_get_net.ResultBean> rows = new ArrayList<ac_get_net.ResultBean>();
                    size = reply.getResult().size();
                    int i = reply.getResult().size();
                    // An empty result still sends message 2 with an empty list, which clears any
                    // row already shown.
                    if (i == 0) {

                    } else {
                        // only the last activity of the result is shown
                        ac_get_net.ResultBean result_bean = reply.getResult().get(i - 1);
                        TLog.log(result_bean.getTitle() + "      ---");
                        TLog.log(result_bean.getTeamStatus() + "      ---");
                        rows.add(result_bean);
                        i--;
                    }
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = rows;
                    Handler.sendMessage(msg);

                } else {
                    Message msg = new Message();
                    msg.what = 4;
                    Handler.sendMessage(msg);
                }
            }

        });

    }

    /**
     * The row count comes from list. getItem returns null and getItemId returns the position.
     */
    private class ActivityListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private Context context;


        public ActivityListAdapter(Context context, int size) {
            this.context = context;
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            TLog.log(i + "编号");
            final View inflate = View.inflate(context, R.layout.item_myinformation, null);
            TextView title = (TextView) inflate.findViewById(R.id.title);
            RelativeLayout bg = (RelativeLayout) inflate.findViewById(R.id.bg);
            Button cost = (Button) inflate.findViewById(R.id.Pay_cost);
            final TextView statusText = (TextView) inflate.findViewById(R.id.activityStatusType);
            TextView createdTimeStr = (TextView) inflate.findViewById(R.id.createdTimeStr);
            title.setText(list.get(0).getTitle());//设置标题
            final String activityStatus = list.get(0).getActivityStatusType();
            final String teamStatus = list.get(0).getTeamStatus();

            createdTimeStr.setText(list.get(0).getStartTimeStr() + "");
            TLog.log(teamStatus + "------------------");
            // A null team status shows "not joined" and hides the button. ALREADY_APPLY keeps the
            // button visible, while ALERADY_PAY and UNDERWAY hide it. Any other value leaves the
            // layout's own text and button.
            if (teamStatus == null) {
                statusText.setText("未参与");
                cost.setVisibility(View.GONE);
            } else if (teamStatus.equals("ALREADY_APPLY")) {
                statusText.setText("已报名 未缴费");
            } else if (teamStatus.equals("ALERADY_PAY")) {
                statusText.setText("已缴费");
                cost.setVisibility(View.GONE);
            } else if (teamStatus.equals("UNDERWAY")) {
                statusText.setText("进行中");
                cost.setVisibility(View.GONE);
            }
            // activityStatus is dereferenced only here, when a team status exists. It must be non-null
            // whenever teamStatus is non-null.
            if (teamStatus != null) {
                // An APPLY activity gets a pay button that opens Pay_cost_Activity with the image
                // URL and id. The button stays hidden if the team status above set it to GONE.
                if (activityStatus.equals("APPLY")) {
                    cost.setText("马上支付");
                    cost.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //马上支付
                            Intent intent = new Intent(MyInformationActivity.this, Pay_cost_Activity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("imageurl", App.URL + list.get(0).getImgUrl());
                            bundle.putString("id", list.get(0).getId() + "");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
                // ALREADY_ACCOMPLISH is not in the chain above, so the button stays visible. If
                // the activity status is also APPLY, this listener is set later and replaces the
                // pay listener.
                if (teamStatus.equals("ALREADY_ACCOMPLISH")) {
                    statusText.setText("已结束");
                    cost.setText("活动排名");
                    cost.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MyInformationActivity.this, activity_ranking_activity.class);
                            Bundle bundle = new Bundle();
                            TLog.log("用户id" + list.get(0).getId());
                            bundle.putString("id", list.get(0).getId() + "");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            }
            // The image URL uses the same App.URL prefix that is passed to the pay screen.
            bitmapLoader.display(bg, App.URL + list.get(0).getImgUrl());//设置图片
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every row gets a fixed height of 180 dp converted to pixels, and its width stays
            // WRAP_CONTENT.
            params.height = dip(180);
            inflate.setLayoutParams(params);
            return inflate;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, dip(3) at density
     * 1.5 gives 4.5 + 0.5 = 5.
     */
    public int dip(int dp) {
        /**
         * 获取屏幕密度
         */
        float screenDensity = getResources().getDisplayMetrics().density;
        return (int) (dp * screenDensity + 0.5f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen closes whenever another activity covers it, including the pay and ranking
        // screens, so the onResume request runs only when the screen first shows.
        finish();
    }
}
