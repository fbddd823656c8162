/*
 * Tests the friends tab, the invite screens and the programme page. Several Facebook accounts are
 * created on the StubServer through fbLogin, and invite links between them are made with
 * userBeenInvited calls before the app is started. friendsTab goes from the launcher through
 * sign-in to the main screen, taps the friends tab and waits for its count. Assertions read the
 * server's User objects, whose fields reflect each call made by the UI or by the test. The UI
 * checks cover the grouped list, the invite code as text, QR, clipboard, LINE and Facebook shares,
 * typed and scanned codes, refusals, a stopped server, the programme page and an expired session.
 */
package com.dornetix.footPoint;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.CustomScannerActivity;
import com.dornetix.footPoint.ui.FriendExplainActivity;
import com.dornetix.footPoint.ui.InputFriendActivity;
import com.dornetix.footPoint.ui.InviteFriendActivity;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends tab, inviting, entering a code, the programme page; from the launcher activity. */
public class FriendTest extends AppSession {

    /** A Facebook account signs in on another phone (the stand-in's account setting names it for that one sign-in). */
    private User account(String fbId, String name) throws Exception {
        // The old values are kept so that both properties are put back in the finally block, even
        // when fbLogin fails.
        String oldId = System.getProperty("fb.id");
        String oldName = System.getProperty("fb.name");
        System.setProperty("fb.id", fbId);
        System.setProperty("fb.name", name);
        try {
            // The access token is "fb-" plus the id, and the account is then read back from the
            // server by that id.
            server.call("fbLogin", new JSONObject().put("fb_access_token", "fb-" + fbId));
        } finally {
            restore("fb.id", oldId);
            restore("fb.name", oldName);
        }
        return server.user(fbId);
    }

    /**
     * A null value means the property was not set before, so it is cleared; System.setProperty
     * would throw NullPointerException for a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** The user enters the inviter's code on their own phone. */
    private JSONObject enterCode(User user, String code) throws Exception {
        // Returns the server's JSON reply, and the callers check its status field.
        return server.call("userBeenInvited", new JSONObject().put("user_access_token", user.token()).put("affiliate_code", code));
    }

    /** From the launcher: sign in (the stand-in's account), main screen, tap the friends tab, wait for the list. */
    private MainActivity friendsTab() throws Exception {
        // The launcher first leads to sign-in, and the activity after that must be the main
        // screen.
        Activity main = Host.next(Host.next(Host.launch(), 10000), 10000);
        assertTrue(main instanceof MainActivity);
        // Entry 3 of title_item_list is the friends tab title. The tab strip's first child holds
        // one TextView per tab, and the tab whose text matches it is clicked.
        String title = main.getResources().getStringArray(R.array.title_item_list)[3];
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) main.findViewById(R.id.tabs_main)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
            }
        }
        // The friend count stays empty until the tab's data has loaded, so non-empty text means
        // the list is ready.
        final TextView count = main.findViewById(R.id.friend_fragment_friend);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return count.getText().length() > 0;
            }
        });
        return (MainActivity) main;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * The latest dialog must be showing and its description must contain "訊息" before it is
     * returned; otherwise an earlier or unrelated dialog could be read.
     */
    private static Dialog awaitDialog() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && Host.describe(ShadowDialog.getLatestDialog()).contains("訊息");
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The no-friend picture is the entry to InviteFriendActivity used by these tests.
     */
    private static Activity openInvite(MainActivity main) throws Exception {
        main.findViewById(R.id.iv_no_friend).performClick();
        Activity invite = Host.next(main, 5000);
        assertTrue(invite instanceof InviteFriendActivity);
        return invite;
    }

    /**
     * me entered mom's code, and leo and amy entered me's code, so the list has an inviter section
     * and an invited section.
     */
    @Test
    public void friendsTabShowsUserInviterAndInvitedWithCounts() throws Exception {
        User me = account("100001", "Footpoint Tester");
        User mom = account("200001", "Mia Chen");
        User leo = account("200002", "Leo Wang");
        User amy = account("200003", "Amy Lin");
        assertTrue(enterCode(me, mom.affiliateCode).getBoolean("status"));
        assertTrue(enterCode(leo, me.affiliateCode).getBoolean("status"));
        assertTrue(enterCode(amy, me.affiliateCode).getBoolean("status"));

        MainActivity main = friendsTab();
        assertEquals("Footpoint Tester", text(main, R.id.member_name_fragment_success));
        // The count is 3: one inviter plus two invited friends.
        assertEquals("3", text(main, R.id.friend_fragment_friend));
        assertEquals("10", text(main, R.id.love_fragment_friend));
        assertEquals("1", text(main, R.id.level_fragment_friend));
        assertEquals(View.GONE, main.findViewById(R.id.ll_no_friend).getVisibility());
        ListView list = (ListView) main.findViewById(R.id.lv_friend_list);
        // There are five rows: two section separators and three friends. Rows of view type 1 are
        // separators, read from textSeparator; the others are read from the friend's name field.
        String[] rows = {"邀請我的好友", "Mia Chen", "我邀請的好友", "Leo Wang", "Amy Lin"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], text(row, list.getAdapter().getItemViewType(i) == 1 ? R.id.textSeparator : R.id.user_name_section_friend));
        }
        View leoRow = list.getAdapter().getView(3, null, list);
        // An invited friend's row shows 5 gold points, with its point block visible.
        assertEquals("5", text(leoRow, R.id.tv_gold_point_section_friend));
        assertEquals(View.VISIBLE, leoRow.findViewById(R.id.ll_point_section_friend).getVisibility());
        assertEquals(2, me.invitedCount);
        assertEquals(me.id, amy.fromUId);
        // The inviter mom received 5 gold points when me entered her code.
        assertEquals(5, mom.goldpoint);

        main.findViewById(R.id.ll_invite_friend).performClick();
        Activity invite = Host.next(main, 5000);
        // With an inviter present, the invite screen gets isMoMInfo true and hides its first
        // block.
        assertTrue(invite.getIntent().getBooleanExtra("isMoMInfo", false));
        assertEquals(View.INVISIBLE, invite.findViewById(R.id.ll1_invite_friend).getVisibility());
    }

    /**
     * With no inviter, only the invited section appears: one separator plus two friends makes 3
     * rows.
     */
    @Test
    public void listGroupsOnlyFilledSectionsAndRecycledRowsShowTheirOwnFriend() throws Exception {
        User me = account("100001", "Footpoint Tester");
        enterCode(account("200002", "Leo Wang"), me.affiliateCode);
        enterCode(account("200003", "Amy Lin"), me.affiliateCode);

        MainActivity main = friendsTab();
        ListView list = (ListView) main.findViewById(R.id.lv_friend_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals("我邀請的好友", text(adapter.getView(0, null, list), R.id.textSeparator));
        View leoRow = adapter.getView(1, null, list);
        // Leo's row given as the recycled view for position 2 must show Amy, so reused rows are
        // rebound to their own friend.
        assertEquals("Amy Lin", text(adapter.getView(2, leoRow, list), R.id.user_name_section_friend));
        View header = adapter.getView(0, null, list);
        // A separator view given as the recycled view for a friend row must still produce Leo's
        // row.
        assertEquals("Leo Wang", text(adapter.getView(1, header, list), R.id.user_name_section_friend));
        assertEquals("2", text(main, R.id.friend_fragment_friend));
    }

    /**
     * With no friend, the count is "0", the picture is shown, the list is hidden, and the invite
     * screen gets no isMoMInfo extra and keeps its first block visible.
     */
    @Test
    public void withNoFriendTheInvitePictureLeadsToInviting() throws Exception {
        MainActivity main = friendsTab();
        assertEquals("0", text(main, R.id.friend_fragment_friend));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_no_friend).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lv_friend_list).getVisibility());
        Activity invite = openInvite(main);
        assertFalse(invite.getIntent().hasExtra("isMoMInfo"));
        assertEquals(View.VISIBLE, invite.findViewById(R.id.ll1_invite_friend).getVisibility());
    }

    /**
     * The invite screen shows the user's affiliate code, encodes it in its QR image, copies and
     * shares it, and sends a scanned inviter code to the server.
     */
    @Test
    public void inviteScreenShowsCodeCopiesSharesAndSendsAScannedCode() throws Exception {
        User mom = account("200001", "Mia Chen");
        Activity invite = openInvite(friendsTab());
        User me = server.user("100001");
        assertEquals(me.affiliateCode, text(invite, R.id.personal_serial_invite_friend));
        Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.iv_qrcode_invite_friend)).getDrawable()).getBitmap();
        // getPixels fills width×height ARGB ints with a row stride of the width, which is the
        // layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(me.affiliateCode, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // Copying puts the code on the clipboard and also shows it as a toast.
        invite.findViewById(R.id.copy_invite_friend).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(me.affiliateCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(me.affiliateCode, ShadowToast.getTextOfLatestToast());

        // The LINE share is an explicit ACTION_SEND of plain text to LINE's package, with the code
        // inside "[ ]".
        invite.findViewById(R.id.line_invite_friend).performClick();
        Intent line = shadowOf(invite).getNextStartedActivity();
        assertEquals("jp.naver.line.android", line.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, line.getAction());
        assertEquals("text/plain", line.getType());
        assertTrue(line.getStringExtra(Intent.EXTRA_TEXT).contains("[ " + me.affiliateCode + " ]"));

        // The Facebook share uses a link to marketUrl, with the code in the description.
        invite.findViewById(R.id.facebook_invite_friend).performClick();
        ShareLinkContent shared = (ShareLinkContent) ShareDialog.lastShownContent;
        assertTrue(shared.getContentDescription().contains("[ " + me.affiliateCode + " ]"));
        assertEquals(AppPrefs.marketUrl, shared.getContentUrl().toString());

        // The scanner is started for a result. Feeding mom's code back as a QR result sends it,
        // and the server then links me to mom, gives me 20 silver points and raises mom's invited
        // count to 1.
        invite.findViewById(R.id.open_qrcode_invite_friend).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(invite).getNextStartedActivityForResult();
        assertEquals(CustomScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(invite).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, mom.affiliateCode).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        assertTrue(Host.describe(awaitDialog()).contains("你已成為 Mia Chen 的好友"));
        assertEquals(mom.id, me.fromUId);
        assertEquals(20, me.silverpoint);
        assertEquals(1, mom.invitedCount);
    }

    /**
     * An unknown code is refused with a message naming it and the screen stays open; a code with
     * spaces around it is accepted once trimmed.
     */
    @Test
    public void typedCodeIsSentTrimmedAndAnUnknownOneIsRefusedWithTheServersMessage() throws Exception {
        User mom = account("200001", "Mia Chen");
        Activity invite = openInvite(friendsTab());
        invite.findViewById(R.id.input_serial_invite_friend).performClick();
        Activity input = Host.next(invite, 5000);
        assertTrue(input instanceof InputFriendActivity);
        EditText field = input.findViewById(R.id.edit_input_friend);

        field.setText("FPNOSUCH");
        input.findViewById(R.id.confirm_input_friend).performClick();
        assertTrue(Host.describe(awaitDialog()).contains("查無此邀請碼：FPNOSUCH"));
        assertFalse(input.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        // The leading and trailing spaces must be stripped before the code is sent.
        field.setText("  " + mom.affiliateCode + " ");
        input.findViewById(R.id.confirm_input_friend).performClick();
        final Activity screen = input;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().contains("你已成為 Mia Chen 的好友"));
        assertEquals(mom.id, server.user("100001").fromUId);
        // Index 1 is the second userBeenInvited call, because the unknown code was the first one.
        assertEquals(mom.affiliateCode, server.log("userBeenInvited").get(1).params.getString("affiliate_code"));
    }

    /**
     * A share with no LINE app and code submissions with the server stopped must leave both
     * screens open.
     */
    @Test
    public void withoutLineOrANetworkTheInviteScreensStayUp() throws Exception {
        Activity invite = openInvite(friendsTab());
        // a phone without LINE: the share button finds no app to open
        shadowOf(app).checkActivities(true);
        invite.findViewById(R.id.line_invite_friend).performClick();
        assertNull(shadowOf(invite).getNextStartedActivity());
        assertFalse(invite.isFinishing());

        invite.findViewById(R.id.input_serial_invite_friend).performClick();
        Activity input = Host.next(invite, 5000);
        // The server is stopped before submitting, so the request fails while its loading dialog
        // is showing.
        server.stop();
        ((EditText) input.findViewById(R.id.edit_input_friend)).setText("FPABCDEF");
        input.findViewById(R.id.confirm_input_friend).performClick();
        final Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending instanceof LoadingDialog);
        // The loading dialog must close after the failure, and the input screen must stay open.
        await(() -> !sending.isShowing());
        assertFalse(input.isFinishing());

        // a scanned code
        invite.findViewById(R.id.open_qrcode_invite_friend).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(invite).getNextStartedActivityForResult();
        shadowOf(invite).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, "FPABCDEF").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        final Dialog loading = ShadowDialog.getLatestDialog();
        // A scanned code shows a new loading dialog of its own, not the one from the typed code.
        assertTrue(loading instanceof LoadingDialog && loading != sending);
        await(() -> !loading.isShowing());
        assertFalse(invite.isFinishing());
    }

    /**
     * A blank code sends nothing, the user's own code is refused, and a second code after one was
     * already entered is refused, with no invite links changed.
     */
    @Test
    public void ownCodeBlankCodeAndASecondCodeAreRefused() throws Exception {
        User mom = account("200001", "Mia Chen");
        User other = account("200002", "Leo Wang");
        MainActivity main = friendsTab();
        User me = server.user("100001");
        // The input screen is opened directly with an explicit intent, without going through the
        // invite screen.
        Activity input = Host.start(new Intent(main, InputFriendActivity.class));
        EditText field = input.findViewById(R.id.edit_input_friend);

        field.setText("   ");
        input.findViewById(R.id.confirm_input_friend).performClick();
        // Runs any posted work so that a request, if one were made, would be in the log before it
        // is checked.
        Host.idle();
        assertTrue(server.log("userBeenInvited").isEmpty());

        field.setText(me.affiliateCode);
        input.findViewById(R.id.confirm_input_friend).performClick();
        assertTrue(Host.describe(awaitDialog()).contains("不能輸入自己的邀請碼"));
        ShadowDialog.getLatestDialog().dismiss();

        // me enters mom's code through the server first, so the code typed next is a second one.
        assertTrue(enterCode(me, mom.affiliateCode).getBoolean("status"));
        field.setText(other.affiliateCode);
        input.findViewById(R.id.confirm_input_friend).performClick();
        assertTrue(Host.describe(awaitDialog()).contains("你已經輸入過邀請碼了"));
        assertEquals(mom.id, me.fromUId);
        assertEquals(0, other.invitedCount);
        // The counts show that only the first code linked anyone: other has 0 invited friends and
        // mom has 1.
        assertEquals(1, mom.invitedCount);
    }

    /**
     * The programme page loads friendUrl, and that URL is fetched again over HTTP to confirm it
     * returns 200 with "好友計畫" in the body.
     */
    @Test
    public void programmePageLoadsTheServersPage() throws Exception {
        MainActivity main = friendsTab();
        main.findViewById(R.id.root_frame_friend).findViewById(R.id.head_fragment_gift).performClick();
        Activity explain = Host.next(main, 5000);
        assertTrue(explain instanceof FriendExplainActivity);
        assertEquals(main.getString(R.string.friend_explain), text(explain, R.id.toolbar_title));
        String url = shadowOf((WebView) explain.findViewById(R.id.wv_webview_friend_explain)).getLastLoadedUrl();
        assertEquals(AppPrefs.friendUrl, url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // The body is read in full as UTF-8; try-with-resources closes the stream.
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("好友計畫"));
        }
    }

    /**
     * After the server is reset, the saved session is no longer accepted: restarting the main
     * screen sends the user to LoginActivity without auto sign-in, closes main with a toast, and
     * the server still has no user 100001.
     */
    @Test
    public void expiredSessionOnTheFriendsTabLeadsBackToSignIn() throws Exception {
        MainActivity main = friendsTab();
        server.reset();
        // Relaunching with the main screen's own intent makes it load its data again with the old
        // session.
        Activity again = Host.start(main.getIntent());
        Activity login = Host.next(again, 10000);
        assertTrue(login instanceof LoginActivity);
        assertFalse(login.getIntent().getBooleanExtra("auto", true));
        assertTrue(again.isFinishing());
        assertEquals("登入已過期，請重新登入", ShadowToast.getTextOfLatestToast());
        assertNull(server.user("100001"));
    }
}
