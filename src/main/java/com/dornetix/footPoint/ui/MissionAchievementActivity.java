/*
 * Shows the missions the user has completed, page by page, together with the gold and silver
 * totals. onCreate requests page 0; each successful reply sets totalCount, advances pageIndex,
 * adds to loadedCount and appends rows to MissionAdapter. The scroll listener asks for the next
 * page when the list stops at its last row while loadedCount is below totalCount. These three
 * counters are shared by the request callback and the scroll listener, and AsyncHttpClient
 * delivers the callbacks on the thread that started the request, so the views are updated there
 * directly.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.MissionAdapter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 個人選單 任務功勳
 */
public class MissionAchievementActivity extends BaseActivity {

	private static final String TAG = MissionAchievementActivity.class.getSimpleName();

	private GestureFrameLayout gestureLayout;

	private MissionAdapter adapter;

	private ListView missionList;
	
	private TextView missionCountText;
	
	private TextView goldText;
	
	private TextView silverText;
	
	private TextView emptyText;
	
	private Tracker tracker;
	
	/**
	 * Paging state: for example, with a total of 25 and ten rows per reply, the first reply leaves
	 * pageIndex 1 and loadedCount 10; scrolling to the end then asks for page 1, and after the
	 * third reply loadedCount reaches 25 and paging stops.
	 */
	private int pageIndex=0;
	private int loadedCount=0;
	private int totalCount=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mission_achievement);
		
		//GA
		tracker=((BeaconApplication) getApplication()).getTracker();
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.v2_bt_return);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText(getResources().getString(R.string.success_mission));

		gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
		gestureLayout.setActivity(this);

		missionCountText=(TextView)findViewById(R.id.tv_mission_success_mission_achievement);
		goldText=(TextView)findViewById(R.id.tv_gold_number_mission_achievement);
		silverText=(TextView)findViewById(R.id.tv_slivers_number_mission_achievement);
		emptyText=(TextView)findViewById(R.id.tv_no_mission_achievement);
		missionList = (ListView) findViewById(R.id.lv_mission_achievement_list);
		adapter = new MissionAdapter(this);

		loadMissions(true);

		missionList.setAdapter(adapter);
		
		missionList.setOnScrollListener(scrollListener);
		
		//GA
		tracker.setScreenName("Achievement-Mission");
    
		tracker.send(new HitBuilders.ScreenViewBuilder().build());		
	}
	
	/**
	 * Sends a JSON body with the token and the current pageIndex to the mission list endpoint and
	 * shows a loading dialog, which every callback below hides.
	 */
	private void loadMissions(final boolean loadMore) {
		AsyncHttpClient client=new AsyncHttpClient();
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("user_access_token", AppPrefs.getToken(this));
			jsonParams.put("page", pageIndex);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}	
		// If the entity cannot be built it stays null and is posted as it is.
		StringEntity entity=null;
		try {
			entity = new StringEntity(jsonParams.toString());
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final LoadingDialog dialog = new LoadingDialog(this);
      	dialog.showLoading("");
		client.post(MissionAchievementActivity.this, AppPrefs.userMissionListUrl, entity, "application/json", new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {					
					AppUtils.logError(TAG,"response="+response.toString());
					dialog.hideLoading("");
					try {
						// The totals are read before status is checked, so a reply without these
						// keys throws and is caught, leaving the screen as it was.
						boolean status = response.getBoolean("status");
						int goldnumber=response.getInt("total_goldpoint");
						int silvernumber=response.getInt("total_silverpoint");
						if(status){		
							
							totalCount=response.getInt("total");
							JSONArray missionArray=response.getJSONArray("missionList");
							
							// Every call here passes true, so each successful reply advances the
							// page.
							if(loadMore)
							{
								pageIndex++;
								loadedCount+=missionArray.length();
							}
							
							if(missionArray.length()>0)
							{
								int gold = 0;
								int silver = 0;
								// Shows the running number of rows fetched so far, not the
								// server's total.
								missionCountText.setText(String.valueOf(loadedCount));
								
								for(int i=0;i<missionArray.length();i++){
									// Every field is required; a missing key throws and stops the
									// loop, while rows added earlier stay.
									String id = missionArray.getJSONObject(i).getString("id");
									String name = missionArray.getJSONObject(i).getString("name");
									String gotoName = missionArray.getJSONObject(i).getString("goto");
									String executive = missionArray.getJSONObject(i).getString("executive");
									String more = missionArray.getJSONObject(i).getString("more");
									boolean state = missionArray.getJSONObject(i).getBoolean("state");
									int goldpoint = missionArray.getJSONObject(i).getInt("goldpoint");
									int silverpoint = missionArray.getJSONObject(i).getInt("silverpoint");
									// create_time is read as an int and widened to long before
									// formatting.
									String time =AppUtils.formatDate(new Integer(missionArray.getJSONObject(i).getInt("create_time")).longValue());
									String fromfriend = missionArray.getJSONObject(i).getString("fromfriend");
									Map<String, Object> mission = new HashMap<String, Object>();
									// Points are shown with a leading plus, so a goldpoint of 5
									// becomes "+5".
									mission.put("gold", "+"+goldpoint);
									mission.put("silver", "+"+silverpoint);
									mission.put("info", name);
									mission.put("date", time);
									gold+=goldpoint;
									silver+=silverpoint;
									adapter.addItem(mission);
								}
								// The labels show the totals sent by the server in this reply.
								goldText.setText(String.valueOf(goldnumber));
								silverText.setText(String.valueOf(silvernumber));
								emptyText.setVisibility(View.GONE);
							}
							else if(adapter.getCount()==0)
							{
								// A page that returns no rows shows the empty text only when
								// earlier pages added none.
								emptyText.setVisibility(View.VISIBLE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}

			// A top-level JSON array is only logged; no rows are added.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
						JSONArray timeline) {
				AppUtils.logError(TAG,"timeline="+timeline.toString());
				dialog.hideLoading("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// A failure only closes the dialog; the paging counters stay as they were, so the
				// next idle scroll at the bottom asks for the same page again.
				dialog.hideLoading("");
				try {
					boolean status = errorResponse != null && errorResponse.getBoolean("status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorArray) {
				AppUtils.logError(TAG,"onFailure Arrary="+errorArray.toString());
				dialog.hideLoading("");
			}
			
		});
	}
	
	/**
	 * Does nothing while the list moves; it acts only when scrolling stops.
	 */
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState){
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	        	// scrolled to the last row: request the next page
	            if(missionList.getLastVisiblePosition() == missionList.getCount() - 1 && loadedCount < totalCount){                
	                loadMissions(true);
	            }
	            break;
            default:
            	break;
			}
		}
		
	};
}
