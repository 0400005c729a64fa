/*
 * Holds a public name plus a resource ID, which the constructor sets and setResourceID can later
 * replace.
 */
package com.soltenia.speedx;

public class User {

	// User name
	public String name;
	private String mID;
	
	public User(String resourceID) {
		setResourceID(resourceID);
	}
	
	public String resourceID() {
		return mID;
	}
	
	public void setResourceID(String id) {
		mID = id;
	}
}
