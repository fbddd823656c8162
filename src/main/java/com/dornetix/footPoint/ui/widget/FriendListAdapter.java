/*
 * Lists friend rows and section header rows, both stored as strings in one list. sectionPositions
 * marks which indices are headers, and getItemViewType uses it to pick between two layouts. Each
 * friend entry is a colon-separated record that getView splits to fill the avatar, name, mission
 * count, level, love and gold points. The avatar comes from the Facebook Graph picture endpoint
 * through ImageLoader. Headers and friends must be added in display order, because a header's
 * index is fixed when addSection runs, and every row is inflated anew on each call.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppUtils;

import java.util.ArrayList;
import java.util.TreeSet;

public class FriendListAdapter extends BaseAdapter {

	private static final String className = FriendListAdapter.class.getSimpleName();
	/**
	 * Friend records and header texts in display order. There is no removal, so recorded header
	 * indices stay valid.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Indices in items that are headers. A TreeSet ignores a duplicate index.
	 */
	private TreeSet<Integer> sectionPositions = new TreeSet<Integer>();
	Context context;
	private LayoutInflater inflater;
	ImageLoader imageLoader;

	public FriendListAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this.context).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).build();
		imageLoader.init(config);
		
	}

	/**
	 * Expects the six-field colon record that getView splits. A header-looking string added here
	 * is still drawn as a friend.
	 */
	public void addFriend(final String item) {
		this.items.add(item);
		this.notifyDataSetChanged();
	}

	public void addSection(String date) {
		this.items.add(date);
		// Stores the index of the element just added. For example, after two friends the first
		// header is recorded at 2.
		this.sectionPositions.add(this.items.size() - 1);
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// 1 marks a header and 0 a friend. Values must stay below getViewTypeCount.
		return this.sectionPositions.contains(position) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getCount() {
		return this.items.size();
	}

	public String getItemAt(int position) {
		return this.items.get(position);
	}
	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * For best performance, it is recommended to use the ViewHolder pattern to
	 * store your views in a subclass of Object and store these objects with the
	 * convertView using setTag(Object)
	 */
	public static class ViewHolder {
		public TextView separatorText;
		public ImageView headImage;
		public TextView userName;
		public TextView missionNumberText;
		public TextView levelText;
		public TextView loveText;
		public TextView goldPointText;
		public View pointLayout;

	}


	public View getView(int position, View convertView, ViewGroup parent) {
		// Field indices into the split record.
		final int FACEBOOK_ID_POSITION = 0;
		final int NAME_POSITION = 1;
		final int MISSION_NUMBER_POSITION = 2;
		final int LEVEL_POSITION = 3;
		final int LOVE_POSITION = 4;
		final int GOLDPOINT_POSITION = 5;
		View view = null; // every row is made and filled anew: a recycled row (maybe of the other type) kept another friend's data
		ViewHolder holder = null;
		int type = getItemViewType(position);

		if (view == null) {
			holder = new ViewHolder();
			switch (type) {
			// Friend row. Note that it inflates the section_friend layout.
			case 0:
				view = inflater.inflate(R.layout.section_friend, null);
				holder.headImage = (ImageView) view
						.findViewById(R.id.head_section_friend);
				holder.userName = (TextView) view
						.findViewById(R.id.user_name_section_friend);
				holder.missionNumberText = (TextView) view
						.findViewById(R.id.mission_number_section_friend);
				holder.levelText = (TextView) view
						.findViewById(R.id.level_section_friend);
				holder.loveText = (TextView) view
						.findViewById(R.id.love_section_friend);
				holder.goldPointText = (TextView) view.findViewById(R.id.tv_gold_point_section_friend);
				holder.pointLayout = view.findViewById(R.id.ll_point_section_friend);
				
				// entry format: facebookId:name:missions:level:love:goldPoints
				String[] datas = this.items.get(position).split(":");
				// Logs every field at error level on each bind.
				for (int i = 0; i < datas.length; i++) {
					AppUtils.logError(className, "datas[i]="+datas[i]);
				}

				com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
						.showImageOnLoading((Drawable) null).showImageForEmptyUri(null)
						.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
						.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
						.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

				// The avatar URL is built from field 0 and asks for the large picture size.
				String url = "http://graph.facebook.com/"
						+ datas[FACEBOOK_ID_POSITION] + "/picture?type=large";
				imageLoader.displayImage(url, holder.headImage, options);

				holder.userName.setText(datas[NAME_POSITION]);
				// The mission label gets a space before the count. The level and love labels below
				// are joined to their values without one.
				holder.missionNumberText.setText(this.context.getResources()
						.getString(R.string.friend_mission_number_section_friend)
						+ " " + datas[MISSION_NUMBER_POSITION]);
				holder.levelText.setText(this.context.getResources()
						.getString(R.string.friend_level_section_friend)
						+ datas[LEVEL_POSITION]);
				holder.loveText.setText(this.context.getResources()
						.getString(R.string.friend_love_section_friend)
						+ datas[LOVE_POSITION]);
				AppUtils.logDebug("kk", "SSSSS"+datas[GOLDPOINT_POSITION]);
				// Throws NumberFormatException if the gold field is not an integer. The point
				// layout is shown only above 1: "2" shows it, while "1" or "0" leave the layout's
				// own visibility.
				if (Integer.parseInt(datas[GOLDPOINT_POSITION]) > 1) {
					holder.pointLayout.setVisibility(View.VISIBLE);
					holder.goldPointText.setText(datas[GOLDPOINT_POSITION]);
				}
				
				break;
			case 1:
				// Header row. It uses the item_friend layout and shows the stored string as is.
				view = inflater.inflate(R.layout.item_friend, null);
				holder.separatorText = (TextView) view
						.findViewById(R.id.textSeparator);
				holder.separatorText.setText(this.items.get(position));
				break;
			}

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		return view;
	}
}
