/*
 * Entity row that holds a SelfMeID, three like counters and a liked flag, under the same explicit
 * column names as SelfMeContact but with no contact data. DatabaseHelper creates its table in
 * onCreate and drops it when upgrading from stored version 6 or below.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeContactLikeTypes
{
    private static final Logger logger = LoggerFactory.getLogger(SelfMeContactLikeTypes.class);
    @DatabaseField(columnName = "id",generatedId=true)
    private int id;	
    @DatabaseField(columnName = "SelfMeID")
    public String SelfMeID = "-1";
	@DatabaseField(columnName = "LikesType1", dataType = DataType.INTEGER)
    public int LikesType1 = 0;
	@DatabaseField(columnName = "LikesType2", dataType = DataType.INTEGER)
    public int LikesType2 = 0;
	@DatabaseField(columnName = "LikesType3", dataType = DataType.INTEGER)
    public int LikesType3 = 0;
	@DatabaseField(columnName = "DidLike", dataType = DataType.BOOLEAN)
    public boolean DidLike = false;
    
    public void setId(int id){this.id = id;}
    public int getId() {return id;}
    
    public SelfMeContactLikeTypes() 
    {
    }
    
    /**
     * DidLike stays false; the debug line logs all four arguments.
     */
    public SelfMeContactLikeTypes(String selfMeID, int likesType1,int likesType2,int likesType3) 
    {
    	logger.debug(String.format("SelfMeContactLikeTypes: selfMeID=%s, likesType1=%d, likesType2=%d, likesType3=%d) Invoked",
    			selfMeID,likesType1,likesType2,likesType3));
    	SelfMeID = selfMeID;
    	LikesType1 = likesType1;
    	LikesType2 = likesType2;
    	LikesType3 = likesType3;
    }
  
    
}
