/*
 * Records one target activity for sending content as an ORMLite row: its package and activity
 * names, a use count, a position, and the send type. The send type is stored as the
 * IntentSendTypeEnum ordinal, so none is 0, image is 1 and text is 2, while the default -1 matches
 * no constant.
 */
package com.ixnovio.me.app.ormlite;

import android.content.pm.ResolveInfo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeSendIntentObject {
private static final Logger logger = LoggerFactory.getLogger(SelfMeSendIntentObject.class);
	public enum IntentSendTypeEnum{
		none,
		image,
		text
	}
	
	@DatabaseField(columnName="id",generatedId=true)
	private int id;
	
	@DatabaseField(columnName = "NumberOfUses", dataType = DataType.INTEGER)
	public int NumberOfUses = 0;
	
	@DatabaseField(columnName = "Position", dataType = DataType.INTEGER)
	public int Position = -1;
	
	/**
	 * Holds an ordinal, not a name, so reordering the enum constants changes the meaning of rows
	 * already saved.
	 */
	@DatabaseField(columnName = "IntentSendType", dataType = DataType.INTEGER)
	public int IntentSendType = -1;
	
	@DatabaseField(columnName = "PackageName")
	public String PackageName = null;
	
	@DatabaseField(columnName = "ActivityName")
	public String ActivityName = null;
	
	public SelfMeSendIntentObject() {}
	
	public SelfMeSendIntentObject(ResolveInfo resolveInfo) {
		logger.debug("SelfMeSendIntentObject(ResolveInfo) Invoked");
		this.PackageName = resolveInfo.activityInfo.packageName;
		this.ActivityName = resolveInfo.activityInfo.name;
        // A target built from a ResolveInfo is always recorded as the image type, which is ordinal
        // 1.
        this.IntentSendType = IntentSendTypeEnum.image.ordinal();
	}
	
	public SelfMeSendIntentObject(String packageName, String activityName, IntentSendTypeEnum intentSendType) {
		logger.debug(String.format("SelfMeSendIntentObject: package=%s, type=%s) Invoked", packageName, intentSendType.name()));
		this.PackageName = packageName;
		this.ActivityName = activityName;
        this.IntentSendType = intentSendType.ordinal();
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
}
