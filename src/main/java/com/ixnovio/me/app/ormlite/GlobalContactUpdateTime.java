/*
 * Entity for a table row holding a SelfMeID string and a PhotoServerTime long; ORMLite fills id on
 * insert and builds instances through the empty constructor when reading rows.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class GlobalContactUpdateTime
{
    private static final Logger logger = LoggerFactory.getLogger(GlobalContactUpdateTime.class);
    @DatabaseField(generatedId=true)
    private int id;
    
    /**
     * "-1" is stored when an object is saved without SelfMeID being set.
     */
    @DatabaseField
    public String SelfMeID = "-1";
	@DatabaseField(dataType = DataType.LONG)
    public long PhotoServerTime = 0;
    
    public void setId(int id){this.id = id;}
    public int getId() {return id;}
    
    public GlobalContactUpdateTime() 
    {
    }

    /**
     * Logs both arguments at debug level; id stays 0 until ORMLite assigns one on create.
     */
    public GlobalContactUpdateTime(String selfMeID, long photoServerTime)
    {
    	logger.debug(String.format("GlobalContactUpdateTime: selfMeID=%s, photoServerTime=%d) Invoked",selfMeID,photoServerTime));
    	SelfMeID = selfMeID;
    	PhotoServerTime = photoServerTime;
    }
  
    
}
