/*
 * Base for all map- or list-trackable items: an id, a display name and a type tag, which each
 * subclass constructor sets.
 */
package com.obbera.obbera14.trackableentity;

public abstract class TrackableEntity {

	protected String Id;
	protected String name;
	/**
	 * Has no setter, so it stays as the subclass constructor assigned it.
	 */
	protected EntityType type;

	public TrackableEntity() {

	}
	
	public void setId(String id) {
		Id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return Id;
	}

	public String getName() {
		return name;
	}

	public EntityType getType() {
		return type;
	}

	public static enum EntityType {
		FRIEND, PLACE, FACEBOOKFRIEND
	}

}
