/*
 * Wraps a NotificationFragment: each view creation replaces whatever is in root_frame_notification
 * with a new instance tagged "NotificationFragment" and commits right away. No arguments are
 * passed, and visibility hints are not forwarded.
 */
package com.dornetix.footPoint.ui.mission;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

public class NotificationRootFragment extends android.support.v4.app.Fragment {

    private final static String logTag = NotificationRootFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root_notification, container, false);


        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.root_frame_notification, new NotificationFragment(), "NotificationFragment");
        transaction.commit();
        return view;

    }
}
