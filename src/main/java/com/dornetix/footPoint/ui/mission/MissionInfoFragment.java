/*
 * Shows one vendor's details for a mission. It reads vendor_id from the fragment arguments and
 * posts it as JSON to the vendor-info endpoint while a loading dialog is shown. When the reply's
 * status is true, it fills the text rows, the banner image and a map marker. onAttach stores the
 * context before onCreateView starts the request, and both the dialog and the HTTP client depend
 * on it. The map comes from a child SupportMapFragment and is configured only once it reports
 * ready; setLayoutVisible hides the row of any blank field, and a transparent image over the map
 * arbitrates touches with the surrounding scroll view.
 */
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

import cz.msebera.android.httpclient.Header;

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

public class MissionInfoFragment extends android.support.v4.app.Fragment {
	private static final String TAG = MissionInfoFragment.class.getSimpleName();

	private WebView webView = null;

	private com.google.android.gms.analytics.Tracker tracker;

	/**
	 * Set in onAttach from the host Activity, which runs before onCreateView, so the loading
	 * dialog and the HTTP post in loadVendorInfo can use it.
	 */
	Context context;

	String vendorId = "";

	//loading flag
	Boolean loading = false;
	/**
	 * Singleton taken in onCreate and used to fetch the banner with the caching options built in
	 * the success callback.
	 */
	com.nostra13.universalimageloader.core.ImageLoader imageLoader;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast holds only when the application object is a BeaconApplication; it supplies the
		// analytics tracker that onCreateView sends the screen view to.
		BeaconApplication application = (BeaconApplication) getActivity().getApplication();
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		tracker = application.getTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_mission_info, container, false);

		// getArguments() must be non-null; if vendor_id is absent the value is null, and
		// JSONObject.put with a null value leaves the key out of the request body.
		vendorId = getArguments().getString("vendor_id");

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
				// DOWN and MOVE ask the scroll view not to intercept and return false so the event
				// reaches the map below; UP lifts that request and consumes the event; any other
				// action, such as CANCEL, is consumed without changing the request.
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
		// The flag turns true when a page starts loading and false when it finishes.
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
		// Runs after every view field is bound, because the response callbacks write straight into
		// those fields.
		loadVendorInfo();
		tracker.setScreenName("Mission-Vendor Detail");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
	}

	/**
	 * Builds a body such as {"vendor_id":"12"}, shows the dialog, then posts; each of the four
	 * overridden callbacks dismisses the dialog.
	 */
	private void loadVendorInfo() {

		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("vendor_id", vendorId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		cz.msebera.android.httpclient.entity.StringEntity json = null;
		try {
			AppUtils.logError(TAG, "json=" + jsonReq.toString());
			json = new cz.msebera.android.httpclient.entity.StringEntity(jsonReq.toString());
			json.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final LoadingDialog loadingDialog = new LoadingDialog(context);
		loadingDialog.show("");
		client.post(context, AppPrefs.vendorInfoUrl, json, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				AppUtils.logError(TAG, "response=" + json.toString());
				// Dismissed before parsing, so a JSONException from a missing field still leaves
				// the dialog closed.
				loadingDialog.dismiss("");
				try {
					boolean status = json.getBoolean("status");

					// With status false nothing is updated and the views keep their inflated
					// contents.
					if (status) {
						JSONObject vendorInfo = json.getJSONObject("vendorInfo");
						AppUtils.logError(TAG, "vendorInfo=" + vendorInfo.toString());
						// getString throws JSONException when a key is absent, which skips every
						// later step in this block, including the map, the text rows and the
						// banner.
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

						com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
						// 沒有座標（空字串或 null）時當作 0，用下面的預設位置
						double lat = vendorInfo.optDouble("latitude", 0);
						LatLng latLng;
						String marketName;
						// Example: a latitude of 24.15 passes and both coordinate strings are
						// parsed into the position; any value at or below 1.0 takes the fixed
						// position, titled with the taipei_101 string rather than the vendor name.
						if (lat > 1.0) {
							latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
							marketName = name;
						}
						else {
							latLng = new LatLng(25.033611, 121.565);
							Resources res = MissionInfoFragment.this.getActivity().getResources();
							marketName = res.getString(R.string.taipei_101);
						}
						markerOptions.position(latLng);
						markerOptions.title(name);
						markerOptions.draggable(true);

						// Final copies are needed because latLng and marketName are assigned in two
						// branches, so the anonymous callback cannot capture them directly.
						final String finalMarketName = marketName;
						final LatLng finalLatLng = latLng;
						((SupportMapFragment) MissionInfoFragment.this.getChildFragmentManager().findFragmentById(R.id
								.map_mission_info)).getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
							// The map arrives later on the main thread, so the marker, camera and
							// controls are set here; the marker uses finalMarketName as its title
							// and the address as its snippet.
							@Override
							public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
								googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().title(finalMarketName).position(
										finalLatLng).snippet(address));
								// Jumps to zoom 16 centred on the marker, then animates out to
								// zoom 15.
								googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(finalLatLng, 16.0F));

								googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15.0F));

								googleMap.getUiSettings().setZoomControlsEnabled(true);

								googleMap.getUiSettings().setCompassEnabled(true);
								// The my-location layer is enabled only when fine or coarse
								// location is already granted; no permission is requested here.
								if (android.support.v4.app.ActivityCompat.checkSelfPermission(MissionInfoFragment.this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || android.support.v4.app.ActivityCompat.checkSelfPermission(MissionInfoFragment.this.getActivity(), Manifest
										.permission
										.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
									googleMap.setMyLocationEnabled(true);
								}
							}
						});

						shopNameView.setText(name);
						phoneView.setText(tel);
						officeWebsiteView.setText(website);
						addressView.setText(address);
						infoView.setText(info);
						setLayoutVisible(name, shopNameLayout);
						setLayoutVisible(tel, phoneLayout);
						setLayoutVisible(website, officeWebsiteLayout);
						setLayoutVisible(address, addressLayout);

						// The service-time row is always cleared and, because its text is empty,
						// hidden.
						serviceTimeView.setText("");
						setLayoutVisible("", serviceTimeLayout);


						// Banner options are no placeholder image, memory and disk caching, EXIF
						// orientation applied, corners rounded with radius 20, and exact scaling
						// to the view.
						com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
								.showImageOnLoading((Drawable) null)
								.showImageForEmptyUri(null)
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.considerExifParams(true)
								.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
								.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
								.build();

						imageLoader.displayImage(bannerUrl, channelImageView, options);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				// An array reply carries no vendor fields, so only the dialog is closed.
				AppUtils.logError(TAG, "timeline=" + jsonArray.toString());
				loadingDialog.dismiss("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				loadingDialog.dismiss("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				loadingDialog.dismiss("");
			}
		});
	}

	/**
	 * Hides the row when the text is empty or only whitespace, so "  " gives GONE; any other text
	 * makes it VISIBLE, so a row hidden earlier can reappear.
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
