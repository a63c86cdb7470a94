/*
 * Keeps the state the screens share as static fields of the Application, so every screen reads and
 * writes the same values without passing them along. onCreate runs before any screen. It stores
 * the application context used by ToastUtil, SpUtile and Question_Activity, and reloads the login
 * token kept under LOG_key, so a user who logged in before starts logged in. Screens send
 * result_tag as the Authentication header and fill the activity and task fields as the flow moves
 * on.
 */
package com.evrivel.lsg;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.evrivel.lsg.constant.constant;

/**
 * The Application. Holds the state the screens share: the login token, the current activity,
 * point and task, and the flags of the task flow.
 */
public class App extends Application {
    /**
     * Null until onCreate runs, so code that reads it earlier, such as a static initializer, gets
     * null.
     */
    public static Context context;
    /** The server; the system property lsg.url points it elsewhere. */
    public static String URL = System.getProperty("lsg.url", constant.url);
    public static final String AppID = "YOUR_WX_APP_ID";

    // 登录
    public static final String LOG_key = "LOG_key";
    /**
     * The login token, sent by Question_Activity as the Authentication header; empty means no
     * saved login.
     */
    public static String result_tag = "";
    public static boolean LOG_SUCCESS = false;
    public static String weixin = "";
    public static String openid, url;
    public static String HeadimgurL;
    public static String Name;
    public static final String ImageFile = "image.jpg";
    public static final String imageURL_net = "imageURL_net";

    // 活动
    public static int ActivityID;
    public static String endTime = "";
    public static long sysCurrTimeStr;
    public static long activityTimeLeft;
    public static String Time;
    public static int Point = 0;
    public static int pointIndex = 0;
    public static final String taskbar = "taskbar";
    public static final String SHAREID = "SHAREID";
    public static final String SHAREURL = "SHAREURL";

    // 任务
    public static String Taskid = "";
    public static String Taskid_id;
    /**
     * Question_Activity also writes the question id to the Question_id preferences file as a
     * string.
     */
    public static int Question_id;
    public static String taskResult;
    public static String taskText;
    public static int credits;
    public static int TaskCredit;
    public static int coordinatePointId;
    public static boolean coorLastTask = false;
    public static boolean routeLastTask = false;
    public static boolean isCoorLastTask = false;
    public static boolean isSucess;
    public static boolean AllEnd = false;
    public static long remainTime;
    /**
     * Set by Question_Activity from the task's credits as text just before it opens the result
     * screen.
     */
    public static String questionCredits;
    public static String Question_URL;
    public static boolean Question_Tag = false;
    public static boolean AD = false;
    public static String adText;
    public static String adImgUrl;
    public static int adStayTime;
    public static String shareImgUrl;
    public static int shareCredits;
    public static String shareTaskid;
    public static boolean ONE_share = true;
    public static boolean shareAnswered = false;
    public static boolean shareSucceeded = true;
    public static boolean share = false;
    public static boolean shareTo = false;
    public static boolean shareSent;
    public static boolean endTask = false;
    public static String TNAME;
    public static String routeName;
    public static String OrderNumber;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // 恢复保存的登录
        SharedPreferences log = getSharedPreferences(LOG_key, MODE_PRIVATE);
        result_tag = log.getString(LOG_key, "");
        // Derived only from the stored string: a missing or empty entry gives false, anything else
        // gives true, with no check against the server.
        LOG_SUCCESS = !result_tag.isEmpty();
    }
}
