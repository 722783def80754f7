/*
 * Run as a standalone main, it writes ORMLite's table config file ormlite_config.txt for the
 * listed entity classes into the raw resources, and DatabaseHelper loads that file as
 * R.raw.ormlite_config.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil
{
	/**
	 * Rerun main after changing the stored fields of any class listed here.
	 */
	private static final Class<?>[] classes = {SelfMeContactAction.class, 
		SelfMeContactUpdateTimes.class, 
		OldContactData.class,                               
		SelfMeSearchNumber.class, 				 
		SelfMeContactContainer.class,  
		SelfMeContactUpdate.class,
		SelfMeContactLikes.class,
		SelfMeContactLikeTypes.class, 
		SelfMeSendIntentObject.class,
		SelfMeSendObject.class,
		SelfMeContact.class,
		GlobalContactUpdateTime.class};

	public static void main(String[] args) throws Exception
	{
		writeConfigFile("ormlite_config.txt", classes);
	}
	
}
