/*
 * Static helpers shared across the app: debug logging gated by one flag, screen density
 * conversion, time arithmetic on epoch seconds, network and device queries, image display, MD5 hex
 * hashing, distance codes and dotted version comparison. Timestamps passed in are seconds, not
 * milliseconds, and formatted output uses GMT+8. The countdown helpers all subtract
 * currentTimeSeconds from a due time and divide by the unit length, so they share its clock and
 * its truncation. No method keeps state between calls apart from the DEBUG flag.
 */
package com.dornetix.footPoint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dornetix.footPoint.ui.widget.ImageCropHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AppUtils {
    /**
     * While this is false, every log method below prints nothing.
     */
    private static boolean DEBUG = false;

    public static void logDebug(String classname, String str) {
        if (DEBUG) Log.d(classname, str);
    }

    public static void logInfo(String classname, String str) {
        if (DEBUG) Log.i(classname, str);
    }

    public static void logError(String classname, String str) {
        if (DEBUG) Log.e(classname, str);
    }

    /**
     * Alias that logs at debug level.
     */
    public static void log(String classname, String str) {
        logDebug(classname, str);
    }

    /**
     * Multiplies by the display density; for example 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(float dp,Context context){
        float density = getDensity(context);
        return density * dp;
    }

    public static float getDensity(Context mContext) {
        return mContext.getResources().getDisplayMetrics().density;
    }

    //格式化日期
    public static String formatDate(long timestamp) {
        // Seconds are turned into milliseconds; for example 0 becomes "1970-01-01", since midnight
        // UTC is 08:00 in GMT+8.
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(date);
    }

    /**
     * Months use Calendar numbering, where 0 is January.
     */
    public static long daysBetween(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay)
    {
        try {
            Calendar cal = Calendar.getInstance();
            // Both dates are set on one Calendar, so they keep the same time of day and their
            // difference is whole days.
            cal.set(startYear, startMonth, startDay);
            Date start = cal.getTime();
            cal.set(endYear, endMonth, endDay);
            Date end = cal.getTime();
            long startTime = start.getTime();
            long endTime = end.getTime();
            // The result is one less than the plain difference; for example, the 1st to the 3rd of
            // a month is 2 days apart and returns 1.
            return (endTime - startTime) / (1000 * 60 * 60 * 24) - 1;
        } catch (Exception e) {

        }
        // Reached only if an exception was swallowed above.
        return 0;
    }

    public static float daysFromNowFloat(long dueTimestamp) {
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC+8"));
        due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));

        // Keeps the fraction; for example a due time 129600 seconds ahead gives 1.5, and past due
        // times give negative values.
        return (float) (dueTimestamp - currentTimeSeconds()) / 86400f;
    }

    public static long daysFromNow(long dueTimestamp) {
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC+8"));
        due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));

        // Integer division truncates toward zero, so 129600 seconds ahead gives 1 and 0 to 86399
        // seconds ahead gives 0.
        return (dueTimestamp - currentTimeSeconds()) / 86400;
    }

    public static long hoursFromNow(long dueTimestamp) {
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC+8"));
        due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));

        // Whole hours left, truncated, so 5399 seconds ahead gives 1.
        return (dueTimestamp - currentTimeSeconds()) / 3600;
    }

    public static long minutesFromNowAtLeastOne(long dueTimestamp) {
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC+8"));
        due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
        // 以分鐘計：倒數頁顯示為「N 分鐘開啟」，任務列表在不到一小時時以它判斷是否尚未開放
        long minutes = (dueTimestamp - currentTimeSeconds()) / 60;
        // Anything from 59 seconds ahead to 59 seconds past truncates to 0 and is reported as 1,
        // so the value shown is never 0.
        if (minutes == 0) {
            minutes = 1;
        }
        return minutes;
    }

    public static long currentTimeSeconds() {
        // getTimeInMillis is epoch time and does not depend on the Calendar's zone, so this is
        // plain Unix seconds.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC+8")).getTimeInMillis() / 1000;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // No active network counts as not connected.
        if (mNetworkInfo != null) {
            return mNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Returns comma-separated "NAME: value" pairs from the Build fields, for example "BOARD: x,
     * BOOTLOADER: y, …", ending with the SDK level.
     */
    public static String getDeviceInfo() {
        StringBuilder result = new StringBuilder();
        String BOARD = Build.BOARD;//主板
        result.append("BOARD: " + BOARD);
        String BOOTLOADER = Build.BOOTLOADER;//系统启动程序版本号
        result.append(", BOOTLOADER: " + BOOTLOADER);
        String BRAND = Build.BRAND;//系统定制商
        result.append(", BRAND: " + BRAND);
        String DEVICE = Build.DEVICE;//设备参数
        result.append(", DEVICE: " + DEVICE);
        String DISPLAY = Build.DISPLAY;
        result.append(", DISPLAY: " + DISPLAY);
        String FINGERPRINT = Build.FINGERPRINT;
        result.append(", FINGERPRINT: " + FINGERPRINT);
        String HARDWARE = Build.HARDWARE;//硬件名称
        result.append(", HARDWARE: " + HARDWARE);
        String HOST = Build.HOST;//HOST
        result.append(", HOST: " + HOST);
        String ID = Build.ID;//修订版本列表
        result.append(", ID: " + ID);
        String MANUFACTURER = Build.MANUFACTURER;//硬件制造商
        result.append(", MANUFACTURER: " + MANUFACTURER);
        String MODEL = Build.MODEL;
        result.append(", MODEL: " + MODEL);
        String PRODUCT = Build.PRODUCT;
        result.append(", PRODUCT: " + PRODUCT);
        String RADIO = Build.getRadioVersion();//无线电固件版本号
        result.append(", RADIO: " + RADIO);
        String RADITAGSO = Build.TAGS;//描述build的标签
        result.append(", RADITAGSO: " + RADITAGSO);
        long TIME = Build.TIME;
        result.append(", TIME: " + TIME);
        String TYPE = Build.TYPE;//buildTYPE
        result.append(", TYPE: " + TYPE);
        String USER = Build.USER;//USER
        result.append(", USER: " + USER);

        String RELEASE = Build.VERSION.RELEASE;//android系统版本号
        result.append(", VERSION.RELEASE: " + RELEASE);
        String VERSION_CODENAME = Build.VERSION.CODENAME;//android系统版本代号
        result.append(", VERSION.CODENAME: " + VERSION_CODENAME);
        String VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;
        result.append(", VERSION.INCREMENTAL: " + VERSION_INCREMENTAL);
        int SDK_INT = Build.VERSION.SDK_INT;
        result.append(", VERSION.SDK_INT: " + SDK_INT);
        return result.toString();
    }

    public static void showCachedImage(ImageView imageView){
        // The cached image path is the crop helper's directory string with ".jpg" appended.
        String imageFileName = ImageCropHelper.appDirectory + ".jpg";

        // The view is left unchanged when no file has been cached yet.
        if(new File(imageFileName).exists()){
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFileName));
        }
    }

    /**
     * Fetches the image off the UI thread and sets it as the view's background once it arrives.
     */
    public static void loadBackground(ImageLoader imageLoader, String url, final View view) {
        imageLoader.loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                // Runs only after a successful load, using the view captured when the load
                // started.
                view.setBackground(new BitmapDrawable(view.getResources(), loadedImage));
            }
        });
    }

    //格式化時間（秒），GMT+8
    public static String formatTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Same seconds-to-milliseconds conversion as formatDate, but keeps the time of day.
        return sdf.format(new Date(timestamp * 1000));
    }

    public static String md5(String s) throws NoSuchAlgorithmException {
        MessageDigest digest;
        byte[] md5Bytes;
        try {
            digest = MessageDigest.getInstance("MD5");
            md5Bytes = digest.digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e1) {
            // Both checked exceptions are rethrown unchecked.
            throw new RuntimeException("Huh, MD5 should be supported?", e1);
        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e2);
        }

        StringBuilder md5 = new StringBuilder(md5Bytes.length * 2);
        for (byte b : md5Bytes) {
            // Pads single-digit bytes, so 0x0A becomes "0a" and the 16-byte digest always gives 32
            // hex characters.
            if ((b & 0xFF) < 0x10) {
                md5.append("0");
            }

            md5.append(Integer.toHexString(b & 0xFF));
        }

        return md5.toString();
    }

    public static String toRangeCode(double distance) {
        String result;
        // -1 marks an unknown distance; for example 0.5 gives "I", 3 gives "N" and 5 or more gives
        // "F". Other negatives also give "I".
        if (distance == -1) {
            result = "U";
        } else if (distance < 1) {
            result = "I";
        } else if (distance < 5) {
            result = "N";
        } else {
            result = "F";
        }
        return result;
    }

    public static int compareVersions(String version1, String version2) {
        String[] thisParts = version1.split("\\.");
        String[] thatParts = version2.split("\\.");

        int i;
        // Skips the leading parts that match exactly as text.
        for (i = 0; i < thisParts.length && i < thatParts.length && thisParts[i].equals(thatParts[i]); i++);

        if (i < thisParts.length && i < thatParts.length) {
            // The first differing part is compared as a number, so "1.2.3" against "1.2.10"
            // compares 3 with 10 and returns -1. A part that is not a number throws
            // NumberFormatException.
            return Integer.signum(Integer.valueOf(thisParts[i]).compareTo(Integer.valueOf(thatParts[i])));
        } else {
            // When one version is a prefix of the other, the longer one is greater, so "1.2"
            // against "1.2.0" returns -1.
            return Integer.signum(thisParts.length - thatParts.length);
        }
    }

}
