/*
 * Models a tracked friend with a map position and a last-seen timestamp in epoch seconds. The
 * constructor derives an initial ENABLED or BLOCKED state from the timestamp. The same step fills
 * a display text: "BLOCKED", or a coarse age such as "ONLINE" or "5 min". blockFriend and
 * enableFriend later switch the state and rewrite that text.
 */
package com.obbera.obbera14.trackableentity;

import com.google.android.gms.maps.model.LatLng;

public class Friend extends TrackableEntity {

	private LatLng position;
	private long timeStamp;
	private FriendState state;
	private String timeIndicatorText;

	public Friend(String Id, LatLng pos, String name, long timeStamp) {
		this.Id = Id;
		this.position = pos;
		this.name = name;
		this.timeStamp = timeStamp;
		this.type = EntityType.FRIEND;

		// A timestamp of 0 means blocked. Any other value computes the age text.
		state = updateState(this.timeStamp);
	}

	/**
	 * Only stores the value; the age text stays stale until enableFriend is called.
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public void setPosition(LatLng position) {
		this.position = position;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTimeIndicator() {
		return timeIndicatorText;
	}

	public FriendState getState() {
		return state;
	}
	
	public void blockFriend() {
		timeIndicatorText = "BLOCKED";
		state = FriendState.BLOCKED;
	}
	
	public void enableFriend() {
		calculateTime(timeStamp);
		state = FriendState.ENABLED;
	}

	/**
	 * Integer division keeps whole units. For example, 150 minutes ago gives 150/60 = "2 hour",
	 * and under 3 minutes gives "ONLINE".
	 */
	private void calculateTime(long timeStamp) {
		// Converts to seconds to match timeStamp's unit.
		long currentTime = System.currentTimeMillis() / 1000;
		long minutedifference = (currentTime - timeStamp) / 60;

		if (minutedifference < 3) {
			timeIndicatorText = "ONLINE";
		} else if (minutedifference < 60) {
			timeIndicatorText = Long.toString(minutedifference) + " min";
		} else if (minutedifference < 1440) {
			timeIndicatorText = Long.toString(minutedifference / 60) + " hour";
		} else {
			timeIndicatorText = Long.toString(minutedifference / 1440) + " day";
		}

	}

	private FriendState updateState(long timeStamp) {
		FriendState state;
		if (timeStamp == 0) {
			blockFriend();
			state = FriendState.BLOCKED;
		} else {
			calculateTime(timeStamp);
			state = FriendState.ENABLED;
		}
		return state;
	}

	public static enum FriendState {
		ENABLED, BLOCKED
	}

}
