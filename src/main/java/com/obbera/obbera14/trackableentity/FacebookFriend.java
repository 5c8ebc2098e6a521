/*
 * Models a Facebook contact that can be invited, with a state of available or pending that drives
 * the button label.
 */
package com.obbera.obbera14.trackableentity;

public class FacebookFriend extends TrackableEntity {

	private FacebookFriendState state;
	
	
	public FacebookFriend(String Id, String name, FacebookFriendState state) {
		this.Id = Id;
		this.name = name;
		this.state = state;
		type = EntityType.FACEBOOKFRIEND;
	}
	
	public void setState(FacebookFriendState state) {
		this.state = state;
	}
	
	public FacebookFriendState getState() {
		return state;
	}
	
	/**
	 * Maps AVAILABLE to "Add friend" and PENDING to "Pending", and gives an empty string
	 * otherwise, including when the state is null.
	 */
	public String getStateText() {
		return state == FacebookFriendState.AVAILABLE ? "Add friend" : state == FacebookFriendState.PENDING ? "Pending" : "";
	}
	
	public static enum FacebookFriendState {
		AVAILABLE, PENDING
	}

}
