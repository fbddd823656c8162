/*
 * Shows up to five category tiles and an ad banner, and moves on to deeper screens when they are
 * tapped. The categories arrive as a JSON string in the "categoryList" argument. Tiles one to four
 * post that category's id to the vendor-list endpoint and, if vendors come back, replace this
 * fragment's container with MissionChannelFragment. The fifth tile opens MonthlyFragment. The ad
 * list is fetched once per view, using a cache time kept in AppPrefs; ads active at that moment
 * feed bannerUrls. A random one is shown on load, resume or visibility, and currentBannerUrl maps
 * a banner tap back to the ad's page in WebViewActivity.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.WebViewActivity;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionFragment2 extends android.support.v4.app.Fragment implements View.OnClickListener {

	/**
	 * Log tag for every AppUtils.logError call in this class.
	 */
	private static final String TAG = MissionFragment2.class.getSimpleName();


	/**
	 * Set in onAttach and used by preferences, HTTP calls, dialogs and intents, so every method
	 * that uses it must run after attachment.
	 */
	Context context;
	com.nostra13.universalimageloader.core.ImageLoader imageLoader;

	Toolbar toolbar;
	TextView toolbarTitle;

	private com.google.android.gms.analytics.Tracker tracker;
	
	private DrawerLayout drawerLayout;

	private JSONArray categoryList;
	/**
	 * Holds one id per parsed category, in tile order; click handlers read slots 0 to 3 by
	 * position. It stays null when there are no arguments or the list is empty.
	 */
	private String[] categoryIds;
	
	/**
	 * Last vendor list received, serialized for the MissionChannelFragment arguments.
	 */
	private String vendorListJson;

	private ImageView missionAd;
	private ImageButton firstButton = null;

	private ImageButton ib3Button = null;
	private ImageButton ib4Button = null;
	private ImageButton ib5Button = null;
	private ImageButton spareButton = null;

	/**
	 * Only slots 0 and 1 are filled; the buttons for tiles three to five are kept in the ib3, ib4
	 * and ib5 fields.
	 */
	private ImageButton[] imageButtons = new ImageButton[5];
	private TextView[] categoryNameViews = new TextView[5];
	private TextView[] categorySubNameViews = new TextView[5];
	private TextView[] categoryEngNameViews = new TextView[5];

	/**
	 * Starts empty and is replaced on each successful ad response. Until then a banner tap finds
	 * no match and does nothing.
	 */
	private JSONArray adList = new JSONArray();

	/**
	 * URLs of the ads whose time window contained the moment the list was loaded; showRandomBanner
	 * picks from these.
	 */
	List<String> bannerUrls = new ArrayList<String>();
	/**
	 * Set each time a banner is displayed; onClick compares it with each ad's banner_url to find
	 * the link to open.
	 */
	String currentBannerUrl = "";
	
	/**
	 * Set from the last vendor response; true only when its vendorList had at least one entry.
	 */
	private boolean hasVendors = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		BeaconApplication application = (BeaconApplication) getActivity().getApplication();
		// The cast requires the app's Application class to be BeaconApplication.
		tracker = application.getTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_mission_5, container, false);

		// Get singletone instance of ImageLoader
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// Create configuration for ImageLoader
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
				.build();

		// Initialize ImageLoader with configuration.
		imageLoader.init(config);
		
		// The banner view; taps are routed to onClick through its ad case.
		missionAd = (ImageView) view.findViewById(R.id.missison_ad);
		missionAd.setOnClickListener(this);

		ib3Button = (ImageButton) view.findViewById(R.id.ib3_mission_fragment);
		ib3Button.setOnClickListener(this);

		ib4Button = (ImageButton) view.findViewById(R.id.ib4_mission_fragment);
		ib4Button.setOnClickListener(this);

		ib5Button = (ImageButton) view.findViewById(R.id.ib5_mission_fragment);
		ib5Button.setOnClickListener(this);

		// Slots 0 and 1 get both their button and their three labels. Slots 2 to 4 get labels
		// only, because their buttons were bound just above.
		for (int i = 0; i < categoryNameViews.length; i++) {

			switch (i) {
			case 0:
				imageButtons[i] = (ImageButton) view.findViewById(R.id.ib1_mission_fragment);
				imageButtons[i].setOnClickListener(this);

				categoryNameViews[i] = (TextView) view.findViewById(R.id.tv1_name_mission_fragment);
				categorySubNameViews[i] = (TextView) view.findViewById(R.id.tv1_sub_name_mission_fragment);
				categoryEngNameViews[i] = (TextView) view.findViewById(R.id.tv1_eng_name_mission_fragment);
				break;

			case 1:
				imageButtons[i] = (ImageButton) view.findViewById(R.id.ib2_mission_fragment);
				imageButtons[i].setOnClickListener(this);

				categoryNameViews[i] = (TextView) view.findViewById(R.id.tv2_name_mission_fragment);
				categorySubNameViews[i] = (TextView) view.findViewById(R.id.tv2_sub_name_mission_fragment);
				categoryEngNameViews[i] = (TextView) view.findViewById(R.id.tv2_eng_name_mission_fragment);
				break;

			case 2:
				categoryNameViews[i] = (TextView) view.findViewById(R.id.tv3_name_mission_fragment);
				categorySubNameViews[i] = (TextView) view.findViewById(R.id.tv3_sub_name_mission_fragment);
				categoryEngNameViews[i] = (TextView) view.findViewById(R.id.tv3_eng_name_mission_fragment);
				break;

			case 3:
				categoryNameViews[i] = (TextView) view.findViewById(R.id.tv4_name_mission_fragment);
				categorySubNameViews[i] = (TextView) view.findViewById(R.id.tv4_sub_name_mission_fragment);
				categoryEngNameViews[i] = (TextView) view.findViewById(R.id.tv4_eng_name_mission_fragment);
				break;

			case 4:
				categoryNameViews[i] = (TextView) view.findViewById(R.id.tv5_name_mission_fragment);
				categorySubNameViews[i] = (TextView) view.findViewById(R.id.tv5_sub_name_mission_fragment);
				categoryEngNameViews[i] = (TextView) view.findViewById(R.id.tv5_eng_name_mission_fragment);
				break;

			default:
				break;
			}

		}
		
		
		// With no arguments, categoryIds stays null and tiles one to four ignore taps. A
		// JSONException partway through leaves earlier tiles already labelled.
		Bundle arguments = getArguments();

		if (arguments != null) {
			try {
				categoryList = new JSONArray(arguments.getString("categoryList"));

				// categoryIds is sized from the JSON, but there are only five view slots, so a
				// sixth category fails at the setText call below. The click handlers read indexes
				// 0 to 3; a button whose category is missing does nothing.
				if (categoryList.length() > 0) {
					
					categoryIds = new String[categoryList.length()];

					for (int i = 0; i < categoryList.length(); i++) {
						
						categoryIds[i] = categoryList.getJSONObject(i).getString("id");

						String name = categoryList.getJSONObject(i).getString("name");
						String subName = categoryList.getJSONObject(i).getString("sub_name");
						String engName = categoryList.getJSONObject(i).getString("eng_name");
						// required fields, a missing one aborts parsing
						categoryList.getJSONObject(i).getString("bg_url");
						categoryList.getJSONObject(i).getInt("action");

						categoryNameViews[i].setText(name);
						categorySubNameViews[i].setText(subName);
						categoryEngNameViews[i].setText(engName);
						AppUtils.logError(TAG,"sCategoryId=" + categoryIds[i]);


					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}


		// Asynchronous: the banner appears only when the response arrives, so the code below does
		// not wait for it.
		loadAdBanners();


		// The toolbar belongs to the host activity's layout, not to this fragment's view.
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.v2_bt_list);
		toolbar.setTitle("");
		
		((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

		// drawerLayout is read at click time, so assigning it a few lines later is enough.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// open the navigation drawer
				drawerLayout.openDrawer(Gravity.LEFT);

			}

		});

		toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
		String[] title_item_list = getResources().getStringArray(R.array.title_item_list);
		// This screen always uses the first entry of the title array.
		toolbarTitle.setText(title_item_list[0]);

		drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

		// The screen name must be set before the hit is sent so the hit carries it.
		tracker.setScreenName("Mission");

		// Add the hit
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks a new random banner on every resume; a no-op while bannerUrls is empty.
		showRandomBanner();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.context = activity;

		// clear the back stack
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// popBackStack only queues a pop, so the count stays the same during the loop and one
			// pop is queued per entry.
			for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The host may call this before onCreateView. The size check inside showRandomBanner keeps
		// it from touching the not-yet-created image loader and view then.
		AppUtils.logError(TAG,"MissionFragment5 isVisibleToUser=" + isVisibleToUser);

		if (isVisibleToUser) {
			showRandomBanner();
		}

	}

	/**
	 * For each category tile, the last argument is a tile-specific message shown when the category
	 * has no vendors.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.missison_ad:

			String url = "";
			String title = "";

			if (adList.length() > 0) {

				// Scans every ad, so if several share the shown banner_url the last one wins. For
				// example, with ads A and B both using the current URL, B's url and name are used.
				// An entry missing a field is skipped by the per-entry catch.
				for (int i = 0; i < adList.length(); i++) {
					try {
						String banner_url = adList.getJSONObject(i).getString("banner_url");
						String adUrl = adList.getJSONObject(i).getString("url");
						String name = adList.getJSONObject(i).getString("name");

						// the ad of the banner currently shown
						if (currentBannerUrl.equals(banner_url)) {
							url = adUrl;
							title = name;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

			// An empty url means no banner was shown yet or no ad matched, so nothing opens.
			if (!url.equals("")) {

				Intent intent = new Intent();
				intent.setClass(context, WebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", title);
				startActivity(intent);
			}
			break;
		case R.id.ib1_mission_fragment:
			// The last argument is the message shown when this category has no vendors.
			// 沒有這個分類（沒有參數或分類不足）的按鈕不做事
			if (categoryIds != null && categoryIds.length > 0)
				requestVendorList(categoryIds[0], true, categoryNameViews[0].getText().toString(), "\u76ee\u524d\u66ab\u6642\u7121\u6d3b\u52d5");
			break;

		case R.id.ib2_mission_fragment:

			if (categoryIds != null && categoryIds.length > 1)
				requestVendorList(categoryIds[1], true, categoryNameViews[1].getText().toString(), "\u76ee\u524d\u66ab\u6642\u7121\u5c55\u5834\u4efb\u52d9");
			break;

		case R.id.ib3_mission_fragment:

			if (categoryIds != null && categoryIds.length > 2)
				requestVendorList(categoryIds[2], true, categoryNameViews[2].getText().toString(), "\u76ee\u524d\u66ab\u6642\u7121\u767e\u8ca8\u5546\u5834");

			break;
		case R.id.ib4_mission_fragment:
			if (categoryIds != null && categoryIds.length > 3)
				requestVendorList(categoryIds[3], true, categoryNameViews[3].getText().toString(), "\u76ee\u524d\u66ab\u6642\u7121\u89c0\u5149\u4efb\u52d9");
			break;

		// Not guarded by categoryIds: it passes whatever text the fifth name label holds, from the
		// JSON or the layout.
		case R.id.ib5_mission_fragment:
			MonthlyFragment monthlyFragment = new MonthlyFragment();
			Bundle bundle = new Bundle();
			bundle.putString("name", categoryNameViews[4].getText().toString());
			monthlyFragment.setArguments(bundle);
			// The parent ViewGroup's id is the container, so the new fragment takes this one's
			// place. The back-stack entry lets Back return here.
			getFragmentManager().beginTransaction().replace(((ViewGroup) getView().getParent()).getId(), monthlyFragment, "MonthlyFragment").addToBackStack(null).commit();
			break;

		default:
			break;
		}

	}
	
	/**
	 * Posts {user_access_token, category_id} as JSON to the vendor-list URL. If status is true, a
	 * non-empty vendorList opens MissionChannelFragment and an empty one shows dialogMessage. If
	 * status is false, the user sees nothing beyond the dialog closing.
	 */
	private void requestVendorList(String category_id, final boolean showProgress, final String categoryName, final String dialogMessage) {

		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

		JSONObject jsonObj = new JSONObject();

		try {

			jsonObj.put("user_access_token", AppPrefs.getUserAccessToken(context));

			jsonObj.put("category_id", category_id);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity jsonEntity = null;
		try {
			AppUtils.logError(TAG,"category_id=" + category_id);
			jsonEntity = new StringEntity(jsonObj.toString());
			jsonEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Always created but shown only when showProgress is set; each callback dismisses it under
		// the same flag, so showing and dismissing stay paired.
		final LoadingDialog loadingDialog = new LoadingDialog(context);

		if (showProgress) {
			loadingDialog.showLoading("");
		}

		client.post(context, AppPrefs.VENDOR_LIST_URL, jsonEntity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


				AppUtils.logError(TAG,"response=" + response.toString());

				if (showProgress) {
					loadingDialog.dismissLoading("");
				}
				try {

					boolean status = response.getBoolean("status");
					// Read before status is checked, so a response without category_id aborts
					// handling even when status is false.
					int category_id = response.getInt("category_id");
					if (status) {
						
						JSONArray vendorList = response.getJSONArray("vendorList");
						
						
						if(vendorList.length()>0){
							hasVendors = true;
						}else{
							hasVendors = false;
						}
						vendorListJson = vendorList.toString();
						
						
						if(hasVendors){
							
							MissionChannelFragment missionChannelFragment = new MissionChannelFragment();
							Bundle bundle = new Bundle();
							bundle.putString("vendor_list", vendorListJson);
							bundle.putString("name", categoryName);
							// The category id passed on comes from the response, not from the
							// argument that was sent.
							bundle.putString("category_id", String.valueOf(category_id));
							missionChannelFragment.setArguments(bundle);
							
							try {

								// The response can arrive after this fragment's view is gone,
								// making getView() null. The catch drops the navigation in that
								// case.
								MissionFragment2.this.getFragmentManager().beginTransaction().replace(((ViewGroup) MissionFragment2.this.getView().getParent()).getId(), missionChannelFragment, "MissionChannelFragment").addToBackStack(null).commit();

							} catch (Exception e) {

							}
							
						}else{
							
							// Empty vendor list: shows the tile-specific message with a single
							// confirm button.
							AppPrefs.showMessageDialog(context, "\u8a0a\u606f", dialogMessage, " \u78ba\u5b9a", null, null, null);
						}
					

					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				AppUtils.logError(TAG,"timeline=" + response.toString());
				if (showProgress) {
					loadingDialog.dismissLoading("");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {

				if (showProgress) {
					loadingDialog.dismissLoading("");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {

				if (showProgress) {
					loadingDialog.dismissLoading("");
				}

			}

		});

	}

	/**
	 * Asks the ad endpoint whether its list changed since the stored cache time. Then it rebuilds
	 * adList and adds the currently active banners to bannerUrls.
	 */
	private void loadAdBanners() {

		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

		JSONObject jsonObj = new JSONObject();

		String cachetime = AppPrefs.getAdCacheTime(context);
		String adListResponse = AppPrefs.getAdListJson(context);

		// If either cached value is missing, cache time 0 is sent. This keeps a stored time from
		// being paired with no saved list, which the needRefresh-false branch below depends on.
		if (cachetime == null || adListResponse == null) {
			cachetime = "0";
		}

		try {

			jsonObj.put("user_access_token", AppPrefs.getUserAccessToken(context));
			jsonObj.put("cachetime", Integer.valueOf(cachetime));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity jsonEntity = null;
		try {
			AppUtils.logError(TAG,"cachetime=" + cachetime);
			jsonEntity = new StringEntity(jsonObj.toString());
			jsonEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(context, AppPrefs.AD_LIST_URL, jsonEntity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				AppUtils.logError(TAG,"response=" + response.toString());
				try {

					boolean status = response.getBoolean("status");
					AppUtils.logError(TAG,"status=" + status);
					if (status) {

						// The server's cache time is stored for the next request, whether or not
						// the list changed.
						String cachetime = String.valueOf(response.getInt("cachetime"));
						AppPrefs.saveAdCacheTime(context, cachetime);

						boolean needRefresh = response.getBoolean("needRefresh");

						// needRefresh true brings a new list, which is saved; otherwise the list
						// saved by an earlier refresh is parsed again.
						if (needRefresh) {
							adList = response.getJSONArray("adList");

							AppPrefs.saveAdListJson(context, adList.toString());
						} else {
							adList = new JSONArray(AppPrefs.getAdListJson(context));
						}

						Calendar calendar = Calendar.getInstance();

						// local time in seconds
						long timestamp = calendar.getTimeInMillis();
						long timezoneOffset = calendar.getTimeZone().getOffset(timestamp);
						// Adds the zone offset, daylight saving included, to UTC milliseconds.
						// With an offset of +8 h (28,800,000 ms), the result is local wall-clock
						// time, which is then compared with start_time and end_time in seconds.
						timestamp += timezoneOffset;
						int currentTimeInSecond = (int) (timestamp / 1000);

						if (adList.length() > 0) {

							for (int i = 0; i < adList.length(); i++) {

								// required fields, a missing one aborts parsing
								adList.getJSONObject(i).getString("id");

								adList.getJSONObject(i).getString("name");
								String banner_url = adList.getJSONObject(i).getString("banner_url");
								adList.getJSONObject(i).getString("url");
								Integer start_time = new Integer(adList.getJSONObject(i).getInt("start_time"));
								Integer end_time = new Integer(adList.getJSONObject(i).getInt("end_time"));

								// Both bounds are exclusive. With start 100 and end 200, a time of
								// 100 or 200 leaves the ad out and 150 includes it.
								if (currentTimeInSecond > start_time.intValue() && currentTimeInSecond < end_time.intValue()) {
									bannerUrls.add(banner_url);
								}

							}

							// Called whenever the list is non-empty; if no ad is in its window,
							// bannerUrls stays empty and the call does nothing.
							showRandomBanner();

						}

					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				AppUtils.logError(TAG,"timeline=" + response.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {
			}

		});

	}

	private void showRandomBanner() {

		if (bannerUrls.size() > 0) {

			// Math.random() is in [0,1), so the index is always valid. For example, size 3 and 0.7
			// give 2.1, truncated to index 2.
			int position = (int) (Math.random() * bannerUrls.size());

			// Caches in memory and on disk, honors EXIF orientation, and draws with a 20-pixel
			// corner radius, scaled to the view exactly.
			com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading((Drawable) null).showImageForEmptyUri(null)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20)).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

			imageLoader.displayImage(bannerUrls.get(position), missionAd, options);
			// Recorded so a later tap on the banner can find this ad's link.
			currentBannerUrl = bannerUrls.get(position);
		}

	}

}
