/*
 * Shows one vendor's missions as a grid of tiles loaded from a mission-list endpoint, and opens
 * either a countdown screen or a mission screen when a tile is tapped. loadMissions posts the
 * saved token and the vendor id as JSON and, when the response status is true, fills four parallel
 * arrays indexed by grid position: mission JSON strings, ids, open-day counts and runnable-day
 * counts. ChannelAdapter reads these arrays to draw tiles, and its getView also writes the day
 * counts that the tile's tap handler later reads to pick the target screen. Each tap sends a local
 * broadcast that sets a static stale flag, so onResume reloads the list when the user returns.
 * Pull-to-refresh reloads without the loading dialog, and the toolbar's news item opens a popup
 * listing a coin row and the saved mission-log titles.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.BrandNameActivity;
import com.dornetix.footPoint.ui.BrandNameOpenActivity;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.widget.ChannelImageView;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.PopupListAdapter;
import com.dornetix.footPoint.ui.widget.SquareImageView;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the SwipeRefreshLayout wired in onCreateView calls onRefresh on
 * a pull gesture.
 */
public class ChannelListFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG = ChannelListFragment.class.getSimpleName();

	/**
	 * Library singleton, configured in onCreateView and used by ChannelAdapter to load every tile
	 * icon.
	 */
	com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private GridView gridView = null;
	/**
	 * Null until onCreateView runs; onResume checks it so a stale flag seen before the view exists
	 * does not start a load.
	 */
	ChannelAdapter adapter;
	/**
	 * Set in onAttach, which runs before onCreate and onCreateView, so requests, prefs and toasts
	 * can use it from then on.
	 */
	Context context;
	Activity activity;
	
	private ListView popupList;
	
	Toolbar toolbar;
	TextView titleView;
	
	private SwipeRefreshLayout refreshLayout;

	private MenuItem newsItem;

	/**
	 * The four arrays are parallel and are replaced together by each successful load, so index i
	 * in each refers to the same mission. Only missionInfos decides getCount. The two day arrays
	 * start at zero and are filled in by getView as tiles are bound.
	 */
	String[] missionIds = null;
	String[] missionInfos = null;
	int[] openDays = null;
	int[] runnableDays = null;

	/**
	 * Replaced in onCreateView by the "vendor_id" argument, so this default is only what a load
	 * would send if it ran before that.
	 */
	String vendorId = "1";
	
    /**
     * Static, so an update broadcast received by any instance marks the list stale for every
     * instance; it is read and cleared in onResume().
     */
    private static boolean needUpdate = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment
     * and not just its view.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals("android.intent.action.ChannelListFragmentUpdate") ) {
            	// Takes the flag from the "update" extra with a default of false, so a broadcast
            	// without that extra clears the stale mark instead of setting it.
            	needUpdate = intent.getBooleanExtra("update", false);
            }
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get tracker.
		mTracker = ((BeaconApplication) getActivity().getApplication()).getTracker();
		
        // 接收列表更新廣播 start
        android.support.v4.content.LocalBroadcastManager broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ChannelListFragmentUpdate");
        // Uses the same local broadcast manager that the tile tap in ChannelAdapter sends through,
        // so those broadcasts reach this receiver.
        broadcastManager.registerReceiver(updateReceiver, filter);
        // 接收列表更新廣播 end

        setHasOptionsMenu(true);
	}

	// onCreate 註冊的列表更新廣播，在 Fragment 銷毀時取消
	@Override
	public void onDestroy() {
		android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(
				R.layout.fragment_channel_list, container, false);
		
        Bundle bundle =  getArguments();
        // Arguments are required here: if none were set, bundle is null and this call throws;
        // "name" is read from the same bundle for the toolbar title.
        vendorId = bundle.getString("vendor_id");
        
		gridView = (GridView) rootView.findViewById(R.id.gv_channel_list);
		
		// SwipeRefreshLayout
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_channel_list);
        // A pull gesture calls onRefresh; the colour list only sets the spinner's cycling colours.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
        
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Built from the context stored in onAttach; disk-cached images are given file names made
        // from hash codes of their URIs.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration localImageLoaderConfiguration = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).build();
        imageLoader.init(localImageLoaderConfiguration);
		// The adapter must exist before loadMissions, because the load callback calls
		// notifyDataSetChanged on it.
		adapter = new ChannelAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickListener());
        
        // The first load shows the loading dialog; pull-to-refresh loads show the swipe spinner
        // instead.
        loadMissions(true);
        
        // Toolbar
        setupToolbar(bundle.getString("name"));
        
		// Reports a screen view for this list each time its view is created.
		mTracker.setScreenName("Mission-Mission List");
		mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		
        return rootView;
    }
	
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The stored context is the host Activity as well; the cast only happens when that holds.
        this.context = activity;
        if (activity instanceof Activity) {
            this.activity = (Activity) activity;
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        
        // Clearing the flag before loading means one stale mark causes exactly one reload with the
        // loading dialog.
        if (needUpdate && adapter != null) {
        	needUpdate = false;
    	    loadMissions(true);
        }
        // newsItem is assigned in onCreateOptionsMenu, so on a resume before the menu exists there
        // is nothing to update yet.
        if(newsItem != null){        	
        	updateNewsMenu();
        }
    }	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		AppUtils.logError(TAG, "ChannelListFragment isVisibleToUser=" + isVisibleToUser);
	}

	// SwipeRefreshLayout
    @Override
    public void onRefresh() {
    	
        // 將Channel清除
        if (missionInfos != null && missionInfos.length > 0) {
			
        	AppUtils.logInfo(TAG, "Remove Cache mMissionInfo.length=" + missionInfos.length);
			for(int i = 0; i < missionInfos.length; i++) {
				try {
					JSONObject tmpMission = new JSONObject(missionInfos[i]);
					tmpMission.getString("icon_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        	// Dropping missionInfos makes getCount return 0, so the grid empties while the reload
        	// runs; the other arrays are left in place, but nothing reads them beyond getCount.
        	missionInfos = null;
			adapter.notifyDataSetChanged();					
		}

        // false means the response handlers stop the swipe spinner rather than closing a dialog.
        loadMissions(false);
        
        // A ten-second guard: if no response callback has stopped the spinner by then, it is
        // stopped here and a network-error toast is shown. If a callback already ran, isRefreshing
        // is false and nothing happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(context.getApplicationContext(), 
                    		context.getString(R.string.toast_network_error), 
                    		Toast.LENGTH_LONG).show();
                }
            }
        }, 10000L);
        
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// action_news must already be in the menu, since nothing is inflated here and
		// updateNewsMenu dereferences newsItem directly.
		newsItem = menu.findItem(R.id.action_news);
		
	 	updateNewsMenu();
	 	
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setupToolbar(String title){
        // The toolbar belongs to the host activity's layout; it is installed as the support action
        // bar again each time this view is created.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        // The title is cleared so only the centred TextView found below shows text.
        toolbar.setTitle("");
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            		// Back goes to the previous fragment on the back stack rather than leaving the
            		// activity.
            		getActivity().getSupportFragmentManager().popBackStack();
            }
    	});
        titleView = (TextView) getActivity().findViewById(R.id.toolbar_title); //action bar 的方法, 置中title 的生法
        titleView.setText(title);
	}
	/**
	 * Assigned in onCreate and used in onCreateView, so onCreate must run first.
	 */
	private com.google.android.gms.analytics.Tracker mTracker;
	
	private void updateNewsMenu(){
		
		
		boolean showFlag = false;
		// The read flag is kept as a string: null means never set and is initialised to "false";
		// any stored value other than "false" shows the indicator layout. For example "true" picks
		// menu_item_more_show, and "false" picks menu_item_more.
		String readFlag = AppPrefs.getNotificationReadFlag(context);
		if(readFlag != null){
			if(readFlag.equals("false")){
				showFlag = false;
			}else{
				showFlag = true;
			}
		}else{
			AppPrefs.setNotificationReadFlag(context, String.valueOf(false));
		}
		
		
		
		if(showFlag){
			newsItem.setActionView(R.layout.menu_item_more_show);
		}else{
			newsItem.setActionView(R.layout.menu_item_more);
		}
		
		// Both action layouts are checked for the button; the click handling is wired only when
		// the button is present.
		if(newsItem.getActionView().findViewById(R.id.ib_menu_item_more) != null) {
			final ImageButton moreButton = (ImageButton) newsItem.getActionView().findViewById(R.id.ib_menu_item_more);
			moreButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() 
				{
					moreButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int[] location = new int[2];
					moreButton.getLocationOnScreen(location);
					// Get the x, y location and store it in the location[] array
					// location[0] = x, location[1] = y.
					int x = location[0];
					int y = location[1];
				}
			});
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is reset to "false" and the action view rebuilt first, so the
					// indicator disappears before the popup opens.
					AppPrefs.setNotificationReadFlag(context, String.valueOf(false));
					updateNewsMenu();
					// The anchor is MainActivity's static menuButtonLocation, so the popup follows
					// whatever point that field holds.
					showPopup(activity, MainActivity.menuButtonLocation);
				}
			});
			
		}

	}
	
    private void showPopup(final Activity context, Point p) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Width is two thirds of the screen, e.g. 1080 px wide gives 720 px; the two-fifths height
        // is replaced below by a row-based height.
        int popupWidth = width *2/3;
        int popupHeight = height *2/5;
        // Inflate the popup_layout.xml
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        
        popupList = (ListView) layout.findViewById(R.id.lv_popup);
        
        List<String> messages = new ArrayList<String>();
        
        // 加入現有金幣數
        String coin = "coin";
        // The first row is always the literal "coin"; PopupListAdapter decides how that row is
        // shown.
        messages.add(coin);
        
        // 加入積分紀錄
		String missionLog = AppPrefs.getMissionLog(this.context);
		if(missionLog != null) {			
			String[] tmpLog = missionLog.split(":");
			for (int i=tmpLog.length -1; i>=0; i--){
			    String[] tmpLine = tmpLog[i].split(";");
				String title = tmpLine[0];
			    String date = tmpLine[1];
			    
				AppUtils.logError(TAG, "title=" + title);
				AppUtils.logError(TAG, "time=" + date);
					
		        messages.add(title);
			}
		}
		
		// Height is 60 dp per row with a cap of four rows: three messages give 180 dp, ten
		// messages give 240 dp and the list scrolls.
		if (messages.size() < 4) {
        	popupHeight = Math.round(AppUtils.dpToPx(60.0F, this.context) * messages.size());
		}else{
        	popupHeight = Math.round(AppUtils.dpToPx(60.0F, this.context) * 4.0F);
		}
		
        PopupListAdapter listAdapter = new PopupListAdapter(this.context, messages);
        popupList.setAdapter(listAdapter);
     
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        // Being focusable lets the popup take the back key; with the background drawable set
        // below, a touch outside also dismisses it.
        popup.setFocusable(true);
 
        // Offsets are raw pixels added to the anchor point.
        int OFFSET_X = 60;
        int OFFSET_Y = 0;

        
        TypedValue tv = new TypedValue();
        // 60 px is the fallback when the theme does not resolve actionBarSize.
        int actionBarHeight = 60;
        // The popup is placed below the action bar from the anchor: with p = (900, 50) and a 168
        // px action bar it is shown at (960, 218).
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
        	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        // Clear the default translucent background
        popup.setBackgroundDrawable(new BitmapDrawable());
 
        // Displaying the popup at the specified location, + offsets.
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y + actionBarHeight);
    }

	/**
	 * Grid item clicks are not used for navigation; the click listener set on each tile image in
	 * getView does that.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		}
	}

	private void loadMissions(final boolean showLoading) {
        // A new client is made for every load; the body is a JSON object with the saved access
        // token and the current vendorId.
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        JSONObject params = new JSONObject();
        
        try {
        	params.put("user_access_token",AppPrefs.getToken(context));
        	params.put("vendor_id", vendorId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
		// Create Request entity
		cz.msebera.android.httpclient.entity.StringEntity entity = null;
		try {
			AppUtils.logError(TAG, "json vendor_id=" + vendorId);
			
			entity = new cz.msebera.android.httpclient.entity.StringEntity(params.toString());
			entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The dialog is always created but shown only when showLoading is true; every callback
		// uses the same flag to close either this dialog or the swipe spinner, whichever was
		// shown.
		final LoadingDialog dialog = new LoadingDialog(context);
		// Progress dialog
		if(showLoading) {
			dialog.show("");
		}
		
        // Four callbacks cover success and failure, each with a JSON object body or a JSON array
        // body; every one of them ends the progress indicator.
        client.post(context, AppPrefs.MISSION_LIST_URL, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
					JSONObject response) {
				AppUtils.logError(TAG, "response=" + response.toString());
				
				// 將loading關閉
				if(showLoading) {
					dialog.dismiss("");
				}else{ 
					refreshLayout.setRefreshing(false);
				}
				
				try {
					// "status" and "vendor_id" must both be present: a missing key throws before
					// the list is touched, and a false status also leaves the current arrays as
					// they were.
					boolean status = response.getBoolean("status");
					int vendorId = response.getInt("vendor_id");

					if(status) {
						
						JSONArray missionList = response.getJSONArray("missionList");				
						AppUtils.logError(TAG, "missionList=" + missionList.toString());
						
						// All four arrays are allocated at the new length together, which keeps
						// them parallel; day counts start at 0 until getView computes them.
						missionInfos = new String[missionList.length()];
						missionIds = new String[missionList.length()];
						openDays = new int[missionList.length()];
						runnableDays = new int[missionList.length()];
						
						for(int i=0; i<missionList.length(); i++) {
							missionInfos[i] = missionList.getJSONObject(i).toString();
							missionIds[i] = missionList.getJSONObject(i).getString("id");
							openDays[i] = 0;
							runnableDays[i] = 0;
						}						
						// Redraws the grid from the new arrays; getCount now returns the new
						// mission count.
						adapter.notifyDataSetChanged();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// An array body on success only ends the progress indicator; the list is not changed.
			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
					JSONArray timeline) {
				AppUtils.logError(TAG, "timeline=" + timeline.toString());
				
				// 將loading關閉
				if(showLoading) {
					dialog.dismiss("");
				}else{ 
					refreshLayout.setRefreshing(false);
				}
				
			}
			
			// An object-bodied failure shows the server's "message" and sends the user to
			// LoginActivity with auto set to false, finishing the host activity.
			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
					Throwable throwable,
					JSONObject response) {
				
				// 將loading關閉
				if(showLoading) {
					dialog.dismiss("");
				}else{ 
					refreshLayout.setRefreshing(false);
				}

				String message = null;
				try {
					
					message = response.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(ChannelListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent(ChannelListFragment.this.getActivity(), LoginActivity.class);
				intent.putExtra("auto", false);
				ChannelListFragment.this.startActivity(intent);
				ChannelListFragment.this.getActivity().finish();
				
				AppUtils.logError(ChannelListFragment.class.getSimpleName(), "1 " + response.toString());
			}
			
			// An array-bodied failure only ends the progress indicator and logs the body; the user
			// stays on this screen.
			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
					Throwable throwable,
					JSONArray errorResponse) {

				// 將loading關閉
				if(showLoading) {
					dialog.dismiss("");
				}else{ 
					refreshLayout.setRefreshing(false);
				}

				AppUtils.logError(ChannelListFragment.class.getSimpleName(), "2 " + errorResponse.toString());
			}

		});
		
	}
				
	/**
	 * Adapter over the fragment's arrays: the count comes from missionInfos, and each item and its
	 * id are just the position.
	 */
	private class ChannelAdapter extends BaseAdapter {
		Context context;
		public ChannelAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return (missionInfos != null) ? missionInfos.length:0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are, so every bind must set each field of the tile
			// again.
			LinearLayout layout = (LinearLayout) convertView;
			if (layout == null) {
				layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_channel_list, parent, false);
				
			}
			
			ChannelImageView imageView = (ChannelImageView) layout.findViewById(R.id.iv_channel_list);
			
	        // A new listener is set on every bind and captures this position, so it reads the
	        // arrays as they are when the tap happens.
	        imageView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

	                // 發出列表更新通知
	                Intent intent = new Intent();
	                // Every tile tap marks the list stale before leaving, so the next time onResume()
	                // runs it reloads the list with the loading dialog.
	                intent.setAction("android.intent.action.ChannelListFragmentUpdate").putExtra("update", true);
	                android.support.v4.content.LocalBroadcastManager.getInstance(ChannelListFragment.this.context).sendBroadcast(intent);
	            	
	            	Intent missionIntent = new Intent();
	            	// The id, icon, name, goto text and points are passed to the next screen; a
	            	// missing key stops the copying at that point, but the screen is still opened.
	            	missionIntent.putExtra("mission_id", missionIds[position]);
	            	long open_time = 0;
	            	try {
	            		
	            		JSONObject tmpMission = new JSONObject(missionInfos[position]);
						missionIntent.putExtra("icon_url", tmpMission.getString("icon_url"));
						missionIntent.putExtra("name", tmpMission.getString("name"));
						missionIntent.putExtra("goto", tmpMission.getString("goto"));
						missionIntent.putExtra("goldpoint", tmpMission.getInt("goldpoint"));
						missionIntent.putExtra("silverpoint", tmpMission.getInt("silverpoint"));
						if(tmpMission.has("runnable_time")){
							int run_time = tmpMission.getInt("runnable_time");
							// Both time extras are put as long values, runnable_time through a
							// cast and open_time through its long variable, so the receiving
							// screen must read them as long. open_time stays 0 when the key is
							// absent.
							missionIntent.putExtra("runnable_time", (long) run_time);
						}
						if(tmpMission.has("open_time")){
							open_time = tmpMission.getInt("open_time");
							missionIntent.putExtra("open_time", open_time);
						}

						
						AppUtils.logInfo("TAG", "Utils.countdownHour(open_time)="+AppUtils.hoursFromNow(open_time));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            	
	            	// Routing order: a positive runnable-day count, then a positive open-day
	            	// count, then positive hours until open_time, then positive minutes until it,
	            	// each opens the countdown screen; only when none is positive does the mission
	            	// screen open. The day counts are whatever getView last stored for this
	            	// position.
	            	AppUtils.logInfo(TAG, "mRunnableDate[pst]=" + runnableDays[position]);
	            	
		        	// 尚未開放的任務進入倒數頁, 其餘進入任務頁
            		if(runnableDays[position] > 0){
            			// Not yet runnable: for example runnable_time 2.3 days ahead gives
            			// runnableDays 3, sent as runnabledate with opendate 0.
            			missionIntent.putExtra("opendate", 0);
            			missionIntent.putExtra("runnabledate", runnableDays[position]);
            			missionIntent.setClass(ChannelListFragment.this.context, BrandNameOpenActivity.class);
                		startActivity(missionIntent);
            		}else if(openDays[position] > 0){
            			missionIntent.putExtra("opendate", openDays[position]);
            			missionIntent.putExtra("runnabledate", 0);
            			missionIntent.setClass(ChannelListFragment.this.context, BrandNameOpenActivity.class);
                		startActivity(missionIntent);
            		}else if(AppUtils.hoursFromNow(open_time) > 0){
            			// The time-based branches send the open-day count, which is 0 here because
            			// the earlier branch did not match.
            			missionIntent.putExtra("opendate", openDays[position]);
            			missionIntent.putExtra("runnabledate", 0);
            			missionIntent.setClass(ChannelListFragment.this.context, BrandNameOpenActivity.class);
                		startActivity(missionIntent);
            		}else if(AppUtils.minutesFromNowAtLeastOne(open_time) > 0){
            			missionIntent.putExtra("opendate", openDays[position]);
            			missionIntent.putExtra("runnabledate", 0);
            			missionIntent.setClass(ChannelListFragment.this.context, BrandNameOpenActivity.class);
                		startActivity(missionIntent);
            		}else{
	                	// Reached only when every counter is zero or negative, meaning the mission
	                	// is open now.
	                	missionIntent.setClass(ChannelListFragment.this.context, BrandNameActivity.class);
	            		startActivity(missionIntent);
            		}
	            }
	        });

			// 載入圖片前設定顯示選項
			com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
			.showImageOnLoading((Drawable)null)
			.showImageForEmptyUri(null)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

			try {
				// Every key read below is required: if any is missing, getString or getInt throws
				// and the rest of this tile's binding is skipped.
				JSONObject tmpMission = new JSONObject(missionInfos[position]);
				String pId = tmpMission.getString("parent_m_id"); 
				String cId = tmpMission.getString("id");
				String type = tmpMission.getString("type");
				boolean mRunnable = tmpMission.getBoolean("runnable");
				int mGoldpoint = tmpMission.getInt("goldpoint");
				int mSilverpoint = tmpMission.getInt("silverpoint");
				String mBarcode = tmpMission.getString("barcode"); 
				String mName = tmpMission.getString("name");
				String mGoto = tmpMission.getString("goto");
				String url = tmpMission.getString("icon_url"); 
				String content_url = tmpMission.getString("content_url"); 

				String style = tmpMission.getString("style"); 
				boolean is_qanda = tmpMission.getBoolean("is_qanda"); 
				
				AppUtils.logError(TAG, "url=" + url);
				AppUtils.logError(TAG, "runnable=" + mRunnable);
				AppUtils.logError(TAG, "type=" + type);
		    	  
				// The options above cache the icon in memory and on disk, round its corners with a
				// 20 px radius and scale it exactly to the view.
				imageLoader.displayImage(url, imageView, options);

				TextView tv_name = (TextView) layout.findViewById(R.id.tv_name_channel_list);
				TextView tv_goto = (TextView) layout.findViewById(R.id.tv_goto_channel_list);
				
				TextView tv_goldpoint = (TextView) layout.findViewById(R.id.tv_cl_gold_number);
				TextView tv_silverpoint = (TextView) layout.findViewById(R.id.tv_cl_silver_number);
				
				tv_name.setText(mName);
				tv_goto.setText(mGoto);
				
				tv_goldpoint.setText(""+mGoldpoint);
				tv_silverpoint.setText(""+mSilverpoint);
				
				SquareImageView iv_mission_type = (SquareImageView) layout.findViewById(R.id.iv_channel_list_type);
				TextView tv_left_day = (TextView) layout.findViewById(R.id.tv_channel_day);
				// 確認任務是否開放或是還要多久開放
				runnableDays[position] = 0;
		    	if(mRunnable){
		    		// Runnable missions count down to open_time.
		    		Integer runnable_time = new Integer(tmpMission.getInt("open_time"));
			    	String openTime = AppUtils.formatDate(runnable_time.longValue());
			    	
			    	AppUtils.logError(TAG, "openTime=" + openTime);
			    	// An empty formatted date means there is no open date to count to; openDays
			    	// then keeps its earlier value, which a fresh load sets to 0.
			    	if(openTime.length() > 0){
				    	openDays[position] = ((int) AppUtils.daysFromNow(runnable_time.longValue()));
				    	
				    	String subOpenTime[] = openTime.split("-");
				    	// The formatted date is expected as year-month-day separated by "-", with
				    	// at least three numeric parts.
				    	int openYear = Integer.valueOf(subOpenTime[0]);
						int openMonth = Integer.valueOf(subOpenTime[1]);
						int openDay = Integer.valueOf(subOpenTime[2]);

						Calendar dateCalendar = Calendar.getInstance();
						int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
	   					int mon = dateCalendar.get(Calendar.MONTH) + 1; //1月為0
	   					int year = dateCalendar.get(Calendar.YEAR);
	   					
	   					// Days from today's calendar date to the open date; a result of zero or
	   					// below, such as -3 for a date three days past, is clamped to 0.
	   					openDays[position] = ((int)AppUtils.daysBetween(year, mon, day, openYear, openMonth, openDay));
				    	
					   	if(openDays[position] <= 0){
					   		openDays[position] = 0;
					   	}
			    	}

		    		// The day counter starts hidden. Types "1" and "2" show the day icon with the
		    		// number when the count is non-zero, and otherwise the walk-in icon for "1" or
		    		// the scan icon for "2"; any other type leaves the icon as it was.
		    		tv_left_day.setVisibility(View.INVISIBLE);
		    		
		    		if(type.equals("1")) {
		    			if(openDays[position] != 0){
		    				iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_day_s));
		    				tv_left_day.setVisibility(View.VISIBLE);
		    				tv_left_day.setText(""+openDays[position]);
    		    		}else{
    		    			tv_left_day.setVisibility(View.INVISIBLE);
    		    			iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_walkin_s));
    		    		}
    	    		}else if(type.equals("2")){
    	    			if(openDays[position] != 0){
    	    				iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_day_s));
    	    				tv_left_day.setVisibility(View.VISIBLE);
    	    				tv_left_day.setText(""+openDays[position]);
    		    		}else{
    		    			tv_left_day.setVisibility(View.INVISIBLE);
    		    			iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_scan_s));
    		    		}
    	    		}
		    	}else{
		    		// Missions that are not runnable count down to runnable_time instead.
		    		String runnableTime = AppUtils.formatDate(new Integer(tmpMission.getInt("runnable_time")).longValue());
		    		if(runnableTime.length() > 0){
				    	String subRunnableTime[] = runnableTime.split("-");
				    	int runnableYear = Integer.valueOf(subRunnableTime[0]);
						int runnableMonth = Integer.valueOf(subRunnableTime[1]);
						int runnableDay = Integer.valueOf(subRunnableTime[2]);
						

						Calendar dateCalendar = Calendar.getInstance();
	   					int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
	   					int mon = dateCalendar.get(Calendar.MONTH) + 1; //1月為0
	   					int year = dateCalendar.get(Calendar.YEAR);
	   					
				    	// Fractional days are rounded up, so 2.3 days shows 3 and 0.1 days shows
				    	// 1; any future time counts as at least one day, and a past time gives 0.
				    	if(0 < AppUtils.daysFromNowFloat(tmpMission.getInt("runnable_time"))){
				    		runnableDays[position] = (int) Math.ceil(AppUtils.daysFromNowFloat(tmpMission.getInt("runnable_time")));
				    	}else{
				    		runnableDays[position] = 0;
				    	}
					   	if(runnableDays[position] <= 0){
					   		runnableDays[position] = 0;
					   	}
		    		}
				   	
    	    		// Same icon rules as the runnable branch, driven by the runnable-day count.
    	    		if(type.equals("1")) {
    		    		if(runnableDays[position] != 0){
    		    			iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_day_s));
    		    			tv_left_day.setVisibility(View.VISIBLE);
    		    			tv_left_day.setText(""+runnableDays[position]);
    		    		}else{
    		    			tv_left_day.setVisibility(View.INVISIBLE);
    		    			iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_walkin_s));
    		    		}
    	    		}else if(type.equals("2")){
    		    		if(runnableDays[position] != 0){
    		    			iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_day_s));
    		    			tv_left_day.setVisibility(View.VISIBLE);
    		    			tv_left_day.setText(""+runnableDays[position]);
    		    		}else{
    		    			tv_left_day.setVisibility(View.INVISIBLE);
    		    			iv_mission_type.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(ChannelListFragment.this.context,R.drawable.v2_icon_scan_s));
    		    		}
    	    		}
		    	}

			} catch (JSONException e) {
				// JSON errors are only printed, so the tile returns in whatever state it reached.
				e.printStackTrace();
			}
			
			return layout;
		}
		
	}
}
