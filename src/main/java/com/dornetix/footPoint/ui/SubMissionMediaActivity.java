/*
 * Plays a mission video in landscape and keeps the user on it through a thirty-second countdown,
 * after which the icon becomes a skip button that reports the mission as played. onCreate reads
 * the mission id and stream URL, logs an analytics screen view and restores the saved playback
 * position, then calls playVideo. playVideo wires the prepare, completion and error listeners and
 * sets a 30-second watchdog that finishes with result code 1 if the video never prepares. The
 * countdown starts only in onPrepared, and canSkip, set when it ends, gates both the skip icon and
 * the back key. submitMission posts a JSON body; on a true status it logs rewards, opens
 * StarActivity and shows a toast summary, and a false status in a failure response shows the
 * server message.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubMissionMediaActivity extends Activity {
    private static final String TAG = SubMissionMediaActivity.class.getSimpleName();
    /**
     * Static, so each new instance of this activity replaces the dialog made by the one before.
     */
    private static LoadingDialog loadingDialog;

    VideoView videoView;
    MediaController mediaController;
    ImageView closeImageView;
    TextView timerText;

    CountDownTimer countDownTimer;

    /**
     * Set only when the countdown finishes; it gates both the skip icon and the back key.
     */
    boolean canSkip = false;
    /**
     * Read by the watchdog in playVideo. onPrepared and onError both set it, so the watchdog does
     * not finish the screen after either has run.
     */
    boolean prepared = false;
    boolean playing = false;

    /**
     * Static, so it is shared by every instance and outlives this one. It holds milliseconds from
     * getCurrentPosition.
     */
    public static int stopPosition = 0;

    private int goldPoint;
    private int silverPoint;
    private String minorType;
    private String majorType;

    private String missionId = "1";
    /**
     * Default used only when the intent carries no extras.
     */
    String resourceUrl = "http://devimages.apple.com/iphone/samples/bipbop/gear1/prog_index.m3u8";

    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_media);
        
        // Locked to landscape here and again in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Obtain the shared Tracker instance.
        BeaconApplication application = (BeaconApplication) getApplication();
        // The tracker is shared through the application object.
        tracker = application.getTracker();


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            missionId = extras.getString("mission_id");
            resourceUrl = extras.getString("resource");
        }

        videoView = (VideoView) findViewById(R.id.vv_mediaplayer);
        closeImageView = (ImageView) findViewById(R.id.iv_mediaplayer);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canSkip) {
                    submitMission();
                    finish();
                }
            }
        });
        timerText = (TextView) findViewById(R.id.tv_timer_mediaplayer);

        //初始化Dialog
        loadingDialog = new LoadingDialog(this);
        loadingDialog.showLoading("");
        loadingDialog.setCancelable(true);

        tracker.setScreenName("Mission-Kid Mission Video");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Restores the position that onSaveInstanceState stored under "position".
        if (savedInstanceState != null) {
            stopPosition = savedInstanceState.getInt("position");
        }
        AppUtils.logError(TAG,"iStopPosition="+ stopPosition);

        playVideo();

        // Read after playVideo. These values are only used in submitMission, which cannot run
        // before the countdown ends.
        Intent intent = getIntent();
        goldPoint = intent.getIntExtra("goldpoint", 0);
        silverPoint = intent.getIntExtra("silverpoint", 0);
        minorType = intent.getStringExtra("minor");
        majorType = intent.getStringExtra("major");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logError(TAG, "onResume called");
    }

    @Override
    public void onPause() {
        AppUtils.logError(TAG, "onPause called");
        super.onPause();
        // The position is taken before pausing so the value matches the paused frame.
        stopPosition = videoView.getCurrentPosition(); //stopPosition is an int
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback when the activity is destroyed.
        videoView.stopPlayback();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Stops the countdown while the user is away, so it cannot finish and unlock skipping in
        // the background.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        stopPosition = videoView.getCurrentPosition(); //stopPosition is an int
        videoView.pause();
        // Stored in the bundle as well as the static field, so onCreate can read it back after
        // recreation.
        savedInstanceState.putInt("position", stopPosition);
    }


    @Override
    public void onBackPressed() {
        // The back key is swallowed until the countdown ends. Unlike the skip icon, leaving this
        // way submits nothing.
        if (canSkip) {
            finish();
        }
    }

    private void playVideo() {
        try {
            // Reset before the watchdog is set, so only a prepare or error from this call can
            // cancel its effect.
            prepared = false;
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            Uri video = Uri.parse(resourceUrl);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();
            videoView.setVisibility(View.VISIBLE);

            // The Handler is created on the main thread's looper. After 30000 ms it finishes the
            // screen with result code 1 with an empty intent, but only if neither onPrepared nor
            // onError has set prepared by then.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!prepared) {
                                Intent intent = new Intent();
                                setResult(1, intent);
                                finish();
                            }
                        }
                    }, 30000);
                }
            });


            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The loading dialog stays up until the stream is ready.
                    loadingDialog.hideLoading("");
                    prepared = true;
                    videoView.setFocusable(true);
                    // The countdown starts together with playback, so the 30 seconds count from
                    // when the video begins.
                    startCountdown();
                    videoView.start();
                    // The controller stays hidden while the video plays.
                    mediaController.setVisibility(View.INVISIBLE);
                    playing = true;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playing = false;
                }
            });


            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    //video沒有播放成功
                    prepared = true;

                    // Reports result code 1, the same as the watchdog, and finishes.
                    Intent intent = new Intent();
                    setResult(1, intent);

                    finish();
                    // Returning false lets the player also call the completion listener, which
                    // clears playing.
                    return false;
                }
            });
        } catch (Exception e) {
            // Any exception while setting up the player finishes the screen with no result set.
            finish();
        }
    }

    private void submitMission() {
        // loopj's handlers run on the looper of the thread that made the request, here the main
        // thread, so the toasts below are called directly.
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        JSONObject root = new JSONObject();
        try {
            // major and minor come from the intent and may be null.
            root.put("user_access_token", AppPrefs.getToken(this));
            root.put("mission_id", missionId);
            root.put("major", majorType);
            root.put("minor", minorType);
            String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String authcode = missionId + AppPrefs.getUserId(this) + todayDate + AppPrefs.apiKey;
            root.put("authcode", AppUtils.md5(authcode));

        } catch (JSONException e) {
            // A failure here is only logged; the request is still sent with whatever fields were
            // put before it.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringEntity se = null;
        try {
            AppUtils.logError(TAG, "json mission_id=" + missionId);
            // The body is the JSON object as text, sent as application/json.
            se = new StringEntity(root.toString());
            se.setContentType(new cz.msebera.android.httpclient.message.BasicHeader(
                    "Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this, AppPrefs.missionPlayUrl, se, "application/json",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {

                        AppUtils.logError(TAG, "response=" + response.toString());
                        // The video is paused if it is still playing when the response arrives,
                        // since the StarActivity screen comes next.
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        }

                        try {
                            boolean bStatus = response.getBoolean("status");

                            // A false status inside a successful response is ignored here; only
                            // the failure handler shows the server's message.
                            if (bStatus) {
                                //獲取取任務新權利
                                String strLogs = AppPrefs.getMissionLog(SubMissionMediaActivity.this);
                                if (strLogs == null)
                                    strLogs = "";


                                String message = response.getString("message");
                                int totalCount = 0;
                                //處理取得權利
                                JSONArray newRedeems = response.getJSONArray("new_redeems");
                                // Sums redeems, coupons and unlocked normal missions. The log and
                                // flag are saved only when the sum is above zero.
                                totalCount += newRedeems.length();
                                for (int i = 0; i < newRedeems.length(); i++) {
                                    String strId = newRedeems.getJSONObject(i).getString("id");
                                    String strName = newRedeems.getJSONObject(i).getString("name");
                                }
                                // Each log entry is text with the count, a semicolon, the time in
                                // Unix seconds and a colon. For example, 3 redeems at time T add
                                // an entry ending in "3…;T:".
                                if (newRedeems.length() > 0) {
                                    long timeStamp = System.currentTimeMillis() / 1000;
                                    strLogs += "取得" + newRedeems.length() + "個權限;" + timeStamp + ":";
                                    message += "\n取得" + newRedeems.length() + "個權限;";
                                }


                                //処理取得優惠券
                                final int newCoupons = response.getInt("new_coupons");
                                // new_coupons must be present as a number, or getInt throws and
                                // only the stack trace is printed.
                                totalCount += newCoupons;
                                if (newCoupons > 0) {
                                    long timeStamp = System.currentTimeMillis() / 1000;
                                    strLogs += "取得" + newCoupons + "個優惠券;" + timeStamp + ":";

                                    message += "\n取得" + newCoupons + "個優惠券;";
                                }


                                //切換星星特效元件
                                Intent starIntent = new Intent(SubMissionMediaActivity.this, StarActivity.class);

                                // StarActivity gets the star counts and, when present, the new
                                // mission lists.
                                starIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                //特效星星數量
                                starIntent.putExtra("gold", goldPoint);
                                starIntent.putExtra("silver", silverPoint);

                                //最後pass新任務
                                if (response.has("new_kid_missions")) {

                                    // Both normal and qanda must exist inside new_kid_missions.
                                    // Both go to StarActivity with the mission id, but only normal
                                    // counts toward totalCount and the log.
                                    JSONObject newMissions = response.getJSONObject("new_kid_missions");

                                    JSONArray normalArray = newMissions.getJSONArray("normal");
                                    JSONArray qandaArray = newMissions.getJSONArray("qanda");

                                    String[] normalString = new String[normalArray.length()];
                                    for (int i = 0; i < normalArray.length(); i++)
                                        normalString[i] = normalArray.getString(i);

                                    String[] qandaString = new String[qandaArray.length()];
                                    for (int i = 0; i < qandaArray.length(); i++)
                                        qandaString[i] = qandaArray.getString(i);

                                    starIntent.putExtra("mission_id", missionId);
                                    starIntent.putExtra("normal", normalString);
                                    starIntent.putExtra("qanda", qandaString);

                                    totalCount += normalString.length;

                                    //寫入任務log
                                    if (normalString.length > 0) {
                                        long timeStamp = System.currentTimeMillis() / 1000;
                                        strLogs += "解鎖" + normalString.length + "個任務;" + timeStamp + ":";

                                        message += "\n解鎖" + normalString.length + "個任務;";
                                    }
                                }

                                // For example, nothing earned leaves totalCount at 0, so the log
                                // and flag stay unchanged, while StarActivity and the toast still
                                // appear.
                                if (totalCount > 0) {
                                    // The flag is stored as the string "true".
                                    AppPrefs.setMissionLog(SubMissionMediaActivity.this, strLogs);
                                    AppPrefs.setNotificationReadFlag(SubMissionMediaActivity.this, String.valueOf(true));
                                }

                                startActivity(starIntent);
                                // Every semicolon is stripped from the toast, including those in
                                // the server's own message, while the stored log keeps them.
                                Toast.makeText(getApplicationContext(), message.replace(";", ""), Toast.LENGTH_LONG).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                                 JSONArray timeline) {

                        // A top-level JSON array in the response is only logged.
                        AppUtils.logError(TAG, "timeline=" + timeline.toString());

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                            Throwable throwable, JSONArray errorResponse) {
                        AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                            Throwable throwable, JSONObject errorResponse) {
                        // Logged before the null check, so a missing body is logged as "null".
                        AppUtils.logError(TAG, "onFailure=" + errorResponse);

                        // A failure can arrive without a JSON body, so the message is shown only
                        // when one was parsed.
                        // The skip button has finished this screen already, so the message is a toast.
                        if (errorResponse != null) {
                            try {
                                boolean bStatus = errorResponse.getBoolean("status");
                                String message = errorResponse.getString("message");
                                if (!bStatus) {
                                    //驗證失敗
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }

    private void startCountdown() {
        // The timer runs 30000 ms and ticks each second. Integer division truncates, so a tick
        // with 29990 ms left shows 29, and ticks under 1000 ms show 0.
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText("" + millisUntilFinished / 1000);
                if (millisUntilFinished < 1000) {
                    timerText.setText("0");
                }
            }

            @Override
            public void onFinish() {
                timerText.setVisibility(View.INVISIBLE);
                // The icon turns into the skip image and canSkip unlocks both the icon and the
                // back key.
                closeImageView.setImageResource(R.drawable.v2_icon_movie_skip);
                canSkip = true;
            }
        }.start();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape is requested again after every configuration change the activity handles
        // itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

}
