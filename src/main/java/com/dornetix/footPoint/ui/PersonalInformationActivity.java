/*
 * Shows the user's profile (avatar, nickname, gender, birthday, email, cellphone) and links to the
 * background, donate-name and address screens. onCreate fills the rows from the launching intent's
 * extras and wires each row to a dialog, a date picker or a child activity. Results come back
 * through onActivityResult by request code: 5 and 6 lead to the crop step 7, and 8, 9 and 10 carry
 * the edited nickname, email and cellphone. Each text, gender or birthday edit first changes the
 * field or view, then calls uploadProfile, which posts the whole profile rebuilt from those fields
 * and views. The public static cellphone fields can be written by other classes, and onResume
 * re-reads them.
 */
package com.dornetix.footPoint.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.DatePickerFragment;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class PersonalInformationActivity extends BaseActivity {

    private static final String logTag = PersonalInformationActivity.class.getSimpleName();

    /**
     * Name of the file the camera is asked to write. showAvatarDialog sets it before the capture
     * intent, and request code 6 reads it back to rebuild the same path under screenshotsDir.
     * Being static, it belongs to the class rather than to one instance.
     */
    private static String photoFileName = "";

    public static final File externalStorageDir = Environment.getExternalStorageDirectory();
    public static final File appDir = new File(externalStorageDir, "FootPoint");
    /**
     * Camera captures are saved here; the directory is created with mkdirs only when a capture is
     * about to start.
     */
    public static final File screenshotsDir = new File(appDir, "images/screenshots");

    private GestureFrameLayout gestureLayout;

    // The Views of the UI
    private View iconRow;
    private View backgroundRow;
    private View nicknameRow;
    private View sexRow;
    private View birthdayRow;
    private View donateNameRow;
    private View addressRow;
    private View cellphoneRow;
    private View emailRow;

    private ImageView headImage;
    private TextView nicknameText;
    private TextView birthdayText;
    private TextView sexText;
    private TextView cellphoneText;
    private TextView emailText;

    private ImageView cellphoneIcon;
    private ImageView backgroundImage;

    /**
     * Set only by showDatePickerDialog. The birthday row instead uses showBirthdayPicker, which
     * builds its own local fragment.
     */
    DialogFragment datePickerFragment;

    // birthday value and calendar for date picker
    public Calendar calendar;
    /**
     * Holds the launching intent's "birthday" extra until updateBirthday replaces it with
     * yyyy-MM-dd text; uploadProfile sends it as it is.
     */
    private String birthday = "";
    /**
     * While true, the cellphone row only shows a toast, the check icon is drawn and uploadProfile
     * leaves "cellphone" out of the update. It is set from the "isCellphoneAuth" extra and from
     * request code 10's "isCellphoneValid", and each read defaults to the current value.
     */
    public static boolean cellphoneAuthenticated = false;
    /**
     * When non-null, onResume writes it into the cellphone text, replacing whatever onCreate or
     * onActivityResult put there.
     */
    public static String cellphoneNumber;

    /**
     * "1" selects the boy label and "2" the girl label. showSexDialog sets it and uploadProfile
     * sends it.
     */
    private String gender = "1";

    private String pendingNickname = "";
    private String pendingEmail = "";
    private String pendingCellphone = "";

    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        BeaconApplication footPointApp = (BeaconApplication) getApplication();
        tracker = footPointApp.getTracker();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The toolbar back arrow and onBackPressed both finish with RESULT_OK and an empty intent,
        // so the caller always sees RESULT_OK when the user leaves.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.info_personal));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);

        calendar = Calendar.getInstance();

        headImage = (ImageView) findViewById(R.id.iv_personal_head);
        AppUtils.showCachedImage(headImage);

        nicknameText = (TextView) findViewById(R.id.tv_nickname_personal_information);

        birthdayText = (TextView) findViewById(R.id.tv_birthday_personal_information);

        sexText = (TextView) findViewById(R.id.tv_sex_personal_information);
        cellphoneText = (TextView) findViewById(R.id.tv_cellphone_number_personal_information);
        emailText = (TextView) findViewById(R.id.tv_email_personal_information);

        backgroundImage = (ImageView) findViewById(R.id.iv_background_drawer);
        cellphoneIcon = (ImageView) findViewById(R.id.iv_personal_cellphone_number);

        iconRow = findViewById(R.id.rl_personal_icon);
        iconRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });
        backgroundRow = findViewById(R.id.rl_personal_background);
        backgroundRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, BackgroundActivity.class);
                startActivity(intent);
            }
        });
        nicknameRow = findViewById(R.id.rl_personal_nickname);
        nicknameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, NicknameActivity.class);
                intent.putExtra("nickname", nicknameText.getText().toString());
                // Request code 8: onActivityResult reads the "nickname" extra back, shows it and
                // uploads the profile.
                startActivityForResult(intent, 8);
            }
        });
        sexRow = findViewById(R.id.rl_personal_sex);
        sexRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });
        birthdayRow = findViewById(R.id.rl_personal_birthday);
        birthdayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // use date picker dialog
                showBirthdayPicker();
            }
        });
        donateNameRow = findViewById(R.id.rl_personal_donate_name);
        donateNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, ManagerDonateNameActivity.class);
                startActivity(intent);
            }
        });
        addressRow = findViewById(R.id.rl_personal_address);
        addressRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, ManagerAddressActivity.class);
                startActivity(intent);
            }
        });
        cellphoneRow = findViewById(R.id.rl_personal_cellphone_number);
        // The extra wins when it is present. Otherwise the static keeps the value it last held in
        // this process.
        cellphoneAuthenticated = getIntent().getBooleanExtra("isCellphoneAuth", cellphoneAuthenticated);
        if (cellphoneAuthenticated) {
            // Swaps in the check drawable with 3 px padding for a verified number. onResume
            // repeats this, so a verification made later also shows.
            cellphoneIcon.setPadding(3, 3, 3, 3);
            cellphoneIcon.setImageResource(R.drawable.v2_friend_choose);
        }
        cellphoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cellphoneAuthenticated) {
                    Intent intent = new Intent(PersonalInformationActivity.this, PersonalCellPhoneActivity.class);
                    intent.putExtra("cellphone", cellphoneText.getText().toString());
                    // Request code 10: the child returns the number and its verification flag.
                    startActivityForResult(intent, 10);
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.cellphone_valid),
                            Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });
        emailRow = findViewById(R.id.rl_personal_email_address);
        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInformationActivity.this, PersonalEmailActivity.class);
                intent.putExtra("email", emailText.getText().toString());
                // Request code 9: the returned "email" extra is shown and then uploaded.
                startActivityForResult(intent, 9);
            }
        });

        // Nickname, email and cellphone replace the layout's text only when they are non-empty.
        // Birthday and gender are stored and shown as given.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String nickname = bundle.getString("nick_name");
            if (nickname != null && nickname.length() > 0)
                nicknameText.setText(nickname);

            birthday = bundle.getString("birthday");
            birthdayText.setText(birthday);

            gender = bundle.getString("gender");
            // Only "1" gives the boy label, and any other value shows the girl label.
            if (gender.equals("1")) {
                sexText.setText(getResources().getString(R.string.personal_sex_boy));
            } else {
                sexText.setText(getResources().getString(R.string.personal_sex_girl));
            }

            String email = bundle.getString("email");
            if (email != null && email.length() > 0)
                emailText.setText(email);

            String cellphone = bundle.getString("cellphone");
            if (cellphone != null && cellphone.length() > 0)
                cellphoneText.setText(cellphone);
        }

        // report this screen to analytics
        tracker.setScreenName("Menu-User Profile");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Dispatches on the request code, and any result other than RESULT_OK is ignored. On the
     * avatar path, 5 (gallery) or 6 (camera) leads to 7 (crop), and the path returned from 7 is
     * decoded and shown. Codes 8, 9 and 10 update a text view before calling uploadProfile,
     * because the upload reads the text views, so the new value goes out together with the rest of
     * the profile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5 && resultCode == RESULT_OK) { // to get picture from the gallery
            if (data != null) {
                Uri originalUri = data.getData();
                onSelectedOriginalImageUri(originalUri);

            }
        } else if (requestCode == 6 && resultCode == RESULT_OK) { // to get picture from camera capture
            // The result intent is not read for the camera. The path is rebuilt from the static
            // file name that was handed to the camera as EXTRA_OUTPUT.
            File photoFile = new File(screenshotsDir, photoFileName);
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("path", photoFile.getAbsolutePath());
            startActivityForResult(intent, 7);
        } else if (requestCode == 7 && resultCode == RESULT_OK) { // to get returned data after crop
            if (data != null) {
                String path = data.getStringExtra("path");
                AppUtils.logError(logTag, "crop picture path = " + path);

                // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                // decoded, which leaves both image views empty.
                Bitmap image = BitmapFactory.decodeFile(path);
                headImage.setImageBitmap(image);
                // Also updates the static header image held by MainActivity, so that screen shows
                // the new avatar.
                MainActivity.headerImage.setImageBitmap(image);
            }
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            if (data != null) {
                String nickname = data.getStringExtra("nickname");
                nicknameText.setText(nickname);
                uploadProfile();
            }
        } else if (requestCode == 9 && resultCode == RESULT_OK) {
            if (data != null) {
                String email = data.getStringExtra("email");
                emailText.setText(email);
                uploadProfile();
            }
        } else if (requestCode == 10 && resultCode == RESULT_OK) { // return from cellphone editing, update profile
            if (data != null) {
                String cellphone = data.getStringExtra("cellphone");
                // If the child reports the number as valid, later uploads omit "cellphone", and
                // onResume draws the check icon.
                cellphoneAuthenticated = data.getBooleanExtra("isCellphoneValid", cellphoneAuthenticated);
                cellphoneText.setText(cellphone);
                uploadProfile();
            }
        }
    }

    /**
     * Deal with the back button of Operational System
     * User can finish this activity by clicking either Toolbar back button or the backhand button of the phone
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish(); // to end this activity immediately
    }

    /**
     * Sends the full profile, not only the changed field. Nickname and email come from the text
     * views, birthday and gender from the fields, and the cellphone text is included only while
     * the number is unverified. The JSON travels as the "update_data" form field next to the
     * access token. The call is asynchronous and its callbacks run off the main thread, so UI work
     * goes through runOnUiThread.
     */
    private void uploadProfile() {
        String url = AppPrefs.userUpdateInfoUrl;
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject jsonInfo = new JSONObject();
            jsonInfo.put("nick_name", nicknameText.getText().toString());
            jsonInfo.put("birthday", birthday);
            jsonInfo.put("gender", gender);
            jsonInfo.put("email", emailText.getText().toString());
            if (!cellphoneAuthenticated) // authenticated cellphone number cannot be changed!
                jsonInfo.put("cellphone", cellphoneText.getText().toString());

            // The token comes from AppPrefs for this context. update_data carries the JSON as one
            // string field, not as a nested form.
            FormBody postData = new FormBody.Builder()
                    .add("user_access_token", AppPrefs.getToken(this))
                    .add("update_data", jsonInfo.toString())
                    .build();

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .addHeader("Content-Type", "text/json; Charset=UTF-8")
                    .post(postData)
                    .url(url)
                    .build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    String responseText = null;
                    try {
                        responseText = response.body().string();
                        AppUtils.logDebug(logTag, "response.body" + responseText);

                        JSONObject jsonObject = new JSONObject(responseText);
                        // "status" is read as a string and parsed with Boolean.valueOf, so only
                        // "true" in any letter case counts as success. A JSON boolean true also
                        // works, because getString turns it into "true". A missing key throws
                        // JSONException, which the catch below prints.
                        boolean status = Boolean.valueOf(jsonObject.getString("status"));
                        AppUtils.logError(logTag, "status=" + status);
                        if (status) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        } else {
                            // A status other than true shows a short toast on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "check out your detail", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is only logged, and the user sees no message.
                    AppUtils.logError(logTag, "onFailure IOException=" + e);
                }
            });

        } catch (Exception e) {

        }

    }

    /**
     * Reuses the gender-choice layout as a bottom sheet: the first button is retitled to take a
     * photo and the second to pick from the gallery. Setting lp.y to the screen height with
     * MATCH_PARENT width pushes the dialog to the bottom edge, and a tap outside dismisses it.
     */
    private void showAvatarDialog() {
        View childView = getLayoutInflater().inflate(R.layout.dialog_select_sex, null);
        final Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btTakePicture = (Button) childView.findViewById(R.id.bt_boy_select_sex);
        btTakePicture.setText(getResources().getString(R.string.personal_icon_take));
        btTakePicture.setOnClickListener(new View.OnClickListener() { // to take picture with camera
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The camera starts only when external storage is mounted; otherwise the tap just
                // closes the dialog.
                String storageState = Environment.getExternalStorageState();
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        photoFileName = "";
                        // The current time in milliseconds plus ".png" gives each capture its own
                        // file name.
                        photoFileName = String.valueOf(new Date().getTime()) + ".png";
                        if (!screenshotsDir.exists()) {
                            screenshotsDir.mkdirs();
                        }
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        File photoFile = new File(screenshotsDir, photoFileName);

                        Uri fileUri = Uri.fromFile(photoFile);
                        intent.putExtra("orientation", 0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // Request code 6. If no app handles the capture intent, the exception is
                        // caught and nothing else happens.
                        startActivityForResult(intent, 6);
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            }
        });

        Button btPickImage = (Button) childView.findViewById(R.id.bt_girl_select_sex);
        btPickImage.setText(getResources().getString(R.string.personal_icon_pictures));
        btPickImage.setOnClickListener(new View.OnClickListener() { // to get a picture from the gallery
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 5: the picked image's Uri comes back in data.getData().
                startActivityForResult(intent, 5);
            }
        });

        Button btCancel = (Button) childView.findViewById(R.id.bt_cancel_select_sex);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(childView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();//获取属性
        lp.x = 0;
        lp.y = getWindowManager().getDefaultDisplay().getHeight();//height是屏幕的高度
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Picking an option sets gender, updates the label and uploads before dismissing. Cancel or a
     * tap outside leaves gender unchanged. The window setup matches showAvatarDialog, except the
     * transparent background is left to the dialog style.
     */
    private void showSexDialog() {
        View childView = getLayoutInflater().inflate(R.layout.dialog_select_sex, null);
        final Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);

        Button btBoy = (Button) childView.findViewById(R.id.bt_boy_select_sex);
        btBoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "1";
                sexText.setText(getResources().getString(R.string.personal_sex_boy));
                uploadProfile();
                dialog.dismiss();
            }
        });
        Button btGirl = (Button) childView.findViewById(R.id.bt_girl_select_sex);
        btGirl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "2";
                sexText.setText(getResources().getString(R.string.personal_sex_girl));
                uploadProfile();
                dialog.dismiss();
            }
        });

        Button btCancel = (Button) childView.findViewById(R.id.bt_cancel_select_sex);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(childView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();//获取属性
        lp.x = 0;
        lp.y = getWindowManager().getDefaultDisplay().getHeight();//height是屏幕的高度
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Turns the picked Uri into a file path for CropImageActivity. A Uri with an authority is
     * looked up through MediaStore's DATA column, and any other Uri, such as a file Uri, uses its
     * path as it is. Both branches start the crop with request code 7.
     */
    private void onSelectedOriginalImageUri(Uri originalUri) {
        // TextUtils.isEmpty treats a null authority as empty, so such a Uri takes the path branch.
        if (!TextUtils.isEmpty(originalUri.getAuthority())) {
            // content Uri: resolve the file path through the content resolver
            Cursor cursor = getContentResolver().query(originalUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // A null or empty cursor, or one without the data column, means the picked item cannot
            // be resolved. The user gets a toast and no crop is started.
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
                if (cursor != null) {
                    cursor.close();
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.personal_icon_lost_picture), Toast.LENGTH_SHORT).show();
            } else {

                // Get the absolute path from the Uri of picture got from the gallery
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String imagePath = cursor.getString(columnIndex);
                // The cursor is closed before the crop activity starts.
                cursor.close();
                AppUtils.logInfo(logTag, "path=" + imagePath);

                Intent intent = new Intent(PersonalInformationActivity.this, CropImageActivity.class);
                intent.putExtra("path", imagePath);
                startActivityForResult(intent, 7);
            }
        }
        // Uri without authority: use its path directly
        else {
            AppUtils.logInfo(logTag, "path=" + originalUri.getPath());

            Intent intent = new Intent(PersonalInformationActivity.this, CropImageActivity.class);
            intent.putExtra("path", originalUri.getPath());
            startActivityForResult(intent, 7);
        }
    }

    /**
     * Shows a DatePickerFragment with no arguments and no listener. The birthday row uses
     * showBirthdayPicker instead.
     */
    public void showDatePickerDialog(View v) {
        datePickerFragment = new DatePickerFragment();
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Formats the calendar field as yyyy-MM-dd; month index 0 with day 5 gives "-01-05", because
     * Calendar months count from 0. The field is set before the upload because uploadProfile reads
     * birthday.
     */
    public void updateBirthday() {
        birthday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        birthdayText.setText(birthday);

        uploadProfile();
    }

    /**
     * Writes the picked date into the activity's calendar field, not the local one in
     * showBirthdayPicker, then saves it through updateBirthday. monthOfYear is 0-based, like
     * Calendar.MONTH.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateBirthday();
        }
    };

    /**
     * Opens on today's date from a fresh Calendar, not on the stored birthday. Year, 0-based month
     * and day reach DatePickerFragment through setArguments.
     */
    private void showBirthdayPicker() {
        DatePickerFragment newFragment = new DatePickerFragment();
        final Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        newFragment.setArguments(args);
        // Set a call back to get the date from the DatePickerFragment
        newFragment.setOnDateSetListener(dateSetListener);
        newFragment.show(getSupportFragmentManager(), "Date Picker");
    }

    /**
     * When returning from a child screen, this runs after onActivityResult. A verification result
     * from request code 10 therefore shows in the icon here, and the number verified in
     * PersonalCellPhoneAuthActivity in the cellphone text. Without a verified number the text
     * keeps what onCreate or onActivityResult put there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (cellphoneNumber != null)
            cellphoneText.setText(cellphoneNumber);

        if (cellphoneAuthenticated) {
            cellphoneIcon.setPadding(3, 3, 3, 3);
            cellphoneIcon.setImageResource(R.drawable.v2_friend_choose);
        }
    }
}
