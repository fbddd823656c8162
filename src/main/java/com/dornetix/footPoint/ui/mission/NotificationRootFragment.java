package com.dornetix.footPoint.ui.mission;

import android.os.Bundle;
import android.support.v4.b.ac;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

/**
 * Container that always places a fresh NotificationFragment in root_frame_notification whenever
 * its view is built.
 */
public class NotificationRootFragment extends android.support.v4.b.r {

    private final static String logTag = NotificationRootFragment.class.getSimpleName();

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root_notification, container, false);


        ac transaction = l().a();
        // A new child is created each time, so its list is rebuilt from the cache and the network.
        transaction.b(R.id.root_frame_notification, new NotificationFragment(), "NotificationFragment");
        transaction.b();
        return view;

    }
}
