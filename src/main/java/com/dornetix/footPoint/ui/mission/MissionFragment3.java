/*
 * Fetches the signed-in user's mission list from a server and shows it in a list view. onAttach
 * stores the context, onCreateView inflates the layout, creates the adapter and starts
 * loadMissions. loadMissions posts the stored access token as a JSON body and shows a loading
 * dialog. On a JSON-object reply with a true status, it turns each mission into a map with gold,
 * silver, info and date keys and hands it to the adapter. The dialog is dismissed in each response
 * callback.
 */
package com.dornetix.footPoint.ui.mission;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.MissionAdapter;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionFragment3 extends android.support.v4.app.Fragment {
	private final static String TAG = MissionFragment3.class.getSimpleName();

    /**
     * Set in onAttach and used for the adapter, the token lookup, the loading dialog and the HTTP
     * post.
     */
    Context context;
    private ListView listView;
    private MissionAdapter adapter;

	/**
	 * Fetched in onCreate from the hosting application.
	 */
	private com.google.android.gms.analytics.Tracker tracker;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the hosting application to be a BeaconApplication. The tracker it
		// returns is kept in tracker.
		BeaconApplication beaconApplication = (BeaconApplication) getActivity().getApplication();

		this.tracker = beaconApplication.getTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		
		View view = inflater.inflate(R.layout.fragment_sell, container, false);
		listView = (ListView) view.findViewById(R.id.lv_sell_list);
	 	
        // Relies on context having been stored by onAttach before this runs.
        adapter = new MissionAdapter(context);
        // The request is asynchronous, so the list gets the adapter before any data arrives, and
        // rows come later through adapter.addItem in the success callback.
        loadMissions();
        listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context=context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


    /**
     * Sends {"user_access_token": <token>} to AppPrefs.userMissionListUrl and fills the adapter
     * from the reply.
     */
    private void loadMissions() {
		AsyncHttpClient client = new AsyncHttpClient();

		JSONObject json = new JSONObject();
		try {
			json.put("user_access_token", AppPrefs.getToken(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If building the entity throws, se stays null and the post call below receives null as
		// its body.
		StringEntity se = null;
		try {
			AppUtils.logError(TAG, "json=" + json.toString());
			se = new StringEntity(json.toString());
			se.setContentType(new BasicHeader("Content-Type", "application/json"));
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Shown before the request starts; every handler overload below dismisses it.
		final LoadingDialog dialog = new LoadingDialog(context);
		dialog.show("");

		// JsonHttpResponseHandler calls the JSONObject or JSONArray overload according to the
		// parsed body type.
		client.post(context, AppPrefs.userMissionListUrl, se, "application/json", new JsonHttpResponseHandler() {


			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
				AppUtils.logError(TAG, "response=" + response.toString());
				dialog.dismiss("");

				try {
					// A missing or non-boolean "status" throws JSONException, caught below, so the
					// adapter is left untouched.
					boolean status = response.getBoolean("status");
					if (status) {
						JSONArray missionList = response.getJSONArray("missionList");

						if (missionList.length() > 0) {
							int totalGold = 0, totalSilver = 0;
							// Each get call throws on a missing key, which ends the loop; items
							// added for earlier elements stay in the adapter.
							for (int i = 0; i < missionList.length(); ++i) {
								String id = missionList.getJSONObject(i).getString("id");
								String name = missionList.getJSONObject(i).getString("name");
								String goTo = missionList.getJSONObject(i).getString("goto");
								String executive = missionList.getJSONObject(i).getString("executive");
								String more = missionList.getJSONObject(i).getString("more");
								boolean state = missionList.getJSONObject(i).getBoolean("state");
								int goldPoint = missionList.getJSONObject(i).getInt("goldpoint");
								int silverPoint = missionList.getJSONObject(i).getInt("silverpoint");
								// create_time is read as an int and widened to long before
								// formatting.
								long create_time = new Integer(missionList.getJSONObject(i).getInt("create_time")).longValue();
								String date = AppUtils.formatDate(create_time);
								String fromFriend = missionList.getJSONObject(i).getString("fromfriend");
								Map<String, Object> listItem = new HashMap<String, Object>();

								// Points are stored as strings with a leading plus sign, so a
								// goldpoint of 5 becomes "+5".
								listItem.put("gold", "+" +goldPoint);
								listItem.put("silver", "+" +silverPoint);
								listItem.put("info", name);
								listItem.put("date", date);
								totalGold += goldPoint;
								totalSilver += silverPoint;
								adapter.addItem(listItem);
							}

						}


					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray timeline) {
				AppUtils.logError(TAG, "timeline=" + timeline.toString());
				dialog.dismiss("");
			}


			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
				AppUtils.logError(TAG, "onFailure=" + errorResponse);
				dialog.dismiss("");
				try {
					// 沒有回應內容（如無網路）時 errorResponse 為 null
					boolean status = errorResponse != null && errorResponse.getBoolean("status");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
				AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());
				dialog.dismiss("");

			}
		});

	}

}
