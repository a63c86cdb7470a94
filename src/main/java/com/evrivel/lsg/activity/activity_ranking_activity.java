package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.Team;
import com.evrivel.lsg.entity.TeamRanking;
import com.evrivel.lsg.entity.grouping;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.view.MyDialog;
import com.evrivel.lsg.view.RefreshListView;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Shows team rankings for one route of an activity. The route list, the ranking and the default
 * route are fetched on OkHttp worker threads; results reach the views only through the handler:
 * messages 1, 2, 5 and 11, and the ranking list's updates posted ahead of message 1.
 */
public class activity_ranking_activity extends Activity {
	private TextView name;
	private RefreshListView lv;
	private ImageView go;
	private ListView routeListView;
	private TeamRankingAdapter rankingAdapter;
	/**
	 * Static, so it survives across instances of this screen. Each route fetch replaces it, sized
	 * to the server's result list, and indexes line up with routes.
	 */
	private  static String[] routeNames;
	/**
	 * Appended to on every route fetch and never cleared, so entries only match routeNames positions
	 * while loadRoutes runs once per instance.
	 */
	ArrayList<grouping.ResultBean> routes=new ArrayList<grouping.ResultBean>();
	private boolean routeListHidden=true;
	private String id;
	ArrayList<TeamRanking.ResultBean> rankingList=new ArrayList<TeamRanking.ResultBean>();
	/**
	 * Next page number for load-more. It starts at 2 because loadRanking loads the first page, and it
	 * only advances when a page comes back non-empty.
	 */
	public int nextPage=2;
	private OkHttpClient mOkHttpClient;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mOkHttpClient!=null){
			mOkHttpClient.clone();

		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there. That is why the network callbacks
	 * post here instead of touching views themselves.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==11){
				lv.setVisibility(View.GONE);
			}
			// A new adapter is built on every message 1, so both a first load and an appended page
			// redraw the whole list from rankingList.
			if(msg.what==1){
				TLog.log(rankingList.size()+"---------size");
				if(rankingList.size()!=0){
					lv.setVisibility(View.VISIBLE);
					rankingAdapter=new TeamRankingAdapter(activity_ranking_activity.this,rankingList.size());
					lv.setAdapter(rankingAdapter);
					rankingAdapter.notifyDataSetChanged();
				}else{
					lv.setVisibility(View.GONE);
				}

			}
	     // The click listener is attached to the ranking list, so the clicked position indexes
	     // rankingList and shows that team's details, as tapping the row does.
	     if(msg.what==2){
			 routeListView.setAdapter(new RouteNameAdapter());

			 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 @Override
				 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					 showTeamDetails(position);
				 }
			 });
		 }
			// Message 5 carries the activity's default route, fetched by getTeam, and loads its
			// first ranking page.
			if(msg.what==5){
				TLog.log("555555555");
				name.setText(""+routeName);
				loadRanking(routeId+"");
			}

		}
	};
	private int routeId;
	private String routeName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking);
		mOkHttpClient=new OkHttpClient();
		LinearLayout back = (LinearLayout) findViewById(R.id.back2);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});
		name = (TextView) findViewById(R.id.name);
		lv = (RefreshListView) findViewById(R.id.lv);
		routeListView= (ListView) findViewById(R.id.lv1);
		// Choosing a route resets routeListHidden to true and slides the route list up out of view. The next
		// tap on go then shows the list again.
		routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				name.setText(""+routeNames[position]);
				routeId=routes.get(position).getId();
				nextPage=2;
				loadRanking(routes.get(position).getId()+"");
				routeListHidden=true;
				go.setBackgroundResource(R.drawable.randking_on);
				// The Y offset runs from 0 to -1 of the view's own height, so the list slides
				// upward by its full height while being hidden.
				TranslateAnimation      mHiddenAction = new TranslateAnimation(
						Animation.ABSOLUTE,     0.0f,     Animation.ABSOLUTE,      0.0f,
						Animation.RELATIVE_TO_SELF,      0.0f,      Animation.RELATIVE_TO_SELF,      -1.0f);
				mHiddenAction.setDuration(1000);
				routeListView.setAnimation(mHiddenAction);
				routeListView.setVisibility(View.GONE);
			}
		});
		go= (ImageView) findViewById(R.id.go);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// routeListHidden is true while the route list is hidden. Each tap shows or hides the list and
				// flips routeListHidden.
				if(routeListHidden){
					go.setBackgroundResource(R.drawable.ranking_off);
					TranslateAnimation      mShowAction = new TranslateAnimation(
							Animation.ABSOLUTE,     0.0f,     Animation.ABSOLUTE,     0.0f,
							Animation.RELATIVE_TO_SELF,     -1.0f,     Animation.RELATIVE_TO_SELF,      0.0f);
					mShowAction.setDuration(500);
					routeListView.setAnimation(mShowAction);
					routeListView.setVisibility(View.VISIBLE);
					routeListHidden=false;
				}else{
					routeListHidden=true;
					go.setBackgroundResource(R.drawable.randking_on);
					TranslateAnimation      mHiddenAction = new TranslateAnimation(
							Animation.ABSOLUTE,     0.0f,     Animation.ABSOLUTE,      0.0f,
							Animation.RELATIVE_TO_SELF,      0.0f,      Animation.RELATIVE_TO_SELF,      -1.0f);
					mHiddenAction.setDuration(1000);
					routeListView.setAnimation(mHiddenAction);
					routeListView.setVisibility(View.GONE);
				}
			}
		});
		// All three requests are enqueued without waiting, so their callbacks can arrive in any
		// order. Messages 2 and 5 are independent, and the ranking shown is whichever loadRanking
		// response comes back last.
		loadRoutes();
		initRefreshListener();
		getTeam();
	}

	public void getTeam() {
		FormEncodingBuilder builder=new FormEncodingBuilder();
		builder.add("activityId",App.ActivityID+"");
		Request request =new Request.Builder().url(App.URL+"/getTeamDto.do").post(builder.build())
				.addHeader("Authentication", App.result_tag).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()+"-----------------onFailure2------------------");
			}
			private int size;
			@Override
			public void onResponse(Response response) throws IOException {

				Gson gson = new Gson();
				Team team=gson.fromJson(response.body().string() , Team.class);
				// Writes routeId on a worker thread. Load-more later reads it to know which route
				// to page through. A reply without a team leaves the route to the user's pick.
				if(team.getResult()!=null){
					routeId=team.getResult().getRouteId();
					routeName =team.getResult().getRouteName();
					TLog.log("4444444444444444444");
					handler.sendEmptyMessage(5);
				}
			}
		});

	}

	private void initRefreshListener() {
		//刷新时回调
		lv.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			//下拉刷新 刷新控件进行数据刷新时回调
			public void pullDownRefresh(final RefreshListView refreshLv) {
				// Pull-to-refresh fetches nothing. It only waits one second on a background
				// thread, then ends the refresh indicator on the UI thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						SystemClock.sleep(1000);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								lv.onRefreshCompleted();
							}
						});
					}
				}).start();


			}

			//上拉加载更多 刷新控件中listview的滑动状态改变回调
			public void loadMore(final RefreshListView refreshLv) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						SystemClock.sleep(1000);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Starts the fetch for the next page. The refresh indicator is
								// cleared right away, before the response arrives.
								loadNextRankingPage(routeId+"");
								lv.onRefreshCompleted();
							}
						});
					}
				}).start();
			}
		});
	}

	private class TeamRankingAdapter extends BaseAdapter {
		private Context context;
		private final LayoutInflater mInflater;
		/**
		 * count is ignored. getCount always reads rankingList.size() live.
		 */
		public TeamRankingAdapter(Context context,int count) {
			this.context=context;
			 mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return rankingList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View inflate = View.inflate(context, R.layout.item_ranking, null);
			LinearLayout main = (LinearLayout) inflate.findViewById(R.id.main);
			main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTeamDetails(position);
				}
			});
			TextView teamNumber = (TextView) inflate.findViewById(R.id.teamNumber);
			TextView name = (TextView) inflate.findViewById(R.id.name);
			TextView credits2 = (TextView) inflate.findViewById(R.id.credits2);
			TextView consumingTime2 = (TextView) inflate.findViewById(R.id.consumingTime2);
			// consumingTime is given in milliseconds. See long2time for the format.
			String consumingTime = long2time(rankingList.get(position).getConsumingTime());

			teamNumber.setText(rankingList.get(position).getTeamNumber());
			name.setText(rankingList.get(position).getName());
			credits2.setText(""+rankingList.get(position).getCredits());
			consumingTime2.setText(consumingTime);
			return inflate;
		}
	}

	class RouteNameAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return routeNames.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View inflate=View.inflate(activity_ranking_activity.this,R.layout.item_lv_ranking,null);
			TextView t1= (TextView) inflate.findViewById(R.id.t1);
			t1.setText(""+routeNames[position]);
			return inflate;
		}
	}
	//获取活动的全部路线
	public void loadRoutes() {
		Intent intent=getIntent();
		// Throws if the starting Intent has no extras or no "id". The value is expected to be a
		// String.
		id = (String) intent.getExtras().get("id");
		TLog.log(id+"id-----------------");
		FormEncodingBuilder builder=new FormEncodingBuilder();
		builder.add("activityId",id.trim());
		Request request =new Request.Builder().url(App.URL+"/getRoutesByActivity.do").post(builder.build())
				.addHeader("Authentication", App.result_tag).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()+"-----------------onFailure------------------");
			}
			private int size;
			@Override
			public void onResponse(Response response) throws IOException {

				Gson gson = new Gson();
				grouping grouping=gson.fromJson(response.body().string() , grouping.class);
				// The array is sized before the status check, so a non-OK response still replaces
				// routeNames, with empty slots.
				routeNames=new String[grouping.getResult().size()];
				if(grouping.getStatus().equals("OK")){
					for (int i=0;i<grouping.getResult().size();i++){
						routes.add(grouping.getResult().get(i));
						routeNames[i]=grouping.getResult().get(i).getName();
					}
					Message msg =new Message();
					msg.what=2;
					handler.sendMessage(msg);
				}

			}
		});
	}
	//根据路线获取参赛队伍排名
	public void loadRanking(String pid) {
		Intent intent=getIntent();
		id = (String) intent.getExtras().get("id");
		TLog.log(id+"id-----------------"+pid);
		FormEncodingBuilder builder=new FormEncodingBuilder();
		builder.add("activityId",id);
		builder.add("routeId",pid);
		Request request =new Request.Builder().url(App.URL+"/getTeamRanking.do").post(builder.build())
				.addHeader("Authentication", App.result_tag).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()+"-----------------onFailure2------------------");
			}
			private int size;

			@Override
			public void onResponse(Response response) throws IOException {

				Gson gson = new Gson();
				final TeamRanking ranking=gson.fromJson(response.body().string() , TeamRanking.class);
				if(ranking.getStatus().equals("OK")){
					// When the list has results, it replaces the current ranking on the UI thread,
					// where the adapter reads it, and the page count moves on from there. When it
					// is empty, the ranking list is hidden through message 11.
					if(ranking.getResult().size()!=0){
						TLog.log(ranking.getResult().size()+"----大小");
						handler.post(new Runnable() {
							@Override
							public void run() {
								rankingList.clear();
								for (int i=0;i<ranking.getResult().size();i++){
									rankingList.add(ranking.getResult().get(i));
								}
							}
						});
						Message msg =new Message();
						msg.what=1;
						handler.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(11);
					}

				}
			}
		});
	}
	public void loadNextRankingPage(String pid) {
		Intent intent=getIntent();
		id = (String) intent.getExtras().get("id");
		TLog.log(id+pid+"  id-----------------"+nextPage);
		FormEncodingBuilder builder=new FormEncodingBuilder();
		builder.add("activityId",id);
		builder.add("routeId",pid);
		builder.add("page",""+nextPage);
		// Pages hold 10 items. A page is only requested with nextPage, and nextPage increases after a
		// non-empty page has been appended.
		builder.add("pageSize","10");
		Request request =new Request.Builder().url(App.URL+"/getTeamRanking.do").post(builder.build())
				.addHeader("Authentication", App.result_tag).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()+"-----------------onFailure2------------------");
			}
			private int size;

			@Override
			public void onResponse(Response response) throws IOException {

				Gson gson = new Gson();
				final TeamRanking ranking=gson.fromJson(response.body().string() , TeamRanking.class);
				if(ranking.getStatus().equals("OK")){
					if(ranking.getResult().size()!=0){
						TLog.log(ranking.getResult().size()+"----大小");
						// Appended on the UI thread, where the adapter reads rankingList.
						handler.post(new Runnable() {
							@Override
							public void run() {
								for (int i=0;i<ranking.getResult().size();i++){
									rankingList.add(ranking.getResult().get(i));
								}
								nextPage++;
							}
						});
						Message msg =new Message();
						msg.what=1;
						handler.sendMessage(msg);
					}

				}

			}
		});
	}

	/**
	 * Example: 90061000 ms becomes 90061 s, which is 1 day, 1 h, 1 min, 1 s, so "1天 01:01:01". The
	 * day prefix appears only when there is at least 24 h.
	 */
	private String long2time(Long millis){
		//毫秒秒分取整
		String time =	"";

		long second = millis / 1000;
		long minute = second / 60;
		second %= 60;
		long hour = minute / 60;
		minute %= 60;
		long day = hour / 24;
		hour %= 24;

		if(day>0){
			time =day+"天 ";
		}


		time =time+String.format("%1$02d:%2$02d:%3$02d", hour, minute, second);
		return  time;
	}

	//将毫秒时间格式化为时分秒
	public String getTime(String time){
			//long转换成Date类型
		long sd=Long.parseLong(time)-28800000;
		Date dat=new Date(sd);
		//Date转换成Calendar类型
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTime(dat);
		//设置时间格式
		SimpleDateFormat format=new SimpleDateFormat("hh:mm:ss");
		String sb=format.format(gc.getTime());
		return sb;
	}
private void showTeamDetails(int i){
				//设置dialog的布局
				View dialogView = LayoutInflater.from(this).inflate(R.layout.particular, null);
				//设置dialog效果
				final MyDialog builder = new MyDialog(this,0,0, dialogView,R.style.dialog);
				TextView n1 = (TextView) dialogView.findViewById(R.id.n1);
				TextView n2 = (TextView) dialogView.findViewById(R.id.n2);
				TextView n3 = (TextView) dialogView.findViewById(R.id.n3);
				TextView n4 = (TextView) dialogView.findViewById(R.id.n4);
				TextView n5 = (TextView) dialogView.findViewById(R.id.n5);
				TextView n6 = (TextView) dialogView.findViewById(R.id.n6);
				n1.setText(""+rankingList.get(i).getTeamNumber());
				n2.setText(""+rankingList.get(i).getName());
				n3.setText(""+rankingList.get(i).getCredits());
				String consumingTime=long2time(rankingList.get(i).getConsumingTime());
				n4.setText(""+rankingList.get(i).getStartTimeStr());
				n5.setText(""+rankingList.get(i).getEndTimeStr());
				n6.setText(consumingTime);
				TextView t2 = (TextView) dialogView.findViewById(R.id.t2);
				//点击关闭Dialog
				t2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});
				// The dialog can only be closed through the t2 view.
				builder.setCancelable(false);
				builder.show();



	}
	}
