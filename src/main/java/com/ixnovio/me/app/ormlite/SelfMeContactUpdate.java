/*
 * Holds one stored change to a contact as an ORMLite table row: the contact's id, a time, a flag
 * that starts true, and a map of update details keyed by the string constants below. The typed
 * constructor writes the enum constant's name into that map under UPDATE_CATEGORY, so the update's
 * kind travels inside the map rather than in its own column. The whole map is persisted as a
 * single column.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixnovio.me.app.common.ContactObject;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeContactUpdate {
private static final Logger logger = LoggerFactory.getLogger(SelfMeContactUpdate.class);	
	
	public enum UpdateTypeEnum{
		none,
		newSelfMeContact,
		photo,
		likeFriend,
		likeFriendType1,
		likeFriendType2,
		likeFriendType3,
		addedPublic;
		
		private static UpdateTypeEnum values[] = null;
	   	private static String names[] = null;
        public static UpdateTypeEnum fromInt( int i ) {
            if ( values == null ) 
            	values = values();
            // Looks up by position in declaration order: fromInt(3) gives likeFriend, and an index
            // below 0 or above 7 throws ArrayIndexOutOfBoundsException. Reordering the constants
            // changes what each stored int means.
            return values[  i  ];
        }
        
        public static String getLikeFriendTypeStr(){
        	// Returns the prefix that the three likeFriendType1..3 constant names share.
        	return "likeFriendType";
        }
	}
	
	@DatabaseField(columnName="id",generatedId=true)
	private int id;
	
	@DatabaseField(columnName = "SelfMeContactId")
	private String SelfMeContactId;
	
	@DatabaseField(columnName = "UpdateTime", dataType = DataType.LONG)
	private long UpdateTime;
	
	/**
	 * DataType.SERIALIZABLE writes the whole map into one column via Java serialization, so every
	 * value put into it must be Serializable for the row to save.
	 */
	@DatabaseField(columnName = "UpdatesHash", dataType = DataType.SERIALIZABLE)
	private HashMap<String, Object> UpdatesHash = new HashMap<String, Object>();
	
	@DatabaseField(columnName = "IsNew", dataType = DataType.BOOLEAN)
	private boolean IsNew = true;
	
	
	public static String UPDATE_CONTACTLOOKUP = "UpdateContactLookup";
	public static String UPDATE_IMAGE_PATH = "UpdateImagePath";
	public static String UPDATE_DISPLAYNAME = "DisplayName";
	public static String UPDATE_FRIEND_IMAGE_PATH = "UpdateFriendImagePath";
	public static String UPDATED_NOA = "UpdatedNOA";
	public static String UPDATE_CATEGORY = "UpdateCategory";
	public static String UPDATE_PROFILEID = "ProfileId";
	public static int NUM_OLD_UPDATES_TO_KEEP = 100;
	
	public SelfMeContactUpdate() {}
	
	public SelfMeContactUpdate(UpdateTypeEnum updateType) {
		// Stores the name, not the ordinal: for example, photo puts "photo" under
		// "UpdateCategory".
		this.SetUpdatesHashValue(UPDATE_CATEGORY, updateType.name());
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public String GetSelfMeContactId() {
		logger.debug("GetSelfMeContactId() Invoked");
		return this.SelfMeContactId;
	}

	public void SetSelfMeContactId(String selfMeContactId) {
		logger.debug("SetSelfMeContactId(.) Invoked");
		this.SelfMeContactId = selfMeContactId;
	}

	public long GetUpdateTime() {
		logger.debug("GetUpdateTime() Invoked");
		return this.UpdateTime;
	}

	public void SetUpdateTime(long updateTime) {
		logger.debug("SetUpdateTime(.) Invoked");
		this.UpdateTime = updateTime;
	}

	/**
	 * Returns the live map, so a caller's changes alter this record directly.
	 */
	public HashMap<String, Object> GetUpdatesHash() {
		logger.debug("GetUpdateTime() Invoked");
		return this.UpdatesHash;
	}
	
	public void SetUpdatesHashValue(String key, Object value) {
		logger.debug("SetUpdatesHashValue(..) Invoked");
		this.UpdatesHash.put(key,value);
	}
	
	/**
	 * Checks for the key only: a key mapped to null still returns true.
	 */
	public boolean UpdatesHashContainsValue(String key) {
		logger.debug("UpdatesHashContainsValue(..) Invoked");
		return this.UpdatesHash.containsKey(key);
	}
	
	public void ClearUpdatesHash() {
		logger.debug("ClearUpdatesHash() Invoked");
		this.UpdatesHash.clear();
	}

	public boolean IsNew() {
		logger.debug("IsNew(.) Invoked");
		return this.IsNew;
	}

	public void SetIsNew(boolean isNew) {
		logger.debug(String.format("SetIsNew(isNew = %s) Invoked", String.valueOf(isNew)));
		this.IsNew = isNew;
	}
	
	public void SetSelfMeContactDetails(ContactObject updateSelfMeContact){
		logger.debug("SetSelfMeContactDetails(.) Invoked");
		// Copies only userNumber from the contact, and a null argument throws
		// NullPointerException.
		this.SelfMeContactId = updateSelfMeContact.userNumber;
	}
}
