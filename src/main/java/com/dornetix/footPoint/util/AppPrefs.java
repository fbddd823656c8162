/*
 * Gathers the app's fixed configuration and its saved account state in static members. Every
 * endpoint string is concatenated once, at class load, from serverUrl, so a property change made
 * after that does not reach them. Each stored value is a String passed through the private get and
 * put helpers into one SecurePrefs store named by PREFS_NAME, so keys from every section share one
 * namespace and a misspelt key just reads null. Several public methods are aliases that read or
 * write the same key as another. The dialog helpers at the end do not touch storage and only build
 * an AlertDialog on a live Activity.
 */
package com.dornetix.footPoint.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 設定與帳號資料：伺服器網址，以及存在 SecurePrefs 裡的 token、個人資料、點數與快取。
 * Getters return null when the value was never set; a null value removes it.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "footpoint_prefs";

    /**
     * The one server setting: every URL below is built from it. The System property
     * footpoint.server points it at another host; the default is the server on this machine.
     */
    public static final String serverUrl = System.getProperty("footpoint.server", "http://127.0.0.1:8096");
    /**
     * Ends in a slash so each endpoint below is appended without one; versionCheckUrl, for
     * example, is serverUrl, then /api/, then versionCheck.
     */
    public static final String baseUrl = serverUrl + "/api/";

    /**
     * Each name is appended verbatim as a case-sensitive path segment; the constant names mix
     * camelCase and upper case, but every URL from here to friendUrl is built the same way from
     * baseUrl.
     */
    public static final String versionCheckUrl = baseUrl + "versionCheck";
    public static final String fbLoginUrl = baseUrl + "fbLogin";
    public static final String userInfoUrl = baseUrl + "userInfo";
    public static final String userUpdateInfoUrl = baseUrl + "userUpdateInfo";
    public static final String userCheckValidUrl = baseUrl + "userCheckValid";
    public static final String userValidUrl = baseUrl + "userValid";
    public static final String userGetAddressUrl = baseUrl + "userGetAddress";
    public static final String userNewAddressUrl = baseUrl + "userNewAddress";
    public static final String userUpdateAddressUrl = baseUrl + "userUpdateAddress";
    public static final String userDeleteAddressUrl = baseUrl + "userDeleteAddress";
    public static final String userFriendListUrl = baseUrl + "userFriendList";
    public static final String userBeenInvitedUrl = baseUrl + "userBeenInvited";
    public static final String userMissionListUrl = baseUrl + "userMissionList";
    public static final String userGiftListUrl = baseUrl + "userGiftList";
    public static final String categoryListUrl = baseUrl + "categoryList";
    public static final String AD_LIST_URL = baseUrl + "adList";
    public static final String VENDOR_LIST_URL = baseUrl + "vendorList";
    public static final String MISSION_LIST_URL = baseUrl + "missionList";
    public static final String vendorInfoUrl = baseUrl + "vendorInfo";
    public static final String missionInfoUrl = baseUrl + "missionInfo";
    public static final String missionFinishUrl = baseUrl + "missionFinish";
    public static final String missionPlayUrl = baseUrl + "missionPlay";
    public static final String beaconMessageListUrl = baseUrl + "beaconMessageList";
    public static final String rollcallInfoUrl = baseUrl + "rollcallInfo";
    public static final String rollcallPlayUrl = baseUrl + "rollcallPlay";
    public static final String giftCategoryUrl = baseUrl + "giftCategory";
    public static final String giftListUrl = baseUrl + "giftList";
    public static final String giftInfoUrl = baseUrl + "giftInfo";
    public static final String giftPlayUrl = baseUrl + "giftPlay";
    public static final String DONATE_GIFT_URL = baseUrl + "donateGift";
    public static final String couponListUrl = baseUrl + "couponList";
    public static final String couponInfoUrl = baseUrl + "couponInfo";
    public static final String couponPlayUrl = baseUrl + "couponPlay";
    public static final String redeemPlayUrl = baseUrl + "redeemPlay";
    public static final String newsListUrl = baseUrl + "newsList";
    public static final String newsPlayUrl = baseUrl + "newsPlay";
    public static final String feedbackPlayUrl = baseUrl + "feedbackPlay";
    /**
     * These five are page paths under page/, still rooted at baseUrl, rather than single API
     * names.
     */
    public static final String aboutUrl = baseUrl + "page/about";
    public static final String serviceUrl = baseUrl + "page/service";
    public static final String faqUrl = baseUrl + "page/faq";
    public static final String teachUrl = baseUrl + "page/teach";
    public static final String friendUrl = baseUrl + "page/friend";
    /**
     * The only URL here not derived from serverUrl: a fixed store listing for the app's package id
     * that footpoint.server does not affect.
     */
    public static final String marketUrl = "https://play.google.com/store/apps/details?id=com.dornetix.footPoint";

    // 任務驗證碼的密鑰：md5(mission_id + user id + yyyy-MM-dd + apiKey)
    public static final String apiKey = "footpoint-local-key";
    /**
     * An alias, not a separate value: authSalt and apiKey always hold the same string, so hashing
     * with either gives the same digest.
     */
    public static final String authSalt = apiKey;

    /**
     * The value one kept as text, for comparing against or storing as the String values this class
     * handles.
     */
    public static final String oneValue = "1";
    /**
     * The two request codes must differ from each other so a returned result can be matched to the
     * request that started it.
     */
    public static final int REQUEST_CODE_FINISH_PREVIOUS = 1001;
    public static final int REQUEST_CODE_DONATE_GIFT = 1002;
    /**
     * A key name for callers to use; it is not one of the keys passed to get or put in this class.
     */
    public static final String STATE_POINTS_UPDATED = "points_updated";

    // 任務回報開關：BrandNameActivity 開啟，服務完成任務後關閉
    public static boolean missionReportEnabled = false;

    /**
     * Always switches to the application context before looking up the store, so an Activity and a
     * Service read the same data; a missing key comes back as null because null is the default
     * passed in.
     */
    private static String get(Context context, String key) {
        return SecurePrefs.getInstance(context.getApplicationContext(), PREFS_NAME).get(key, null);
    }

    /**
     * Writes to the same store that get reads; under the class contract a null value removes the
     * key, so the next get returns null.
     */
    private static void put(Context context, String key, String value) {
        SecurePrefs.getInstance(context.getApplicationContext(), PREFS_NAME).put(key, value);
    }

    // 帳號
    public static String getToken(Context context) { return get(context, "user_access_token"); }
    public static void setToken(Context context, String value) { put(context, "user_access_token", value); }
    /**
     * Alias of getToken on the same key; getFbAccessToken below mirrors getFacebookToken in the
     * same way.
     */
    public static String getUserAccessToken(Context context) { return getToken(context); }
    public static String getFacebookToken(Context context) { return get(context, "fb_access_token"); }
    public static void setFacebookToken(Context context, String value) { put(context, "fb_access_token", value); }
    public static String getFbAccessToken(Context context) { return getFacebookToken(context); }
    /**
     * fb_data has a setter only in this class; nothing here reads it back.
     */
    public static void setFacebookData(Context context, String value) { put(context, "fb_data", value); }
    public static String getUserId(Context context) { return get(context, "user_id"); }
    public static void setUserId(Context context, String value) { put(context, "user_id", value); }
    /**
     * Returns the stored user id itself, so getAuthKey and getUserId always agree.
     */
    public static String getAuthKey(Context context) { return getUserId(context); }
    /**
     * Stores whole Unix seconds as text: integer division by 1000 drops the milliseconds, so
     * 1700000000987 ms is saved as "1700000000".
     */
    public static void recordLogin(Context context) { put(context, "last_login", String.valueOf(System.currentTimeMillis() / 1000)); }
    public static void setPermission(Context context, String value) { put(context, "permission", value); }
    /**
     * Copies one timestamp into all four cache-time keys (category list, gift category, beacon
     * list, ad), so afterwards every cached list looks equally old; the ad entry goes through
     * saveAdCacheTime, which writes ad_cachetime like the other three.
     */
    public static void setCacheTime(Context context, String value) {
        setCategoryListCacheTime(context, value);
        setGiftCategoryCacheTime(context, value);
        setBeaconListCacheTime(context, value);
        saveAdCacheTime(context, value);
    }
    public static void setCreated(Context context, String value) { put(context, "created", value); }

    // 個人資料
    public static String getNickname(Context context) { return get(context, "nick_name"); }
    public static void setNickname(Context context, String value) { put(context, "nick_name", value); }
    public static String getFirstName(Context context) { return get(context, "first_name"); }
    public static void setFirstName(Context context, String value) { put(context, "first_name", value); }
    public static String getLastName(Context context) { return get(context, "last_name"); }
    public static void setLastName(Context context, String value) { put(context, "last_name", value); }
    // 成就頁顯示的名稱：登入時存下的暱稱（nick_name）
    public static String getDisplayName(Context context) { return getNickname(context); }
    /**
     * Reads the same key as getDisplayName and getNickname; all three return the saved nick_name,
     * or null.
     */
    public static String getMemberName(Context context) { return getNickname(context); }
    public static String getAffiliateCode(Context context) { return get(context, "affiliate_code"); }
    public static void setAffiliateCode(Context context, String value) { put(context, "affiliate_code", value); }
    public static String getLocation(Context context) { return get(context, "location"); }
    public static void setLocation(Context context, String value) { put(context, "location", value); }

    // 點數與統計
    public static String getGoldPoint(Context context) { return get(context, "goldpoint"); }
    /**
     * Points and counts are stored exactly as given; only getLevel parses any of them, so a
     * non-numeric value is saved without complaint.
     */
    public static void setGoldPoint(Context context, String value) { put(context, "goldpoint", value); }
    public static String getSilverPoint(Context context) { return get(context, "silverpoint"); }
    public static void setSilverPoint(Context context, String value) { put(context, "silverpoint", value); }
    public static String getExpireGoldPoint(Context context) { return get(context, "expire_goldpoint"); }
    public static void setExpireGoldPoint(Context context, String value) { put(context, "expire_goldpoint", value); }
    public static String getExpireSilverPoint(Context context) { return get(context, "expire_silverpoint"); }
    public static void setExpireSilverPoint(Context context, String value) { put(context, "expire_silverpoint", value); }
    /**
     * These donation totals, like the mission, gift and invited counts further down, have setters
     * only in this class.
     */
    public static void setDonatedGoldPoint(Context context, String value) { put(context, "donated_goldpoint", value); }
    public static void setDonatedSilverPoint(Context context, String value) { put(context, "donated_silverpoint", value); }
    public static void setMissionCount(Context context, String value) { put(context, "mission_count", value); }
    public static String getMissionStar(Context context) { return get(context, "mission_stars"); }
    public static void setMissionStar(Context context, String value) { put(context, "mission_stars", value); }
    public static void setGiftCount(Context context, String value) { put(context, "gift_count", value); }
    public static String getGiftStar(Context context) { return get(context, "gift_stars"); }
    public static void setGiftStar(Context context, String value) { put(context, "gift_stars", value); }
    public static void setInvitedCount(Context context, String value) { put(context, "invited_count", value); }
    public static String getInvitedStar(Context context) { return get(context, "invited_stars"); }
    public static void setInvitedStar(Context context, String value) { put(context, "invited_stars", value); }
    // 等級：任務、禮物、邀請三項成就星數的總和
    public static String getLevel(Context context) {
        // Parses each of the three star strings with Integer.parseInt, so all three must be stored
        // decimal integers; a star that was never set comes back null and parseInt throws
        // NumberFormatException. Example: mission "2", gift "1", invited "3" gives "6".
        return String.valueOf(Integer.parseInt(getMissionStar(context)) + Integer.parseInt(getGiftStar(context)) + Integer.parseInt(getInvitedStar(context)));
    }

    // 快取
    public static String getBeaconListCacheTime(Context context) { return get(context, "beacon_list_cachetime"); }
    /**
     * Each cached list has its own cachetime key; the list and its time are written separately, so
     * a caller must set both to keep them in step.
     */
    public static void setBeaconListCacheTime(Context context, String value) { put(context, "beacon_list_cachetime", value); }
    public static String getBeaconList(Context context) { return get(context, "beacon_list"); }
    public static void setBeaconList(Context context, String value) { put(context, "beacon_list", value); }
    public static String getCategoryListCacheTime(Context context) { return get(context, "category_list_cachetime"); }
    public static void setCategoryListCacheTime(Context context, String value) { put(context, "category_list_cachetime", value); }
    public static String getCategoryList(Context context) { return get(context, "category_list"); }
    public static void setCategoryList(Context context, String value) { put(context, "category_list", value); }
    public static String getGiftCategoryCacheTime(Context context) { return get(context, "gift_category_cachetime"); }
    public static void setGiftCategoryCacheTime(Context context, String value) { put(context, "gift_category_cachetime", value); }
    public static String getGiftCategory(Context context) { return get(context, "gift_category"); }
    public static void setGiftCategory(Context context, String value) { put(context, "gift_category", value); }
    public static String getAdCacheTime(Context context) { return get(context, "ad_cachetime"); }
    /**
     * Named save rather than set but a plain put like the others; setCacheTime calls it for the ad
     * entry.
     */
    public static void saveAdCacheTime(Context context, String value) { put(context, "ad_cachetime", value); }
    public static String getAdListJson(Context context) { return get(context, "ad_list"); }
    public static void saveAdListJson(Context context, String value) { put(context, "ad_list", value); }

    // 旗標與紀錄
    public static String getMissionLog(Context context) { return get(context, "mission_log"); }
    /**
     * The mission log is one opaque string whose format the callers own; setting it replaces the
     * whole log rather than appending to it.
     */
    public static void setMissionLog(Context context, String value) { put(context, "mission_log", value); }
    public static String getNotificationReadFlag(Context context) { return get(context, "notification_read"); }
    public static void setNotificationReadFlag(Context context, String value) { put(context, "notification_read", value); }
    /**
     * Alias of setNotificationReadFlag, writing notification_read.
     */
    public static void setNotificationRead(Context context, String value) { setNotificationReadFlag(context, value); }
    public static String getNewsFlag(Context context) { return get(context, "news_flag"); }
    public static void setNewsFlag(Context context, String value) { put(context, "news_flag", value); }
    public static String getNewsMessages(Context context) { return get(context, "news_messages"); }
    public static void setNewsMessages(Context context, String value) { put(context, "news_messages", value); }
    public static void setRefreshState(Context context, String value) { put(context, "refresh_state", value); }

    /**
     * 訊息對話框。negativeText 為 null 時只有一個按鈕；context 不是 Activity 或已結束時不顯示。
     */
    public static void showDialog(Context context, String title, String message, String positiveText, String negativeText,
                                  DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        // Shows nothing when there is no Activity, or it is finishing, because a dialog needs a
        // live activity window; the message is logged instead.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            AppUtils.logError("AppPrefs", "no activity for dialog: " + message);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A single-button dialog cannot be dismissed with back or an outside tap, so the user must
        // press the positive button; with two buttons, cancelling stays possible.
        builder.setCancelable(negativeText != null);
        // A null onPositive still gives a button that simply closes the dialog.
        builder.setPositiveButton(positiveText, onPositive);
        // The second button is added only when its text is given; without it onNegative is
        // ignored.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, onNegative);
        }
        // The shown dialog is not returned or kept, so callers cannot dismiss it through this
        // helper.
        builder.show();
    }

    /**
     * Alias of showDialog with the same arguments and behaviour; showMessageDialog below is a
     * third name for the same call.
     */
    public static void showAlertDialog(Context context, String title, String message, String positiveText, String negativeText,
                                       DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        showDialog(context, title, message, positiveText, negativeText, onPositive, onNegative);
    }

    public static void showMessageDialog(Context context, String title, String message, String positiveText, String negativeText,
                                         DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        showDialog(context, title, message, positiveText, negativeText, onPositive, onNegative);
    }
}
