/*
 * Binds each Friend to a row that shows the name, a time indicator and a profile picture, which
 * the ImageLoader fetches from a URL built from the friend's id. Each row's popup icon opens a
 * menu whose entries depend on the friend's state. Tracking hands a Bundle back to the hosting
 * FindItActivity through returnFromAdapter, and blocking or enabling goes through the activity's
 * HandleBlockingTask. Rows are recycled through a ViewHolder kept in the view's tag. The font and
 * the image loader are created once in the constructor and shared by every row.
 */
package com.obbera.obbera14.listadapter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbera.obbera14.ImageLoader;
import com.obbera.obbera14.R;
import com.obbera.obbera14.activity.FindItActivity;
import com.obbera.obbera14.trackableentity.Friend;

import java.util.ArrayList;

public class FriendListAdapter extends BaseAdapter {

	static class ViewHolder {
		ImageView profilePicture;
		TextView friendname;
		TextView friendstatus;
		ImageView popupImage;
	}

	/**
	 * Tracking type sent under the TRACKINGTYPE key. It has the same value, 1, as ENABLE, but the
	 * two go to different receivers.
	 */
	private static final int TRACKING_FRIEND = 1;
	/**
	 * Action codes for HandleBlockingTask: BLOCK is sent when the friend is not currently blocked,
	 * and ENABLE when the friend is blocked.
	 */
	private static final int BLOCK = 0;
	private static final int ENABLE = 1;

	private LayoutInflater inflater;

	private ArrayList<Friend> friendList;

	private Typeface robotoFont;

	private FindItActivity findItActivity;

	private ImageLoader mImageLoader;

	public FriendListAdapter(FindItActivity findItActivity,
			int layoutResourceId, ArrayList<Friend> friendlist) {

		this.friendList = friendlist;
		this.findItActivity = findItActivity;
		this.inflater = LayoutInflater.from(this.findItActivity);
		this.mImageLoader = new ImageLoader(this.findItActivity);
		this.robotoFont = Typeface.createFromAsset(
				this.findItActivity.getAssets(), "fonts/Roboto-Light.ttf");
	}

	@Override
	public int getCount() {
		return friendList.size();
	}

	@Override
	public Friend getItem(int position) {
		return friendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Declared final so that the click listeners created below capture the friend bound to
		// this row.
		final Friend friend = friendList.get(position);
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
			holder.popupImage = (ImageView) convertView
					.findViewById(R.id.popupicon);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.friendname.setTypeface(robotoFont);
		holder.friendname.setText(friend.getName());
		holder.friendstatus.setTypeface(robotoFont);
		holder.friendstatus.setText(friend.getTimeIndicator());

		// A recycled row gets a new listener on each bind, which replaces the old one, so the
		// popup acts on the friend now shown rather than the one the view was first bound to.
		final ViewHolder clickHolder = holder;
		holder.popupImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PopupMenu popup = new PopupMenu(findItActivity,
						clickHolder.popupImage);
				popup.getMenuInflater().inflate(R.menu.friendlist_popup,
						popup.getMenu());

				Menu menu = popup.getMenu();

				// The state is read when the menu opens, not at bind time. A friend in any other
				// state keeps the titles and items as inflated.
				if (friend.getState() == Friend.FriendState.ENABLED) {
					menu.findItem(R.id.blockfriend).setTitle("Block friend");
				} else if (friend.getState() == Friend.FriendState.BLOCKED) {
					menu.findItem(R.id.blockfriend).setTitle("Enable friend");
					// A blocked friend cannot be tracked from this menu, so the tracking entry is
					// dropped.
					menu.removeItem(R.id.trackfriend);
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						switch (item.getItemId()) {
						case R.id.trackfriend:

							// The bundle carries the tracking type plus the friend's id and name,
							// all read by the activity under these exact keys.
							Bundle bundle = new Bundle();
							bundle.putInt("TRACKINGTYPE", TRACKING_FRIEND);
							bundle.putString("TRACKINGFRIENDID", friend.getId());
							bundle.putString("TRACKINGFRIENDNAME",
									friend.getName());
							findItActivity.returnFromAdapter(bundle);
							break;

						case R.id.blockfriend:
							toggleBlocking(friend);
							break;
						}

						return false;
					}
				});

				popup.show();
			}

		});

		// The picture URL is rebuilt from the friend's id on every bind and asks for a 100 by 100
		// image.
		mImageLoader.displayImage("https://graph.facebook.com/" + friend.getId()
				+ "/picture?height=100&width=100", holder.profilePicture);

		return convertView;
	}

	/**
	 * Picks the action from the current state: BLOCKED maps to ENABLE and the "can track you"
	 * toast, and any other state maps to BLOCK and the "cannot track you" toast.
	 */
	private void toggleBlocking(Friend friend) {

		if (friend.getState() == Friend.FriendState.BLOCKED) {
			findItActivity.new HandleBlockingTask(friend.getId(), ENABLE)
					.execute();

			Toast.makeText(findItActivity,
					friend.getName() + " can track you.", Toast.LENGTH_LONG)
					.show();

		} else {
			findItActivity.new HandleBlockingTask(friend.getId(), BLOCK)
					.execute();

			Toast.makeText(findItActivity,
					friend.getName() + " cannot track you.", Toast.LENGTH_LONG)
					.show();
		}
	}
}
