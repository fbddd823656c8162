/*
 * Each time the view is built, puts a fresh MissionFragment3 into root_frame_sell under the tag
 * "SellFragment", replacing any fragment there. It commits at once and passes no arguments.
 */
package com.dornetix.footPoint.ui.mission;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

public class SellRootFragment extends android.support.v4.app.Fragment {

    private static final String logTag = SellRootFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_root_sell, container,
                false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.root_frame_sell, new MissionFragment3(), "SellFragment");
        transaction.commit();
        return view;

    }
}
