/*
 * Maps one ORMLite table row to one resolved activity, identified by its package and activity
 * names, with a use count that starts at 0 and a position that starts at -1.
 */
package com.ixnovio.me.app.ormlite;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Remembers a share target activity with its use count and list position; replaced
 * SelfMeSendIntentObject at database version 5.
 */
@DatabaseTable
public class SelfMeSendObject {
	/**
	 * Generated by the database when the row is created; until then it is 0.
	 */
	@DatabaseField(columnName="id",generatedId=true)
	private int id;

	@DatabaseField(columnName = "NumberOfUses", dataType = DataType.INTEGER)
	public int NumberOfUses = 0;

	/**
	 * Starts at -1, which lies outside any list index, until a position is stored.
	 */
	@DatabaseField(columnName = "Position", dataType = DataType.INTEGER)
	public int Position = -1;

	@DatabaseField(columnName = "PackageName")
	public String PackageName = null;

	@DatabaseField(columnName = "ActivityName")
	public String ActivityName = null;

	/**
	 * ORMLite needs a no-argument constructor to build the rows it reads.
	 */
	public SelfMeSendObject() {}

	/**
	 * Takes only the two names from the resolved activity's info; the counters keep their
	 * defaults.
	 */
	public SelfMeSendObject(PackageManager packageManager, ResolveInfo resolveInfo) {
		this.PackageName = resolveInfo.activityInfo.packageName;
		this.ActivityName = resolveInfo.activityInfo.name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
