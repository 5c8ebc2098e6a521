/*
 * Supplies the rows of a navigation drawer list from a list of DrawerListElement entries, each row
 * showing the element's icon and name in a font loaded once from assets. A row is inflated only
 * when the list hands over no recycled view. Its icon and text lookups are then cached in a
 * ViewHolder stored as the row's tag, so later binds only reset the icon, font and text.
 */
package com.obbera.obbera14.listadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbera.obbera14.DrawerListElement;
import com.obbera.obbera14.R;
import com.obbera.obbera14.activity.MainActivity;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

	/**
	 * Holds a row's child views so that a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView itemName;
		public ImageView iconView;
	}

	private ArrayList<DrawerListElement> drawerList;
	private MainActivity mainActivity;
	private Typeface robotoFont;

	public DrawerListAdapter(MainActivity activity, int layoutResourceId,
			ArrayList<DrawerListElement> drawerList) {

		this.drawerList = drawerList;
		mainActivity = activity;

		// Loaded once here so that every bind reuses the same Typeface instead of reading the
		// asset again.
		robotoFont = Typeface.createFromAsset(mainActivity.getAssets(),
				"fonts/Roboto-Light.ttf");
	}

	@Override
	public int getCount() {
		return drawerList.size();
	}

	@Override
	public DrawerListElement getItem(int position) {
		return drawerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DrawerListElement drawerItem = drawerList.get(position);

		ViewHolder viewHolder;

		// A null convertView means the list has no row to recycle, so a new one is inflated and
		// tagged with its holder.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.listitem_drawer, null);

			viewHolder = new ViewHolder();
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.draweritemicon);
			viewHolder.itemName = (TextView) convertView
					.findViewById(R.id.draweritemname);

			convertView.setTag(viewHolder);

		} else {
			// Recycled views come from this adapter's own inflations, and each of those was tagged
			// with a holder in the branch above.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.iconView.setImageResource(drawerItem.getIconResource());
		viewHolder.itemName.setTypeface(robotoFont);
		viewHolder.itemName.setText(drawerItem.getName());

		return convertView;
	}
}
