/*
 * Shows places from the list held statically by PlacesListFragment, each row with a name and an
 * icon chosen from the place's numeric id, and filters them by text. Count, items and binding all
 * read the static list at call time, so they follow whatever list it currently points to. The
 * filter searches the list reference captured when the adapter was created. On publishing, it
 * replaces the static list with the matches and notifies the view, so the next getCount and
 * getView calls read the filtered list.
 */
package com.obbera.obbera14.listadapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbera.obbera14.R;
import com.obbera.obbera14.activity.FindItActivity;
import com.obbera.obbera14.activity.FindItActivity.PlacesListFragment;
import com.obbera.obbera14.trackableentity.Place;

import java.util.ArrayList;
import java.util.Locale;

public class PlaceListAdapter extends BaseAdapter implements Filterable {

	static class ViewHolder {
		TextView placename;
		ImageView placePicture;
	}

	private LayoutInflater inflater;

	/**
	 * Taken once, when the adapter is built. Filtering always matches against this reference, even
	 * after publishResults has pointed the static list at a filtered copy.
	 */
	private ArrayList<Place> allPlaceList = PlacesListFragment.placeList;

	private Typeface robotoFont;

	private FindItActivity findItActivity;

	public PlaceListAdapter(FindItActivity findItActivity, int layoutResourceId) {

		this.findItActivity = findItActivity;
		inflater = LayoutInflater.from(this.findItActivity);

		robotoFont = Typeface.createFromAsset(this.findItActivity.getAssets(),
				"fonts/Roboto-Light.ttf");
	}

	@Override
	public int getCount() {
		return PlacesListFragment.placeList.size();
	}

	@Override
	public Place getItem(int position) {
		return PlacesListFragment.placeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Place place = PlacesListFragment.placeList.get(position);
		// The place id has to parse as an integer, because that number selects the icon below.
		int imageid = Integer.parseInt(place.getId());
		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.listitem_place, null);
			holder = new ViewHolder();

			holder.placePicture = (ImageView) convertView
					.findViewById(R.id.placepicture);
			holder.placename = (TextView) convertView
					.findViewById(R.id.placename);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Ids below 56 have their own drawable named "m<id>"
		if (imageid < 56) {
			// For id "7", this looks up a drawable named m7 by name at runtime.
			imageid = findItActivity.getResources().getIdentifier(
					"m" + place.getId().toLowerCase(Locale.getDefault()),
					"drawable", findItActivity.getPackageName());
		} else if (imageid < 58) {
			// Ids 56 and 57 share this icon.
			imageid = R.drawable.tobaccoshop;
		} else {
			// Every id from 58 up, for example 120, uses this icon.
			imageid = R.drawable.redcross;
		}

		holder.placePicture.setImageResource(imageid);
		holder.placename.setText(place.getItemText());
		holder.placename.setTypeface(robotoFont);

		return convertView;
	}

	@Override
	public Filter getFilter() {

		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Runs on the UI thread. Swapping the static list here and then notifying makes
				// getCount, getItem and getView read the matches.
				PlacesListFragment.placeList = (ArrayList<Place>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Place> filteredPlaces = new ArrayList<Place>();

				// Both the query and each item text are lower-cased in Locale.US, so matching
				// ignores case and does not depend on the device locale.
				constraint = constraint.toString().toLowerCase(Locale.US);

				// Order is kept: matches appear in the same order as in the captured full list.
				for (int i = 0; i < allPlaceList.size(); i++) {
					Place actualPlace = allPlaceList.get(i);
					if (actualPlace.getItemText()
							.toLowerCase(Locale.US)
							.contains(constraint.toString())) {

						filteredPlaces.add(actualPlace);
					}
				}

				results.count = filteredPlaces.size();
				results.values = filteredPlaces;

				return results;
			}
		};

		return filter;
	}
}
