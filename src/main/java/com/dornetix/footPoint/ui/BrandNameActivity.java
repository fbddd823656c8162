/*
 * Shows one mission's detail screen and drives its completion through a bound beacon service and a
 * barcode scan. onCreate fills the views from intent extras, then loadMissionInfo posts to the
 * mission-info endpoint. On success it refreshes the views and builds a what-1 Message with the
 * beacon JSON, coin counts, mission id and type; the message goes to the service at once, or waits
 * in pendingMessage until onServiceConnected. Local broadcasts from the service switch the scan
 * button, the pending overlay and the distance label, and can ask for the mission message to be
 * sent again. A scan that matches the barcode calls completeMission, which posts a signed finish
 * request, stores notices in AppPrefs, opens StarActivity and sets the static fragmentFinished
 * flag that onResume turns into the finished state.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.service.FootPointBeaconService;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.PopupListAdapter;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandNameActivity extends BaseActivity {
    private static final String TAG = BrandNameActivity.class.getSimpleName();

    /**
     * Singleton loader, initialised in onCreate and used for the background images and for the
     * rounded content image that loadMissionInfo loads.
     */
    ImageLoader imageLoader;

    private TextView goldText;
    private TextView silverText;
    private TextView discoverText;
    private TextView gotoText;
    private TextView moreText;
    private TextView executeText;
    private TextView finishDiscoverText;
    private TextView finishGotoText;
    private TextView finishExecuteText;
    private TextView finishMoreText;
    private TextView distanceText;
    private ImageView contentImage;
    private ImageView finishContentImage;
    private ImageView scanButton;
    private ImageView rotateImage;
    private ImageView moreDetailsButton;
    private ImageView finishMoreDetailsButton;
    private View moreLayout;
    private View finishMoreLayout;
    private RelativeLayout finishLayout;
    private GridView gridView = null;
    /**
     * Null until onServiceConnected wraps the binder, and set back to null in
     * onServiceDisconnected.
     */
    Messenger serviceMessenger = null;
    /** The mission message made before the service connected; sent once it connects. */
    private Message pendingMessage = null;
    private String pendingText = "";
    /**
     * Defaults to "1" but is replaced by the "mission_id" extra in onCreate before loadMissionInfo
     * posts it; it is the id sent in every mission message and in the finish request.
     */
    String missionId = "1";
    /**
     * Filled from the mission info "info" field and passed as the "info" extra to
     * CommonGiftInfoActivity by both details buttons and by the upward fling; it holds its initial
     * value until the info request succeeds.
     */
    private String giftInfo = "";
    View touchView;

    /**
     * Guards unbindService in onStop so it runs only while a connection from onStart is live.
     */
    private boolean serviceBound = false;

    /**
     * JSON text of the mission's beacon_message, kept so a ResendMissionInfo broadcast can rebuild
     * the same what-1 message.
     */
    private String beaconMessage = "";

    /**
     * Sent as arg1 of the mission message; completeMission adds an "answer" field only when this
     * is 1 and qandaType is nonzero.
     */
    private int answerMode = 0;
    /**
     * Numeric qanda "type" from the mission info, sent as arg2 of the mission message; reset to 0
     * for missions that are not Q&A.
     */
    private int qandaType = 0;
    /**
     * Barcode of a runnable type "2" mission; onActivityResult completes the mission only when the
     * scanned contents equal it exactly.
     */
    String scanCode = "";
    /**
     * "1" selects the walk-in drawables and the rotating image, "2" selects the scan drawables and
     * the barcode check; other values leave the scan button's look unchanged.
     */
    String missionType = "1";
    /**
     * Parsed from the beacon_message major and minor strings (for example "12" becomes 12) and
     * sent as arg1 and arg2 of the what-99 message in onStop.
     */
    private int beaconMajor = 0;
    private int beaconMinor = 0;
    private GestureDetector gestureDetector = null;
    /**
     * Static, so it survives across instances of this screen; set by a successful finish request
     * or a BrandNameFragmentFinish broadcast, checked before the pending overlay is shown, and
     * consumed once by onResume.
     */
    private static boolean fragmentFinished = false;
    private RelativeLayout pendingDialogLayout;
    /**
     * Makes showPendingDialog and hidePendingDialog idempotent, so repeated detections or finish
     * broadcasts don't toggle the overlay again.
     */
    private boolean pendingDialogShown = false;
    private ListView popupListView;
    /**
     * Screen position of the more menu button, taken in onWindowFocusChanged; showPopupMenu
     * anchors the popup to it.
     */
    Point moreButtonLocation;
    private MenuItem moreMenuItem;

    /**
     * Analytics tracker from the application object, used in onCreate to send one screen view.
     */
    private Tracker tracker;
    /**
     * Set at the end of onCreate; completeMission uses it to reach the LocalBroadcastManager.
     */
    private Context appContext;

    /**
     * Bridges the asynchronous bind in onStart with message sending: whatever mission message
     * loadMissionInfo built before the bind finished is delivered here.
     */
    private ServiceConnection beaconConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called when the connection with the service is established
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            // The mission response may arrive before the bind completes; the parked message is
            // sent now and cleared so it goes out once.
            if (pendingMessage != null) {
                try {
                    serviceMessenger.send(pendingMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                pendingMessage = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects
            serviceMessenger = null;
            // With the flag cleared, onStop does not call unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Registered through LocalBroadcastManager in onCreate for five actions and unregistered in
     * onDestroy; it dispatches on the action string and updates views directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.DetectBeacon")) {

                // Whether the mission beacon is currently detected; defaults to false when the
                // extra is absent.
                boolean isFound = intent.getBooleanExtra("DetectBeacon", false);

                if (scanButton != null) {
                    // Walk-in mission: detection shows the active walk-in drawable and, after a
                    // short delay, the pending overlay; losing the beacon restores the inactive
                    // drawable but leaves the overlay as it is.
                    if (missionType.equals("1")) {
                        if (isFound) {
                                scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_walkin_1));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // fragmentFinished is read when the delayed task runs, so
                                        // a finish arriving within the 200 ms keeps the overlay
                                        // hidden.
                                        if (fragmentFinished == false)
                                            showPendingDialog();
                                    }
                                }, 200);
                        } else {
                            scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_walkin_2));
                        }
                    } else if (missionType.equals("2")) {
                        // Scan mission: the button can be tapped only while the beacon is
                        // detected, so a barcode scan can start only near the beacon.
                        if (isFound) {
                            scanButton.setClickable(true);
                            scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_scan_1));
                        } else {
                            scanButton.setClickable(false);
                            scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_scan_2));
                        }
                    }
                }

            } else if (intent.getAction().equals("android.intent.action.BrandNameFragmentFinish")) {
                // A finish broadcast without the extra sets the flag to false, yet still hides the
                // overlay.
                fragmentFinished = intent.getBooleanExtra("finish", false);
                hidePendingDialog();
            } else if (intent.getAction().equals("android.intent.action.BeaconInfo")) {
                String regionId = intent.getStringExtra("proximityUuid");
                int major = intent.getIntExtra("major", 0);
                int minor = intent.getIntExtra("minor", 0);
                double distance = intent.getDoubleExtra("distance", 0);
                Long batteryLevel = intent.getLongExtra("batteryLevel", 0);
                // Only the distance is shown, as the raw double text, for example 1.25 becomes
                // "1.25".
                distanceText.setText("" + distance);
            } else if (intent.getAction().equals("android.intent.action.ResendMissionInfo")) {
                // The coin counts are read back from the labels, which hold the last values
                // written by onCreate or loadMissionInfo.
                int goldnum = Integer.valueOf(goldText.getText().toString());
                int silvernum = Integer.valueOf(silverText.getText().toString());
                // Same layout as the message built in loadMissionInfo: what 1, arg1 answerMode,
                // arg2 qandaType, obj the stored beacon JSON, plus the coin, mission_id and type
                // extras.
                Message msg = Message.obtain(null, 1, answerMode, qandaType, beaconMessage);
                Bundle bundle = new Bundle();
                bundle.putIntArray("coin", new int[]{goldnum, silvernum});
                bundle.putString("mission_id", missionId);
                bundle.putString("type", missionType);
                msg.setData(bundle);

                try {
                    // The service's static pendingRequest flag is set before sending; while it is
                    // already true, the resend is skipped.
                    if (FootPointBeaconService.pendingRequest == false) {
                        FootPointBeaconService.pendingRequest = true;
                        serviceMessenger.send(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("android.intent.action.ChannelListFragmentUpdate")) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_name);

        // Screen-view tracking at the end of onCreate uses this tracker.
        tracker = ((BeaconApplication) getApplication()).getTracker();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        // setupToolbar comes from BaseActivity; the title is emptied because toolbarTitle shows
        // the mission's goto text instead.
        setupToolbar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrandNameActivity.this.finish();
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);


        imageLoader = ImageLoader.getInstance();
        // The disk cache names files by URL hash code; the configuration is applied to the shared
        // ImageLoader before any image here is loaded.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                .build();
        imageLoader.init(config);

        contentImage = (ImageView) findViewById(R.id.content_image_brand_name);
        scanButton = (ImageView) findViewById(R.id.iv_scan_brand_name);
        // Starts a ZXing scan in CustomScannerActivity; the result comes back through
        // onActivityResult.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator integrator = new IntentIntegrator(BrandNameActivity.this);
                integrator.setCaptureActivity(CustomScannerActivity.class);
                integrator.initiateScan();
            }
        });

        rotateImage = (ImageView) findViewById(R.id.iv_rotate_brand_name);
        distanceText = (TextView) findViewById(R.id.tv_distance_brand_name);
        moreDetailsButton = (ImageView) findViewById(R.id.moredetails_brand_name);
        // Opens the gift info screen with the giftInfo value current at tap time, not at onCreate
        // time.
        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("info", giftInfo);
                intent.setClass(BrandNameActivity.this, CommonGiftInfoActivity.class);
                startActivity(intent);
            }
        });
        finishMoreDetailsButton = (ImageView) findViewById(R.id.finish_moredetails_brand_name);
        // Same action as moreDetailsButton, for the copy of the details button shown in the
        // finished layout.
        finishMoreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("info", giftInfo);
                intent.setClass(BrandNameActivity.this, CommonGiftInfoActivity.class);
                startActivity(intent);
            }
        });
        goldText = (TextView) findViewById(R.id.tv_gold_brand_name);
        silverText = (TextView) findViewById(R.id.tv_silver_brand_name);
        discoverText = (TextView) findViewById(R.id.tv_discover_brand_name);
        gotoText = (TextView) findViewById(R.id.tv_goto_brand_name);
        executeText = (TextView) findViewById(R.id.tv_execute_brand_name);
        moreText = (TextView) findViewById(R.id.tv_more_brand_name);
        moreLayout = findViewById(R.id.ll_more_brand_name);
        finishDiscoverText = (TextView) findViewById(R.id.tv_finish_discover_brand_name);
        finishGotoText = (TextView) findViewById(R.id.tv_finish_goto_brand_name);
        finishExecuteText = (TextView) findViewById(R.id.tv_finish_execute_brand_name);
        finishMoreText = (TextView) findViewById(R.id.tv_finish_more_brand_name);
        finishMoreLayout = findViewById(R.id.ll_finish_more_brand_name);
        pendingDialogLayout = (RelativeLayout) findViewById(R.id.rl_view_custom_pending_dialog);

        // The extras let the screen show the name, goto text, points and icon before the network
        // response arrives.
        Bundle extras = getIntent().getExtras();

        String iconUrl = "";

        if (extras != null) {
            missionId = extras.getString("mission_id");
            iconUrl = extras.getString("icon_url");

            String name = extras.getString("name");
            String gotoWords = extras.getString("goto");
            int goldpoint = extras.getInt("goldpoint");
            int silverpoint = extras.getInt("silverpoint");

            // The same iconUrl later fills finishContentImage, so both layouts share one
            // background.
            AppUtils.loadBackground(imageLoader, iconUrl, contentImage);

            discoverText.setText(name);
            gotoText.setText(gotoWords);
            goldText.setText("" + goldpoint);
            silverText.setText("" + silverpoint);

            // The toolbar title shows the goto text rather than the mission name.
            toolbarTitle.setText(gotoWords);

            finishDiscoverText.setText(name);
            finishGotoText.setText(gotoWords);

        }

        // Runs after missionId and the views are set, because its callbacks post missionId and
        // write to those views.
        loadMissionInfo();

        finishLayout = (RelativeLayout) findViewById(R.id.rl_finish_brand_name);
        finishContentImage = (ImageView) findViewById(R.id.content_image_finish_brand_name);
        // iconUrl is still "" here when the activity was started without extras.
        AppUtils.loadBackground(imageLoader, iconUrl, finishContentImage);

        // Registered in onCreate so broadcasts reach this screen while it is paused or stopped
        // too, until onDestroy unregisters the receiver.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BeaconInfo");
        intentFilter.addAction("android.intent.action.BrandNameFragmentFinish");
        intentFilter.addAction("android.intent.action.DetectBeacon");
        intentFilter.addAction("android.intent.action.ResendMissionInfo");
        intentFilter.addAction("android.intent.action.ChannelListFragmentUpdate");
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        // Flings on the main layout go to FlingListener; the touch listener returns true so the
        // layout keeps receiving the whole gesture.
        gestureDetector = new GestureDetector(this, new FlingListener());
        touchView = findViewById(R.id.relativeLayout_brand_name);

        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        tracker.setScreenName("Mission-Mission Detail");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Marked true while this mission screen is active; cleared when the mission finishes in
        // onResume and in onDestroy.
        AppPrefs.missionReportEnabled = true;

        appContext = this;
    }

    @Override
    public void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed; this bind pairs with the unbind in
        // onStop.
        Intent serviceIntent = new Intent(this, FootPointBeaconService.class);
        bindService(serviceIntent, beaconConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Faster scan periods while visible; onPause switches to the background periods.
        setBeaconForegroundScan();

        // Returning here after a successful finish hides the rotating image, shows the finish
        // layout, stops the service, disables reporting and idles scanning; resetting the flag
        // makes this happen once.
        if (fragmentFinished) {
            fragmentFinished = false;
            rotateImage.setVisibility(View.INVISIBLE);
            finishLayout.setVisibility(View.VISIBLE);

            stopService(new Intent(BrandNameActivity.this, FootPointBeaconService.class));
            AppPrefs.missionReportEnabled = false;
            setBeaconIdleScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setBeaconBackgroundScan();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Before unbinding, the service gets a what-99 message with the mission beacon's major and
        // minor; it is skipped when no messenger exists.
        Message msg = Message.obtain(null, 99, beaconMajor, beaconMinor, "");
        try {
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Unbinding alone does not stop a service that was also started with startService; that
        // happens in onResume after a finish or in onDestroy.
        if (serviceBound) {
            unbindService(beaconConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.logError(TAG, "onDestroy");
        // Teardown mirrors onCreate and loadMissionInfo: receiver removed, service stopped,
        // reporting disabled, scanning set to idle.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        stopService(new Intent(this, FootPointBeaconService.class));
        AppPrefs.missionReportEnabled = false;
        setBeaconIdleScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppUtils.logError(TAG, "onActivityResult");
        // parseActivityResult returns null for results that are not from an IntentIntegrator scan,
        // so other results are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String scanContent = scanResult.getContents();
            String scanFormat = scanResult.getFormatName();

            AppUtils.logError(TAG, "scanContent = " + scanContent);
            AppUtils.logError(TAG, "scanFormat = " + scanFormat);

            // Called this way round, a null scan content simply fails the match; any exact match
            // with the mission barcode finishes the mission.
            if (scanCode.equals(scanContent)) {
                completeMission();
                AppUtils.logError(TAG, "scan mission success");
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children receive the event first; the return value then comes from the gesture detector,
        // so flings anywhere on the window are seen.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Relies on onCreateOptionsMenu having set moreMenuItem and given it an action view
        // containing the more button.
        int[] location = new int[2];
        ImageButton moreButton = (ImageButton) moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more);
        moreButton.getLocationOnScreen(location);
        moreButtonLocation = new Point();
        moreButtonLocation.x = location[0];
        moreButtonLocation.y = location[1];
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news, menu);

        // Kept so updateMoreMenu can swap its action view when the badge state changes.
        moreMenuItem = menu.findItem(R.id.action_news);

        // The flag is stored as a string; on first run it is null and is written as "false", and
        // any stored value other than "false" shows the badge.
        String newsFlag = AppPrefs.getNewsFlag(this);
        boolean showMoreBadge = false;
        if (newsFlag != null) {
            showMoreBadge = (!newsFlag.equals("false"));
        } else {
            AppPrefs.setNewsFlag(this, String.valueOf(false));
        }

        updateMoreMenu(showMoreBadge);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AppUtils.logError(TAG, "id=" + id);
        AppUtils.logError(TAG, "R.id.action_news=" + R.id.action_news);
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_news) {
            Intent settingIntent = new Intent(this, SettingActivity.class);

            startActivity(settingIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the access token and mission id as JSON to missionInfoUrl behind a loading dialog,
     * which each of the four response callbacks dismisses.
     */
    private void loadMissionInfo() {
        AsyncHttpClient client = new AsyncHttpClient();

        JSONObject fPData = new JSONObject();

        try {
            fPData.put("user_access_token", AppPrefs.getUserAccessToken(this));
            fPData.put("mission_id", missionId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If encoding fails the entity stays null and the post goes out without a body.
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(fPData.toString());
            stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show("");

        // The response handler runs on the main thread, so its callbacks update views directly.
        client.post(this, AppPrefs.missionInfoUrl, stringEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());

                loadingDialog.dismiss(""); // hide loading dialog

                try {
                    // When status is false nothing is parsed, but the visibility changes and
                    // startService below still run.
                    if (response.getBoolean("status")) {
                        JSONObject missionInfo = response.getJSONObject("mission_info");
                        AppUtils.logError(TAG, "missionInfo=" + missionInfo.toString());

                        String vendorId = missionInfo.getString("vendor_v_id");
                        String parentMId = missionInfo.getString("parent_m_id");
                        // These locals shadow the fields: the missionType field is updated only
                        // for runnable missions, and the missionId field keeps the intent value.
                        String missionId = missionInfo.getString("id");
                        String missionType = missionInfo.getString("type");
                        boolean runnable = missionInfo.getBoolean("runnable");
                        int goldPoint = missionInfo.getInt("goldpoint");
                        int silverPoint = missionInfo.getInt("silverpoint");
                        String barcode = missionInfo.getString("barcode");
                        String discovery = missionInfo.getString("name");
                        String iconUrl = missionInfo.getString("icon_url");
                        String contentUrl = missionInfo.getString("content_url");
                        String missionStyle = missionInfo.getString("style");
                        boolean fullRedeem = missionInfo.getBoolean("is_full");
                        String gotoString = missionInfo.getString("goto");
                        String executiveWord = missionInfo.getString("executive");
                        String moreWord = missionInfo.getString("more");
                        String missionInfoWord = missionInfo.getString("info");
                        String lng = missionInfo.getString("lon");
                        String lat = missionInfo.getString("lat");
                        boolean isQanda = missionInfo.getBoolean("is_qanda");

                        // Read into giftInfo so the details buttons and the fling open the full
                        // mission info.
                        giftInfo = missionInfo.getString("info");

                        // Content image options: no placeholder drawables, memory and disk
                        // caching, EXIF orientation honoured, corners rounded with radius 20, and
                        // the image stretched to the view bounds.
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading((Drawable) null)
                                .showImageForEmptyUri((Drawable) null)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                                .build();

                        AppUtils.logError(TAG, "url=" + contentUrl);

                        imageLoader.getInstance().displayImage(contentUrl, contentImage, options);

                        goldText.setText("" + goldPoint);
                        silverText.setText("" + silverPoint);
                        discoverText.setText(discovery);
                        gotoText.setText(gotoString);
                        executeText.setText(executiveWord);

                        finishDiscoverText.setText(discovery);
                        finishGotoText.setText(gotoString);
                        finishExecuteText.setText(executiveWord);

                        // The "more" rows are made visible and filled only when the server sends a
                        // nonempty text.
                        if (!moreWord.equals("")) {
                            moreLayout.setVisibility(View.VISIBLE);
                            moreText.setText(moreWord);

                            finishMoreLayout.setVisibility(View.VISIBLE);
                            finishMoreText.setText(moreWord);
                        }

                        // A runnable mission gets a mission message for the beacon service; a
                        // mission that is not runnable yet only gets the inactive button look.
                        if (runnable) {
                            if (isQanda) {
                                JSONObject qandaObject = missionInfo.getJSONObject("qanda");
                                String qandaType = qandaObject.getString("type");

                                // The qanda type arrives as a string and is parsed to an int; the
                                // switch expects an object "resource" for types 1 and 4 and a
                                // string otherwise, and a different shape throws JSONException,
                                // which ends this callback.
                                int qType = Integer.valueOf(qandaType);
                                BrandNameActivity.this.qandaType = Integer.valueOf(qandaType);

                                switch (qType) {
                                    case 1:
                                        JSONObject resource_contact = qandaObject.getJSONObject("resource");
                                        break;
                                    case 4:
                                        JSONObject resource_qanda = qandaObject.getJSONObject("resource");

                                        int numOfQuestion = resource_qanda.getInt("num");
                                        int retryTime = resource_qanda.getInt("retryTimes");
                                        int orderTime = resource_qanda.getInt("type");
                                        int levelNum = resource_qanda.getInt("level");
                                        JSONArray questionArray = resource_qanda.getJSONArray("questions");
                                        if (questionArray.length() > 0) {
                                            for (int i = 0; i < questionArray.length(); i++) {
                                                String questionId = questionArray.getJSONObject(i).getString("id");
                                                String question = questionArray.getJSONObject(i).getString("question");
                                                JSONArray answerArray = questionArray.getJSONObject(i).getJSONArray("answer");
                                                String correctIndex = questionArray.getJSONObject(i).getString("correct");

                                                String[] answerJsonArrary = new String[(answerArray.length())];
                                                for (int j = 0; j < answerArray.length(); j++) {
                                                    String answer = answerArray.getString(j);
                                                    answerJsonArrary[j] = answer;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        String resource = qandaObject.getString("resource");
                                        break;
                                }
                            } else {
                                // Mission that is not Q&A: both values go out as 0 in arg1 and
                                // arg2.
                                answerMode = 0;
                                qandaType = 0;
                            }

                            // Stored only here, so the receiver's type checks follow the server
                            // type of a runnable mission.
                            BrandNameActivity.this.missionType = missionType;

                            JSONObject beaconMessage = missionInfo.getJSONObject("beacon_message");
                            String beaconId = beaconMessage.getString("id");
                            String beaconUuid = beaconMessage.getString("proximity_uuid");
                            String beaconMajor = beaconMessage.getString("major");
                            String beaconMinor = beaconMessage.getString("minor");

                            // Kept for the what-99 message in onStop; the strings must hold plain
                            // integers.
                            BrandNameActivity.this.beaconMajor = Integer.valueOf(beaconMajor);
                            BrandNameActivity.this.beaconMinor = Integer.valueOf(beaconMinor);

                            // Mission message: what 1, arg1 answerMode, arg2 qandaType, obj the
                            // beacon JSON text; the bundle adds coin as [gold, silver], the
                            // intent's mission_id and the server type.
                            Message msg = Message.obtain(null, 1, answerMode, qandaType, beaconMessage.toString());

                            BrandNameActivity.this.beaconMessage = beaconMessage.toString();

                            Bundle bundle = new Bundle();
                            bundle.putIntArray("coin", new int[]{goldPoint, silverPoint});
                            bundle.putString("mission_id", BrandNameActivity.this.missionId);
                            bundle.putString("type", missionType);

                            msg.setData(bundle);
                            try {
                                // Until the service connects, the message waits in pendingMessage;
                                // a later message replaces an earlier one that was still waiting.
                                if (serviceMessenger != null) {
                                    serviceMessenger.send(msg);
                                } else {
                                    pendingMessage = msg;
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            // Both types start with the button disabled and an inactive drawable;
                            // DetectBeacon broadcasts switch it later. Only the scan type records
                            // the barcode to compare against.
                            if (missionType.equals("1")) {
                                scanButton.setClickable(false);
                                scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_walkin_2));
                                startRotateAnimation();
                            } else if (missionType.equals("2")) {
                                scanButton.setClickable(false);
                                scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_scan_2));
                                scanCode = barcode;
                            }
                        } else {
                            scanButton.setClickable(false);
                            // The int runnable_time is widened to long and formatted only for the
                            // log.
                            long timestamp = new Integer(missionInfo.getInt("runnable_time")).longValue();
                            String runnableTime = AppUtils.formatDate(timestamp);
                            AppUtils.logError(TAG, "runnableTime=" + runnableTime);

                            if (missionType.equals("1")) {
                                scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_walkin_2));
                                startRotateAnimation();
                            } else if (missionType.equals("2")) {
                                scanButton.setImageDrawable(getResources().getDrawable(R.drawable.v2_but_scan_2));
                            }
                        }
                    }

                    // Shown after any parsed response, so the button and rotating image stay
                    // hidden while the request is pending.
                    scanButton.setVisibility(View.VISIBLE);
                    rotateImage.setVisibility(View.VISIBLE);

                    // Starting the service keeps it alive past the unbind in onStop until
                    // stopService is called after a finish or in onDestroy.
                    startService(new Intent(BrandNameActivity.this, FootPointBeaconService.class));
                    AppPrefs.missionReportEnabled = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                AppUtils.logError(TAG, "timeline=" + timeline.toString());

                loadingDialog.dismiss(""); // hide loading dialog
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Hide Progress Dialog
                loadingDialog.dismiss("");

                try {
                    // Only logs a nonempty error body; the service is started after a failure too,
                    // unless reading the body throws.
                    if (errorResponse != null && errorResponse.length() != 0) {
                        AppUtils.logError(TAG, "onFailure=" + errorResponse.toString());
                        if (!errorResponse.getBoolean("status")) {  // 回傳狀態為false
                        }
                    }

                    startService(new Intent(BrandNameActivity.this, FootPointBeaconService.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Logs the array body of a failed request, then dismisses the loading dialog.
                AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());

                // Hide Progress Dialog
                loadingDialog.dismiss("");
            }
        });
    }

    /**
     * Tells listeners first through a ChannelListFragmentUpdate broadcast, then posts the finish
     * request with token, mission id, major and minor as "0", an optional answer and an authcode;
     * success leads to StarActivity.
     */
    private void completeMission() {
        Intent showIntent = new Intent();
        showIntent.setAction("android.intent.action.ChannelListFragmentUpdate").putExtra("update", true);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(showIntent);

        AsyncHttpClient client = new AsyncHttpClient();

        JSONObject fPData = new JSONObject();

        try {
            fPData.put("user_access_token", AppPrefs.getUserAccessToken(this));
            fPData.put("mission_id", missionId);

            fPData.put("major", String.valueOf(0));
            fPData.put("minor", String.valueOf(0));

            if (answerMode == 1 && qandaType != 0) {
                fPData.put("answer", "");
            }

            // Formats today's date in the device time zone as the yyyy-MM-dd pattern.
            String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

            // Concatenation order is mission id, stored auth key, date string, then salt; changing
            // the order or the date pattern changes the hash sent as authcode.
            String authString = missionId + AppPrefs.getAuthKey(this) + dateString + AppPrefs.authSalt;

            String authCode = AppUtils.md5(authString);

            fPData.put("authcode", authCode);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(fPData.toString());
            stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.post(this, AppPrefs.missionFinishUrl, stringEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());

                try {
                    // When status is false nothing happens here: no notice, no flag and no
                    // StarActivity.
                    if (response.getBoolean("status")) {

                        // noticeText extends the stored news string; each appended entry is a
                        // label with a count, then ";", epoch seconds and ":". For example 2
                        // coupons at second 1000 append "<label with 2>;1000:", which
                        // showPopupMenu later splits on ":" and ";".
                        String noticeText = "";
                        String msg = AppPrefs.getNewsMessages(BrandNameActivity.this);
                        if (msg != null) {
                            noticeText = msg;
                        }

                        String statusMessage = response.getString("message");

                        int getRedeemNum = 0;
                        JSONArray newRedeems = response.getJSONArray("new_redeems");
                        // getRedeemNum counts every new redeem entry; a nonempty list adds one
                        // notice and one toast line.
                        getRedeemNum += newRedeems.length();
                        for (int i = 0; i < newRedeems.length(); i++) {
                            String redeemId = newRedeems.getJSONObject(i).getString("id");
                            String redeemName = newRedeems.getJSONObject(i).getString("name");
                        }
                        if (newRedeems.length() > 0) {
                            noticeText += "取得" + newRedeems.length() + "個權限;" + System.currentTimeMillis() / 1000L + ":";
                            statusMessage += "\n取得" + newRedeems.length() + "個權限;";
                        }

                        int newCouponNum = response.getInt("new_coupons");
                        int getCouponNum = newCouponNum;
                        if (newCouponNum > 0) {
                            noticeText += "取得" + newCouponNum + "個優惠券;" + System.currentTimeMillis() / 1000L + ":";
                            // The toast text gets one line per kind; its ";" marks are removed
                            // before display.
                            statusMessage += "\n取得" + newCouponNum + "個優惠券;";
                        }

                        Intent i = new Intent(BrandNameActivity.this, StarActivity.class);
                        // NEW_TASK lets the start succeed from the async callback; gold and silver
                        // are parsed back from the labels.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("gold", Integer.valueOf(goldText.getText().toString()));
                        i.putExtra("silver", Integer.valueOf(silverText.getText().toString()));

                        int newKidMissionsNum = 0;
                        // new_kid_missions is optional; both id lists are passed as string arrays,
                        // but only the normal list adds to the notice count and text.
                        if (response.has("new_kid_missions")) {
                            JSONObject newKidMissions = response.getJSONObject("new_kid_missions");
                            JSONArray newNormalKidMissions = newKidMissions.getJSONArray("normal");
                            JSONArray newQandaKidMissions = newKidMissions.getJSONArray("qanda");

                            String[] normalStr = new String[newNormalKidMissions.length()];
                            String[] qandaStr = new String[newQandaKidMissions.length()];

                            for (int j = 0; j < newNormalKidMissions.length(); j++) {
                                String nMissionId = newNormalKidMissions.getString(j);
                                normalStr[j] = nMissionId;
                            }

                            for (int k = 0; k < newQandaKidMissions.length(); k++) {
                                String qMissionId = newQandaKidMissions.getString(k);
                                qandaStr[k] = qMissionId;
                            }

                            i.putExtra("mission_id", missionId);
                            i.putExtra("normal", normalStr);
                            i.putExtra("qanda", qandaStr);

                            newKidMissionsNum += normalStr.length;
                            if (normalStr.length > 0) {
                                noticeText += "解鎖" + normalStr.length + "個任務;" + System.currentTimeMillis() / 1000L + ":";
                                statusMessage += "\n解鎖" + normalStr.length + "個任務;";
                            }
                        }

                        // Sum of redeems, coupons and normal unlocks, for example 1 + 2 + 0 = 3;
                        // any positive sum shows the toast, saves the notices, raises the news
                        // flag and shows the badge.
                        int newNotificationNum = getCouponNum + getRedeemNum + newKidMissionsNum;
                        if (newNotificationNum > 0) {
                            Toast.makeText(getApplicationContext(), statusMessage.replace(";", ""), Toast.LENGTH_LONG).show();
                            AppPrefs.setNewsMessages(BrandNameActivity.this, noticeText);
                            AppPrefs.setNewsFlag(BrandNameActivity.this, String.valueOf(true));
                            updateMoreMenu(true);
                        }

                        // Set before StarActivity starts, so onResume shows the finished state
                        // when the user returns.
                        fragmentFinished = true;

                        startActivity(i);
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.logError(TAG, "onFailure=" + errorResponse);
                try {
                    // A false status with a message shows a dialog with the server text; a missing
                    // field throws JSONException, which is caught and logged.
                    if (errorResponse != null) {
                        boolean status = errorResponse.getBoolean("status");
                        String statusMsg = errorResponse.getString("message");
                        if (!status) {  // 回傳狀態為false
                            AppPrefs.showDialog(BrandNameActivity.this, "訊息", statusMsg, getString(R.string.dialog_ok), null, null, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());
            }
        });
    }

    /**
     * Turns a long upward fling into opening the gift info screen with a slide-in animation.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            final float xDistance = e2.getX() - e1.getX();
            // Start minus end y, so upward movement gives a positive value.
            final float yDistance = e1.getY() - e2.getY();
            boolean result = true;

            // Needs under 100 px of sideways drift, at least 100 px/s vertical speed and at least
            // 600 px of vertical travel. For example start y 1400, end y 700, drift 40 px gives
            // 700 and opens the screen; a downward fling that meets the same limits returns true
            // but opens nothing.
            if (Math.abs(xDistance) < 100 && Math.abs(velocityY) >= 100 && Math.abs(yDistance) >= 600) {
                if (yDistance > 0) {
                    Intent i = new Intent();
                    i.putExtra("info", giftInfo);
                    i.setClass(BrandNameActivity.this, CommonGiftInfoActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Swaps the menu item's action view between the badge and plain layouts; the new view is a
     * fresh inflate, so its click listener is attached again. moreMenuItem must already be set by
     * onCreateOptionsMenu.
     */
    void updateMoreMenu(boolean showBadge) {
        if (showBadge) {
            moreMenuItem.setActionView(R.layout.menu_item_more_show);
        } else {
            moreMenuItem.setActionView(R.layout.menu_item_more);
        }

        if (moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more) != null) {
            final ImageButton actionButton = (ImageButton) moreMenuItem.getActionView().findViewById(R.id.ib_menu_item_more);
            actionButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on first layout, so it runs once per new action
                    // view.
                    actionButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int[] location = new int[2];
                    actionButton.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the button clears the news flag, drops the badge and opens the popup
                    // at the location saved in onWindowFocusChanged.
                    AppPrefs.setNewsFlag(BrandNameActivity.this, String.valueOf(false));
                    updateMoreMenu(false);
                    showPopupMenu(BrandNameActivity.this, moreButtonLocation);
                }
            });
        }
    }

    /**
     * Background settings: 1000 ms background scans with 1000 ms gaps; foreground values match
     * setBeaconForegroundScan. updateScanPeriods applies them to the running scanner, and a
     * RemoteException is only logged.
     */
    private void setBeaconBackgroundScan() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);

        beaconManager.setForegroundScanPeriod(1100L);
        beaconManager.setForegroundBetweenScanPeriod(1000L);
        beaconManager.setBackgroundScanPeriod(1000L);
        beaconManager.setBackgroundBetweenScanPeriod(1000L);

        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Foreground settings: both scan periods 1100 ms with 1000 ms gaps, for quick detection while
     * the screen is visible.
     */
    private void setBeaconForegroundScan() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);

        beaconManager.setForegroundScanPeriod(1100L);
        beaconManager.setForegroundBetweenScanPeriod(1000L);
        beaconManager.setBackgroundScanPeriod(1100L);
        beaconManager.setBackgroundBetweenScanPeriod(1000L);
        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Idle settings change only the background periods: a 5000 ms scan every 300000 ms (five
     * minutes); the foreground values stay as last set.
     */
    private void setBeaconIdleScan() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);

        beaconManager.setBackgroundScanPeriod(5000L);
        beaconManager.setBackgroundBetweenScanPeriod(300000L);
        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The overlay is shown once; later calls do nothing until hidePendingDialog resets the flag.
     */
    private void showPendingDialog() {
        if (!pendingDialogShown) {
            pendingDialogLayout.setVisibility(View.VISIBLE);
            pendingDialogShown = true;
        }
    }

    private void hidePendingDialog() {
        if (pendingDialogShown) {
            pendingDialogLayout.setVisibility(View.INVISIBLE);
            pendingDialogShown = false;
        }
    }

    /**
     * Attaches the rotate_indefinitely animation to rotateImage and starts it; it keeps running
     * until the view is hidden or the screen closes.
     */
    private void startRotateAnimation() {
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        rotateImage.setAnimation(rotate);
        rotate.start();
    }

    private void showPopupMenu(Activity activity, Point point) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        // Width is two thirds of the screen; the two-fifths height is replaced below by a
        // row-based height.
        int popupWidth = screenWidth * 2 / 3;
        int popupHeight = screenHeight * 2 / 5;

        RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.popup);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // Inflates popup_layout into the activity's popup container; the returned view becomes the
        // popup content.
        View container = inflater.inflate(R.layout.popup_layout, mainLayout);
        popupListView = (ListView) container.findViewById(R.id.lv_popup);

        // The first row is a fixed "coin" item; stored notices are added newest first.
        List<String> coinList = new ArrayList<String>();
        coinList.add("coin");
        String msg = AppPrefs.getNewsMessages(this);
        if (msg != null) {
            // Split on ":" drops trailing empty parts, so "a;1:b;2:" yields "a;1" and "b;2"; each
            // entry is then split on ";" into title and time.
            String[] msgList = msg.split(":");

            for (int i = msgList.length - 1; i >= 0; i--) {
                String[] list = msgList[i].split(";");
                String title = list[0];
                String receiveTime = list[1];

                AppUtils.logError(TAG, "title=" + title);
                AppUtils.logError(TAG, "time=" + receiveTime);
                coinList.add(title);
            }
        }

        // Height is 60 dp per row, up to 4 rows. For example "coin" plus 2 notices gives 3 rows
        // and 180 dp; six rows are capped at 240 dp.
        if (coinList.size() < 4) {
            popupHeight = Math.round(coinList.size() * AppUtils.dpToPx(60.0f, this));
        } else {
            popupHeight = Math.round(4 * AppUtils.dpToPx(60.0f, this));
        }

        PopupListAdapter adapter = new PopupListAdapter(this, coinList);
        popupListView.setAdapter(adapter);

        final PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(container);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        // A focusable popup takes key and touch focus while it is open.
        popupWindow.setFocusable(true);

        int offset = 60;
        final TypedValue tv = new TypedValue();
        // The vertical offset is the theme's action bar height in pixels, or 60 px if the theme
        // doesn't define one.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            offset = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // A non-null background lets the popup close on touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Gravity 0 places the popup 60 px right of the button's x and one action bar height below
        // its y.
        popupWindow.showAtLocation(container, 0, point.x + 60, offset + point.y);
    }
}
