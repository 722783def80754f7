/*
 * Stores, in one ORMLite row per contact id, three server times for that contact: detail, status
 * and photo. Until they are set, SelfMeID reads "-1" and each time reads 0. The two-argument
 * constructor sets only the id and the photo time, so a row built with it keeps 0 for the detail
 * and status times.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeContactUpdateTimes {
private static final Logger logger = LoggerFactory.getLogger(SelfMeContactUpdateTimes.class);	
	
	@DatabaseField(generatedId=true)
	private int id;
	@DatabaseField()
	public String SelfMeID = "-1";
	@DatabaseField(dataType = DataType.LONG)
	public long DetailServerTime = 0;
	@DatabaseField(dataType = DataType.LONG)
	public long StatusServerTime = 0;
	@DatabaseField(dataType = DataType.LONG)
	public long PhotoServerTime = 0;
	
	public SelfMeContactUpdateTimes () {}
	
	public SelfMeContactUpdateTimes(String selfMeID, long photoServerTime) {
		logger.debug(String.format("SelfMeContactUpdateTimes: selfMeID=%s, photoServerTime=%d) Invoked", selfMeID, photoServerTime));
		this.SelfMeID = selfMeID;
		this.PhotoServerTime = photoServerTime;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
}
