/*
 * Entity row that records a ContactObject, an isNew flag and the wall-clock milliseconds when the
 * action began, so callers can later test whether it has timed out. The argument constructor
 * stamps the start time and IsExpired compares it with the current time. GetContactType maps the
 * stored contact's type string to an enum constant.
 */
package com.ixnovio.me.app.ormlite;

import android.text.format.DateUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.Helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeContactAction
{
    private static final Logger logger = LoggerFactory.getLogger(SelfMeContactAction.class);
    @DatabaseField(generatedId=true)
    private int id;
	/**
	 * Milliseconds from Helper.GetCurrentTimeMillis, set only by the argument constructor; rows
	 * read from the database get the value from the column.
	 */
	@DatabaseField(dataType = DataType.LONG)
    private long ActionStartTime;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContactObject ContactData;  
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean IsNew;
    
    public void setId(int id){this.id = id;}
    public int getId() {return id;}
    
    public SelfMeContactAction() 
    {
    }
    public SelfMeContactAction(ContactObject contactData,boolean isNew)
    {
    	logger.debug("SelfMeContactAction(..) Invoked");
    	ActionStartTime = Helper.GetCurrentTimeMillis();
    	ContactData     = contactData;
    	IsNew           = isNew;
    }
    
    public boolean IsExpired(long timeOutValue)
    {
    	logger.debug("IsExpired(.) Invoked");
    	boolean result = true;
    	// The comparison is strictly greater than. With ActionStartTime 1,000,000 and timeOutValue
    	// 3,600,000, a current time of 4,600,000 is not expired but 4,600,001 is. The hours in the
    	// log use integer division, so a timeOutValue of 5,400,000 logs as 1.
    	if(Helper.GetCurrentTimeMillis() - ActionStartTime > timeOutValue)
    	{
    		// timeOutValue is in milliseconds; logged in hours
    		logger.info(String.format("IsExpired: SelfMe Contact id=%s, type=%s is expired after timeOutValue = %d hours",ContactData.userNumber,
    				ContactData.contactType,(timeOutValue/DateUtils.HOUR_IN_MILLIS)));
    		result = true;
    	}else
    	{
    		result = false;
    	}
    	return result;
    }
    
    public Constants.ContactTypeEnum GetContactType() 
    {
    	logger.debug("ContactTypeEnum(.) Invoked");
        // valueOf throws IllegalArgumentException when contactType matches no constant name
        // exactly, and a null ContactData throws NullPointerException.
        return Constants.ContactTypeEnum.valueOf(ContactData.contactType);
    }
    
    public ContactObject GetContact()
    {
        logger.debug("GetContact() Invoked");
    	return ContactData;
    }
    
    public void SetContact(ContactObject selfMeContact)
    {
    	logger.debug("SetContact(.) Invoked");
    	ContactData = selfMeContact;
    }
    
    public boolean IsNew()
    {
    	logger.debug("IsNew(.) Invoked");
    	return IsNew;
    }
    
    public void SetIsNew(boolean isNew)
    {
    	logger.debug(String.format("SetIsNew(isNew = %s) Invoked",String.valueOf(isNew)));
    	IsNew = isNew;
    }
}
