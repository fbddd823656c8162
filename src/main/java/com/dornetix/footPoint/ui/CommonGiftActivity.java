/*
 * Shows one gift's details, loaded from the gift-info endpoint, and lets the user redeem it.
 * onCreate wires the views, reads gift_id and icon_url from the launching intent and calls
 * loadGiftInfo. That method's success handler fills the views and stores giftName, goldPoints,
 * silverPoints, giftInfo and changeType in fields. The change button later reads those fields:
 * types 4, 5 and 6 open a follow-up screen with them, and any other type asks for confirmation
 * before submitChange posts the redemption and opens a result screen. An upward fling or the
 * redeem button opens the info screen, and the toolbar's custom action view opens a popup list.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.PopupListAdapter;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields for gift name, points, info and type are all null or default until the asynchronous
 * gift-info response arrives, so every click handler reads whatever the last response left there.
 */
public class CommonGiftActivity extends BaseActivity {
	private static final String TAG = CommonGiftActivity.class.getSimpleName();
	private TextView titleView;

	private ImageView giftImage;
	private ImageView redeemButton;
	private TextView giftNameView;
	private TextView giftDetailView;
	private TextView giftTimeView;
	private TextView goldPointView;
	private TextView silverPointView;
	private ImageView changeButton;
	private ImageView unchangeButton;

	private String placeholder = "";
	/**
	 * Starts as "1", but is overwritten in onCreate whenever the intent has extras; if those
	 * extras lack gift_id, getString yields null and that null is what both requests send.
	 */
	private String giftId = "1";
	private String giftName;
	private String goldPoints;
	private String silverPoints;
	/**
	 * Starts empty, so opening the info screen before the gift info arrives passes "" as the info
	 * extra.
	 */
	private String giftInfo = "";
	/**
	 * Holds the numeric gift type parsed from the response; while it is still 0, a change-button
	 * tap falls through to the confirmation dialog branch.
	 */
	private int changeType = 0;

	ImageLoader imageLoader;
	private GestureDetector gestureDetector = null;
	private ListView popupListView;
	private MenuItem moreMenuItem;
	/**
	 * Screen coordinates of the toolbar's more button, recorded in onWindowFocusChanged and used
	 * by showPopupMenu as the popup's origin.
	 */
	Point popupAnchor;
	View touchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_gift);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.v2_bt_return);
		toolbar.setTitle("");
		this.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The shared loader must be configured before AppUtils.loadBackground and the later
		// displayImage call use it; cached files are named by hashing the image URL.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
				.build();
		imageLoader.init(config);

		giftImage = (ImageView) findViewById(R.id.gift_image_common_gift);
		redeemButton = (ImageView) findViewById(R.id.redeemmethodt_common_gift);
		// Opens the info screen with giftInfo as it is at tap time, which is the server's info
		// text once loading has finished.
		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("info",giftInfo);
				intent.setClass(CommonGiftActivity.this,CommonGiftInfoActivity.class);
				startActivity(intent);
			}
		});
		giftNameView = (TextView) findViewById(R.id.gift_name_common_gift);
		giftDetailView = (TextView) findViewById(R.id.gift_detail_common_gift);
		giftTimeView = (TextView) findViewById(R.id.gift_time_common_gift);
		goldPointView = (TextView) findViewById(R.id.goldpoint_common_gift);
		silverPointView = (TextView) findViewById(R.id.silverpoint_common_gift);
		changeButton = (ImageView) findViewById(R.id.change_common_gift);
		// Types 4, 5 and 6 each hand the same five extras to a different follow-up screen and
		// share one request code, so an OK result from any of them also closes this screen.
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (changeType == 4) {
					Intent intent = new Intent(CommonGiftActivity.this, SendGiftAddressActivity.class);
					intent.putExtra("gift_id", giftId);
					intent.putExtra("gold_point", goldPoints);
					intent.putExtra("silver_point", silverPoints);
					intent.putExtra("gift_name", giftName);
					intent.putExtra("info", giftInfo);
					startActivityForResult(intent, AppPrefs.REQUEST_CODE_FINISH_PREVIOUS);
				} else if (changeType == 5) {
					Intent intent = new Intent(CommonGiftActivity.this, DonateGiftActivity.class);
					intent.putExtra("gift_id", giftId);
					intent.putExtra("gold_point", goldPoints);
					intent.putExtra("silver_point", silverPoints);
					intent.putExtra("gift_name", giftName);
					intent.putExtra("info", giftInfo);
					startActivityForResult(intent, AppPrefs.REQUEST_CODE_FINISH_PREVIOUS);
				} else if (changeType == 6) {
					Intent intent = new Intent(CommonGiftActivity.this, SendGiftActivity.class);
					intent.putExtra("gift_id", giftId);
					intent.putExtra("gold_point", goldPoints);
					intent.putExtra("silver_point", silverPoints);
					intent.putExtra("gift_name", giftName);
					intent.putExtra("info", giftInfo);
					startActivityForResult(intent, AppPrefs.REQUEST_CODE_FINISH_PREVIOUS);
				} else
					showConfirmDialog();
			}
		});
		unchangeButton = (ImageView) findViewById(R.id.unchange_common_gift);

		titleView = (TextView) findViewById(R.id.toolbar_title);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			giftId = extras.getString("gift_id");
			// Shows the icon passed in by the caller at once; a successful gift-info response
			// later replaces it with the content_url image.
			AppUtils.loadBackground(imageLoader, extras.getString("icon_url"), giftImage);
		}
		// Runs asynchronously; the views and fields it fills are only valid after its response
		// arrives.
		loadGiftInfo();

		// The touch listener passes every event on this layout to the fling detector and returns
		// true, so the layout consumes the whole gesture.
		gestureDetector = new GestureDetector(this, new FlingListener());
		touchView = findViewById(R.id.relativeLayout_common_gift);
		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				gestureDetector.onTouchEvent(e);
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every follow-up screen here is started with the same request code, so an OK result
		// from any of them closes this screen too.
		if (requestCode == AppPrefs.REQUEST_CODE_FINISH_PREVIOUS) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	/**
	 * Lets normal dispatch run first so child views still receive their clicks, then feeds the
	 * same event to the fling detector and returns the detector's answer instead of super's.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Detects a long, mostly vertical upward swipe and opens the info screen with a slide-in from
	 * the bottom.
	 */
	class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float touchDeltaX = 0;
			float touchDeltaY = 0;
			touchDeltaX = e2.getX() - e1.getX();
			// Measured start minus end, so a positive value means the finger moved up the screen.
			touchDeltaY = e1.getY() - e2.getY();

			boolean result = false;
			// Thresholds are in pixels. For example, a start at y=1500 and an end at y=800 gives
			// 700, and drifting x by 40 stays under 100, so an upward swipe at 2000 px/s opens the
			// info screen; the same swipe downward also returns true but opens nothing.
			if ((Math.abs(touchDeltaX) < 100) && (Math.abs(velocityY) >= 100) && (Math.abs(touchDeltaY) >= 600)) { // The minimum distance when flipping
				if (touchDeltaY > 0) {
					Intent intent = new Intent();
					intent.putExtra("info", giftInfo);
					intent.setClass(CommonGiftActivity.this, CommonGiftInfoActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * Returns early until onCreateOptionsMenu has installed the action view, then records the more
	 * button's current on-screen position for the popup.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int location[] = new int[2];
		if (moreMenuItem == null)
			return;
		ImageButton ib_menu_item_more = (ImageButton) moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more);
		ib_menu_item_more.getLocationOnScreen(location);

		popupAnchor = new Point();
		popupAnchor.x = location[0];
		popupAnchor.y = location[1];
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_news, menu);
		// Replaces the menu item with a custom layout, so taps on its button are handled by the
		// listener set below rather than by onOptionsItemSelected.
		moreMenuItem = menu.findItem(R.id.action_news);
		moreMenuItem.setActionView(R.layout.menu_item_more);
		if (moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more) != null) {
			final ImageButton moreButton = (ImageButton) moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more);
			// The listener removes itself on its first call, so it runs for just one layout pass.
			moreButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					moreButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int[] location = new int[2];
					moreButton.getLocationOnScreen(location);
					int x = location[0];
					int y = location[1];
				}
			});
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.logError(TAG, "onClick");
					// Uses the anchor from the latest onWindowFocusChanged call.
					showPopupMenu(CommonGiftActivity.this, popupAnchor);
				}
			});
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		AppUtils.logError(TAG, "id=" + id);
		String actionNewsId = "2131821478";
		AppUtils.logError(TAG, "R.id.action_news=" + actionNewsId);

		// Only the action_news item is handled here; it opens the settings screen, and all other
		// items go to the superclass.
		if (id == R.id.action_news) {
			AppUtils.logDebug(TAG, "action_news");
			Intent intent = new Intent(CommonGiftActivity.this, SettingActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts the access token and giftId as a JSON body and shows a loading dialog that each of the
	 * four callbacks hides. On a true status it fills the views and fields from gift_info. Any
	 * missing key makes getString, getInt or getBoolean throw JSONException, which skips every
	 * update after that read.
	 */
	private void loadGiftInfo() {
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		final JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("user_access_token", AppPrefs.getToken(this));
			jsonParams.put("gift_id", giftId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If building the entity throws, queryEntity stays null and is passed to post as is.
		StringEntity queryEntity = null;
		try {
			queryEntity = new StringEntity(jsonParams.toString());
			queryEntity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.showLoading("");

		client.post(this, AppPrefs.giftInfoUrl, queryEntity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
				AppUtils.logError(TAG, "response=" + response.toString());
				loadingDialog.hideLoading("");
				try {
					if (response.getBoolean("status")) {
						JSONObject giftInfoObj = response.getJSONObject("gift_info");
						AppUtils.logError(TAG, "gift_info=" + giftInfoObj.toString());

						// Rounds the image corners with a radius of 20, caches it in memory and on
						// disk, and shows nothing while it loads or when the URL is empty.
						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.showImageOnLoading((Drawable) null)
								.showImageForEmptyUri((Drawable) null)
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.considerExifParams(true)
								.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
								.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
								.build();

						boolean isFull = giftInfoObj.getBoolean("is_full");
						String id = giftInfoObj.getString("id");
						String name = giftInfoObj.getString("name");
						int goldPointCount = giftInfoObj.getInt("goldpoint");
						int silverPointCount = giftInfoObj.getInt("silverpoint");
						String shortInfo = giftInfoObj.getString("info");
						String iconUrl = giftInfoObj.getString("icon_url");
						String contentUrl = giftInfoObj.getString("content_url");
						String type = giftInfoObj.getString("type");
						String description = giftInfoObj.getString("description");
						// Both times are read as ints, widened to long and formatted by
						// AppUtils.formatDate, then shown as "start ~ end".
						Integer startTimeSeconds = new Integer(giftInfoObj.getInt("start_time"));
						Integer endTimeSeconds = new Integer(giftInfoObj.getInt("end_time"));
						boolean runnable = giftInfoObj.getBoolean("runnable");

						giftName = giftInfoObj.getString("name");
						// The point counts are kept as the strings the server sent; these strings
						// are shown, passed on in intents and parsed again just below.
						goldPoints = giftInfoObj.getString("goldpoint");
						silverPoints = giftInfoObj.getString("silverpoint");
						giftInfo = giftInfoObj.getString("info");
						titleView.setText(giftName);

						imageLoader.displayImage(contentUrl, giftImage, options);
						giftNameView.setText(name);
						goldPointView.setText(goldPoints);
						silverPointView.setText(silverPoints);
						giftDetailView.setText(description);
						String startTimeStr = AppUtils.formatDate(startTimeSeconds.longValue());
						String endTimeStr = AppUtils.formatDate(endTimeSeconds.longValue());
						giftTimeView.setText(startTimeStr + " ~ " + endTimeStr);

						// type, goldpoint and silverpoint must all be decimal integer strings for
						// these Integer.valueOf calls to succeed.
						changeType = Integer.valueOf(type);
						int goldPointValue = Integer.valueOf(goldPoints).intValue();
						int silverPointValue = Integer.valueOf(silverPoints).intValue();

						// Only type 5 changes the artwork, setting both buttons to the donate
						// images; every other type keeps the images from the layout.
						if (changeType == 5) {
							changeButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(CommonGiftActivity.this,R.drawable.v2_but_donate_1));
							unchangeButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(CommonGiftActivity.this,R.drawable.v2_but_donate_2));
						} else if (changeType == 6) {

						}

						// INVISIBLE keeps the change button's space in the layout when the gift is
						// not runnable, while the other button is shown after any successful load.
						if (runnable) {
							changeButton.setVisibility(View.VISIBLE);
						} else
							changeButton.setVisibility(View.INVISIBLE);
						unchangeButton.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A top-level JSON array carries no gift data here, so only the loading dialog is
			// closed.
			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray timeline) {
				AppUtils.logError(TAG, "timeline=" + timeline.toString());
				loadingDialog.hideLoading("");
			}

			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject errorResponse) {
				loadingDialog.hideLoading("");
			}

			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONArray errorResponse) {
				loadingDialog.hideLoading("");
			}
		});
	}

	/**
	 * Sends the same token and gift id to the play endpoint. Type 4 adds ship_info and type 5 adds
	 * donate_info, each a JSON object serialized to a string, so the server receives a string
	 * field rather than a nested object. Their values are fixed literals in this code.
	 */
	private void submitChange() {
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		final JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("user_access_token", AppPrefs.getToken(this));
			jsonParams.put("gift_id", giftId);
			if (changeType == 4) {
				JSONObject obj = new JSONObject();
				obj.put("name", "收件人");
				obj.put("tel", "收件人連絡電話");
				obj.put("address", "收件地址");
				jsonParams.put("ship_info", obj.toString());
			} else if (changeType == 5) {
				JSONObject obj = new JSONObject();
				obj.put("name", "捐贈人頭銜");
				jsonParams.put("donate_info", obj.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity queryEntity = null;
		try {
			queryEntity = new StringEntity(jsonParams.toString());
			queryEntity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.showLoading("");

		client.post(this, AppPrefs.giftPlayUrl, queryEntity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
				AppUtils.logError(TAG, "response=" + response.toString());
				loadingDialog.hideLoading("");
				try {
					// On a true status, every listed key must be present; a missing one throws
					// JSONException, and no result screen opens.
					if (response.getBoolean("status")) {
						String id = response.getString("id");
						String name = response.getString("name");
						String type = response.getString("type");
						String info = response.getString("info");
						String icon_url = response.getString("icon_url");
						String content_url = response.getString("content_url");
						String message = response.getString("message");
						Integer expire_time = new Integer(response.getInt("expire_time"));
						// Both JSON arrays are copied into String arrays because intent extras
						// need a plain array type.
						JSONArray arrSerialAlias = response.getJSONArray("serial_alias");
						JSONArray arrSerial = response.getJSONArray("serial");
						String[] strArrSerialAlias = new String[arrSerialAlias.length()];
						for (int i = 0; i < arrSerialAlias.length(); i++) {
							strArrSerialAlias[i] = arrSerialAlias.getString(i);
						}
						String[] strArrSerial = new String[arrSerial.length()];
						for (int i = 0; i < arrSerial.length(); i++) {
							strArrSerial[i] = arrSerial.getString(i);
						}

						Intent intent = new Intent();
						intent.putExtra("name", name);
						intent.putExtra("gold_point", goldPoints);
						intent.putExtra("silver_point", silverPoints);
						intent.putExtra("content_url", content_url);
						intent.putExtra("expire_time", AppUtils.formatDate(expire_time.longValue()));
						intent.putExtra("arrSerialAlias", strArrSerialAlias);
						intent.putExtra("arrSerial", strArrSerial);
						intent.putExtra("message", message);
						intent.putExtra("info", giftInfo);
						// More than one alias picks the multi-serial result screen. For example,
						// ["a","b"] has length 2 and goes to LineGiftChangedActivity, while zero
						// or one alias goes to CommonGiftChangedActivity.
						if (strArrSerialAlias.length > 1)
							intent.setClass(CommonGiftActivity.this, LineGiftChangedActivity.class);
						else
							intent.setClass(CommonGiftActivity.this, CommonGiftChangedActivity.class);
						// Started with the shared request code, so an OK result from the result
						// screen also finishes this activity through onActivityResult.
						startActivityForResult(intent, AppPrefs.REQUEST_CODE_FINISH_PREVIOUS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray timeline) {
				AppUtils.logError(TAG, "timeline=" + timeline.toString());
				loadingDialog.hideLoading("");
			}

			// Shows a dialog only when the error body exists and reports a false status. A message
			// containing "<p>" is logged and replaced by a fixed text, so raw HTML is never shown
			// to the user.
			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONObject errorResponse) {
				AppUtils.logError(TAG, "errorResponse=" + errorResponse);
				try {
					if (errorResponse != null && !errorResponse.getBoolean("status")) {
						String errorMessage = errorResponse.getString("message");
						if (errorMessage.contains("<p>")) {
							AppUtils.logError(TAG, "API_GIFT_PLAY errorMessage=" + errorMessage);
							errorMessage = "兌換失敗，請聯絡客服";
						}
						showMessageDialog(errorMessage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				loadingDialog.hideLoading("");

			}

			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable error, JSONArray errorResponse) {
				AppUtils.logError(TAG, "errorResponse2=" + errorResponse.toString());
				loadingDialog.hideLoading("");
			}
		});
	}

	/**
	 * Builds an HTML message with the point counts in red (#cc0029) and the surrounding text in
	 * black, and Html.fromHtml turns the font tags into colored spans. The dialog cannot be
	 * cancelled by back or an outside tap. Only OK triggers submitChange; Cancel just closes the
	 * dialog.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

		// The confirm2 string follows each of the two point counts; giftName ends the message, and
		// is null if the gift info never loaded.
		String confirmMessage = "<font color=#000000>" + this.getResources().getString(R.string.confirm1_brand_name) + "</font> " +
				"<font color=#cc0029>" + this.goldPoints + this.getResources().getString(R.string.confirm2_brand_name) + "</font> " +
				"<font color=#000000>" + this.getResources().getString(R.string.confirm3_brand_name) + "</font> " +
				"<font color=#cc0029>" + this.silverPoints + this.getResources().getString(R.string.confirm2_brand_name) + "</font> " +
				"<font color=#000000>" + this.getResources().getString(R.string.confirm4_brand_name)
				+ this.getResources().getString(R.string.confirm5_brand_name) + this.giftName + "</font>";

		alertBuilder.setTitle(this.getResources().getString(R.string.confirm_change_brand_name));
		alertBuilder.setMessage(Html.fromHtml(confirmMessage));
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton(this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				submitChange();
			}
		});
		alertBuilder.setNegativeButton(this.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Shows a single-button dialog. Pressing it opens the personal information screen only when
	 * the message exactly equals the fixed text compared below; any other message just closes the
	 * dialog.
	 */
	private void showMessageDialog(final String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(message);
		ad.setCancelable(false);
		ad.setNegativeButton(this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (message.equals("綁定手機後才能兌換禮物")) {
					Intent intent = new Intent(CommonGiftActivity.this, PersonalInformationActivity.class);
					startActivity(intent);
				}
			}
		});
		ad.create().show();
	}

	/**
	 * Sizes and shows a focusable popup list at point p. The first item is always "coin", followed
	 * by mission titles from the stored mission log. The width is two thirds of the screen; the
	 * height starts at two fifths of the screen but is always replaced by a row-based value.
	 */
	private void showPopupMenu(Activity context, Point p) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		int popupWidth = width * 2 / 3;
		int popupHeight = height * 2 / 5;
		RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_layout, layout);
		popupListView = (ListView) popupView.findViewById(R.id.lv_popup);
		List<String> items = new ArrayList<String>();
		items.add("coin");

		String missionLog = AppPrefs.getMissionLog(this);
		if (missionLog != null) {
			// The log is a ":"-separated list of "title;times" entries, read last to first so the
			// newest entry is listed first. Each entry must contain a ";", since index 1 is read.
			String[] mMissionLog = missionLog.split(":");
			for (int i = mMissionLog.length - 1; i >= 0; i--) {
				String[] missionData = mMissionLog[i].split(";");
				String missionTitle = missionData[0];
				String missionTimes = missionData[1];
				AppUtils.logError(TAG, "title=" + missionTitle);
				AppUtils.logError(TAG, "time=" + missionTimes);
				items.add(missionTitle);
			}
		}

		// Allows 60 dp per row, capped at four rows. For example, coin plus two missions gives 3
		// rows and 180 dp, while six items still give 240 dp.
		if (items.size() < 4) {
			popupHeight = Math.round(AppUtils.dpToPx(60, this) * items.size());
		} else
			popupHeight = Math.round(AppUtils.dpToPx(60, this) * 4);
		PopupListAdapter listAdapter = new PopupListAdapter(this, items);
		popupListView.setAdapter(listAdapter);
		PopupWindow popup = new PopupWindow(context);

		popup.setContentView(popupView);
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		popup.setFocusable(true);
		// Falls back to 60 px when the theme has no actionBarSize, and places the popup 60 px
		// right of the anchor and one action bar height below it.
		int actionBarHeight = 60;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(popupView, Gravity.NO_GRAVITY, 60 + p.x, actionBarHeight + p.y);
	}
}
