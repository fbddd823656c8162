/*
 * Mutable holder for one question and its options. The option list starts as an empty ArrayList,
 * so getItems returns non-null unless setItems is given null.
 */
package com.dornetix.footPoint.ui.widget;

import java.util.ArrayList;

/**
 * 一道題目：title 為題目 id，subtitle 為 "1" 時複選，summary 為題目文字，
 * code 為正確答案的序號，count 不為 0 表示已作答，items 為選項。
 */
public class OrderGroup {

    private String title;
    private String subtitle;
    private String summary;
    private String code;
    private int count;
    /**
     * getItems hands out this same list, so callers add or change options in place; setItems
     * replaces the reference without copying.
     */
    private ArrayList<OrderItem> items = new ArrayList<OrderItem>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<OrderItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<OrderItem> items) {
        this.items = items;
    }
}
