/*
 * Bridges the app's own contact records and the Android contacts provider. Reading goes through
 * the phone's contacts to build request lists of normalized search numbers, pausing after batches
 * of up to 100 and keeping its resume position in shared preferences. Writing creates or finds the
 * raw contact that carries the app's account type for a number, links it to the phone's other raw
 * contacts, gives them all one photo, and keeps it in the app's contact group. Several public
 * methods share one reentrant lock, so DeleteSelfMeContacts can call UpdateContacts on the same
 * thread; the static lookups take no lock. Local state about contacts, update times and actions
 * lives in DatabaseManager tables, which the constructor initialises.
 */
package com.ixnovio.me.app.common;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;
import com.ixnovio.me.app.ormlite.SelfMeContactAction;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdateTimes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance methods depend on the context, preferences, handler and tracker given at construction;
 * the static helpers only need a Context and can be called without an instance.
 */
public class ContactsHelper {

    private static final Logger logger = LoggerFactory.getLogger(ContactsHelper.class);
	
	/**
	 * Selects which data row GetDataId searches for within a raw contact; in this class only Photo
	 * and SelfMeData are requested, while each phone and email value also narrows the match by its
	 * TYPE column.
	 */
	public static enum DataTypeEnum
    {
        Photo,
        PhoneMobile,
        PhoneHome,
        PhoneWork,
        EmailWork,
        EmailHome,
        SelfMeData,
        Nickname
    };

	/**
	 * AddFollowMeContact returns Exist when the number is already known and Success after
	 * inserting; NotExist is only its starting value, since a failed insert throws instead of
	 * returning.
	 */
	public static enum AddContactEnum
    {
    	Success,
        NotExist,
        Exist
    };
	
	/**
	 * Supplies the content resolver, resources and strings for every instance method, and is
	 * passed on to the Helper calls that normalize numbers and read the account.
	 */
	private Context mContext = null;
	/**
	 * Used only when the account lookup fails, so the error dialog that exits the app can be shown
	 * from the right thread.
	 */
	private Handler mHandler = null;
	/**
	 * Holds the batch resume position and the total contact count written by
	 * GetOldContactsInternal, and is passed to Helper for number normalization and the sync-ASAP
	 * list.
	 */
	private SharedPreferences mSharedPreferences = null;
	/**
	 * Handed to the exit-on-error path together with mHandler; nothing else here reads it.
	 */
	private Tracker mTracker = null;

    //Guards the contact CRUD operations
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Stores the references and initialises DatabaseManager, which must happen before any method
     * here calls DatabaseManager.getInstance().
     */
    public ContactsHelper(Context context, Tracker tracker, Handler handler, SharedPreferences sharedPreferences)
	{
		mContext = context;
		mHandler = handler;
		mSharedPreferences = sharedPreferences;
		mTracker = tracker;
		
		//Init instance to be able to use
		DatabaseManager.init(mContext);
	}

	/**
	 * Holds the shared lock while one batch of phone contacts is collected, so the read does not
	 * interleave with UpdateContacts or DeleteSelfMeContacts writing raw contacts from another
	 * thread.
	 */
	public ArrayList<RequestContactObject> GetOldContacts() {

        logger.debug("GetOldContacts() Invoked - before lock");

        // Stays null when GetOldContactsInternal throws, so callers must handle a null result as
        // well as an empty list.
        ArrayList<RequestContactObject> requestContactList = null;

        //Keep locked for a while
        lock.lock();
        try {
            logger.debug("GetOldContacts() - inside lock");

            // The internal method catches its own cursor errors, so in practice the result is a
            // list, empty when nothing qualifies.
            requestContactList = GetOldContactsInternal();
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: Inside ContactsHelper::GetOldContacts", ex);
        }
        finally {
            // Released in finally so an exception in the batch cannot leave the lock held and
            // block every other locked method.
            lock.unlock();
            logger.debug("GetOldContacts() - after unlock");
        }

        return requestContactList;
    }

    /**
     * Reads DISPLAY_NAME of the contact row whose _ID equals contactIdStr; the id is concatenated
     * into the selection, so it must be a numeric id string such as the ones GetContactIDByNumber
     * returns.
     */
    public static String GetDisplayNameByContactID(Context context, String contactIdStr) {

        logger.debug("ContactsHelper::GetDisplayNameByContactID(...)");

        // Returned unchanged as an empty string when no row matches or the query throws, so
        // callers never receive null from this method.
        String displayName = "";

        ContentResolver cr = context.getContentResolver();
        Cursor contactCursor = null;
        try {
            // Only one row can match an _ID, so the ordering has no effect on the result.
            contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = "
                            + contactIdStr, null,
                    "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC");

            if (contactCursor.moveToFirst()) {
                displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                logger.info(String.format("GetDisplayNameByContactID: Found displayName='%s'", displayName));
            }
        } catch (Exception ex1) {
            Helper.Error(logger, String.format("EXCEPTION: When getting display name for contactIdStr='%s'",
                    contactIdStr), ex1);
        }
        finally {
            if (contactCursor != null)
                contactCursor.close();
        }

        return displayName;
    }

    /**
     * Collects one batch of phone contacts that have numbers, producing for each a request object
     * holding the normalized search numbers to send; contacts linked to the app's account and
     * plain contacts are treated differently. With more than 100 contacts the cursor position is
     * saved after each batch so the next call continues where this one stopped.
     */
    private ArrayList<RequestContactObject> GetOldContactsInternal()
	{
        logger.debug("GetOldContactsInternal() Invoked");
		
		// Incremented for every contact added to the list; updateCount stays at zero and only
		// appears in the final log line.
		int oldCount = 0;
		int updateCount = 0;
		
		ArrayList<RequestContactObject> contactRequestList = new ArrayList<RequestContactObject>();
		
		ContentResolver cr = mContext.getContentResolver();
    	Cursor contactCursor = null;
    	
        //Our own number is skipped when collecting the search numbers
    	String accountUserName = null;
    	try {
    		// A failure here leaves accountUserName null and is only logged, so the rest of the
    		// batch still runs.
    		accountUserName = Helper.GetSelfMeAccountUsername(mContext);
    	}
    	catch (Exception ex) {
    		Helper.Error(logger, "EXCEPTION: When getting account user name.", ex);
    	}
    	
    	try
    	{
        	// Sorted by upper-cased display name, so the saved position refers to the same
        	// alphabetical order on the next call as long as contacts are not added or removed in
        	// between.
        	contactCursor = cr.query(Contacts.CONTENT_URI, null, Contacts.HAS_PHONE_NUMBER + " = 1", null, "UPPER(" + Contacts.DISPLAY_NAME + ") ASC");
        	
        	//If the cursor is too big, just do a part and remember where we were
        	int currentCursorPos = Helper.GetOldContactCursorCount(mSharedPreferences);

            // Stored as the total so other code can compare progress with the number of contacts
            // on the phone.
            int cursorContactCount = contactCursor.getCount();

            //Remember the total number of contacts on the phone
            Helper.SetTotalContactCursorCount(mSharedPreferences.edit(), cursorContactCount);

        	logger.info(String.format("GetOldContactsInternal: Found %d contacts on the phone. Processing from position %d", cursorContactCount, currentCursorPos));
        			
        	boolean doProcessing;
        	// With at most 100 contacts the whole list fits in one batch, so processing always
        	// starts at the first row and the saved position is ignored and never written.
        	if (cursorContactCount <= 100)
        		doProcessing = contactCursor.moveToFirst();
        	else if (contactCursor.moveToPosition(currentCursorPos))
        	{
        		logger.info(String.format("GetOldContactsInternal: Successfully moved to position %d", currentCursorPos));
        		doProcessing = true;
        	}
        	else
        	{
        		// Worked case: with 250 contacts the batch starting at 200 reaches the end after
        		// 50 rows and saves 250; moveToPosition(250) then fails because valid positions
        		// are 0 to 249, so the next call lands here and restarts from 0.
        		logger.info(String.format("GetOldContactsInternal: Failed to move to position %d. Moving to 0", currentCursorPos));
        		currentCursorPos = 0;
        		// The reset is persisted right away, so the position stays at 0 even if processing
        		// below fails before the new position is written.
        		Helper.SetOldContactCursorCount(mSharedPreferences.edit(), currentCursorPos);
        		doProcessing = contactCursor.moveToFirst();
        	}

        	if (doProcessing) {
    			// Counts processed contacts that report a phone number; the loop stops once it
    			// reaches 100 or the cursor runs out.
    			int cursorCounter = 0;
    			do
    			{
    			    String contactIdStr = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
    			    
    			    	String displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    			        // The query already restricts rows to HAS_PHONE_NUMBER = 1, so the else
    			        // branch only logs contacts that slipped through with a zero flag.
    			        if (Integer.parseInt(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
    			        {
    			        	String phoneNumber, phoneNumberSearch;
    			        	Cursor phoneCursor;

    			        	boolean isSelfMeContact = false;
    			        	// Keys are search numbers that already have update times; app-linked
    			        	// contacts use it to send only numbers not yet tracked.
    			        	HashMap<String, SelfMeContactUpdateTimes> selfMeContactUpdateTimesHash = DatabaseManager.getInstance().GetSelfMeContactUpdateTimesHash();
                    		
                            ArrayList<RawRequestContact> rawRequestContacts = new ArrayList<RawRequestContact>();

                            GetOldContactLookupKey(mContext, contactIdStr);

                    	    // One request object per contact; it is added to the result only if at
                    	    // least one search number is collected for it.
                    	    RequestContactObject requestContact = new RequestContactObject();

                    	    //Check all the raw contacts associated with this contact to see if one of them is the Self.me one
                    	    String[] rawProjection = new String[] {RawContacts._ID, RawContacts.DELETED, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME};
                    	    Cursor rawContactCursor = null;
                    	    try {
                    	    	// All raw contacts aggregated into this contact are scanned, and
                    	    	// the loop stops at the first non-deleted one whose account type
                    	    	// matches the app's package name.
                    	    	rawContactCursor = cr.query(RawContacts.CONTENT_URI, rawProjection, RawContacts.CONTACT_ID + " = " + contactIdStr , null, null);
                    	    	
                        	    int rawDeletedColumnIndex = rawContactCursor.getColumnIndex(RawContacts.DELETED);
                        	    int rawAccountTypeColumnIndex = rawContactCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
                        	    int rawAccountNameColumnIndex = rawContactCursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
                        	    
                        	    if (rawContactCursor.moveToFirst()) {
                        	    	do {
                        	    	    int deleted = rawContactCursor.getInt(rawDeletedColumnIndex);
                        	    	    // Raw contacts flagged deleted are skipped and only
                        	    	    // logged, so a pending deletion of the app's raw contact
                        	    	    // does not count as a link.
                        	    	    if (deleted == 0)
                        	    	    {
                        	    	    	String accountType = rawContactCursor.getString(rawAccountTypeColumnIndex);
                        	    	    	String accountName = rawContactCursor.getString(rawAccountNameColumnIndex);
                        	    	    		                    	    	    
                        	    	    	//Check if this is a Self.me contact, otherwise add it to the contact
                            	    		if (accountType != null && accountType.compareTo("com.ixnovio.me.app") == 0)
                            	    		{
                            	    			isSelfMeContact = true;
                            	    			// Once the app's raw contact is seen, the remaining
                            	    			// raw contacts are not collected into
                            	    			// rawRequestContacts.
                            	    			break;
                            	    		}
                            	    		else
                            	    		{
                            	    			// Records the owning account of each other live raw
                            	    			// contact seen before the app's one.
                            	    			rawRequestContacts.add(new RawRequestContact(accountType, accountName));
                            	    		}
                        	    	    }
                        	    	    else
                        	    	    {
	                        	    		logger.warn(String.format("%d deleted", rawContactCursor.getInt(rawContactCursor.getColumnIndex(RawContacts._ID))));
                        	    	    }
                        	    	}
                        	    	while (rawContactCursor.moveToNext());
                        	    }
                    	    }
                    	    catch (Exception ex) {
                    	    	Helper.Error(logger, "EXCEPTION: When getting raw contacts.", ex);
                    	    }
                        	finally {
                        	    if (rawContactCursor != null)
                        	    	rawContactCursor.close();
                        	}

                    	    //If it is a self.me contact set all followme numbers
                            if (isSelfMeContact)
                        	{
                                	//Add all the phone numbers of this contact that have no update times yet
                            		phoneCursor = null;
                    				try
                    				{
                            		    // Selects phone rows by CONTACT_ID with a bound argument,
                            		    // so numbers from every raw contact of this contact are
                            		    // included.
                            		    phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] {contactIdStr}, null); 
                        		        if (phoneCursor.moveToFirst()) { 
                        		            do {
                        		                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER)); 
                        		                
                        		                //Get the search number which has prefix
                        		                phoneNumberSearch = Helper.GetSearchNumber(mContext, phoneNumber, mSharedPreferences);
                        		                
                        		                //Now check if the current value exists in the hash, if it exists do not send it to be included
                        		                if (phoneNumberSearch != null && !selfMeContactUpdateTimesHash.containsKey(phoneNumberSearch))
                        		                {
                        		                	logger.debug(String.format("Adding followme number: '%s'", phoneNumberSearch));
                                		        	// Only numbers missing from the update-times hash
                                		        	// are sent; for example if a contact has two numbers
                                		        	// and one already has update times, only the other
                                		        	// is added.
                                		        	requestContact.searchNumbers.add(phoneNumberSearch);
                        		                }

                        		            } while (phoneCursor.moveToNext()); 
                        		        }
                    				} catch (Exception ex2) {
                    					logger.warn("EXCEPTION: When getting numbers.");
                    				}
                    				finally {
                    	                if (phoneCursor != null)
                    	                	phoneCursor.close();
                    				}
                        		        
                        		    //If there are numbers - put it up
                        	        if (requestContact.searchNumbers != null && requestContact.searchNumbers.size() > 0)
                        	        {     
                        		        // The same counter is used for both kinds of contact, so
                        		        // oldCount equals the list size when the batch ends.
                        		        oldCount += 1;
                       		        	contactRequestList.add(requestContact);
                        	        }
                 
                        	}
                        	else //If it is a normal contact - put it up
                        	{
                        		//Add all the phone numbers of this contact except our own
                        		phoneCursor = null;
                				try
                				{
                        		    phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] {contactIdStr}, null); 
                    		        if (phoneCursor.moveToFirst()) { 
                    		            do {
                    		                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER)); 
                    		                
                    		                phoneNumberSearch = Helper.GetSearchNumber(mContext, phoneNumber, mSharedPreferences);
                    		                
                    		                // The user's own number is left out so the request
                    		                // never asks about the account holder; a null search
                    		                // number means normalization gave nothing usable and
                    		                // the number is skipped.
                    		                if (phoneNumberSearch != null && phoneNumberSearch.compareTo(accountUserName) != 0)
                    		                {
                    		                	logger.debug(String.format("Adding search number: '%s'", phoneNumberSearch));
                            		        	requestContact.searchNumbers.add(phoneNumberSearch);
                    		                }

                    		            } while (phoneCursor.moveToNext()); 
                    		        }
                				} catch (Exception ex2) {
                					logger.warn("EXCEPTION: When getting numbers.");
                				}
                				finally {
                	                if (phoneCursor != null)
                	                	phoneCursor.close();
                				}
                        		        
                    		    //If there are numbers - put it up
                    	        if (requestContact.searchNumbers != null && requestContact.searchNumbers.size() > 0)
                    	        {     
                    		        oldCount += 1;
                   		        	contactRequestList.add(requestContact);
                    	        }
                        	}

	    				    // Incremented only after the number-collecting work, so a contact
	    				    // whose flag is zero does not use up one of the 100 batch slots.
	    				    cursorCounter++;
    			        }
    			        else
    			        	logger.info(String.format("GetOldContactsInternal: Contact '%s' does not have numbers, not syncing it", displayName));
    			}
    			while (cursorCounter < 100 && contactCursor.moveToNext());

    			//Remember where to continue next time
    			if (cursorContactCount > 100)
    			{
                    logger.info(String.format("GetOldContactsInternal: Setting to currentCursorPos + cursorCounter of cursorContact.getCount(): %d of %d", currentCursorPos + cursorCounter, cursorContactCount));
    				// Saves where the next batch starts, e.g. starting at 100 and processing 100
    				// contacts stores 200.
    				Helper.SetOldContactCursorCount(mSharedPreferences.edit(), currentCursorPos + cursorCounter);
    			}
        	}
    	}
    	catch (Exception ex3) {
    		Helper.Error(logger, "EXCEPTION: When while processing old contacts.", ex3);
    	}
    	finally {
            if (contactCursor != null)
            	contactCursor.close();            
    	}

   		// The three counts let the log show how many requests were built in this batch.
   		logger.info(String.format("GetOldContactsInternal: ... %d found contacts: %d old, %d update.", contactRequestList.size(), oldCount, updateCount));
			
        // The list may be empty when no contact yields a search number or the main query fails.
        return contactRequestList;
    }

	/**
	 * Answers whether any contact reachable by phone lookup of this number has a live raw contact
	 * of the app's account type. The first such raw contact ends the search with true; no match,
	 * an empty lookup or any error gives false.
	 */
	public boolean IsSelfMeContactNumber(String phoneNumber)
	{
        logger.debug(String.format("IsSelfMeContactNumber(phoneNumber=%s) Invoked - before lock", phoneNumber));

        //Keep locked for a while
        lock.lock();
        try {
            logger.debug("IsSelfMeContactNumber(.) - inside lock");

            Cursor contactCursor = null;
            try {
                ContentResolver contentResolver = mContext.getContentResolver();

                // PhoneLookup matches numbers the way the provider normalizes them, so different
                // formattings of one number can find the same contact; Uri.encode keeps characters
                // such as '+' or '#' intact in the path.
                Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                contactCursor = contentResolver.query(lookupUri, null, null, null, null);

                // Several contacts may share a number, so each one is checked until a match is
                // found.
                if (contactCursor.moveToFirst()) {
                    do {
                        String contactIdStr = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));

                        //Check if the raw contacts contain the Self.Me one
                        String[] rawProjection = new String[]{RawContacts._ID, RawContacts.DELETED, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME};
                        Cursor rawContactCursor = null;
                        try {
                            // The contact id comes from the provider cursor, so concatenating it
                            // into the selection gives a plain numeric comparison.
                            rawContactCursor = contentResolver.query(RawContacts.CONTENT_URI, rawProjection, RawContacts.CONTACT_ID + " = " + contactIdStr, null, null);

                            int rawDeletedColumnIndex = rawContactCursor.getColumnIndex(RawContacts.DELETED);
                            int rawAccountTypeColumnIndex = rawContactCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);

                            if (rawContactCursor.moveToFirst()) {
                                do {
                                    int deleted = rawContactCursor.getInt(rawDeletedColumnIndex);
                                    if (deleted == 0) {
                                        String accountType = rawContactCursor.getString(rawAccountTypeColumnIndex);
                                        if (accountType != null && accountType.compareTo("com.ixnovio.me.app") == 0) {
                                            // Returning from inside the try still runs both
                                            // finally blocks, closing both cursors and releasing
                                            // the lock.
                                            return true;
                                        }
                                    }
                                }
                                while (rawContactCursor.moveToNext());
                            }
                        }
                        catch (Exception ex) {
                            Helper.Error(logger, "EXCEPTION: When getting raw contacts.", ex);
                        }
                        finally {
                            if (rawContactCursor != null)
                                rawContactCursor.close();
                        }
                    } while (contactCursor.moveToNext());
                }
            } catch (Exception ex) {
                Helper.Error(logger, String.format("EXCEPTION: Inside IsSelfMeContactNumber with number='%s'", phoneNumber), ex);
            } finally {
                if (contactCursor != null)
                    contactCursor.close();
            }

            // Reached on no match and also after any logged exception, so an error is reported the
            // same as not found.
            return false;
        } finally {
            // Outer finally releases the lock whether the method returns true, false or throws.
            lock.unlock();
            logger.debug("IsSelfMeContactNumber(.) - after unlock");
        }
    }

    /**
     * Returns the _ID of the first contact that PhoneLookup finds for the number, or "-1" when
     * none matches. It takes no lock and does not catch exceptions, so a query failure reaches the
     * caller after the cursor is closed.
     */
    public static String GetContactIDByNumber(Context context, String phoneNumber) {
        logger.debug(String.format("GetContactIDByNumber(phoneNumber=%s) Invoked", phoneNumber));

        // "-1" is the not-found marker that callers compare against with compareTo.
        String contactIDStr = "-1";

        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor contactCursor = null;
        try {
            // When several contacts share the number only the first row returned by the provider
            // is used.
            contactCursor = context.getContentResolver().query(lookupUri, null, null, null, null);
            //The first matching contact is used
            if (contactCursor.moveToFirst())
                contactIDStr = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
        } finally {
            if (null != contactCursor) {
                contactCursor.close();
            }
        }

        return contactIDStr;
    }

    /**
     * Returns the _ID of the first data row of the given raw contact that matches the chosen kind,
     * or -1 when there is none. Callers use the result to decide between updating an existing row
     * and inserting a new one.
     */
    private int GetDataId(String rawContactId, DataTypeEnum dataType) {
        logger.debug(String.format("GetDataId(rawContactId=%s, dataType=%s) Invoked", rawContactId, dataType.name()));

        // -1 means no row; callers test for a value greater than zero before updating.
        int dataRowId = -1;
        String where = "";

        // Every enum value has a case, so the selection is never left empty; each one pins
        // RAW_CONTACT_ID and MIMETYPE, and the phone and email cases also pin TYPE.
        switch (dataType) {
            case Photo:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + Photo.CONTENT_ITEM_TYPE + "'";
                break;
            case PhoneMobile:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + Phone.CONTENT_ITEM_TYPE + "'" + " AND " + Phone.TYPE + "=='" + String.valueOf(Phone.TYPE_MOBILE) + "'";
                break;
            case PhoneHome:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + Phone.CONTENT_ITEM_TYPE + "'" + " AND " + Phone.TYPE + "=='" + String.valueOf(Phone.TYPE_HOME) + "'";
                break;
            case PhoneWork:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + Phone.CONTENT_ITEM_TYPE + "'" + " AND " + Phone.TYPE + "=='" + String.valueOf(Phone.TYPE_WORK) + "'";
                break;
            case EmailWork:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + Email.CONTENT_ITEM_TYPE + "'" + " AND " + Email.TYPE + "=='" + String.valueOf(Email.TYPE_WORK) + "'";
                break;
            case EmailHome:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + Email.CONTENT_ITEM_TYPE + "'" + " AND " + Email.TYPE + "=='" + String.valueOf(Email.TYPE_HOME) + "'";
                break;
            // Matches the custom MIME type that SetSelfMeData writes, so the two must use the same
            // string.
            case SelfMeData:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + "vnd.android.cursor.item/selfmedata" + "'";
                break;
            case Nickname:
                where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + Nickname.CONTENT_ITEM_TYPE + "'";
                break;
        }

        Cursor dataCursor = null;
        try {
            // Query errors are not caught here; the finally only closes the cursor and the
            // exception reaches the caller.
            dataCursor = mContext.getContentResolver().query(Data.CONTENT_URI, null, where, null, null);
            if (dataCursor.moveToFirst())
                dataRowId = dataCursor.getInt(dataCursor.getColumnIndex(Data._ID));
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }

        return dataRowId;
    }

    /**
     * Same as the two-argument overload with noClear false, so the local contact record is removed
     * too.
     */
    public void DeleteSelfMeContacts(ArrayList<ContactObject> deletedContactsList) {
        logger.debug("DeleteSelfMeContacts(.) Invoked");

        DeleteSelfMeContacts(deletedContactsList, false);
    }

    /**
     * For each contact in the list, deletes the app's raw contact found for its number, then
     * clears its stored action and update times, and unless noClear is set removes its local
     * contact record. The first exception stops the remaining contacts and is only logged.
     */
    public void DeleteSelfMeContacts(ArrayList<ContactObject> deletedContactsList, boolean noClear) {
        logger.debug("DeleteSelfMeContacts(..) Invoked - before lock");

        //Keep locked for a while
        lock.lock();
        try {
            logger.debug("DeleteSelfMeContacts(.) - inside lock");

            //Remove the contact from our contacts and cache
            ContentResolver cr = mContext.getContentResolver();
            // Processing is in list order; an entry whose raw contact is not found still has its
            // local action and update times cleared.
            for (int i = 0; i < deletedContactsList.size(); ++i) {

                ContactObject currentSelfMeContact = deletedContactsList.get(i);
                logger.info(String.format("DeleteSelfMeContacts: Processing SelfMeContactId=%s", currentSelfMeContact.userNumber));

                // Uses phone lookup plus the account type, so it finds the raw contact only while
                // a phone contact with this number is still aggregated with it.
                String selfMeRawContactIdStr = GetSelfMeRawContactIDByNumber(currentSelfMeContact.userNumber);
                // "-1" means no app raw contact was found, so nothing in the provider is deleted
                // for this entry.
                if (selfMeRawContactIdStr.compareTo("-1") != 0) {
                    //Delete the raw contact as the sync adapter
                    Uri.Builder builder = RawContacts.CONTENT_URI.buildUpon();
                    // Deleting as the sync adapter removes the raw contact row outright instead of
                    // only flagging it deleted for a later sync.
                    builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
                    Uri rawContactUri = builder.build();

                    // The raw contact id comes from the provider, so the concatenated selection
                    // matches exactly that one row.
                    int retVal = cr.delete(rawContactUri, RawContacts._ID + " = " + selfMeRawContactIdStr, null);
                    logger.info(String.format("DeleteSelfMeContacts: Deleted %d raw contacts", retVal));

                    // Runs on the same thread while the lock is held; this works because
                    // ReentrantLock lets its owner acquire it again and only frees it after the
                    // matching number of unlocks.
                    UpdateContacts(deletedContactsList, false);
                }

                //Remove the SelMeContactAction
                Helper.ClearSelfMeContactAction(mContext, DatabaseManager.getInstance().GetSelfMeContactActionHash(), currentSelfMeContact.userNumber);

                //Remove the SelMeContactupdatetime
                Helper.ClearSelfMeContactUpdateTimes(mContext, DatabaseManager.getInstance().GetSelfMeContactUpdateTimesHash(), currentSelfMeContact.userNumber);

                //Remove the contact permanently from selfme local tables
                if (!noClear)
                    Helper.ClearSelfMeContact(mContext, currentSelfMeContact.userNumber);
            }
        } catch (Exception ex) {
            // Any exception ends the whole loop, so later entries in the list are left untouched.
            Helper.Error(logger, "EXCEPTION: When trying to create a regular rawcontact instead of the deleted one", ex);
        } finally {
            lock.unlock();
            logger.debug("DeleteSelfMeContacts(.) - after unlock");
        }
    }

	/**
	 * Copies the current phone-book display name of each locally stored contact into its local
	 * record, so renames made in the phone's contacts app are kept. A failure for one contact is
	 * logged and the loop moves on to the next.
	 */
	public void UpdateSelfMeContactsNames()
	{
	    logger.debug("UpdateSelfMeContactsNames() Invoked - before lock");

        //Keep locked for a while
        lock.lock();
        try {
            logger.debug("UpdateSelfMeContactsNames() - inside lock");

            // Reads all stored contacts once; each one is looked up in the provider by its user
            // number.
            List<SelfMeContact> selfMeContactList = DatabaseManager.getInstance().GetSelfMeContactList();

            //Update this contact names based on local changes
            for (SelfMeContact smContactDb : selfMeContactList) {
                try {
                    // The static lookup takes no lock, so calling it here while holding the lock
                    // does not block.
                    String oldContactID = ContactsHelper.GetContactIDByNumber(mContext, smContactDb.ContactData.userNumber);

                    // Contacts with no phone-book match keep their stored name.
                    if (oldContactID != null && oldContactID.compareTo("-1") != 0) {
                        String oldDisplayName = ContactsHelper.GetDisplayNameByContactID(mContext, oldContactID);
                        if (oldDisplayName != null) {
                            smContactDb.ContactData.displayName = oldDisplayName;
                            // Writes the whole record back, not only the name field.
                            DatabaseManager.getInstance().UpdateSelfMeContact(smContactDb);
                        }
                    }
                } catch (Exception ex5) {
                    Helper.Error(logger, String.format("EXCEPTION: When trying to update displayname in %s", smContactDb.ContactData.userNumber), ex5);
                }
            }

        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: When trying to update displaynames", ex);
        } finally {
            lock.unlock();
            logger.debug("UpdateSelfMeContactsNames() - after unlock");
        }
	}
	
	/**
	 * For each contact that already exists in the phone book by number, builds a JPEG photo and,
	 * when isSelfMeContact is set, finds or creates the app's raw contact, aggregates the other
	 * raw contacts with it, sets photos and name, and stores local update data. Errors for one
	 * contact are logged and the loop continues; only a failure before the loop starts leaves the
	 * method.
	 */
	public void UpdateContacts(ArrayList<ContactObject> selfMeContactResponseList, boolean isSelfMeContact) throws Exception
	{
        logger.debug("CreateSelfMeContacts(.) Invoked - before lock");

        //Keep locked for a while
        lock.lock();
        try {
            logger.debug("CreateSelfMeContacts(.) - inside lock");

            ContentResolver cr = mContext.getContentResolver();
            // Numbers listed in this hash are treated as new even when their raw contact already
            // exists, so they get a fresh update record.
            HashMap<String, String> searchNumbersToSyncASAPHash = Helper.GetSearchNumbersToSyncASAPHash(mContext, mSharedPreferences);
            for (int i = 0; i < selfMeContactResponseList.size(); ++i) {

                // Per-contact try: the rethrow further down lands in this catch, so one failing
                // contact never stops the others.
                try {
                    ContactObject currentSelfMeContact = selfMeContactResponseList.get(i);
                    logger.info(String.format("UpdateContacts: Processing SelfMeContactId=%s", currentSelfMeContact.userNumber));

                    // Contacts with no phone-book entry for their number are skipped entirely;
                    // nothing is created for them.
                    String oldContactId = GetContactIDByNumber(mContext, currentSelfMeContact.userNumber);

                    if (oldContactId != null && oldContactId.compareTo("-1") != 0) {

                        // The existing phone-book name is reused for the app's raw contact so the
                        // name the user sees does not change.
                        String oldDisplayName = GetDisplayNameByContactID(mContext, oldContactId);

                        SelfMeContactUpdate addSelfMeContactUpdate = null;

                        String contactUpdateImageFileFullPath = null;
                        ByteArrayOutputStream outputStream = null;
                        try {
                            //Read the image from the image file if it was downloaded - otherwise use a random avatar
                            contactUpdateImageFileFullPath = Helper.GetResponseSelfMePhotoFilePath(mContext, currentSelfMeContact.userNumber);

                            Bitmap readBitmap;
                            // If the photo file is missing a random avatar is used instead, so
                            // every processed contact has some image unless decoding fails.
                            File file = new File(contactUpdateImageFileFullPath);
                            if (file == null || !file.exists()) {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                // Turning scaling off keeps the resource at its stored pixel size
                                // instead of scaling it to the screen density.
                                opt.inScaled = false;
                                readBitmap = BitmapFactory.decodeResource(mContext.getResources(), Helper.GetRandomAvatarId(), opt);
                            } else
                                readBitmap = BitmapFactory.decodeFile(contactUpdateImageFileFullPath);

                            if (readBitmap != null) {
                                // The likes overlays are drawn only on photos for app contacts.
                                if (isSelfMeContact) {
                                    //Apply the likes overlays on the image
                                    readBitmap = Helper.ApplyOverlays(mContext, readBitmap, currentSelfMeContact.likesType1, currentSelfMeContact.likesType2, currentSelfMeContact.likesType3);
                                }

                                // A null outputStream later means no image could be built, and all
                                // photo writes are skipped for this contact.
                                outputStream = new ByteArrayOutputStream();
                                // Quality 100 keeps the maximum JPEG quality for the photo blob
                                // stored in the provider.
                                readBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.flush();
                            }

                        } catch (Exception ex3) {
                            Helper.Error(logger, "EXCEPTION: When loading contact image", ex3);
                        }

                        // Stays "-1" when isSelfMeContact is false, which makes the check below
                        // skip the rest of this contact after the image step.
                        String selfMeRawContactIdStr = "-1";
                        if (isSelfMeContact) {
                            // Looks for an existing raw contact of the app's account aggregated
                            // with a contact that has this number.
                            selfMeRawContactIdStr = GetSelfMeRawContactIDByNumber(currentSelfMeContact.userNumber);

                            if (selfMeRawContactIdStr.compareTo("-1") == 0) {
                                logger.info(String.format("UpdateContacts: Creating new selfMeRawContact for number '%s'", currentSelfMeContact.userNumber));

                                // A new raw contact is created with the phone-book name and photo;
                                // the update record marks it as newly created for the app.
                                selfMeRawContactIdStr = CreateRawContact(currentSelfMeContact, oldDisplayName, outputStream, isSelfMeContact);
                                addSelfMeContactUpdate = new SelfMeContactUpdate(SelfMeContactUpdate.UpdateTypeEnum.newSelfMeContact);
                                addSelfMeContactUpdate.SetSelfMeContactId(currentSelfMeContact.userNumber);

                            } else {

                                //Numbers marked to sync ASAP get a new update as well
                                if (searchNumbersToSyncASAPHash != null && searchNumbersToSyncASAPHash.containsKey(currentSelfMeContact.userNumber)) {
                                    logger.info(String.format("UpdateContacts: Adding SYNC ASAP selfMeRawContact for number '%s'", currentSelfMeContact.userNumber));

                                    // The update record is built as if the contact were new, so
                                    // the lookup key, name, image path and details below are saved
                                    // again for it.
                                    addSelfMeContactUpdate = new SelfMeContactUpdate(SelfMeContactUpdate.UpdateTypeEnum.newSelfMeContact);
                                    addSelfMeContactUpdate.SetSelfMeContactId(currentSelfMeContact.userNumber);
                                }

                                // An existing raw contact may have lost its group membership, so
                                // it is re-added when missing.
                                AddToSelfMeGroup(selfMeRawContactIdStr);
                            }
                        }

                        // Reached when creation failed or isSelfMeContact is false; the contact is
                        // skipped after logging.
                        if (selfMeRawContactIdStr.compareTo("-1") == 0) {
                            Helper.Error(logger, String.format("ERROR: Could not create SelfMe raw contact for id '%s'", currentSelfMeContact.userNumber));
                            continue;
                        }

                        // A second lookup by the same number gathers every matching contact, since
                        // the app's raw contact must be joined to each one.
                        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(currentSelfMeContact.userNumber));
                        logger.debug(String.format("Trying lookup with uri: %s", lookupUri.toString()));

                        Cursor contactCursor = null;
                        try {
                            contactCursor = cr.query(lookupUri, null, null, null, null);

                            logger.info(String.format("UpdateContacts: Found %d rawcontact with the number %s", contactCursor.getCount(), currentSelfMeContact.userNumber));
                            if (contactCursor.moveToFirst()) {

                                String contactIdStr, rawContactIdStr;

                                //Go through all the contacts that match the userNumber for the self.me contact
                                do {
                                    try {
                                        // The contact id comes from the lookup cursor, so it is
                                        // safe to concatenate into the raw contact selection
                                        // below.
                                        contactIdStr = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));

                                        //Remember the lookup key of the first matching contact
                                        if (addSelfMeContactUpdate != null && !addSelfMeContactUpdate.UpdatesHashContainsValue(SelfMeContactUpdate.UPDATE_CONTACTLOOKUP))
                                            addSelfMeContactUpdate.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_CONTACTLOOKUP, GetOldContactLookupKey(mContext, contactIdStr));

                                        String[] rawProjection = new String[]{RawContacts._ID, RawContacts.DELETED, RawContacts.ACCOUNT_TYPE};
                                        Cursor rawContactCursor = null;
                                        try {
                                            // Scans every raw contact of this contact, including
                                            // the app's own, so the photo is written to all of
                                            // them.
                                            rawContactCursor = cr.query(RawContacts.CONTENT_URI, rawProjection, RawContacts.CONTACT_ID + " = " + contactIdStr, null, null);

                                            int rawDeletedColumnIndex = rawContactCursor.getColumnIndex(RawContacts.DELETED);
                                            int rawAccountTypeColumnIndex = rawContactCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);

                                            if (rawContactCursor.moveToFirst()) {
                                                do {
                                                    int deleted = rawContactCursor.getInt(rawDeletedColumnIndex);

                                                    if (deleted == 0) {
                                                        rawContactIdStr = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts._ID));

                                                        try {
                                                            String accountType = rawContactCursor.getString(rawAccountTypeColumnIndex);
                                                            // The app's own raw contact is not paired with
                                                            // itself; every other live raw contact is tied to
                                                            // it.
                                                            if ((accountType == null || accountType.compareTo("com.ixnovio.me.app") != 0)) {
                                                                ContentValues aggregationValues = new ContentValues();

                                                                //Keep the other raw contact aggregated with the Self.me raw contact
                                                                aggregationValues.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
                                                                // An update on the AggregationExceptions URI creates
                                                                // or replaces the rule for this pair; KEEP_TOGETHER
                                                                // makes the provider merge the two raw contacts into
                                                                // one contact.
                                                                aggregationValues.put(AggregationExceptions.RAW_CONTACT_ID1, selfMeRawContactIdStr);
                                                                aggregationValues.put(AggregationExceptions.RAW_CONTACT_ID2, rawContactIdStr);

                                                                cr.update(AggregationExceptions.CONTENT_URI, aggregationValues, null, null);
                                                            }

                                                            if (outputStream != null) {
                                                                //Update the photo of the raw contact or insert it if there is none
                                                                int photoId = GetDataId(rawContactIdStr, ContactsHelper.DataTypeEnum.Photo);

                                                                ContentValues values = new ContentValues();
                                                                values.put(Data.RAW_CONTACT_ID, rawContactIdStr);
                                                                values.put(Photo.IS_PRIMARY, 1);
                                                                values.put(Photo.IS_SUPER_PRIMARY, 1);
                                                                values.put(Photo.PHOTO, outputStream.toByteArray());
                                                                values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

                                                                // GetDataId returns -1 when there is no photo row,
                                                                // so that case inserts a new one.
                                                                if (photoId > 0)
                                                                    cr.update(Data.CONTENT_URI, values, Data._ID + " = " + photoId, null);
                                                                else
                                                                    cr.insert(Data.CONTENT_URI, values);
                                                            }
                                                        } catch (Exception ex44) {
                                                            Helper.Error(logger, String.format("EXCEPTION: Problem setting fields to contact id: '%s'", currentSelfMeContact.userNumber), ex44);
                                                        }
                                                    }
                                                } while (rawContactCursor.moveToNext());
                                            }
                                        } finally {
                                            if (rawContactCursor != null)
                                                rawContactCursor.close();
                                        }

                                        //Send the contact updated
                                        cr.notifyChange(Uri.withAppendedPath(Contacts.CONTENT_URI, contactIdStr), null, false);
                                    } catch (Exception ex4) {
                                        Helper.Error(logger, String.format("EXCEPTION: when trying to apply details for SelfMeContactId '%s'", currentSelfMeContact.userNumber), ex4);
                                    }
                                }
                                while (contactCursor.moveToNext());

                                // Runs once after all matching contacts are handled, so the name
                                // and local records are written once per contact, not once per raw
                                // contact.
                                if (isSelfMeContact && selfMeRawContactIdStr.compareTo("-1") != 0) {
                                    //Overwrite the displayname with what is already there - this will preserve our own change to the contact name
                                    if (null != oldDisplayName) {
                                        // The incoming object takes the phone-book name, so the
                                        // local record and update details saved below carry the
                                        // same name.
                                        currentSelfMeContact.displayName = oldDisplayName;

                                        String selectStructuredName = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                                + ContactsContract.Data.MIMETYPE + "=?";
                                        String[] selectStructuredNameArgs = new String[]{selfMeRawContactIdStr,
                                                StructuredName.CONTENT_ITEM_TYPE};
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, selfMeRawContactIdStr);
                                        contentValues.put(StructuredName.DISPLAY_NAME, oldDisplayName);
                                        contentValues.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                                        // Targets only the app raw contact's structured-name row,
                                        // through bound arguments for id and MIME type.
                                        cr.update(ContactsContract.Data.CONTENT_URI, contentValues, selectStructuredName, selectStructuredNameArgs);

                                        //Register the update in a selfmecontactupdate
                                        if (addSelfMeContactUpdate != null)
                                            addSelfMeContactUpdate.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_DISPLAYNAME, oldDisplayName);
                                    }

                                    //Register the image path in the update
                                    if (addSelfMeContactUpdate != null) {
                                        try {
                                            addSelfMeContactUpdate.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_IMAGE_PATH, Helper.GetResponseSelfMePhotoFilePath(mContext, currentSelfMeContact.userNumber));
                                        } catch (Exception ex) {
                                            Helper.Error(logger, "EXCEPTION: When trying to copy update image", ex);
                                        }
                                    }

                                    // Writes or refreshes the custom data row whose DATA1 holds
                                    // the user number for this raw contact.
                                    SetSelfMeData(selfMeRawContactIdStr, currentSelfMeContact);

                                    if (addSelfMeContactUpdate != null) {
                                        addSelfMeContactUpdate.SetSelfMeContactDetails(currentSelfMeContact);
                                        // Stamped with the current time so stored updates can be
                                        // ordered or aged.
                                        addSelfMeContactUpdate.SetUpdateTime(System.currentTimeMillis());

                                        DatabaseManager.getInstance().AddSelfMeContactUpdate(addSelfMeContactUpdate);
                                    }

                                    // Stores the photo server time for the number;
                                    // GetOldContactsInternal reads these keys to decide which
                                    // numbers to request again.
                                    DatabaseManager.getInstance().SetContactUpdateTimes(currentSelfMeContact.userNumber, currentSelfMeContact.photoServerTime);
                                    // Saves the contact together with its three likes counts in
                                    // the local table.
                                    DatabaseManager.getInstance().SetSelfMeContact(currentSelfMeContact.userNumber, currentSelfMeContact, currentSelfMeContact.likesType1, currentSelfMeContact.likesType2, currentSelfMeContact.likesType3);
                                }
                            }
                        } catch (Exception ex1) {
                            Helper.Error(logger, String.format("EXCEPTION: When updating contact: '%s'", currentSelfMeContact.userNumber), ex1);
                            // Rethrown only to reach the per-contact catch, after this block's
                            // finally closes the cursor.
                            throw ex1;
                        }
                        finally {
                            if (contactCursor != null)
                                contactCursor.close();
                        }
                    }
                } catch (Exception ex2) {
                    // Catches per-contact failures and the rethrow above, and the loop goes on to
                    // the next contact.
                    Helper.Error(logger, "EXCEPTION: When updating a contact", ex2);
                }
            }
        } finally {
            // Releases the lock once per call; when called from DeleteSelfMeContacts the outer
            // hold remains until that method finishes.
            lock.unlock();
            logger.debug("CreateSelfMeContacts(.) - after unlock");
        }
    }

    //Ensures the raw contact is in the Self.Me group, creating the group if needed
    private void AddToSelfMeGroup(String selfMeRawContactIdStr) {
        logger.debug("AddToSelfMeGroup(.) Invoked");

        try {
            // Finding the group id can create the group under this account if it is missing.
            Account acct = Helper.GetSelfMeAccount(mContext);
            String selfMeGroupIdStr = GetSelfMeGroupId(acct);

            // Checking membership first avoids inserting a second membership row for the same
            // group.
            if (!IsRawContactInGroup(selfMeGroupIdStr, selfMeRawContactIdStr))
                AddRawContactToSelfMeGroup(selfMeGroupIdStr, selfMeRawContactIdStr);
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: when re-adding the Self.Me contact to the Self.Me group");
        }
    }

    /**
     * Creates a raw contact under the app's account with the given name and a mobile number,
     * unless DoesProfileContactExist already reports the number. No lock is taken, and a failed
     * insert is logged and rethrown to the caller.
     */
    public AddContactEnum AddFollowMeContact(String displayName, String number) throws Exception {
        logger.debug("AddFollowMeContact(..) Invoked");

        //First check if the contact exists
        AddContactEnum doesExist = DoesProfileContactExist(number) ? AddContactEnum.Exist : AddContactEnum.NotExist;

        // Only a number not known yet leads to inserts; Exist is returned without touching the
        // provider.
        if (doesExist == AddContactEnum.NotExist) {
            try {
                ContentResolver cr = mContext.getContentResolver();
                ContentValues contentValues = new ContentValues();

                String accountType = null;
                String accountName = null;
                try {
                    // If this throws, the exit dialog is started and the code continues with null
                    // account type and name.
                    Account account = Helper.GetSelfMeAccount(mContext);
                    accountType = account.type;
                    accountName = account.name;
                } catch (Exception ex) {
                    Helper.Error(logger, "EXCEPTION: More than one Self.Me account - exiting application.", ex);
                    Helper.ErrorMessageWithExit(mContext, mTracker, mHandler, mContext.getString(R.string.Error), mContext.getString(R.string.Exit), mContext.getString(R.string.error_more_than_one_account));
                }

                // The account columns decide which account owns the new raw contact.
                contentValues.put(RawContacts.ACCOUNT_TYPE, accountType);
                contentValues.put(RawContacts.ACCOUNT_NAME, accountName);
                // The returned URI ends with the new raw contact id, which parseId reads back.
                Uri rawContactUri = cr.insert(RawContacts.CONTENT_URI, contentValues);
                String rawContactId = String.valueOf(ContentUris.parseId(rawContactUri));

                //Add the data to the rawcontact
                contentValues.clear();
                // The name row and phone row must both reference the new raw contact id to appear
                // on it.
                contentValues.put(Data.RAW_CONTACT_ID, rawContactId);
                contentValues.put(StructuredName.DISPLAY_NAME, displayName);
                contentValues.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                cr.insert(Data.CONTENT_URI, contentValues);
                logger.info(String.format("AddFollowMeContact: Added display name: %s", displayName));

                //Set number to mobile
                contentValues.clear();
                contentValues.put(Data.RAW_CONTACT_ID, rawContactId);
                contentValues.put(Phone.NUMBER, number);
                contentValues.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                // TYPE_MOBILE is stored as its string form here; the provider keeps it in the
                // phone type column.
                contentValues.put(Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
                cr.insert(Data.CONTENT_URI, contentValues);

                // Set only after all three inserts return, so Success means the name and number
                // rows were written.
                doesExist = AddContactEnum.Success;
            } catch (Exception ex) {
                Helper.Error(logger, "EXCEPTION: When trying to create raw contact", ex);
                // Rethrowing lets the caller see the failure; the return below is not reached.
                throw ex;
            }
        }

        // Either Exist or Success; a failure never reaches this line.
        return doesExist;
    }

    /**
     * Tells whether a number is already covered: by a raw contact of the app's account found
     * through phone lookup, by being the user's own account name, or, for numbers starting with
     * SM, by a stored contact with the matching profile id. Reading the account name may throw to
     * the caller.
     */
    public boolean DoesProfileContactExist(String number) throws Exception {
        logger.debug("DoesProfileContactExist(.) Invoked");

        boolean doesExist;
        // The SM prefix marks a profile id instead of a phone number, which changes the last two
        // checks.
        boolean isSchemePrefixed = number.startsWith("SM");

        // Both helpers give the "-1" string literal when nothing is found, and a found id is a new
        // string from a cursor, so the reference test separates the two cases.
        doesExist = (GetSelfMeRawContactIDByNumber(number) != "-1");

        //The number of the user themselves also counts as existing
        if (!doesExist && !isSchemePrefixed && number.compareToIgnoreCase(Helper.GetSelfMeAccountUsername(mContext)) == 0)
            doesExist = true;

        //For scheme prefixed numbers look up the profile id among the Self.Me contacts
        if (!doesExist && isSchemePrefixed) {
            // Drops the two prefix letters plus one more character, e.g. "SM_abc" gives the
            // profile id "abc".
            String profileId = number.substring("SM".length() + 1);

            List<SelfMeContact> selfMeContactList = DatabaseManager.getInstance().GetSelfMeContactList();
            for (SelfMeContact existingContact : selfMeContactList) {
                // Compared ignoring case, and the loop stops at the first stored contact with that
                // profile id.
                if (existingContact.ContactData.profileId.compareToIgnoreCase(profileId) == 0) {
                    doesExist = true;
                    break;
                }
            }
        }

        return doesExist;
    }

    /**
     * Returns the raw contact id of the app's account for the first contact matched by phone
     * lookup of the number, or "-1". Each matching contact is tried in turn, and query errors
     * reach the caller after the cursor is closed.
     */
    private String GetSelfMeRawContactIDByNumber(String phoneNumber) {
        logger.debug("GetSelfMeRawContactIDByNumber(.) Invoked");

        // Stays "-1" when the lookup finds no contacts or none of them has an app raw contact.
        String selfMeRawContactId = "-1";

        ContentResolver cr = mContext.getContentResolver();

        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor contactCursor = null;
        try {
            contactCursor = cr.query(lookupUri, null, null, null, null);
            if (contactCursor.moveToFirst()) {
                do {
                    String contactIdStr = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
                    //Find the self.me raw contact associated
                    selfMeRawContactId = GetSelfMeRawContactFromContactId(contactIdStr);
                    // Stops at the first contact that has one, so later matching contacts are not
                    // checked.
                    if (selfMeRawContactId.compareTo("-1") != 0)
                        break;
                } while (contactCursor.moveToNext());
            }
        } finally {
            if (contactCursor != null)
                contactCursor.close();
        }

        logger.info(String.format("GetSelfMeRawContactIDByNumber: Returning self.me raw contact id '%s' for the number '%s'", selfMeRawContactId, phoneNumber));
        return selfMeRawContactId;
    }

    /**
     * Returns the _ID of the first raw contact of the given contact whose account type is the
     * app's package name, or the "-1" literal when there is none. Rows are matched on account type
     * alone, whatever their deleted flag.
     */
    private String GetSelfMeRawContactFromContactId(String contactIdStr) {
        logger.debug("GetSelfMeRawContactFromContactId(.) Invoked");

        ContentResolver cr = mContext.getContentResolver();
        String[] rawProjection = new String[]{RawContacts._ID, RawContacts.DELETED, RawContacts.ACCOUNT_TYPE};
        Cursor rawContactCursor = null;
        try {
            // The contact id is concatenated into the selection, so callers pass ids read from
            // provider cursors.
            rawContactCursor = cr.query(RawContacts.CONTENT_URI, rawProjection, RawContacts.CONTACT_ID + " = " + contactIdStr, null, null);

            if (rawContactCursor.moveToFirst()) {
                do {
                    String accountType = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                    // A raw contact with a null account type is a local one and never matches.
                    if (accountType != null && accountType.compareTo("com.ixnovio.me.app") == 0) {
                        return rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts._ID));
                    }
                } while (rawContactCursor.moveToNext());
            }
        } finally {
            if (rawContactCursor != null)
                rawContactCursor.close();
        }

        // Returned as the literal so DoesProfileContactExist's reference comparison can recognize
        // it.
        return "-1";
    }

    /**
     * Marks each given contact as no-share in the local action table, creating an action when none
     * exists for its user number and updating it otherwise. Exceptions are not caught, so they
     * reach the caller once the lock is released.
     */
    public void CreateSelfMeNoShareContacts(ArrayList<ContactObject> selfMeNoShareList) {
        logger.debug("CreateSelfMeNoSyncContacts(.) Invoked - before lock");

        //Keep locked for a while
        lock.lock();
        try {
            logger.debug("CreateSelfMeNoSyncContacts(.) - inside lock");

            for (ContactObject contactObject : selfMeNoShareList) {
                // The action hash is keyed by user number and is fetched again for each contact,
                // so an action added for an earlier contact in the list is visible here.
                SelfMeContactAction selfMeContactAction = DatabaseManager.getInstance().GetSelfMeContactActionHash().get(contactObject.userNumber);

                //Create the action if there is none, otherwise update the existing one
                if (selfMeContactAction == null) {
                    // The type is set on the incoming object before the new action is built from
                    // it.
                    contactObject.contactType = Constants.ContactTypeEnum.noshare.name();
                    selfMeContactAction = new SelfMeContactAction(contactObject, false);
                    DatabaseManager.getInstance().AddSelfMeContactAction(selfMeContactAction);
                } else {
                    // Updates the type on the stored action's own contact, leaving its other
                    // fields as they were.
                    selfMeContactAction.GetContact().contactType = Constants.ContactTypeEnum.noshare.name();
                    DatabaseManager.getInstance().UpdateSelfMeContactAction(selfMeContactAction);
                }
            }
        } finally {
            lock.unlock();
            logger.debug("CreateSelfMeNoSyncContacts(.) - after unlock");
        }
    }

    /**
     * Creates or updates the custom data row of the raw contact that stores the user number in
     * DATA1. GetSelfMeUserNameFromDataUri later reads the same column back, and failures here are
     * logged and not rethrown.
     */
    private void SetSelfMeData(String rawContactIdStr, ContactObject selfMeContact) {
        logger.debug("SetSelfMeData(..) Invoked");

        try {

            // Add SelfMe user my number
            int selfMeDataId = GetDataId(rawContactIdStr, DataTypeEnum.SelfMeData);

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactIdStr);
            // DATA1 is the column GetSelfMeUserNameFromDataUri returns.
            values.put(ContactsContract.Data.DATA1, selfMeContact.userNumber);
            values.put(Data.MIMETYPE, "vnd.android.cursor.item/selfmedata");
            // A found row is updated by its _ID; otherwise a new row is inserted, so each raw
            // contact keeps at most one such row from this method.
            if (selfMeDataId > 0) {
                int affectedRows = mContext.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, Data._ID + " = " + selfMeDataId, null);
                logger.debug(String.format("Updated %d rows of Self.Me data", affectedRows));
            } else {
                Uri contentUri = mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                logger.debug(String.format("Inserted Self.Me data in the Uri='%s'", contentUri.toString()));
            }

        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: failed to set Self.Me contact data", ex);
        }
    }

    /**
     * Reads DATA1 of the data row whose id is the last segment of the given URI and returns it as
     * the user name, or null when the URI has no path, no row matches, or the query fails.
     */
    public String GetSelfMeUserNameFromDataUri(Uri contactDataUri) {
        logger.debug(String.format("GetSelfMeUserNameFromDataUri(contactUri=%s) Invoked", contactDataUri.toString()));

        Cursor dataCursor = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            String selfMeDataId = contactDataUri.getLastPathSegment();
            if (selfMeDataId == null)
                return null;

            // The segment is concatenated into the selection, so a URI whose last segment is not a
            // number just finds no row.
            dataCursor = cr.query(Data.CONTENT_URI, null, Data._ID + " = " + selfMeDataId, null, null);
            //The self.me username is stored in data1
            int dataColumnIndex = dataCursor.getColumnIndex(ContactsContract.Data.DATA1);

            // Returning inside the try still closes the cursor in finally.
            if (!dataCursor.moveToFirst())
                return null;

            return dataCursor.getString(dataColumnIndex);
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: failed to get selfme data", ex);
        } finally {
            if (dataCursor != null)
                dataCursor.close();
        }

        return null;
    }

    /**
     * Inserts a raw contact and its data rows and returns the new id as a string, or "-1" when the
     * raw contact insert itself fails. For app contacts it is owned by the app's account, joined
     * to the app's group and given the profile row; otherwise account type and name are null.
     */
    private String CreateRawContact(ContactObject selfMeContact, String oldDisplayName, ByteArrayOutputStream outputStream, boolean isSelfMeContact) {
        logger.debug(String.format("CreateRawContact(selfMeContactId=%s, ByteArrayOutputStream) Invoked", selfMeContact.userNumber));

        // Once the insert succeeds the id is set, so a failure in later steps still returns the
        // new id with only some data rows written.
        String rawContactId = "-1";

        try {
            //Add a RawContact to the database
            ContentResolver cr = mContext.getContentResolver();

            //Only use the self.me account if it is a self.me contact
            Account acct = null;
            ContentValues contentValues = new ContentValues();

            String accountType = null;
            String accountName = null;
            // Only app contacts are owned by the app's account; others become local raw contacts
            // with null account columns.
            if (isSelfMeContact) {
                try {
                    acct = Helper.GetSelfMeAccount(mContext);
                    accountType = acct.type;
                    accountName = acct.name;
                } catch (Exception ex) {
                    Helper.Error(logger, "EXCEPTION: More than one Self.Me account - exiting application.", ex);
                    Helper.ErrorMessageWithExit(mContext, mTracker, mHandler, mContext.getString(R.string.Error), mContext.getString(R.string.Exit), mContext.getString(R.string.error_more_than_one_account));
                }
            }

            // Null values are stored as SQL NULL, which marks the raw contact as not tied to any
            // account.
            contentValues.put(RawContacts.ACCOUNT_TYPE, accountType);
            contentValues.put(RawContacts.ACCOUNT_NAME, accountName);
            // The returned URI ends with the new id; parseId reads it, and a null URI makes this
            // throw into the catch below.
            Uri rawContactUri = cr.insert(RawContacts.CONTENT_URI, contentValues);
            rawContactId = String.valueOf(ContentUris.parseId(rawContactUri));

            if (isSelfMeContact) {
                // Finds the group, creating it if needed; AddRawContactToSelfMeGroup does nothing
                // when the id is still "-1".
                String selfMeGroupId = GetSelfMeGroupId(acct);
                AddRawContactToSelfMeGroup(selfMeGroupId, rawContactId);

                contentValues.clear();
                contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                contentValues.put(ContactsContract.Data.DATA1, selfMeContact.userNumber);
                // DATA2 and DATA3 hold the two localized strings for this profile row, and DATA1
                // holds the user number.
                contentValues.put(ContactsContract.Data.DATA2, mContext.getString(R.string.status_label));
                contentValues.put(ContactsContract.Data.DATA3, mContext.getString(R.string.selfme_click_to_view));
                // This MIME type differs from the one SetSelfMeData writes, so the two rows do not
                // overwrite each other.
                contentValues.put(Data.MIMETYPE, "vnd.android.cursor.item/vnd.self.me.profile");
                mContext.getContentResolver().insert(Data.CONTENT_URI, contentValues);
            }

            //Set the name explicitly
            contentValues.clear();
            contentValues.put(Data.RAW_CONTACT_ID, rawContactId);
            // UpdateContacts passes the existing phone-book name so the merged contact keeps
            // showing the same name.
            contentValues.put(StructuredName.DISPLAY_NAME, oldDisplayName);
            contentValues.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            cr.insert(Data.CONTENT_URI, contentValues);
            logger.info(String.format("CreateRawContact: Added display name: %s", oldDisplayName));

            // Without image bytes no photo row is added, and the contact shows whatever photo its
            // other raw contacts have.
            if (outputStream != null) {
                ContentValues values = new ContentValues();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Photo.IS_PRIMARY, 1);
                values.put(Photo.IS_SUPER_PRIMARY, 1);
                values.put(Photo.PHOTO, outputStream.toByteArray());
                values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                cr.insert(Data.CONTENT_URI, values);
            }
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: When trying to create raw contact", ex);
        }

        return rawContactId;
    }

    /**
     * Returns the LOOKUP_KEY of the contact with the given _ID, or an empty string when no row is
     * found or the query fails. The lookup key stays valid when the provider re-aggregates
     * contacts, unlike the _ID.
     */
    public static String GetOldContactLookupKey(Context context, String contactId) {
        logger.debug(String.format("GetOldContactLookupKey(contactIdStr=%s) Invoked", contactId));

        // The empty string, not null, is the not-found result, which the check below depends on.
        String cursorContactLookupKeyStr = "";

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Contacts.CONTENT_URI, null, Contacts._ID + " = " + contactId, null, null);
            if (c.moveToFirst()) {
                cursorContactLookupKeyStr = c.getString(c.getColumnIndex(Contacts.LOOKUP_KEY));
            }
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: When trying to get the LookupKey", ex);
        } finally {
            if (c != null)
                c.close();
        }

        // The warning only logs; the empty key is still returned to the caller.
        if (cursorContactLookupKeyStr.compareTo("") == 0)
            logger.warn("Could not find lookupKey!");
        else
            logger.debug(String.format("Found lookupKey = '%s'", cursorContactLookupKeyStr));

        return cursorContactLookupKeyStr;
    }

    /**
     * Turns a stored lookup key back into the contact's current _ID, or "-1" when it cannot be
     * resolved. lookupContact goes through the lookup URI, so it still finds the contact after ids
     * have changed.
     */
    public static String GetContactIdFromLookupKey(Context context, String lookupKeyStr) {
        logger.debug("GetContactIdFromLookupKey(..) Invoked");

        // Any exception, such as an unresolvable key, is logged and leaves this value.
        String contactIdStr = "-1";

        Cursor c = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKeyStr);

            // lookupContact resolves the lookup URI to the contact's current content URI.
            Uri contactUri = ContactsContract.Contacts.lookupContact(cr, lookupUri);

            c = cr.query(contactUri, null, null, null, null);

            if (c.moveToFirst()) {
                contactIdStr = c.getString(c.getColumnIndex(Contacts._ID));
            }
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: When trying to get contact id from lookupkey", ex);
        } finally {
            if (c != null)
                c.close();
        }

        return contactIdStr;
    }

    /**
     * Opens the contact details screen for the given contact id through an ACTION_VIEW intent on
     * the contact's URI.
     */
    public static void ShowContact(Context context, String contactIdStr) {
        logger.debug("ShowContact(..) Invoked");

        Intent detailIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, contactIdStr);
        // NO_HISTORY keeps the details screen off the back stack once the user leaves it.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        detailIntent.setData(uri);
        context.startActivity(detailIntent);
    }

    /**
     * Returns the id of the app's contact group, creating the group for the given account when it
     * is not found and searching again. It can still return "-1" when creation fails, and callers
     * that add members check for that.
     */
    private String GetSelfMeGroupId(Account selfMeAccount) {
        logger.debug("GetSelfMeGroupId(.) Invoked");

        String selfMeGroupIdStr = GetSelfMeGroupIdInternal();
        if (selfMeGroupIdStr.compareTo("-1") == 0) {

            // Creation errors are logged inside, so the second search decides the result.
            CreateSelfMeGroup(selfMeAccount);
            selfMeGroupIdStr = GetSelfMeGroupIdInternal();
        }

        return selfMeGroupIdStr;
    }

    /**
     * Searches the groups table for a non-deleted group titled with the app's group name and
     * returns its _ID, or "-1" when none is found or the query fails.
     */
    private String GetSelfMeGroupIdInternal() {
        logger.debug("GetSelfMeGroupIdInternal() Invoked");
        String selfMeGroupIdStr = "-1";

        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{Groups._ID, Groups.TITLE, Groups.DELETED};
            // The selection filters by title in SQL; the loop below also skips rows flagged
            // deleted.
            cursor = cr.query(Groups.CONTENT_URI, projection, "title = 'Self.Me'", null, null);

            if (cursor.moveToFirst()) {
                do {
                    int deleted = cursor.getInt(cursor.getColumnIndex(Groups.DELETED));

                    if (deleted == 0) {
                        // Takes the first live group with the exact title, so if more than one
                        // exists only the first is used.
                        if (cursor.getString(cursor.getColumnIndex(Groups.TITLE)).compareTo("Self.Me") == 0) {
                            selfMeGroupIdStr = cursor.getString(cursor.getColumnIndex(Groups._ID));
                            logger.info(String.format("GetSelfMeGroupIdInternal: Found Self.Me group id='%s'", selfMeGroupIdStr));
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex1) {
            Helper.Error(logger, "EXCEPTION: While getting groups", ex1);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return selfMeGroupIdStr;
    }

    /**
     * Inserts a visible group with the app's title under the given account; failures are only
     * logged, and GetSelfMeGroupId's second search then reports "-1".
     */
    private void CreateSelfMeGroup(Account selfMeAccount) {
        logger.debug("CreateSelfMeGroup(.) Invoked");

        try {
            ContentResolver cr = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(Groups.TITLE, "Self.Me");
            // GROUP_VISIBLE 1 lets contacts apps show the group's members.
            values.put(Groups.GROUP_VISIBLE, 1);
            values.put(Groups.ACCOUNT_NAME, selfMeAccount.name);
            values.put(Groups.ACCOUNT_TYPE, selfMeAccount.type);
            cr.insert(Groups.CONTENT_URI, values);
        } catch (Exception ex1) {
            Helper.Error(logger, "EXCEPTION: While creating Self.Me group", ex1);
        }
    }

    /**
     * Checks for a data row of the raw contact whose group row id equals the group id; a query
     * failure is logged and reported as not a member, so the caller adds the membership.
     */
    private boolean IsRawContactInGroup(String selfMeGroupIdStr, String selfMeRawContactIdStr) {
        logger.debug("IsRawContactInGroup(..) Invoked");

        boolean isInGroup = false;

        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;

        try {
            // The provider compares the quoted id strings with the stored values; both ids come
            // from provider cursors or CreateRawContact.
            cursor = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + " = '" + selfMeRawContactIdStr + "' AND " + GroupMembership.GROUP_ROW_ID + " = '" + selfMeGroupIdStr + "'", null, null);

            if (cursor.moveToFirst()) {
                isInGroup = true;
            }
        } catch (Exception ex1) {
            Helper.Error(logger, "EXCEPTION: While getting rawcontact in Self.Me group", ex1);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return isInGroup;
    }

    /**
     * Inserts a group membership data row linking the raw contact to the group. It does nothing
     * when either id is "-1", and a non-numeric id is caught as a parse error and logged.
     */
    private void AddRawContactToSelfMeGroup(String selfMeGroupIdStr, String selfMeRawContactIdStr) {
        logger.debug("AddRawContactToSelfMeGroup(..) Invoked");
        try {

            int selfMeGroupId = Integer.parseInt(selfMeGroupIdStr);
            int newRawContactId = Integer.parseInt(selfMeRawContactIdStr);
            // Covers the case where the group could not be found or created, or the raw contact
            // creation returned "-1".
            if (selfMeGroupId == -1 || newRawContactId == -1)
                return;

            ContentResolver cr = mContext.getContentResolver();
            ContentValues values = new ContentValues();

            values.put(GroupMembership.RAW_CONTACT_ID, newRawContactId);
            values.put(GroupMembership.GROUP_ROW_ID, selfMeGroupId);
            values.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

            cr.insert(Data.CONTENT_URI, values);
        } catch (Exception ex1) {
            Helper.Error(logger, "EXCEPTION: While adding new Self.Me raw contact to Self.Me group", ex1);
        }
    }

    /**
     * Collects the normalized mobile numbers of all starred contacts, excluding the user's own, as
     * keys of a hash whose values are empty strings. Unlike most methods here, any failure is
     * rethrown, so the caller gets either a complete hash or an exception.
     */
    public HashMap<String, String> GetFavoriteContactMobileNumberHash(PhoneNumberUtil phoneUtil) throws Exception {
        logger.debug("GetFavoriteContactMobileNumberHash() Invoked");

        HashMap<String, String> contactNumberHash = new HashMap<String, String>();

        // The own number must be known to exclude it, so a failure here is rethrown instead of
        // continuing.
        String accountUserName = null;
        try {
            accountUserName = Helper.GetSelfMeAccountUsername(mContext);
        } catch (Exception ex1) {
            Helper.Error(logger, "EXCEPTION: When getting account user name.", ex1);
            throw ex1;
        }

        ContentResolver cr = mContext.getContentResolver();
        Cursor contactCursor = null;
        try {
            // STARRED = 1 limits the scan to favorites, and HAS_PHONE_NUMBER skips contacts
            // without numbers.
            contactCursor = cr.query(Contacts.CONTENT_URI, null, Contacts.HAS_PHONE_NUMBER + " = 1 AND " + Contacts.STARRED + " = 1", null, null);

            if (contactCursor.moveToFirst()) {
                do {
                    //Get the contact id of the starred contact
                    String contactIdStr = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));

                    String phoneNumber, phoneNumberSearch;
                    Cursor phoneCursor = null;
                    try {
                        //Go through all the phone numbers of this contact
                        phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{contactIdStr}, null);
                        if (phoneCursor.moveToFirst()) {
                            do {
                                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));

                                phoneNumberSearch = Helper.GetSearchNumber(mContext, phoneNumber, mSharedPreferences);
                                // A number is kept only when normalization succeeds, it is not the
                                // user's own, and IsMobileNumber returns non-null for it.
                                if (phoneNumberSearch != null && phoneNumberSearch.compareTo(accountUserName) != 0 && Helper.IsMobileNumber(phoneUtil, phoneNumberSearch) != null) {
                                    logger.info(String.format("GetFavoriteContactMobileNumberHash: Adding number: '%s'", phoneNumberSearch));
                                    // Using the number as a key means a number shared by two
                                    // favorites appears once.
                                    contactNumberHash.put(phoneNumberSearch, "");
                                }
                            } while (phoneCursor.moveToNext());
                        }
                    } catch (Exception ex2) {
                        logger.warn("EXCEPTION: When getting numbers.");
                        // Rethrown to the outer catch, which logs again and passes it on to the
                        // caller.
                        throw ex2;
                    } finally {
                        if (phoneCursor != null)
                            phoneCursor.close();
                    }

                } while (contactCursor.moveToNext());
            }
        } catch (Exception ex) {
            Helper.Error(logger, "EXCEPTION: when getting phone numbers", ex);
            throw ex;
        } finally {
            if (contactCursor != null)
                contactCursor.close();
        }

        return contactNumberHash;
    }

    /**
     * Walks every row of the group summary, skipping rows flagged deleted and reading each title
     * and system id, then returns groupIdStr, which starts as "-1"; query errors are logged and
     * not rethrown.
     */
    public String GetFavoritesGroupId() {
        logger.debug("GetFavoritesGroupId() Invoked");
        String groupIdStr = "-1";

        ContentResolver cr = mContext.getContentResolver();
        Cursor groupCursor = null;

        try {
            String[] projection = new String[]{Groups._ID, Groups.TITLE, Groups.SYSTEM_ID, Groups.DELETED};
            // The summary URI is queried with no selection, so groups from every account are
            // visited.
            groupCursor = cr.query(Groups.CONTENT_SUMMARY_URI, projection, null, null, null);

            if (groupCursor.moveToFirst()) {
                do {
                    int deleted = groupCursor.getInt(groupCursor.getColumnIndex(Groups.DELETED));

                    if (deleted == 0) {
                        String name = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));

                        String systemId = groupCursor.getString(groupCursor.getColumnIndex(Groups.SYSTEM_ID));
                    }
                } while (groupCursor.moveToNext());
            }
        } catch (Exception ex1) {
            Helper.Error(logger, "EXCEPTION: While getting groups", ex1);
        } finally {
            if (groupCursor != null)
                groupCursor.close();
        }

        return groupIdStr;
    }

}
