/*
 * Shows a mission image and keeps the user on it until a four-second countdown ends, then lets the
 * close icon report the mission as played. onCreate reads the mission id, image URL, star counts
 * and major/minor types from the intent, then loadImage draws the image and starts the countdown
 * once loading either completes or fails. When the countdown ends, onFinish sets canClose, which
 * both the close icon and the back key check. Tapping close calls submitMission, which posts a
 * form in the background. On a true status it writes reward entries to the mission log and opens
 * StarActivity; on a false status it shows the server message as a toast.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.LoadingDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubMissionImageActivity extends Activity {
    private static final String TAG = SubMissionImageActivity.class.getSimpleName();
    /**
     * Static, so each new instance of this activity replaces the dialog made by the one before.
     */
    private static LoadingDialog loadingDialog;

    ImageLoader imageLoader;
    ImageView imageView;
    ImageView closeImageView;
    TextView timerText;

    CountDownTimer countDownTimer;

    /**
     * Set only in the countdown's onFinish; until then the back key and the close icon do nothing.
     */
    boolean canClose = false;
    boolean imageLoaded = false;
    boolean completed = false;

    private int goldPoint;
    private int silverPoint;
    private String minorType;
    private String majorType;

    /**
     * Defaults for when the intent has no extras at all; if extras exist but lack a key, getString
     * returns null and that null replaces the default.
     */
    private String missionId = "1";
    String resourceUrl = "http://pic.bizhi360.com/bpic/20/120_8.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_image);

        // ImageLoader is a process-wide singleton, and init runs on every onCreate with a
        // configuration that names disk-cache files by the URL's hash code.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();
        imageLoader.init(config);

        imageView = (ImageView) findViewById(R.id.iv_image_submission_image);
        closeImageView = (ImageView) findViewById(R.id.iv_submission_image);
        closeImageView.setPadding(10, 10, 10, 10);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored before the countdown ends. After it, the mission is submitted
                // and the screen finishes at once, without waiting for the response.
                if (canClose) {
                    submitMission();
                    finish();
                }
            }
        });
        timerText = (TextView) findViewById(R.id.tv_timer_submission_image);

        //初始化Dialog
        loadingDialog = new LoadingDialog(this);
        // Shown before the image is requested.
        loadingDialog.showLoading("");
        loadingDialog.setCancelable(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            missionId = extras.getString("mission_id");
            resourceUrl = extras.getString("resource");
        }

        Intent intent = getIntent();
        // Missing star counts default to 0. They are only used as the gold and silver extras for
        // StarActivity.
        goldPoint = intent.getIntExtra("goldpoint", 0);
        silverPoint = intent.getIntExtra("silverpoint", 0);
        minorType = intent.getStringExtra("minor");
        majorType = intent.getStringExtra("major");

        // Runs last, so the URL read from the extras is the one loaded.
        loadImage();
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Stops the countdown while the user is away, so it cannot finish and unlock the screen in
        // the background.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the screen: the countdown cancelled on leaving starts again.
        if (countDownTimer != null && !canClose)
            countDownTimer.start();
    }

    @Override
    public void onBackPressed() {
        // The back key is swallowed until the countdown ends. Unlike the close icon, leaving this
        // way submits nothing.
        if (canClose) {
            finish();
        }
    }

    private void loadImage() {

        // Corners rounded with radius 20 and the image scaled exactly to the view. It is cached in
        // memory and on disk, with no placeholder while loading or for an empty URI.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading((Drawable) null)
                .showImageForEmptyUri(null)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();

        AppUtils.logError(TAG, "url=" + resourceUrl);

        // displayImage draws into the view. The separate loadImage call below only listens for the
        // outcome so it can start the countdown, and it goes through the same loader and caches.
        imageLoader.displayImage(resourceUrl, imageView, options);
        imageLoader.loadImage(resourceUrl, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                AppUtils.logError(TAG, "onLoadingComplete");
                // This and onLoadingFailed start the countdown. If neither runs,
                // canClose stays false and the screen cannot be left.
                startCountdown();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                // Without the image the countdown still runs, so the screen can be left.
                startCountdown();
            }
        });


        // Both calls above return before the image arrives, so the dialog is hidden right after
        // the requests are queued.
        loadingDialog.hideLoading("");
    }

    private void submitMission() {
        String url = AppPrefs.missionPlayUrl;
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Mission id, user id, today's date as yyyy-MM-dd in the device time zone, and the API key
        // are joined with no separators and then MD5-hashed below. For example, mission 7 and user
        // 42 give "742" followed by the date and the key.
        String authcode = missionId + AppPrefs.getUserId(this) + todayDate + AppPrefs.apiKey;

        // A new client is built for each submission.
        OkHttpClient client = new OkHttpClient();

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("user_access_token", AppPrefs.getToken(this))
                    .add("mission_id", missionId)
                    .add("major", majorType)
                    .add("minor", minorType)
                    .add("authcode", AppUtils.md5(authcode))
                    .build();


            Request request = new Request.Builder()
                    .addHeader("Content-Type","text/json; Charset=UTF-8")
                    .post(formBody)
                    .url(url)
                    .build();


            // enqueue returns at once and runs the callback on OkHttp's own thread, after the
            // close tap has already called finish.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is only logged; the user sees nothing and nothing is
                    // retried.
                    AppUtils.logError(TAG, "onFailure IOException=" + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {

                        String resultString = response.body().string();

                        AppUtils.logDebug(TAG, "response.body" + resultString);

                        JSONObject jsonObject = new JSONObject(resultString);

                        // status arrives as text. Boolean.valueOf gives true only for "true" in
                        // any letter case, so any other value takes the failure branch.
                        boolean bStatus = Boolean.valueOf(jsonObject.getString("status"));
                        // getString throws if message is absent, and the catch at the end then
                        // drops the whole response without a word.
                        String message = jsonObject.getString("message");

                        AppUtils.logError(TAG, "status=" + bStatus);

                        //獲取取任務新權利
                        if (bStatus) {
                            String strLogs = AppPrefs.getMissionLog(SubMissionImageActivity.this);
                            // No log stored yet is treated as an empty log that the new entries
                            // extend.
                            if (strLogs == null)
                                strLogs = "";

                            // Sums redeems, coupons and unlocked normal missions. The log and flag
                            // are saved only when the sum is above zero.
                            int totalCount = 0;
                            //處理取得權利
                            JSONArray newRedeems = jsonObject.getJSONArray("new_redeems");
                            totalCount += newRedeems.length();
                            for (int i = 0; i < newRedeems.length(); i++) {
                                String strId = newRedeems.getJSONObject(i).getString("id");
                                String strName = newRedeems.getJSONObject(i).getString("name");
                            }
                            // Each entry is text with the count, a semicolon, the time in Unix
                            // seconds and a colon. For example, 2 redeems at time T add an entry
                            // ending in "2…;T:", and one line is added to the message.
                            if (newRedeems.length() > 0) {
                                long timeStamp = System.currentTimeMillis() / 1000;
                                strLogs += "取得" + newRedeems.length() + "個權限;" + timeStamp + ":";
                                message += "\n取得" + newRedeems.length() + "個權限;";
                            }

                            //処理取得優惠券
                            final int newCoupons = jsonObject.getInt("new_coupons");
                            // new_coupons must be present as a number, or getInt throws and the
                            // response is dropped.
                            totalCount += newCoupons;
                            if (newCoupons > 0) {
                                long timeStamp = System.currentTimeMillis() / 1000;
                                strLogs += "取得" + newCoupons + "個優惠券;" + timeStamp + ":";
                                message += "\n取得" + newCoupons + "個優惠券;";
                            }

                            //切換星星特效元件
                            Intent intent = new Intent(SubMissionImageActivity.this, StarActivity.class);

                            // StarActivity gets the star counts and, when present, the new mission
                            // lists.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            //特效星星數量
                            intent.putExtra("gold", goldPoint);
                            intent.putExtra("silver", silverPoint);

                            //最後pass新任務
                            if (jsonObject.has("new_kid_missions")) {

                                // Both normal and qanda must exist inside new_kid_missions. Both
                                // go to StarActivity along with the mission id, but only normal
                                // counts toward totalCount and the log.
                                JSONObject newMissions = jsonObject.getJSONObject("new_kid_missions");

                                JSONArray normalArray = newMissions.getJSONArray("normal");
                                JSONArray qandaArray = newMissions.getJSONArray("qanda");

                                String[] normalString = new String[normalArray.length()];
                                for (int i = 0; i < normalArray.length(); i++)
                                    normalString[i] = normalArray.getString(i);

                                String[] qandaString = new String[qandaArray.length()];
                                for (int i = 0; i < qandaArray.length(); i++)
                                    qandaString[i] = qandaArray.getString(i);

                                intent.putExtra("mission_id", missionId);
                                intent.putExtra("normal", normalString);
                                intent.putExtra("qanda", qandaString);

                                totalCount += normalString.length;

                                //寫入任務log
                                if (normalString.length > 0) {
                                    long timeStamp = System.currentTimeMillis() / 1000;
                                    strLogs += "解鎖" + normalString.length + "個任務;" + timeStamp + ":";
                                    message += "\n解鎖" + normalString.length + "個任務;";
                                }
                            }

                            // For example, 0 redeems, 0 coupons and 0 normal missions leave
                            // totalCount at 0. The log and flag are then left untouched, but
                            // StarActivity still opens.
                            if (totalCount > 0) {
                                AppPrefs.setMissionLog(SubMissionImageActivity.this, strLogs);
                                // The flag is stored as the string "true".
                                AppPrefs.setNotificationReadFlag(SubMissionImageActivity.this, String.valueOf(true));
                            }


                            startActivity(intent);
                        } else {
                            if (!bStatus) {
                                final String dialogMessage = message;
                                // The message and finish must run on the UI thread, because this
                                // callback runs on OkHttp's thread.
                                // The close icon has finished this screen already, so the message is a toast.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), dialogMessage, Toast.LENGTH_LONG).show();

                                        finish();
                                    }
                                });

                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception ignore) {
        }

    }

    private void startCountdown() {
        // The timer runs 4000 ms and ticks each second. Integer division truncates, so a tick with
        // 3990 ms left shows 3, and ticks under 1000 ms show 0.
        countDownTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText("" + millisUntilFinished / 1000);
                if (millisUntilFinished < 1000) {
                    timerText.setText("0");
                }
            }

            @Override
            public void onFinish() {
                // Hides the digits, swaps the icon to the close image and unlocks both exits.
                timerText.setVisibility(View.INVISIBLE);
                closeImageView.setImageResource(R.drawable.v2_icon_movie_x);
                canClose = true;
                closeImageView.setClickable(true);
            }
        }.start();
    }
}
