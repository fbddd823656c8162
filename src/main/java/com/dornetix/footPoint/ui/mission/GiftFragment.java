/*
 * Shows a tabbed gift catalogue. Category ids and names come as JSON in the fragment arguments,
 * each category becomes a tab, and selecting a tab posts the user's token and that category id to
 * AppPrefs.giftListUrl. Each response's gift list is stored in one of four static arrays, chosen
 * by the tab index captured when the request was sent, and GiftAdapter renders the array that
 * matches the current tabIndex into the grid. While binding cells, the adapter also picks the
 * cheapest gift the user's gold can't yet cover and shows its image and the percentage reached in
 * the header. onAttach must run before onCreateView, because context is used there for preferences
 * and requests. setupTabs must also run before the spacer height is copied from the first tab.
 */
package com.dornetix.footPoint.ui.mission;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.CommonGiftActivity;
import com.dornetix.footPoint.ui.widget.GiftGridView;
import com.dornetix.footPoint.ui.widget.GiftImageView;
import com.dornetix.footPoint.ui.widget.GiftObservableScrollView;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the tab listener and the scroll callbacks itself, so tab changes trigger loads
 * and scrolling keeps the tab bar pinned.
 */
public class GiftFragment extends Fragment implements
        TabHost.OnTabChangeListener, GiftObservableScrollView.ScrollCallbacks {

    private static final String TAG = GiftFragment.class.getSimpleName();

    /**
     * Parallel arrays: categoryIds[i] and categoryNames[i] come from the same entry of the
     * categoryList argument, and i is also the tab index 0 to 3 used by setupTabs and
     * onTabChanged. Both are assigned only when that array is non-empty.
     */
    private String[] categoryIds;
    private String[] categoryNames;
    private View placeholderView;
    private TabHost tabHost;
    private ImageView headImage;
    private ImageView percentageImage;
    private ProgressBar percentageBar;
    private TextView percentageText;
    private GiftGridView giftGrid = null;
    /**
     * Gift lists for tab indices 0, 1, 2 and 3. They are static, so every instance shares them and
     * they outlive the view. A successful response replaces one of them whole, and GiftAdapter
     * reads the one for the current tab.
     */
    public static JSONArray redeemGifts = new JSONArray();
    public static JSONArray donateGifts = new JSONArray();
    public static JSONArray lineGifts = new JSONArray();
    public static JSONArray specialGifts = new JSONArray();
    private GiftObservableScrollView scrollView;
    /**
     * Selected tab, 0 to 3. It decides which static array getCount, getView and the image click
     * read, and it is captured by loadGifts to pick where a response is stored.
     */
    private int tabIndex = 0;
    private TextView goldText;
    private TextView silverText;
    com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    GiftAdapter adapter;
    /**
     * Gold points read once in onCreateView; every goal percentage in GiftAdapter is computed
     * against this value.
     */
    private int userGold = 0;
    /**
     * Goldpoint of the cheapest unaffordable gift bound so far, with 0 meaning no goal has been
     * chosen yet; onTabChanged resets it.
     */
    private int maxGold = 0;
    /**
     * Highest affordable goldpoint shown in the header while no goal exists; onTabChanged resets
     * it as well.
     */
    private int fallbackGold = 0;
    private boolean visibleToUser = false;
    /**
     * Set in onAttach and used afterwards for preferences, the HTTP request, the image loader
     * configuration and intents.
     */
    Context context;
    Activity activity;
    private com.google.android.gms.analytics.Tracker tracker;

    private View virtualButtonView;

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics tracker comes from the application object, which must be a
        // BeaconApplication. It is used at the end of onCreateView to send one screen view per
        // created view.
        BeaconApplication application = (BeaconApplication) getActivity().getApplication();

        tracker = application.getTracker();

    }

    /**
     * Called to create the fragment's View.
     */
    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        View view = layoutInflater.inflate(R.layout.fragment_gift, container, false);
        scrollView = (GiftObservableScrollView) view.findViewById(R.id.scroll_view);
        // The fragment receives its own scroll events so that onScrollChanged can pin the tab bar.
        scrollView.setCallbacks(this);
        placeholderView = view.findViewById(R.id.placeholder);
        virtualButtonView = view.findViewById(R.id.virtualbotton);
        // Re-applies the pinning after every layout pass, because layout can move placeholderView
        // without any scroll event. This listener is never removed.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onScrollChanged(scrollView.getScrollY());
            }
        });
        tabHost = (TabHost) view.findViewById(R.id.tabhost);
        headImage = (ImageView) view.findViewById(R.id.head_fragment_gift);
        percentageImage = (ImageView) view.findViewById(R.id.iv_percentage_fragment_gift);
        percentageBar = (ProgressBar) view.findViewById(R.id.pb_percentage_fragment_gift);
        giftGrid = (GiftGridView) view.findViewById(R.id.gv_redeem_gift);

        Bundle args = getArguments();
        if(args != null) {
            visibleToUser = args.getBoolean("isVisibleToUser", false);

            try {
                // categoryList is a JSON array string of objects that each have "id" and "name". A
                // parse error is only printed.
                JSONArray categoryArray = new JSONArray(args.getString("categoryList"));
                if(categoryArray.length() > 0) {
                    categoryIds = new String[categoryArray.length()];
                    categoryNames = new String[categoryArray.length()];

                    for(int i = 0; i < categoryArray.length(); i++) {
                        categoryIds[i] = categoryArray.getJSONObject(i).getString("id");
                        categoryNames[i] = categoryArray.getJSONObject(i).getString("name");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // The first category is loaded directly because setupTabs installs the tab listener after
        // adding the tabs, so selecting the first tab there never reaches onTabChanged. tabIndex
        // is still 0 here, so the response fills redeemGifts. Its callback arrives after this
        // method returns, by which time the adapter below exists.
        if(categoryIds.length > 0)
            loadGifts(categoryIds[0]);

        // The header is sized first, and the tabs are then built from categoryNames.
        resizeHeader(view);
        setupTabs(view);

        percentageText = (TextView) view.findViewById(R.id.tv_percentage_fragment_gift);
        goldText = (TextView) view.findViewById(R.id.tv_gold_gift);
        silverText = (TextView) view.findViewById(R.id.tv_silver_gift);

        // The point totals are read from preferences through context, which onAttach has already
        // set.
        goldText.setText(AppPrefs.getGoldPoint((Activity )context));
        silverText.setText(AppPrefs.getSilverPoint((Activity) context));

        // The gold string is parsed as an integer. userGold is read only here, so the text refresh
        // in onResume leaves the goal percentages unchanged.
        userGold = Integer.valueOf(AppPrefs.getGoldPoint((Activity) context));

        // Set adapter for redeem grid
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Configures the shared image loader with hashed disk cache file names before the adapter
        // starts loading icons.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration configuration = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).build();
        imageLoader.init(configuration);
        adapter = new GiftAdapter(getActivity());
        giftGrid.setAdapter(adapter);

        giftGrid.setOnItemClickListener(new GiftItemClickListener());

        // Gives the spacer view the same height as the first tab indicator. This relies on
        // setupTabs having already added at least one tab.
        virtualButtonView.getLayoutParams().height = tabHost.getTabWidget().getChildAt(0).getLayoutParams().height;

        // Once the image has a real height, its width is set equal to that height so the image is
        // square. The listener then removes itself so this happens only once. The removal method
        // was renamed at API 16, hence the version check.
        percentageImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                int initialHeight = percentageImage.getHeight();
                if(initialHeight > 0) {
                    if (Build.VERSION.SDK_INT >= 16)
                        percentageImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        percentageImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    percentageImage.getLayoutParams().width = initialHeight;
                    percentageImage.requestLayout();
                }
            }
        });

        // Same square sizing for the progress bar: its width follows its first non-zero height,
        // and then the listener removes itself.
        percentageBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                int initialHeight = percentageBar.getHeight();
                if(initialHeight > 0) {
                    if (Build.VERSION.SDK_INT >= 16)
                        percentageBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        percentageBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    percentageBar.getLayoutParams().width = initialHeight;
                    percentageBar.requestLayout();
                }
            }
        });

        tracker.setScreenName("Gift");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        return view;
    }

    /**
     * Called every time when the fragment is visible
     */
    @Override
    public void onResume() {
        super.onResume();

        // The null checks skip the refresh if the text views haven't been looked up; otherwise the
        // totals are re-read from preferences on every resume.
        if(goldText != null)
            goldText.setText(AppPrefs.getGoldPoint(context));
        if(silverText != null)
            silverText.setText(AppPrefs.getSilverPoint(context));
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // activity is set only when the attached context is an Activity.
        context = c;
        if(c instanceof Activity) {
            activity = (Activity) c;
        }

        // Clears the activity's back stack. popBackStack only queues a pop, so the count does not
        // change while the loop runs, and one pop is queued per entry.
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for(int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++){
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
        AppUtils.logError(TAG, "GiftFragment isVisibleToUser=" + isVisibleToUser);
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // Pins the tab bar. It sits at placeholderView's top until the scroll passes that point,
        // and then it follows the scroll. For example, with the placeholder top at 300, scrollY
        // 100 gives 300 and scrollY 500 gives 500, so the bar stays at the top of the visible
        // area. The grid is shifted down by one tab height so the bar doesn't cover it.
        int headerTabHeight=tabHost.getTabWidget().getChildAt(0).getLayoutParams().height;
        scrollY = Math.max(placeholderView.getTop(),scrollY);
        tabHost.setTranslationY(scrollY);
        giftGrid.setTranslationY(headerTabHeight);

    }

    @Override
    public void onScrollTop() {
    }

    @Override
    public void onScrollBottom() {
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tags are the ones given in setupTabs. Any tag other than the first three, which in
        // practice is "special", maps to index 3.
        if(tabId.equals("common")){
            // loadGifts takes tabIndex when the request is sent, so tabIndex is set before loading
            // the tab's category.
            this.tabIndex = 0;
            if(categoryIds.length > 0)
                loadGifts(categoryIds[0]);
        }
        else if(tabId.equals("public")){
            this.tabIndex = 1;
            if(categoryIds.length > 1)
                loadGifts(categoryIds[1]);
        }
        else if(tabId.equals("activity")){
            this.tabIndex = 2;
            if(categoryIds.length > 2)
                loadGifts(categoryIds[2]);
        }
        else{
            this.tabIndex = 3;
            if(categoryIds.length > 3)
                loadGifts(categoryIds[3]);
        }

        // Clears the header goal so the new tab's cells choose it afresh. The grid is then redrawn
        // at once from the new tab's static array, which may still hold an earlier load until the
        // response arrives.
        maxGold = 0;
        fallbackGold = 0;
        adapter.notifyDataSetChanged();
    }

    private void resizeHeader(View v) {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width =metrics.widthPixels;
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl_gift_toppic);
        // The header height is 34.5% of the screen width. For example, 1080 px wide gives (int)
        // 372.6 = 372 px, and the head image inside it becomes a 372 by 372 square.
        rl.getLayoutParams().height = (int) (width * (0.345));
        rl.getLayoutParams().width = width;

        ImageView iv = (ImageView) v.findViewById(R.id.head_fragment_gift);
        iv.getLayoutParams().height = (int) (width * (0.345));
        iv.getLayoutParams().width = (int) (width * (0.345));

    }

    /**
     * Adds one tab per category name, up to four, with fixed tags that map to tab indices 0 to 3.
     * Names past the fourth get no tab.
     */
    private void setupTabs(View v){
        this.tabHost.setup();
        TabWidget tabWidget = this.tabHost.getTabWidget();

        if(categoryNames.length > 0)
            this.tabHost.addTab(tabHost.newTabSpec("common").setIndicator(categoryNames[0])
                    .setContent(R.id.tab1));
        if(categoryNames.length > 1)
            this.tabHost.addTab(tabHost.newTabSpec("public").setIndicator(categoryNames[1])
                    .setContent(R.id.tab2));
        if(categoryNames.length > 2)
            this.tabHost.addTab(tabHost.newTabSpec("activity").setIndicator(categoryNames[2])
                    .setContent(R.id.tab3));
        if(categoryNames.length > 3)
            this.tabHost.addTab(tabHost.newTabSpec("special").setIndicator(categoryNames[3])
                    .setContent(R.id.tab4));

        // The listener is set only after the tabs are added, so the automatic selection of the
        // first tab does not call onTabChanged.
        this.tabHost.setOnTabChangedListener(this);
    }

    /**
     * Posts {user_access_token, category_id} as a JSON body to AppPrefs.giftListUrl. The result
     * goes into the static array of the tab that was active when the request was sent.
     */
    private void loadGifts(String categoryId) {

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        StringEntity entity = null;

        JSONObject json = new JSONObject();
        try {
            // A JSONException here is only printed, and the request is still sent with whatever
            // fields were put.
            json.put("user_access_token", AppPrefs.getToken((Activity)context));
            json.put("category_id", categoryId);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // the request body carries the access token, so only the category is logged
            AppUtils.logError(TAG, "category_id=" + categoryId);
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(visibleToUser) {
        }

        // 回應存入送出請求時的分頁，使用者在回應前切換分頁也不會放錯
        final int requestTab = tabIndex;
        // JsonHttpResponseHandler calls the JSONObject or JSONArray overload depending on the
        // parsed body. Only the JSONObject success path changes any data.
        client.post(context, AppPrefs.giftListUrl, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler(){


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());

                if(visibleToUser){
                }

                try {
                    // Only a response with "status" true changes anything, and its "giftList"
                    // replaces the array of the tab that sent the request whole.
                    if(response.getBoolean("status")) {
                        if (requestTab == 0) {
                            redeemGifts = response.getJSONArray("giftList");
                            AppUtils.logError(TAG, "mRedeem=" + redeemGifts.toString());
                        } else if (requestTab == 1) {
                            donateGifts = response.getJSONArray("giftList");
                            AppUtils.logError(TAG, "mDonate=" + donateGifts.toString());
                        } else if (requestTab == 2) {
                            lineGifts = response.getJSONArray("giftList");
                            AppUtils.logError(TAG, "mLine=" + lineGifts.toString());
                        } else if (requestTab == 3) {
                            specialGifts = response.getJSONArray("giftList");
                            AppUtils.logError(TAG, "mSpecial=" + specialGifts.toString());
                        }

                        // The grid is refreshed even if the user has since switched tabs. getCount
                        // and getView read by the current tabIndex, so the stored list appears
                        // when its own tab is selected.
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                AppUtils.logError(TAG, "timeline=" + timeline.toString());
                if(visibleToUser){
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                if(visibleToUser){
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                if(visibleToUser){
                }

            }

        });

    }

    /**
     * Grid item taps do nothing here. Opening a gift goes through the click listener that
     * GiftAdapter.getView sets on each cell's image.
     */
    class GiftItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
        }

    }

    /**
     * Renders the static array chosen by tabIndex. While binding each cell, it also updates the
     * header goal image, the percentage text and the bar.
     */
    private class GiftAdapter extends BaseAdapter {
        Context context;
        public GiftAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused when one is given, so each field set below overwrites what
            // that cell showed before.
            LinearLayout cellView = (LinearLayout) convertView;
            if (cellView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                cellView = (LinearLayout) inflater.inflate(R.layout.item_gift, parent,
                        false);
            }

            final TextView giftName = (TextView) cellView.findViewById(R.id.tv_gift_name);
            TextView giftGoldText = (TextView) cellView.findViewById(R.id.tv_gift_gold_number);
            TextView giftSilverText = (TextView) cellView.findViewById(R.id.tv_gift_silver_number);
            final GiftImageView rectImageView = (GiftImageView) cellView.findViewById(R.id.iv_gift_img);

            // A new listener is attached on every bind and captures this position. At tap time it
            // reads the array for the current tabIndex and starts CommonGiftActivity with the
            // gift_id and icon_url extras, each added only when present.
            rectImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject item = new JSONObject();
                    try {
                        if (tabIndex == 0) {
                            if (redeemGifts.length() > 0) {
                                item = redeemGifts.getJSONObject(position);
                                Intent intent = new Intent(GiftFragment.this.context, CommonGiftActivity.class);
                                if (item.has("id"))
                                    intent.putExtra("gift_id", item.getString("id"));
                                if ((item.has("icon_url")))
                                    intent.putExtra("icon_url", item.getString("icon_url"));

                                startActivity(intent);
                            }
                        } else if (tabIndex == 1) {
                            if (donateGifts.length() > 0) {
                                item = donateGifts.getJSONObject(position);
                                Intent intent = new Intent(GiftFragment.this.context, CommonGiftActivity.class);
                                if (item.has("id"))
                                    intent.putExtra("gift_id", item.getString("id"));
                                if (item.has("icon_url"))
                                    intent.putExtra("icon_url", item.getString("icon_url"));

                                startActivity(intent);
                            }
                        } else if (tabIndex == 2) {
                            if (lineGifts.length() > 0) {
                                item = lineGifts.getJSONObject(position);
                                Intent intent = new Intent(GiftFragment.this.context, CommonGiftActivity.class);
                                if (item.has("id"))
                                    intent.putExtra("gift_id", item.getString("id"));
                                if (item.has("icon_url"))
                                    intent.putExtra("icon_url", item.getString("icon_url"));

                                startActivity(intent);
                            }
                        } else {
                            if (specialGifts.length() > 0) {
                                item = specialGifts.getJSONObject(position);
                                Intent intent = new Intent(GiftFragment.this.context, CommonGiftActivity.class);
                                if (item.has("id"))
                                    intent.putExtra("gift_id", item.getString("id"));
                                if (item.has("icon_url"))
                                    intent.putExtra("icon_url", item.getString("icon_url"));

                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            // Icons are cached in memory and on disk, drawn with rounded corners of radius 20, and
            // scaled exactly to the view.
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageOnLoading((Drawable) null)
                    .showImageForEmptyUri(null)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                    .build();

            try {
                // item stays an empty object when the current array is empty. It then has no
                // icon_url, so the cell is returned without being bound.
                JSONObject item = new JSONObject();
                if(tabIndex == 0) {
                    if(redeemGifts.length() > 0)
                        item = redeemGifts.getJSONObject(position);
                }
                else if(tabIndex == 1) {
                    if(donateGifts.length() > 0)
                        item = donateGifts.getJSONObject(position);
                }
                else if(tabIndex == 2) {
                    if(lineGifts.length() > 0)
                        item = lineGifts.getJSONObject(position);
                }
                else {
                    if(specialGifts.length() > 0)
                        item = specialGifts.getJSONObject(position);
                }

                // Entries without icon_url are skipped before any field is read. Every field read
                // below is required, and a missing one ends the binding with a printed
                // JSONException.
                if(!item.has("icon_url"))
                {
                    return cellView;
                }

                String name = item.getString("name");
                String id = item.getString("id");
                giftName.setText(name);
                String info = item.getString("info");

                giftGoldText.setText(Integer.toString(item.getInt("goldpoint")));
                giftSilverText.setText(Integer.toString(item.getInt("silverpoint")));

                int silverPoint = item.getInt("silverpoint");

                String giftImageUrl = item.getString("icon_url");
                imageLoader.displayImage(giftImageUrl, rectImageView, options);

                String contentUrl = item.getString("content_url");

                // The header goal is the cheapest gift, among the cells bound so far, whose
                // goldpoint exceeds userGold. For example, with userGold 30 and cells at 50, 40
                // and 100: 50 sets the goal at 30*100/50 = 60%, 40 lowers it to 75%, and 100 is
                // ignored. Integer division rounds the percentage down.
                if(item.getInt("goldpoint") > userGold) {

                    // if first gift (or reset)
                    if(maxGold == 0) {
                        maxGold = item.getInt("goldpoint");
                        int percentage = userGold * 100 / maxGold;

                        animatePercent(percentage, percentageText);

                        imageLoader.displayImage(giftImageUrl, headImage, options);

                        // fill percentage bar
                        for(int i = 0; i <= percentage; i++) {
                            percentageBar.setProgress(i);
                        }
                    }
                    // check if new gift is nearer goal
                    else if(item.getInt("goldpoint") < maxGold) {
                        maxGold = item.getInt("goldpoint");


                        int percentage = userGold * 100 / maxGold;

                        animatePercent(percentage, percentageText);

                        imageLoader.displayImage(giftImageUrl, headImage, options);

                        // fill percentage bar
                        for(int i = 0; i <= percentage; i++) {
                            percentageBar.setProgress(i);
                        }
                    }
                }
                else {
                    // gift is affordable and no unaffordable gift has set a goal yet
                    if(maxGold == 0) {
                        // Among affordable gifts seen before any goal exists, the header image
                        // shows the most expensive one, and the text and bar read 100%. Once
                        // maxGold is set, affordable gifts no longer change the header.
                        if(item.getInt("goldpoint") > fallbackGold) {
                            fallbackGold = item.getInt("goldpoint");
                            imageLoader.displayImage(giftImageUrl, headImage, options);
                        }

                        animatePercent(100, percentageText);

                        // fill percentage bar
                        for(int i = 0; i <= 100; i++) {
                            percentageBar.setProgress(i);
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



            return cellView;
        }

        @Override
        public long getItemId(int position) {
            // getItem and getItemId both return the position itself; the click listener reads the
            // gift from the static array by position instead.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Returns the size of the array for the current tabIndex, or 0 when it is empty; the
            // final else branch covers index 3.
            int count = 0;
            if(tabIndex == 0) {
                if(redeemGifts.length() > 0)
                    count = redeemGifts.length();
            }
            else if(tabIndex == 1) {
                if(donateGifts.length() > 0)
                    count = donateGifts.length();
            }
            else if(tabIndex == 2) {
                if(lineGifts.length() > 0)
                    count = lineGifts.length();
            }
            else {
                if(specialGifts.length() > 0)
                    count = specialGifts.length();
            }

            return count;
        }
    }

    /**
     * Counts the text up from 0 to percent over 1000 ms, showing "N% Complete...". Each call
     * starts its own animator on the given view.
     */
    private void animatePercent(int percent, final TextView percentView) {
        ValueAnimator percentAnimator = new ValueAnimator();
        percentAnimator.setObjectValues(0, percent);
        // Add a listener to update the percentage text when the AnimatedValue changes.
        percentAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        percentView.setText( animation.getAnimatedValue() + "% Complete...");
                    }
                });

        // Set a custom evaluator to generate intermediate values.
        percentAnimator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // The start and end values are Integers because setObjectValues was given int
                // values, which are boxed. The result rounds the linear interpolation: for
                // example, percent 75 at fraction 0.5 gives round(37.5) = 38.
                return evaluateInteger(fraction, (Integer) startValue, (Integer) endValue);
            }

            public Integer evaluateInteger(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        percentAnimator.setDuration(1000);
        percentAnimator.start();

    }
}
