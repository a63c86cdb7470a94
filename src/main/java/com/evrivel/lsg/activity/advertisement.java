/*
 * Shows an ad image loaded from App.URL plus App.adImgUrl with a seconds countdown that starts at
 * App.adStayTime, then moves on to Task_activity. The handler drives the countdown: each message 1
 * shows the remaining seconds, posts the next tick one second later and decrements adStayTime, and
 * at zero it finishes and starts Task_activity. Tapping the ad opens App.adText in a browser and
 * stops further ticks, and returning to the screen continues through onRestart.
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

public class advertisement extends Activity {
    private ImageView advertisement_2;
    private TextView time;
    boolean counting=true;
    private int adStayTime;
    /**加载网络图片的插件*/
    private FinalBitmap fb ;

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                // The zero check comes before the display, so a starting value of 3 shows 3s, 2s
                // and 1s on successive ticks and moves on at the fourth message, about three
                // seconds after onCreate.
                if(adStayTime==0){
                    finish();
                    Intent intent=new Intent(advertisement.this, Task_activity.class);
                    startActivity(intent);
                }else{
                    time.setText(adStayTime+"s");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once the ad has been opened in the browser, counting is false and the
                            // countdown stops posting ticks.
                            if(counting){
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }

                        }
                    }, 1000);
                    // Decremented after the text is set and the next tick is posted, so the label
                    // always shows the value from before this tick.
                    adStayTime--;
                }
            }
        }
    };
    /**
     * Coming back to this screen, for example from the browser opened by the ad, goes straight on
     * to Task_activity; the countdown is dropped, so it opens once.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        handler.removeCallbacksAndMessages(null);
        finish();

        Intent intent=new Intent(advertisement.this, Task_activity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement);

        RelativeLayout r1= (RelativeLayout) findViewById(R.id.r1);
        r1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 try{
                     if(App.adText!=null){
                         //跳转到系统浏览器显示
                         Intent intent1 = new Intent(Intent.ACTION_VIEW);
                         Uri uri = Uri.parse(App.adText);  //要跳转的网址
                         intent1.setData(uri);
                         startActivity(intent1);
                         // Cleared only after startActivity returns, so if parsing or launching
                         // throws, the toast is shown and the countdown keeps running.
                         counting=false;
                     }
                }catch(Exception e){
                    ToastUtil.T("系统错误！");
                }
            }
        });
        time= (TextView) findViewById(R.id.time);
        time.setText(App.adStayTime+"s");
        adStayTime = App.adStayTime;
        fb = FinalBitmap.create(this);
        advertisement_2= (ImageView)findViewById(R.id.advertisement);
        fb.display(advertisement_2, App.URL+App.adImgUrl);
        handler.sendEmptyMessage(1);
    }
}
