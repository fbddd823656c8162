/*
 * Shows a list of strings as 60 dp TextView rows built in code, with no layout file. The marker
 * string "coin" is not shown as it is; its row is filled from the gold and silver points in
 * AppPrefs each time it is bound, so a redraw picks up new balances.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.util.List;

/**
 * 工具列訊息彈出清單：第一列固定為 "coin"，顯示目前的金幣與銀幣；其餘為任務紀錄的標題，每列 60dp。
 */
public class PopupListAdapter extends ItemListAdapter<String> {

    private static final String COIN = "coin";
    private final Context context;

    public PopupListAdapter(Context context, List<String> items) {
        this.context = context;
        // The entries are copied in before any observer is attached, so no notification is needed,
        // and later changes to the caller's list are not seen.
        this.items.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are only ever created below as TextViews, so a recycled view can be cast straight
        // back.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(AppUtils.dpToPx(60, context))));
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = Math.round(AppUtils.dpToPx(12, context));
            row.setPadding(padding, 0, padding, 0);
        }
        String item = items.get(position);
        // Any entry equal to "coin", not only the first, is rendered as the balance row.
        if (COIN.equals(item)) {
            row.setText(context.getString(R.string.popup_coin, points(AppPrefs.getGoldPoint(context)),
                    points(AppPrefs.getSilverPoint(context))));
        } else {
            row.setText(item);
        }
        return row;
    }

    private static String points(String value) {
        // A missing stored balance shows as "0" instead of "null".
        return value == null ? "0" : value;
    }
}
