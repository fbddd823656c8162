/*
 * Shows the user's own invite code as text and as a QR image, and offers ways to share it (the
 * Facebook share dialog, a fixed chat app reached through ACTION_SEND, or the clipboard) or to
 * redeem someone else's code by typing it or scanning a QR code. The code is read from AppPrefs in
 * onCreate, and the serialText content then feeds the QR generator, both share texts and the
 * clipboard copy. A scan returns through onActivityResult, which hands the scanned contents to
 * sendAffiliateCode. That method posts them as JSON with the stored user token and shows the
 * server's message on success. onActivityResult also forwards every result to the Facebook
 * CallbackManager, which is created at the very start of onCreate.
 */
package com.dornetix.footPoint.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.CallbackManager;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.QrCodeGenerator;
import com.dornetix.footPoint.ui.widget.LoadingDialog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendActivity extends BaseActivity {

    private static final String TAG = InviteFriendActivity.class.getSimpleName();

    private TextView serialText;

    private View inviteLayout;

    private View inputSerialButton;
    private View qrCodeButton;

    private View facebookButton;
    private View lineButton;

    private TextView copyButton;
    private ImageView qrCodeImage;

    private GestureFrameLayout gestureLayout;

    private Tracker tracker;

    /**
     * The share message is always prefix + invite code + suffix, so a code such as AB12 lands
     * between the brackets the prefix opens and the suffix closes; both the Facebook and chat
     * shares build it this way.
     */
    private static String SHARE_TEXT_PREFIX = "下載FootPoint APP，逛街就送購物金，不用消費，有逛就賺，安裝網址 " + "http://goo.gl/NaEC3i" + " 安裝後輸入我的" + "邀請碼 [ ";
    private static String SHARE_TEXT_SUFFIX = " ] ，還可獲得好友獎勵金喔！";

    /**
     * Created before anything else in onCreate, so it already exists whenever onActivityResult
     * forwards a result to it.
     */
    CallbackManager callbackManager;
    /**
     * Assigned only by the delayed check in onCreate, and only if a current token exists at that
     * moment; otherwise it stays null.
     */
    com.facebook.AccessToken accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        callbackManager = CallbackManager.Factory.create();

        // Facebook login status check
        Handler handler = new Handler();
        // Runs on this thread's looper 1000 ms later, so the check sees whatever token state
        // exists one second after the screen opens, not at creation time.
        handler.postDelayed(new Runnable() {

            public void run() {
                if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    // User is logged in
                    accessToken = com.facebook.AccessToken.getCurrentAccessToken();
                }
            }
        }, 1000);

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or each lookup returns null and
        // the listener setup fails.
        setContentView(R.layout.activity_invite_friend);

        tracker = ((BeaconApplication) getApplication()).getTracker();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        this.setupToolbar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFriendActivity.this.finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.friend_invite_friend));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);

        inputSerialButton = findViewById(R.id.input_serial_invite_friend);
        inputSerialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inputIntent = new Intent(InviteFriendActivity.this, InputFriendActivity.class);
                InviteFriendActivity.this.startActivity(inputIntent);
            }
        });

        qrCodeButton = findViewById(R.id.open_qrcode_invite_friend);
        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start a QR code scan using the custom capture activity
                com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(InviteFriendActivity.this);
                // The scan result does not come back here; it arrives in onActivityResult, where
                // parseActivityResult recognises it.
                integrator.setCaptureActivity(CustomScannerActivity.class);
                integrator.initiateScan();

            }
        });

        facebookButton = findViewById(R.id.facebook_invite_friend);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaFacebook();
            }
        });

        lineButton = findViewById(R.id.line_invite_friend);
        lineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The target activity is fixed by package and class, so no chooser appears. If
                // that app is not installed, the exception is caught and the tap does nothing.
                shareIntent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
                shareIntent.setType("text/plain");
                // serialText is read at tap time, so the message carries the code that was set
                // later in onCreate, not a value captured when the listener was attached.
                shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT_PREFIX + serialText.getText().toString() + SHARE_TEXT_SUFFIX);
                try {
                    InviteFriendActivity.this.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                }

            }
        });

        // Assigned after the listeners above that use it, which works because those listeners only
        // read it when tapped, after onCreate has finished.
        serialText = (TextView) findViewById(R.id.personal_serial_invite_friend);
        copyButton = (TextView) findViewById(R.id.copy_invite_friend);

        // 複製邀請碼
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = serialText.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text); // 建立文字類型的新的剪貼資料
                clipboard.setPrimaryClip(clip);

                ClipData cpData = clipboard.getPrimaryClip(); // 取出目前剪貼簿的資料
                // The toast echoes the copied text back to the user as confirmation; nothing
                // appears if the clipboard reports no items.
                if (cpData != null && cpData.getItemCount() > 0) {
                    // 取出剪貼簿存的資料，這裡是取出以純文字的方式儲存的資料。
                    String copyText = clip.getItemAt(0).coerceToText(InviteFriendActivity.this).toString();
                    Toast.makeText(getApplicationContext(), copyText, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The single place the code is loaded; the QR image, shares and copy all read it back from
        // this TextView.
        serialText.setText(AppPrefs.getAffiliateCode(this));

        qrCodeImage = (ImageView) findViewById(R.id.iv_qrcode_invite_friend);
        // The QR image encodes exactly the text shown, so scanning it on another device yields the
        // same invite code that sendAffiliateCode would receive there.
        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(this, qrCodeImage, serialText.getText().toString());
        qrCodeGenerator.generate();

        // Report the screen view to analytics
        tracker.setScreenName("Friend-Invite");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // Defaults to false when the launching intent lacks the extra. When true, the invite block
        // is made INVISIBLE, which hides it but keeps its space in the layout, unlike GONE.
        boolean isMoMInfo = this.getIntent().getBooleanExtra("isMoMInfo", false);

        inviteLayout = findViewById(R.id.ll1_invite_friend);

        if (isMoMInfo) {
            inviteLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Results reach the Facebook callback first, when the manager exists. After that, only
     * RESULT_OK results are examined for a scan, so a cancelled scan sends nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == RESULT_OK) {
            // Returns null when the request code is not the scanner's, so results from other
            // activities, such as the Facebook dialog, never trigger a server call.
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {// scanResult.a() nullpointer exception
                String scanContent = scanResult.getContents();
                String scanFormat = scanResult.getFormatName();

                AppUtils.logError(TAG, "scanContent = " + scanContent);
                AppUtils.logError(TAG, "scanFormat = " + scanFormat);

                sendAffiliateCode(scanContent);
                // send affiliate code to server
            }
        }
    }

    /**
     * The description and the quote carry the same invite text, while the content URL points at
     * the app's store listing, so recipients get both the install link and the code.
     */
    private void shareViaFacebook() {
        // Share a link with the invite text through the Facebook share dialog
        ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle("FootPoint").setContentDescription(SHARE_TEXT_PREFIX + serialText.getText().toString() + SHARE_TEXT_SUFFIX)
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.dornetix.footPoint")).setQuote(SHARE_TEXT_PREFIX + serialText.getText().toString() + SHARE_TEXT_SUFFIX).build();
        com.facebook.share.widget.ShareDialog.show(this, linkContent);
    }

    /**
     * Builds a body of the form {"user_access_token": stored token, "affiliate_code": scanned
     * text} and posts it asynchronously. A loading dialog covers the screen until one of the four
     * response callbacks closes it.
     */
    private void sendAffiliateCode(String affiliateCode) {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

        JSONObject jsonParams = new JSONObject();

        try {
            // If put throws, the exception is only printed and the request still goes out with
            // whatever keys were added.
            jsonParams.put("user_access_token", AppPrefs.getToken(this));
            jsonParams.put("affiliate_code", affiliateCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        StringEntity entity = null;

        try {
            AppUtils.logError(TAG, "affiliate_code=" + affiliateCode);
            entity = new StringEntity(jsonParams.toString());
            // The JSON content type is set both on the entity and again as the post argument, so
            // the server receives the body labelled as JSON.
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        // Every handler below dismisses this dialog, whether the response is an object or an array
        // and whether the call succeeds or fails.
        loadingDialog.show("");

        client.post(this, AppPrefs.userBeenInvitedUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                loadingDialog.dismiss("");

                try {
                    // A message dialog appears only when status is true. A false status shows
                    // nothing, and a missing status or message key throws JSONException, which is
                    // printed and also shows nothing.
                    if (response.getBoolean("status")) {
                        String message = response.getString("message");
                        AppPrefs.showDialog(InviteFriendActivity.this, "訊息", message, getString(R.string.dialog_ok), null, null, null);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array reply only gets logged and closes the dialog; the user sees no message.
                AppUtils.logError(TAG, "timeline=" + response.toString());
                loadingDialog.dismiss("");


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // The response may be null here, for example when the body was not JSON; the null
                // check below guards the status read.
                AppUtils.logError(TAG, "onFailure=" + response);
                loadingDialog.dismiss("");

                try {
                    if (response != null) {
                        // The status value is read but not used, so a failed request closes the
                        // dialog without telling the user anything.
                        response.getBoolean("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                // Like the object failure case, this only logs and closes the dialog.
                AppUtils.logError(TAG, "onFailure Arrary=" + response.toString());
                loadingDialog.dismiss("");

            }
        });
    }

}
