/*
 * Lets the user edit a nickname passed in through the "nickname" extra and returns it to the
 * caller. Confirm sends the text back under the same extra with RESULT_OK. The back arrow finishes
 * without setting a result, so the caller sees a cancel. A text watcher keeps a length counter
 * current, and the cross button empties the field.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

public class NicknameActivity extends BaseActivity {

    private static final String LOG_TAG = NicknameActivity.class.getSimpleName();
    private GestureFrameLayout gestureLayout;

    private EditText nicknameEdit;
    private ImageView confirmButton;
    private ImageView clearButton;
    private TextView countText;

    private Tracker analyticsTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        analyticsTracker = ((BeaconApplication) getApplication()).getTracker();


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.personal_nickname_modify));

        nicknameEdit = (EditText) findViewById(R.id.edit_nickname);
        String nickname = getIntent().getStringExtra("nickname");
        nicknameEdit.setText(nickname);

        // Places the cursor after the preset nickname, so typing appends to it.
        Selection.setSelection(nicknameEdit.getText(), nicknameEdit.length());

        confirmButton = (ImageView) findViewById(R.id.confirm_nickname);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only an empty field is refused, and then the click does nothing. A nickname made
                // of spaces passes, because the text is not trimmed.
                if (nicknameEdit.getText().toString().length() != 0) {
                    Intent data = new Intent();
                    data.putExtra("nickname", nicknameEdit.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        countText = (TextView) findViewById(R.id.tv_count_nickname);
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the edit's whole length, not the count just inserted. "/10" is fixed label
                // text, so a 7-character nickname shows "7/10".
                countText.setText(nicknameEdit.length() + "/10");

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        clearButton = (ImageView) findViewById(R.id.iv_cross_nickname);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher, so the counter drops to "0/10".
                nicknameEdit.setText("");
            }
        });

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);

        // Sends one screen-view hit each time the activity is created, including when it is
        // recreated.
        analyticsTracker.setScreenName("Menu-User Profile Edit Name");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder()
                .build());

    }
}
