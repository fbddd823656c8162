/*
 * Edits the user's email address and returns it to the caller as an activity result under the
 * "email" extra; nothing is sent to a server here. The field is prefilled from the incoming
 * "email" extra, with the cursor placed at its end. Confirm finishes with RESULT_OK only when
 * Linkify finds an email address in the text.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Selection;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

public class PersonalEmailActivity extends BaseActivity {
    private static final String TAG = PersonalEmailActivity.class.getSimpleName();

    private GestureFrameLayout gestureLayout;

    private EditText emailInput;
    private ImageView clearButton;
    private ImageView confirmButton;

    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_email);

        // 取得我們的 Tracker。
        tracker = ((BeaconApplication) getApplication()).getTracker();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.personal_email_title));

        emailInput = (EditText) findViewById(R.id.edit_personal_email);
        emailInput.setText(getIntent().getStringExtra("email"));
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Moves the cursor to the end of the prefilled address, so editing continues from there.
        Selection.setSelection(emailInput.getText(), emailInput.length());

        confirmButton = (ImageView) findViewById(R.id.confirm_personal_email);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailInput.getText().toString().length() == 0) {
                    Toast.makeText(getApplicationContext(), "請輸入 email", Toast.LENGTH_SHORT).show();
                }
                if (!Linkify.addLinks(emailInput.getText(), Linkify.EMAIL_ADDRESSES)) {
                    Toast.makeText(getApplicationContext(), "請輸入正確格式", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // The text is returned as a plain String, so those link spans do not travel
                    // with the result.
                    intent.putExtra("email", emailInput.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        clearButton = (ImageView) findViewById(R.id.iv_cross_personal_email);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing only empties the field; the confirm checks still run on whatever is
                // typed afterwards.
                emailInput.setText("");
            }
        });

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);

        // Records a screen view under this fixed name every time the screen is created.
        tracker.setScreenName("Menu-User Profile Edit Email");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
