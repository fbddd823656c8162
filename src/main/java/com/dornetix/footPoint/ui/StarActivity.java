/*
 * Shows a reward screen after a mission. The gold and silver counts from the extras count up from
 * zero, and a balloon animation plays on the main star. When that ends, three small stars fade and
 * drift sideways while the main star pulses in three scale steps. A sound effect plays on start,
 * and the stored access token is posted to the user-info endpoint to refresh point balances in
 * AppPrefs. Each overridden response callback then schedules the next step: three seconds later
 * the activity opens BrandNameSubActivity if Q&A mission ids were passed, and finishes either way.
 */
package com.dornetix.footPoint.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarActivity extends Activity implements Animation.AnimationListener {

    private static final String TAG = StarActivity.class.getSimpleName();

    ImageView starImage;
    ImageView star1Image;
    ImageView star2Image;
    ImageView star3Image;
    /**
     * Defaults to "1", but when extras exist without "mission_id", Bundle.getString returns null
     * and replaces the default.
     */
    String missionId = "1";
    /**
     * Both mission arrays start empty and are replaced only by non-empty extras, so
     * scheduleNextScreen can check length without a null test.
     */
    String normalMissions[] = new String[] {};
    String qandaMissions[] = new String[] {};

    /**
     * Only balloonAnimation is created and given this activity as listener, so onAnimationEnd runs
     * when the balloon effect finishes.
     */
    Animation balloonAnimation = null;
    Animation idleAnimation = null;
    Animation endAnimation = null;

    int tally = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_star);
        TextView goldStar = (TextView)findViewById(R.id.tv_gold_star);
        TextView silverStar = (TextView)findViewById(R.id.tv_silver_star);
        starImage = (ImageView)findViewById(R.id.iv_star_star);
        star1Image = (ImageView)findViewById(R.id.iv_star1_star);
        star2Image = (ImageView)findViewById(R.id.iv_star2_star);
        star3Image = (ImageView)findViewById(R.id.iv_star3_star);

        Bundle bundle = getIntent().getExtras();
        int gold = 0;
        int silver = 0;
        if (bundle != null) {
            missionId = bundle.getString("mission_id");
            String normalList[] = bundle.getStringArray("normal");
            String qandaList[] = bundle.getStringArray("qanda");
            if (normalList != null && normalList.length > 0) {
                normalMissions = bundle.getStringArray("normal");
            }
            if (qandaList != null && qandaList.length > 0) {
                qandaMissions = bundle.getStringArray("qanda");
            }
            // Missing "gold" or "silver" extras read as 0, so that counter just shows "x0".
            gold = bundle.getInt("gold");
            animateStarCount(gold, goldStar);
            silver = bundle.getInt("silver");
            animateStarCount(silver, silverStar);
        }

        // Hardware layers let the alpha, translation and scale animations on these four images run
        // without redrawing their content each frame.
        starImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        star1Image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        star2Image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        star3Image.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        balloonAnimation = AnimationUtils.loadAnimation(this, R.anim.balloonscale);
        starImage.setAnimation(balloonAnimation);
        balloonAnimation.setAnimationListener(this);
        // This start is what leads to onAnimationEnd, which chains the star and pulse effects.
        balloonAnimation.start();

        playSound();

        // The next screen is scheduled only from this request's callbacks, so leaving this call
        // out would leave the activity open.
        fetchUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // The keyframes 0, 1, 1, 1, 0 are spread evenly over each star's progress: fade in over
        // the first quarter, stay opaque through the middle half, fade out in the last quarter.
        ObjectAnimator star1AlphaAnim = ObjectAnimator.ofFloat(star1Image, "alpha", 0, 1f, 1f, 1f, 0);
        ObjectAnimator star2AlphaAnim = ObjectAnimator.ofFloat(star2Image, "alpha", 0, 1f, 1f, 1f, 0);
        ObjectAnimator star3AlphaAnim = ObjectAnimator.ofFloat(star3Image, "alpha", 0, 1f, 1f, 1f, 0);

        // Translation is in pixels: the first and third stars move 100 left, the second 100 right,
        // over the same 1800 ms as the fades.
        ObjectAnimator star1TransAnim = ObjectAnimator.ofFloat(star1Image, "translationX", 0, -100);
        ObjectAnimator star2TransAnim = ObjectAnimator.ofFloat(star2Image, "translationX", 0, 100);
        ObjectAnimator star3TransAnim = ObjectAnimator.ofFloat(star3Image, "translationX", 0, -100);

        AnimatorSet starAnimatorSet = new AnimatorSet();
        starAnimatorSet.setDuration(1800);
        // All six animators start together, so the fades and sideways moves stay in step.
        starAnimatorSet.play(star1AlphaAnim)
            .with(star2AlphaAnim)
            .with(star3AlphaAnim)
            .with(star1TransAnim)
            .with(star2TransAnim)
            .with(star3TransAnim);
        starAnimatorSet.start();


        /** エフェクト用アニメーションオブジェクト */
        // スケール
        ObjectAnimator animX1 = ObjectAnimator.ofFloat(starImage, "scaleX", 0.75f, 0.96f);
        // Each axis uses its own animator with the same values, so the star scales evenly.
        ObjectAnimator animY1 = ObjectAnimator.ofFloat(starImage, "scaleY", 0.75f, 0.96f);

        ObjectAnimator animX2 = ObjectAnimator.ofFloat(starImage, "scaleX", 0.96f, 0.86f);
        ObjectAnimator animY2 = ObjectAnimator.ofFloat(starImage, "scaleY", 0.96f, 0.86f);

        ObjectAnimator animX3 = ObjectAnimator.ofFloat(starImage, "scaleX", 0.86f, 0.94f);
        ObjectAnimator animY3 = ObjectAnimator.ofFloat(starImage, "scaleY", 0.86f, 0.94f);

        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.play(animX1).with(animY1);
        // The after() links chain three steps. setDuration on the set gives each step 300 ms, so
        // the pulse runs 0.75 to 0.96, then to 0.86, then settles at 0.94, about 900 ms in all.
        scaleAnimatorSet.play(animX2).with(animY2).after(animX1);
        scaleAnimatorSet.play(animX3).with(animY3).after(animX2);
        scaleAnimatorSet.setDuration(300);
        scaleAnimatorSet.start();

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Counts tv up from 0 to count over one second, showing each step as "x" plus the value.
     */
    private void animateStarCount(int count, final TextView tv) {

        ValueAnimator va = new ValueAnimator();
        // The values are boxed Integers, so setObjectValues needs the custom evaluator below.
        va.setObjectValues(0, count);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                tv.setText("x"+animatedValue);
            }
        });

        va.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(
                    float fraction,
                    Integer startValue,
                    Integer endValue) {
                // Linear interpolation rounded to the nearest int. Example: count 7 at fraction
                // 0.5 gives 0 + 7 * 0.5 = 3.5, which rounds to 4, so the text reads "x4".
                int result = Math.round(
                        startValue + (endValue - startValue) * fraction);
                return result;
            }
        });

        va.setDuration(1000);
        va.start();
    }

    private void scheduleNextScreen() {

        // The three-second delay lets the star effects finish before the screen changes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a non-empty Q&A list leads on to BrandNameSubActivity, which receives the
                // mission id and both lists unchanged; otherwise the reward screen just closes.
                if (qandaMissions.length > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("mission_id", missionId);
                    intent.putExtra("normal", normalMissions);
                    intent.putExtra("qanda", qandaMissions);
                    intent.setClass(StarActivity.this, BrandNameSubActivity.class);
                    startActivity(intent);
                }
                // finish runs in both branches, so this screen never stays on the back stack.
                finish();
            }
        }, 3000);
    }

    /**
     * Plays the se9 raw sound once. On IOException nothing plays and the rest of onCreate
     * continues.
     */
    private void playSound() {

        MediaPlayer mediaPlayer = null;

        try {
            // rawリソースのファイルを取り出す。
            AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.se9);
            mediaPlayer = new MediaPlayer();
            // The raw resource sits inside the package file, so the offset and length from the
            // descriptor are needed to point the player at the right bytes.
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

            //音声のready
            mediaPlayer.prepare();

            //音声の再生
            mediaPlayer.start();

            //音声のリソースを解放する
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // リソースの解放
                    mp.release();
                }
            });
            //ループさせない用にする
            mediaPlayer.setLooping(false);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts {"user_access_token": token} as JSON to AppPrefs.userInfoUrl. A JSON object reply with
     * status true refreshes permission and point balances. Every overridden callback ends by
     * calling scheduleNextScreen, so the screen moves on whether the request succeeds or fails.
     */
    private void fetchUserInfo() {

        // Creating a new HTTP Client
        AsyncHttpClient client = new AsyncHttpClient();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_access_token", AppPrefs.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the entity cannot be built it stays null and is still handed to client.post.
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonParams.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonHttpResponseHandler userInfoHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                scheduleNextScreen();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray timeline) {
                scheduleNextScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    AppUtils.logError(TAG, "status=" + status);
                    if (status) {
                        JSONObject info = response.getJSONObject("info");
                        AppUtils.logError(TAG, "info=" + info.toString());

                        // Permission is saved before the user fields are read, so it is kept even
                        // if a later read throws.
                        AppPrefs.setPermission(StarActivity.this, AppPrefs.oneValue);

                        // Any absent or mistyped key here throws JSONException. The catch then
                        // skips the point writes, but scheduleNextScreen below still runs.
                        String userId = info.getString("id");
                        String cellphone = info.getString("cellphone");
                        boolean cellPhoneValidate = info.getBoolean("cellphone_valided");
                        String email = info.getString("email");
                        boolean emailValidate = info.getBoolean("email_valided");
                        boolean pwdValidate = info.getBoolean("hasSetPwd");
                        String nickName = info.getString("nick_name");
                        String firstName = info.getString("first_name");
                        String middleName = info.getString("middle_name");
                        String lastName = info.getString("last_name");
                        int birthDay = info.getInt("birthday");
                        String gender = info.getString("gender");
                        String fromUserId = info.getString("from_u_id");
                        Integer registerTime = new Integer(info.getInt("reg_time"));
                        Integer lastLogin = new Integer(info.getInt("last_login"));
                        String lastIp = info.getString("last_ip");
                        String affiliateCode = info.getString("affiliate_code");

                        int goldPoint = info.getInt("goldpoint");
                        int silvePoint = info.getInt("silverpoint");

                        // Expiring amounts are read from the expiregoldpoint and expiresilverpoint
                        // keys.
                        int expireGoldPoint = info.getInt("expiregoldpoint");
                        int expireSilverPoint = info.getInt("expiresilverpoint");

                        int donatedGold = info.getInt("donated_goldpoint");
                        int donatedSilver = info.getInt("donated_silverpoint");

                        String faceBookId = info.getString("fb_id");
                        int missionCount = info.getInt("mission_count");
                        int missionStars = info.getInt("mission_stars");
                        int giftCount = info.getInt("gift_count");
                        int giftStars = info.getInt("gift_stars");
                        int invitedCount = info.getInt("invited_count");
                        int invitedStars = info.getInt("invited_stars");

                        boolean isOur = info.getBoolean("isour");
                        String createdDate = AppUtils.formatDate(registerTime.longValue());

                        // Balances are stored as decimal strings, for example silverpoint 40
                        // becomes "40".
                        AppPrefs.setGoldPoint(StarActivity.this, String.format("%d", goldPoint));
                        AppPrefs.setSilverPoint(StarActivity.this, String.format("%d", silvePoint));
                        AppPrefs.setExpireGoldPoint(StarActivity.this, String.format("%d", expireGoldPoint));
                        AppPrefs.setExpireSilverPoint(StarActivity.this, String.format("%d", expireSilverPoint));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This call sits outside the try, so it runs after a parsing error as well as
                // after a false status.
                scheduleNextScreen();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                scheduleNextScreen();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Covers replies that are not parseable JSON, which still move the user on.
                scheduleNextScreen();
            }
        };
        client.post(this,
                AppPrefs.userInfoUrl,
                entity,
                "application/json",
                userInfoHandler);
    }

}
