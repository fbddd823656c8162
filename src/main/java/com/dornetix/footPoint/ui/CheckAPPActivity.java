/*
 * Gives four buttons that check device readiness: Bluetooth state, runtime permissions, network
 * connection, and a beacon-scan button whose handler is empty. Bluetooth and network checks either
 * show a toast or send the user to a system screen to turn the feature on. The permission button
 * checks six permissions as a group through EasyPermissions and asks for them when any is missing.
 */
package com.dornetix.footPoint.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dornetix.footPoint.R;

import pub.devrel.easypermissions.EasyPermissions;

public class CheckAPPActivity extends Activity {
	private Button btnBluetooth;
	private Button btnPermission;
	private Button btnInternet;
	private Button btnScanBeacon;
	private WifiManager wifiManager;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_checkapp );

		context = this;
		// The Wi-Fi service is taken from the application context and kept for the network button.
		wifiManager = ( WifiManager )getApplicationContext( ).getSystemService( Context.WIFI_SERVICE );
		
		btnBluetooth = ( Button )findViewById( R.id.btn_bluetooth_checkapp );
		btnBluetooth.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				
				if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				    // Bluetooth 尚未開啟
		    	
				    Intent bluetoothIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");				   
				    // Started with startActivity, not startActivityForResult, so the user's choice
				    // is not reported back here.
				    startActivity(bluetoothIntent);
				}else{
					Toast.makeText( getApplicationContext( ), "\u85cd\u82bd\u5df2\u958b\u555f" ,
							Toast.LENGTH_SHORT ).show( );

				}
				
			}
		} );

		btnPermission = ( Button )findViewById( R.id.btn_permission_checkapp );
		btnPermission.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				// hasPermissions is true only when all six are granted; one missing permission
				// triggers a request for the whole array.
				String[] perms = {Manifest.permission.CAMERA,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_PHONE_STATE
						,Manifest.permission.GET_ACCOUNTS,Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_COARSE_LOCATION};
				// Below API 23 permissions are granted at install time, so the same granted toast
				// is shown without any check.
				if (Build.VERSION.SDK_INT >= 23) {
					if (EasyPermissions.hasPermissions(context, perms) ) {
					  Toast.makeText( getApplicationContext( ), "\u5df2\u7372\u53d6\u6240\u6709\u6b0a\u9650" ,
								Toast.LENGTH_SHORT ).show( );
					} else {					  
						  Toast.makeText( getApplicationContext( ), "\u5c1a\u672a\u7372\u53d6\u6b0a\u9650" ,
									Toast.LENGTH_SHORT ).show( );
						  // 111 is the request code that identifies this request in the permission
						  // result callback.
						  EasyPermissions.requestPermissions(CheckAPPActivity.this, "\u662f\u5426\u8981\u7372\u53d6\u6b0a\u9650", R.string.OK, R.string.Cancel,
						         111, perms);
					  
					}
				} else {
					Toast.makeText( getApplicationContext( ), "\u5df2\u7372\u53d6\u6240\u6709\u6b0a\u9650" ,
							Toast.LENGTH_SHORT ).show( );
				}
			}
		} );

		btnInternet = ( Button )findViewById( R.id.btn_internet_chcekapp );
		btnInternet.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick (View v) {
				
				if(isNetworkConnected()){
					Toast.makeText( getApplicationContext( ), "\u7db2\u8def\u9023\u7dda\u6b63\u5e38" ,
							Toast.LENGTH_SHORT ).show( );
				}else{
					
					// Only acts when Wi-Fi is off; with Wi-Fi on but no connection, the click does
					// nothing.
					if(!wifiManager.isWifiEnabled()){
						wifiManager.setWifiEnabled(true);
						   
						Intent wifiIntent=new Intent(Intent.ACTION_MAIN);
						// Opens the system Wi-Fi settings screen by its explicit package and class
						// name.
						wifiIntent.setClassName("com.android.settings", 
						      "com.android.settings.wifi.WifiSettings");
						startActivity(wifiIntent);
					}
				}

			}
		} );

		btnScanBeacon = ( Button )findViewById( R.id.btn_scanbeacon_checkapp );
		btnScanBeacon.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick (View v) {

			}
		} );
	}
	private boolean isNetworkConnected() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no default network, which counts as
	    // disconnected.
	    return ni != null && ni.isConnected();
	}
	

}
