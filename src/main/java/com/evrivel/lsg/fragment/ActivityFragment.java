/*
 * Drives a sign button from server state for the user's current activity. On creation (when logged
 * in) and on each resume, it posts for the user's activity list and reads the first activity in
 * the reply. That reply supplies App.ActivityID, the end time and the server time, and sets flags
 * such as joinedTeam, taskUnderway, teamFinished and paid; it also chains initAPP_I and
 * getActiviytISStart, which set App.pointIndex and activityStarted. A click on the sign button
 * refreshes these requests and then branches on the flags as they stand, either opening another
 * screen or calling gettask_on, whose reply picks a screen from the task status. Network callbacks
 * change the button text and show toasts only through the handle Handler.
 */
package com.evrivel.lsg.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.activity.CaptureActivity;
import com.evrivel.lsg.activity.Question_refresh_activity;
import com.evrivel.lsg.activity.Sign_Ativity;
import com.evrivel.lsg.activity.Task_end;
import com.evrivel.lsg.activity.Task_list_two_Actvity;
import com.evrivel.lsg.entity.CoordiantePoint;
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

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 活动
 *
 */
public class ActivityFragment  extends Fragment{
    private Button get_list;
    /**
     * Set by initDate when the team status is "ALREADY_EXIST" or "ALREADY_ACCOMPLISH". While set,
     * a click opens Task_end unless an earlier check in the click chain matched.
     */
    private boolean teamFinished=false;
    private String EndTimeStr;
    /**
     * Starts as an empty string, which matches none of the statuses the click handler compares.
     * initDate replaces it with the first activity's team status.
     */
    private String teamStatus="";
    private IWXAPI api;
   /**
    * Set by initDate for status "UNDERWAY". A click then opens Task_list_two_Actvity, unless
    * joinedTeam is false.
    */
   private boolean taskUnderway=false;
    private Button signButton;
    /**
     * Starts true, so until getBYUser's reply arrives the click handler treats the user as joined.
     */
    boolean joinedTeam=true;
    boolean  permissionGranted=false;
    /**
     * Reset on create, pause and resume. Only initDate sets it true.
     */
    private boolean paid;
    /**
     * Shared by initDate, getActiviytISStart, gettask_on and initAPP_I, whose requests carry
     * tag(this) so onDestroy can cancel them. getBYUser builds its own client instead.
     */
    private OkHttpClient mOkHttpClient;
    private boolean Tag_user=true;
     /**
      * Starts true. getActiviytISStart's reply or message 1 can change it. The click handler reads
      * it only when paid is false.
      */
     private boolean activityStarted=true;
    /**
     * Assigned only from gettask_on's "ALREADY_ACCOMPLISH" reply. A value above 1 sends a click to
     * Task_list_two_Actvity.
     */
    private int coordinatePointSortNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_activity, container, false);
        api = WXAPIFactory.createWXAPI(getActivity(), App.AppID, true);
        api.registerApp(App.AppID);
        paid = false;
        mOkHttpClient=new OkHttpClient();
        ImageView scanButton= (ImageView) view.findViewById(R.id.scan_activity);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan button only shows a short toast.
                Toast.makeText(getActivity(),"\u529f\u80fd\u5f00\u53d1\u4e2d",Toast.LENGTH_SHORT).show();
            }
        });
        signButton = (Button) view.findViewById(R.id.sign);
        initSignButton();
        // Without login no request is sent, so every flag keeps its initial value and only a toast
        // is shown.
        if (App.LOG_SUCCESS){
            getBYUser();
        initDate();}else{
            ToastUtil.T("\u8bf7\u767b\u5f55\uff01");
        }
        return view;
    }
    /**
     * Posts page 1 with page size 10 to getActivitysByUser.do, using App.result_tag as the
     * Authentication header. The reply decides joinedTeam. Any exception thrown while building or
     * enqueueing the request is caught and ignored.
     */
    public void getBYUser() {
        try {
            OkHttpClient mOkHttpClient = new OkHttpClient();
            FormEncodingBuilder builder = new FormEncodingBuilder();
           builder.add("page", "1");
            builder.add("pageSize", "10");
            Request request = new Request.Builder()
                    .url(App.URL+"/getActivitysByUser.do")
                    .post(builder.build())
                    .addHeader("Authentication", App.result_tag)
                    .build();
            // The response is parsed only for a status of "OK". Any other status leaves joinedTeam
            // unchanged.
            mOkHttpClient.newCall(request).enqueue(new Callback() {

                private int size;
                @Override
                public void onFailure(Request request, IOException e) {
                    TLog.log(request.body().toString() + "-----------------onFailure------------------");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Gson gson = new Gson();
                    // The body can be read only once, so it is taken as a string and then parsed
                    // by Gson into ac_get_net.
                    ac_get_net activity_get = gson.fromJson(response.body().string(), ac_get_net.class);
                    if (activity_get.getStatus().equals("OK") && !activity_get.getResult().isEmpty()) {
                        // Only the first activity in the result list is used. An empty list leaves
                        // joinedTeam unchanged.
                        String startTimeStr = activity_get.getResult().get(0).getStartTimeStr();
                     String   sysCurrTimeStr = activity_get.getResult().get(0).getSysCurrTimeStr();
                        // Both times are parsed only for the log line. A ParseException is printed
                        // and does not stop the team-status check below.
                        try {
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date stTime = df.parse(startTimeStr.trim());
                            Date aTime = df.parse(sysCurrTimeStr.trim());
                           Long date = stTime.getTime();
                          long  atime = aTime.getTime();
                            TLog.log(stTime+"         "+aTime+" "+date+"-------------"+atime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // A null team status means the user has no team. The next click then shows
                        // a toast and sets the not-enrolled button text.
                        if (activity_get.getResult().get(0).getTeamStatus()==null){
                            joinedTeam=false;
                        }else{
                            handle.sendEmptyMessage(10);
                            joinedTeam=true;
                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        paid = false;
        if (mOkHttpClient!=null) {
            mOkHttpClient.clone();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests and messages would reach a fragment that has left its activity.
        if (mOkHttpClient != null) {
            // cancel(this) matches only the requests built with tag(this).
            mOkHttpClient.cancel(this);
        }
        handle.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            doNext( requestCode, grantResults );
    }
    private void doNext(int requestCode, int[] grantResults) {
        // Only request code 1 updates permissionGranted. A result with an empty grant array counts as denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                permissionGranted=true;
            }
            else {
                // Permission Denied
                permissionGranted=false;
            }
        }
    }
    /**
     * OkHttp callbacks run off the thread that built this Handler. Button text and toasts are
     * posted here as message codes and applied on the Handler's thread. The codes are 1 (clear
     * activityStarted), 2, 3, 4 and 20 (toasts), 5, 6 and 8 (button text) and 10 (no action).
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Each code is tested separately, and a message carries one code, so at most one
            // branch runs per message.
            if (msg.what == 1) {
                activityStarted = false;
            }
            if (msg.what == 2) {
                Toast.makeText(getActivity(), "\u6d3b\u52a8\u672a\u5f00\u59cb\u6216\u5df2\u7ed3\u675f", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 3) {
                Toast.makeText(getActivity(), "\u672a\u53c2\u52a0", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 20) {
                Toast.makeText(getContext(), "\u6ca1\u6709\u6253\u5f00\u76f8\u673a\u6743\u9650,\u8bf7\u91cd\u65b0\u7533\u8bf7", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 4) {
                Toast.makeText(getActivity(), "\u672a\u7f34\u8d39", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 5) {
                signButton.setText("\u7ee7\u7eed\u6d3b\u52a8");
            }
            if (msg.what == 6) {
                signButton.setText("\u67e5\u770b\u79ef\u5206");
            }
            if (msg.what == 8) {
                signButton.setText("\u7b7e\u5230");
            }
        }
    };
    /**
     * Runs only with both a token and the login flag set. It uses the shared client and tags the
     * request so onDestroy can cancel it.
     */
    private void initDate() {
        if (App.result_tag != null && App.LOG_SUCCESS) {
            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("page", "1");
            builder.add("pageSize", "10");
            Request request = new Request.Builder()
                    .url(App.URL + "/getActivitysByUser.do")
                    .post(builder.build())
                    .addHeader("Authentication", App.result_tag)
                    .tag(this)
                    .build();
            mOkHttpClient.newCall(request).enqueue(new Callback() {

                private int size;

                @Override
                public void onFailure(Request request, IOException e) {
                    TLog.log(request.body().toString() + "-----------------onFailure------------------");
                }
                @Override
                public void onResponse(Response response) throws IOException {
                    Gson gson = new Gson();
                    ac_get_net activity_get = gson.fromJson(response.body().string(), ac_get_net.class);
                    if (activity_get.getStatus().equals("OK") && !activity_get.getResult().isEmpty()) {
                        // App.ActivityID must be set before initAPP_I and getActiviytISStart run,
                        // because both send it as the activityId form field.
                        App.ActivityID = activity_get.getResult().get(0).getId();
                        TLog.log(App.ActivityID + "id====================");
                       initAPP_I();
                        EndTimeStr = activity_get.getResult().get(0).getEndTimeStr();
                        // String concatenation turns a null end time into the text "null" instead
                        // of a null reference.
                        App.endTime = "" + activity_get.getResult().get(0).getEndTimeStr();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            // The server's current time is stored as epoch milliseconds. On a
                            // parse failure, App.sysCurrTimeStr keeps its previous value.
                            Date parse = df.parse(activity_get.getResult().get(0).getSysCurrTimeStr().trim());
                            App.sysCurrTimeStr = parse.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // This value may be null, and the null check below guards every comparison
                        // in this callback.
                        teamStatus = activity_get.getResult().get(0).getTeamStatus();

                        TLog.log(EndTimeStr + "st====================" + teamStatus);
                        // "UNDERWAY" sets taskUnderway and sends message 5. "ALREADY_EXIST" or
                        // "ALREADY_ACCOMPLISH" sets teamFinished and sends message 6. Both are cleared
                        // first, so they follow the latest status. "ALERADY_PAY" enables the direct
                        // task request.
                        taskUnderway = false;
                        teamFinished = false;
                        if (teamStatus != null) {
                            if (teamStatus.equals("UNDERWAY")) {
                                handle.sendEmptyMessage(5);
                                taskUnderway = true;
                            }
                            if (teamStatus.equals("ALREADY_EXIST")|| teamStatus.equals("ALREADY_ACCOMPLISH")) {
                              teamFinished=true;
                                handle.sendEmptyMessage(6);
                            }
                            if (teamStatus.equals("ALERADY_PAY")) {
                                paid = true;
                            }
                        }
                        // Runs last, after App.ActivityID is updated, so activityStarted is
                        // computed for the current activity.
                        getActiviytISStart();
                    }
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
         initDate();
        TLog.log("onResume");
        if (App.LOG_SUCCESS) {
            getBYUser();
            initDate();
        }
        // This reset runs before the enqueued responses come back. A later "ALERADY_PAY" reply in
        // initDate can still set paid to true afterwards.
        paid = false;
    }
    /**
     * Posts the current App.ActivityID to getCoordiantePoint.do. Its reply changes only
     * activityStarted.
     */
    public void getActiviytISStart(){
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("activityId", ""+App.ActivityID);
        Request request=new Request.Builder()
                .url(App.URL+"/getCoordiantePoint.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .tag(this)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            private int size;
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString()+"-----------------onFailure------------------");
            }
            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
               CoordiantePoint coordiantePoint= gson.fromJson(response.body().string(), CoordiantePoint.class);
            // "UNSUPPORTED" clears activityStarted and "OK" sets it. Any other status leaves activityStarted as it was,
            // which starts as true.
            if(coordiantePoint.getStatus().equals("UNSUPPORTED")){
                activityStarted=false;
            }else if (coordiantePoint.getStatus().equals("OK")){
                activityStarted=true;
            }
            }
        });
    }
    /**
     * Posts App.ActivityID to getActivityTask.do. The reply's status chooses which screen opens,
     * or which toast shows.
     */
    public void gettask_on(){
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID+"---ActivityID" );
        builder.add("activityId", ""+App.ActivityID);
        Request request=new Request.Builder()
                .url(App.URL+"/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .tag(this)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString()+"-----------------onFailure------------------");
            }
            @Override
            public void onResponse(Response response) throws IOException {
                String string = response.body().string();
                Gson gson = new Gson();
                on_task on_task = gson.fromJson(string, on_task.class);
                // Every status except "SYS_ERROR", "UNSUPPORTED" and "NOT_EXIST" resets the button
                // text through message 8, including statuses that then open a screen.
                if (on_task.getStatus().equals("SYS_ERROR")||on_task.getStatus().equals("UNSUPPORTED")||on_task.getStatus().equals("NOT_EXIST")){
                }
                else {
                    handle.sendEmptyMessage(8);
                }
                // For "ALREADY_ACCOMPLISH", the task result is copied into App fields and a Bundle
                // before Question_refresh_activity starts, so that screen can read either one.
                if (on_task!=null&&on_task.getStatus().equals("ALREADY_ACCOMPLISH")){
                    Intent intent=new Intent(getActivity(),Question_refresh_activity.class);
                    Bundle bd=new Bundle();
                    TLog.log((on_task.getResult().getTaskId()+""+"      Taskid_id            Question_id      "+on_task.getResult().getQuestionId()));
                    App.Taskid_id= "" +on_task.getResult().getTaskId();
                    App.Question_id=on_task.getResult().getQuestionId();
                    bd.putString("taskId", ""+on_task.getResult().getTaskId());
                    bd.putString("questionId", ""+on_task.getResult().getQuestionId());
                    // The member counts travel as strings with a trailing space added.
                    bd.putString("teamMembers", ""+on_task.getResult().getTeamMembers()+" ");
                    bd.putString("answerMembers", ""+on_task.getResult().getAnswerMembers()+" ");
                    bd.putString("answerOkCount", ""+on_task.getResult().getAnswerOkCount()+" ");
                    bd.putBoolean("success", on_task.getResult().isSuccess());
                    App.taskResult=on_task.getResult().getTaskResult();
                    App.Taskid=""+on_task.getResult().getTaskId();
                    App.credits=on_task.getResult().getCredits();
                    App.coorLastTask=on_task.getResult().isCoorLastTask();
                    App.isSucess=on_task.getResult().isSuccess();
                    App.taskText=on_task.getResult().getTaskText();
                    // The only assignment to the field that the click handler compares against 1.
                    coordinatePointSortNumber=on_task.getResult().getCoordinatePointSortNumber();
                    TLog.log(("cccccccccccccccccccccccccccccccccc")+on_task.getResult().getCoordinatePointId());
                    App.coordinatePointId=on_task.getResult().getCoordinatePointId();
                    TLog.log(on_task.getResult().getTaskText()+"            --------------- App.coordinatePointId App.coordinatePointId App.coordinatePointId------"+App.coordinatePointId);
                    intent.putExtras(bd);
                    startActivity(intent);
                }else {
                if (on_task.getStatus().equals("OK")) {
                        // This local is not the coordinatePointSortNumber field, which is assigned only
                        // in the ALREADY_ACCOMPLISH branch above, so the "OK" path never changes
                        // what the click handler compares against 1.
                        int sortNumber=on_task.getResult().getCoordinatePointSortNumber();
                    TLog.log(sortNumber+"--------------------\u5e8f\u53f7"+App.pointIndex);
                    App.pointIndex=sortNumber;
                            // A point after the first goes straight to Sign_Ativity. For example,
                            // sortNumber 2 opens Sign_Ativity, while sortNumber 1 with task type
                            // "SIGN" opens CaptureActivity with key "one".
                            if (App.pointIndex>1){
                                Intent intent = new Intent(getActivity(), Sign_Ativity.class);
                                startActivity(intent);
                            }else{
                                if (on_task.getResult().getTaskType().equals("SIGN")) {
                                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                                    Bundle bd = new Bundle();
                                    bd.putString("key", "one");
                                    bd.putString("id", on_task.getResult().getId() + "");
                                    bd.putString("credits", on_task.getResult().getCredits() + "");
                                    // The check-in's result screen shows App.credits.
                                    App.credits = on_task.getResult().getCredits();
                                    intent.putExtras(bd);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), Sign_Ativity.class);
                                    startActivity(intent);
                                }
                            }
                } else if (on_task.getStatus().equals("NO_PERMISSION")) {
                    // "NO_PERMISSION", "UNSUPPORTED" and "BAD_REQUEST" map to messages 2, 3 and 4.
                    // "ALREADY_EXIST" opens Task_end. "SYS_ERROR" and "NOT_EXIST" do nothing here.
                    handle.sendEmptyMessage(2);
                } else if (on_task.getStatus().equals("UNSUPPORTED")) {
                    handle.sendEmptyMessage(3);
                } else if (on_task.getStatus().equals("BAD_REQUEST")) {
                    handle.sendEmptyMessage(4);
                } else if (on_task.getStatus().equals("ALREADY_EXIST")) {
                    Intent intent=new Intent(getActivity(),Task_end.class);
                    startActivity(intent);
                }}
            }

        });
    }//获取活动中的未完成任务序号
    /**
     * Calls the same endpoint as gettask_on but never navigates. It only updates App.pointIndex,
     * and initDate calls it after each successful activity lookup.
     */
    public void initAPP_I(){
        FormEncodingBuilder builder = new FormEncodingBuilder();
        TLog.log(App.ActivityID+"---ActivityID" );
        builder.add("activityId", ""+App.ActivityID);
        Request request=new Request.Builder()
                .url(App.URL+"/getActivityTask.do")
                .post(builder.build())
                .addHeader("Authentication", App.result_tag)
                .tag(this)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString()+"-----------------onFailure------------------");
            }
            @Override
            public void onResponse(Response response) throws IOException {
                String string = response.body().string();
                Gson gson = new Gson();
                on_task on_task = gson.fromJson(string, on_task.class);
                if (on_task.getStatus().equals("OK")) {
                    // This local hides the coordinatePointSortNumber field, so the field is left
                    // unchanged.
                    int   coordinatePointSortNumber = on_task.getResult().getCoordinatePointSortNumber();
                    // The server's sort number is stored one lower here. For example, a sort
                    // number of 3 gives App.pointIndex = 2. gettask_on stores the same field without
                    // subtracting, so App.pointIndex's meaning depends on which response arrived last.
                    App.pointIndex=coordinatePointSortNumber-1;

                }
            }
        });
    }
    /**
     * The click first refreshes state through getBYUser and initDate. Those calls are
     * asynchronous, so the checks below use flags from earlier replies, not from this refresh.
     */
    private void initSignButton() {
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.LOG_SUCCESS) {
                    getBYUser();
                    initDate();
                }
                TLog.log(App.result_tag +App.LOG_SUCCESS+"-----------------t");
// The checks run in this order: not joined, underway, finished, sort number above 1, then the paid
// and activityStarted path. For example, joinedTeam true, taskUnderway false and teamFinished true
// opens Task_end.
if (!joinedTeam) {
    ToastUtil.T("\u672a\u53c2\u4e0e");
    signButton.setText("\u672a\u62a5\u540d");
} else if (taskUnderway) {
    Intent intent = new Intent(getActivity(), Task_list_two_Actvity.class);
    startActivity(intent);
} else if (teamFinished) {
    Intent intent = new Intent(getActivity(), Task_end.class);
    startActivity(intent);
}else if (coordinatePointSortNumber > 1) {
    Intent intent = new Intent(getActivity(), Task_list_two_Actvity.class);
    startActivity(intent);

}else {
    // paid is true only after initDate saw teamStatus "ALERADY_PAY". In that case the task is
    // requested directly, without looking at activityStarted.
    if (paid) {
        if (App.LOG_SUCCESS) {
            gettask_on();
        } else {
            ToastUtil.T("\u8bf7\u767b\u5f55");
        }
    } else if (activityStarted) {
        TLog.log("1111111111111");
        TLog.log("222222");
        SharedPreferences sharedPreferences = App.context.getSharedPreferences("sgin", Context.MODE_PRIVATE);
        sharedPreferences.getString("sgin", "NN");
        // teamStatus can still be "ALERADY_PAY" while paid is false, because onPause and onResume
        // reset paid without touching teamStatus. This branch still requests the task.
        if (teamStatus.equals("ALERADY_PAY")) {
            TLog.log("333333333");
            if (App.LOG_SUCCESS) {
                gettask_on();
            } else {
                ToastUtil.T("\u8bf7\u767b\u5f55");
            }
        } else {
            TLog.log("4444444444");
            // Because && binds tighter than ||, this reads as (non-empty and "UNDERWAY") or
            // "ALREADY_ACCOMPLISH".
            if (!teamStatus.isEmpty()&&teamStatus.equals("UNDERWAY") || teamStatus.equals("ALREADY_ACCOMPLISH")) {
                TLog.log("5555555555");
                Intent intent = new Intent(getActivity(), Sign_Ativity.class);
                startActivity(intent);

            } else if (teamStatus.equals("ALREADY_EXIST")) {
                TLog.log("----------------------");
                Intent intent = new Intent(getActivity(), Task_end.class);
                startActivity(intent);

            } else {
                // Every other status, including the initial empty string, requests the task when
                // logged in.
                TLog.log("66666666666666");
                if (App.LOG_SUCCESS) {
                    gettask_on();
                } else {
                    ToastUtil.T("\u8bf7\u767b\u5f55");
                }
            }
        }
    }
}
            }
        });
    }
}
