/*
 * Dialog whose only content is a spinning ProgressBar on a transparent window. The String
 * overloads ignore their argument; they only keep show from running while the dialog is already
 * showing, and dismiss from running while it is hidden.
 */
package com.dornetix.footPoint.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 讀取中的對話框。呼叫端以多個名稱使用同一件事：show/showLoading 顯示，
 * hideLoading/dismiss/dismissLoading 關閉；字串參數目前都是 ""。
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The back key and touches outside do not close it, so a caller has to dismiss it.
        setCancelable(false);
    }

    public void show(String message) {
        if (!isShowing()) {
            show();
        }
    }

    public void showLoading(String message) {
        show(message);
    }

    public void dismiss(String message) {
        if (isShowing()) {
            dismiss();
        }
    }

    public void hideLoading(String message) {
        dismiss(message);
    }

    public void dismissLoading(String message) {
        dismiss(message);
    }
}
