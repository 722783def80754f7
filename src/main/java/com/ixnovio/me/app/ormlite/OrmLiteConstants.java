/*
 * Holds a single shared integer id constant with value 1.
 */
package com.ixnovio.me.app.ormlite;

public class OrmLiteConstants
{
	//Values:
	//		1 - SelfMeContactActionHash
	
	//SELFME_CONTACT_ACTION_HASH
	public static final int SELFME_CONTACT_ACTION_HASH_ID = 1;
}
