/*
 * Robolectric tests that sign in from the start screen (signInFromStart, inherited from
 * AppSession) and drive the profile screens reached from the main screen's drawer against a
 * StubServer. They check both what each screen shows and what the server's record for account
 * "100001" holds afterwards. The helpers open a screen by tapping a row and taking the screen it
 * starts from Host. Reads of server state happen under the server's monitor, both directly and
 * inside polling waits. The gateway helper replaces the server on its own address to simulate
 * failed requests, and the crop tests either feed touch events into CropImageView or exercise
 * CropArea's geometry directly.
 */
package com.dornetix.footPoint;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.BackgroundActivity;
import com.dornetix.footPoint.ui.CropImageActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.ManagerDonateNameActivity;
import com.dornetix.footPoint.ui.NicknameActivity;
import com.dornetix.footPoint.ui.PersonalCellPhoneActivity;
import com.dornetix.footPoint.ui.PersonalCellPhoneAuthActivity;
import com.dornetix.footPoint.ui.PersonalEmailActivity;
import com.dornetix.footPoint.ui.PersonalInformationActivity;
import com.dornetix.footPoint.ui.widget.CropArea;
import com.dornetix.footPoint.ui.widget.CropImageView;
import com.dornetix.footPoint.ui.widget.ImageCropHelper;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screens and the donation names: the profile, reached from the drawer of the main screen. */
public class ProfileTest extends AppSession {

    /**
     * Goes through the inherited openMenu with the drawer's profile item; the cast fails if that
     * item opens any other screen.
     */
    static PersonalInformationActivity profile(MainActivity main) throws Exception {
        return (PersonalInformationActivity) openMenu(main, R.string.menu_profile);
    }

    /** Taps a row of the screen and returns the screen it opens. */
    static Activity open(Activity screen, int row) throws Exception {
        screen.findViewById(row).performClick();
        // Host.next is allowed up to 5000 ms to produce the screen that the click started.
        return Host.next(screen, 5000);
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * setText replaces the whole text in one change with no key events, and the screens react to
     * it (the nickname counter updates, for example).
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private User user() {
        // Locks the same monitor that waitFor uses, so each read of the stub's user record is made
        // under the server's lock.
        synchronized (server) {
            return server.user("100001");
        }
    }

    /**
     * The server goes down behind a gateway on its address: the gateway answers the named calls
     * (name, JSON, ...) as the server did, and every other call with this status and page (no body
     * when empty), or, with status 0, drops the connection unanswered. Stop it with stop(0).
     */
    static HttpServer gateway(StubServer server, int status, String page, String... answers) throws IOException {
        // The address is taken before stopping, so the gateway can bind the same host and port and
        // the app keeps calling the address it already knows.
        URI base = URI.create(server.baseUrl());
        server.stop();
        final Map<String, String> json = new HashMap<String, String>();
        // answers holds name/JSON pairs; an odd count throws ArrayIndexOutOfBoundsException. Each
        // key is the server's base path plus the name: with a base path of /api/, "userUpdateInfo"
        // is matched as /api/userUpdateInfo.
        for (int i = 0; i < answers.length; i += 2) {
            json.put(base.getPath() + answers[i], answers[i + 1]);
        }
        HttpServer gateway = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        // A single context at "/" catches every path, so calls without a named answer reach the
        // fallback status and page.
        gateway.createContext("/", exchange -> {
            // The request body is read to the end before any reply is written.
            exchange.getRequestBody().readAllBytes();
            String answer = json.get(exchange.getRequestURI().getPath());
            if (answer == null && status == 0) {
                // Closing without sending headers looks to the client like a dropped connection,
                // not an HTTP error.
                exchange.close();
                return;
            }
            byte[] body = (answer != null ? answer : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer != null ? "application/json" : "text/html; charset=utf-8");
            // Named answers always go out as 200 with JSON. For HttpServer a length of -1 means no
            // body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(answer != null ? 200 : status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        return gateway;
    }

    /** A gallery app whose picked picture is no longer there: its provider finds no row for it. */
    public static class EmptyGallery extends ContentProvider {
        /**
         * Returning true reports the provider as loaded, so Robolectric can register it under an
         * authority.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the requested columns but no rows, so any lookup of a picked picture
            // finds nothing.
            return new MatrixCursor(projection);
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits while the screens run, reading the server's state under its lock. */
    private boolean waitFor(final Callable<Boolean> condition) throws Exception {
        // Host.waitFor polls the condition for up to 10000 ms, and each check takes the server's
        // monitor, just as user() does.
        return Host.waitFor(() -> {
            synchronized (server) {
                return condition.call();
            }
        }, 10000);
    }

    @Test
    public void profileShowsDetailsAndSavesSexAndBirthday() throws Exception {
        // The stub account begins with this nickname, birthday, sex and email, which the profile
        // shows on opening.
        PersonalInformationActivity profile = profile(signInFromStart());
        assertEquals("Footpoint Tester", text(profile, R.id.tv_nickname_personal_information));
        assertEquals("1990-01-15", text(profile, R.id.tv_birthday_personal_information));
        assertEquals("男", text(profile, R.id.tv_sex_personal_information));
        assertEquals("tester@example.com", text(profile, R.id.tv_email_personal_information));
        // opening it sends nothing over the server's profile
        assertTrue(server.log("userUpdateInfo").isEmpty());

        profile.findViewById(R.id.rl_personal_sex).performClick();
        // Picking the girl option shows "女" at once and is saved to the server as gender "2".
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_girl_select_sex).performClick();
        assertEquals("女", text(profile, R.id.tv_sex_personal_information));
        assertTrue(waitFor(() -> "2".equals(user().gender)));

        profile.findViewById(R.id.rl_personal_birthday).performClick();
        // Lets the date picker dialog appear before it is read as the latest dialog.
        Host.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 4 is May and is shown as "1988-05-20".
        picker.updateDate(1988, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("1988-05-20", text(profile, R.id.tv_birthday_personal_information));
        // The server keeps the birthday as epoch seconds at midnight in UTC+8: 1988-05-20 00:00
        // +08:00, which is 1988-05-19 16:00 UTC.
        final long may20 = LocalDate.of(1988, 5, 20).atStartOfDay(ZoneOffset.ofHours(8)).toEpochSecond();
        assertTrue(waitFor(() -> user().birthday == may20));
        // Saving the birthday leaves the gender saved just before it, and the nickname, unchanged
        // on the server.
        assertEquals("2", user().gender);
        assertEquals("Footpoint Tester", user().nickName);
    }

    @Test
    public void nicknameIsSavedAndShown() throws Exception {
        MainActivity main = signInFromStart();
        PersonalInformationActivity profile = profile(main);
        NicknameActivity nickname = (NicknameActivity) open(profile, R.id.rl_personal_nickname);
        assertEquals("Footpoint Tester", text(nickname, R.id.edit_nickname));
        type(nickname, R.id.edit_nickname, "小腳丫");
        // "小腳丫" is 3 characters, so the counter shows its length over the limit of 10.
        assertEquals("3/10", text(nickname, R.id.tv_count_nickname));
        nickname.findViewById(R.id.confirm_nickname).performClick();
        assertTrue(nickname.isFinishing());

        // Once the nickname screen is finished, the profile shows the new name and the server
        // receives it.
        Host.returnTo(profile, nickname);
        assertEquals("小腳丫", text(profile, R.id.tv_nickname_personal_information));
        assertTrue(waitFor(() -> "小腳丫".equals(user().nickName)));

        // back on the main screen, the drawer and the profile opened again carry the new name
        profile.finish();
        // The drawer name may change only after the main screen resumes, so it is polled rather
        // than read once.
        Host.back(profile, main);
        assertTrue(waitFor(() -> "小腳丫".equals(text(main, R.id.tv_name_drawer))));
        assertEquals("小腳丫", text(profile(main), R.id.tv_nickname_personal_information));
    }

    @Test
    public void emailIsSavedAndShown() throws Exception {
        PersonalInformationActivity profile = profile(signInFromStart());
        PersonalEmailActivity email = (PersonalEmailActivity) open(profile, R.id.rl_personal_email_address);
        assertEquals("tester@example.com", text(email, R.id.edit_personal_email));
        type(email, R.id.edit_personal_email, "walker@foot.tw");
        email.findViewById(R.id.confirm_personal_email).performClick();
        assertTrue(email.isFinishing());

        Host.returnTo(profile, email);
        assertEquals("walker@foot.tw", text(profile, R.id.tv_email_personal_information));
        assertTrue(waitFor(() -> "walker@foot.tw".equals(user().email)));
    }

    @Test
    public void emptyNicknameBadEmailAndBadNumberAreRefused() throws Exception {
        PersonalInformationActivity profile = profile(signInFromStart());
        NicknameActivity nickname = (NicknameActivity) open(profile, R.id.rl_personal_nickname);
        // The cross empties the field; confirming an empty nickname leaves the screen open.
        nickname.findViewById(R.id.iv_cross_nickname).performClick();
        assertEquals("", text(nickname, R.id.edit_nickname));
        nickname.findViewById(R.id.confirm_nickname).performClick();
        assertFalse(nickname.isFinishing());

        PersonalEmailActivity email = (PersonalEmailActivity) open(profile, R.id.rl_personal_email_address);
        // Text with no "@" is refused with a format toast.
        type(email, R.id.edit_personal_email, "walker.foot.tw");
        email.findViewById(R.id.confirm_personal_email).performClick();
        assertEquals("請輸入正確格式", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        email.findViewById(R.id.iv_cross_personal_email).performClick();
        email.findViewById(R.id.confirm_personal_email).performClick();
        // Clearing the field and confirming raise the toast count by exactly two, and the screen
        // still does not finish.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(email.isFinishing());

        PersonalCellPhoneActivity phone = (PersonalCellPhoneActivity) open(profile, R.id.rl_personal_cellphone_number);
        // A number that does not start with 09 is refused with the screen's own message.
        type(phone, R.id.edit_cellphone, "0812345678");
        phone.findViewById(R.id.confirm_personal_cellphone).performClick();
        assertEquals(phone.getString(R.string.personal_cellpone_input_currect_cellphone_number), ShadowToast.getTextOfLatestToast());
        // Nine digits starting with 09 are refused as well; the check below shows that no update
        // reached the server.
        type(phone, R.id.edit_cellphone, "091234567");
        phone.findViewById(R.id.confirm_personal_cellphone).performClick();
        // A condition that is never true turns this into a 300 ms pause, long enough for any
        // background request to reach the log.
        Host.waitFor(() -> false, 300);
        assertTrue(server.log("userUpdateInfo").isEmpty());
        assertEquals("Footpoint Tester", user().nickName);
    }

    @Test
    public void cellphoneIsBoundWithTheCodeSentToIt() throws Exception {
        PersonalInformationActivity profile = profile(signInFromStart());
        PersonalCellPhoneActivity phone = (PersonalCellPhoneActivity) open(profile, R.id.rl_personal_cellphone_number);
        type(phone, R.id.edit_cellphone, "0912345678");
        phone.findViewById(R.id.confirm_personal_cellphone).performClick();
        // Confirming saves the number on the server first and then replaces the phone screen with
        // the code screen.
        Activity auth = Host.next(phone, 10000);
        assertTrue(auth instanceof PersonalCellPhoneAuthActivity);
        assertTrue(phone.isFinishing());
        assertEquals("0912345678", user().cellphone);

        // the code went by SMS; a wrong one is refused
        String code = user().cellphoneAuthcode;
        // Picks a code that is certain to differ from the one the server generated.
        type(auth, R.id.edit_personal_cellphone_authcode, code.equals("000000") ? "111111" : "000000");
        auth.findViewById(R.id.confirm_personal_cellphone_auth_check).performClick();
        assertTrue(Host.waitFor(() -> "驗證碼錯誤".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(auth.isFinishing());
        // A wrong code leaves the server's verified flag unset and keeps the code screen open.
        assertFalse(user().cellphoneValided);

        type(auth, R.id.edit_personal_cellphone_authcode, code);
        auth.findViewById(R.id.confirm_personal_cellphone_auth_check).performClick();
        assertTrue(Host.waitFor(auth::isFinishing, 10000));
        assertEquals("手機驗證成功", ShadowToast.getTextOfLatestToast());
        assertTrue(user().cellphoneValided);

        Host.returnTo(profile, phone);
        assertEquals("0912345678", text(profile, R.id.tv_cellphone_number_personal_information));
        // After verification the profile shows the number with a non-null indicator icon.
        assertTrue(((ImageView) profile.findViewById(R.id.iv_personal_cellphone_number)).getDrawable() != null);
        // a verified number is not edited again
        profile.findViewById(R.id.rl_personal_cellphone_number).performClick();
        // Once the number is verified, tapping its row only shows a toast and starts no screen.
        assertEquals(profile.getString(R.string.cellphone_valid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void aNumberSavedButNotYetVerifiedIsKeptByLaterEdits() throws Exception {
        PersonalInformationActivity profile = profile(signInFromStart());
        PersonalCellPhoneActivity phone = (PersonalCellPhoneActivity) open(profile, R.id.rl_personal_cellphone_number);
        type(phone, R.id.edit_cellphone, "0912345678");
        phone.findViewById(R.id.confirm_personal_cellphone).performClick();
        Activity auth = Host.next(phone, 10000);
        assertEquals("0912345678", user().cellphone);
        // the code screen is left without a code
        auth.onBackPressed();
        Host.returnTo(profile, phone);
        assertEquals("0912345678", text(profile, R.id.tv_cellphone_number_personal_information));

        NicknameActivity nickname = (NicknameActivity) open(profile, R.id.rl_personal_nickname);
        type(nickname, R.id.edit_nickname, "小腳丫");
        nickname.findViewById(R.id.confirm_nickname).performClick();
        Host.returnTo(profile, nickname);
        assertTrue(waitFor(() -> "小腳丫".equals(user().nickName)));
        // The later nickname save keeps both the shown and the stored number.
        assertEquals("0912345678", text(profile, R.id.tv_cellphone_number_personal_information));
        assertEquals("0912345678", user().cellphone);
    }

    @Test
    public void cellphoneScreensHideTheLoaderAndStayWhenTheServerIsOutOfReach() throws Exception {
        PersonalInformationActivity profile = profile(signInFromStart());
        PersonalCellPhoneActivity phone = (PersonalCellPhoneActivity) open(profile, R.id.rl_personal_cellphone_number);
        type(phone, R.id.edit_cellphone, "0912345678");
        // the number is saved, then the connection drops when the code is asked for
        HttpServer down = gateway(server, 0, "", "userUpdateInfo", "{\"status\":true,\"message\":\"使用者資訊更新成功\"}");
        try {
            phone.findViewById(R.id.confirm_personal_cellphone).performClick();
            // A 2000 ms pause, after which the phone screen is still open and has started nothing.
            Host.waitFor(() -> false, 2000);
            assertFalse(phone.isFinishing());
            assertNull(shadowOf(phone).getNextStartedActivity());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            down.stop(0);
        }

        // no network at all: the number is not saved
        phone.findViewById(R.id.confirm_personal_cellphone).performClick();
        final Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving instanceof LoadingDialog);
        // The loading dialog shown for the save is hidden again after the failure.
        assertTrue(Host.waitFor(() -> !saving.isShowing(), 10000));
        assertFalse(phone.isFinishing());

        // Starts the code screen directly with the number extra, to try checking a code while the
        // server is unreachable.
        Activity auth = Host.start(new Intent(profile, PersonalCellPhoneAuthActivity.class).putExtra("cellphone", "0912345678"));
        type(auth, R.id.edit_personal_cellphone_authcode, "123456");
        auth.findViewById(R.id.confirm_personal_cellphone_auth_check).performClick();
        Host.waitFor(() -> false, 2000);
        assertFalse(auth.isFinishing());
        // A failed check leaves the profile's static cellphoneAuthenticated flag false.
        assertFalse(PersonalInformationActivity.cellphoneAuthenticated);
    }

    private static void touch(CropImageView view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The event is given to onTouchEvent directly, not dispatched through the view tree, and
        // then recycled.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** A finger drags on the crop view from (x, y) by (dx, dy). */
    private static void drag(CropImageView view, float x, float y, float dx, float dy) {
        // DOWN, a MOVE halfway, a MOVE to the end, then UP, followed by Host.idle so any work the
        // view posted runs before the caller checks geometry.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        Host.idle();
    }

    @Test
    public void pickedPictureIsCroppedAndShownAsAvatar() throws Exception {
        PersonalInformationActivity profile = profile(signInFromStart());
        // a picture in the gallery, 400 x 300
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png");
        picture.getParentFile().mkdirs();
        // ImageIO writes a real 400 by 300 PNG into external storage for the gallery to hand back.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);

        // a picture the gallery hands back but no longer has: nothing to crop
        ProviderInfo gallery = new ProviderInfo();
        gallery.authority = "com.example.gallery";
        // Registers EmptyGallery under this authority, so the content URI below resolves to it.
        Robolectric.buildContentProvider(EmptyGallery.class).create(gallery);
        profile.findViewById(R.id.rl_personal_icon).performClick();
        // In the picture-source dialog, the button with id bt_girl_select_sex starts the gallery
        // pick, while bt_boy_select_sex starts the camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_girl_select_sex).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/photos/7")));
        // A picked URI whose provider returns no row leads to the lost-picture toast, and no crop
        // screen is started.
        assertEquals(profile.getString(R.string.personal_icon_lost_picture), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());

        profile.findViewById(R.id.rl_personal_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_girl_select_sex).performClick();
        pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery (another app) hands the chosen picture back
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        CropImageActivity crop = (CropImageActivity) Host.next(profile, 5000);
        final CropImageView view = crop.findViewById(R.id.gl_modify_avatar_image);
        // Crop areas appear only once the image has loaded, so the test waits for them.
        assertTrue(Host.waitFor(() -> view.cropAreas.size() > 0, 5000));
        crop.findViewById(R.id.gl_modify_avatar_rotate_right).performClick();
        // Rotating right swaps the sides, so 400 by 300 becomes 300 wide and 400 high.
        assertTrue(Host.waitFor(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 300, 5000));
        assertEquals(400, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());

        CropArea area = view.cropAreas.get(0);
        RectF before = new RectF(area.cropRect);
        // Dragging from the centre moves the area: 20 left and 10 down, with its width unchanged.
        drag(view, area.rect.centerX(), area.rect.centerY(), -20, 10);
        assertTrue(area.cropRect.left < before.left && area.cropRect.top > before.top);
        assertEquals(before.width(), area.cropRect.width(), 0.01);
        RectF moved = new RectF(area.cropRect);
        // Dragging the bottom-right corner grows the area while its left edge stays put, and it
        // stays square.
        drag(view, area.rect.right, area.rect.bottom, 30, 30);
        assertEquals(moved.left, area.cropRect.left, 0.01);
        assertTrue(area.cropRect.width() > moved.width());
        assertEquals(area.cropRect.width(), area.cropRect.height(), 0.01);

        crop.findViewById(R.id.gl_modify_avatar_save).performClick();
        assertTrue(crop.isFinishing());
        String path = shadowOf(crop).getResultIntent().getStringExtra("path");
        // The cropped picture is saved to ImageCropHelper.appDirectory plus ".jpg" and returned as
        // the "path" extra.
        assertEquals(ImageCropHelper.appDirectory + ".jpg", path);

        Host.returnTo(profile, crop);
        Bitmap avatar = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.iv_personal_head)).getDrawable()).getBitmap();
        assertEquals(path, shadowOf(avatar).getCreatedFromPath());
        // The saved avatar is square, 300 by 300.
        assertEquals(300, avatar.getWidth());
        assertEquals(300, avatar.getHeight());
        // The main screen's static header image is loaded from the same saved file.
        Bitmap header = ((BitmapDrawable) MainActivity.headerImage.getDrawable()).getBitmap();
        assertEquals(path, shadowOf(header).getCreatedFromPath());
    }

    @Test
    public void cameraPictureIsCroppedAndShownAsAvatar() throws Exception {
        PersonalInformationActivity profile = profile(signInFromStart());
        // External storage has to report as mounted for the camera option to start a capture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        profile.findViewById(R.id.rl_personal_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_boy_select_sex).performClick();
        Intent capture = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(output.getPath());
        // The capture is told to write into screenshotsDir, and the crop screen is later given
        // that same file.
        assertEquals(PersonalInformationActivity.screenshotsDir, photo.getParentFile());
        // the camera (another app) writes a 200 x 100 picture there
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The camera returns no data Intent, so the profile relies on the output file it named
        // itself.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);

        CropImageActivity crop = (CropImageActivity) Host.next(profile, 5000);
        assertEquals(photo.getAbsolutePath(), crop.getIntent().getStringExtra("path"));
        final CropImageView view = crop.findViewById(R.id.gl_modify_avatar_image);
        assertTrue(Host.waitFor(() -> view.cropAreas.size() > 0, 5000));
        crop.findViewById(R.id.gl_modify_avatar_save).performClick();
        Host.returnTo(profile, crop);
        Bitmap avatar = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.iv_personal_head)).getDrawable()).getBitmap();
        assertEquals(ImageCropHelper.appDirectory + ".jpg", shadowOf(avatar).getCreatedFromPath());
        // For a 200 by 100 photo, the saved avatar's height equals the photo's shorter side, 100.
        assertEquals(100, avatar.getHeight());
    }

    @Test
    public void cropAreaHitsMovesAndGrowsWithinTheImage() {
        CropArea area = new CropArea(new View(RuntimeEnvironment.getApplication()));
        // With an identity matrix the screen rect equals the crop rect inside a 400 by 300 image.
        area.init(new Matrix(), new Rect(0, 0, 400, 300), new RectF(100, 50, 300, 250), false, true);
        assertEquals(new Rect(100, 50, 300, 250), area.rect);
        // A point inside gives MOVE, a point near an edge gives that edge's grow flag, a point
        // near a corner combines two flags, and a point far away gives GROW_NONE.
        assertEquals(CropArea.MOVE, area.hitTest(200, 150));
        assertEquals(CropArea.GROW_LEFT, area.hitTest(105, 150));
        assertEquals(CropArea.GROW_RIGHT | CropArea.GROW_BOTTOM, area.hitTest(298, 252));
        assertEquals(CropArea.GROW_NONE, area.hitTest(10, 10));

        // moved past the image's edge, it stops at the edge
        area.resize(CropArea.MOVE, 500, 0);
        assertEquals(new RectF(200, 50, 400, 250), area.cropRect);
        // grown from the left, it stays square and inside the image
        area.resize(CropArea.GROW_LEFT, -300, 0);
        assertEquals(new RectF(100, 0, 400, 300), area.cropRect);
        // shrunk, it keeps a least size
        area.resize(CropArea.GROW_LEFT, 1000, 0);
        assertEquals(24, area.cropRect.width(), 0.01);
        assertEquals(24, area.cropRect.height(), 0.01);
        assertEquals(400, area.cropRect.right, 0.01);

        area.setDisabled(true);
        // A disabled area reports GROW_NONE even for a point that would otherwise hit its edge.
        assertEquals(CropArea.GROW_NONE, area.hitTest(390, 150));
    }

    @Test
    public void chosenBackgroundIsKeptAndShownInTheDrawer() throws Exception {
        MainActivity main = signInFromStart();
        PersonalInformationActivity profile = profile(main);
        BackgroundActivity background = (BackgroundActivity) open(profile, R.id.rl_personal_background);
        final GridView grid = (GridView) background.findViewById(R.id.gridview_background);
        // The picker shows nine backgrounds, and at first item 0 carries the check mark.
        assertTrue(Host.waitFor(() -> grid.getChildCount() == 9, 5000));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iv_check_item_gridview_background).getVisibility());

        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertTrue(Host.waitFor(() -> grid.getChildAt(4).findViewById(R.id.iv_check_item_gridview_background)
                .getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.iv_check_item_gridview_background).getVisibility());
        // The choice is stored as position 4 under "position_background" in the
        // "setting_background" preferences.
        assertEquals(4, main.getSharedPreferences("setting_background", Context.MODE_PRIVATE).getInt("position_background", -1));

        // back on the main screen the drawer header shows it
        background.finish();
        profile.finish();
        Host.returnTo(main, null);
        // Position 4, the fifth item, gives the drawer header the pic_sidefigure_05_s drawable.
        assertEquals(R.drawable.pic_sidefigure_05_s,
                shadowOf(main.findViewById(R.id.ll_header_drawer).getBackground()).getCreatedFromResId());

        // and the picker opens on it again
        BackgroundActivity again = (BackgroundActivity) open(profile, R.id.rl_personal_background);
        final GridView grid2 = (GridView) again.findViewById(R.id.gridview_background);
        assertTrue(Host.waitFor(() -> grid2.getChildCount() == 9, 5000));
        // When the picker opens again, the check mark starts on the stored position.
        assertEquals(View.VISIBLE, grid2.getChildAt(4).findViewById(R.id.iv_check_item_gridview_background).getVisibility());
        assertEquals(View.INVISIBLE, grid2.getChildAt(0).findViewById(R.id.iv_check_item_gridview_background).getVisibility());
    }

    @Test
    public void donationNamesAreListed() throws Exception {
        ManagerDonateNameActivity names = (ManagerDonateNameActivity) open(profile(signInFromStart()), R.id.rl_personal_donate_name);
        final ListView list = (ListView) names.findViewById(R.id.lv_manager_donate_name_list);
        // The list's adapter holds ten names, but its rows are checked only after they are laid
        // out.
        assertEquals(10, list.getCount());
        assertTrue(Host.waitFor(() -> list.getChildCount() > 1, 5000));
        assertEquals("帥哥人0", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name_item_manager_donate_name)).getText().toString());
        // Host.describe of the screen includes the second name, "帥哥人1".
        assertTrue(Host.describe(names).contains("帥哥人1"));
        assertEquals(names.getString(R.string.donate_name_manager), text(names, R.id.toolbar_title));
    }
}
