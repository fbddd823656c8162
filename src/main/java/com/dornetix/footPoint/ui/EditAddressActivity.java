/*
 * Edits one delivery address whose id and fields arrive as intent extras, and sends either an
 * update or a delete request to the server. onCreate sets up the toolbar, gesture layout and
 * tracker; bindViews must run before setListeners, which fills the inputs from the extras and
 * attaches the click handlers. Both requests are OkHttp form posts whose callbacks run on a
 * background thread. A true "status" goes back to ManagerAddressActivity with CLEAR_TOP, and a
 * false one shows a toast.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity{
	private static final String TAG = ManagerAddressActivity.class.getSimpleName();
	
	private Button defaultButton;
	private ImageView saveButton;
	private TextView deleteView;
	
	private EditText receiverInput;
	private EditText addressInput;
	private EditText phoneInput;
	private EditText zipInput;
	
	private Toolbar toolbar2;
	private GestureFrameLayout gestureLayout;
	private Tracker tracker;
	private Activity activity;
	/**
	 * Only ever set from false to true, so once the default button is tapped, every later save
	 * from this screen sends primary=1.
	 */
	private boolean isDefault = false;
	/**
	 * The launching intent, kept so the listeners can read the "id" extra; a successful save
	 * reuses it for navigation.
	 */
	private Intent intent;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        
        BeaconApplication application = (BeaconApplication)getApplication();
        tracker = application.getTracker();
        activity = this;
        
        toolbar2 = (Toolbar)findViewById(R.id.toolbar);
        toolbar2.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar2.setTitle("");
        setSupportActionBar(toolbar2);
        toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        // toolbarTitle is not declared here, so it is the field inherited from BaseActivity.
        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.edit_address));
        
        gestureLayout = (GestureFrameLayout)findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);
        intent = getIntent();
        bindViews();
        setListeners();
        
        tracker.setScreenName("Menu-User Profile Edit Address");
        tracker.send(
                new HitBuilders.ScreenViewBuilder().build());
    }
	
	private void bindViews(){
		defaultButton = (Button)findViewById(R.id.btn_default_address_edit_address);
		saveButton = (ImageView)findViewById(R.id.iv_save_edit_address);
		deleteView = (TextView)findViewById(R.id.tv_delete_address_edit_address);
		receiverInput = (EditText)findViewById(R.id.et_receiver_edit_address);
		addressInput = (EditText)findViewById(R.id.et_address_edit_address);
		phoneInput = (EditText)findViewById(R.id.et_phone_number_edit_address);
		zipInput = (EditText)findViewById(R.id.et_zip_code_edit_address);
        // Keeps the address on a single scrolling line instead of wrapping.
        addressInput.setHorizontallyScrolling(true);
	}
	
	private void setListeners(){
		
		// A missing extra yields null, which TextView shows as empty text.
		receiverInput.setText(intent.getStringExtra("name"));
		addressInput.setText(intent.getStringExtra("address"));
		phoneInput.setText(intent.getStringExtra("cellphone"));
		zipInput.setText(intent.getStringExtra("zipcode"));
		
		defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	isDefault = true;
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.default_address_save), Toast.LENGTH_SHORT).show();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	saveAddress(intent.getStringExtra("id"));
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	deleteAddress(intent.getStringExtra("id"));
            }
        });
	}
	
	private void saveAddress(String id){
		String mURL = AppPrefs.userUpdateAddressUrl;
		OkHttpClient mOkHttpClient = new OkHttpClient();
		// The server gets the flag as the string "1" or "0".
		String isDefaultString = "0";
		if(isDefault){
			isDefaultString = "1";
		}
        FormBody formBody = new FormBody.Builder()
                .add("user_access_token", AppPrefs.getToken(this))
                .add("id", id)
                .add("name", receiverInput.getText().toString())
                .add("address", addressInput.getText().toString())
                .add("cellphone", phoneInput.getText().toString())
                .add("primary", isDefaultString)
                .add("zipcode", zipInput.getText().toString())
                .build();

        Request request = new Request.Builder().addHeader("Content-Type", "text/json; Charset=UTF-8").post(formBody).url(mURL).build();

        // enqueue runs these callbacks on an OkHttp worker thread, which is why the toast is
        // posted with runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
        	 
			@Override
            public void onResponse(Call call, okhttp3.Response response){
				 try{
				        String mData = response.body().string();
				        AppUtils.logDebug(TAG, "response.body" + mData);
				        JSONObject jsonPut = new JSONObject(mData);
				        // The value is read as a string and parsed with Boolean.valueOf, which is
				        // true only for "true" in any case: {"status":true} gives true, but
				        // {"status":1} gives "1" and so false.
				        String mStatus = jsonPut.getString("status");

	            boolean bStatus = Boolean.valueOf(mStatus);
	            AppUtils.logError(TAG, "status=" + bStatus);
	
	            if (bStatus)
	            {
        			// The launching intent, still carrying the address extras, is redirected to
        			// ManagerAddressActivity; CLEAR_TOP brings back an instance already in the
        			// task rather than stacking a new one, and finish then closes this editor.
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	intent.setClass(EditAddressActivity.this, ManagerAddressActivity.class);
	            	startActivity(intent);		
	              	finish();
	            }else{
	            	EditAddressActivity.this.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	 Toast.makeText(getApplicationContext(), "check out your detail", Toast.LENGTH_SHORT).show();
	                     // The form stays open with the edits, to be corrected.
	            }});
	            }}catch(Exception e){e.printStackTrace();};
	        }

			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure is only logged; the user sees nothing and the form stays as it
				// is.
				AppUtils.logError(TAG, "onFailure IOException=" + e);
			} 
        });
	}
	/**
	 * Sends the same kind of form post with just the token and the address id.
	 */
	private void deleteAddress(String id){
		String mURL = AppPrefs.userDeleteAddressUrl;
		OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("user_access_token", AppPrefs.getToken(this))
                .add("id", id)
                .build();

        Request request = new Request.Builder().addHeader("Content-Type", "text/json; Charset=UTF-8").post(formBody).url(mURL).build();

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
        	 
			@Override
            public void onResponse(Call call, okhttp3.Response response){
				 try{
				        String mData = response.body().string();
				        AppUtils.logDebug(TAG, "response.body" + mData);
				        JSONObject jsonPut = new JSONObject(mData);
				        String mStatus = jsonPut.getString("status");

	            boolean bStatus = Boolean.valueOf(mStatus);
	            AppUtils.logError(TAG, "status=" + bStatus);
	
	            if (bStatus){
	            	// A new intent is used here, so no address extras travel back to the list.
	            	Intent intent = new Intent(EditAddressActivity.this, ManagerAddressActivity.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	startActivity(intent);		
	              	finish();
	            }else{
	            	EditAddressActivity.this.runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	 Toast.makeText(getApplicationContext(), "check out your detail", Toast.LENGTH_SHORT).show();
		                     // Unlike a failed save, a failed delete also closes the editor after
		                     // the toast.
		                     finish();
		            }});
	            }}catch(Exception e){e.printStackTrace();};
	        }

			@Override
			public void onFailure(Call call, IOException e) {
				AppUtils.logError(TAG, "onFailure IOException=" + e);
			} 
        });
	}
	// The back key also saves the edited address
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // super.onKeyDown still handles back and closes the screen, so the save's reply, and any
        // failure toast, arrives after the editor is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	saveAddress(intent.getStringExtra("id"));
        }
        return super.onKeyDown(keyCode, event);
    }
}
