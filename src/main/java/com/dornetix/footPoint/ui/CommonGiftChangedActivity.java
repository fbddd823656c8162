/*
 * Shows a redeemed gift from the launching intent's extras (image, gold and silver totals, name,
 * first serial, expiry time) and opens a dialog explaining the redemption. A tap on the info
 * button or a long upward fling opens CommonGiftInfoActivity with the "info" extra. onCreate also
 * posts the user's access token to the user info service, and a successful reply stores fresh gold
 * and silver totals in AppPrefs. The result is set to RESULT_OK during creation.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonGiftChangedActivity extends BaseActivity {
	/**
	 * Process-wide singleton, configured in onCreate before loadBackground draws the gift image
	 * with it.
	 */
	ImageLoader imageLoader;
	
	/**
	 * Assigned in onCreate before the activity receives any touch; dispatchTouchEvent dereferences
	 * it for every event.
	 */
	private GestureDetector gestureDetector = null;
	
	// A long upward swipe opens the gift info page
	class GiftChangedFlingListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// y is positive when the finger moved up, because screen Y grows downward: a start at
			// 900 and an end at 200 gives y = 700.
			float x = e2.getX() - e1.getX();
			float y = e1.getY() - e2.getY();

			// SWIPE_MAX_OFF_PATH caps the sideways drift, and SWIPE_MIN_DISTANCE is the least
			// vertical travel. For example, 40 px sideways, 700 px up at 500 px/s qualifies.
			if (Math.abs(x) < SWIPE_MAX_OFF_PATH && Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(y) >= SWIPE_MIN_DISTANCE) {
				// A qualifying downward fling (y < 0) opens nothing but still returns true, so the
				// gesture is consumed.
				if(y > 0){
					Intent intent = new Intent();
					intent.putExtra("info", info);
					intent.setClass(CommonGiftChangedActivity.this, CommonGiftInfoActivity.class);
					startActivity(intent);
					// Pairs with the slide_out_to_bottom animation the info page uses when a
					// downward fling closes it.
					overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
				}
				return true;
			}
			
			return false;
		}		

		/**
		 * These limits are raw pixels and pixels per second, compared against unscaled MotionEvent
		 * values, so the physical swipe length changes with screen density.
		 */
		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_MIN_DISTANCE = 600;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	}
	
	private ImageView giftImage;
	private TextView goldTitleText;
	private TextView silverTitleText;
	private TextView giftNameText;
	private TextView giftSerialText;
	private TextView giftTimeText;
	private ImageView infoButton;
	
	private String pendingText = "";
	/**
	 * Passed unchanged to CommonGiftInfoActivity, which loads it into its web view as a URL; it
	 * becomes null if the extras lack the key.
	 */
	private String info = "";
	
	private int unusedCount = 0;
	
	private final static String TAG = CommonGiftChangedActivity.class.getSimpleName();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_gift_changed);
		
		// toolbar and setupToolbar come from BaseActivity; the navigation icon below only finishes
		// this screen.
		toolbar = (Toolbar) findViewById(R.id.toolbar_gold);
	    toolbar.setNavigationIcon(R.drawable.v2_bt_return);
	    toolbar.setTitle("");
	    setupToolbar(toolbar);

	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	CommonGiftChangedActivity.this.finish();
	        }
	    });
	    
		imageLoader = ImageLoader.getInstance();
		// The disk cache names each file after the hash code of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.
				Builder(this).
				diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).
				build();
		
		imageLoader.init(config);
		
		giftImage = (ImageView)findViewById(R.id.gift_image_common_gift_change);
		infoButton = (ImageView)findViewById(R.id.redeemmethodt_common_gift_change);
		// Opens the same page as the upward fling, but without the slide-in animation.
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("info",info );
				intent.setClass(CommonGiftChangedActivity.this, CommonGiftInfoActivity.class);
				startActivity(intent);
			}
		});
		
		giftNameText = (TextView)findViewById(R.id.gift_name_common_gift_change);
		giftSerialText = (TextView)findViewById(R.id.gift_serial_common_gift_change);
		giftTimeText = (TextView)findViewById(R.id.gift_time_common_gift_change);
		
		goldTitleText = (TextView)findViewById(R.id.gold_toolbar_title);
		silverTitleText = (TextView)findViewById(R.id.gold_toolbar_title_silver);
		
		// With no extras, the views keep their layout text, and message stays "" so the dialog
		// shows only the explanation string.
		Bundle bundle = getIntent().getExtras();
		String message = "";
		String contentUrl = "";
		String serial = "";
		if (bundle != null) {
			String name = bundle.getString("name");
			String goldPoint = bundle.getString("gold_point");
			String silverPoint = bundle.getString("silver_point");
			contentUrl = bundle.getString("content_url");
			String expireTime = bundle.getString("expire_time");
			String[] arrSerialAlias = bundle.getStringArray("arrSerialAlias");
			String[] arrSerial = bundle.getStringArray("arrSerial");
			message = bundle.getString("message");
			info = bundle.getString("info");
			
			AppUtils.loadBackground(imageLoader, contentUrl, giftImage);
			
			goldTitleText.setText(goldPoint);
			silverTitleText.setText(silverPoint);
			
			giftNameText.setText(name);
			// Only element 0 of arrSerial is shown, so whenever extras are present they should
			// carry a non-empty serial array.
			serial = arrSerial[0];
			giftSerialText.setText(serial);
			giftTimeText.setText(expireTime);
		}
		
		gestureDetector = new GestureDetector(this, new GiftChangedFlingListener());
		
		containerView = findViewById(R.id.relativeLayout_common_gift_change);
		// Returning true claims the whole touch stream for the container, so the detector sees the
		// move and up events that follow a down, which fling detection needs.
		containerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	gestureDetector.onTouchEvent(event);
                return true;
            }
        });
		
		// Returns at once; the response updates AppPrefs later, possibly while the dialog below is
		// still open.
		fetchUserInfo();
		
		String dialogText = message + getString(R.string.explain_changed_gift);
		AppPrefs.showDialog(
				this, 
				getString(R.string.title_changed_gift), 
				dialogText, 
				getString(R.string.dialog_ok), 
				null, 
				null, 
				null);
		
		// Set before any user action, so the caller receives RESULT_OK whether the screen closes
		// by back, toolbar or anything else.
		setResult(RESULT_OK, new Intent());
	}
	
	View containerView;
	
	@Override
	 public boolean dispatchTouchEvent(MotionEvent event) {
		// Normal dispatch runs first, so buttons and the toolbar still react; the value returned
		// is the detector's, not the view hierarchy's.
		super.dispatchTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}
	
	// Refreshes the stored gold and silver points from the user info service
	private void fetchUserInfo(){
		Resources res = getResources();
		String serviceUrl = AppPrefs.userInfoUrl;

		AsyncHttpClient client = new AsyncHttpClient();
		
		// Request body is a single field: {"user_access_token": <stored token>}.
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("user_access_token", AppPrefs.getToken(this));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// If the entity cannot be built, entity stays null and that null is what gets posted.
		StringEntity entity = null;
		String contentType = "application/json";
		try {
			entity = new StringEntity(jsonobj.toString());
			entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The handler calls the JSONObject or JSONArray overload depending on the parsed response
		// body.
		client.post(this, serviceUrl, entity, contentType, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
				AppUtils.logError(TAG, "response=" + response.toString());
				try {
					// A missing or non-boolean "status" throws JSONException, which is caught
					// below and leaves the stored points unchanged.
					boolean status = response.getBoolean("status");
					AppUtils.logError(TAG, "status=" + status);
					if(status){
						// Each getter below throws if its key is missing or of the wrong type,
						// which skips every later read, including the point updates at the end.
						JSONObject info = response.getJSONObject("info");
						AppUtils.logError(TAG, "info=" + info.toString());
						
						// Runs before the field reads, so the permission is stored even if one of
						// them fails.
						AppPrefs.setPermission(CommonGiftChangedActivity.this, AppPrefs.oneValue);
						
						String userId = info.getString("id");
						String cellphone = info.getString("cellphone");
						boolean cellphone_valided = info.getBoolean("cellphone_valided");
						String email = info.getString("email");
						boolean email_valided = info.getBoolean("email_valided");
						boolean hasSetPwd = info.getBoolean("hasSetPwd");
						String nickName = info.getString("nick_name");
						String first_name = info.getString("first_name");
						String middle_name = info.getString("middle_name");
						String last_name = info.getString("last_name");
						int birthday = info.getInt("birthday");
						String gender = info.getString("gender");
						String from_u_id = info.getString("from_u_id");
						Integer reg_time = new Integer(info.getInt("reg_time"));
						Integer last_login = new Integer(info.getInt("last_login"));
						String last_ip = info.getString("last_ip");
						String affiliate_code = info.getString("affiliate_code");
						int goldpoint = info.getInt("goldpoint");
						int silverpoint = info.getInt("silverpoint");
						int donated_goldpoint = info.getInt("donated_goldpoint");
						int donated_silverpoint = info.getInt("donated_silverpoint");
						String fbId = info.getString("fb_id");
						int mission_count = info.getInt("mission_count");
						int mission_stars = info.getInt("mission_stars");
						int gift_count = info.getInt("gift_count");
						int gift_stars = info.getInt("gift_stars");
						int invited_count = info.getInt("invited_count");
						int invited_stars = info.getInt("invited_stars");
						boolean isour = info.getBoolean("isour");
						
						String strRegTime = AppUtils.formatDate(reg_time.longValue());
						
						// Totals are stored as decimal strings, e.g. 1250 becomes "1250".
						AppPrefs.setGoldPoint(CommonGiftChangedActivity.this, String.format("%d", goldpoint));
						AppPrefs.setSilverPoint(CommonGiftChangedActivity.this, String.format("%d", silverpoint));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray timeline) {
				// An array body is only logged; nothing is stored.
				AppUtils.logError(TAG, "timeline=" + timeline.toString());
				
			}

			// Failures are ignored, so the stored points keep their previous values.
			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
			}

			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
			}
		});
	}
}
