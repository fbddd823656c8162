/*
 * Runs the launch screen. While a one-second tick runs, it asks for six runtime permissions on API
 * 23 and later, then posts a version request and compares the returned version with the installed
 * versionName. A newer server version shows either a required-update dialog or an optional one.
 * Otherwise, or when the optional one is cancelled, stored tokens decide between fetching the user
 * profile and opening LoginActivity. A good profile response is copied into AppPrefs and handed to
 * MainActivity; a failed or negative one clears the token and opens LoginActivity. The tick
 * runnable, its handlers and permissionsAnswered are shared across the lifecycle callbacks.
 */
package com.dornetix.footPoint.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the EasyPermissions callbacks so that a refusal at the rationale dialog, which brings
 * no resume, can still start the version check.
 */
public class LaunchActivity extends Activity implements EasyPermissions.PermissionCallbacks {

	private static final String logTag=LaunchActivity.class.getSimpleName();
	private TextView checkVersionText;
	private Timer timer = null;
	/**
	 * Cycles 0, 1, 2, 3, 4 and back to 0, one step per tick; onResume resets it.
	 */
	private int dotCount = 0;
	/**
	 * Ticks since the last resume; it stops the repeat at 300 and is reset to 0 on each resume.
	 */
	private int tickCount = 0;
	/**
	 * Created with the activity on the main thread, so tickTask and the network callbacks that
	 * remove it share one looper.
	 */
	private final Handler handler = new Handler();
	private Resources resources = null;
	AlertDialog dialog=null;
	private String platformType = "2";
	/** The user has answered the permission request, so a resume goes on to the version check. */
	private boolean permissionsAnswered = false;
	/**
	 * Each run queues a what=2 message for tickHandler and then re-posts itself one second later.
	 * It repeats until removeCallbacks is called in onPause, at 300 ticks, or when the version
	 * response arrives.
	 */
	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 2;
			tickHandler.sendMessage(message);
			handler.postDelayed(this, 1000);
		}
	};
	/**
	 * Only what=2 changes anything; what=1 is accepted and ignored.
	 */
	private Handler tickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
			} else if (msg.what == 2) {
				if (dotCount == 0) {
					checkVersionText.setText("check version");
					dotCount++;
				} else if (dotCount == 1) {
					checkVersionText.setText("check version");
					dotCount++;
				} else if (dotCount == 2) {
					checkVersionText.setText("check version");
					dotCount++;
				} else if (dotCount == 3) {
					checkVersionText.setText("check version");
					dotCount++;
				} else {
					checkVersionText.setText("check version");
					dotCount = 0;
				}

				// tickTask has already re-posted itself before this message is handled, so
				// removing callbacks at 300 cancels that pending run. At one tick a second that is
				// about five minutes.
				tickCount++;
				if (tickCount == 300) {
					if (handler != null) {
						handler.removeCallbacks(tickTask);
					}
				}
				if (tickCount % 30 == 0) {
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, which is why both window calls
		// come first.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_launch);
		
		resources = this.getResources();
		// tickHandler writes to this view, and it is set before onResume starts the first tick.
		checkVersionText = (TextView) findViewById(R.id.vt_launch_txt_checkversion);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
		// onPause removed the tick, so each resume restarts it from zero.
		dotCount = 0;
		tickCount = 0;
		handler.postDelayed(tickTask, 1000);
		
		String[] permissions = {
				Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
		
		if (Build.VERSION.SDK_INT >= 23) {

			// The system permission dialog pauses this activity, so onResume runs again after it
			// closes and repeats this check. The version check starts once all six are granted
			// or the user has answered the request, whatever the answer.
			// Every resume sends a new version request.
			if(!permissionsAnswered && !EasyPermissions.hasPermissions(this, permissions)) {
				// 如果权限不足，就申请权限
				EasyPermissions.requestPermissions(this, "是否要獲取權限", R.string.OK, R.string.Cancel, 111, permissions);
			} else {
				//update check
				requestVersionCheck();
			}
		} else {
			//update check
			requestVersionCheck();
		}
	}
	
	/**
	 * Stops the repeating tick so it does not run while the screen is hidden; onResume restarts
	 * it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.removeCallbacks(tickTask);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (dialog != null)
			dialog.dismiss();
	}
	/**
	 * Posts the body {"type":2} as JSON to AppPrefs.versionCheckUrl. The handler decides what
	 * happens next: an update dialog, the profile request, the sign-in screen, or an error dialog.
	 */
	private void requestVersionCheck() {
		AsyncHttpClient client = new AsyncHttpClient();
		JSONObject json = new JSONObject();
		try {
			json.put("type", 2);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		StringEntity entity = null;
		try {
			AppUtils.logError(logTag, "json=" + json.toString());
			entity = new StringEntity(json.toString());
			// The content type is set on the entity and also passed to post, so the body goes out
			// as application/json.
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		client.post(this, AppPrefs.versionCheckUrl, entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode,Header[] headers,JSONObject response) {
				AppUtils.logError(logTag, response.toString());
				try {
					// Used as the local version only when the package lookup throws.
					String localVersion = "1.0";
					try {
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						localVersion = pInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					// Any missing key throws JSONException before the tick is stopped. The catch
					// at the end only prints it, so no dialog or navigation follows.
					int type = response.getInt("type");
					String description = response.getString("description");
					String version = response.getString("version");
					boolean must = response.getBoolean("must");
					String create_time = response.getString("create_time");
					boolean status = response.getBoolean("status");
					
					// Stop Timer
					if (handler != null) {
						handler.removeCallbacks(tickTask);
					}
					
					AppUtils.logInfo(logTag, "version=" + AppUtils.compareVersions(version, localVersion));
					// A positive result from compareVersions takes the update branch. Zero or
					// negative goes on as if the versions match.
					if (AppUtils.compareVersions(version, localVersion) > 0) {
						// The required-update dialog has only an OK listener, and it opens the
						// store page. Nothing here goes on to the profile request or sign-in.
						if (must) {
							DialogInterface.OnClickListener okClickListener=new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String packageName = getPackageName();
									try {
										// The market: scheme needs an installed store app. If no
										// activity handles it, ActivityNotFoundException falls
										// back to the web listing.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
									}
								}
							};
							
							AppPrefs.showDialog(LaunchActivity.this,
									"APP版本檢查",
									"FootPoint有重要更新！請更新～",
									getString(R.string.dialog_ok), null, okClickListener, null);
						} else {
							// Cancelable, so back or a tap outside closes it without running
							// either button, and no navigation follows.
							AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this,  R.style.DialogStyle);
							builder.setCancelable(true);
							builder.setTitle("APP版本檢查");
							builder.setMessage("FootPoint有更新版本喔！有空記得更新呦～");
							builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

									// The optional dialog opens the web listing directly, with no
									// market: attempt.
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									
									 // Cancel follows the same path as matching versions: profile
									 // request if both tokens exist, otherwise sign-in.
									 if (AppPrefs.getToken(LaunchActivity.this) != null
									 && AppPrefs.getFacebookToken(LaunchActivity.this) != null) {
									 requestUserInfo();
									 } else {
									 AppUtils.logError(logTag, "No Login Date");
									 Intent intent = new Intent(LaunchActivity.this,
									 LoginActivity.class);
									 LaunchActivity.this.startActivity(intent);
									 LaunchActivity.this.finish();
									 }
									
								}
							}).show();
						}
					} else {
						//version match
						if (AppPrefs.getToken(LaunchActivity.this) != null
								&& AppPrefs.getFacebookToken(LaunchActivity.this) != null) {
							// Both the app token and the Facebook token must be non-null to fetch
							// the profile. If either is null, LoginActivity opens and this screen
							// finishes.
							requestUserInfo();
						} else {
							AppUtils.logError(logTag, "No Login Date");
							Intent intent = new Intent(LaunchActivity.this, LoginActivity.class);
							LaunchActivity.this.startActivity(intent);
							LaunchActivity.this.finish();
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// An array body on success is ignored, so the tick keeps running and nothing
			// navigates.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				// Only a failure with no JSON body shows the server-error dialog. A failure that
				// carries a JSON object leaves the screen as it is.
				if (errorResponse == null) {
					String title = getString(R.string.message_dialog_title);
					String content = getString(R.string.server_error);
					String acceptString = getString(R.string.dialog_ok);
					// Skips the dialog when the activity is already finishing, since a dialog
					// cannot be attached to a closing window.
					if (!LaunchActivity.this.isFinishing())
						AppPrefs.showDialog(LaunchActivity.this, title, content,
								acceptString, null, null, null);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
			}
		});
		
		
		
	}
	/**
	 * Posts {"user_access_token": token} to AppPrefs.userInfoUrl. Callers reach it only after
	 * checking that the token is non-null.
	 */
	private void requestUserInfo() {
		Resources res = LaunchActivity.this.getResources();
		AsyncHttpClient client = new AsyncHttpClient();
		JSONObject json = new JSONObject();
		try {
			json.put("user_access_token", AppPrefs.getToken(this));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		StringEntity entity = null;
		try {
			// the request body carries the access token, so it is not logged
			AppUtils.logError(logTag, "user json prepared");
			entity = new StringEntity(json.toString());
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		client.post(this, AppPrefs.userInfoUrl, entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppUtils.logError("ooooo", "response=" + response.toString());
				try {
					// A true status means the account exists and an info object follows. False is
					// routed to onFailure below.
					boolean status = response.getBoolean("status");
					AppUtils.logError(logTag, "status=" + status);
					// User Exist
					if (status) {
						// Every field is read with a typed getter, so one missing or mistyped key
						// throws. The catch then only prints it, and no activity is started.
						JSONObject info = response.getJSONObject("info");
						AppUtils.logError(logTag, "info=" + info.toString());
						String user_id = info.getString("id");
						String cellphone = info.getString("cellphone");
						boolean cellphone_valided = info.getBoolean("cellphone_valided");
						String email = info.getString("email");
						boolean email_valided = info.getBoolean("email_valided");
						boolean hasSetPwd = info.getBoolean("hasSetPwd");
						String nick_name = info.getString("nick_name");
						String first_name = info.getString("first_name");
						String middle_name = info.getString("middle_name");
						String last_name = info.getString("last_name");
						int birthday = info.getInt("birthday");
						String gender = info.getString("gender");
						String from_u_id = info.getString("from_u_id");
						// reg_time is passed to formatDate as a long to build the stored created
						// date.
						Integer reg_time = new Integer(info.getInt("reg_time"));
						Integer last_login = new Integer(info.getInt("last_login"));
						String last_ip = info.getString("last_ip");
						String affiliate_code = info.getString("affiliate_code");
						int goldpoint = info.getInt("goldpoint");
						int silverpoint = info.getInt("silverpoint");
						int expire_goldpoint = info.getInt("expire_goldpoint");
						int expire_silverpoint = info.getInt("expire_silverpoint");
						int donated_goldpoint = info.getInt("donated_goldpoint");
						int donated_silverpoint = info.getInt("donated_silverpoint");
						String fb_id = info.getString("fb_id");
						int mission_count = info.getInt("mission_count");
						int mission_stars = info.getInt("mission_stars");
						int gift_count = info.getInt("gift_count");
						int gift_stars = info.getInt("gift_stars");
						int invited_count = info.getInt("invited_count");
						int invited_stars = info.getInt("invited_stars");
						boolean isour = info.getBoolean("isour");

						AppUtils.logInfo("", "");
						String cre_time = AppUtils.formatDate(reg_time.longValue());
						
						
						//基本資料
						AppPrefs.setUserId(LaunchActivity.this, user_id);
						AppPrefs.setAffiliateCode(LaunchActivity.this, affiliate_code);
						// Counts are stored as decimal strings, for example 120 becomes "120".
						AppPrefs.setGoldPoint(LaunchActivity.this, String.format("%d", goldpoint));
						AppPrefs.setSilverPoint(LaunchActivity.this, String.format("%d", silverpoint));
						AppPrefs.setExpireGoldPoint(LaunchActivity.this, String.format("%d", expire_goldpoint));
						AppPrefs.setExpireSilverPoint(LaunchActivity.this, String.format("%d", expire_silverpoint));
						AppPrefs.setDonatedGoldPoint(LaunchActivity.this, String.format("%d", donated_goldpoint));
						AppPrefs.setDonatedSilverPoint(LaunchActivity.this, String.format("%d", donated_silverpoint));
						AppPrefs.setMissionCount(LaunchActivity.this, String.format("%d", mission_count));
						AppPrefs.setMissionStar(LaunchActivity.this, String.format("%d", mission_stars));
						AppPrefs.setGiftCount(LaunchActivity.this, String.format("%d", gift_count));
						AppPrefs.setGiftStar(LaunchActivity.this, String.format("%d", gift_stars));
						AppPrefs.setInvitedCount(LaunchActivity.this, String.format("%d", invited_count));
						AppPrefs.setInvitedStar(LaunchActivity.this, String.format("%d", invited_stars));
						AppPrefs.setCreated(LaunchActivity.this, cre_time);
						//基本資料
						AppPrefs.setNickname(LaunchActivity.this, nick_name);
						AppPrefs.setFirstName(LaunchActivity.this, first_name);
						AppPrefs.setLastName(LaunchActivity.this, last_name);
						AppUtils.logError(LaunchActivity.class.getSimpleName(),"nick_name,first_name,last_name="+ AppPrefs.getNickname(LaunchActivity.this)+","+AppPrefs.getFirstName(LaunchActivity.this)+","+AppPrefs.getLastName(LaunchActivity.this));
						AppPrefs.setPermission(LaunchActivity.this, AppPrefs.oneValue);
						// Resets the cache time to "0" for the new session.
						AppPrefs.setCacheTime(LaunchActivity.this, String.valueOf(0));
						Intent intent = new Intent(LaunchActivity.this, MainActivity.class);

						AppUtils.logError(LaunchActivity.class.getSimpleName(), "info="+info);
						// The full info object travels to MainActivity as JSON text under
						// "user_info".
						intent.putExtra("user_info", info.toString());
						LaunchActivity.this.startActivity(intent);
						// Finishing removes the launch screen from the back stack, so back from
						// MainActivity does not return here.
						LaunchActivity.this.finish();

					} else {
						// When status is false, it goes on as a failure: the token is cleared and
						// the sign-in screen opens.
						AppUtils.logError("xxxxxxx", "response=" + response.toString());
						// Passes a null throwable and the response itself as the error body.
						// onFailure then logs it, clears the token and opens sign-in.
						onFailure(statusCode, headers, (Throwable) null, response);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				AppUtils.logError(logTag, "timeline=" + response.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				if (errorResponse != null) {
					AppUtils.logError(logTag, "X errorResponse=" + errorResponse.toString());

				}
				// Clears only the app token. The Facebook token stays as stored.
				AppPrefs.setToken(LaunchActivity.this, null);
				Intent intent = new Intent(LaunchActivity.this, LoginActivity.class);
				// Opens sign-in with "auto" set to false.
				intent.putExtra("auto", false);
				LaunchActivity.this.startActivity(intent);
				LaunchActivity.this.finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
				AppUtils.logError(logTag, "Arrary errorResponse=" + errorResponse.toString());
			}
		});
		

	}


	/**
	 * The flag is set before forwarding, so the resume that follows the system dialog skips the
	 * permission check. The version check then runs even if some permissions were refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// onResume follows the system dialog and goes on to the version check.
		permissionsAnswered = true;
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	/**
	 * Nothing to do here: the resume after the system dialog starts the version check.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Declined at the rationale dialog: no resume follows, so the version check starts here.
		if (!permissionsAnswered) {
			// Through onRequestPermissionsResult the flag is already set, so this block is skipped
			// and only the resume sends the request, once. A refusal at the rationale dialog
			// reaches here with the flag unset and starts the check directly.
			permissionsAnswered = true;
			requestVersionCheck();
		}
	}

}
