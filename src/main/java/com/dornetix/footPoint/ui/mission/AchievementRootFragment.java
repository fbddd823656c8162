/*
 * Embeds an AchievementFragment in this fragment's root_frame_achievement container when the view
 * is built, passing the visibility flag known at that moment as the "isVisibleToUser" argument.
 * Afterwards it forwards each visible hint straight to that child.
 */
package com.dornetix.footPoint.ui.mission;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

public class AchievementRootFragment extends android.support.v4.app.Fragment {

    FragmentTransaction transaction = null;

    AchievementFragment achievementFragment = null;
    /**
     * Starts false, so a child built before any hint arrives is told it is not visible.
     */
    private boolean visibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_root_achievement, container,
                false);


        transaction = getFragmentManager().beginTransaction();

        achievementFragment = new AchievementFragment();
        Bundle bundleAchievement = new Bundle();
        bundleAchievement.putBoolean("isVisibleToUser", visibleToUser);
        achievementFragment.setArguments(bundleAchievement);

        transaction.replace(R.id.root_frame_achievement, achievementFragment, "AchievementFragment");
        transaction.commit();
        return view;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // Only hints of true are passed on, and only once the child exists. A hint that comes
        // before onCreateView reaches the child solely through its argument.
        if (isVisibleToUser && achievementFragment != null) {
            achievementFragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
