/*
 * Shows coupons in two modes: a per-area list picked with a spinner, and a "footpoint" list
 * (category "0") shown after the header layout is clicked. Spinner selections, header clicks and
 * searches call loadCoupons, which posts the token, category, page and optional keyword as JSON,
 * then hands the returned page to parseCoupons, which appends it to the matching adapter.
 * Scrolling a list to its end asks for the next page while totalPages exceeds currentPage. Static
 * fields keep the area, category, keyword and loaded flags across fragment instances. onAttach
 * must run before onCreate because the adapters are built with the stored context, and onResume
 * wires every listener before the spinner's selection triggers the first load.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.CouponNameActivity;
import com.dornetix.footPoint.ui.widget.CouponAreaAdapter;
import com.dornetix.footPoint.ui.widget.CouponFootPointAdapter;
import com.dornetix.footPoint.ui.widget.CouponSpinnerAdapter;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.Note;
import com.dornetix.footPoint.ui.widget.OrderDetail;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends Fragment implements
		OnItemSelectedListener {

	private static final String TAG = CouponFragment.class.getSimpleName();
	ImageLoader imageLoader;
	private ListView areaListView;
	private ListView footpointListView;
	private CouponAreaAdapter couponAdapter;
	private CouponFootPointAdapter footpointAdapter;

	private Spinner areaSpinner;
	private RelativeLayout spinnerLayout;
	private CouponSpinnerAdapter areaSpinnerAdapter;
	private TextView missionText;
	Context context;
	/**
	 * Hold the items of the last parsed page only; parseCoupons replaces these lists rather than
	 * appending to them.
	 */
	private List<OrderDetail> couponList = new ArrayList<OrderDetail>();
	private List<OrderDetail> footpointCouponList = new ArrayList<OrderDetail>();
	private List<Note> areaList = new ArrayList<Note>();
	/**
	 * Spinner position from the latest onItemSelected (0 to 3). It decides which static array
	 * stores a response and which category id parsed items get.
	 */
	private int selectedIndex = 0;
	/**
	 * Read from the "isVisibleToUser" argument; the loading dialog is shown only while this is
	 * true.
	 */
	private boolean visibleToUser = false;
	/**
	 * Set true by a header click and false by a spinner touch, so onResume can restore the
	 * footpoint mode.
	 */
	private boolean footpointSelected = false;
	/**
	 * currentPage is sent as "page"; totalPages comes from the response's "total" field and limits
	 * paging on scroll.
	 */
	private int currentPage = 1, totalPages = 1;
	/**
	 * One flag per area, set by loadCoupons when that area is requested. onItemSelected skips a
	 * fetch while the flag is true.
	 */
	private static boolean loadedNorth = false;
	private static boolean loadedCentral = false;
	private static boolean loadedSouth = false;
	private static boolean loadedOther = false;
	/**
	 * Each array holds the raw "couponList" of the latest page that arrived while its area was
	 * selected; a new page replaces it.
	 */
	public static JSONArray northCoupons = new JSONArray();
	public static JSONArray centralCoupons = new JSONArray();
	public static JSONArray southCoupons = new JSONArray();
	public static JSONArray otherCoupons = new JSONArray();
	/**
	 * "1" to "4" are the areas in spinner order (position + 1) and "0" is the footpoint list.
	 * Scroll paging and searchCoupons request this category.
	 */
	private static String categoryId = "1";
	private boolean couponUpdate = false;
	/**
	 * Instance field, so a new fragment recomputes the default area from the address, while the
	 * static areaIndex survives.
	 */
	private boolean hasSelected = false;
	private static int areaIndex = -1;
	/**
	 * Current search text; when empty, no "keyword" field is sent.
	 */
	private static String keyword = "";
	private com.google.android.gms.analytics.Tracker tracker;
	private EditText searchEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BeaconApplication application = (BeaconApplication) getActivity()
				.getApplication();
		tracker = application.getTracker();

		// context was set in onAttach, which runs before onCreate, so the adapters receive the
		// activity.
		footpointAdapter = new CouponFootPointAdapter(context,
				footpointCouponList);
		couponAdapter = new CouponAreaAdapter(context, couponList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_coupon, container, false);

		areaSpinner = (Spinner) view
				.findViewById(R.id.spinner_fragment_coupon);
		spinnerLayout = (RelativeLayout) view.findViewById(R.id.rl_fragment_coupon);
		areaListView = (ListView) view
				.findViewById(R.id.listview_area_fragment_coupon);
		// Both lists share one empty view, which shows whichever list is visible while it has no
		// rows.
		areaListView.setEmptyView(view.findViewById(R.id.view_empty_fragment_coupon));

		footpointListView = (ListView) view
				.findViewById(R.id.listview_footpoint_fragment_coupon);
		footpointListView.setEmptyView(view.findViewById(R.id.view_empty_fragment_coupon));
		missionText = (TextView) view.findViewById(R.id.tv_mission_coupon);
		
		searchEdit = (EditText) view.findViewById(R.id.edit_coupon_search);
		searchEdit.setVisibility(View.GONE);

		Bundle bundle = getArguments();
		if (bundle != null) 
			visibleToUser = bundle.getBoolean("isVisibleToUser", false);

		tracker.setScreenName( "Coupon" );
		tracker.send( new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build() );

		return view;
	}

	/**
	 * Builds the four spinner entries in area order. Each Note id equals the category id that
	 * parseCoupons sets for that position, and onItemSelected filters couponAdapter by that id as
	 * a string.
	 */
	private List<Note> buildAreaList() {
		areaList = new ArrayList<Note>();
		Note n1 = new Note();
		n1.setId( 2131362119);
		n1.setName( getString( R.string.coupon_north) );
		areaList.add( n1 );

		Note n2 = new Note();
		n2.setId( 2131362117 );
		n2.setName( getString( R.string.coupon_central) );
		areaList.add( n2 );

		Note n3 = new Note();
		n3.setId( 2131362123 );
		n3.setName( getString( R.string.coupon_south) );
		areaList.add( n3 );

		Note n4 = new Note();
		n4.setId( 2131362120 );
		n4.setName( getString( R.string.coupon_others) );
		areaList.add( n4 );

		return areaList;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new adapter and a fresh area list are built on every resume.
		areaSpinnerAdapter = new CouponSpinnerAdapter( context, android.R.layout.simple_spinner_dropdown_item, buildAreaList() );
		areaSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		areaSpinner.setAdapter(areaSpinnerAdapter);
		areaSpinner.setDropDownVerticalOffset(120);
		areaSpinner.setOnItemSelectedListener( this );
		
		if(categoryId == "0"){
			areaSpinnerAdapter.setTextColor( Color.GRAY );
		}
		// Restores the footpoint mode after a resume and reloads category "0" with the current
		// keyword.
		if( footpointSelected ) {
			areaSpinner.setBackgroundResource( R.color.white );
			spinnerLayout.setBackgroundResource( R.color.footpoint_blue );
			areaListView.setVisibility( View.INVISIBLE );
			footpointListView.setVisibility( View.VISIBLE );
			areaSpinnerAdapter.setTextColor( Color.GRAY );
			areaSpinnerAdapter.notifyDataSetChanged();
			missionText.setTextColor( Color.WHITE );
			loadCoupons( "0", false, keyword );
			categoryId = "0";
		}
		
		// Any touch on the spinner switches back to area mode. Returning false leaves the event to
		// the spinner, so its dropdown still opens.
		areaSpinner.setOnTouchListener( new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				footpointSelected = false;
				areaSpinner.setBackgroundResource( R.color.footpoint_blue );
				spinnerLayout.setBackgroundResource( R.color.white );
				areaListView.setVisibility( View.VISIBLE );
				footpointListView.setVisibility( View.INVISIBLE );
				areaSpinnerAdapter.setTextColor( Color.WHITE );
				areaSpinnerAdapter.notifyDataSetChanged();
				missionText.setTextColor( Color.GRAY );
				// When leaving the footpoint mode the area is reloaded here from page 1, because
				// picking the already selected item does not fire onItemSelected. Example:
				// position 2 gives categoryId "3".
				if(categoryId == "0") {
					categoryId = (areaSpinner.getSelectedItemPosition()+1) + "";
					currentPage = 1;
					loadCoupons( categoryId, false, keyword );
				}
				
				return false;
			}
			
		});
		
		// Switches to the footpoint mode. The page is reset to 1 so loadCoupons clears both
		// adapters before sending the request.
		spinnerLayout.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				footpointSelected = true;
				areaSpinner.setBackgroundResource( R.color.white );
				spinnerLayout.setBackgroundResource( R.color.footpoint_blue );
				areaListView.setVisibility( View.INVISIBLE );
				footpointListView.setVisibility( View.VISIBLE );
				areaSpinnerAdapter.setTextColor( Color.GRAY );
				areaSpinnerAdapter.notifyDataSetChanged();
				missionText.setTextColor( Color.WHITE );
				currentPage = 1;
				loadCoupons( "0", false, keyword );
				categoryId = "0";
			}
			
		});

		areaListView.setAdapter(couponAdapter);
		areaListView.setOnScrollListener( scrollListener );
		areaListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				// Redeemable coupons open CouponNameActivity with their id; any other coupon only
				// shows a short toast.
				OrderDetail order = (OrderDetail) areaListView
						.getAdapter().getItem(position);
				if (order.isRedeemable()) {
					final Intent intent = new Intent(context,
							CouponNameActivity.class);
					intent.putExtra("coupon_id", order.getCouponId());
					startActivity(intent);
				} else
					Toast.makeText(context.getApplicationContext(),
							getResources().getString(R.string.coupon_fragment_exchanged), Toast.LENGTH_SHORT)
							.show();
			}

		});

		footpointListView.setAdapter(footpointAdapter);
		footpointListView.setOnScrollListener( scrollListener );
		footpointListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				OrderDetail order = (OrderDetail) footpointListView
						.getAdapter().getItem(position);
				if (order.isRedeemable()) {
					final Intent intent = new Intent(context,
							CouponNameActivity.class);
					intent.putExtra("coupon_id", order.getCouponId());
					startActivity(intent);
				} else
					Toast.makeText(context.getApplicationContext(),
							getResources().getString(R.string.coupon_fragment_exchanged), Toast.LENGTH_SHORT)
							.show();
			}

		});

		// The singleton loader is initialised on every resume; disk-cache file names come from a
		// hash code of each image URL.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
				.build();
		// Initialize ImageLoader with configuration.
		imageLoader.init(config);

		AppUtils.logError(TAG, "getLocation=" + AppPrefs.getLocation(context));
		String address = "";
		int address_num = 0;
		boolean isTaiwan = false;
		// With no stored location, address_num stays 0 and isTaiwan false, so the area defaults to
		// index 0.
		if (AppPrefs.getLocation(context) != null) {
			address = LocationHelper.parseAddress(AppPrefs.getLocation(context));
			try {
				// Takes the last three characters of the parsed address. A shorter or non-numeric
				// ending throws, the catch prints it, and address_num stays 0.
				address_num = Integer.parseInt(address.substring(address
						.length() - 3));

			} catch (Exception e) {
				e.printStackTrace();
			}

			isTaiwan = LocationHelper.hasTaiwanAddress(AppPrefs.getLocation(context));
		}

		AppUtils.logError(TAG, "address=" + address + " address_num:"
				+ address_num);
		// Pick the default area from the last three digits of the address
		// 使用者選過地區後，回到這個畫面時保留他選的地區
		if (!hasSelected) {
			if (isTaiwan) {
				// Ranges: 100–399 gives North (0), 400–699 Central (1), 900–949 South (2), and
				// every other number, including 700–899, gives Others (3). Example: an address
				// ending in "406" selects index 1.
				if (address_num >= 100 && address_num <= 399)
					areaIndex = 0;
				else if (address_num >= 400 && address_num <= 699)
					areaIndex = 1;
				else if (address_num >= 900 && address_num <= 949)
					areaIndex = 2;
				else
					areaIndex = 3;
			} else
				areaIndex = 0;
		}

		couponAdapter.setItems(couponList);
		footpointAdapter.setItems(footpointCouponList);
		// Selects areaIndex without animation; the spinner then reports the selection to
		// onItemSelected, which performs the load.
		areaSpinner.setSelection(areaIndex, false);
		
	}
	
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Stores the activity as the context that the adapters, intents, dialogs and requests use.
		context = activity;

		// popBackStack only queues a pop, so the count does not shrink inside the loop and one pop
		// is queued per entry.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++)
				getActivity().getSupportFragmentManager().popBackStack();

		}
	}

	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
	}

	/**
	 * The keyword resets on every selection, except when onResume selects the same area again
	 * after a search (searchCoupons), whose list then stays. With the "coupon_update" extra true,
	 * which is the default, all loaded flags and the page reset as well, so every selection reloads.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, final View view,
			int position, final long id) {

		if (hasSelected && position == areaIndex && keyword.length() > 0)
			return;

		keyword = "";
		// The intent extra defaults to true, so without it every selection refetches.
		couponUpdate = getActivity().getIntent().getBooleanExtra("coupon_update", true);
		couponAdapter.setItems(couponList);
		footpointAdapter.setItems(footpointCouponList);
		
		selectedIndex = position;
		if( couponUpdate ) {
			loadedNorth = false;
			loadedCentral = false;
			loadedSouth = false;
			loadedOther = false;
			currentPage = 1;
		}
		// The first selection always loads the area picked from the address in onResume(), whatever
		// position the spinner reports. After that, an area is fetched only while its loaded flag
		// is false.
		if( !hasSelected ) {
			loadedNorth = false;
			loadedCentral = false;
			loadedSouth = false;
			loadedOther = false;
			currentPage = 1;
			// onResume always sets areaIndex before selecting, so the "1" fallback only covers an
			// index still at -1.
			if(areaIndex > -1) {
				loadCoupons( (areaIndex+1)+"", false, keyword );
				categoryId = (areaIndex+1)+"";
			} else {
				loadCoupons( "1", false, keyword );
				categoryId = "1";
			}
		} else if( !loadedNorth && selectedIndex == 0 ) {
			loadCoupons( (selectedIndex+1) + "", false, keyword );
			categoryId = "1";
		} else if( !loadedCentral && selectedIndex == 1 ) {
			loadCoupons( (selectedIndex+1) + "", false, keyword );
			categoryId = "2";
		} else if( !loadedSouth && selectedIndex == 2 ) {
			loadCoupons( (selectedIndex+1) + "", false, keyword );
			categoryId = "3";
		} else if( !loadedOther && selectedIndex == 3 ) {
			loadCoupons( (selectedIndex+1) + "", false, keyword );
			categoryId = "4";
		} 
		
		areaIndex = position;
		hasSelected = true;

		Note note = areaSpinnerAdapter.getItemAt( position );
		// The filter runs asynchronously, and its result replaces the displayed rows. Items whose
		// category id equals this Note's id stay, matching the tags that parseCoupons sets.
		couponAdapter.getFilter().filter(Long.toString(note.getId()), new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {

			}
		});
		
		// The footpoint adapter is always filtered with the constant "0"; both listeners do
		// nothing.
		footpointAdapter.getFilter().filter("0", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {

			}
		});
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Shared by both lists; it reads the static categoryId, so it pages whichever mode or area is
	 * currently shown.
	 */
	private OnScrollListener scrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			switch (scrollState) {
				// With 20 rows, a last visible position of 19 requests the next page.
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Checked only when scrolling stops, not on every scroll event.
					if (view.getLastVisiblePosition() == view
							.getCount() - 1) {
						if (totalPages > currentPage)
							loadCoupons( categoryId, true, keyword );
					}
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
	
		}
		
	};
	
	/**
	 * The categoryId parameter hides the field, so the response handler compares against the
	 * category that was requested.
	 */
	private void loadCoupons(final String categoryId, boolean isNextPage, String key) {
		
		// The area is marked loaded before the request is sent, so it stays marked even if the
		// request fails, until onItemSelected clears the flags.
		if( categoryId.equals("1")) {
			loadedNorth = true;
		} else if( categoryId.equals("2")) {
			loadedCentral = true;
		} else if( categoryId.equals("3")) {
			loadedSouth = true;
		} else if( categoryId.equals("4")) {
			loadedOther = true;
		}
	
		// Incremented before the body is built, so the next page number is sent. Example: page 1
		// shown and total 3 gives a request for page 2.
		if( isNextPage )
			currentPage++;
		
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient(true, 80, 443);
		JSONObject json = new JSONObject();
		try {
			json.put("user_access_token", AppPrefs.getToken((Activity) context));
			json.put("category_id", categoryId );
			json.put("page", currentPage );
			// The keyword is sent only when it is not empty, so an empty search string lists the
			// whole category.
			if( key.length() > 0 )
				json.put("keyword", key);
			// A first page clears both adapters before the request, so a new area, mode or search
			// starts from an empty list.
			if( currentPage == 1 ) {
				footpointAdapter.clear();
				couponAdapter.clear();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		
		cz.msebera.android.httpclient.entity.StringEntity se = null;
		try {
			AppUtils.logError(TAG, "category_id=" + categoryId + " page=" + currentPage);
			se = new cz.msebera.android.httpclient.entity.StringEntity(json.toString(), "UTF-8");
			se.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final LoadingDialog loadingDialog = new LoadingDialog(context);
		// The dialog is shown only while visible; the JSONObject success path dismisses it
		// unconditionally, the other callbacks only when visible.
		if (visibleToUser)
			loadingDialog.show("");
		 
		client.post(context,
				AppPrefs.couponListUrl, se, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
					
				@Override
				public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
						JSONObject response) {

					AppUtils.logError(TAG, "response=" + response.toString());
					loadingDialog.dismiss("");
					// 回應到達前已改選其他地區：這一頁屬於先前的地區，不放進目前地區的清單與陣列
					if (!categoryId.equals("0") && !categoryId.equals((selectedIndex + 1) + ""))
						return;
					try {
						// A false status adds nothing and leaves totalPages unchanged.
						if (response.getBoolean("status")) {
							
							totalPages = response.getInt("total");
							String couponString = response.getJSONArray("couponList").toString();
							// The static array that is written follows the area selected now;
							// categoryId, passed on to parseCoupons, decides whether items join
							// the footpoint or the area adapter.
							if( selectedIndex == 0 ) {
								northCoupons = response.getJSONArray("couponList");
								AppUtils.logError(TAG, "mNorth=" + northCoupons.toString() );
								parseCoupons( northCoupons.toString(), categoryId );
							} else if( selectedIndex == 1 ) {	
								centralCoupons = response.getJSONArray("couponList");
								AppUtils.logError(TAG, "mCentral=" + centralCoupons.toString() );
								parseCoupons( centralCoupons.toString(), categoryId );
							} else if( selectedIndex == 2 ) {
								southCoupons = response.getJSONArray("couponList");
								AppUtils.logError(TAG, "mSouth=" + southCoupons.toString() );
								parseCoupons( southCoupons.toString(), categoryId );
							} else if( selectedIndex == 3 ) {	
								otherCoupons = response.getJSONArray("couponList");
								AppUtils.logError(TAG, "mOther=" + otherCoupons.toString() );
								parseCoupons( otherCoupons.toString(), categoryId );
							} else if( categoryId.equals("0") ) {
								parseCoupons( couponString, "0" );
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// An array response is only logged; no items are added.
				@Override
				public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
						JSONArray timeline) {
					AppUtils.logError(TAG, "timeline=" + timeline.toString() );
					if (visibleToUser)
						loadingDialog.dismiss( "" );
				}

				// Failures only close the dialog; the loaded flag and page counter keep the values
				// loadCoupons set.
				@Override
				public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if (visibleToUser)
						loadingDialog.dismiss( "" );
				}

				@Override
				public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					if (visibleToUser)
						loadingDialog.dismiss( "" );
				}
		});
	}

	/**
	 * An empty array changes nothing. Items are added to the adapter only after the loop, so a
	 * missing key throws JSONException and the whole page is discarded.
	 */
	private void parseCoupons( String response, String category ) {
		try {
			JSONArray json = new JSONArray(response);
			if ( json.length() > 0) {

				couponList = new ArrayList<OrderDetail>();
				footpointCouponList = new ArrayList<OrderDetail>();
				for (int i = 0; i < json.length(); i++) {

					JSONObject lineItem = json.getJSONObject(i);
					
					String vendor_name = lineItem.getString( "vendor_name" );
					String id = lineItem.getString( "id" );
					String banner_url = lineItem.getString( "banner_url" );
					String info = lineItem.getString( "info" );
					String name = lineItem.getString( "name" );
					String tips = lineItem.getString( "tips" );
					// start_time and end_time are read as ints and formatted by
					// AppUtils.formatDate into the item's date strings.
					Integer start_time = new Integer( lineItem.getInt( "start_time" ));
					Integer end_time = new Integer(lineItem.getInt( "end_time" ));
					boolean isRunnable = lineItem.getBoolean( "runnable" );
					OrderDetail ordItem = new OrderDetail();
					ordItem.setCouponId( Integer.valueOf(id).intValue() );
					// The tag follows the selected position and uses the same ids as the spinner
					// Notes, so the area filter in onItemSelected keeps these items.
					if(selectedIndex == 0 ) { 
						ordItem.setCategoryId(2131362119);
					} else if( selectedIndex == 1 ) {
						ordItem.setCategoryId(2131362117);
					} else if( selectedIndex == 2 ) {
						ordItem.setCategoryId(2131362123);
					} else if( selectedIndex == 3 ) {
						ordItem.setCategoryId(2131362120);
					}
					ordItem.setVendorName( vendor_name );
					ordItem.setName( name );
					ordItem.setTips( tips );
					ordItem.setStartTime( AppUtils.formatDate(start_time.longValue()) );
					ordItem.setEndTime( AppUtils.formatDate(end_time.longValue()) );
					ordItem.setBannerUrl( banner_url );
					ordItem.setInfo( info );
					ordItem.setRunnable( isRunnable );
					if (category.equals("0")) {
						footpointCouponList.add(ordItem);
					} else {
						couponList.add(ordItem);
					}
					
				}

				// The adapter receives only this page's items, appended after earlier pages unless
				// loadCoupons cleared it for page 1.
				if( category.equals("0") ) {
					footpointAdapter.addItems(footpointCouponList);
				} else {
					couponAdapter.addItems(couponList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts at page 1, so both adapters are cleared, and searches the shown category. The
	 * keyword is static, so when onResume reselects the same area, the early return in
	 * onItemSelected keeps the results.
	 */
	public void searchCoupons( String key ) {
		
		currentPage = 1;
		keyword = key;
		loadCoupons( categoryId, false, keyword );
		
	}
}
