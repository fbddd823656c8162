package com.dornetix.footPoint.ui.mission;

import android.os.Bundle;
import android.support.v4.b.ac;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

/**
 * Container that places an AchievementFragment in root_frame_achievement and passes visibility on
 * to it.
 */
public class AchievementRootFragment extends android.support.v4.b.r {

    ac transaction = null;

    AchievementFragment achievementFragment = null;
    private boolean visibleToUser = false;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_root_achievement, container,
                false);


        transaction = l().a();

        achievementFragment = new AchievementFragment();
        Bundle bundleAchievement = new Bundle();
        // Visibility is captured once, when the child is created; later changes reach it only
        // through the override below.
        bundleAchievement.putBoolean("isVisibleToUser", visibleToUser);
        achievementFragment.g(bundleAchievement);

        transaction.b(R.id.root_frame_achievement, achievementFragment, "AchievementFragment");
        transaction.b();
        return view;

    }

    @Override
    public void g(boolean isVisibleToUser) {
        super.g(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // Only a switch to visible is forwarded, and only after the child exists.
        if (isVisibleToUser && achievementFragment != null) {
            achievementFragment.g(isVisibleToUser);
        }
    }
}
