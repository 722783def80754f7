/*
 * Plain result holder for a link, contact lists, updates, a password, like and follower counts and
 * an error message. The lists and strings start null and the counters start at zero until filled
 * in.
 */
package com.ixnovio.me.app.common;

import com.ixnovio.me.app.notification.SelfMeUpdate;

import java.util.ArrayList;

public class ResponseObject {
	public String followMeLink;
	public ArrayList<ContactObject> contacts;
	public ArrayList<SelfMeUpdate> updates;
	public ArrayList<ContactObject> globals;
	public String password;
	public int likes = 0;
	public int likesType1 = 0;
	public int likesType2 = 0;
	public int likesType3 = 0;
    public ArrayList<ContactObject> followersList;
    public int numberFollowers = 0;
	public String error;
	
	public ResponseObject() {
	}
}
