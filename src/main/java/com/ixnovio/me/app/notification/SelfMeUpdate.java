/*
 * Plain holder of one update's source contact, time, category and data.
 */
package com.ixnovio.me.app.notification;

import com.ixnovio.me.app.common.ContactObject;

public class SelfMeUpdate
{	
	public ContactObject sourceContact;
	public long updateTime;
	public String category;
	public String updateData;
}
