/*
 * Mission menu screen whose three image buttons open the vendor grid, the monthly screen or the
 * bingo screen, each by replacing the container holding this fragment and adding the change to the
 * back stack. Creating the view starts two independent POSTs: one for categories, shown under a
 * loading dialog, and one for ads. When the category response says a refresh is needed, the first
 * category's id becomes categoryId, which the department button then hands to the vendor grid. On
 * attach it requests a pop for each back-stack entry.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles all three buttons, dispatching on the view id.
 */
public class MissionFragment extends android.support.v4.app.Fragment implements View.OnClickListener{
    private static final String TAG = MissionFragment.class.getSimpleName();
    Context context;
    ImageLoader imageLoader;
    private ImageButton departmentButton = null;
    private ImageButton everydayButton = null;
    private ImageButton activityButton = null;
    private ImageView adBanner;
    private Tracker tracker;
    /**
     * Starts as an empty array so it is never null before the ad response arrives.
     */
    private JSONArray adList           = new JSONArray();
    /**
     * Stays "0" until the category response replaces it; a tap on the department button before
     * then passes "0".
     */
    private String categoryId = "0";
    private JSONArray categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ((BeaconApplication) getActivity().getApplication()).getTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mission, container, false);
        imageLoader = ImageLoader.getInstance();
        // context was set in onAttach, which runs before onCreateView.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                .build();
        imageLoader.init(config);
        adBanner = (ImageView) view.findViewById(R.id.missison_ad);
        departmentButton = (ImageButton) view.findViewById(R.id.ib_department);
        departmentButton.setOnClickListener(this);
        everydayButton = (ImageButton) view.findViewById(R.id.ib_everyday);
        everydayButton.setOnClickListener(this);
        activityButton = (ImageButton) view.findViewById(R.id.ib_activity);
        activityButton.setOnClickListener(this);
        // Both requests run at the same time; their responses can arrive in either order.
        loadCategories();
        loadAds();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // clear fragment stack
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (int index = 0; index < getActivity().getSupportFragmentManager().getBackStackEntryCount(); index++) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_department:
                MissionChannelFragment channelFragment = new MissionChannelFragment();
                Bundle bundle = new Bundle();
                // Passes the current categoryId; the vendor grid reads it as "category_id".
                bundle.putString("category_id", categoryId);
                channelFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(((ViewGroup) getView().getParent()).getId(), channelFragment, "MissionChannelFragment").addToBackStack(null).commit();
                break;
            case R.id.ib_everyday:
                MonthlyFragment monthlyFragment = new MonthlyFragment();
                // MonthlyFragment 以 "name" 作為工具列標題
                Bundle monthlyBundle = new Bundle();
                monthlyBundle.putString("name", getString(R.string.mission_everyday));
                monthlyFragment.setArguments(monthlyBundle);
                getFragmentManager().beginTransaction().replace(((ViewGroup) getView().getParent()).getId(), monthlyFragment, "MonthlyFragment").addToBackStack(null).commit();
                break;
            case R.id.ib_activity:
                BingoFragment bingoFragment = new BingoFragment();
                // The bingo screen gets no arguments.
                getFragmentManager().beginTransaction().replace(((ViewGroup) getView().getParent()).getId(), bingoFragment, "BingoFragment").addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }

    private void loadCategories() {
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject json = new JSONObject();
        try {
            // The request always sends a cache time of "0".
            json.put("cachetime", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            AppUtils.logError(TAG, "json=" + json.toString());
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.showLoading("");
        client.post(context, AppPrefs.categoryListUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                loadingDialog.hideLoading("");
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        int cacheTime = response.getInt("cachetime");
                        // The returned cache time is stored as a string in the prefs.
                        AppPrefs.setCategoryListCacheTime((Activity) context, String.valueOf(cacheTime));
                        boolean need_refresh = response.getBoolean("needRefresh");
                        // When needRefresh is false, categoryId and categories keep their earlier
                        // values.
                        if (need_refresh) {
                            JSONArray result = response.getJSONArray("categoryList");
                            categories = response.getJSONArray("categoryList");
                            // An empty categoryList makes getJSONObject(0) throw JSONException,
                            // which is caught and leaves categoryId unchanged.
                            JSONObject firstCategory = categories.getJSONObject(0);
                            categoryId = firstCategory.getString("id");
                            String name = firstCategory.getString("name");
                            AppUtils.logError(TAG, "categoryList=" + result.toString());
                            AppUtils.logError(TAG, "ob=" + firstCategory.toString());
                            AppUtils.logError(TAG, "sCategoryId=" + categoryId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                AppUtils.logError(TAG, "timeline=" + timeline.toString());
                loadingDialog.hideLoading("");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                loadingDialog.hideLoading("");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray timeline) {
                loadingDialog.hideLoading("");
            }
            // 回應內容不是 JSON（成功或失敗）時走字串的回呼
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                loadingDialog.hideLoading("");
            }
        });
    }

    /**
     * Posts with no body; adList is replaced only when the response has status true, and every
     * failure is ignored.
     */
    private void loadAds() {
        getResources();
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject json = new JSONObject();
        client.post(AppPrefs.AD_LIST_URL , new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                try {
                    boolean isSuccess = response.getBoolean("status");
                    AppUtils.logError(TAG, "status="+isSuccess);
                    if (isSuccess) {
                        adList             = response.getJSONArray("adList");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                AppUtils.logError(TAG, "timeline=" + timeline.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,JSONObject response) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray timeline) {
            }
        });
    }
}
