/*
 * Binds each FacebookFriend in a search result list to the same row layout the friend list uses,
 * showing the name, a state text and a profile picture that the ImageLoader fetches from a URL
 * built from the id. The row's popup icon is hidden, so search rows offer no menu. Views are
 * recycled through a ViewHolder kept as the row's tag. The font and the image loader are created
 * once and shared by every row.
 */
package com.obbera.obbera14.listadapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbera.obbera14.ImageLoader;
import com.obbera.obbera14.R;
import com.obbera.obbera14.activity.FriendSearchActivity;
import com.obbera.obbera14.trackableentity.FacebookFriend;

import java.util.ArrayList;

public class FriendSearchAdapter extends BaseAdapter {

	/**
	 * Caches a row's children after the first inflate so that recycled rows need no view lookups.
	 */
	public static class ViewHolder {
		public TextView friendname;
		public TextView friendstatus;
		public ImageView profilePicture;
		public ImageView popupIcon;
	}

	private LayoutInflater inflater;

	private ArrayList<FacebookFriend> friendSearchList;

	private Typeface robotoFont;

	private FriendSearchActivity friendSearchActivity;

	private ImageLoader mImageLoader;

	public FriendSearchAdapter(FriendSearchActivity friendSearchActivity,
			int layoutResourceId, ArrayList<FacebookFriend> friendlist) {

		this.friendSearchList = friendlist;
		this.friendSearchActivity = friendSearchActivity;
		this.inflater = LayoutInflater.from(this.friendSearchActivity);
		this.mImageLoader = new ImageLoader(this.friendSearchActivity);
		this.robotoFont = Typeface.createFromAsset(
				this.friendSearchActivity.getAssets(),
				"fonts/Roboto-Light.ttf");
	}

	@Override
	public int getCount() {
		return friendSearchList.size();
	}

	@Override
	public FacebookFriend getItem(int position) {
		return friendSearchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FacebookFriend friend = friendSearchList.get(position);
		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.listitem_friend, null);
			holder = new ViewHolder();

			holder.profilePicture = (ImageView) convertView
					.findViewById(R.id.friendprofilepicture);
			holder.friendname = (TextView) convertView
					.findViewById(R.id.friendname);
			holder.friendstatus = (TextView) convertView
					.findViewById(R.id.friendstatus);
			// The popup icon is still looked up, even though it is never shown here, so that it
			// can be hidden on each bind.
			holder.popupIcon = (ImageView) convertView
					.findViewById(R.id.popupicon);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.friendname.setTypeface(robotoFont);
		holder.friendname.setText(friend.getName());
		holder.friendstatus.setTypeface(robotoFont);
		// The status line shows getStateText rather than a time indicator.
		holder.friendstatus.setText(friend.getStateText());

		// Set on every bind, so a row keeps the icon hidden whether it was just inflated or
		// recycled.
		holder.popupIcon.setVisibility(View.GONE);

		// Same 100 by 100 picture request as in the friend list, keyed by the search result's id.
		mImageLoader.displayImage("https://graph.facebook.com/" + friend.getId()
				+ "/picture?height=100&width=100", holder.profilePicture);

		return convertView;
	}

}
