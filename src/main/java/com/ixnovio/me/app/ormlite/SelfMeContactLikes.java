/*
 * Entity row that holds a SelfMeID, a single like count and a liked flag. DatabaseHelper's
 * onCreate does not create its table. onUpgrade creates it in step 2 and drops it in step 4, so
 * every upgrade that starts at version 4 or below ends without this table.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeContactLikes
{

    private static final Logger logger = LoggerFactory.getLogger(SelfMeContactLikes.class);
    @DatabaseField(columnName = "id",generatedId=true)
    private int id;	
    @DatabaseField(columnName = "SelfMeID")
    public String SelfMeID = "-1";
	@DatabaseField(columnName = "Likes", dataType = DataType.INTEGER)
    public int Likes = 0;
	@DatabaseField(columnName = "DidLike", dataType = DataType.BOOLEAN)
    public boolean DidLike = false;
    
    public void setId(int id){this.id = id;}
    public int getId() {return id;}
    
    public SelfMeContactLikes() 
    {
    }
    
    /**
     * DidLike stays false, and id is assigned by ORMLite on create.
     */
    public SelfMeContactLikes(String selfMeID, int likes) 
    {
    	logger.debug(String.format("SelfMeContactLikes: selfMeID=%s, likes=%d) Invoked",selfMeID,likes));
    	SelfMeID = selfMeID;
    	Likes = likes;
    }
  
    
}
