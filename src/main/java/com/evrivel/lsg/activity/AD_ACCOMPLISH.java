/*
 * Shows a full-screen ad image for App.adStayTime seconds and then replaces itself with
 * Task_activity. A self-rescheduling handler message drives the countdown: each tick of what 1
 * updates the label, posts the next tick one second later and decrements the field. Tapping the
 * screen opens App.adText in a viewer and clears counting, which halts the ticks; when the user
 * comes back, onRestart does the navigation instead.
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
import com.evrivel.lsg.util.ToastUtil;

import net.tsz.afinal.FinalBitmap;

public class AD_ACCOMPLISH extends Activity {
	private FinalBitmap bitmapLoader;
	private ImageView advertisement;
	private TextView time;
	private int adStayTime;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// With adStayTime 3 the label reads 3s, 2s, 1s and the fourth tick, three seconds
				// in, lands here, so "0s" is never shown.
				if (adStayTime == 0){
					finish();
				Intent intent  = new Intent(AD_ACCOMPLISH.this,Task_activity.class);
				startActivity(intent);
				}
				else{
				time.setText(adStayTime + "s");
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// counting is cleared once the ad link has been opened, so the pending tick is
						// dropped and the countdown stops while the browser is in front.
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
		// The countdown is dropped here, so Task_activity opens once.
		handler.removeCallbacksAndMessages(null);
		finish();
		Intent intent = new Intent(AD_ACCOMPLISH.this,Task_activity.class);
		startActivity(intent);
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
						// Cleared only after startActivity returns; if no app can open the link,
						// the exception skips this line, a toast appears and the countdown goes
						// on.
						counting = false;
					}
				} catch (Exception e) {
					ToastUtil.T("系统错误！");
				}
			}

		});
		App.AD = true;
		time = (TextView) findViewById(R.id.time);
		time.setText(App.adStayTime + "s");
		adStayTime = App.adStayTime;
		bitmapLoader = FinalBitmap.create(this);
		advertisement = (ImageView) findViewById(R.id.advertisement);
		bitmapLoader.display(advertisement, App.URL + App.adImgUrl);
		// The first tick runs at once and rewrites the label with the same starting value before
		// any second has passed.
		handler.sendEmptyMessage(1);

	}
}
