/*
 * Builds a screen that shows the member's gold and silver points, display name, head image and
 * three rows of five achievement stars, all read from AppPrefs while the view is created. onAttach
 * runs first: it stores the host Activity in the context field and queues a pop for each back
 * stack entry. onCreate then takes the analytics tracker from the application. onCreateView sizes
 * the header from the screen width, fills the views, paints the stars, wires the three rows to
 * open their Activities and finally sends an "Achievement" screen view through that tracker.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.GiftAchievementActivity;
import com.dornetix.footPoint.ui.MissionAchievementActivity;
import com.dornetix.footPoint.ui.StarActivity;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

/**
 * Shows the member's points and achievement stars.
 */
public class AchievementFragment extends Fragment {

  private static final String TAG = AchievementFragment.class.getSimpleName();

  /**
   * Each row is found and given its click listener in setupRowListeners.
   */
  private View missionSuccessRow;
  private View giftSuccessRow;
  private View inviteSuccessRow;
  /**
   * Assigned only in onAttach. View building and the row click handlers read it, so that method
   * must have run before either of them.
   */
  Context context;
  /**
   * Filled once in onCreateView from AppPrefs; nothing in this class refreshes them later.
   */
  private TextView goldPointsText, silverPointsText;
  private TextView goldExpireText, silverExpireText;
  private RelativeLayout silverExpireLayout, goldExpireLayout;

  private com.google.android.gms.analytics.Tracker tracker;

  private TextView memberNameView;

  /**
   * Copied from the "isVisibleToUser" argument in onCreateView; stays false when no arguments were
   * set.
   */
  private boolean visibleToUser = false;
  private ImageView headImage;

  private TextView pointsExpireText;

  /**
   * Runs after onAttach and before onCreateView, so the tracker exists by the time onCreateView
   * sends the screen view.
   */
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
    View rootView = inflater.inflate(R.layout.fragment_achievement, container, false);

    // Sizes the header before any other view is read, so the new layout params are in place before
    // the first layout pass.
    resizeHeaderViews(rootView);

    headImage = (ImageView) rootView.findViewById(R.id.head_fragment_success);
    goldPointsText = (TextView) rootView.findViewById(R.id.tv_gold_achievement);
    silverPointsText = (TextView) rootView.findViewById(R.id.tv_silver_achievement);
    goldExpireText = (TextView) rootView.findViewById(R.id.tv_expire_goldpoint);
    silverExpireText = (TextView) rootView.findViewById(R.id.tv_expire_silverpoint);
    pointsExpireText = (TextView) rootView.findViewById(R.id.tv_points_expire);
    silverExpireLayout = (RelativeLayout) rootView.findViewById(R.id.rl_expire_silverpoint);
    goldExpireLayout = (RelativeLayout) rootView.findViewById(R.id.rl_expire_goldpoint);

    // The expiry label and both expiry rows start hidden; the expiry texts are still filled below,
    // so they are ready if these views are shown later.
    pointsExpireText.setVisibility(View.GONE);
    silverExpireLayout.setVisibility(View.GONE);
    goldExpireLayout.setVisibility(View.GONE);

    // The context field is cast to Activity, so it must hold the Activity stored by onAttach.
    goldPointsText.setText(AppPrefs.getGoldPoint((Activity) context));
    silverPointsText.setText(AppPrefs.getSilverPoint((Activity) context));
    // getActivity() and the context field refer to the same Activity here, since onAttach stored
    // it.
    goldExpireText.setText(AppPrefs.getExpireGoldPoint(getActivity()));
    silverExpireText.setText(AppPrefs.getExpireSilverPoint(getActivity()));

    memberNameView = (TextView) rootView.findViewById(R.id.member_name_fragment_success);
    // Without this check the layout's default text stays in place when no display name is stored.
    if (AppPrefs.getDisplayName(getActivity()) != null) {
      memberNameView.setText(AppPrefs.getDisplayName(getActivity()));
    }

    // getArguments() is null when the fragment was created without arguments, so the flag keeps
    // its default of false.
    Bundle args = getArguments();
    if (null != args) {
      visibleToUser = args.getBoolean("isVisibleToUser", false);
    }

    // Each star count is stored as a string and converted with Integer.valueOf below.
    String missionStar = AppPrefs.getMissionStar(context);
    String giftStar = AppPrefs.getGiftStar(context);
    String inviteStar = AppPrefs.getInvitedStar(context);

    // Integer.valueOf throws NumberFormatException for a null or non-numeric string, which makes
    // onCreateView fail; a valid value is unboxed to int for the setter.
    setMissionStars(rootView, Integer.valueOf(missionStar));
    setGiftStars(rootView, Integer.valueOf(giftStar));
    setInviteStars(rootView, Integer.valueOf(inviteStar));

    reserveSpace(rootView, 20);

    // Must run after inflation, because the rows are looked up in rootView.
    setupRowListeners(rootView);

    // AppUtils fills the head image found above, which resizeHeaderViews already made square.
    AppUtils.showCachedImage(headImage);

    // Report this screen to analytics.
    tracker.setScreenName("Achievement");
    tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

    return rootView;
  }

  /**
   * The fragment calls this before onCreate, so the Activity stored here is the one used by the
   * casts in onCreateView and by the row click handlers.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    context = activity;

    // Only the guard uses this snapshot. The loop bound calls getBackStackEntryCount() again on
    // every pass, so it is re-read after each popBackStack().
    final int backStackEntryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
    // popBackStack() only queues the pop, so the count read by the loop condition does not drop
    // while the loop runs; with 3 entries the loop queues 3 pops, which clears the stack once they
    // run.
    if (backStackEntryCount > 0) {
      for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Wires up the application's various rows to jump to the application's Activities.
   *
   * @param rootView The root View of this fragment within which we find the rows.
   */

  private void setupRowListeners(View rootView) {
    // Each handler builds its Intent from the context field, which onAttach set.
    missionSuccessRow = rootView.findViewById(R.id.rl_mission_success);
    missionSuccessRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, MissionAchievementActivity.class);
        startActivity(intent);
      }
    });

    giftSuccessRow = rootView.findViewById(R.id.rl_gift_success);
    giftSuccessRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, GiftAchievementActivity.class);

        startActivity(intent);
      }
    });

    // Only this row adds a custom popup animation; the other two rows use the default transition.
    inviteSuccessRow = rootView.findViewById(R.id.rl_invite_success);
    inviteSuccessRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, StarActivity.class);

        //- push new activity, set out new activity animation.
        startActivity(intent);
        // overridePendingTransition only applies to a transition that has just been requested, so
        // it must stay directly after startActivity(intent).
        getActivity().overridePendingTransition(R.anim.activity_popup_in, R.anim.activity_popup_out);
      }
    });
  }

  /**
   * Sizes the header banner to the full screen width and the head image to a square; e.g. width
   * 1080 px gives (int)(1080 * 0.345) = 372, so the banner is 1080 x 372 and the head 372 x 372.
   */
  private void resizeHeaderViews(View rootView) {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int height = displaymetrics.heightPixels;
    int width = displaymetrics.widthPixels;

    // The layout params are changed in place, which works because the view has not been laid out
    // yet.
    RelativeLayout top = (RelativeLayout) rootView.findViewById(R.id.rl_success_toppic);
    top.getLayoutParams().height = (int) (width * 0.345);
    top.getLayoutParams().width = width;

    ImageView head = (ImageView) rootView.findViewById(R.id.head_fragment_success);
    head.getLayoutParams().height = (int) (width * 0.345);
    head.getLayoutParams().width = (int) (width * 0.345);
  }


  private void reserveSpace(View rootView, int count) {}

  /**
   * Lights the first count mission stars with star1; e.g. count 3 paints stars 1 to 3 and leaves
   * stars 4 and 5 with the layout's own background.
   */
  private void setMissionStars(View rootView, int count) {
    ImageView mission1 = (ImageView) rootView.findViewById(R.id.tv_mission_start_1_success);
    ImageView mission2 = (ImageView) rootView.findViewById(R.id.tv_mission_start_2_success);
    ImageView mission3 = (ImageView) rootView.findViewById(R.id.tv_mission_start_3_success);
    ImageView mission4 = (ImageView) rootView.findViewById(R.id.tv_mission_start_4_success);
    ImageView mission5 = (ImageView) rootView.findViewById(R.id.tv_mission_start_5_success);

    switch (count) {
      case 1:
        mission1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 2:
        mission1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 3:
        mission1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 4:
        mission1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 5:
        mission1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        mission5.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      // Any count outside 1 to 5, including 0, negatives and values above 5, sets all five stars
      // to star2.
      default:
        mission1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        mission2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        mission3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        mission4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        mission5.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        break;
    }
  }

  /**
   * Same rule as setMissionStars, applied to the gift star row: 1 to 5 lights that many stars with
   * star1, and any other value sets all five to star2.
   */
  private void setGiftStars(View rootView, int count) {
    ImageView gift1 = (ImageView) rootView.findViewById(R.id.tv_gift_start_1_success);
    ImageView gift2 = (ImageView) rootView.findViewById(R.id.tv_gift_start_2_success);
    ImageView gift3 = (ImageView) rootView.findViewById(R.id.tv_gift_start_3_success);
    ImageView gift4 = (ImageView) rootView.findViewById(R.id.tv_gift_start_4_success);
    ImageView gift5 = (ImageView) rootView.findViewById(R.id.tv_gift_start_5_success);
    switch (count) {
      case 1:
        gift1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 2:
        gift1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 3:
        gift1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 4:
        gift1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 5:
        gift1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        gift5.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      default:
        gift1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        gift2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        gift3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        gift4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        gift5.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        break;
    }
  }

  /**
   * Same rule as setMissionStars for the invite row; e.g. count 6 falls to the default and shows
   * five star2 icons.
   */
  private void setInviteStars(View rootView, int count) {
    ImageView invite1 = (ImageView) rootView.findViewById(R.id.tv_invite_start_1_success);
    ImageView invite2 = (ImageView) rootView.findViewById(R.id.tv_invite_start_2_success);
    ImageView invite3 = (ImageView) rootView.findViewById(R.id.tv_invite_start_3_success);
    ImageView invite4 = (ImageView) rootView.findViewById(R.id.tv_invite_start_4_success);
    ImageView invite5 = (ImageView) rootView.findViewById(R.id.tv_invite_start_5_success);

    switch (count) {
      case 1:
        invite1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 2:
        invite1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 3:
        invite1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 4:
        invite1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      case 5:
        invite1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        invite5.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star1));
        break;
      default:
        invite1.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        invite2.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        invite3.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        invite4.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        invite5.setBackground(getResources().getDrawable(R.drawable.v2_icon_ach_star2));
        break;
    }
  }
}
