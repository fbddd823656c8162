/*
 * Lets the user pick one of nine background images from a grid and marks the chosen one with a
 * check icon. The selected index is kept in the "setting_background" shared preferences under
 * "position_background". initGrid reads that index to mark the current choice, and each tap stores
 * the new index and redraws the grid. ImageAdapter holds the drawable ids and the selected
 * position, and getView shows the check only on the cell whose index matches.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

public class BackgroundActivity extends BaseActivity {
    private static final String tag = BackgroundActivity.class.getSimpleName();
    private GestureFrameLayout gestureLayout;
    private SharedPreferences preferences;
    private Activity activity;
    
    private int defaultPosition = -1, initialPosition = -1;
    /**
     * Indices 0 to 8 are the positions stored in preferences, so reordering this array changes
     * which image a saved index refers to.
     */
    private Integer[] backgroundDrawables = { R.drawable.pic_sidefigure_01_s,
            R.drawable.pic_sidefigure_02_s, R.drawable.pic_sidefigure_03_s,
            R.drawable.pic_sidefigure_04_s, R.drawable.pic_sidefigure_05_s,
            R.drawable.pic_sidefigure_06_s, R.drawable.pic_sidefigure_07_s,
            R.drawable.pic_sidefigure_08_s, R.drawable.pic_sidefigure_09_s };
    
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);
        tracker = ((BeaconApplication) getApplication()).getTracker();
        
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.background_set_bg));
        
        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);

        initGrid();
        
        tracker.setScreenName("Menu-User Profile Background");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initGrid() {

        GridView gridView = (GridView) findViewById(R.id.gridview_background);
        ImageAdapter imageAdapter = new ImageAdapter(this, backgroundDrawables);
        gridView.setAdapter(imageAdapter);

        // Any position set here is replaced by the stored one set just below.
        if (initialPosition > 0) {
            imageAdapter.setSelectedPosition(initialPosition);
        } 

        preferences = getSharedPreferences("setting_background",
                Context.MODE_PRIVATE);
        // With nothing stored yet, index 0, the first image, is marked.
        imageAdapter.setSelectedPosition(preferences.getInt(
                "position_background", 0));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	// The adapter's selected index changes first, then notifyDataSetChanged rebinds
            	// the visible cells so the old check hides and the new one shows.
            	imageAdapter.setSelectedPosition(position);
                imageAdapter.notifyDataSetChanged();
                
                preferences = getSharedPreferences("setting_background",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("position_background", position);
                // commit writes synchronously before returning, so the new index is already saved
                // when the tap handler ends.
                editor.commit();
            }

        });
    }

    /**
     * Adapter over drawable resource ids that keeps one selected index; as an int field, the index
     * starts at 0 until setSelectedPosition is called.
     */
    class ImageAdapter extends BaseAdapter {

        private Context context;
        private Integer[] drawables;
        private int selectedPosition;

        public ImageAdapter(Context c, Integer[] drawables) {
            context = c;
            this.drawables = drawables;
        }

        @Override
        public int getCount() {
            // The grid shows one cell per drawable, nine here.
            return drawables.length;
        }

        @Override
        public Object getItem(int position) {
        	return drawables;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Does not redraw on its own; once the grid is on screen, callers follow it with
         * notifyDataSetChanged.
         */
        protected void setSelectedPosition(int position) {
        	selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailHolder holder;

            // Cells are recycled: a new one is inflated, with its two ImageViews cached in a
            // ThumbnailHolder tag, only when no view is passed in.
            if (convertView == null) {
                holder = new ThumbnailHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_gridview_background, null);
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.iv_item_gridview_background);
                holder.checkIcon = (ImageView)convertView.findViewById(R.id.iv_check_item_gridview_background);
                convertView.setTag(holder);
                
            } else {
                holder = (ThumbnailHolder) convertView.getTag();
            }

            int drawableResId = drawables[position];
            holder.thumbnail.setImageResource(drawableResId);

            // Both branches set the visibility because a recycled cell may still show the check
            // from the position it held before; INVISIBLE hides the icon but keeps its space in
            // the layout.
            if (selectedPosition == position) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
        
        class ThumbnailHolder{
        	ImageView thumbnail, checkIcon;
        }
    }
}
