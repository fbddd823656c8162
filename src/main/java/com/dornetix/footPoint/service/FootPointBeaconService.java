/*
 * Runs as an Android service that scans for beacons through the AltBeacon library and turns
 * sightings into two kinds of action: a mission report to the server, and a timed proximity
 * message shown as a dialog or notification. onCreate fetches the beacon message list over OkHttp
 * and registers two receivers. onStartCommand binds the BeaconManager, and once
 * onBeaconServiceConnect runs, every ranging cycle posts the seen beacons to beaconHandler. For
 * each beacon, beaconHandler sends a local BeaconInfo broadcast, which this service's own receiver
 * routes to handleBeaconProximity, and calls checkBeaconMatch, which compares the beacon with the
 * mission target that bound clients set through Messenger messages and may call requestMission.
 * Static fields carry the target and its match condition between these paths, and requestPending
 * keeps a second report from starting while one is awaited.
 */
package com.dornetix.footPoint.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.StarActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BeaconConsumer so that BeaconManager.bind can call onBeaconServiceConnect once
 * scanning is available.
 */
public class FootPointBeaconService extends Service implements BeaconConsumer{

    private static final String TAG = FootPointBeaconService.class.getSimpleName();

    /**
     * Match condition for the current mission, all four written only by a type 1 message. The
     * operator and value are checked against the RSSI, the prefix picks the distance band I, N or
     * F, and platformFixed is added to the band limits in checkBeaconMatch. The empty starting
     * prefix matches no band, so no match can fire before the first type 1 message.
     */
    private static String compareOperator = "";
    private static int compareValue = 0;
    private static String distancePrefix = "";
    private static int platformFixed = 0;

    /**
     * Set from outside the service to ask for a report as soon as the next type 1 message arrives.
     * The handler clears it and raises requestPending before calling requestMission.
     */
    public static boolean pendingRequest = false;
    /**
     * True between onStartCommand and onDestroy. handleBeaconProximity uses it to choose a dialog
     * over a notification when an activity is visible.
     */
    public static boolean serviceRunning = false;

    private Context context;

    private BeaconManager beaconManager;
    /**
     * Wraps BeaconMessageHandler. onBind hands out its binder, so clients send their target and
     * mission data as Messages that run on that handler's thread.
     */
    private final Messenger messenger;
    private final int maxRetries = 3;

    /**
     * Guard against overlapping mission reports. It is set just before requestMission and cleared
     * by every response callback and by a type 99 message; while it is true, checkBeaconMatch
     * sends no type 1 report.
     */
    private static boolean requestPending = false;

    /**
     * Major and minor of the beacon the current mission targets. They are set by type 99 and type
     * 1 messages, reset to 0 after a successful report, and sent back to the server in the report
     * body.
     */
    private static int  targetMajor = 0, targetMinor = 0;

    /**
     * Coin counts from the type 1 message bundle, passed on unchanged to StarActivity as the gold
     * and silver extras.
     */
    private int goldCoins = 0, silverCoins = 0;

    /**
     * missionType chooses the match behaviour: "1" reports to the server, "2" only broadcasts a
     * detection, and anything else does nothing. An empty missionId makes a type 1 match ask for
     * the mission info again instead of reporting.
     */
    private String missionId = "", missionType = "0";
    /**
     * Copied from arg1 and arg2 of a type 1 message. An answer field is added to the report only
     * when the flag is 1 and the count is non-zero.
     */
    private int answerFlag = 0, answerCount = 0;

    /**
     * Holds the last id posted by showNotification. Each call adds one, so successive
     * notifications get distinct ids and stack instead of replacing each other.
     */
    private int notificationId = 0;

    // Filled on the network thread and read on the main thread.
    List<HashMap<String, String>> beaconList = Collections.synchronizedList(new ArrayList<HashMap<String, String>>());

    public FootPointBeaconService() {
        // The Handler is built in the constructor, so it is tied to the looper of the thread that
        // creates the service.
        messenger = new Messenger(new BeaconMessageHandler());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The list fetch is asynchronous. Until its callback fills beaconList,
        // handleBeaconProximity finds no entries and shows nothing.
        fetchBeaconList();
        // Both receivers registered here are unregistered in onDestroy, so the two methods must
        // stay paired.
        registerReceivers();
        AppUtils.logDebug(TAG, "onCreate()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        AppUtils.logDebug(TAG, "onStartCommand()");
        // BeaconManager is an application-wide instance. bind leads asynchronously to
        // onBeaconServiceConnect, where monitoring and ranging start.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.bind(this);

        // Foreground cycle: scan for 1100 ms, then pause for 1000 ms, so ranging results arrive
        // about every 2.1 seconds. The background cycle is 1000 ms on and 1000 ms off.
        beaconManager.setForegroundScanPeriod(1100L);
        beaconManager.setForegroundBetweenScanPeriod(1000L);

        beaconManager.setBackgroundScanPeriod(1000L);
        beaconManager.setBackgroundBetweenScanPeriod(1000L);

        try {
            // Applies the new periods to a scan that may already be running. A RemoteException is
            // only printed, and the start continues.
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Adds a parser for this layout to the manager's list, so matching frames become Beacon
        // objects whose getId1, getId2 and getId3 are read later.
        BeaconParser beaconFilter = new BeaconParser();
        beaconFilter.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        beaconManager.getBeaconParsers().add(beaconFilter);


        serviceRunning = true;
        // serviceRunning is set before returning the Service default start mode, so
        // handleBeaconProximity sees the service as running.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug(TAG, "onDestroy()");
        serviceRunning = false;
        // beaconManager is null if the service is destroyed before onStartCommand ran. The scan
        // periods are written back before unbinding from the manager.
        if (beaconManager != null) {
            beaconManager.setBackgroundScanPeriod(1000L);
            beaconManager.setBackgroundBetweenScanPeriod(1000L);

            try {
                beaconManager.updateScanPeriods();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            beaconManager.unbind(this);
        }
        // Undoes registerReceivers; each receiver is removed from the same manager it was
        // registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconInfoReceiver);
        unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * 處理收到的訊息: 根據 JSON 更新全域變數 targetMinor 與 targetMajor 的值與比對條件，並更新任務資料與金銀牌數量
     */
    private class BeaconMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Type 99 sets only the target and clears the report guard, type 1 carries the full
            // mission, and any other type goes to the base Handler.
            switch (msg.what) {
                case 99:
                    FootPointBeaconService.requestPending = false;
                    targetMajor = msg.arg1;
                    targetMinor = msg.arg2;
                    break;
                case 1:
                    // A type 1 message needs obj as a JSON string and a data bundle with
                    // mission_id and type strings and a coin int array of at least two entries,
                    // gold first, then silver. A missing coin array throws before the JSON is
                    // read.
                    answerFlag = msg.arg1;
                    answerCount = msg.arg2;

                    String result = (String)msg.obj;

                    AppUtils.logInfo(TAG, "--> arg1: " + targetMajor);
                    AppUtils.logInfo(TAG, "--> arg2: " + targetMinor);
                    AppUtils.logInfo(TAG, "--> result: " + result);

                    Bundle bundle = msg.getData();
                    goldCoins = bundle.getIntArray("coin")[0];
                    silverCoins = bundle.getIntArray("coin")[1];
                    missionId = bundle.getString("mission_id");
                    missionType = bundle.getString("type");
                    AppUtils.logInfo(TAG, "--> bundle/gold = " +  goldCoins);
                    AppUtils.logInfo(TAG, "--> bundle/silver = " + silverCoins);

                    /*從 service 中取得的元素*/
                    String major, minor;

                    try {
                        // Values read and thrown away still throw JSONException when their key is
                        // missing, which skips the rest of the update. Fields already assigned
                        // keep their new values.
                        JSONObject jsonObj = new JSONObject(result);
                        jsonObj.getString("id");
                        jsonObj.getString("proximity_uuid");
                        major = jsonObj.getString("major");
                        minor = jsonObj.getString("minor");
                        /*更新全域變數 targetMinor 與 targetMajor 的值*/
                        targetMajor =  Integer.valueOf(major);
                        targetMinor = Integer.valueOf(minor);

                        /*取得並更新 condition: operator、value 與 prefix*/
                        JSONObject jsonObjCondition = jsonObj.getJSONObject("condition");
                        jsonObjCondition.getString("operator");
                        compareOperator = jsonObjCondition.getString("operator");
                        jsonObjCondition.getInt("value");
                        compareValue = jsonObjCondition.getInt("value");
                        jsonObjCondition.getString("prefix");
                        distancePrefix = jsonObjCondition.getString("prefix");
                        platformFixed = jsonObj.getInt("platform_fixed");

                        // A report requested earlier through pendingRequest is sent right away
                        // with the fields just parsed. This bypasses the distance check and the
                        // report switch in checkBeaconMatch.
                        if(pendingRequest) {
                            pendingRequest = false;
                            requestPending = true;
                            requestMission();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * BeaconConsumer 連線完成後設定監測與測距
     */
    @Override
    public void onBeaconServiceConnect() {
        // Runs after the bind in onStartCommand has connected. Monitoring and ranging both use a
        // region built from the fixed UUID with no major or minor filter.
        AppUtils.logDebug(TAG, "onBeaconServiceConnect()");
        beaconManager.setMonitorNotifier(new MonitorNotifier() { //  MonitorNotifier
            //進入
            @Override
            public void didEnterRegion(Region region) {
                AppUtils.logError(TAG, "I just saw an beacon for the first time!");
                // isInRegion is a static flag on MainActivity written before the null checks, so
                // every enter and exit updates it. The checks only decide whether the debug line
                // is logged.
                MainActivity.isInRegion = true;

                if (region == null || region.getId1() == null || region.getId2() == null)
                    return;

                AppUtils.logDebug(TAG, "didEnterRegion");
            }

            //離開
            @Override
            public void didExitRegion(Region region) {
                AppUtils.logError(TAG, "Service didExitRegion");
                MainActivity.isInRegion = false;
                if (region == null || region.getId1() == null || region.getId2() == null)
                    return;

                AppUtils.logDebug(TAG, "didExitRegion");
            }

            //切換
            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                AppUtils.logDebug(TAG, "I have just switched from seeing/not seeing beacons: " + state);
            }

        });
        try {
            beaconManager.startMonitoringBeaconsInRegion(new Region("com.dornetix.footPoint", Identifier.parse ("46594a48-5a4f-4e4e-4952-2e434f4d0001"), null, null));
        } catch (RemoteException e) {
            AppUtils.logDebug(TAG, "1meters away.");
        }
        beaconManager.setRangeNotifier(new RangeNotifier() { //  RangeNotifier
            /*在半徑內的 beacon 會被送到 beaconHandler*/
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // The collection is handed to beaconHandler, so broadcasting and matching run on
                // the thread that owns that handler rather than inside the ranging callback.
                Message msg = new Message();
                msg.obj = beacons;
                beaconHandler.sendMessage(msg);
            }
        });

        // A separate Region object with the same id and identifiers as the monitored one. Ranging
        // reports every beacon with that UUID, whatever its major and minor.
        final Region region = new Region("com.dornetix.footPoint", Identifier.parse ("46594a48-5a4f-4e4e-4952-2e434f4d0001"), null, null);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
        }
    }

    /*在半徑內的 beacon 會被 Handler 送進來 */
    Handler beaconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the Collection posted by the RangeNotifier, because only that callback
            // sends to this handler.
            Collection<Beacon> beacons = (Collection<Beacon>) msg.obj;
            AppUtils.logInfo(TAG, "beacon size = " + beacons.size());
            // Each beacon is first broadcast, then checked against the mission.
            // LocalBroadcastManager queues the broadcast, so handleBeaconProximity runs later on
            // the main thread, after this loop.
            if (beacons.size() > 0) {
                for (Iterator<Beacon> iterator = beacons.iterator(); iterator.hasNext();) {
                    Beacon beacon = iterator.next();
                    broadcastBeaconInfo(beacon);
                    checkBeaconMatch(beacon.getId2().toInt(), beacon.getId3().toInt(), beacon.getDistance(), beacon.getRssi());
                }
            }
        }
    };

    /**
     * 輸出 beacon Information
     */
    private void broadcastBeaconInfo(Beacon beacon) {


        // The service's own beaconInfoReceiver listens for this action and reads back major, minor
        // and distance. Any other local receiver for the action gets the same extras.
        Intent intent = new Intent("android.intent.action.BeaconInfo");//需要監聽上
        intent.putExtra("proximityUuid", beacon.getId1().toString());
        AppUtils.logDebug(TAG, "sendBeaconInfo_proximityUuid" + beacon.getId1().toString());
        intent.putExtra("major", beacon.getId2().toInt());
        intent.putExtra("minor", beacon.getId3().toInt());
        intent.putExtra("distance", beacon.getDistance());
        // The batteryLevel extra is added only when beacon.getDataFields() is non-empty. The receiver then
        // reads it as a long with default 0.
        if (beacon.getDataFields().size() > 0)
            intent.putExtra("batteryLevel", beacon.getDataFields().get(0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        AppUtils.logInfo(TAG, "beacon.getBluetoothName() = " + beacon.getBluetoothName() );
        AppUtils.logInfo(TAG, "major = " + beacon.getId2().toInt());
        AppUtils.logInfo(TAG, "minor = " + beacon.getId3().toInt());
        AppUtils.logInfo(TAG, "proximityUuid = " + beacon.getId1().toString());
        AppUtils.logInfo(TAG, "bluetoothAddress = " + beacon.getBluetoothAddress());
        AppUtils.logInfo(TAG, "txPower = " + beacon.getTxPower() );
        AppUtils.logInfo(TAG, "rssi = " + beacon.getRssi() );
        AppUtils.logInfo(TAG, "distance = " + beacon.getDistance());
        AppUtils.logInfo(TAG, "batteryLevel = " + beacon.getDataFields() );

    }

    /**
     * 做完任務後通知結束 BrandNameFragment
     *
     */

    private void sendBrandNameFinish() {
        AppPrefs.missionReportEnabled = false;
        // The report switch is cleared before the finish broadcast. checkBeaconMatch then sends no
        // type "1" request until the flag is set again.
        Intent intent = new Intent("android.intent.action.BrandNameFragmentFinish");
        intent.putExtra("finish", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * 做完任務後更新任務清單
     *
     */

    private void sendChannelListUpdate() {
        // Sent only after a successful report, just before StarActivity starts, so local receivers
        // of this action can refresh.
        Intent intent = new Intent("android.intent.action.ChannelListFragmentUpdate");
        intent.putExtra("update", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDetectBeacon(boolean flag) {
        // Sent with true on each type 1 report attempt and on every type 2 distance match.
        Intent intent = new Intent("android.intent.action.DetectBeacon");//需要監聽上
        intent.putExtra("DetectBeacon", flag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendResendMissionInfo(){
        // Sent when a type 1 match finds no mission id. In this service, missionId is set only by
        // a type 1 Messenger message.
        Intent intent = new Intent("android.intent.action.ResendMissionInfo");//需要監聽上
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Decides, for each ranged beacon in every cycle, whether the current mission target has been
     * reached, using distance band limits shifted by platformFixed.
     */
    private void checkBeaconMatch(int major, int minor, double distance, int rssi) {

        // The range code is computed here but its result is not used.
        AppUtils.toRangeCode(distance);
        boolean isRssiMatched = false;

        if ("<".equals(compareOperator)) {
            if (rssi < compareValue) {
                isRssiMatched = isRssiMatched;
            }
        } else if (">".equals(compareOperator)) {
            if (rssi > compareValue) {
                isRssiMatched = isRssiMatched;
            }
        } else if ("<=".equals(compareOperator)) {
            if (rssi <= compareValue) {
                isRssiMatched = isRssiMatched;
            }
        } else if (">=".equals(compareOperator)) {
            if (rssi >= compareValue) {
                isRssiMatched = isRssiMatched;
            }
        } else if ("==".equals(compareOperator)) {
            if (rssi == compareValue) {
                isRssiMatched = isRssiMatched;
            }
        }

        double platformOffset = new Double(platformFixed);
        AppUtils.logDebug(TAG, "platform_fixed:::" + platformOffset);
        double immediate = platformOffset + 1.0;
        double near = platformOffset + 5.0;

        AppUtils.logInfo(TAG, "platform_fixed=" + platformOffset);
        AppUtils.logInfo(TAG, "immediate=" + immediate);
        AppUtils.logInfo(TAG, "near=" + near);

        boolean isDistanceMatched = false;
        if (distancePrefix.equals("I")) {
            if (distance < immediate) {
                isDistanceMatched = true;
            }
        } else if (distancePrefix.equals("N")) {
            if (distance < near) {
                isDistanceMatched = true;
            }
        } else if (distancePrefix.equals("F")) {
            // F accepts any distance except -1.0. A prefix other than I, N or F leaves the
            // distance unmatched.
            if (distance != -1.0) {
                isDistanceMatched = true;
            }
        }

        // Targets start at 0 and return to 0 after a successful report, so between missions only a
        // beacon advertising major 0 and minor 0 passes this test.
        if (major == targetMajor && minor == targetMinor) {
            if (missionType.equals("1") && isDistanceMatched == true && !requestPending && AppPrefs.missionReportEnabled ) {
                if (missionId.equals("")) {
                    sendResendMissionInfo();
                } else {
                    // The guard is raised before the request is sent, so the next ranging cycle,
                    // about two seconds later, does not start a second report while this one is
                    // awaited.
                    requestPending = true;
                    sendDetectBeacon(true);
                    requestMission();
                }
            }
            // Type "2" only signals detection and sends no request, so it is neither guarded by
            // requestPending nor gated by the report switch. It repeats on every ranging cycle
            // while the distance matches.
            if (missionType.equals("2") && isDistanceMatched == true ) {
                sendDetectBeacon(true);
            }
        }
    }
    /**
     * Reports the mission to the server together with an authcode (MD5).
     * On success the mission log is updated and StarActivity is started.
     */
    private void requestMission() {
        // Builds a JSON body from the token, the mission id, the target major and minor as
        // strings, and an authcode, then posts it to missionPlayUrl. The callbacks below run when
        // the server answers.
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject params = new JSONObject();
        String apiKey = AppPrefs.apiKey;
        try {
            params.put("user_access_token", AppPrefs.getToken(FootPointBeaconService.this));
            params.put("mission_id", missionId);
            params.put("major", String.valueOf(targetMajor));
            params.put("minor", String.valueOf(targetMinor));

            // answer is sent as an empty string whenever the flag is 1 and the count is non-zero.
            if (answerFlag == 1 && answerCount != 0) {
                params.put("answer", "");
            }

            // The day is formatted as yyyy-MM-dd in the device's default time zone, so the
            // authcode for the same mission and user changes at local midnight.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            String today = dateFormat.format(date);
            
            // authcode is the MD5 of mission id, user id, the day string and the api key,
            // concatenated in that order with no separator.
            params.put("authcode", AppUtils.md5(missionId + AppPrefs.getUserId(FootPointBeaconService.this) + today + apiKey));

        } catch (JSONException e) {
            // If a put or the hash fails, the exception is only printed, and the request still
            // goes out with the keys added so far.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;

        try {
            AppUtils.logError(TAG, "json mission_id=" + missionId);
            entity = new StringEntity(params.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // JsonHttpResponseHandler picks the JSONObject or the JSONArray callback by the shape of
        // the response body.
        client.post(FootPointBeaconService.this, AppPrefs.missionPlayUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                // Every answer clears the guard, so a refused report can be retried.
                requestPending = false;
                try {
                    // A true status is the only path here that clears the target. With a false
                    // status it is left as it was.
                    if (response.getBoolean("status")) {
                        // The mission log is one string of entries, each a text followed by ';',
                        // the Unix time in seconds and ':'. New entries are appended to the stored
                        // string.
                        String logData = AppPrefs.getMissionLog(FootPointBeaconService.this);
                        if (logData == null) {
                            logData = "";
                        }

                        // A missing message, new_redeems or new_coupons key throws JSONException,
                        // so there is no log write, target reset or activity start. The guard has
                        // already been cleared.
                        response.getString("message");
                        // total counts new redeems, new coupons and unlocked normal missions;
                        // qanda missions are passed on but not counted. Example: 1 redeem, 2
                        // coupons and no kid missions give total 3, so the log is saved.
                        int total = 0;
                        JSONArray new_redeems = response.getJSONArray("new_redeems");
                        total += new_redeems.length();
                        for (int i = 0; i < new_redeems.length(); i++) {
                            new_redeems.getJSONObject(i).getString("id");
                            new_redeems.getJSONObject(i).getString("name");
                            logData += "取得" + new_redeems.length() + "個權限;" + System.currentTimeMillis() / 1000 + ":";
                        }

                        int new_coupons = response.getInt("new_coupons");
                        total += new_coupons;
                        if (new_coupons > 0) {
                            logData += "取得" + new_coupons + "個優惠券;" + System.currentTimeMillis() / 1000 + ":";
                        }

                        requestPending = false;
                        // Clearing the target stops this beacon from matching again until a new
                        // type 99 or type 1 message arrives.
                        targetMajor = 0;
                        targetMinor = 0;

                        Intent i = new Intent(FootPointBeaconService.this, StarActivity.class);
                        // NEW_TASK is needed because the activity is started from a service
                        // context, which has no task of its own.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("gold", goldCoins);
                        i.putExtra("silver", silverCoins);

                        // new_kid_missions is optional, but when it is present, both the normal
                        // and the qanda arrays must be there.
                        if (response.has("new_kid_missions")) {
                            JSONObject new_kid_missions = response.getJSONObject("new_kid_missions");
                            JSONArray normal = new_kid_missions.getJSONArray("normal");
                            JSONArray qanda = new_kid_missions.getJSONArray("qanda");

                            String[] missions1 = new String[normal.length()];
                            for (int i1 = 0; i1 < normal.length(); i1++) {
                                missions1[i1] = normal.getString(i1);
                            }
                            String[] missions2 = new String[qanda.length()];
                            for (int i2 = 0; i2 < qanda.length(); i2++) {
                                missions2[i2] = qanda.getString(i2);
                            }

                            i.putExtra("normal", missions1);
                            i.putExtra("qanda", missions2);

                            total += missions1.length;
                            if (missions1.length > 0) {
                                logData += "解鎖" + missions1.length + "個任務;" + System.currentTimeMillis() / 1000 + ":";
                            }
                        }

                        // The log and the notification-read flag, stored as the string "true", are
                        // written only when total is above 0. A reply with no rewards still sends
                        // both broadcasts and starts StarActivity.
                        if (total > 0) {
                            AppPrefs.setMissionLog(FootPointBeaconService.this, logData);
                            AppPrefs.setNotificationReadFlag(FootPointBeaconService.this, String.valueOf(true));
                        }
                        sendChannelListUpdate();
                        sendBrandNameFinish();
                        startActivity(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // A failed request clears the guard, so the next ranging cycle that still matches
                // sends the report again.
                requestPending = false;
                if (response != null) {
                    try {
                        response.getBoolean("status");
                        getString(R.string.message_title);
                        response.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            //伺服器回傳的資料為 JSONArray 時會呼叫到這個 method
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array reply is not treated as success: only the guard is cleared, and the
                // target stays set.
                AppUtils.logError(TAG, "timeline=" + response.toString());
                requestPending = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());
                requestPending = false;
            }
        });

    }


    /**
     * 註冊 beacon info 與藍牙狀態的 Receiver
     *
     */
    private void registerReceivers() {
        // BeaconInfo goes through LocalBroadcastManager, so only this app's broadcasts reach that
        // receiver. The Bluetooth state change is a system broadcast and needs a context
        // registration.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter beaconInfoFilter = new IntentFilter();
        beaconInfoFilter.addAction("android.intent.action.BeaconInfo");
        localBroadcastManager.registerReceiver(beaconInfoReceiver, beaconInfoFilter);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    private BroadcastReceiver beaconInfoReceiver = new BroadcastReceiver() {//取得廣播時的處理
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras missing here default to 0. major and minor are turned into strings because
            // the beacon list stores them as strings.
            if (intent.getAction().equals("android.intent.action.BeaconInfo")) {
                intent.getBooleanExtra("DetectBeacon", false);
                intent.getStringExtra("proximityUuid");

                int major = intent.getIntExtra("major", 0);
                int minor = intent.getIntExtra("minor", 0);
                double distance = intent.getDoubleExtra("distance", 0);
                intent.getLongExtra("batteryLevel", 0);

                handleBeaconProximity(String.valueOf(major), String.valueOf(minor), distance);
            }
        }
    };

    /**
     *  fetch beacon list
     */
    private void fetchBeaconList() {
        // Posts the token and the cache time of the stored list. When the reply sets needRefresh,
        // its beaconList is saved to preferences; otherwise the stored copy is parsed instead.
        AppUtils.logError("servicegetBeaconListOKHTTP", "getBeaconListOKHTTP()");
        //OkHttpClient 和 WebServer 連線, 抓取 Beacon 列表
        String url = AppPrefs.beaconMessageListUrl;
        OkHttpClient client = new OkHttpClient();
        String cacheTime = AppPrefs.getBeaconListCacheTime(this);
        String beaconListStr = AppPrefs.getBeaconList(this);
        AppUtils.logError("servicebeaconListStr", "beaconListStr" + beaconListStr);
        // If either the cache time or the stored list is missing, cachetime 0 is sent instead of
        // the stored value.
        if (cacheTime == null || beaconListStr == null) {
            cacheTime = "0";
        }

        RequestBody formBody = new FormBody.Builder()
                .add("user_access_token", AppPrefs.getToken(this))
                .add("cachetime", cacheTime)
                .build();

        Request clientRequest = new Request.Builder()
                .post(formBody)
                .url(url)
                .build();

        Call call = client.newCall(clientRequest);
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread. A failure is
        // ignored and leaves beaconList empty for this service's lifetime, since the fetch runs
        // only from onCreate.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) {
                AppUtils.logError(TAG, "okhttp");
                try {
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    //json是後台服務JSON回來的

                    AppUtils.logError("servicejson", "json" + json);
                    // getString turns a JSON boolean into its text, and Boolean.valueOf accepts
                    // only "true" in any letter case, so status and needRefresh work whether they
                    // are sent as booleans or as strings.
                    if (Boolean.valueOf(json.getString("status"))) {
                        AppPrefs.setBeaconListCacheTime(FootPointBeaconService.this, String.valueOf(json.getString("cachetime")));

                        JSONArray mBeaconList;
                        if (Boolean.valueOf(json.getString("needRefresh"))) {
                            mBeaconList = json.getJSONArray("beaconList");
                            AppUtils.logError(TAG, "mBeaconList=" + mBeaconList);
                            AppPrefs.setBeaconList(FootPointBeaconService.this, mBeaconList.toString());
                        } else {
                            mBeaconList = new JSONArray(AppPrefs.getBeaconList(FootPointBeaconService.this));
                        }

                        AppUtils.logError(TAG, "beaconList=" + mBeaconList);
                        // Entries are appended and never cleared. Each gets three cooldown
                        // timestamps starting at "0", one per band, which handleBeaconProximity
                        // reads and updates.
                        for (int i = 0; i < mBeaconList.length(); i++) {
                            JSONObject beaconItem = mBeaconList.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", beaconItem.getString("beacon_id"));
                            map.put("uuid", beaconItem.getString("uuid"));
                            map.put("major", beaconItem.getString("major"));
                            map.put("minor", beaconItem.getString("minor"));
                            // messages keeps the texts for each band as JSON text, which is parsed
                            // again on each matching sighting.
                            map.put("messages", beaconItem.getJSONObject("messages").toString());
                            map.put("i_timestamp", "0");
                            map.put("n_timestamp", "0");
                            map.put("f_timestamp", "0");
                            beaconList.add(map);
                        }
                    } else {
                        AppUtils.logError(TAG, "!onResponse");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logError("service", e.toString());
                }

            }
        });
    }

    /**
     * handleBeaconProximity
     */
    private void handleBeaconProximity(String major, String minor, double distance) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
        // Called for every BeaconInfo broadcast. The whole list is walked, so entries sharing a
        // major and minor are each handled with their own cooldowns.
        if (beaconList.size() > 0) {
            for (int i = 0; i < beaconList.size(); i++) {
                boolean major_match = beaconList.get(i).get("major").toString().equals(major);
                boolean minor_match = beaconList.get(i).get("minor").toString().equals(minor);

                if (major_match && minor_match) {
                    AppUtils.logError(TAG, "BEACON MATCHES");
                    AppUtils.logError(TAG, "message=" + beaconList.get(i).get("messages"));

                    try {
                        JSONObject messages = new JSONObject(beaconList.get(i).get("messages"));
                        // Only the band returned for this distance is handled, and only if
                        // messages has a text for that band.
                        final String rangeCategory = AppUtils.toRangeCode(distance);

                        if (messages.has("F") && rangeCategory.equals("F")) {
                            AppUtils.logDebug(TAG, "message F=" + messages.getString("F"));
                            // Example: f_timestamp starts at "0", so the first F sighting always
                            // shows. A second one 30 minutes later is skipped, and one after 61
                            // minutes shows again.
                            Long decisionTime = Long.valueOf(beaconList.get(i).get("f_timestamp"));

                            // 同一個 beacon 一小時內只提示一次
                            if (System.currentTimeMillis() > decisionTime + 3600000L) {
                                // The timestamp is stored before the message is shown, so the
                                // cooldown counts from this sighting.
                                beaconList.get(i).put("f_timestamp", Long.toString(System.currentTimeMillis()));
                                // If the app is hidden, a notification is posted. If it is visible
                                // while the service runs, a dialog opens on
                                // MainActivity.currentActivity. The last notification branch is
                                // reached only when the app is visible and serviceRunning is
                                // false.
                                if (!BeaconApplication.isActivityVisible()) {
                                    showNotification(messages.getString("F"), notificationId);
                                } else if (serviceRunning) {
                                    AppPrefs.showDialog(MainActivity.currentActivity, getString(R.string.message_title), messages.getString("F"), getString(R.string.dialog_ok), null, null, null);
                                }
                                else {
                                    showNotification(messages.getString("F"), notificationId);
                                }
                            } else {
                                AppUtils.logError(TAG, "major, minor cold down =" + major + " " + minor);
                            }
                        } else if (messages.has("N") && rangeCategory.equals("N")) {
                            AppUtils.logDebug(TAG, "message N=" + messages.getString("N"));
                            Long decisionTime = Long.valueOf(beaconList.get(i).get("n_timestamp"));
                            if (System.currentTimeMillis() > decisionTime + 3600000L) {
                                beaconList.get(i).put("n_timestamp", Long.toString(System.currentTimeMillis()));

                                if (!BeaconApplication.isActivityVisible()) {
                                    showNotification(messages.getString("N"), notificationId);
                                } else if (serviceRunning) {
                                    AppPrefs.showDialog(MainActivity.currentActivity, getString(R.string.message_title), messages.getString("N"), getString(R.string.dialog_ok), null, null, null);
                                }
                                else {
                                    showNotification(messages.getString("N"), notificationId);
                                }

                            } else {
                                AppUtils.logError(TAG, "major, minor cold down =" + major + " " + minor);
                            }
                        } else if (messages.has("I") && rangeCategory.equals("I")) {
                            Long decisionTime = Long.valueOf(beaconList.get(i).get("i_timestamp"));

                            if (System.currentTimeMillis() > decisionTime + 3600000L) {
                                beaconList.get(i).put("i_timestamp", Long.toString(System.currentTimeMillis()));
                                if (!BeaconApplication.isActivityVisible()) {
                                    showNotification(messages.getString("I"), notificationId);
                                }  else if (serviceRunning) {
                                    AppPrefs.showDialog(MainActivity.currentActivity, getString(R.string.message_title), messages.getString("I"), getString(R.string.dialog_ok), null, null, null);
                                }
                                else {
                                    showNotification(messages.getString("I"), notificationId);
                                }
                            } else {
                                AppUtils.logError(TAG, "major, minor cold down =" + major + " " + minor);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * showNotification
     */
    private void showNotification(String msg, int id) {
        // Callers pass the current notificationId, so the posted id is that value plus one: ids 1,
        // 2, 3 and so on for successive calls.
        notificationId = id;
        notificationId++;
        AppUtils.logError(TAG, "sendNotification");
        int notificationIcon;
        // From API 21 a separate drawable is used as the small icon; older versions use the
        // launcher mipmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationIcon = R.drawable.ad_icon;
        } else {
            notificationIcon = R.mipmap.ic_launcher;
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle("FootPoint")
                        .setContentText(msg)
                        .setSmallIcon(notificationIcon)
                        .setAutoCancel(true);

        // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
        long[] pattern = { 1000, 1000 };
        mBuilder.setVibrate(pattern);
        // Creates an explicit intent for an Activity in your app

        Intent resultIntent = new Intent(this, MainActivity.class);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addNextIntent(resultIntent);

        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place, and each of them opens MainActivity.
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     *
     * bluetoothStateReceiver.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // state 為 int

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only the final off and on states act. The turning states, and a missing extra read
            // as ERROR, fall through the switch.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (beaconManager != null) {
                            try {
                                // When Bluetooth goes off, ranging stops for a region with this id
                                // and no identifier filter. Null identifiers match any beacon.
                                beaconManager.stopRangingBeaconsInRegion(new Region("com.example.backgroundRegion", null, null, null));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        try {
                            // When Bluetooth comes on, ranging starts for that same unfiltered
                            // region. Its results reach beaconHandler through the same
                            // RangeNotifier.
                            beaconManager.startRangingBeaconsInRegion(new Region("com.example.backgroundRegion", null, null, null));
                        } catch (RemoteException e) {
                            AppUtils.logDebug(TAG, "1meters away.");
                        }
                        break;
                }
            }
        }
    };
}
