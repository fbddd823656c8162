package com.dornetix.footPoint.ui.mission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import b.a.a.a.e_2;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one vendor's details, fetched by the "vendor_id" argument: name, phone, website, address,
 * info text, a banner image and a map marker.
 */
public class MissionInfoFragment extends android.support.v4.b.r {
	private static final String TAG = MissionInfoFragment.class.getSimpleName();

	private WebView webView = null;

	private com.google.android.gms.a.i tracker;

	Context context;

	String vendorId = "";

	//loading flag
	Boolean loading = false;
	com.e.a.b.d_2 imageLoader;

	private TextView shopNameView;
	private TextView phoneView;
	private TextView serviceTimeView;
	private TextView officeWebsiteView;
	private TextView addressView;
	private TextView infoView;
	private ImageView channelImageView;

	private LinearLayout shopNameLayout;
	private LinearLayout phoneLayout;
	private LinearLayout serviceTimeLayout;
	private LinearLayout officeWebsiteLayout;
	private LinearLayout addressLayout;

	private ScrollView scrollView;
	private ImageView transparentImageView;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		BeaconApplication application = (BeaconApplication) j().getApplication();
		imageLoader = com.e.a.b.d_2.a();
		tracker = application.getTracker();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.a(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_mission_info, container, false);

		// The argument is read on every view creation and sent unchanged as "vendor_id" in the
		// request body.
		vendorId = h().getString("vendor_id");

		webView = (WebView) view.findViewById(R.id.mission_info_webview);
		shopNameView = (TextView) view.findViewById(R.id.tv_shop_name_mission_info);
		phoneView = (TextView) view.findViewById(R.id.tv_phone_mission_info);
		serviceTimeView = (TextView) view.findViewById(R.id.tv_service_time_mission_info);
		officeWebsiteView = (TextView) view.findViewById(R.id.tv_office_website_mission_info);
		addressView = (TextView) view.findViewById(R.id.tv_address_mission_info);
		infoView = (TextView) view.findViewById(R.id.tv_info_mission_info);
		shopNameLayout = (LinearLayout) view.findViewById(R.id.ll_shop_name_mission_info);
		phoneLayout = (LinearLayout) view.findViewById(R.id.ll_phone_mission_info);
		serviceTimeLayout = (LinearLayout) view.findViewById(R.id.ll_service_time_mission_info);
		officeWebsiteLayout = (LinearLayout) view.findViewById(R.id.ll_office_website_mission_info);
		addressLayout = (LinearLayout) view.findViewById(R.id.ll_address_mission_info);
		channelImageView = (ImageView) view.findViewById(R.id.iv_channel_info);
		scrollView = (ScrollView) view.findViewById(R.id.sv_fragment_mission_info);
		transparentImageView = (ImageView) view.findViewById(R.id.iv_mission_info_transparent);


		// keeps the scroll view from stealing touches while the map is being dragged
		transparentImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN and MOVE stop the scroll view from intercepting and return false, so the
				// touch is not consumed here and reaches the view underneath. UP lifts the block
				// again.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						scrollView.requestDisallowInterceptTouchEvent(true);
						return false;

					case MotionEvent.ACTION_UP:
						scrollView.requestDisallowInterceptTouchEvent(false);
						return true;

					case MotionEvent.ACTION_MOVE:
						scrollView.requestDisallowInterceptTouchEvent(true);
						return false;

					default:
						return true;
				}
			}
		});
		webView.setBackgroundColor(Color.parseColor("#33353C"));
		// The loading flag is true from page start until page finish.
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loading = false;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (!loading) {
					loading = true;
				}

			}
		});
		loadVendorInfo();
		tracker.a("Mission-Vendor Detail");
		tracker.a(new com.google.android.gms.a.f.c_2().a());

		return view;
	}

	@Override
	public void a(Activity activity) {
		super.a(activity);
		context = activity;
	}

	@Override
	public void d(Bundle outState) {
		super.d(outState);
	}

	/**
	 * Posts {"vendor_id": vendorId} as JSON to the vendor info URL and fills the views from the
	 * "vendorInfo" object in the reply.
	 */
	private void loadVendorInfo() {

		com.c.a.a.a_2 client = new com.c.a.a.a_2();

		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("vendor_id", vendorId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		b.a.a.a.g.g json = null;
		try {
			AppUtils.logError(TAG, "json=" + jsonReq.toString());
			json = new b.a.a.a.g.g(jsonReq.toString());
			json.a(new b.a.a.a.k.b_2("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The dialog is shown before the request. Each of the four response callbacks dismisses
		// it, so it closes on object, array and failure replies alike.
		final LoadingDialog loadingDialog = new LoadingDialog(context);
		loadingDialog.show("");
		client.a(context, AppPrefs.vendorInfoUrl, json, "application/json", new com.c.a.a.h() {

			@Override
			public void a(int statusCode, e_2[] headers, JSONObject json) {
				AppUtils.logError(TAG, "response=" + json.toString());
				// Dismissed before parsing, so a JSONException below still leaves the dialog
				// closed.
				loadingDialog.dismiss("");
				try {
					boolean status = json.getBoolean("status");

					// When status is false the views keep their layout defaults.
					if (status) {
						JSONObject vendorInfo = json.getJSONObject("vendorInfo");
						AppUtils.logError(TAG, "vendorInfo=" + vendorInfo.toString());
						// Every field is read with getString, so one missing key throws and skips
						// the whole update, map and text included.
						String id = vendorInfo.getString("id");
						String name = vendorInfo.getString("name");
						String tel = vendorInfo.getString("tel");
						String address = vendorInfo.getString("address");
						String email = vendorInfo.getString("email");
						String website = vendorInfo.getString("website");
						String bannerUrl = vendorInfo.getString("banner_url");
						String longitude = vendorInfo.getString("longitude");
						String latitude = vendorInfo.getString("latitude");
						String info = vendorInfo.getString("info");

						com.google.android.gms.maps.model.d_2 markerOptions = new com.google.android.gms.maps.model.d_2();
						double lat = Double.parseDouble(latitude);
						LatLng lng;
						String marketName;
						// Only a latitude above 1.0 counts as a real position. Zero and any
						// negative latitude fall back to the fixed coordinates, titled with the
						// taipei_101 string.
						if (lat > 1.0) {
							lng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							marketName = name;
						}
						else {
							lng = new LatLng(25.033611, 121.565);
							Resources res = MissionInfoFragment.this.j().getResources();
							marketName = res.getString(R.string.taipei_101);
						}
						markerOptions.a(lng);
						markerOptions.a(name);
						markerOptions.a(true);

						// Final copies are needed because lng and marketName are assigned in two
						// branches, so the anonymous callback cannot capture them directly.
						final String finalMarketName = marketName;
						final LatLng finalLng = lng;
						((SupportMapFragment) MissionInfoFragment.this.m().a(R.id
								.map_mission_info)).a(new com.google.android.gms.maps.e() {
							@Override
							public void a(com.google.android.gms.maps.c_2 googleMap) {
								// The marker title is marketName, which is the fallback string
								// when coordinates are missing. The address is passed as the
								// second text.
								googleMap.a(new com.google.android.gms.maps.model.d_2().a(finalMarketName).a(
										finalLng).b(address));
								googleMap.a(com.google.android.gms.maps.b_2.a(finalLng, 16.0F));

								googleMap.b(com.google.android.gms.maps.b_2.a(15.0F));

								googleMap.a().a(true);

								googleMap.a().b(true);
								// The call below runs only if fine or coarse location is already
								// granted. No permission is requested here.
								if (android.support.v4.b.a_2.a(MissionInfoFragment.this.j(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || android.support.v4.b.a_2.a(MissionInfoFragment.this.j(), Manifest
										.permission
										.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
									googleMap.a(true);
								}
							}
						});

						// Text is always set, but each row is hidden when its value is blank. The
						// info view has no row toggle.
						shopNameView.setText(name);
						phoneView.setText(tel);
						officeWebsiteView.setText(website);
						addressView.setText(address);
						infoView.setText(info);
						setLayoutVisible(name, shopNameLayout);
						setLayoutVisible(tel, phoneLayout);
						setLayoutVisible(website, officeWebsiteLayout);
						setLayoutVisible(address, addressLayout);

						// Service time is always blank, so its row is always hidden.
						serviceTimeView.setText("");
						setLayoutVisible("", serviceTimeLayout);


						com.e.a.b.c_2 options = new com.e.a.b.c_2.a_2()
								.a((Drawable) null)
								.b(null)
								.a(true)
								.b(true)
								.c(true)
								.a(new com.e.a.b.c.b_2(20))
								.a(com.e.a.b.a.d_2.EXACTLY)
								.a();

						imageLoader.a(bannerUrl, channelImageView, options);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void a(int statusCode, e_2[] headers, JSONArray jsonArray) {
				AppUtils.logError(TAG, "timeline=" + jsonArray.toString());
				loadingDialog.dismiss("");
			}

			@Override
			public void a(int statusCode, e_2[] headers, Throwable throwable, JSONObject errorResponse) {
				loadingDialog.dismiss("");
			}

			@Override
			public void a(int statusCode, e_2[] headers, Throwable throwable, JSONArray errorResponse) {
				loadingDialog.dismiss("");
			}
		});
	}

	/**
	 * Hides the row only for empty or whitespace-only text. Any other text, including the literal
	 * "null", keeps it visible.
	 */
	private void setLayoutVisible(String string, LinearLayout linearLayout) {
		if (string.trim().equals("")) {
			linearLayout.setVisibility(View.GONE);
		}
		else {
			linearLayout.setVisibility(View.VISIBLE);
		}

	}

}
