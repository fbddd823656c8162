package com.dornetix.footPoint;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.ui.MainActivity;

import static org.junit.Assert.assertTrue;

/** The user's way from the app's start through the missions tab (tab 0), shared by the mission tests. */
final class MissionTab {

    private MissionTab() {
    }

    /** Waits until the fragment with this tag is on screen in the mission tab. */
    static Fragment shown(final MainActivity main, final String tag) throws Exception {
        assertTrue(tag, Host.waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null && f.getView().isShown();
        }, 10000));
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void waitForText(final Activity screen, final String text) throws Exception {
        assertTrue(text, Host.waitFor(() -> Host.describe(screen).contains(text), 10000));
    }

    /** The grid cell whose name view shows this text. */
    static View cell(GridView grid, int nameId, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView nameView = grid.getChildAt(i).findViewById(nameId);
            if (name.equals(nameView.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + name);
    }

    /** The grid of the fragment with this tag, once it shows this text. */
    private static GridView grid(MainActivity main, String tag, int gridId, String text) throws Exception {
        Fragment fragment = shown(main, tag);
        waitForText(main, text);
        return (GridView) fragment.getView().findViewById(gridId);
    }

    /** The vendor grid, once it shows this vendor. */
    static GridView vendors(MainActivity main, String vendor) throws Exception {
        return grid(main, "MissionChannelFragment", R.id.gv_mission_channel, vendor);
    }

    /** Home: taps a category tile and waits for its vendor grid. */
    static GridView openCategory(MainActivity main, int tile, String vendor) throws Exception {
        shown(main, "MissionFragment5").getView().findViewById(tile).performClick();
        return vendors(main, vendor);
    }

    /** Home: taps a category tile, then a vendor, and waits for the vendor's mission grid to show this mission. */
    static GridView missions(MainActivity main, int tile, String vendor, String mission) throws Exception {
        cell(openCategory(main, tile, vendor), R.id.tv_name_mission_channel, vendor)
                .findViewById(R.id.iv_mission_channel).performClick();
        return grid(main, "ChannelListFragment", R.id.gv_channel_list, mission);
    }
}
