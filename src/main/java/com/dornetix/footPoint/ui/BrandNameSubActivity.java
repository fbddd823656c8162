/*
 * Fetches mission details for the Q&A missions handed to this screen and opens the matching
 * sub-mission screen. onCreate reads the "qanda" string array from the intent extras, parses each
 * entry as JSON and calls requestMission with its mission_id. requestMission posts the stored
 * access token and that id as JSON, and its response handler parses "mission_info". For a runnable
 * type "1" mission it copies the beacon major and minor into fields, and when is_qanda is set it
 * picks a sub-mission activity by the Q&A type, passes it the mission data and finishes this
 * activity. The beacon service is started after a JSON-object success or failure response.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.view.GestureDetector;
import android.widget.GridView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.service.FootPointBeaconService;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandNameSubActivity extends BaseActivity {

	private static final String TAG                    = BrandNameSubActivity.class
			                                                                 .getSimpleName( );
	private GridView                    gridView       = null;
	private static boolean              initialized    = false;

	Messenger                           serviceMessenger    = null;
	private String           pendingText            = "";
	String                                              defaultType         = "1";
	private String     info = "";
	private boolean active = false;
	/**
	 * Set to 1 by a response whose mission has is_qanda, and reset to 0 by a runnable mission
	 * without it.
	 */
	private int     hasQanda = 0;
	/**
	 * Holds the numeric Q&A type parsed from the response, or 0 when the mission has no Q&A.
	 */
	private int     qandaType = 0;
	  ImageLoader imageLoader;

	private GestureDetector gestureDetector = null;
	/**
	 * Start at "0" so a sub-mission intent still carries a value when no beacon mission response
	 * has set them.
	 */
	private String major = "0";
	private String minor = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_brand_name_sub );
		Bundle b = getIntent( ).getExtras( );
		// Configures the shared ImageLoader singleton, naming disk-cache files by the hash code of
		// the image URI.
		imageLoader = ImageLoader.getInstance( );

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
		     BrandNameSubActivity.this ).diskCacheFileNameGenerator( new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator( ) )
		     .build( );

		imageLoader.init( config );

		if ( b != null ) {
			String[ ] j_normal = b.getStringArray( "normal" );
			String[ ] j_qanda = b.getStringArray( "qanda" );

			// Only "qanda" entries lead to requests; an empty array sends none.
			if ( j_qanda.length > 0 ) {

				JSONObject[ ] j_obj_qanda = new JSONObject[ j_qanda.length ];

				// Each entry sends its own request, so several responses can arrive, and the first
				// one that opens a sub-mission screen finishes this activity.
				for ( int j = 0; j < j_qanda.length; j++ ) {
					try {
						j_obj_qanda[ j ] = new JSONObject( j_qanda[ j ] );
						AppUtils.log( TAG, "j_qanda[j].getString(\"mission_id\")="
								+ j_obj_qanda[ j ].getString( "mission_id" ) );

						AppUtils.log( TAG, "j_qanda[j].getString(\"vendor_id\")="
								+ j_obj_qanda[ j ].getString( "vendor_id" ) );

						// A JSONException on one entry is printed and the loop moves on to the
						// next entry.
						requestMission( j_obj_qanda[ j ]
								.getString( "mission_id" ) );

					}
					catch ( JSONException e ) {
						e.printStackTrace( );
					}
				}
			}
		}
	}

	@Override
	public void onStart( ) {
		super.onStart( );

	}

	@Override
	public void onResume( ) {
		super.onResume( );

	}

	@Override
	public void onStop( ) {

		super.onStop( );

	}

	@Override
	public void onDestroy( ) {

		super.onDestroy( );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Sends {"user_access_token": token, "mission_id": id} as JSON to AppPrefs.missionInfoUrl; all
	 * result handling happens in the anonymous handler's callbacks on the async client.
	 */
	private void requestMission( String mission_id ) {

		final AsyncHttpClient client = new AsyncHttpClient( );
		final JSONObject json = new JSONObject( );
		try {
			// If either put fails, the exception is printed and the request is still sent with
			// whatever keys were added.
			json.put( "user_access_token", AppPrefs.getToken( this ) );
			json.put( "mission_id", mission_id );
		}
		catch ( JSONException e ) {
			e.printStackTrace( );
		}

		StringEntity entity = null;
		try {
			// the request body carries the access token, so only the mission id is logged
			AppUtils.log( TAG, "mission_id=" + mission_id );
			entity = new StringEntity( json.toString( ) );
			entity.setContentType( new BasicHeader( "Content-Type",
			     "application/json" ) );
		}
		catch ( UnsupportedEncodingException e ) {
			e.printStackTrace( );
		}

		final LoadingDialog loadingDialog = new LoadingDialog( this );

		// JsonHttpResponseHandler picks the onSuccess or onFailure overload by whether the
		// response body parses as a JSON object or a JSON array.
		client.post( BrandNameSubActivity.this, AppPrefs.missionInfoUrl, entity,
		     "application/json", new JsonHttpResponseHandler( ) {
			     @Override
			     public void onSuccess( int statusCode, Header[ ] headers,
			          JSONObject response ) {

				     AppUtils.log( TAG, "response=" + response.toString( ) );
				     // Every callback dismisses the loading dialog, so it closes whichever way the
				     // request ends.
				     loadingDialog.dismiss( "" );
				     try {
					     // When status is false, the mission fields are skipped and control goes
					     // straight to starting the beacon service.
					     if ( response.getBoolean( "status" ) == true ) {

						     // Each getString, getInt, getBoolean or getJSONObject throws
						     // JSONException when its key is missing or the wrong type; that jumps
						     // to the catch at the end, which also skips starting the service.
						     JSONObject mission_info = response
						          .getJSONObject( "mission_info" );
						     AppUtils.log( TAG,
						          "missionInfo=" + mission_info.toString( ) );

						     String vendor_v_id = mission_info
						          .getString( "vendor_v_id" );

						     String parent_m_id = mission_info
						          .getString( "parent_m_id" );

						     String mission_id = mission_info
						          .getString( "id" );

						     String mission_type = mission_info
						          .getString( "type" );

						     boolean runnable = mission_info
						          .getBoolean( "runnable" );

						     int goldpoint = mission_info
						          .getInt( "goldpoint" );

						     int silverpoint = mission_info
						          .getInt( "silverpoint" );

						     String barcode = mission_info
						          .getString( "barcode" );

						     String name = mission_info
						          .getString( "name" );

						     String icon_url = mission_info
						          .getString( "icon_url" );

						     String content_url = mission_info
						          .getString( "content_url" );

						     String style = mission_info
						          .getString( "style" );

						     boolean is_full = mission_info
						          .getBoolean( "is_full" );

						     String go_to = mission_info
						          .getString( "goto" );

						     String executive = mission_info
						          .getString( "executive" );

						     String more = mission_info
						          .getString( "more" );

						      // Stored in a field so the value outlives this callback.
						      info = mission_info
						          .getString( "info" );

						     String lon = mission_info
						          .getString( "lon" );

						     String lat = mission_info
						          .getString( "lat" );
						     boolean is_qanda = mission_info
						          .getBoolean( "is_qanda" );
						     info = mission_info
						          .getString( "info" );

						     new DisplayImageOptions.Builder( )
						          .showImageOnLoading( ( Drawable )null )
						          .showImageForEmptyUri( null )
						          .cacheInMemory( true )
						          .cacheOnDisk( true )
						          .considerExifParams( true )
						          .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
						          .imageScaleType(
						               ImageScaleType.EXACTLY ).build( );
						     
						     AppUtils.log( TAG, "url=" + content_url );
						     
						     // Runnable missions may open a sub-mission screen; non-runnable ones
						     // only log their runnable time.
						     if(runnable){
						    	 // A beacon mission must include a "beacon_message" object, whose
						    	 // major and minor are forwarded to the sub-mission screens.
						    	 if ( mission_type.equals( "1" ) ) { // beacon
							    	 
							    	 JSONObject beacon_message = mission_info
									          .getJSONObject("beacon_message");
								     String beacon_message_id = beacon_message
								          .getString( "id" );
								     String bm_proximity_uuid = beacon_message
								          .getString( "proximity_uuid" );
								     String bm_major = beacon_message
								          .getString( "major" );
								     String bm_minor = beacon_message
								          .getString( "minor" );
								     
								     // These are fields, not locals, so later intents can carry
								     // them. For a mission that is not type "1", they keep the
								     // values from an earlier response, or "0" if none has set
								     // them.
								     major = beacon_message
								          .getString( "major" );
								     minor = beacon_message
								          .getString( "minor" );
							 
						     }else if(mission_type.equals( "2" )){
						    	 
						     }
						     
						     // Only a Q&A mission opens a new screen; otherwise the flags are
						     // reset and this activity stays open.
						     if(is_qanda){
						    	hasQanda = 1;    	 
						    	
						    	JSONObject qanda = mission_info
						          .getJSONObject("qanda");
							     String qa_type = qanda
							          .getString( "type" );	
							     int int_type = Integer.valueOf(qa_type);
							     qandaType = Integer.valueOf(qa_type);
							     // Routing by Q&A type: 2 opens the image screen and 3 the media
							     // screen, each with a string resource. 4 opens the choice screen
							     // with the resource object turned into a string, and any other
							     // type opens the choice screen with a string resource stripped of
							     // newlines.
							     if(int_type == 2 ){
							    	 String resource = qanda.getString( "resource" );	
							    	 AppUtils.log( TAG, "resource 2 =" + resource );	
							    	 
							    	 Intent todoinfo = new Intent( BrandNameSubActivity.this,
									          SubMissionImageActivity.class );

									todoinfo.putExtra( "mission_id", mission_id );
									todoinfo.putExtra( "goldpoint", goldpoint );
									todoinfo.putExtra( "silverpoint", silverpoint );
									todoinfo.putExtra( "major", major );
									todoinfo.putExtra( "minor", minor );
									todoinfo.putExtra( "resource", resource );
									todoinfo.putExtra( "type",int_type );

									// Finishing right after the start removes this screen from the
									// back stack, so Back from the sub-mission does not return
									// here.
									startActivity( todoinfo );
									finish( );
							    	 
							     }else if(int_type == 3 ){
							    	 String resource = qanda.getString( "resource" );	
							    	 AppUtils.log( TAG, "resource 3 =" + resource );
							    	 
							    	 Intent todoinfo = new Intent( BrandNameSubActivity.this,
									          SubMissionMediaActivity.class );

									todoinfo.putExtra( "mission_id", mission_id );
									todoinfo.putExtra( "goldpoint", goldpoint );
									todoinfo.putExtra( "silverpoint", silverpoint );
									todoinfo.putExtra( "major", major );
									todoinfo.putExtra( "minor", minor );
									todoinfo.putExtra( "resource", resource );
									todoinfo.putExtra( "type",int_type );

									startActivity( todoinfo );
									finish( );
							    	 
							     }else if(int_type == 4 ){

							    	 // For type 4 the resource is a JSON object, so it is read
							    	 // with getJSONObject and sent as its toString text.
							    	 JSONObject resource = qanda.getJSONObject( "resource" );	
							    	 AppUtils.log( TAG, "resource 4 =" + resource );
							    	 	
							    	 Intent todoinfo = new Intent( BrandNameSubActivity.this,
									          SubMissionChoiceActivity.class );

									todoinfo.putExtra( "mission_id", mission_id );
									todoinfo.putExtra( "goldpoint", goldpoint );
									todoinfo.putExtra( "silverpoint", silverpoint );
									todoinfo.putExtra( "major", major );
									todoinfo.putExtra( "minor", minor );
									todoinfo.putExtra( "type",int_type );
									todoinfo.putExtra( "resource", resource.toString() );

									startActivity( todoinfo );
									finish( );
							    	 
							     }else{
							    	 String resource = qanda.getString( "resource" );	
							    	
							    	 AppUtils.log( TAG, "int_type =" + int_type );
							    	 AppUtils.log( TAG, "resource =" + resource );
							    	 // Strips every newline, so "a\nb" becomes "ab", before the
							    	 // resource is passed on.
							    	 resource = resource.replace("\n", "");
							    	 AppUtils.log( TAG, "resource =" + resource );
							    	 
							    	 Intent todoinfo = new Intent( BrandNameSubActivity.this,
									          SubMissionChoiceActivity.class );

									todoinfo.putExtra( "mission_id", mission_id );
									todoinfo.putExtra( "goldpoint", goldpoint );
									todoinfo.putExtra( "silverpoint", silverpoint );
									todoinfo.putExtra( "major", major );
									todoinfo.putExtra( "minor", minor );
									todoinfo.putExtra( "type",int_type );
									todoinfo.putExtra( "resource", resource.toString() );

									startActivity( todoinfo );
									finish( );
							     }
						     
						     }else{
						    	 hasQanda = 0;
						    	 qandaType = 0;
						     }
						     
						    
						     }else{ // not runnable
								 String formated_time = "";
								 // The runnable_time integer is widened to a long for
								 // AppUtils.formatDate and is only logged here.
								 int time = new Integer( mission_info.getInt( "runnable_time" ) );
								 formated_time = AppUtils.formatDate( Long.valueOf(time));
								 
								 AppUtils.log( TAG, "runnableTime=" +formated_time);
								 
								 
						    	    if(mission_type.equals( "1" )){ // beacon
								    	 
								     }else if(mission_type.equals( "2" )){
								    	
								    } 
						     }
						    

					     }

					     // Reached for both true and false status once parsing finishes without a
					     // JSONException.
					     startService( new Intent( BrandNameSubActivity.this,
					          FootPointBeaconService.class ) );

				     }
				     catch ( JSONException e ) {
					     e.printStackTrace( );
				     }
			     }

			     @Override
			     public void onSuccess( int statusCode, Header[ ] headers,
			          JSONArray timeline ) {
				     // An array response is only logged; it starts no screen and no service.
				     AppUtils.log( TAG, "timeline=" + timeline.toString( ) );
				     loadingDialog.dismiss( "" );

			     }

			     @Override
			     public void onFailure( int statusCode, Header[ ] headers,
			          Throwable throwable, JSONObject errorResponse ) {
				     // The service is started whether errorResponse is null, empty or filled,
				     // unless reading "status" throws.
				     loadingDialog.dismiss( "" );
				     try {
					     if ( errorResponse != null ) {
						     if ( errorResponse.length( ) != 0 ) {
							     AppUtils.log( TAG, "onFailure=" + errorResponse.toString( ) );
							     if ( errorResponse.getBoolean( "status" ) == true ) {

							     }
						     }
					     }
				
					     startService( new Intent( BrandNameSubActivity.this,
					          FootPointBeaconService.class ) );

				     }
				     catch ( JSONException e ) {
					     e.printStackTrace( );
				     }
			     }

			     @Override
			     public void onFailure( int status, Header[ ] header,
			          Throwable throwable, JSONArray arrary ) {
				     AppUtils.log( TAG, "onFailure Arrary=" + arrary.toString( ) );
				     // An array failure starts no service, unlike the object failure above.
				     loadingDialog.dismiss( "" );

			     }
		     } );

	}
	
}
