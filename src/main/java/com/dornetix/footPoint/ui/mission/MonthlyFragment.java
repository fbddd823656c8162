/*
 * Runs a daily sign-in screen made of a vertical pager of month calendars, today's and tomorrow's
 * silver points, and a sign button. onCreate fixes the starting year and month, and onCreateView
 * uses them to place the pager on that month. The pager's adapter builds pages from a pool of five
 * calendar views and also listens to scrolling, passing each newly shown month to listener.
 * Pressing the sign button posts the user's token, marks today in the shared RollcallCalendarView
 * flags, redraws the visible month and reloads the stored gold and silver totals. loadDailyPoints,
 * signIn and loadUserPoints each post the token as JSON and act only when the reply's status is
 * true.
 */
package com.dornetix.footPoint.ui.mission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.calendar.RollcallCalendarView;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyFragment extends android.support.v4.app.Fragment {
	private static final String TAG = MonthlyFragment.class.getSimpleName();
	private VerticalViewPager pager;
	private CalendarPagerAdapter adapter;
	Context context;

	private TextView todaySilverView;
	private TextView tomorrowSilverView;
	private TextView currentMonthView;
	private ImageView signButton;

	Toolbar toolbar;
	TextView toolbarTitle;

	private com.google.android.gms.analytics.Tracker tracker;

	public interface OnMonthChangedListener {
		void onMonthChanged(int year, int month);
	}

	/**
	 * Writes the month with a one-based number, so (2016, 2) shows "2016.3"; the null check covers
	 * calls made before onCreateView binds the label.
	 */
	private OnMonthChangedListener defaultListener = new OnMonthChangedListener() {
		@Override
		public void onMonthChanged(int year, int month) {
			if (currentMonthView != null)
				currentMonthView.setText(year + "." + (month + 1));
		}
	};

	/**
	 * Kept non-null because setListener replaces null with defaultListener; onDetach relies on
	 * this to drop an outside listener.
	 */
	private OnMonthChangedListener listener = defaultListener;

	/**
	 * -1 until replaced with the current date, or the month given to newInstance, which happens
	 * before the pager is built.
	 */
	int year = -1;
	int month = -1;

	/**
	 * month is zero-based as in Calendar, so 0 is January.
	 */
	public static MonthlyFragment newInstance(int year, int month) {
		AppUtils.logError(TAG, "newInstance " + year + "/" + month);
		MonthlyFragment fragment = new MonthlyFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("year", year);
		bundle.putInt("month", month);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BeaconApplication application = (BeaconApplication) getActivity().getApplication();
		tracker = application.getTracker();
		// Starts from the current month; arguments replace it only when they contain year, and
		// month is then read with getInt, which gives 0 if that key is absent.
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		// newInstance 給的年月
		if (getArguments() != null && getArguments().containsKey("year")) {
			year = getArguments().getInt("year");
			month = getArguments().getInt("month");
		}

		AppUtils.logError(TAG, "onCreate " + year + "." + month);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_monthly, container, false);
		currentMonthView = (TextView) rootView.findViewById(R.id.tv_current_month);
		pager = (VerticalViewPager) rootView.findViewById(R.id.vviewPager);
		todaySilverView = (TextView) rootView.findViewById(R.id.today_silverpoint_monthly);
		tomorrowSilverView = (TextView) rootView.findViewById(R.id.tomorrow_silverpoint_monthly);
		signButton = (ImageView) rootView.findViewById(R.id.sign_monthly);

		// The adapter reads pager in refreshCurrent and in its scroll callbacks, so pager has to
		// be bound before the adapter is used.
		adapter = new CalendarPagerAdapter(getActivity(), year, month);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(adapter);

		// Example: March 2016 (month 2) is 14 months after January 2015, so the pager opens at
		// position 2500 + 14 = 2514.
		pager.setCurrentItem(adapter.getPositionFor(year, month));
		// With one page kept on each side, at most three consecutive positions hold views, and
		// those differ modulo 5, so no pooled view is added to the container twice.
		pager.setOffscreenPageLimit(1);

		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays unclickable until one of signIn's response callbacks re-enables
				// it, which blocks repeated posts while a request is pending.
				signIn();
				signButton.setClickable(false);
			}
		});
		// loadDailyPoints and signIn cast context to Activity, which relies on onAttach having run
		// before onCreateView.
		loadDailyPoints();

		setupToolbar();

		tracker.setScreenName("Mission-Daily Sign In");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onDetach() {
		// Restores defaultListener so that a detached fragment stops calling an outside listener.
		setListener(null);
		super.onDetach();
	}
	/**
	 * Takes the toolbar and toolbar_title from the host activity's layout, so both ids must exist
	 * there; the navigation icon pops the fragment back stack.
	 */
	private void setupToolbar(){
		//setup toolbar
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.v2_bt_return);
		toolbar.setTitle("");
		((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
		toolbarTitle.setText(getArguments().getString("name"));
	}

	public void setListener(OnMonthChangedListener listener) {
		if (listener == null)
			this.listener = defaultListener;
		else
			this.listener = listener;
	}

	class CalendarPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private Context context;
		/**
		 * Anchor month: position getCount() / 2, which is 2500, shows January 2015.
		 */
		final Calendar baseDate;
		private RollcallCalendarView[] dayViews;

		public CalendarPagerAdapter(Context context, int year, int month) {
			this.context = context;
			baseDate = Calendar.getInstance();
			baseDate.set(2015, Calendar.JANUARY, 1);
			// Five views are reused by position modulo 5 rather than one view per month.
			dayViews = new RollcallCalendarView[5];
			for (int i = 0; i < 5; i++) {
				dayViews[i] = new RollcallCalendarView(MonthlyFragment.this.getActivity());
			}
		}

		// the middle page (half of the page count) shows January 2015
		public YearMonth getYearMonth(int position) {
			Calendar cal = (Calendar) baseDate.clone();
			// Example: position 2512 adds 12 months, and Calendar rolls this over to year 2016,
			// month 0.
			cal.add(Calendar.MONTH, position - getCount() / 2);
			return new YearMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
		}

		public int getPositionFor(int year, int month) {
			Calendar cal = Calendar.getInstance();
			// Setting day 1 lets Calendar carry an out-of-range month into the year before
			// counting, so (2015, 12) becomes January 2016.
			cal.set(year, month, 1);
			return monthsSince(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)) + getCount() / 2;
		}

		private int monthsSince(int year, int month) {
			int baseYear = 2015;
			int baseMonth = Calendar.JANUARY;
			// Counts whole months from January 2015 to the given month; the result is negative for
			// earlier months.
			return (year - baseYear) * 12 + (month - baseMonth);
		}

		public void refreshCurrent() {
			if (dayViews == null || dayViews.length == 0)
				return;

			// The month on screen is the pooled view of the pager's current position.
			dayViews[pager.getCurrentItem() % 5].refresh();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each position reuses pooled view position % 5 and sets it to its month, so 2514 puts
			// March 2016 into view 4.
			AppUtils.logError(TAG, "instantiateItem " + position);
			Calendar cal = (Calendar) baseDate.clone();
			cal.add(Calendar.MONTH, position - getCount() / 2);

			int viewIndex = position % 5;
			container.addView(dayViews[viewIndex]);
			dayViews[viewIndex].setMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
			return dayViews[viewIndex];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			AppUtils.logError(TAG, "destroyItem " + position);
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// 5000 pages give about 2500 months, roughly 208 years, on each side of January 2015.
			return 5000;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Starts at 0, so the first scroll callback at any other position reports its month; the
		 * start of a drag resets it to the current page.
		 */
		private int lastPage;

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					AppUtils.logError(TAG, "SCROLL_STATE_IDLE");
					break;

				case ViewPager.SCROLL_STATE_DRAGGING:
					AppUtils.logError(TAG, "SCROLL_STATE_DRAGGING");
					// Recording the page at drag start means onPageScrolled reports only when the
					// scroll reaches a different position.
					lastPage = pager.getCurrentItem();
					break;

				case ViewPager.SCROLL_STATE_SETTLING:
					AppUtils.logError(TAG, "SCROLL_STATE_SETTLING");
					break;

				default:
					break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position is the first page currently in view, so the listener fires once per change
			// of that page, with a zero-based month.
			if (lastPage != position) {
				lastPage = position;
				YearMonth yearMonth = getYearMonth(position);
				listener.onMonthChanged(yearMonth.year, yearMonth.month);
				AppUtils.logError(TAG, position + " onPageScrolled- " + " " + yearMonth.year + "." + yearMonth.month);
			}
		}

		@Override
		public void onPageSelected(int position) {
		}
	}

	/**
	 * Holds a year and a zero-based month, as Calendar.MONTH returns them.
	 */
	public class YearMonth {
		public int year;
		public int month;

		public YearMonth(int year, int month) {
			this.year = year;
			this.month = month;
		}
	}

	/**
	 * Posts the token to the rollcall-info endpoint; with status true it shows today's silver
	 * points and a sentence built from tomorrow's value, and all four point fields must be present
	 * or nothing changes.
	 */
	private void loadDailyPoints() {

		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

		JSONObject jsonReq = new JSONObject();
		try {
			// The cast holds because context is assigned from the Activity passed to the
			// onAttach override.
			jsonReq.put("user_access_token", AppPrefs.getToken((Activity) context));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		cz.msebera.android.httpclient.entity.StringEntity json = null;
		try {
			json = new cz.msebera.android.httpclient.entity.StringEntity(jsonReq.toString());
			json.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(context, AppPrefs.rollcallInfoUrl, json, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				AppUtils.logError(TAG, "response=" + json.toString());
				try {
					boolean status = json.getBoolean("status");

					if (status) {
						String todayGoldpoint = json.getString("today_goldpoint");
						String todaySilverpoint = json.getString("today_silverpoint");
						String tomorrowGoldpoint = json.getString("tomorrow_goldpoint");
						String tomorrowSilverpoint = json.getString("tomorrow_silverpoint");

						todaySilverView.setText(todaySilverpoint);
						tomorrowSilverView.setText("明天可領" + tomorrowSilverpoint + "銀幣喔！");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				AppUtils.logError(TAG, "timeline=" + jsonArray.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			}
		});
	}

	/**
	 * Each response callback ends by re-enabling signButton, which the click handler disabled; a
	 * JSONObject failure that carries a body shows its message field in a dialog.
	 */
	private void signIn() {

		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("user_access_token", AppPrefs.getToken((Activity) context));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		cz.msebera.android.httpclient.entity.StringEntity json = null;
		try {
			json = new cz.msebera.android.httpclient.entity.StringEntity(jsonReq.toString());
			json.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(context, AppPrefs.rollcallPlayUrl, json, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				AppUtils.logError(TAG, "response=" + json.toString());
				try {
					boolean status = json.getBoolean("status");

					if (status) {
						// signInFlags is static and indexed by day of month (1 to 31), so marking
						// today is seen by every RollcallCalendarView before the current page is
						// refreshed.
						RollcallCalendarView.signInFlags[Calendar.getInstance().get(Calendar.DAY_OF_MONTH)] = true;
						adapter.refreshCurrent();
						AppPrefs.showDialog(context, "成功", "簽到成功", "確定", null, null, null);

						Calendar cal = Calendar.getInstance();
						// After a successful sign-in, year and month are set back to the current
						// month.
						year = cal.get(Calendar.YEAR);
						month = cal.get(Calendar.MONTH);

						newInstance(year, month);
						// Reloads the cached gold and silver totals once the sign-in has been
						// accepted.
						loadUserPoints();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Placed after the try, so the button is re-enabled even when parsing fails.
				signButton.setClickable(true);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				AppUtils.logError(TAG, "timeline=" + jsonArray.toString());

				signButton.setClickable(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					AppUtils.logError(TAG, "errorResponse=" + errorResponse);
					try {
						String message = errorResponse.getString("message");

						AppPrefs.showDialog(context, "訊息", message, "確定", null, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				signButton.setClickable(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				signButton.setClickable(true);
			}
		});
	}

	/**
	 * Uses getActivity() rather than context for the token and the request; with status true it
	 * stores oneValue as the permission and saves the gold and silver totals as decimal strings,
	 * so 120 becomes "120".
	 */
	private void loadUserPoints() {

		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("user_access_token", AppPrefs.getToken(getActivity()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		cz.msebera.android.httpclient.entity.StringEntity json = null;
		try {
			json = new cz.msebera.android.httpclient.entity.StringEntity(jsonReq.toString());
			json.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(getActivity(), AppPrefs.userInfoUrl, json, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				AppUtils.logError(TAG, "response=" + json.toString());
				try {
					boolean status = json.getBoolean("status");
					AppUtils.logError(TAG, "status=" + status);

					if (status) {
						JSONObject info = json.getJSONObject("info");
						AppUtils.logError(TAG, "info=" + info.toString());

						AppPrefs.setPermission(MonthlyFragment.this.getActivity(), AppPrefs.oneValue);

						int goldPoint = info.getInt("goldpoint");
						int silverPoint = info.getInt("silverpoint");
						AppPrefs.setGoldPoint(MonthlyFragment.this.getActivity(), String.format("%d", goldPoint));
						AppPrefs.setSilverPoint(MonthlyFragment.this.getActivity(), String.format("%d", silverPoint));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				AppUtils.logError(TAG, "timeline=" + jsonArray.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

			}
		});
	}

}
