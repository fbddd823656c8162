/*
 * Runs the Facebook sign-in screen and turns a Facebook session into a server login. A successful
 * Facebook login, or an existing token when the button is pressed, leads to a Graph "me" request
 * whose profile fields fill the shared userInfo object. That object is saved, and
 * sendFacebookLogin posts the Facebook token with device details and the last known location to
 * the login endpoint. On success it stores the returned user token and calls fetchUserInfo, which
 * saves the account figures to AppPrefs and then opens MainActivity. The location callback, the
 * Facebook callbacks and the HTTP handlers all run asynchronously and share state only through
 * this activity's fields.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.service.FPFirebaseInstanceIDService;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.util.LocationHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Static, so it is shared by every instance, and each onCreate replaces it; onActivityResult
     * and loginWithFacebook both rely on it existing before any login starts.
     */
    public static CallbackManager callbackManager;
    private static final String TAG = LoginActivity.class.getSimpleName();
    AccessTokenTracker accessTokenTracker;
    AccessToken accessToken;
    ImageLoader imageLoader;
    private int retryCount = 0;
    private ToggleButton privacySwitch;
    private Button facebookLoginButton;
    private LoadingDialog loadingDialog;
    /**
     * Filled field by field by either Graph profile callback, so a later fetch overwrites the keys
     * of an earlier one; every key is always written, with "" when Facebook omits the field.
     */
    private JSONObject userInfo = new JSONObject();
    /**
     * Sent as the user_location field; it keeps this starting value until the location callback
     * fires, so a login that finishes before a fix is known sends it unchanged.
     */
    private String userLocation = "0.0,0.0";
    /**
     * Passed to MainActivity as the first_login extra; onCreate sets it to true before any login
     * can complete.
     */
    private boolean firstLogin = false;
    /**
     * Defaults to true, so a launch intent with no extras starts the Facebook login at once.
     */
    private boolean autoLogin = true;

    /**
     * Creates the callback manager and reads any cached Facebook token before building the view,
     * starts the location request, and then either waits for the button or begins the login
     * straight away, depending on the launch extras.
     */
    protected void onCreate(final Bundle savedInstanceState) {

        // Must exist before loginWithFacebook registers its callback and before onActivityResult
        // forwards a result to it.
        callbackManager = CallbackManager.Factory.create();

        // The tracker only logs token changes; it does not update the accessToken field, which is
        // set here and in the login success callback.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                AppUtils.logError(TAG, "oldAccessToken=" + oldAccessToken);
                AppUtils.logError(TAG, "currentAccessToken=" + currentAccessToken);

            }
        };
        // May be null when no Facebook session is cached; the button handler uses that to choose
        // between a full login and a direct profile fetch.
        accessToken = AccessToken.getCurrentAccessToken();

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Android requires window features to be requested before setContentView, so this call has
        // to stay above the layout inflation below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);

        privacySwitch = (ToggleButton) findViewById(R.id.login_privacy_switch);

        privacySwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (privacySwitch.isChecked()) {


                }
            }
        });

        // Started early so the location has time to arrive before sendFacebookLogin reads
        // userLocation.
        requestLocation();


        facebookLoginButton = (Button) findViewById(R.id.facebook_login);

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The privacy switch gates both login paths; when it is off, the user only sees a
                // toast.
                if (privacySwitch.isChecked()) {

                    AppUtils.logError(TAG, "accessToken=" + accessToken);

                    // With a cached token the login dialog is skipped and the profile is fetched
                    // directly; otherwise the full Facebook login flow runs.
                    if (accessToken != null) {
                        fetchFacebookProfile();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("first_login", true);
                        loginWithFacebook();
                    }

                } else {

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.login_data_privacy),
                            Toast.LENGTH_SHORT).show();

                }

            }
        });

        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new WeakMemoryCache())
                .build();

        // The image loader singleton is configured with a weak-reference memory cache so that
        // cached bitmaps can be reclaimed under memory pressure.
        imageLoader.init(config);

        printKeyHash();

        // Checking the switch here means the button proceeds on the first tap unless the user
        // turns it off.
        privacySwitch.setChecked(true);

        firstLogin = true;


        // getBoolean returns false for a missing key, so extras that lack "auto" turn auto-login
        // off, while having no extras at all keeps the default of true.
        if (getIntent().getExtras() != null) {
            autoLogin = getIntent().getExtras().getBoolean("auto");
        }

        if (autoLogin) {
            loginWithFacebook();
        }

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

    /**
     * The Facebook login screen reports back through this activity result, and forwarding it to
     * the callback manager is what delivers onSuccess, onCancel or onError to the callback
     * registered in loginWithFacebook.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, responseCode, data);
        }
    }

    /**
     * Opens the Facebook login with birthday, email and public profile read permissions and
     * registers the callback that handles its outcome; the result arrives later via
     * onActivityResult.
     */
    private void loginWithFacebook() {

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_birthday", "email", "public_profile"));

        // Registered on the LoginManager singleton against the shared callbackManager, so each
        // call to this method registers the callback again.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Replaces any cached token so the Graph requests below and sendFacebookLogin use
                // the newly granted one.
                accessToken = loginResult.getAccessToken();

                GraphRequest request = GraphRequest.newMeRequest(accessToken,

                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object,
                                                    GraphResponse response) {

                                // A Graph error only logs, so the user stays on this screen with
                                // no server login attempted.
                                if (response.getError() != null) {
                                    AppUtils.logError(TAG, "ERROT=" + response.getError());

                                } else {
                                    AppUtils.logError(TAG, "Success and Result=" + object.toString());

                                    try {

                                        userInfo.put("accesstoken", accessToken.getToken());

                                        // Any gender other than "male", including "female", maps
                                        // to code "2"; an absent field is stored as an empty
                                        // string.
                                        if (object.has("gender")) {
                                            String gender = object.getString("gender");
                                            AppUtils.logError(TAG, "gender=" + gender);

                                            String gender_code = "2";
                                            if (gender.equals("male")) {
                                                gender_code = "1";
                                            } else {
                                                gender_code = "2";
                                            }

                                            userInfo.put("gender", gender_code);

                                        } else {
                                            userInfo.put("gender", "");
                                        }

                                        if (object.has("birthday")) {
                                            String birthday = object.getString("birthday");
                                            AppUtils.logError(TAG, "birthday=" + birthday);

                                            // Reorders a month/day/year value into year/month/day,
                                            // for example "07/15/1990" becomes "1990/07/15"; a
                                            // value with fewer than two slashes throws, the catch
                                            // below logs it, and the server login is skipped.
                                            String[] b = birthday.split("/");
                                            birthday = String.format("%s/%s/%s", b[2], b[0], b[1]);

                                            userInfo.put("birthday", birthday);

                                        } else {
                                            userInfo.put("birthday", "");
                                        }
                                        if (object.has("email")) {
                                            String email = object.getString("email");
                                            userInfo.put("email", email);
                                        } else {
                                            userInfo.put("email", "");
                                        }
                                        if (object.has("id")) {
                                            String id = object.getString("id");
                                            AppUtils.logError(TAG, "id=" + id);

                                            userInfo.put("id", id);

                                            // The profile picture address is built from the Graph
                                            // user id, and the large picture size is requested.
                                            String user_image = String.format("https://graph.facebook.com/%s/picture?type=large", id);

                                            userInfo.put("user_image", user_image);

                                        } else {
                                            userInfo.put("id", "");
                                            userInfo.put("user_image", "");
                                        }
                                        if (object.has("name")) {
                                            String name = object.getString("name");
                                            AppUtils.logError(TAG, "name=" + name);
                                            userInfo.put("name", name);
                                        } else {
                                            userInfo.put("name", "");
                                        }

                                        // The profile is saved before the server call, so it stays
                                        // stored even if the login request then fails.
                                        AppPrefs.setFacebookData(LoginActivity.this, userInfo.toString());

                                        sendFacebookLogin();


                                    } catch (Exception e) {
                                        // Any failure while reading the profile lands here and
                                        // stops the flow before sendFacebookLogin.
                                        Log.e(TAG, e.toString());
                                    }

                                }

                            }

                        });

                // Lists the profile fields to request; the callback above reads only some of them.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, birthday, email, gender, name, link");

                request.setParameters(parameters);

                // The friends and likes requests only log their responses; only the "me" request
                // feeds the login.
                GraphRequest request_friend = GraphRequest.newGraphPathRequest(
                        accessToken,
                        "me/friends",
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                AppUtils.logError("request_friend", response.toString());
                            }
                        });

                Bundle parameters2 = new Bundle();
                parameters2.putString("limit", "5000");
                request_friend.setParameters(parameters2);

                GraphRequest request_like = GraphRequest.newGraphPathRequest(
                        accessToken,
                        "me/likes",
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                AppUtils.logError("request_like", response.toString());
                            }
                        });


                // All three requests run as one asynchronous batch, and each callback fires on its
                // own when its response is parsed.
                GraphRequest.executeBatchAsync(request, request_friend, request_like);


            }

            @Override
            public void onCancel() {
                Log.d(TAG, "On cancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG, e.toString());
            }
        });


    }

    /**
     * Used when a token is already cached: it runs the same profile mapping as the login success
     * path, but also shows a toast when the Graph request fails, which covers a stored token that
     * is no longer accepted.
     */
    private void fetchFacebookProfile() {

        GraphRequest request = GraphRequest.newMeRequest(accessToken,

                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object,
                                            GraphResponse response) {

                        // An error here usually comes from the cached token, so the user is told,
                        // while userInfo and the server login are left untouched.
                        if (response.getError() != null) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.facebook_token_error),
                                    Toast.LENGTH_SHORT).show();
                            AppUtils.logError(TAG, "ERROT=" + response.getError());

                        } else {
                            AppUtils.logError(TAG, "Success and Result=" + object.toString());

                            try {

                                // Uses the field token read in onCreate, since this path does not
                                // go through the login callback.
                                userInfo.put("accesstoken", accessToken.getToken());

                                if (object.has("gender")) {
                                    String gender = object.getString("gender");
                                    AppUtils.logError(TAG, "gender=" + gender);

                                    String gender_code = "2";
                                    if (gender.equals("male")) {
                                        gender_code = "1";
                                    } else {
                                        gender_code = "2";
                                    }

                                    userInfo.put("gender", gender_code);

                                } else {
                                    userInfo.put("gender", "");
                                }
                                if (object.has("birthday")) {
                                    String birthday = object.getString("birthday");
                                    AppUtils.logError(TAG, "birthday=" + birthday);

                                    String[] b = birthday.split("/");
                                    // The same month/day/year to year/month/day reordering as the
                                    // login path, with the same catch-and-stop behaviour on an
                                    // unexpected format.
                                    birthday = String.format("%s/%s/%s", b[2], b[0], b[1]);

                                    userInfo.put("birthday", birthday);


                                } else {
                                    userInfo.put("birthday", "");
                                }
                                if (object.has("email")) {
                                    String email = object.getString("email");
                                    AppUtils.logError(TAG, "email=" + email);
                                    userInfo.put("email", email);
                                } else {
                                    userInfo.put("email", "");
                                }
                                if (object.has("id")) {
                                    String id = object.getString("id");
                                    AppUtils.logError(TAG, "id=" + id);

                                    userInfo.put("id", id);

                                    String user_image = String.format("https://graph.facebook.com/%s/picture?type=large", id);

                                    userInfo.put("user_image", user_image);


                                } else {
                                    userInfo.put("id", "");
                                    userInfo.put("user_image", "");
                                }
                                if (object.has("name")) {
                                    String name = object.getString("name");
                                    AppUtils.logError(TAG, "name=" + name);

                                    userInfo.put("name", name);
                                } else {
                                    userInfo.put("name", "");
                                }

                                AppPrefs.setFacebookData(LoginActivity.this, userInfo.toString());

                                sendFacebookLogin();


                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }

                        }

                    }

                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, birthday, email, gender, name, link");

        request.setParameters(parameters);

        // A single request run asynchronously, unlike the batch in the login path.
        request.executeAsync();

    }

    /**
     * Posts the Facebook token and device details as JSON to the login URL, and on a true status
     * stores the server-issued user token and chains into fetchUserInfo.
     */
    private void sendFacebookLogin() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Stays null if building the entity fails, in which case the post goes out without a body.
        StringEntity str_entity = null;

        JSONObject json = new JSONObject();

        try {
            // The Facebook token is persisted before the request, so it is saved whatever the
            // server answers.
            AppPrefs.setFacebookToken(LoginActivity.this, accessToken.getToken());

            json.put("fb_access_token", accessToken.getToken());
            json.put("platform", Build.BRAND + " " + Build.MODEL);
            json.put("platform_version", Build.VERSION.RELEASE);
            json.put("platform_type", "2");
            // Holds "latitude,longitude" from the location callback, or the value the field had
            // when this runs.
            json.put("user_location", userLocation);
            json.put("ad_id", "test");
            // Read from a static on the instance-ID service, so it holds whatever that service
            // last stored, which may still be unset at this point.
            json.put("platform_token", FPFirebaseInstanceIDService.token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            str_entity = new StringEntity(json.toString());
            str_entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Kept in a field so onDestroy can dismiss it if the activity goes away while the request
        // is running.
        loadingDialog = new LoadingDialog(LoginActivity.this);

        loadingDialog.show(
                ""
        );

        // JsonHttpResponseHandler parses the body and calls the JSONObject or JSONArray overload
        // to match the top-level JSON type; every overload dismisses the dialog.
        httpClient.post(LoginActivity.this,
                AppPrefs.fbLoginUrl, str_entity,
                "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The response carries the user access token, so only its status is logged
                        AppUtils.logError(TAG, "response status=" + response.optBoolean("status"));

                        loadingDialog.dismiss(
                                ""
                        );

                        try {

                            // A missing "status" key throws and goes to the catch below, so
                            // neither the token nor the user info step runs.
                            boolean status = response.getBoolean("status");

                            if (status) {

                                AppUtils.logError("LaunchActivity", "API_FB_LOGIN_NEW status=" + status);

                                // This server token, not the Facebook one, is what fetchUserInfo
                                // sends next.
                                final String tokenStr = response.getString("user_access_token");

                                AppPrefs.setToken(LoginActivity.this, tokenStr);

                                AppPrefs.recordLogin(LoginActivity.this);

                                // Called only after the token has been saved, because
                                // fetchUserInfo reads it back from AppPrefs.
                                fetchUserInfo();

                            } else {
                                AppUtils.logError("ffffffffff", "response=" + response.toString());
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                    // An array body is only logged; it never leads to the next step.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray timeline) {
                        AppUtils.logError(TAG, "timeline=" + timeline.toString());

                        loadingDialog.dismiss(
                                ""
                        );

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        AppUtils.logError(TAG, "errorResponse=" + errorResponse);

                        loadingDialog.dismiss(
                                ""
                        );

                        // The server's message is shown only when the error body is a JSON object
                        // whose status is false; a null body or a missing key shows nothing.
                        if (errorResponse != null) {
                            try {
                                if (!errorResponse.getBoolean("status")) {
                                    String message = errorResponse.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }


                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                        AppUtils.logError(TAG, "errorResponse2=" + errorResponse);

                        loadingDialog.dismiss(
                                ""
                        );

                    }
                }
        );


    }

    /**
     * Posts the stored user token to the user info URL, saves the returned account figures to
     * AppPrefs and then replaces this screen with MainActivity; a false status or any missing
     * field leaves the user here.
     */
    private void fetchUserInfo() {

        Resources res = getResources();

        AsyncHttpClient httpClient = new AsyncHttpClient();

        StringEntity str_entity = null;

        JSONObject json = new JSONObject();

        try {
            AppUtils.logError("LaunchActivity", "access token set=" + (AppPrefs.getToken(LoginActivity.this) != null));
            // Reads the token that sendFacebookLogin saved just before calling this method.
            json.put("user_access_token", AppPrefs.getToken(LoginActivity.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AppUtils.logError(TAG, "json keys=" + json.names());
            str_entity = new StringEntity(json.toString());
            str_entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A local dialog that the response handlers dismiss.
        final LoadingDialog dialog = new LoadingDialog(LoginActivity.this);


        httpClient.post(LoginActivity.this,
                AppPrefs.userInfoUrl, str_entity,
                "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        AppUtils.logError("LaunchActivity", "Login response=" + response.toString());

                        dialog.dismiss();

                        try {

                            // Each getX call below throws on a missing or mistyped key, which
                            // sends control to the catch and skips navigation.
                            boolean status = response.getBoolean("status");
                            AppUtils.logError(TAG, "status=" + status);


                            if (status) {


                                // Every field is read before any AppPrefs write, so a missing key
                                // aborts the step before anything is stored.
                                JSONObject info = response.getJSONObject("info");

                                AppUtils.logError(TAG, "info=" + info.toString());

                                String id = info.getString("id");

                                String cellphone = info.getString("cellphone");

                                boolean cellphone_verify = info.getBoolean("cellphone_valided");


                                String email = info.getString("email");

                                boolean email_verify = info.getBoolean("email_valided");


                                boolean hasSetPwd = info.getBoolean("hasSetPwd");


                                String first_name = info.getString("first_name");

                                String middle_name = info.getString("middle_name");

                                String last_name = info.getString("last_name");


                                int birthday = info.getInt("birthday");

                                String gender = info.getString("gender");

                                String from_u_id = info.getString("from_u_id");

                                Integer reg_time = info.getInt("reg_time");

                                Integer last_login = info.getInt("last_login");

                                String last_ip = info.getString("last_ip");

                                String affiliate_code = info.getString("affiliate_code");


                                int gold_point = info.getInt("goldpoint");

                                int silver_point = info.getInt("silverpoint");


                                int gold_expire = info.getInt("expire_goldpoint");


                                String nick_name = info.getString("nick_name");

                                int silver_expire = info.getInt("expire_silverpoint");

                                int gold_donate = info.getInt("donated_goldpoint");

                                int silver_donate = info.getInt("donated_silverpoint");

                                String fb_id = info.getString("fb_id");


                                int mission_count = info.getInt("mission_count");

                                int mission_star = info.getInt("mission_stars");


                                int gift_count = info.getInt("gift_count");

                                int gift_star = info.getInt("gift_stars");


                                int invited_count = info.getInt("invited_count");

                                int invite_star = info.getInt("invited_stars");


                                boolean isour = info.getBoolean("isour");


                                // The registration time is an integer from the server and is
                                // passed to AppUtils.formatDate as a long for the stored creation
                                // date.
                                String accountCreatedDate = AppUtils.formatDate(reg_time.longValue());

                                AppPrefs.setUserId(LoginActivity.this, id);
                                AppPrefs.setAffiliateCode(LoginActivity.this, affiliate_code);
                                // Counts are stored as decimal strings, for example a gold point
                                // value of 120 is stored as "120".
                                AppPrefs.setGoldPoint(LoginActivity.this, String.format("%d", gold_point));
                                AppPrefs.setSilverPoint(LoginActivity.this, String.format("%d", silver_point));
                                AppPrefs.setExpireGoldPoint(LoginActivity.this, String.format("%d", gold_expire));
                                AppPrefs.setExpireSilverPoint(LoginActivity.this, String.format("%d", silver_expire));
                                AppPrefs.setDonatedGoldPoint(LoginActivity.this, String.format("%d", gold_donate));
                                AppPrefs.setDonatedSilverPoint(LoginActivity.this, String.format("%d", silver_donate));
                                AppPrefs.setMissionCount(LoginActivity.this, String.format("%d", mission_count));
                                AppPrefs.setMissionStar(LoginActivity.this, String.format("%d", mission_star));
                                AppPrefs.setGiftCount(LoginActivity.this, String.format("%d", gift_count));
                                AppPrefs.setGiftStar(LoginActivity.this, String.format("%d", gift_star));
                                AppPrefs.setInvitedCount(LoginActivity.this, String.format("%d", invited_count));
                                AppPrefs.setInvitedStar(LoginActivity.this, String.format("%d", invite_star));
                                AppPrefs.setCreated(LoginActivity.this, accountCreatedDate);
                                AppPrefs.setNickname(LoginActivity.this, nick_name);
                                AppPrefs.setFirstName(LoginActivity.this, first_name);
                                AppPrefs.setLastName(LoginActivity.this, last_name);


                                AppUtils.logError(LoginActivity.class.getSimpleName(), "nick_name,first_name,last_name=" + AppPrefs.getNickname(LoginActivity.this) + "," + AppPrefs.getFirstName(LoginActivity.this) + "," + AppPrefs.getLastName(LoginActivity.this));

                                String nextActivity = "MainActivity";

                                AppUtils.logError("LaunchActivity", nextActivity);

                                // These two values are reset on every successful login, so a
                                // permission flag or cache time from an earlier session does not
                                // carry over.
                                AppPrefs.setPermission(LoginActivity.this, AppPrefs.oneValue);

                                AppPrefs.setCacheTime(LoginActivity.this, String.valueOf(0));

                                // The full info object goes to MainActivity as a JSON string,
                                // along with the firstLogin flag.
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.putExtra("user_info", info.toString());
                                intent.putExtra("first_login", firstLogin);

                                LoginActivity.this.startActivity(intent);
                                // Finishing removes the login screen from the back stack, so
                                // pressing back in MainActivity does not return here.
                                LoginActivity.this.finish();

                            } else {
                                AppUtils.logError("userinfo Login", "response=" + response.toString());
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray timeline) {
                        AppUtils.logError(TAG, "timeline=" + timeline.toString());

                        dialog.dismiss(
                                ""
                        );

                    }

                    // Failures only close the dialog and leave the user on the login screen
                    // without any message.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                        dialog.dismiss(
                                ""
                        );
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                        dialog.dismiss(
                                ""
                        );
                    }
                }
        );

    }

    /**
     * Looks up this package's signing certificates and runs each one through a new SHA digest; a
     * missing package or algorithm is silently ignored.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.dornetix.footPoint",
                    PackageManager.GET_SIGNATURES);
            // On the API level this flag targets, the signatures array holds one entry per signing
            // certificate.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Asks LocationHelper for one location and stores it in userLocation as "latitude,longitude"
     * for sendFacebookLogin to send.
     */
    private void requestLocation() {

        LocationHelper.LocationCallback myLocation = new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(Location location) {

                if (location != null) {
                    Double longitude = location.getLongitude();
                    Double latitude = location.getLatitude();
                    AppUtils.logError(TAG, "longitude=" + longitude);
                    AppUtils.logError(TAG, "latitude=" + latitude);

                    // For example, a latitude of 25.03 and a longitude of 121.56 give
                    // "25.03,121.56".
                    userLocation = latitude + "," + longitude;

                } else {
                    // A null location leaves a fallback string in place of coordinates.
                    userLocation = "0.0,0.0!";
                }

            }
        };


        LocationHelper helper = new LocationHelper();
        helper.requestLocation(LoginActivity.this, myLocation);

    }

    /**
     * Dismisses the login request's dialog if it is still showing, so its window is not left
     * attached to a destroyed activity; the user info dialog is not tracked here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

    }


}
