package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.r;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;

/**
 * Shows the bingo layout.
 */
public class BingoFragment extends r {

  /**
   * Assigned only in a(Activity), from the Activity passed in.
   */
  Context context;
  private com.google.android.gms.a.i tracker;

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);

    // The cast requires the application to be a BeaconApplication. Any other application class
    // throws ClassCastException.
    BeaconApplication application = (BeaconApplication) j().getApplication();
    tracker = application.getTracker();
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    super.a(inflater, container, savedInstanceState);

    // attachToRoot is false, so container only supplies layout parameters and the view is returned
    // unattached.
    return inflater.inflate(R.layout.fragment_bingo, container, false);
  }

  @Override
  public void a(Activity activity) {
    super.a(activity);
    context = activity;
  }

  @Override
  public void d(Bundle savedInstanceState) {
    super.d(savedInstanceState);
  }

}
