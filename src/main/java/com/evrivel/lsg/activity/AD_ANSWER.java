/*
 * Shows a timed full-screen ad and then opens ANSWER_activity, passing along the task result and
 * id this screen was started with. The countdown runs through handler message 1: each tick shows
 * the seconds left, schedules the next tick a second later while counting is set, and decrements
 * the field; at zero it finishes and starts ANSWER_activity with the two values. Opening the ad
 * link stops the ticks, and onRestart navigates once the user returns.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;

import net.tsz.afinal.FinalBitmap;

public class AD_ANSWER extends Activity {
	private FinalBitmap bitmapLoader;
	private ImageView advertisement;
	private TextView time;
	private int adStayTime;
	private String taskResult, taskid;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// With App.adStayTime 5 the label counts 5s down to 1s, and the sixth tick, five
				// seconds after start, takes this branch.
				if (adStayTime == 0){
					finish();

				Intent intent = new Intent(AD_ANSWER.this,
						ANSWER_activity.class);
				TLog.log(taskResult + "           key    " + taskid + "----id");
				Bundle bd = new Bundle();

				// The same "key" and "id" names the incoming intent carried are reused, so
				// ANSWER_activity reads them the way onCreate reads them here.
				bd.putString("key", taskResult);
				bd.putString("id", taskid);
				intent.putExtras(bd);
				startActivity(intent);}
				else{
				time.setText(adStayTime + "s");
				// Ticks stop once counting is false, i.e. after the ad link is opened; onRestart then
				// takes over the navigation.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (counting) {
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}

					}
				}, 1000);
				adStayTime--;}
			}
		};

	};
	boolean counting = true;

	@Override
	protected void onRestart() {
		super.onRestart();
		// The countdown is dropped here, so ANSWER_activity opens once.
		handler.removeCallbacksAndMessages(null);
		Intent intent = new Intent(AD_ANSWER.this, ANSWER_activity.class);
		TLog.log(taskResult + "           key    " + taskid + "----id");
		Bundle bd = new Bundle();
		bd.putString("key", taskResult);
		bd.putString("id", taskid);
		intent.putExtras(bd);
		startActivity(intent);
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement);
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.r1);
		rootLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					if (App.adText != null) {
						Intent viewWebIntent = new Intent(
								android.content.Intent.ACTION_VIEW);
						Uri uri = Uri.parse(App.adText);
						viewWebIntent.setData(uri);
						startActivity(viewWebIntent);
						// Set only when the viewer started without throwing; a failed launch shows
						// a toast and the countdown keeps running.
						counting = false;
					}
				} catch (Exception e) {
					ToastUtil.T("系统错误！");
			}
			}
		});

		time = (TextView) findViewById(R.id.time);
		time.setText(App.adStayTime + "s");
		adStayTime = App.adStayTime;
		Intent intent = getIntent();
		// The launching intent must carry extras, since a null bundle throws on the next line; a
		// missing entry leaves taskResult or taskid null, and that null is forwarded as is.
		Bundle bd = intent.getExtras();

		taskResult = (String) bd.get("key");
		taskid = (String) bd.get("id");
		App.AD = true;
		bitmapLoader = FinalBitmap.create(this);
		advertisement = (ImageView) findViewById(R.id.advertisement);
		bitmapLoader.display(advertisement, App.URL + App.adImgUrl);
		handler.sendEmptyMessage(1);
	}

}
