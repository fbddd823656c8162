/*
 * Fetches the mission category list and only then fills root_frame_mission with a MissionFragment2
 * built from it. requestMissions sends the stored category cache time, and the reply decides
 * whether the list comes from the network, which is then cached, or from preferences. The
 * transaction begun in onCreateView is committed in the success callback if the fragment is still
 * added. Failure replies only close the loading dialog, so the container stays empty.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.msebera.android.httpclient.Header;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionRootFragment extends android.support.v4.app.Fragment {

    FragmentTransaction transaction = null;
    /**
     * Taken in onAttach; requestMissions uses it from onCreateView onward.
     */
    Context context;
    private boolean visibleToUser = false;
    private static final String logTag = MissionRootFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_root_mission, container,
                false);


        transaction = getFragmentManager().beginTransaction();
        requestMissions();
        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof Activity) {
            Activity _activity = (Activity) context;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only records the flag. There is no child to forward it to, so it affects just whether
        // the loading dialog is shown and dismissed.
        this.visibleToUser = isVisibleToUser;
    }

    private void requestMissions() {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        JSONObject json = new JSONObject();

        String lastCategoryCacheTime = AppPrefs.getCategoryListCacheTime(context);
        String lastCategoryList = AppPrefs.getCategoryList(context);
        // A cached time is reused only when both the time and the list are stored. For example,
        // time "1500" with a saved list sends 1500, while a missing time or a missing list sends
        // 0.
        String myCategoryCacheTime = lastCategoryCacheTime;
        if (lastCategoryCacheTime == null || lastCategoryList == null)
            myCategoryCacheTime = "0";
        try {
            // cachetime goes out as a JSON number. A stored value that is not a decimal int makes
            // Integer.valueOf throw NumberFormatException, which this catch does not cover.
            json.put("cachetime", Integer.valueOf(myCategoryCacheTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cz.msebera.android.httpclient.entity.StringEntity entity = null;
        try {
            AppUtils.logError(logTag, "json=" + json.toString());
            entity = new cz.msebera.android.httpclient.entity.StringEntity(json.toString());
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final LoadingDialog loadingDialog = new LoadingDialog(context);
        if (visibleToUser)
            loadingDialog.show("");

        // The body is just {"cachetime": n}; no access token is sent to this URL.
        client.post(context, AppPrefs.categoryListUrl, entity,
                "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                        AppUtils.logError(logTag, "response=" + response.toString());
                        if (visibleToUser)
                            loadingDialog.dismiss("");
                        try {
                            // 若请求成功
                            if (response.getBoolean("status")) {
                                // The cache time is saved first, so a later JSONException from
                                // needRefresh or categoryList leaves the time updated while the
                                // stored list is unchanged.
                                AppPrefs.setCategoryListCacheTime(context, String.valueOf(response.getInt("cachetime")));
                                boolean needRefresh = response.getBoolean("needRefresh");
                                Bundle bunlde = new Bundle();
                                // When needRefresh is true, the reply's array is cached and passed
                                // on; when it is false, the stored list string is passed on.
                                if (needRefresh)//来自网络的最新数据
                                {
                                    JSONArray response_categoryList = response.getJSONArray("categoryList");
                                    bunlde.putString("categoryList", response_categoryList.toString());
                                    AppPrefs.setCategoryList(context, response_categoryList.toString());
                                } else//来自缓存数据
                                {
                                    bunlde.putString("categoryList", AppPrefs.getCategoryList(context));
                                }

                                // A new child is created for each successful reply and replaces
                                // whatever root_frame_mission held.
                                MissionFragment2 missionFragment = new MissionFragment2();
                                missionFragment.setArguments(bunlde);

                                // 回應前已離開主畫面（Activity 已結束）時不再放入
                                if (isAdded()) {
                                    transaction.replace(R.id.root_frame_mission, missionFragment, "MissionFragment5");
                                    // commitAllowingStateLoss lets the commit go through even
                                    // after the host's state was saved, though the change may then
                                    // be lost on restore.
                                    transaction.commitAllowingStateLoss();
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Array-shaped success and both failure forms only dismiss the dialog, when it
                    // is visible.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray response) {
                        if (visibleToUser)
                            loadingDialog.dismiss("");

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

                        if (visibleToUser)
                            loadingDialog.dismiss("");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                        if (visibleToUser)
                            loadingDialog.dismiss("");
                    }

                });

    }

}
