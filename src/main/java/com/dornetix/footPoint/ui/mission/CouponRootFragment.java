package com.dornetix.footPoint.ui.mission;

import android.os.Bundle;
import android.support.v4.b.ac;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.R;

/**
 * Container that places a CouponFragment in root_frame_coupon and passes visibility on to it.
 */
public class CouponRootFragment extends android.support.v4.b.r {

    ac transaction = null;

    CouponFragment couponFragment = null;
    private boolean visibleToUser = false;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_root_coupon, container,
                false);


        transaction = l().a();

        couponFragment = new CouponFragment();
        Bundle bundleCoupon = new Bundle();
        // The child starts with the visibility known when the view is built; later changes go
        // through the override below.
        bundleCoupon.putBoolean("isVisibleToUser", visibleToUser);
        couponFragment.g(bundleCoupon);

        transaction.b(R.id.root_frame_coupon, couponFragment, "CouponFragment");
        transaction.b();
        return view;

    }

    @Override
    public void g(boolean isVisibleToUser) {
        super.g(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // Hidden state is never forwarded, only becoming visible, and only once the child exists.
        if (isVisibleToUser && couponFragment != null) {
            couponFragment.g(isVisibleToUser);
        }
    }
}
