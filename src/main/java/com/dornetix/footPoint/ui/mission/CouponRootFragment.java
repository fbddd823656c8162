/*
 * Puts a CouponFragment into root_frame_coupon when the view is built, with the current visibility
 * as its "isVisibleToUser" argument. setUserVisibleHint keeps that flag and passes true hints to
 * the child once it exists.
 */
package com.dornetix.footPoint.ui.mission;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

public class CouponRootFragment extends android.support.v4.app.Fragment {

    FragmentTransaction transaction = null;

    CouponFragment couponFragment = null;
    private boolean visibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_root_coupon, container,
                false);


        // replace removes any fragment already in root_frame_coupon, so a rebuilt view gets a
        // fresh CouponFragment carrying the flag as it stands now.
        transaction = getFragmentManager().beginTransaction();

        couponFragment = new CouponFragment();
        Bundle bundleCoupon = new Bundle();
        bundleCoupon.putBoolean("isVisibleToUser", visibleToUser);
        couponFragment.setArguments(bundleCoupon);

        transaction.replace(R.id.root_frame_coupon, couponFragment, "CouponFragment");
        transaction.commit();
        return view;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (isVisibleToUser && couponFragment != null) {
            couponFragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
