/*
 * Models a fixed map location with a name and an extra item text, tagged as a PLACE entity.
 */
package com.obbera.obbera14.trackableentity;

import com.google.android.gms.maps.model.LatLng;

public class Place extends TrackableEntity {

	private LatLng position;
	/**
	 * Defaults to empty, though the constructor overwrites it with whatever is passed, including
	 * null.
	 */
	private String itemText = "";
	
	public Place(String Id, LatLng pos, String name, String itemText) {
		this.Id = Id;
		this.position = pos;
		this.name = name;
		this.itemText = itemText;
		this.type = EntityType.PLACE;
	}
	
	public void setPosition(LatLng position) {
		this.position = position;
	}
	
	public LatLng getPosition() {
		return position;
	}
	
	public String getItemText() {
		return itemText;
	}
	

}
