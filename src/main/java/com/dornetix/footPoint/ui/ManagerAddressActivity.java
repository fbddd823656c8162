/*
 * Shows the user's saved recipient addresses in a list and offers a button to add one. onCreate
 * sets up the toolbar, gesture layout and list adapter, then starts an asynchronous POST that
 * sends the stored access token. OkHttp parses the reply on a worker thread, and each address is
 * handed to addAddress, which hops to the UI thread before the adapter is touched. The add button
 * opens AddNewAddressActivity, and a screen view is sent to the analytics tracker.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.AddressListAdapter;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 個人選單 管理收貨人地址
 */
public class ManagerAddressActivity extends BaseActivity {

	private static final String TAG = ManagerAddressActivity.class.getSimpleName();

	private GestureFrameLayout gestureLayout;
	
	private ListView addressList;
	
	private AddressListAdapter adapter;
	
	/** 新增鈕 */
	private Button addButton;
	
	private Tracker tracker;
	
	/**
	 * Holds this activity so the token lookup and the adapter receive a plain Activity reference;
	 * it must be set before loadAddresses runs.
	 */
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_address);
		//GA
		tracker=((BeaconApplication) getApplication()).getTracker();
		activity=this;
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.v2_bt_return);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText(getResources().getString(R.string.personal_manager_address));

		gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
		gestureLayout.setActivity(this);
		
		addressList = (ListView) findViewById(R.id.lv_manager_address_list);
		adapter = new AddressListAdapter(this,activity);
		
		// The request is only queued here, so the adapter can still be attached on the next line
		// before any row arrives.
		loadAddresses();
			
		addressList.setAdapter(adapter);
		
		addButton = (Button) findViewById(R.id.btnShow);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// CLEAR_TOP makes the system reuse an AddNewAddressActivity already in the task,
				// closing anything above it, rather than stacking a second copy.
				Intent i = new Intent(new Intent(ManagerAddressActivity.this, AddNewAddressActivity.class));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
	
		//GA
		tracker.setScreenName("Menu-User Profile Address");
    
		tracker.send(new HitBuilders.ScreenViewBuilder().build());		
	}
	
	/**
	 * Posts the access token as a form field to the address endpoint and fills the adapter from
	 * the JSON reply; nothing is returned, and the rows appear later through addAddress.
	 */
	private void loadAddresses()
	{
		String url = AppPrefs.userGetAddressUrl;
		OkHttpClient client = new OkHttpClient(); 
		FormBody body = new FormBody.Builder()
				.add("user_access_token", AppPrefs.getToken(activity))
				.build();
		
		Request request = new Request.Builder()
				.addHeader("Content-Type", "text/json; Charset=UTF-8")
				.post(body)
				.url(url)
				.build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call,
					IOException e) {
				// On a network failure the error is only logged, so the list stays empty.
				AppUtils.logError(TAG, "onFailure IOException="+e);
			}

			@Override
			public void onResponse(Call call,
					Response response)
	                throws IOException {
				try {
					// The body can be read only once; non-2xx replies also arrive here, and if
					// their body is not JSON the parse throws and is caught below.
					String json = response.body().string();
					AppUtils.logDebug(TAG, "response.body"+json);
					JSONObject js = new JSONObject(json);	
					// The status arrives as a string; only "true" in any letter case counts, so
					// "1" or "yes" give false and no rows are added.
					boolean status = Boolean.valueOf(js.getString("status"));
					AppUtils.logError(TAG, "status="+status);
					if(status){
						JSONArray addressArray=js.getJSONArray("addresses");
						// An empty array adds nothing and leaves the list blank.
						if(addressArray.length()>0)
						{
							for(int i=0;i<addressArray.length();i++){
								// getString throws if any key is missing; the catch then stops the
								// loop, while rows already posted stay in the list.
								String id = addressArray.getJSONObject(i).getString("id");
								String isPrimary = addressArray.getJSONObject(i).getString("isPrimary");
								String name = addressArray.getJSONObject(i).getString("name");
								String line = addressArray.getJSONObject(i).getString("address");
								String cellphone = addressArray.getJSONObject(i).getString("cellphone");
								String zipcode = addressArray.getJSONObject(i).getString("zipcode");
								Map<String, Object> Address = new HashMap<String, Object>();
								Address.put("id", id);
								Address.put("zipcode", zipcode);
								Address.put("name", name);
								Address.put("address", line);
								Address.put("cellphone", cellphone);
								Address.put("isPrimary", isPrimary);
								addAddress(Address);
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

		});				
	}
	
	/**
	 * onResponse runs on an OkHttp worker thread, and adapters may only be changed on the main
	 * thread, so each row is posted there.
	 */
	private void addAddress(final Map<String, Object> address){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {					
				adapter.addItem(address);
			}
			
		});
	}

	@Override
	protected void onResume() {
		// Nothing is reloaded on resume; the list is fetched only in onCreate.
		super.onResume();
		AppUtils.logDebug(TAG, "onResume");
	}
}
