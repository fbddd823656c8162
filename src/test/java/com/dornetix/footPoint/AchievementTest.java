/*
 * Robolectric tests that give user 100001 a mission, gift and invite history on the stub server,
 * start the app, and check what the achievements tab and its mission and gift list screens show.
 * Each test goes through signInWith, which runs its history callback between a first and a second
 * launch so that the account exists before it is edited, then openTab to reach the tab's view.
 * Text is checked by view id, stars by the drawable resource they were created from, and request
 * counts by the stub server's log.
 */
package com.dornetix.footPoint;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.GiftAchievementActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.MissionAchievementActivity;
import com.dornetix.footPoint.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The achievements tab and its two lists, from the launcher activity, against the stub server. */
public class AchievementTest extends AppSession {

    /** Signs in once so the account exists, lets the test give it its history, then starts the app again. */
    private MainActivity signInWith(Callable<Void> history) throws Exception {
        // Host.next is applied twice to the first launch, each with a 10000 ms limit, to complete
        // the first sign-in before history edits the account on the server.
        Host.next(Host.next(Host.launch(), 10000), 10000);
        history.call();
        Activity main = Host.next(Host.launch(), 10000);
        // The second launch must produce MainActivity, checked before the cast.
        assertTrue(main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** Selects the achievements tab (title_item_list[4]) and returns its fragment's view. */
    private static View openTab(MainActivity main) throws Exception {
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager_main);
        String title = main.getResources().getStringArray(R.array.title_item_list)[4];
        int index = -1;
        // Finds the tab by its page title rather than a fixed position; if several pages share the
        // title the last one wins, and if none does index stays -1 and the assertion fails.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            index = title.equals(pager.getAdapter().getPageTitle(i)) ? i : index;
        }
        assertTrue(index >= 0);
        pager.setCurrentItem(index);
        // The tab's fragment view may not exist yet right after setCurrentItem, so the test waits
        // for one of its rows before reading anything.
        await(() -> main.findViewById(R.id.rl_mission_success) != null);
        // Returns the window root, so later lookups by id reach every view on screen and not just
        // the row.
        return main.findViewById(R.id.rl_mission_success).getRootView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int star(View view, int id) {
        // Uses Robolectric's shadow to get the resource id the background was created from; the
        // tests below treat v2_icon_ach_star1 as an earned star and v2_icon_ach_star2 as an
        // unearned one.
        return shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void finishMission(User user, String id, String barcode) throws Exception {
        // The authcode comes from the stub server for this mission and user id; a false status
        // fails the test here rather than later in the UI.
        JSONObject body = new JSONObject().put("user_access_token", user.token()).put("mission_id", id)
                .put("authcode", server.authcode(id, user.id)).put("barcode", barcode);
        assertTrue(server.call("missionFinish", body).getBoolean("status"));
    }

    private static User.GiftRecord gift(String id, long time, int gold, int silver, String... serials) {
        User.GiftRecord g = new User.GiftRecord(id, time, gold, silver);
        g.serials.addAll(java.util.Arrays.asList(serials));
        // Expiry is 30 days after the record time in seconds: 30 * 86400 = 2592000.
        g.expireTime = time + 30 * 86400;
        return g;
    }

    @Test
    public void tabShowsPointsNameAndStarsAndItsRowsOpenTheLists() throws Exception {
        MainActivity main = signInWith(() -> {
            User u = server.user("100001");
            finishMission(u, "3101", "FP-3101-COUNTER");
            u.addGift(gift("g2", server.now(), 1, 0, "CAFE-0001", "7788"));
            return null;
        });
        View tab = openTab(main);
        // After mission 3101 and gift g2 the tab shows 1 gold and 30 silver, and the name comes
        // from the stub user's profile.
        assertEquals("1", text(tab, R.id.tv_gold_achievement));
        assertEquals("30", text(tab, R.id.tv_silver_achievement));
        assertEquals("Footpoint Tester", text(tab, R.id.member_name_fragment_success));
        // One mission earns only the first mission star, one gift earns the first gift star, and
        // zero invites leave the first invite star unearned.
        assertEquals(R.drawable.v2_icon_ach_star1, star(tab, R.id.tv_mission_start_1_success));
        assertEquals(R.drawable.v2_icon_ach_star2, star(tab, R.id.tv_mission_start_2_success));
        assertEquals(R.drawable.v2_icon_ach_star1, star(tab, R.id.tv_gift_start_1_success));
        assertEquals(R.drawable.v2_icon_ach_star2, star(tab, R.id.tv_invite_start_1_success));

        tab.findViewById(R.id.rl_mission_success).performClick();
        assertTrue(Host.next(main, 5000) instanceof MissionAchievementActivity);
        tab.findViewById(R.id.rl_gift_success).performClick();
        assertTrue(Host.next(main, 5000) instanceof GiftAchievementActivity);
        tab.findViewById(R.id.rl_invite_success).performClick();
        // The invite row is checked by the class name in the recorded intent rather than through
        // Host.next.
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dornetix.footPoint.ui.StarActivity", invite.getComponent().getClassName());
    }

    @Test
    public void starsFollowTheCountsTheServerRates() throws Exception {
        MainActivity main = signInWith(() -> {
            User u = server.user("100001");
            for (int i = 0; i < 10; i++) {
                // Ten records one day apart, going back from now, added straight to the server
                // history instead of through missionFinish.
                u.missions.add(new User.MissionRecord("3101", server.now() - i * 86400L, "", 1, 30));
            }
            u.invitedCount = 50;
            return null;
        });
        View tab = openTab(main);
        // 10 missions reach 3 of the thresholds 1, 5, 10, 30, 50: three stars, the rest as laid out.
        assertEquals(R.drawable.v2_icon_ach_star1, star(tab, R.id.tv_mission_start_3_success));
        assertEquals(R.drawable.v2_icon_ach_star2, star(tab, R.id.tv_mission_start_4_success));
        // 50 invites: all five; no gift: none.
        assertEquals(R.drawable.v2_icon_ach_star1, star(tab, R.id.tv_invite_start_5_success));
        assertEquals(R.drawable.v2_icon_ach_star2, star(tab, R.id.tv_gift_start_1_success));
    }

    @Test
    public void missionsDoneAreListedWithTheirPointsAndTotals() throws Exception {
        MainActivity main = signInWith(() -> {
            User u = server.user("100001");
            finishMission(u, "3101", "FP-3101-COUNTER");
            finishMission(u, "1002", "FP-1002-STAGE");
            return null;
        });
        openTab(main).findViewById(R.id.rl_mission_success).performClick();
        Activity list = Host.next(main, 5000);
        final ListView missions = list.findViewById(R.id.lv_mission_achievement_list);
        // The list fills asynchronously, so the test waits for both rows before reading them.
        await(() -> missions.getAdapter().getCount() == 2);
        // Rows come newest first: 1002, finished second, is row 0.
        View newest = missions.getAdapter().getView(0, null, missions);
        assertEquals("掃描舞台條碼", text(newest, R.id.tv_info_item_mission));
        assertEquals("+0", text(newest, R.id.tv_gold_item_mission));
        assertEquals("+20", text(newest, R.id.tv_silver_item_mission));
        assertEquals(todayInTaiwan(), text(newest, R.id.tv_date_item_mission));
        assertEquals("服務台掃一掃", text(missions.getAdapter().getView(1, null, missions), R.id.tv_info_item_mission));
        // The totals add up both missions: count 2, gold 1 + 0 = 1, silver 30 + 20 = 50, so 3101
        // is the one worth 1 gold and 30 silver.
        assertEquals("2", text(list.getWindow().getDecorView(), R.id.tv_mission_success_mission_achievement));
        assertEquals("1", text(list.getWindow().getDecorView(), R.id.tv_gold_number_mission_achievement));
        assertEquals("50", text(list.getWindow().getDecorView(), R.id.tv_slivers_number_mission_achievement));
    }

    @Test
    public void missionPagesStopAtTheServerTotal() throws Exception {
        MainActivity main = signInWith(() -> {
            User u = server.user("100001");
            for (int i = 0; i < 12; i++) {
                // Record i is (12 - i) days old, so i = 0 is the oldest and i = 11 is one day old.
                u.missions.add(new User.MissionRecord("3101", server.now() - (12 - i) * 86400L, "", 1, 30));
            }
            return null;
        });
        openTab(main).findViewById(R.id.rl_mission_success).performClick();
        final Activity list = Host.next(main, 5000);
        final ListView missions = list.findViewById(R.id.lv_mission_achievement_list);
        await(() -> missions.getAdapter().getCount() == StubServer.MISSION_PAGE);
        // Scrolled to the end, the second page comes; at the end of all rows, no further page is asked for.
        missions.smoothScrollToPosition(missions.getCount() - 1);
        assertTrue(Host.waitForFrames(list, () -> missions.getAdapter().getCount() == 12, 10000));
        missions.smoothScrollToPosition(11);
        assertTrue(Host.waitForFrames(list, () -> missions.getLastVisiblePosition() == 11, 10000));
        // The condition is never true, so this just lets frames run for 500 ms, giving any extra
        // page request time to appear before the log is counted.
        Host.waitForFrames(list, () -> false, 500);
        // Exactly two userMissionList calls: one per page, and none once the server total is
        // reached.
        assertEquals(2, server.log("userMissionList").size());
        assertEquals(View.GONE, list.findViewById(R.id.tv_no_mission_achievement).getVisibility());
        assertEquals("12", text(list.getWindow().getDecorView(), R.id.tv_mission_success_mission_achievement));
    }

    @Test
    public void giftsRedeemedAreListedWithTheirDetails() throws Exception {
        final long t = 1700000000L;
        MainActivity main = signInWith(() -> {
            User u = server.user("100001");
            u.addGift(gift("g1", t, 0, 50, "WALL-0001"));
            u.addGift(gift("g2", t + 60, 1, 0, "CAFE-0001", "7788"));
            User.GiftRecord bottle = gift("g3", t + 120, 5, 0);
            bottle.noteName = "王小明";
            bottle.noteTel = "0912345678";
            bottle.noteAddress = "台北市信義區松高路11號";
            u.addGift(bottle);
            User.GiftRecord lunch = gift("g4", t + 180, 0, 100, "DONATE-0001");
            lunch.noteName = "林大華";
            u.addGift(lunch);
            return null;
        });
        openTab(main).findViewById(R.id.rl_gift_success).performClick();
        Activity list = Host.next(main, 5000);
        final RecyclerView gifts = list.findViewById(R.id.rv_gift_achievement_list);
        await(() -> gifts.getAdapter().getItemCount() == 4);
        View root = list.getWindow().getDecorView();
        // Totals: 4 gifts, gold 0 + 1 + 5 + 0 = 6, silver 50 + 0 + 0 + 100 = 150.
        assertEquals("4", text(root, R.id.tv_gift_success_gift_achievement));
        assertEquals("6", text(root, R.id.tv_gold_number_gift_achievement));
        assertEquals("150", text(root, R.id.tv_slivers_number_gift_achievement));

        // Expected rows newest first, g4 down to g1.
        String[] names = {"捐一份營養午餐", "足跡保溫瓶", "超商咖啡兌換券", "音樂節紀念桌布"};
        // The detail text follows what each record carries: a donor name gives donor and serial;
        // recipient fields give recipient, address and the processing shipping line; two serials
        // give serial and password; a serial without a note also shows the expiry.
        String[] details = {
                list.getString(R.string.gift_achievement_donor, "林大華") + "\n" + list.getString(R.string.gift_achievement_serial, "DONATE-0001"),
                list.getString(R.string.gift_achievement_recipient, "王小明", "0912345678") + "\n"
                        + list.getString(R.string.gift_achievement_address, "台北市信義區松高路11號") + "\n"
                        + list.getString(R.string.gift_achievement_shipping, list.getString(R.string.order_processing)),
                list.getString(R.string.gift_achievement_serial, "CAFE-0001") + "\n" + list.getString(R.string.gift_achievement_password, "7788")
                        + "\n" + list.getString(R.string.gift_achievement_expire, AppUtils.formatDate(t + 60 + 30 * 86400)),
                list.getString(R.string.gift_achievement_serial, "WALL-0001") + "\n"
                        + list.getString(R.string.gift_achievement_expire, AppUtils.formatDate(t + 30 * 86400))};
        // The gold column is the cost with a minus sign, so a gift paid in silver shows -0.
        String[] gold = {"-0", "-5", "-1", "-0"};
        for (int i = 0; i < names.length; i++) {
            // Each row is created and bound through the adapter directly, so rows off screen are
            // checked too.
            RecyclerView.ViewHolder holder = gifts.getAdapter().createViewHolder(gifts, gifts.getAdapter().getItemViewType(i));
            gifts.getAdapter().bindViewHolder(holder, i);
            assertEquals(names[i], text(holder.itemView, R.id.tv_name_item_gift_achievement));
            assertEquals(details[i], text(holder.itemView, R.id.tv_detail_item_gift_achievement));
            assertEquals(gold[i], text(holder.itemView, R.id.tv_gold_item_gift_achievement));
        }
    }

    @Test
    public void missionListKeepsItsRowsAfterAnEmptyPageAndOpensWithoutNetwork() throws Exception {
        MainActivity main = signInWith(() -> {
            User u = server.user("100001");
            for (int i = 0; i < 12; i++) {
                u.missions.add(new User.MissionRecord("3101", server.now() - (12 - i) * 86400L, "", 1, 30));
            }
            return null;
        });
        View tab = openTab(main);
        tab.findViewById(R.id.rl_mission_success).performClick();
        final Activity list = Host.next(main, 5000);
        final ListView missions = list.findViewById(R.id.lv_mission_achievement_list);
        await(() -> missions.getAdapter().getCount() == StubServer.MISSION_PAGE);
        // The two oldest records leave the history on the server before the next page is asked for.
        server.user("100001").missions.subList(0, 2).clear();
        missions.smoothScrollToPosition(missions.getCount() - 1);
        assertTrue(Host.waitForFrames(list, () -> server.log("userMissionList").size() == 2, 10000));
        Host.waitForFrames(list, () -> false, 500);
        assertEquals(StubServer.MISSION_PAGE, missions.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.tv_no_mission_achievement).getVisibility());

        // With no network the list opens empty.
        server.stop();
        tab.findViewById(R.id.rl_mission_success).performClick();
        final Activity offline = Host.next(main, 5000);
        // Waits a fixed second, since there is no row count to wait for.
        Host.waitFor(() -> false, 1000);
        assertEquals(0, ((ListView) offline.findViewById(R.id.lv_mission_achievement_list)).getAdapter().getCount());
        // Restarts the stub and stores it back in the inherited server field.
        server = StubServer.start();
    }

    @Test
    public void giftsWithoutASerialYetAreListed() throws Exception {
        final long t = 1700000000L;
        MainActivity main = signInWith(() -> {
            User u = server.user("100001");
            u.addGift(gift("g1", t, 0, 50));
            u.addGift(gift("g5", t + 60, 3, 0));
            return null;
        });
        openTab(main).findViewById(R.id.rl_gift_success).performClick();
        Activity list = Host.next(main, 5000);
        final RecyclerView gifts = list.findViewById(R.id.rv_gift_achievement_list);
        await(() -> gifts.getAdapter().getItemCount() == 2);
        // A gift with no serial still gets the serial line with an empty value; only g1, the older
        // gift, adds an expiry line.
        String[] details = {list.getString(R.string.gift_achievement_serial, ""),
                list.getString(R.string.gift_achievement_serial, "") + "\n"
                        + list.getString(R.string.gift_achievement_expire, AppUtils.formatDate(t + 30 * 86400))};
        for (int i = 0; i < details.length; i++) {
            RecyclerView.ViewHolder holder = gifts.getAdapter().createViewHolder(gifts, gifts.getAdapter().getItemViewType(i));
            gifts.getAdapter().bindViewHolder(holder, i);
            assertEquals(details[i], text(holder.itemView, R.id.tv_detail_item_gift_achievement));
        }
    }
}
