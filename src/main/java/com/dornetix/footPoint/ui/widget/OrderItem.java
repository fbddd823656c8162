/*
 * Mutable holder for one answer option; quantity starts at 0 for a new item, and every field is
 * stored and returned as given, with no checking.
 */
package com.dornetix.footPoint.ui.widget;

/**
 * 一個選項：name 為選項序號，value 為選項文字，quantity 為 1 表示已選。
 */
public class OrderItem {

    private String name;
    private String value;
    private int quantity;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
