/*
 * Checks that a database taken back to schema version 1 gets the later tables again on the next
 * open. A freshly created database loses six tables and is stamped as version 1. A new helper then
 * runs a DAO count on four of them, and each count must find an existing, empty table.
 */
package com.ixnovio.me.app.ormlite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest
{
	@Test
	public void UpgradeFromVersion1CreatesEveryLaterTable() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Back to the version 1 schema: the tables added by later versions go
		for (String table : new String[] { "selfmecontactcontainer", "selfmecontactupdate", "selfmecontactliketypes", "selfmesendobject", "selfmecontact", "globalcontactupdatetime" })
			db.execSQL("DROP TABLE " + table);
		// Without the lowered version, the reopened helper would see the current version and run
		// no upgrade, so the counts below would fail on missing tables.
		db.setVersion(1);
		helper.close();

		helper = new DatabaseHelper(context);
		assertEquals(0, helper.GetSelfMeContactUpdateDao().countOf());
		assertEquals(0, helper.GetSelfMeSendObjectDao().countOf());
		assertEquals(0, helper.GetSelfMeContactDao().countOf());
		assertEquals(0, helper.GetGlobalContactUpdateTimeDao().countOf());
		helper.close();
	}
}
