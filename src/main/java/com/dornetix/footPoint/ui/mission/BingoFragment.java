/*
 * Shows the bingo layout with no data of its own: onAttach stores the host Activity, onCreate
 * takes the analytics tracker from the application, and onCreateView only inflates fragment_bingo.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;

/**
 * Shows the bingo layout.
 */
public class BingoFragment extends Fragment {

  /**
   * Assigned only in onAttach, from the Activity passed in.
   */
  Context context;
  private com.google.android.gms.analytics.Tracker tracker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The cast throws ClassCastException unless the app's Application class is BeaconApplication.
    BeaconApplication application = (BeaconApplication) getActivity().getApplication();
    tracker = application.getTracker();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The view is inflated with attachToRoot false because the fragment manager adds it to the
    // container.
    return inflater.inflate(R.layout.fragment_bingo, container, false);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    context = activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

}
