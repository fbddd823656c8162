/*
 * Shows a grid of vendors for one mission category, filled from a JSON "vendor_list" in the
 * fragment arguments or, if that cannot be read, from a POST of the category id and stored user
 * token to the vendor list URL. Parallel String arrays, one slot per vendor, are shared with the
 * inner ChannelAdapter, which takes its cell count from bannerUrls and reads the other arrays at
 * the same index. Pull-to-refresh empties bannerUrls, refetches, and stops the spinner from the
 * response callback or from a 10-second timeout. The toolbar's more item shows a badge from a
 * stored read flag and opens a popup listing recent mission log entries.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.PopupListAdapter;
import com.dornetix.footPoint.ui.widget.SquareImageView;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the refresh listener, so a pull on the SwipeRefreshLayout calls onRefresh.
 */
public class MissionChannelFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MissionChannelFragment.class.getSimpleName();
    private GridView gridView = null;
    ChannelAdapter adapter;
    Toolbar toolbar;
    TextView toolbarTitle;
    Context context;
    Activity activity;
    ImageLoader imageLoader;
    /**
     * Index i of each of these arrays describes the same vendor, the i-th grid cell; they are
     * allocated together at the same length so any index valid for bannerUrls is valid for the
     * others.
     */
    String[] vendorIds                    = null;
    String[] bannerUrls                   = null;
    String[] storeInfos                   = null;
    String[] vendorNames                  = null;
    String[] addresses                    = null;
    String[] goldPoints                   = null;
    String[] silverPoints                 = null;
    /**
     * Holds the banner URL array of the last successful load; the fetch callback copies it back
     * into bannerUrls after onRefresh has emptied it.
     */
    String[] logoUrls                     = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MenuItem moreMenuItem;
    /**
     * Overwritten in onCreateView from the "category_id" argument and sent as the category in
     * every vendor fetch.
     */
    String categoryId = "1";
    private Tracker tracker;
    private ListView popupListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get tracker.
        tracker = ((BeaconApplication) getActivity().getApplication()).getTracker();
        // Ask to receive menu callbacks from this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mission_channel, container, false);
        // getArguments() must be non-null here and in initToolbar; a missing "category_id" leaves
        // categoryId null.
        categoryId = getArguments().getString("category_id");
        gridView = (GridView) view.findViewById(R.id.gv_mission_channel);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_mission_channel);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        imageLoader = ImageLoader.getInstance();
        // context was stored by onAttach, which runs before onCreateView, so it is set when the
        // loader configuration is built.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                .build();
        imageLoader.init(config);
        // The adapter is attached before any data exists; with bannerUrls still null, getCount
        // returns 0 and the grid starts empty.
        adapter = new ChannelAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ChannelItemClickListener());
        // load data from bundle
        try {
            // A missing or malformed "vendor_list" ends in an exception caught below, which
            // switches to the server fetch.
            JSONArray vendorList = new JSONArray(getArguments().getString("vendor_list"));
            vendorIds = new String[vendorList.length()];
            bannerUrls = new String[vendorList.length()];
            storeInfos = new String[vendorList.length()];
            vendorNames = new String[vendorList.length()];
            addresses = new String[vendorList.length()];
            goldPoints = new String[vendorList.length()];
            silverPoints = new String[vendorList.length()];
            logoUrls = new String[vendorList.length()];
            // Every entry must carry each key read here, including tel, email, longitude and
            // latitude; one missing key makes getString throw and the whole load falls back to
            // fetchVendors(true).
            for (int index = 0; index < vendorList.length(); index++) {
                vendorIds[index] = vendorList.getJSONObject(index).getString("id");
                vendorNames[index] = vendorList.getJSONObject(index).getString("name");
                vendorList.getJSONObject(index).getString("tel");
                addresses[index] = vendorList.getJSONObject(index).getString("address");
                vendorList.getJSONObject(index).getString("email");
                bannerUrls[index] = vendorList.getJSONObject(index).getString("banner_url");
                goldPoints[index] = vendorList.getJSONObject(index).getString("total_goldpoint");
                silverPoints[index] = vendorList.getJSONObject(index).getString("total_silverpoint");
                vendorList.getJSONObject(index).getString("longitude");
                vendorList.getJSONObject(index).getString("latitude");
                // Seeds logoUrls with the bundled banner URLs so a later refresh has an array to
                // restore from.
                logoUrls[index] = vendorList.getJSONObject(index).getString("banner_url");
            }
            // Called only after every array is filled, so the grid redraws with the new count and
            // full rows.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // 沒有帶 vendor_list 時（舊版任務選單只給 category_id）向伺服器取得
            fetchVendors(true);
        }
        // Run after the data load because it reconfigures the activity's shared toolbar for this
        // screen.
        initToolbar();
        // The screen name is set on the tracker before the hit is built, so the screen view is
        // reported under it.
        tracker.setScreenName("Mission-Vendor List");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Keeps the attaching context for later dialogs, prefs and toasts; activity is set only
        // when that context is an Activity.
        this.context = activity;
        if (activity instanceof Activity) {
            this.activity = (Activity) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onRefresh() {
        if (bannerUrls != null && bannerUrls.length > 0) {
            for (int i = 0; i < bannerUrls.length; i++) {
            }
            // With bannerUrls null, getCount returns 0, so the grid empties while the new list
            // loads.
            bannerUrls = null;
            adapter.notifyDataSetChanged();
        }
        // false selects the spinner rather than the loading dialog as the progress indicator for
        // this request.
        fetchVendors(false);
        // Fallback after 10000 ms. If the layout is still refreshing, the spinner is stopped
        // and a network error toast is shown. Every fetchVendors callback clears the spinner when
        // called with false, so the toast needs no answer within that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.toast_network_error), Toast.LENGTH_LONG).show();
                }
            }
        }, 10000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null if the menu has no action_news item, and updateNewsBadge would
        // then throw.
        moreMenuItem = menu.findItem(R.id.action_news);
        String flag = AppPrefs.getNotificationReadFlag(context);
        boolean showMoreBadge;
        // Any stored value other than "false" shows the badge, e.g. "true"; a null flag is first
        // written as "false" and the badge is hidden.
        if (flag != null) {
            showMoreBadge = !flag.equals("false");
        } else {
            AppPrefs.setNotificationReadFlag(context, String.valueOf(false));
            showMoreBadge = false;
        }
        updateNewsBadge(showMoreBadge);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initToolbar() {
        // Looks up the toolbar in the activity, not in this fragment's layout, and makes it the
        // support action bar so this fragment's menu appears on it.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, returning to the screen that opened this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        // The toolbar title comes from the "name" argument.
        toolbarTitle.setText(getArguments().getString("name"));
    }

    /**
     * Picks the layout with or without the badge; setActionView installs a new view each call, so
     * the listeners below are attached again to the fresh button.
     */
    void updateNewsBadge(boolean flag) {
        if (flag) {
            moreMenuItem.setActionView(R.layout.menu_item_more_show);
        } else {
            moreMenuItem.setActionView(R.layout.menu_item_more);
        }
        if (moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more) != null) {
            final ImageButton moreButton = (ImageButton) moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more);
            // Runs once after the button is first laid out.
            moreButton.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // remove the listener so it only runs once
                            moreButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int[] location = new int[2];
                            moreButton.getLocationOnScreen(location);
                            int x = location[0];
                            int y = location[1];
                        }
                    });
            // Tapping clears the flag, redraws the item without the badge, and opens the popup at
            // the point stored in MainActivity; the cast needs context to be an Activity.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clear notification badge
                    AppPrefs.setNotificationReadFlag(context, String.valueOf(false));
                    updateNewsBadge(false);
                    // show popup list
                    showPopup((Activity) context, MainActivity.menuButtonLocation);
                }
            });
        }
    }

    /**
     * The popup is two thirds of the screen width, e.g. 720 px on a 1080 px wide display.
     */
    private void showPopup(Activity activity, Point p) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int popupWidth = width * 2 / 3;
        int popupMaxHeight = height * 2 / 5;
        // Inflate the popup_layout.xml
        RelativeLayout viewGroup = (RelativeLayout) activity.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        popupListView = (ListView) layout.findViewById(R.id.lv_popup);
        List<String> popupStrings = new ArrayList<String>();
        // "coin" is always the first row, ahead of any log entries.
        popupStrings.add("coin");
        // The log is stored as entries separated by ':' with fields separated by ';', name first
        // and timestamp second; each entry needs a ';', or log[1] throws
        // ArrayIndexOutOfBoundsException.
        String logs = AppPrefs.getMissionLog(context);
        if (logs != null) {
            String[] logList = logs.split(":");
            // newest entries first
            for (int index = logList.length - 1; index >= 0; index--) {
                String[] log = logList[index].split(";");
                String activityName = log[0];
                String timestamp = log[1];
                AppUtils.logError(TAG, "title=" + activityName);
                AppUtils.logError(TAG, "time=" + timestamp);
                popupStrings.add(activityName);
            }
        }
        // 60 dp per row, capped at four rows: "coin" plus two log entries gives 180 dp, while
        // seven rows still give 240 dp.
        int popupHeight = popupStrings.size() < 4 ? Math.round(AppUtils.dpToPx(60.0F, context) * popupStrings.size()) : Math.round(AppUtils.dpToPx(60.0F, context) * 4.0F);
        PopupListAdapter listAdapter = new PopupListAdapter(context, popupStrings);
        popupListView.setAdapter(listAdapter);
        // Creating the PopupWindow
        PopupWindow popup = new PopupWindow(activity);
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        // Focusable so the popup takes key and touch focus, letting back close it.
        popup.setFocusable(true);
        // Some offset to align the popup a bit to the right, and a bit down, relative to button's position.
        TypedValue tv = new TypedValue();
        // Falls back to 60 px when the theme does not resolve actionBarSize.
        int actionBarHeight = 60;
        if(getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // Display the popup
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Placed 60 px right of the stored button point and one action bar height below it,
        // relative to the screen.
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + 60, p.y + actionBarHeight);
    }

    /**
     * isLoadingData picks the progress UI: true shows a modal loading dialog for the first load,
     * false relies on the refresh spinner; every callback below closes the one that was used.
     */
    private void fetchVendors(final boolean isLoadingData) {
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject json    = new JSONObject();
        // Reads the stored access token; the cast needs the attaching context to be an Activity.
        String       token        = AppPrefs.getToken((Activity) context);
        try {
            json.put("category_id", categoryId);
            json.put("user_access_token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the encoding fails, entity stays null and the request is still posted.
        StringEntity entity = null;
        try {
            AppUtils.logError(TAG, "category_id=" + categoryId);
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        if (isLoadingData) {
            loadingDialog.showLoading("");
        }
        // The handler is created on the main thread, so its callbacks run there and may update the
        // views and adapter.
        client.post(context, AppPrefs.VENDOR_LIST_URL, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                if (isLoadingData) {
                    loadingDialog.hideLoading("");
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    // After a refresh, bannerUrls is restored from logoUrls before parsing. A
                    // false status or a parse error then brings back the earlier grid instead of
                    // leaving it empty. bannerUrls ends up sharing the logoUrls array.
                    // logoUrls 在還沒有任何一次成功載入時為 null，那時沒有可還原的格子
                    if (bannerUrls == null && logoUrls != null) {
                        bannerUrls = new String[logoUrls.length];
                        bannerUrls = logoUrls;
                    }
                }
                try {
                    // status and category_id must both be present; if either is missing the read
                    // throws, the catch logs it, and the arrays stay as they were.
                    boolean isSuccess = response.getBoolean("status");
                    int categoryId    = response.getInt("category_id");
                    if (isSuccess) {
                        JSONArray vendorList = response.getJSONArray("vendorList");
                        // New arrays are allocated at the new list length, so a shorter list
                        // shrinks the grid and a longer one grows it.
                        vendorIds = new String[vendorList.length()];
                        bannerUrls = new String[vendorList.length()];
                        storeInfos = new String[vendorList.length()];
                        vendorNames = new String[vendorList.length()];
                        addresses = new String[vendorList.length()];
                        goldPoints = new String[vendorList.length()];
                        silverPoints = new String[vendorList.length()];
                        for (int index = 0; index < vendorList.length(); index++) {
                            vendorIds[index]     = vendorList.getJSONObject(index).getString("id");
                            vendorNames[index]   = vendorList.getJSONObject(index).getString("name");
                            vendorList.getJSONObject(index).getString("tel");
                            addresses[index]     = vendorList.getJSONObject(index).getString("address");
                            vendorList.getJSONObject(index).getString("email");
                            bannerUrls[index]    = vendorList.getJSONObject(index).getString("banner_url");
                            goldPoints[index]    = vendorList.getJSONObject(index).getString("total_goldpoint");
                            silverPoints[index]  = vendorList.getJSONObject(index).getString("total_silverpoint");
                            vendorList.getJSONObject(index).getString("longitude");
                            vendorList.getJSONObject(index).getString("latitude");
                        }
                        // 下次下拉更新時由 logoUrls 還原
                        logoUrls = bannerUrls;
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                AppUtils.logError(TAG, "timeline=" + timeline.toString());
                if (isLoadingData) {
                    loadingDialog.hideLoading("");
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,JSONObject response) {
                if (isLoadingData) {
                    loadingDialog.hideLoading("");
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray timeline) {
                if (isLoadingData) {
                    loadingDialog.hideLoading("");
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Reads the fragment's arrays directly instead of holding its own copies, so replacing those
     * arrays and calling notifyDataSetChanged is the only refresh step needed.
     */
    private class ChannelAdapter extends BaseAdapter {
        Context context;

        public ChannelAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is offered; every view in it is rebound below, so
            // old text and images never stay.
            LinearLayout itemLayout = (LinearLayout) convertView;
            if (itemLayout == null) {
                itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_mission_channel, parent, false);
            }
            SquareImageView imageView = (SquareImageView) itemLayout.findViewById(R.id.iv_mission_channel);
            // Listeners are recreated on each bind so they capture this cell's current position.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelListFragment fragment = new ChannelListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", vendorNames[position]);
                    bundle.putString("vendor_id", vendorIds[position]);
                    fragment.setArguments(bundle);
                    // Replaces whatever container holds this fragment's view and adds the change
                    // to the back stack, so back returns to this grid.
                    getFragmentManager().beginTransaction().replace(((ViewGroup) MissionChannelFragment.this.getView().getParent()).getId(), fragment, "ChannelListFragment").addToBackStack(null).commit();
                }
            });
            // Images are cached in memory and on disk, drawn with 20 px rounded corners and scaled
            // to the view size, with no placeholder while loading.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading((Drawable) null)
                    .showImageForEmptyUri(null)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            imageLoader.displayImage(bannerUrls[position], imageView, options);
            ImageView storeInfo = (ImageView) itemLayout.findViewById(R.id.iv_mission_channel_info);
            storeInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the info screen for this vendor in the same container, also on the
                    // back stack.
                    MissionInfoFragment fragment = new MissionInfoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("store_info", storeInfos[position]);
                    bundle.putString("vendor_id", vendorIds[position]);
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(((ViewGroup) MissionChannelFragment.this.getView().getParent()).getId(), fragment, "MissionInfoFragment").addToBackStack(null).commit();
                }
            });
            TextView name = (TextView) itemLayout.findViewById(R.id.tv_name_mission_channel);
            name.setText(vendorNames[position]);
            TextView address = (TextView) itemLayout.findViewById(R.id.tv_address_mission_channel);
            address.setText(addresses[position]);
            TextView goldNumber = (TextView) itemLayout.findViewById(R.id.tv_mc_gold_number);
            goldNumber.setText(goldPoints[position]);
            TextView silverNumber = (TextView) itemLayout.findViewById(R.id.tv_mc_silver_number);
            silverNumber.setText(silverPoints[position]);
            return itemLayout;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id and as the item, since the data lives in parallel
            // arrays.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // bannerUrls alone sets the cell count, so it is null (0 cells) between a refresh and
            // its response.
            return bannerUrls != null ? bannerUrls.length : 0;
        }
    }

    /**
     * Grid item taps do nothing; each cell's image and info icon carry their own click listeners
     * set in getView.
     */
    class ChannelItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        }
    }
}
