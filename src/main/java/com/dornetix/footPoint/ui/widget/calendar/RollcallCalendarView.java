/*
 * Builds a seven-column month grid in code: a header row of weekday names from resources, then six
 * rows of day cells, 42 in all, each row 40 dp tall. showMonth lays the month's days into the
 * cells and highlights signed-in days, but only when the month shown is the current one. Sign-in
 * state lives in the static signInFlags array, shared by every instance; loadSignInDays replaces
 * it from the server's response and redraws. setMonth and refresh both redraw at once from the
 * flags and, for the current month, start a new request.
 */
package com.dornetix.footPoint.ui.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 簽到月曆的一個月：星期列加上六週的日期格，已簽到的日子以底色標出。
 * MonthlyFragment 的垂直分頁以 setMonth 換月份，簽到成功後設定 signInFlags 並呼叫 refresh。
 * 本月的簽到日由 rollcallInfoUrl 回傳的 days（yyyy-MM-dd）取得。
 */
public class RollcallCalendarView extends LinearLayout {

    private static final String TAG = RollcallCalendarView.class.getSimpleName();

    // 本月每一天是否已簽到，索引為日期（1 到 31）
    public static boolean[] signInFlags = new boolean[32];

    /**
     * 6 × 7 cells fit any month: a 31-day month starting in the last column ends at cell 36.
     */
    private final TextView[] dayCells = new TextView[42];
    private int year;
    private int month;

    public RollcallCalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The header gets one cell per array entry, while each day row always has seven.
        String[] weekdays = context.getResources().getStringArray(R.array.weekday_rollcall);
        LinearLayout header = newRow();
        for (String weekday : weekdays) {
            header.addView(newCell(weekday));
        }
        for (int week = 0; week < 6; week++) {
            LinearLayout row = newRow();
            for (int i = 0; i < 7; i++) {
                // Index week * 7 + i fills the cells row by row, so cell 0 is the first row's
                // first column.
                dayCells[week * 7 + i] = newCell("");
                row.addView(dayCells[week * 7 + i]);
            }
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Each row is full width and 40 dp tall; newRow adds it to this view itself, so rows stack
        // in creation order.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(AppUtils.dpToPx(40, getContext()))));
        return row;
    }

    private TextView newCell(String text) {
        TextView cell = new TextView(getContext());
        // Zero width with weight 1 splits the row evenly among its cells.
        cell.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        cell.setTextColor(ContextCompat.getColor(getContext(), R.color.rollcall_day));
        return cell;
    }

    /**
     * 顯示某年某月（月份從 0 起算，與 Calendar 相同）；是本月時向伺服器取得已簽到的日子。
     */
    public void setMonth(int year, int month) {
        this.year = year;
        this.month = month;
        refresh();
    }

    /**
     * 依 signInFlags 重畫日期格；是本月時再向伺服器取得已簽到的日子。
     */
    public void refresh() {
        showMonth();
        if (isCurrentMonth()) {
            loadSignInDays();
        }
    }

    private boolean isCurrentMonth() {
        Calendar now = Calendar.getInstance();
        // Compares with the device clock on each call, so the result changes when the month rolls
        // over.
        return now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month;
    }

    private void showMonth() {
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set; the current time of day stays but does not affect the
        // weekday or the month length.
        cal.set(year, month, 1);
        // Column of day 1, counting Sunday as 0. Example: a month starting on Wednesday
        // (DAY_OF_WEEK 4) gives 3, so cells 0 to 2 stay blank and cell 3 shows 1.
        int firstColumn = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean current = isCurrentMonth();
        for (int i = 0; i < dayCells.length; i++) {
            int day = i - firstColumn + 1;
            boolean inMonth = day >= 1 && day <= days;
            // Flags are consulted only for the current month, so other months never show
            // highlights, even though the static array stays set.
            boolean signed = inMonth && current && signInFlags[day];
            dayCells[i].setText(inMonth ? String.valueOf(day) : "");
            dayCells[i].setSelected(signed);
            dayCells[i].setBackgroundColor(signed ? ContextCompat.getColor(getContext(), R.color.rollcall_signed) : Color.TRANSPARENT);
            dayCells[i].setTextColor(ContextCompat.getColor(getContext(), signed ? R.color.rollcall_signed_text : R.color.rollcall_day));
        }
    }

    private void loadSignInDays() {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        JSONObject jsonReq = new JSONObject();
        try {
            // The request body carries only the stored access token.
            jsonReq.put("user_access_token", AppPrefs.getToken(getContext()));
        } catch (JSONException e) {
            AppUtils.logError(TAG, e.toString());
        }
        StringEntity json = null;
        try {
            json = new StringEntity(jsonReq.toString());
            json.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            AppUtils.logError(TAG, e.toString());
        }
        // Fixed when the request is sent. Example: month index 2 gives a prefix ending in "-03-",
        // so a day ending "-03-07" leaves "07", which parses as 7.
        final String monthPrefix = String.format("%04d-%02d-", year, month + 1);
        client.post(getContext(), AppPrefs.rollcallInfoUrl, json, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                try {
                    // A false status leaves the existing flags and cells unchanged.
                    if (response.getBoolean("status")) {
                        JSONArray days = response.getJSONArray("days");
                        // A fresh array, indexed 1 to 31 by day, replaces the shared one as a
                        // whole, so days missing from the response become unmarked.
                        boolean[] flags = new boolean[32];
                        for (int i = 0; i < days.length(); i++) {
                            String day = days.getString(i);
                            // Days from other months are skipped.
                            if (day.startsWith(monthPrefix)) {
                                flags[Integer.parseInt(day.substring(monthPrefix.length()))] = true;
                            }
                        }
                        signInFlags = flags;
                        // Only redraws, rather than calling refresh, so a response does not start
                        // another request.
                        showMonth();
                    }
                } catch (JSONException e) {
                    AppUtils.logError(TAG, e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure only a log line is written, and the cells keep what showMonth last
                // drew.
                AppUtils.logError(TAG, "rollcallInfo failed: " + statusCode);
            }
        });
    }
}
