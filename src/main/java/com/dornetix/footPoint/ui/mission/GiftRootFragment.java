/*
 * Loads the gift category list from the server before showing a GiftFragment. onCreateView starts
 * a transaction and creates the child, then requestGifts posts the access token with cachetime
 * "0". On a reply with status true, the list comes from the reply, or from the stored copy when
 * needRefresh is false, and is handed to the child as "categoryList" together with the visibility
 * flag. The transaction begun with the view is committed only inside that callback. A failure
 * reply whose JSON status is false sends the user to LoginActivity and ends the current activity.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftRootFragment extends android.support.v4.app.Fragment {

    FragmentTransaction transaction = null;
    GiftFragment giftFragment = null;
    /**
     * Set in onAttach and used for preferences, the loading dialog and the HTTP call, so
     * requestGifts depends on onAttach having run first.
     */
    Context context;
    private boolean visibleToUser = false;
    private static final String logTag = GiftRootFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root_gift, container, false);

        // Kept in a field because the add and the commit happen later, in the network callback.
        transaction = getFragmentManager().beginTransaction();

        giftFragment = new GiftFragment();


        requestGifts();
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
        this.visibleToUser = isVisibleToUser;
        if (isVisibleToUser && giftFragment != null) {
            giftFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    private void requestGifts() {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        JSONObject json = new JSONObject();

        AppPrefs.getGiftCategoryCacheTime(context);
        AppPrefs.getGiftCategory(context);
        String myCategoryCacheTime = "0";
        try {
            // The request body is {"user_access_token": token, "cachetime": "0"}, sent as a JSON
            // string.
            json.put("user_access_token", AppPrefs.getToken(context));
            json.put("cachetime", myCategoryCacheTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cz.msebera.android.httpclient.entity.StringEntity entity = null;
        try {
            // If the entity cannot be built, the exception is printed and entity stays null.
            entity = new cz.msebera.android.httpclient.entity.StringEntity(json.toString());
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The dialog is shown only if the fragment was visible when the request started. Each
        // callback checks visibleToUser again, at reply time, before dismissing it.
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        if (visibleToUser)
            loadingDialog.show("");

        client.post(context, AppPrefs.giftCategoryUrl, entity,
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
                                // cachetime is read as an int and stored as its decimal string;
                                // for example, 1500 becomes "1500".
                                AppPrefs.setGiftCategoryCacheTime(context, String.valueOf(response.getInt("cachetime")));
                                boolean needRefresh = response.getBoolean("needRefresh");
                                Bundle bunlde = new Bundle();
                                // When needRefresh is true, the reply's categoryList array is
                                // passed on and saved as the new cache. When it is false, the
                                // saved string is passed on unchanged.
                                if (needRefresh)//来自网络的最新数据
                                {
                                    JSONArray response_categoryList = response.getJSONArray("categoryList");
                                    bunlde.putString("categoryList", response_categoryList.toString());
                                    AppPrefs.setGiftCategory(context, response_categoryList.toString());
                                } else//来自缓存数据
                                {
                                    bunlde.putString("categoryList", AppPrefs.getGiftCategory(context));
                                }

                                // The visibility flag given to the child is the one at reply time,
                                // not the one at view creation.
                                bunlde.putBoolean("isVisibleToUser", visibleToUser);
                                giftFragment.setArguments(bunlde);

                                // The transaction taken when the view was built is committed only
                                // here, after the reply. A false status leaves the container
                                // empty.
                                // 回應前已離開主畫面（Activity 已結束）時不再放入
                                if (isAdded()) {
                                    transaction.add(R.id.root_frame_gift, giftFragment, "GiftFragment");
                                    transaction.commitAllowingStateLoss();
                                }

                            }
                        } catch (JSONException e) {
                            // A missing key such as cachetime, needRefresh or categoryList throws,
                            // so nothing is added and the container stays empty.
                            e.printStackTrace();
                            AppUtils.logError(logTag, "e=" + e.toString());
                        }
                    }

                    // A top-level JSON array counts as success only for closing the dialog; no
                    // child is added.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray response) {
                        if (visibleToUser)
                            loadingDialog.dismiss("");

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

                        AppUtils.logError(logTag, "errorResponse=" + errorResponse);
                        if (visibleToUser)
                            loadingDialog.dismiss("");
                        try {
                            // 沒有回應內容（如無網路）時不當作登入失效
                            boolean status = errorResponse == null || errorResponse.getBoolean("status");

                            // Only an error body with "status": false logs the user out: its
                            // "message" is toasted, LoginActivity opens with "auto" set to false,
                            // and the hosting activity is finished. An error body that lacks
                            // "status" throws and is swallowed by the catch.
                            if (status == false) {
                                String message = errorResponse.getString("message");
                                Toast.makeText(GiftRootFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(GiftRootFragment.this.getActivity(), LoginActivity.class);
                                intent.putExtra("auto", false);
                                GiftRootFragment.this.startActivity(intent);
                                GiftRootFragment.this.getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Array-shaped error replies only log and close the dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                        AppUtils.logError(logTag, "errorResponse=" + errorResponse.toString());
                        if (visibleToUser)
                            loadingDialog.dismiss("");
                    }

                });

    }

}
