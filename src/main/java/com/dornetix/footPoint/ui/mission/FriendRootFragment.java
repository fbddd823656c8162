/*
 * Places a FriendFragment in root_frame_friend when the view is built, seeded with the current
 * visibility flag. It keeps the attaching Context and forwards true visibility hints to the child
 * once that child has been created.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

public class FriendRootFragment extends android.support.v4.app.Fragment {

    FragmentTransaction transaction = null;
    FriendFragment friendFragment = null;
    private boolean visibleToUser = false;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView.
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_root_friend, container,
                false);


        transaction = getFragmentManager().beginTransaction();

        friendFragment = new FriendFragment();
        Bundle bundleFriend = new Bundle();
        bundleFriend.putBoolean("isVisibleToUser", visibleToUser);
        friendFragment.setArguments(bundleFriend);

        // The tag "FriendFragment" lets the child be found with findFragmentByTag on the same
        // manager.
        transaction.replace(R.id.root_frame_friend, friendFragment, "FriendFragment");
        transaction.commit();
        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof Activity) {
            Activity _activity = (Activity) context;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // A false hint only updates the flag; the child is not told it became hidden.
        if (isVisibleToUser && friendFragment != null) {
            friendFragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
