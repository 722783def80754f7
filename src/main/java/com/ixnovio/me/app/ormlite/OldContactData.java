/*
 * Entity row that keeps an old contact's id, a display name, and a map from search-number keys to
 * numbers. The map is stored as one serialized column, so SetNumber changes only the object in
 * memory until it is written back through a DAO. Each accessor logs its call at debug level.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class OldContactData
{
    private static final Logger logger = LoggerFactory.getLogger(OldContactData.class);
    @DatabaseField(generatedId=true)
    private int id;
    
    @DatabaseField
    private String OldContactID;
    @DatabaseField
    private String DisplayName;
    
    /**
     * DataType.SERIALIZABLE writes the whole HashMap as a single Java-serialized blob, so SQL
     * cannot query it by key.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String,String> NumberHash = new HashMap<String,String>();
    
    public void setId(int id){this.id = id;}
    public int getId() {return id;}
    
    public OldContactData() 
    {
    }
    
    public OldContactData(String oldContactID)
    {
    	logger.debug("OldContactData(..) Invoked");
    	OldContactID = oldContactID;
    }   
    
    public String GetOldContactID()
    {
    	logger.debug("GetOldContactID() Invoked");
        return OldContactID;
    }      
    
    public void SetDisplayName(String displayName)
    {
    	logger.debug("SetDisplayName(.) Invoked");
    	DisplayName = displayName;
    }   
    
    public String GetDisplayName()
    {
        logger.debug("GetDisplayName() Invoked");
    	return DisplayName;
    }
    
    /**
     * A repeated searchNumber replaces the earlier number, because put overwrites the old entry.
     */
    public void SetNumber(String searchNumber, String number)
    {
    	logger.debug("SetNumber(..) Invoked");
    	NumberHash.put(searchNumber,number);
    }
    
    /**
     * Returns null for a searchNumber that was never set.
     */
    public String GetNumber(String searchNumber)
    {
    	logger.debug("GetNumber() Invoked");
    	return NumberHash.get(searchNumber);
    }        
}
