/*
 * Shows the signed-in member's friends as a sectioned list inside a scroll view, with a friend
 * count, the stored level and a total of kid gold points. onCreateView inflates and wires the
 * layout, and onResume calls loadFriends each time, which posts the stored access tokens as JSON.
 * On a true status it rebuilds the adapter from the mom_info, kid_info and fb_friends parts of the
 * reply. headerHeight is taken from the invite row's first layout, and setListViewHeight adds it
 * when more than six friends need an explicit list height.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.FriendExplainActivity;
import com.dornetix.footPoint.ui.InviteFriendActivity;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.widget.FriendListAdapter;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendFragment extends android.support.v4.app.Fragment {
	private static final String TAG = FriendFragment.class.getSimpleName();
	/**
	 * Set in onAttach only when the attached context is an Activity; the session-failure path
	 * calls finish() on it.
	 */
	Activity activity;
	/**
	 * Set in onAttach and used for intents, the adapter, preferences and the HTTP call, so it is
	 * null before the fragment is attached.
	 */
	Context context;
	private View inviteLayout;
	private ListView friendList;
	private FriendListAdapter friendAdapter;
	private ScrollView scrollView;
	private View noFriendLayout, topPicLayout;
	private TextView friendCountText, levelText, loveText, memberNameText;
	private ImageView noFriendImage, giftImage;
	private com.google.android.gms.analytics.Tracker tracker;
	/**
	 * True when the last successful reply had a mom_info object with a u_id; the invite row passes
	 * it on as the "isMoMInfo" extra.
	 */
	private boolean hasMom;

	/**
	 * Recomputed on each successful reply: 1 for a mom entry plus the kid and Facebook array
	 * lengths.
	 */
	private int friendCount = 0;
	private int unusedCount = 0;
	/**
	 * Sum of by_goldpoint over the kid entries, shown in loveText.
	 */
	private int totalKidGold = 0;
	/**
	 * Read from the "isVisibleToUser" argument; it decides whether the loading dialog is shown and
	 * hidden around the request.
	 */
	private boolean visibleToUser = false;
	/**
	 * Static, so the value measured by one instance is shared by all; it stays 0 until an invite
	 * row has been laid out.
	 */
	private static int headerHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtain the shared Tracker instance.
		BeaconApplication application = (BeaconApplication) getActivity().getApplication();
		// Used at the end of onCreateView to send a "Friend" screen view each time the view is
		// created.
		tracker = application.getTracker();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_friend, container, false);
		scrollView = (ScrollView) rootView.findViewById(R.id.sv_invite_friend);
		giftImage = (ImageView) rootView.findViewById(R.id.head_fragment_gift);
		friendList = (ListView) rootView.findViewById(R.id.lv_friend_list);
		friendCountText = (TextView) rootView.findViewById(R.id.friend_fragment_friend);
		levelText = (TextView) rootView.findViewById(R.id.level_fragment_friend);
		loveText = (TextView) rootView.findViewById(R.id.love_fragment_friend);
		memberNameText = (TextView) rootView.findViewById(R.id.member_name_fragment_success);
		// When no member name is stored, the text from the layout is left in place.
		if (AppPrefs.getMemberName(getActivity()) != null)
			memberNameText.setText(AppPrefs.getMemberName(getActivity()));

		noFriendLayout = rootView.findViewById(R.id.ll_no_friend);
		noFriendImage = (ImageView) rootView.findViewById(R.id.iv_no_friend);
		// Opens the invite screen without the "isMoMInfo" extra that the invite row adds.
		noFriendImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, InviteFriendActivity.class);
				startActivity(i);
			}
		});

		adjustTopPicSize(rootView);

		inviteLayout = rootView.findViewById(R.id.ll_invite_friend);
		inviteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, InviteFriendActivity.class);
				i.putExtra("isMoMInfo", hasMom);
				startActivity(i);
			}
		});

		topPicLayout = rootView.findViewById(R.id.rl_friend_toppic);

		Bundle args = getArguments();
		if (args != null)
			visibleToUser = args.getBoolean("isVisibleToUser", false);

		ViewTreeObserver viewTreeObserver = inviteLayout.getViewTreeObserver();

		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself so headerHeight is captured from the first layout
				// pass only.
				inviteLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				FriendFragment.headerHeight = inviteLayout.getHeight();

			}
		});

		giftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), FriendExplainActivity.class);
				i.putExtra("title", getResources().getString(R.string.friend_explain).toString());
				i.putExtra("url", AppPrefs.friendUrl);
				startActivity(i);
			}

		});

		// The gift image opens FriendExplainActivity with the stored friendUrl and the
		// friend_explain title.
		AppUtils.showCachedImage(giftImage);

		tracker.setScreenName("Friend");

		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the invite or explain screens reloads the list.
		loadFriends();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		// Pop the fragments left on the back stack
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++)
				getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Sizes the top picture bar to the full screen width and a height of 0.345 times that width;
	 * on a 1080-pixel-wide screen the height becomes (int)(1080 * 0.345) = 372.
	 */
	private void adjustTopPicSize(View v) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		RelativeLayout topPicBar = (RelativeLayout) v.findViewById(R.id.rl_friend_toppic);

		topPicBar.getLayoutParams().height = (int) (screenWidth * 0.345);
		topPicBar.getLayoutParams().width = screenWidth;

	}

	/**
	 * Gives the list a fixed height so it can sit inside the scroll view: each row counts as
	 * row_height rather than its measured height, dividers are added, one row height is taken off
	 * and headerHeight is added.
	 */
	private void setListViewHeight(ListView listView, float row_height) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		View listItem = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view is passed back as the convertView, so a recycling adapter can
			// reuse one view for the whole loop.
			listItem = listAdapter.getView(i, listItem, listView);
			if (i == 0)
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			// The compound assignment truncates the float sum back to int after each row.
			totalHeight += row_height;
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example with 8 rows, row_height 273, divider 3 and headerHeight 150: 2184 + 3 * 7 - 273
		// + 150 = 2082 pixels.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) - (int) row_height + headerHeight;
		listView.setLayoutParams(params);

		listView.requestLayout();
	}

	private void loadFriends() {
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		JSONObject json = new JSONObject();
		try {
			// The body always asks for the first 25 entries (offset 0, limit 25).
			json.put("user_access_token", AppPrefs.getUserAccessToken(context));
			json.put("fb_access_token", AppPrefs.getFbAccessToken(context));
			json.put("offset", 0);
			json.put("limit", 25);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		cz.msebera.android.httpclient.entity.StringEntity entity = null;
		try {
			entity = new cz.msebera.android.httpclient.entity.StringEntity(json.toString());
			entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A new dialog is made on each load; each response callback hides it under the same
		// visibleToUser check.
		final LoadingDialog loadingDialog = new LoadingDialog(context);
		if (visibleToUser)
			loadingDialog.showLoading("");

		client.post(context, AppPrefs.userFriendListUrl, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray timelineData) {
				AppUtils.logError(TAG, "timeline=" + timelineData.toString());
				if (visibleToUser)
					loadingDialog.hideLoading("");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				AppUtils.logError(TAG, "response=" + json.toString());
				if (visibleToUser)
					loadingDialog.hideLoading("");
				try {
					// A false status leaves every view and total as it was.
					if (json.getBoolean("status")) {

						JSONObject momInfoObj = json.getJSONObject("mom_info");
						JSONArray kidInfoArray = json.getJSONArray("kid_info");
						JSONArray fbFriendArray = json.getJSONArray("fb_friends");
						String uid, firstName, middleName, lastName, nickName;
						int reveivedGold, receivedSilver, gaveGold, gaveSilver;
						int missionCount, byGold, bySilver;
						String fb_id;
						Integer invited_time;
						// loadFriends runs again on every onResume() call, so the totals are reset and a
						// new adapter replaces the old one rather than adding to it.
						friendCount = 0;
						totalKidGold = 0;

						friendAdapter = new FriendListAdapter(context);
						// Any missing key in the reply throws JSONException, which is caught below
						// and leaves the rest of the views unchanged.
						hasMom = (momInfoObj.has("u_id")) ? true : false;

						// Entries are "fb_id:name:missionCount:..." strings
						if (momInfoObj.has("u_id")) {
							friendCount++;
							friendAdapter.addSection(context.getString(R.string.friend_mom_friend));
							uid = momInfoObj.getString("u_id");
							firstName = momInfoObj.getString("first_name");
							middleName = momInfoObj.getString("middle_name");
							lastName = momInfoObj.getString("last_name");
							nickName = momInfoObj.getString("nick_name");
							reveivedGold = momInfoObj.getInt("goldpoint");
							receivedSilver = momInfoObj.getInt("silverpoint");
							gaveGold = momInfoObj.getInt("donated_goldpoint");
							gaveSilver = momInfoObj.getInt("donated_silverpoint");
							fb_id = momInfoObj.getString("fb_id");
							invited_time = new Integer(momInfoObj.getInt("invited_time"));
							missionCount = momInfoObj.getInt("mission_count");

							AppUtils.formatDate(invited_time.longValue());

							// For fb_id "1", first name "A", last name "B" and 4 missions this
							// gives "1:A B:4:18:3:0".
							String friendInfo = fb_id + ":" + firstName + " " + lastName + ":" + missionCount + ":18:3:0";

							friendAdapter.addFriend(friendInfo);
						}
						if (kidInfoArray.length() > 0) {
							friendCount += kidInfoArray.length();
							friendAdapter.addSection(context.getString(R.string.friend_kid_friend));
							for (int i = 0; i < kidInfoArray.length(); i++) {
								uid = kidInfoArray.getJSONObject(i).getString("u_id");
								firstName = kidInfoArray.getJSONObject(i).getString("first_name");
								middleName = kidInfoArray.getJSONObject(i).getString("middle_name");
								lastName = kidInfoArray.getJSONObject(i).getString("last_name");
								reveivedGold = kidInfoArray.getJSONObject(i).getInt("goldpoint");
								receivedSilver = kidInfoArray.getJSONObject(i).getInt("silverpoint");
								gaveGold = kidInfoArray.getJSONObject(i).getInt("donated_goldpoint");
								gaveSilver = kidInfoArray.getJSONObject(i).getInt("donated_silverpoint");
								fb_id = kidInfoArray.getJSONObject(i).getString("fb_id");
								byGold = kidInfoArray.getJSONObject(i).getInt("by_goldpoint");
								bySilver = kidInfoArray.getJSONObject(i).getInt("by_silverpoint");
								missionCount = kidInfoArray.getJSONObject(i).getInt("mission_count");

								// For two kids with by_goldpoint 5 and 7, totalKidGold becomes 12.
								totalKidGold += byGold;

								AppUtils.logError(TAG, "first_name=" + firstName);
								AppUtils.logError(TAG, "last_name=" + lastName);
								AppUtils.logError(TAG, "fb_id=" + fb_id);

								// Kid entries carry their by_goldpoint as the last field instead
								// of 0.
								String friendInfo = fb_id + ":" + firstName + " " + lastName + ":" + missionCount + ":18:3:" + byGold;

								friendAdapter.addFriend(friendInfo);
							}
						}
						if (fbFriendArray.length() > 0) {
							friendCount += fbFriendArray.length();
							friendAdapter.addSection(context.getString(R.string.friend_facebook_friend));
							for (int i = 0; i < fbFriendArray.length(); i++) {
								uid = fbFriendArray.getJSONObject(i).getString("u_id");
								firstName = fbFriendArray.getJSONObject(i).getString("first_name");
								middleName = fbFriendArray.getJSONObject(i).getString("middle_name");
								lastName = fbFriendArray.getJSONObject(i).getString("last_name");
								reveivedGold = fbFriendArray.getJSONObject(i).getInt("goldpoint");
								receivedSilver = fbFriendArray.getJSONObject(i).getInt("silverpoint");
								gaveGold = fbFriendArray.getJSONObject(i).getInt("donated_goldpoint");
								gaveSilver = fbFriendArray.getJSONObject(i).getInt("donated_silverpoint");
								missionCount = fbFriendArray.getJSONObject(i).getInt("mission_count");
								fb_id = fbFriendArray.getJSONObject(i).getString("fb_id");

								// Facebook entries use different fixed middle fields from the mom
								// and kid entries.
								String friendInfo = fb_id + ":" + firstName + " " + lastName + ":" + missionCount + ":30:60:0";

								friendAdapter.addFriend(friendInfo);
							}
						}

						// With no friends the list and invite row become INVISIBLE, so they keep
						// their space while the no-friend layout is shown.
						if (friendCount > 0) {
							friendList.setVisibility(View.VISIBLE);
							inviteLayout.setVisibility(View.VISIBLE);
							noFriendLayout.setVisibility(View.GONE);
						} else {
							friendList.setVisibility(View.INVISIBLE);
							inviteLayout.setVisibility(View.INVISIBLE);
							noFriendLayout.setVisibility(View.VISIBLE);
							topPicLayout.setVisibility(View.VISIBLE);
						}
						friendCountText.setText("" + friendCount);
						levelText.setText(AppPrefs.getLevel(context));
						loveText.setText("" + totalKidGold);

						friendList.setAdapter(friendAdapter);

						// Up to six friends the scroll view stretches its content to fill the
						// screen; beyond that the list gets an explicit height so all rows scroll
						// with the header.
						if (friendCount <= 6) {
							scrollView.setFillViewport(true);
						} else {
							scrollView.setFillViewport(false);
							// 91 dp is converted to pixels with the context's density and used as
							// the height of every row.
							setListViewHeight(friendList, AppUtils.dpToPx(91, context));
						}

						topPicLayout.setVisibility(View.VISIBLE);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
				// Only a JSON object body is acted on. A status of false is treated as an invalid
				// session: the message is toasted, login opens with auto set to false, and the
				// host activity is finished.
				// 沒有回應內容（如無網路）時也要關閉讀取中的對話框
				if (visibleToUser)
					loadingDialog.hideLoading("");
				// A null body, such as when there is no network, only closes the dialog.
				if (json != null) {
					AppUtils.logError(TAG, "onFailure=" + json.toString());
					try {
						if (!json.getBoolean("status")) {
							String message = json.getString("message");
							Toast.makeText(FriendFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
							Intent i = new Intent(context, LoginActivity.class);
							i.putExtra("auto", false);
							FriendFragment.this.startActivity(i);
							activity.finish();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray array) {
				// A JSON array failure body is only logged, and the dialog is closed if it was
				// shown.
				AppUtils.logError(TAG, "onFailure Arrary=" + array.toString());
				if (visibleToUser)
					loadingDialog.hideLoading("");

			}

		});

	}

}
