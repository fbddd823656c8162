/*
 * Shows one vendor's details. onCreate sets up a touch overlay that keeps drags from scrolling the
 * page. loadShopDetail then posts the vendor id from the launching intent as JSON and waits for
 * the reply. When the reply is a JSON object whose status is true, the handler reads the vendor
 * fields, places a map marker through an async map callback, fills the text views, hides blank
 * rows with setSectionVisibility and loads the banner image. The context field must be set before
 * loadShopDetail runs, because the request is posted with it.
 */
package com.dornetix.footPoint.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreShopDetailActivity extends BaseActivity {

    private static final String LOG_TAG = MoreShopDetailActivity.class.getSimpleName();
    private ScrollView scrollView;
    /**
     * Holds this activity. It is assigned in onCreate and passed to the HTTP client as the request
     * context.
     */
    private Context context;
    private ImageView transparentOverlay;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_shop_detail);

        // Shared loader that displayImage uses below to fetch the banner.
        imageLoader = ImageLoader.getInstance();

        scrollView = (ScrollView) findViewById(R.id.sv_more_shop_detail);

        transparentOverlay = (ImageView) findViewById(R.id.iv_more_shop_detail_transparent);

        // Stops the scroll view from intercepting touches that start on the overlay
        transparentOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Becomes the return value, so UP and any action not listed in the switch, such as
                // cancel, are reported as consumed.
                boolean isTap = false;


                // DOWN and MOVE stop the scroll view from intercepting, so drags that start on the
                // overlay are not turned into page scrolls. UP hands interception back. DOWN and
                // MOVE return false, so the overlay leaves those events unconsumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        isTap = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    default:
                        isTap = true;

                }
                return isTap;
            }
        });


        // Must come before loadShopDetail, which hands this field to client.post. Assigned any
        // later, it would still be null when the request is made.
        context = this;

        loadShopDetail();
    }

    private void loadShopDetail() {

        // May be null if the launcher did not add the extra. org.json's put with a null value
        // stores no key, so the body is then an empty object.
        String vendorId = getIntent().getStringExtra("vendor_id");

        final AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("vendor_id", vendorId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;

        try {
            AppUtils.logError(LOG_TAG, "json=" + jsonParams.toString());
            // The same JSON text that was logged becomes the raw request body, marked with a JSON
            // content type.
            entity = new StringEntity(jsonParams.toString());
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // The reply arrives later on the handler below. Only the JSONObject success overload
        // changes the screen; the other overloads at most log.
        client.post(context, AppPrefs.vendorInfoUrl, entity, "application/json",
                new JsonHttpResponseHandler() {


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        AppUtils.logError(LOG_TAG, "timeline=" + response.toString());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        AppUtils.logError(LOG_TAG, "response=" + response.toString());


                        try {
                            // getBoolean throws when status is missing or not a boolean. The catch
                            // at the end then leaves the whole screen untouched.
                            if (response.getBoolean("status")) {

                                final JSONObject vendorInfo = response.getJSONObject("vendorInfo");

                                // All of these fields are read before any map or view work starts.
                                // getString and getJSONArray throw on a missing key, so one absent
                                // field skips the entire update rather than leaving the page half
                                // filled.
                                final String id = vendorInfo.getString("id");
                                final String shopname = vendorInfo.getString("name");
                                final String phoneNumber = vendorInfo.getString("tel");
                                final String address = vendorInfo.getString("address");
                                final String email = vendorInfo.getString("email");
                                final String url = vendorInfo.getString("website");
                                final JSONArray serviceTimes = vendorInfo.getJSONArray("service_time");
                                final String bannerImage = vendorInfo.getString("banner_url");
                                final String longitude = vendorInfo.getString("longitude");
                                final String latitude = vendorInfo.getString("latitude");

                                final String info = vendorInfo.getString("info");


                                // Falls back to Taipei 101 when the vendor has no usable coordinates
                                LatLng latLng;
                                final com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                                String markerTitle = shopname;

                                // Only a latitude above 1.0 counts as real, so 0 and any negative
                                // latitude fall back to the fixed point, as does an empty one or
                                // one that is not a number.
                                if (vendorInfo.optDouble("latitude") > 1.0) {
                                    // Example: latitude "25.04" makes optDouble return 25.04,
                                    // which is above 1.0, so both strings are parsed and the
                                    // marker sits at the vendor's own point with the shop name.
                                    latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                                    markerTitle = shopname;
                                } else {
                                    latLng = new LatLng(25.033611, 121.565);
                                    // Here the marker title names the fallback place instead of
                                    // the shop.
                                    markerTitle = getResources().getString(R.string.taipei_101);
                                }

                                markerOptions.position(latLng);
                                markerOptions.title(shopname);
                                markerOptions.draggable(true);

                                // Handle the map
                                final LatLng finalLatLng = latLng;
                                // The map callback runs later and can capture only effectively
                                // final locals, so the branch results are copied into finals here.
                                final String finalMarkTitle = markerTitle;
                                SupportMapFragment mapFragment = (SupportMapFragment) MoreShopDetailActivity.this.getSupportFragmentManager()
                                        .findFragmentById(R.id.map_shop_detail);
                                // getMapAsync calls back on the main thread once the map is ready,
                                // which may be after the text views below have already been
                                // filled.
                                mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        // The snippet puts the address in the marker's info
                                        // window.
                                        googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                                .position(finalLatLng)
                                                .title(finalMarkTitle)
                                                .snippet(address));

                                        // Jumps to the point at zoom 26, then animates out to zoom
                                        // 15, so the view ends centred on the marker at zoom 15.
                                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(finalLatLng, 26.0f));
                                        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15.0f));

                                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                                        googleMap.getUiSettings().setCompassEnabled(true);
// Check permission
                                        if ((android.support.v4.app.ActivityCompat.checkSelfPermission(MoreShopDetailActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                                || android.support.v4.app.ActivityCompat.checkSelfPermission(MoreShopDetailActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                            // The my-location layer needs a location permission
                                            // granted beforehand, or the map throws a
                                            // SecurityException. Either fine or coarse permission
                                            // is enough here.
                                            googleMap.setMyLocationEnabled(true);
                                        }

                                    }
                                });

                                AppUtils.logError(LOG_TAG, "google map");

                                // These views are looked up only after a successful reply. Each id
                                // must exist in the layout, or the later setText and setVisibility
                                // calls fail on null.
                                final TextView brandName = (TextView) findViewById(R.id.tv_brand_name_shop_detail);
                                final TextView phone = (TextView) findViewById(R.id.tv_phone_shop_detail);
                                final TextView serviceTime = (TextView) findViewById(R.id.tv_service_time_shop_detail);
                                final TextView website = (TextView) findViewById(R.id.tv_office_website_shop_detail);
                                final TextView addressV = (TextView) findViewById(R.id.tv_address_shop_detail);
                                final TextView infoV = (TextView) findViewById(R.id.tv_info_shop_detail);
                                final ImageView bannerView = (ImageView) findViewById(R.id.iv_image_shop_detail);

                                final LinearLayout shopNameRow = (LinearLayout) findViewById(R.id.ll_shop_name_detail);
                                final LinearLayout phoneRow = (LinearLayout) findViewById(R.id.ll_phone_detail);
                                final LinearLayout serviceTimeRow = (LinearLayout) findViewById(R.id.ll_service_time_detail);
                                final LinearLayout websiteRow = (LinearLayout) findViewById(R.id.ll_office_website_detail);
                                final LinearLayout addressRow = (LinearLayout) findViewById(R.id.ll_address_detail);


                                // The info text has no row passed to setSectionVisibility, so it
                                // stays shown even when it is empty.
                                brandName.setText(shopname);
                                phone.setText(phoneNumber);
                                website.setText(url);
                                addressV.setText(address);
                                infoV.setText(info);
                                //set section visibility
                                setSectionVisibility(shopname, shopNameRow);
                                setSectionVisibility(phoneNumber, phoneRow);
                                setSectionVisibility(url, websiteRow);
                                setSectionVisibility(address, addressRow);


                                String serviceTimeStr = "";
                                // Joins the entries with \r\n between them and none after the
                                // last. For ["Mon 9-18", "Tue 9-18"] the text is "Mon 9-18\r\nTue
                                // 9-18". An empty array gives "", which hides the row at the next
                                // step.
                                for (int i = 0; i < serviceTimes.length(); i++) {
                                    serviceTimeStr = serviceTimeStr + serviceTimes.get(i).toString();
                                    if (i + 1 != serviceTimes.length()) {
                                        serviceTimeStr = serviceTimeStr + "\r\n";
                                    }
                                }
                                serviceTime.setText(serviceTimeStr);
                                setSectionVisibility(serviceTimeStr, serviceTimeRow);

                                // No placeholder is shown while loading or for an empty URI. The
                                // image is cached in memory and on disk, EXIF orientation is
                                // honoured, corners are rounded with radius 20, and the bitmap is
                                // scaled to the target size exactly.
                                com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                                        .showImageOnLoading((Drawable) null)
                                        .showImageForEmptyUri(null)
                                        .cacheInMemory(true)
                                        .cacheOnDisk(true)
                                        .considerExifParams(true)
                                        .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                                        .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                                        .build();

                                // The loader fetches the URL off the main thread and sets the
                                // result on bannerView when it arrives.
                                imageLoader.displayImage(bannerImage, bannerView, options);


                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });

    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden row takes no space. Example: "  " trims to ""
     * and the row is removed, while "abc" keeps it shown. text must not be null, because trim is
     * called on it.
     */
    private void setSectionVisibility(String text, LinearLayout layout) {
        if (text.trim().equals("")) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }


}
