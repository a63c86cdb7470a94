/*
 * Lets a logged-in user view and edit a profile: avatar, nickname, username, sex, birthdate, ID
 * card type and number, and clothes group and size. onCreate looks up the views, picks an avatar
 * from several stored sources, wires the picker dialogs, starts an asynchronous profile fetch that
 * writes into the "user_information" preferences, and fills the form from those preferences. The
 * submit button checks the input, posts it to the server and writes the same values back into
 * "user_information". Network callbacks run off the UI thread and report back through the handler,
 * which shows toasts, closes the screen or draws the avatar.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.set_data;
import com.evrivel.lsg.entity.user_information;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.view.CircleImageView;
import com.evrivel.lsg.view.MyDialog;
import com.evrivel.lsg.view.TimePickerView;
import com.evrivel.lsg.view.WheelView;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import net.tsz.afinal.FinalBitmap;

public class Set_Data_Activity extends Activity {

    /**
     * Read from the "user" preferences at the end of onCreate, falling back to the literal
     * "result_tag"; sent as the Authentication header by Send, while getUser_2 uses App.result_tag
     * instead.
     */
    private String result_tag;
    /**
     * Image loader created in onCreate before showAvatar runs, because showAvatar, onResume,
     * fillFormFromPrefs and the handler all draw remote avatars through it.
     */
    private FinalBitmap fb;
    /**
     * Circular avatar view; several paths write to it in turn, so whichever runs last decides the
     * picture.
     */
    private CircleImageView ic2;
    /**
     * Shared by getUser_2 and Send; created in onCreate before either of them is called.
     */
    private OkHttpClient mOkHttpClient;
    private Button post;
    private TextView name;
    private TextView userAccount;
    /**
     * nan and nv are the indicator images for the two sex choices; after a choice exactly one of
     * them is visible.
     */
    private ImageView nan;
    private ImageView nv;
    private EditText nickname;
    private TextView username;
    private EditText cardNumbe2;
    private RelativeLayout by;
    private RelativeLayout id_sf;
    private RelativeLayout sizec;
    /**
     * sex_n and sex_v are the clickable sex labels; the selected one is drawn in orange and the
     * other in black.
     */
    private TextView birthdateStr,cardTypeStr,clothesSize,sex_n,sex_v;
    private LinearLayout back;
    /**
     * Login name from the "user" preferences; the default "username" marks it as missing, and
     * fillFormFromPrefs checks for that value.
     */
    private String loginUsername;
/**
 * Holds "MAN" or "WOMAN" once fillFormFromPrefs or a sex label click sets it, and is sent as
 * sexStr by Send; it stays empty if neither happens.
 */
private String sex=new String();

    /**
     * The array order must match the indices that clothes() passes to setSeletion, for example
     * "XL" is index 3.
     */
    private static final String[] CLOTHES_SIZES={"M","X","L","XL","XXL","XXXL"};

    /**
     * Order matches the group preselection in clothes(): 0 for the first entry, 1 for the second,
     * 2 for the third.
     */
    private static final String[] SIZE_GROUPS={"儿童","男","女"};

    /**
     * Index order 0 to 4 is the one cardType() preselects and the one fillFormFromPrefs maps the
     * server codes onto.
     */
    private static final String[] card={"中国大陆身份证","中国香港身份证","中国台湾身份证","护照","其他"};
    /**
     * Built during field initialisation, which happens on the main thread, so its messages and
     * posted runnables run on the UI thread even when they are sent from OkHttp callbacks.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 comes from Send when the server answers status "OK": a toast is shown and
            // the screen closes.
            if (msg.what==1){
                Toast.makeText(Set_Data_Activity.this, "修改成功！", Toast.LENGTH_SHORT).show();
                finish();
            }
            // Message 2 comes from Send for any other status; the screen stays open so the user
            // can try again.
            if (msg.what==2){
                Toast.makeText(Set_Data_Activity.this, "系统异常请稍后再试！", Toast.LENGTH_SHORT).show();
            }
            // Resets the avatar to the bundled default drawable.
            if (msg.what==10){
                ic2.setImageResource(R.drawable.on);
            }
            // Message 3 carries the avatar path from getUser_2. That path was built with ""+value,
            // so a missing path arrives as the text "null" and gets the default image.
            if (msg.what==3){
                TLog.log("--------------------回来");
                String url=(String) msg.obj;
                if (url.equals("null")) {
                    ic2.setImageResource(R.drawable.on);
                } else {
                    // The server sends a relative path, so the base App.URL is put in front of it.
                    fb.display(ic2,App.URL+url);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient!=null)
        {
            mOkHttpClient.clone();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Local avatar uri. The default "uri" means none was ever stored, and a stored "null"
        // means it was set to nothing.
        String uri=App.context.getSharedPreferences("uri", Context.MODE_PRIVATE).getString("uri","uri");
        // The avatar is redrawn on every resume, but only when there is a token and the login flag
        // is set.
        if(!App.result_tag.isEmpty()&&App.LOG_SUCCESS){
            // Starts with the placeholder so a slow or failing remote load still shows an image.
            ic2.setImageResource(R.drawable.on);
            // Order of precedence: App.HeadimgurL, then the server headImgUrl from
            // "user_information", then the local uri, then the stored Headimgurl, then the
            // default. Unlike showAvatar, this path removes nothing from preferences.
            if (App.HeadimgurL!=null){
                fb.display(ic2, App.HeadimgurL);
            }else {
                SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
                String Headimgurl = sp.getString("Headimgurl", "Headimgurl");
                loginUsername=sp.getString("username","username");
                SharedPreferences sp2 = getSharedPreferences("user_information", Context.MODE_PRIVATE);
                String serverHeadImgUrl = sp2.getString("headImgUrl", "headImgUrl");
                TLog.log(serverHeadImgUrl+"------------ur");
                // Three values mean no server image: the default key name, an empty string, and
                // "null", which getUser_2 stores when the server returned no path.
                if (!serverHeadImgUrl.equals("headImgUrl") &&!serverHeadImgUrl.isEmpty()&& !serverHeadImgUrl.equals("null")) {

                    fb.display(ic2, App.URL+serverHeadImgUrl);
                } else {
                    if (!uri.equals("uri")){
                        if (uri.equals("null")) {
                            ic2.setImageResource(R.drawable.on);
                        } else {
                            try {
                                // Decodes a scaled-down and recompressed copy of the local image
                                // instead of loading it at full size.
                                Bitmap bitmap = getBitmapFormUri(this, Uri.parse(uri));
                                ic2.setImageBitmap(bitmap);

                            } catch (NumberFormatException e) {
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        if (!Headimgurl.equals("Headimgurl")) {
                            fb.display(ic2, Headimgurl);
                        } else {
                            ic2.setImageResource(R.drawable.on);
                        }
                    }
                }
              }
        }
    }

    /**
     * Fetches the profile and mirrors every field into the "user_information" preferences that
     * fillFormFromPrefs and the avatar code read. Runs asynchronously, so the screen is first filled from
     * the previously stored values.
     */
    public void getUser_2(){
        TLog.log("开始获取用户资料");
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // The request body is an empty form; the user is identified only by the Authentication
        // header.
        Request request = new Request.Builder()
                .url(App.URL+"/getUser.do")
                .post(builder.build())
                .addHeader("Authentication",App.result_tag)
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, so all preference and view work
        // below is posted to the handler.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failure is only logged; the values from the last successful fetch stay on
                // screen.
                TLog.log(request.body().toString()+"-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Gson g = new Gson();
                    // A body that is not valid JSON, or a response without a result object, throws
                    // here, and the catch below handles it.
                    final user_information user= g.fromJson(response.body().string(), user_information.class);
                    TLog.log(user.getResult().getNickname() + "-----------------获取资料onResponse------------------" + "user_information");
                    final Message msg = new Message();
                    msg.what = 1;
                    msg.obj = user.getResult().getUsername();
                    TLog.log(user.getResult().getNickname()+"----------------打印信息");
                    // Only status "OK" updates the stored profile; any other status leaves it as
                    // it was.
                    if (user.getStatus().equals("OK")) {
                        // Runs on the UI thread, so writing the preferences and sending message 3
                        // happen in order with other handler work.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sp2=getSharedPreferences("user_information",MODE_PRIVATE);
                                SharedPreferences.Editor edit = sp2.edit();
                                edit.putString("userAccount",user.getResult().getUserAccount());
                                // The ""+ prefix turns a null field into the text "null", which
                                // every reader in this class treats as absent.
                                edit.putString("headImgUrl",""+user.getResult().getHeadImgUrl());
                                edit.putString("nickname",""+user.getResult().getNickname());
                                edit.putString("username",""+user.getResult().getUsername());
                                // The editor has not been committed yet, so this read returns the
                                // previously stored nickname, not the one just put.
                                String nickname=sp2.getString("nickname","");
                                edit.putString("sex",""+user.getResult().getSex());
                                edit.putString("birthdateStr",""+user.getResult().getBirthdateStr());
                                edit.putString("cardType",""+user.getResult().getCardType());
                                edit.putString("cardNumber",""+user.getResult().getCardNumber());
                                edit.putString("clothesSize",""+user.getResult().getClothesSize());
                                // commit writes synchronously, so the new values are on disk
                                // before message 3 is handled.
                                edit.commit();
                                TLog.log("----------------------"+user.getResult().getHeadImgUrl());
                                // Sends the avatar path as message 3 unless it is empty or equals
                                // the default key name; a null path arrives as "null", and the
                                // handler shows the default for it.
                                if (!(""+user.getResult().getHeadImgUrl()).equals("headImgUrl") &&!(""+user.getResult().getHeadImgUrl()).isEmpty()&& ""+user.getResult().getHeadImgUrl()!=null) {
                                    Message msg=new Message();
                                    msg.what=3;
                                    msg.obj=""+user.getResult().getHeadImgUrl();
                                    // The message is queued behind the runnable now running and is
                                    // handled after it returns.
                                    handler.sendMessage(msg);
                                }
                                SharedPreferences sp4 = getSharedPreferences("weixin", Context.MODE_PRIVATE);
                                String weixinUsername = sp4.getString("username", "");
                                if(!nickname.isEmpty()&&!nickname.trim().equals("null")){
                                    TLog.log( nickname + "----------------打印信息2");
                                }else {
                                    if (!weixinUsername.isEmpty()) {
                                    }
                                }

                            }
                        });
                    }
                } catch(Exception e){
                    // Any failure while parsing or reading the response clears the global login
                    // flag, which onResume, onCreate and the submit button check before they do
                    // anything.
                    App.LOG_SUCCESS=false;
                }
            }
        });
    }
    /**
     * Same avatar precedence as onResume. When a server image or a local image wins, the stored
     * Headimgurl is removed so fillFormFromPrefs does not paint over it afterwards.
     */
    private void showAvatar() {
        TLog.log(App.result_tag + "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        String uri = App.context.getSharedPreferences("uri", Context.MODE_PRIVATE).getString("uri", "uri");
        // Only the login flag is checked here, not the token as in onResume.
        if (App.LOG_SUCCESS) {
            ic2.setImageResource(R.drawable.on);
            SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
            String Headimgurl = sp.getString("Headimgurl", "Headimgurl");
            // loginUsername is only set here under LOG_SUCCESS; fillFormFromPrefs relies on it and is only
            // called under the same flag.
            loginUsername = sp.getString("username", "username");
            SharedPreferences sp2 = getSharedPreferences("user_information", Context.MODE_PRIVATE);
            String serverHeadImgUrl = sp2.getString("headImgUrl", "headImgUrl");
            TLog.log(serverHeadImgUrl + "------------ur");
            if (!serverHeadImgUrl.equals("headImgUrl") && !serverHeadImgUrl.isEmpty() && !serverHeadImgUrl.equals("null")) {
                SharedPreferences.Editor edit = sp.edit();
                edit.remove("Headimgurl");
                edit.commit();
                // Server avatar paths are relative to App.URL, the same as in the handler.
                fb.display(ic2, App.URL+serverHeadImgUrl);
            } else {
                if(!uri.equals("uri")) {
                    if (uri.equals("null")) {
                        ic2.setImageResource(R.drawable.on);
                    } else {
                        try {
                            // Headimgurl is removed before decoding, so it is gone even if the
                            // local image then fails to load.
                            SharedPreferences.Editor edit = sp.edit();
                            edit.remove("Headimgurl");
                            edit.commit();
                            Bitmap bitmap = getBitmapFormUri(this, Uri.parse(uri));
                            ic2.setImageBitmap(bitmap);
                        } catch (NumberFormatException e) {
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    if (!Headimgurl.equals("Headimgurl")) {
                        fb.display(ic2, Headimgurl);
                    } else {
                        ic2.setImageResource(R.drawable.on);
                    }
                }
            }
        }

        getSharedPreferences("user_information", Context.MODE_PRIVATE).getString("sex", "");

    }


    public Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException,
            IOException {
        // This first stream is used only to read the image size; decoding uses it up, so a second
        // stream is opened further down.
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are filled
        // in.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;// optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // The decoder reports -1 for the size when it cannot read the image header, and then null
        // is returned without a second decode.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        // 图片分辨率以480x800为标准
        float hh = 800f;// 这里设置高度为800f
        float ww = 480f;// 这里设置宽度为480f
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;// be=1表示不缩放
        // For example 3000x2000 gives be = (int)(3000 / 480) = 6, and 1200x1600 gives (int)(1600 /
        // 800) = 2. A square image is scaled by its width, like a wide one.
        if (originalWidth >= originalHeight && originalWidth > ww) {// 如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        // A branch is taken only when the dimension is above 480 or 800, which gives at least 1,
        // so this keeps inSampleSize positive in all cases.
        if (be <= 0)
            be = 1;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The platform decoder rounds inSampleSize down to a power of two, so be = 6 decodes a
        // 3000x2000 image at 1/4 scale, which is 750x500.
        bitmapOptions.inSampleSize = be;// 设置缩放比例
        bitmapOptions.inDither = true;// optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        // Reopened because the first stream was consumed and closed by the bounds pass.
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        // Size reduction comes from sampling, and this call then lowers the JPEG quality until the
        // file is small enough.
        return compressImage(bitmap);// 再进行质量压缩
    }

    /**
     * Encodes the bitmap as JPEG and then decodes the bytes back, so the returned bitmap has the
     * same dimensions but carries the compression artifacts.
     */
    public Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;

        // Integer division in kilobytes: 103,423 bytes gives 100 and stops the loop, while 103,424
        // bytes gives 101 and compresses again.
        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩

            baos.reset();// 重置baos即清空baos

            // The first pass inside the loop repeats quality 100, so the qualities tried are 100,
            // 100, 90, 80 and so on.
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中

            options -= 10;// 每次都减少10
        }
        // The final bytes are decoded back into a Bitmap, which is what the caller receives.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        return bitmap;
    }
    /**
     * Decodes a file path directly at full size; it returns null if the file cannot be opened,
     * because the IOException is caught, or if the content is not a decodable image.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap=null;
        try {
            FileInputStream fis = new FileInputStream(url);
             bitmap = BitmapFactory.decodeStream(fis); ///把流转化为Bitmap图片
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Views are looked up before showAvatar and fillFormFromPrefs run, since both write to them. getUser_2 is
     * started before fillFormFromPrefs, but its result arrives later, so fillFormFromPrefs shows the stored values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_data);
        // Must exist before showAvatar and getUser_2, which use it.
        mOkHttpClient=new OkHttpClient();
        // Its lookups go into locals only; the fields are assigned below.
        initView();

        ic2= (CircleImageView) findViewById(R.id.iv2);
        ic2.setImageResource(R.drawable.on);
        // Created after the view lookups and before showAvatar, which calls fb.display.
        fb = FinalBitmap.create(this);
        birthdateStr= (TextView) findViewById(R.id.birthdateStr);
        cardTypeStr= (TextView) findViewById(R.id.cardTypeStr);
        clothesSize= (TextView) findViewById(R.id.clothesSize);
        username= (EditText) findViewById(R.id.username);
        nickname= (EditText) findViewById(R.id.nickname);
        by= (RelativeLayout) findViewById(R.id.bi);
        sizec= (RelativeLayout) findViewById(R.id.size);
        id_sf= (RelativeLayout) findViewById(R.id.id_sf);
        cardNumbe2= (EditText) findViewById(R.id.cardNumbe);
        sex_n= (TextView) findViewById(R.id.sexStr_nan);
        sex_v= (TextView) findViewById(R.id.sexStr_nv);
        nan= (ImageView) findViewById(R.id.nan);
        nv= (ImageView) findViewById(R.id.nv);
        userAccount= (TextView) findViewById(R.id.userAccount);
        name= (TextView) findViewById(R.id.name);
        back= (LinearLayout) findViewById(R.id.back2);
        // The male indicator starts hidden; fillFormFromPrefs or a label click makes one indicator
        // visible.
        nan.setVisibility(View.INVISIBLE);
        showAvatar();
        initBirthdatePicker();
        clothes();
        cardType();
        // Only starts the request; the response later updates the preferences and can redraw the
        // avatar through message 3.
        getUser_2();

        // The same gate as onResume: the form is filled only when a token exists and the login
        // flag is set.
        if (!App.result_tag.isEmpty()&&App.LOG_SUCCESS){
            fillFormFromPrefs();
        }

        // post must be assigned before initListener, which sets its click listener.
        post= (Button) findViewById(R.id.send);
        initListener();

        //获取确信信息
        SharedPreferences sp=getSharedPreferences("user",MODE_PRIVATE);
        // Read after the listeners are set, but clicks only arrive after onCreate returns, so Send
        // always sees this value.
        result_tag=sp.getString("result_tag","result_tag");
    }

    /**
     * Copies the stored profile into the views. A field is skipped when its stored value is empty
     * or the text "null", so the layout default stays.
     */
    private void fillFormFromPrefs() {
        SharedPreferences sp=getSharedPreferences("user_information",MODE_PRIVATE);
        String userAccountT=sp.getString("userAccount","");
        String nicknameT=sp.getString("nickname","");
        String usernameT=sp.getString("username","");
        String sexT=sp.getString("sex","");
        String birthdateStrT=sp.getString("birthdateStr","");
        String cardTypeT=sp.getString("cardType","");
        String cardNumberT=sp.getString("cardNumber","");
        String clothesSizeT=sp.getString("clothesSize","");
        TLog.log(nicknameT+"---------------名字");
        if (!userAccountT.isEmpty()){
            userAccount.setText(userAccountT);
        }
        // When there is no nickname, the header shows the login name instead, unless that name is
        // empty or the default "username".
        if (!nicknameT.isEmpty()&&!nicknameT.equals("null")){
            name.setText("昵称:"+nicknameT);
            nickname.setText(""+nicknameT);
        }else {
            if(!loginUsername.isEmpty()&&!loginUsername.equals("username")){

                name.setText("昵称:"+loginUsername);

            }
        }
        if (!usernameT.isEmpty()&&!usernameT.equals("null")){
            username.setText(usernameT);
        }
        if (!sexT.isEmpty()&&!sexT.equals("null")){
            // Only "MAN" selects male; any other non-empty value, such as "WOMAN" or "K", is shown
            // as female.
            if (sexT.equals("MAN")){
                nan.setImageResource(R.drawable.rad_bg);
                nan.setVisibility(View.VISIBLE);
                nv.setVisibility(View.INVISIBLE);
                sex_v.setTextColor(Color.parseColor("#000000"));
                sex_n.setTextColor(Color.parseColor("#F38E34"));
                sex="MAN";
        }else {
                // Sets the same drawable as the male branch but shows nv and hides nan, and moves
                // the orange highlight to the female label.
                nan.setImageResource(R.drawable.rad_bg);
                nan.setVisibility(View.INVISIBLE);
                nv.setVisibility(View.VISIBLE);
                sex_v.setTextColor(Color.parseColor("#F38E34"));
                sex_n.setTextColor(Color.parseColor("#000000"));
                sex="WOMAN";
            }

        }
        if (!birthdateStrT.isEmpty()&&!birthdateStrT.equals("null")){
            birthdateStr.setText(birthdateStrT);
        }
        if (!clothesSizeT.isEmpty()&&!clothesSizeT.equals("null")){
            clothesSize.setText(clothesSizeT);
        }
        if (!cardTypeT.isEmpty()&&!cardTypeT.equals("null")){
            // The raw value is shown first and then replaced by a label. For example "ID_HK"
            // becomes the second card label, and any code not listed falls through to the last
            // label.
            cardTypeStr.setText(cardTypeT);
            if (cardTypeT.equals("ID_CHINA")){
                cardTypeStr.setText("中国大陆身份证");
            }else if (cardTypeT.equals("ID_HK")){
                cardTypeStr.setText("中国香港身份证");
            }else if (cardTypeT.equals("ID_TW")){
                cardTypeStr.setText("中国台湾身份证");
            }else if (cardTypeT.equals("ID_FZ")){
                cardTypeStr.setText("护照");
            }else {
                cardTypeStr.setText("其他");
            }
        }
        if (!cardNumberT.isEmpty()&&!cardNumberT.equals("null")){
            cardNumbe2.setText(cardNumberT);
        }

        // Drawn last, so a stored Headimgurl overrides whatever avatar showAvatar chose.
        // showAvatar removes this key when a server or local image takes precedence.
        String headimgurl=getSharedPreferences("user",MODE_PRIVATE).getString("Headimgurl","");
        if (!headimgurl.isEmpty()){
            fb.display(ic2,headimgurl);
        }

    }
    /**
     * Accepts a string whose characters before the last are all ASCII digits and whose last
     * character is a digit or one of x, X or "."; a one-character input always fails, because its
     * prefix is empty.
     */
    private boolean isNUM(String str){

        boolean flag=false;
        if (!str.isEmpty()) {
            // For "11010519491231002X" the prefix is the first 17 digits and the last character is
            // "X", so the result is true.
            String st1 = str.substring(0, str.length() - 1);
            boolean isnum=st1.matches("[0-9]+");
            System.out.println(isnum+st1.toString());
            String st3=str.substring(str.length()-1);
            // The regex class [x.X] matches the three characters x, "." and X.
            boolean isxs=st3.matches("[x.X]");
            boolean isds=st3.matches("[0-9]+");
            System.out.println(isxs);
            if (isnum){
                if (!isds){
                    if (isxs){
                            flag=true;
                    }
                }else {
                    flag=true;
                }
            }
        }
        return flag;
    }
    /**
     * Uses Character.isDigit, so any Unicode digit passes; an empty string returns true because
     * the loop never runs.
     */
    public static boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++)
        {
            if (!Character.isDigit(str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }
    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Submit checks in this order: login, then a non-empty username and nickname, then an
        // 18-character card number that passes isNUM. Each failure shows its own toast and nothing
        // is sent.
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ""+ concatenation turns each CharSequence into a String.
                String birthdate = birthdateStr.getText() + "";
                String card = cardTypeStr.getText() + "";
                String clothes = clothesSize.getText() + "";
                String name = username.getText() + "";
                String nickn = nickname.getText() + "";
                String cardNumbe = cardNumbe2.getText() + "";
                // isNUM gets the trimmed number, but the untrimmed text is what is sent and
                // stored.
                boolean isx2num=isNUM(cardNumbe.trim());
                     if (!App.result_tag.isEmpty() && App.LOG_SUCCESS) {
                        if (!name.isEmpty() && !nickn.isEmpty()) {
                            if (cardNumbe.trim().length() == 18&&isx2num) {
                                // Send only enqueues the request, so the local preferences below
                                // are written at once, before the server answers and whatever it
                                // answers.
                                Send(birthdate, card, clothes, cardNumbe, name, nickn);
                                SharedPreferences sp2=getSharedPreferences("user_information",MODE_PRIVATE);
                                SharedPreferences.Editor edit = sp2.edit();
                                edit.putString("userAccount",userAccount.getText()+"");
                                edit.putString("nickname",nickn);
                                edit.putString("username",name);
                                String sexString=new String();
                                if (sex.equals("男")){
                                    sexString="MAN";
                                }else if(sex.equals("女")){
                                    sexString="WOMAN";
                                }else {
                                    sexString="K";
                                }
                                // Stores the sex field itself, which is "MAN" or "WOMAN" after a
                                // choice.
                                edit.putString("sex",sex);
                                edit.putString("birthdateStr",birthdate);
                                // Stores the card label shown on screen, not a server code.
                                edit.putString("cardType",card);
                                edit.putString("cardNumber",cardNumbe);
                                edit.putString("clothesSize",clothes);
                                edit.commit();

                            }else {
                                Toast.makeText(Set_Data_Activity.this, "身份证号码不正确", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(Set_Data_Activity.this, "用户名或昵称不能为空", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(Set_Data_Activity.this, "请先登录", Toast.LENGTH_SHORT).show();
                    }
                }


        });
        // Selecting male shows nan, hides nv, highlights sex_n and sets the value Send will post.
        sex_n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nan.setImageResource(R.drawable.rad_bg);
                nan.setVisibility(View.VISIBLE);
                nv.setVisibility(View.INVISIBLE);
                sex_v.setTextColor(Color.parseColor("#000000"));
                sex_n.setTextColor(Color.parseColor("#F38E34"));
                sex="MAN";

            }
        });
        // Mirror of the male handler for the female choice.
        sex_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nan.setImageResource(R.drawable.rad_bg);
                nan.setVisibility(View.INVISIBLE);
                nv.setVisibility(View.VISIBLE);
                sex_v.setTextColor(Color.parseColor("#F38E34"));
                sex_n.setTextColor(Color.parseColor("#000000"));
                sex="WOMAN";
            }
        });
    }
    /**
     * Posts the edited profile as a form to updateUserInfo.do. The result is reported through the
     * handler: message 1 for status "OK", message 2 otherwise.
     */
    private void Send(String birthdate, String cardType, String clothes, String cardNumber, String name, String nick) {
        FormEncodingBuilder builder = new FormEncodingBuilder();

        builder.add("nickname",nick);
        builder.add("username",name);
        // Sex comes from the field, not from a parameter, so it is whatever the last choice or
        // fillFormFromPrefs set.
        builder.add("sexStr",sex);
        builder.add("birthdateStr",birthdate);
        builder.add("cardTypeStr",cardType);
        builder.add("cardNumber",cardNumber);
        builder.add("clothesSize",clothes);
        TLog.log(nick+":"+name +":"+sex+":"+birthdate+":"+cardType+":"+cardNumber+":"+clothes );

        // Authenticates with the result_tag read in onCreate.
        Request request = new Request.Builder()
                .url(App.URL+"/updateUserInfo.do")
                .post(builder.build())
                .addHeader("Authentication",result_tag)
                .build();
        // Callbacks run on an OkHttp thread, so they only send handler messages.
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure is only logged, so the user gets no toast and the screen stays
                // open.
                TLog.log(request.body().toString()+"-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson=new Gson();
                set_data data=gson.fromJson(response.body().string(),set_data.class);

                if (data.getStatus().equals("OK")){
                    handler.sendEmptyMessage(1);
                }else {
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }
    /**
     * Parts of the last picked birthdate; they are set only in the picker callback.
     */
    int dayOfMonth;
    int year;
    int month;
    /**
     * Each tap on the birthdate row builds a new picker, limited to the years 1916 to 2016 and
     * starting at today's date.
     */
    private void initBirthdatePicker() {

        by.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerView pvTime = new TimePickerView(Set_Data_Activity.this, TimePickerView.Type.YEAR_MONTH_DAY);
                Calendar calendar = Calendar.getInstance();

                pvTime.setRange(1916,2016);


                pvTime.setTime(new Date());
                pvTime.setCyclic(false);

                pvTime.setCancelable(true);


                //时间选择后回调
                pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date) {
                        // Date uses year minus 1900 and zero-based months, hence the offsets. For
                        // 5 March 1990, getYear gives 90 and getMonth gives 2, and the label
                        // becomes "1990-3-5" with no zero padding.
                        dayOfMonth = date.getDate();
                        year=date.getYear()+1900;
                        month=date.getMonth()+1;
                        birthdateStr.setText(year+"-"+month+"-"+dayOfMonth);
                    }
                });
                // This later call overrides the earlier setCancelable(true), so the picker cannot
                // be dismissed by cancelling.
                pvTime.setCancelable(false);
                pvTime.show();
            }
        });
    }
    /**
     * The wheel order matches the card array and the labels fillFormFromPrefs derives from the server
     * codes, so the selection index lines up with the shown label.
     */
    private void cardType(){
        // The local lookup shadows the id_sf field with the same view.
        RelativeLayout id_sf=(RelativeLayout) findViewById(R.id.id_sf);
        id_sf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View dialogView = LayoutInflater.from(Set_Data_Activity.this).inflate(R.layout.identity_card, null);
                WheelView wv3 = (WheelView) dialogView.findViewById(R.id.wheel_view_wv3);

                wv3.setOffset(1);
                wv3.setItems(Arrays.asList(card));
                // The local named sex holds the current card label. It chooses the initial wheel
                // position, and a label that matches no entry leaves the wheel where it is.
                String sex= (String) cardTypeStr.getText();
                if (sex.equals("中国大陆身份证")){
                    wv3.setSeletion(0);
                }else if(sex.equals("中国香港身份证")){
                    wv3.setSeletion(1);
                }else if(sex.equals("中国台湾身份证")){
                    wv3.setSeletion(2);
                }else if(sex.equals("护照")){
                    wv3.setSeletion(3);
                }else if(sex.equals("其他")){
                    wv3.setSeletion(4);
                }
                wv3.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // The label follows the wheel while it moves, before either dialog button
                        // is pressed.
                        cardTypeStr.setText(item);

                    }
                });
                final MyDialog builder = new MyDialog(Set_Data_Activity.this, 0, 0,dialogView, R.style.dialog);
                // The label as it was before the dialog opened, captured so t1 can restore it.
                final String text=(String) cardTypeStr.getText();
                TextView t1= (TextView) dialogView.findViewById(R.id.t1);
                // t1 puts back the captured label and closes, which undoes any wheel change.
                t1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cardTypeStr.setText(text);
                        builder.dismiss();
                    }
                });
                TextView t2= (TextView) dialogView.findViewById(R.id.t2);
                // t2 closes and keeps whatever the wheel last set.
                t2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });

                // The dialog cannot be cancelled, so t1 and t2 are the only ways to close it.
                builder.setCancelable(false);
                builder.show();


            }
        });


    }
    /**
     * Two wheels share one dialog: the group (SIZE_GROUPS) goes to the R.id.sex label and the size
     * (CLOTHES_SIZES) to clothesSize. Selection indices follow the array order.
     */
    private void clothes() {
        sizec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View outerView = LayoutInflater.from(Set_Data_Activity.this).inflate(R.layout.wheel_view, null);
                WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);

                // The clothes-group label R.id.sex is a separate view from the sex_n and sex_v
                // labels.
                final TextView sex=(TextView) findViewById(R.id.sex);
                String groupText=(String) sex.getText();
                wv.setOffset(1);
                wv.setItems(Arrays.asList(SIZE_GROUPS));
                if (groupText.equals("儿童")){
                    wv.setSeletion(0);
                }else  if(groupText.equals("女")) {
                    wv.setSeletion(2);
                }else if(groupText.equals("男")){
                    wv.setSeletion(1);
                }
                // Group changes are written to the label live, as the card wheel does.
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        sex.setText(item);
                    }
                });
                WheelView wv2 = (WheelView) outerView.findViewById(R.id.wheel_view_wv2);

                wv2.setOffset(1);
                wv2.setItems(Arrays.asList(CLOTHES_SIZES));
                String sizeText= (String) clothesSize.getText();
                if (sizeText.equals("M")){
                    wv2.setSeletion(0);
                }else  if(sizeText.equals("X")) {
                    wv2.setSeletion(1);
                }else if(sizeText.equals("L")){
                    wv2.setSeletion(2);
                }else if(sizeText.equals("XL")){
                    wv2.setSeletion(3);
                }else if(sizeText.equals("XXL")){
                    wv2.setSeletion(4);
                }else if(sizeText.equals("XXXL")){
                    wv2.setSeletion(5);
                }
                wv2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // An empty or "null" item falls back to the first size, "M".
                        if (!item.isEmpty()&&!item.equals("null")){
                            clothesSize.setText(item);
                        }else {
                            clothesSize.setText("M");
                        }

                    }
                });

                final MyDialog builder = new MyDialog(Set_Data_Activity.this, 0, 0,outerView, R.style.dialog);
                // Both labels are captured before any wheel change, so t1 can restore the size and
                // the group together.
                final String text=(String) clothesSize.getText();
                builder.setCancelable(false);
                final String tsex=(String) sex.getText();
                TextView t1= (TextView) outerView.findViewById(R.id.t1);
                // t1 restores both captured labels and closes; t2 below closes and keeps the live
                // wheel values.
                t1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clothesSize.setText(text);
                        sex.setText(tsex);
                        builder.dismiss();
                    }
                });
                TextView t2= (TextView) outerView.findViewById(R.id.t2);
                t2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });

                builder.show();
                    }
                });


    }
    private void initView() {
        TextView nan=(TextView) findViewById(R.id.sexStr_nan);
        TextView nv=(TextView) findViewById(R.id.sexStr_nv);
        EditText nicknames=(EditText) findViewById(R.id.nickname);
        EditText usernames=(EditText) findViewById(R.id.username);
    }



}
