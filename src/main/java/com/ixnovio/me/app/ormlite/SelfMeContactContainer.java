/*
 * Entity row that pairs a contact name with a serialized ContactObject, both under explicit column
 * names. getSelfMeId and GetContactType read through to the stored contact, giving its userNumber
 * and turning its type string into an enum constant, so both need ContactData to be set first.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.ContactObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeContactContainer
{
    private static final Logger logger = LoggerFactory.getLogger(SelfMeContactContainer.class);
    @DatabaseField(columnName = "id",generatedId=true)
    private int id;	
    @DatabaseField(columnName = "ContactName")
    private String ContactName;
	/**
	 * SERIALIZABLE stores the ContactObject as one Java-serialized blob, which SQL cannot filter
	 * on.
	 */
	@DatabaseField(columnName = "ContactData", dataType = DataType.SERIALIZABLE)
    private ContactObject ContactData;

    public void setId(int id){this.id = id;}
    public int getId() {return id;}
    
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
    
    public String GetContactName()
    {
    	logger.debug("GetContactName() Invoked");
    	return ContactName;
    }
    
    public void SetContactName(String contactName)
    {
    	logger.debug("SetContactName(.) Invoked");
    	ContactName = contactName;
    }    
    
    /**
     * Throws NullPointerException when ContactData is null, as after the empty constructor with no
     * SetContact call.
     */
    public String getSelfMeId(){return ContactData.userNumber;}
    
	public SelfMeContactContainer() 
    {
    }

	public SelfMeContactContainer( String contactName, ContactObject contactData)
    {
    	logger.debug("SelfMeContactContainer(..) Invoked");
    	ContactName = contactName;
    	ContactData = contactData;
    }
    
    public Constants.ContactTypeEnum GetContactType() 
    {
    	logger.debug("ContactTypeEnum(.) Invoked");
        // A type string with no matching constant throws IllegalArgumentException.
        return Constants.ContactTypeEnum.valueOf(ContactData.contactType);
    }
}
