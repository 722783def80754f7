package com.ixnovio.me.app.ormlite;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.notification.SelfMeUpdate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only a private constructor, so the single instance exists only after init has run.
 */
public class DatabaseManager {

    /**
     * Stays null until init is called, so getInstance returns null before that.
     */
    private static DatabaseManager instance;
    private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);

	/**
	 * Each static lock guards one group of tables for the shared instance; because ReentrantLock
	 * counts holds per thread, nested calls such as LoadUpdateContactData calling
	 * LoadAllContactData re-enter lockSelfMeContactData instead of deadlocking.
	 */
	static ReentrantLock lockSelfMeContactData = new ReentrantLock();
	static ReentrantLock lockSelfMeContactUpdateTimes = new ReentrantLock();
	static ReentrantLock lockOldContactData = new ReentrantLock();
	static ReentrantLock lockSearchNumber = new ReentrantLock();
	static ReentrantLock lockSelfMeContactContainer = new ReentrantLock();
	static ReentrantLock lockSelfMeContactUpdate = new ReentrantLock();
	static ReentrantLock lockSelfMeContact = new ReentrantLock();
	static ReentrantLock lockSelfMeSendObject = new ReentrantLock();
	static ReentrantLock lockGlobalContactUpdateTime = new ReentrantLock();


    /**
     * Only the first call creates the instance; later calls, even with a different Context, keep
     * the helper built from the first Context.
     */
    public static void init(Context ctx) {
		logger.debug("static init(.) Invoked");

        if (null == instance) {
            instance = new DatabaseManager(ctx);
        }
    }

    public static DatabaseManager getInstance() {
		logger.debug("static getInstance(.) Invoked");
        return instance;
    }

    /**
     * Supplies one DAO per entity table; created once in the constructor and returned unchanged by
     * getHelper.
     */
    private DatabaseHelper mDatabaseHelper;
    private DatabaseManager(Context ctx) 
	{
		logger.debug("DatabaseManager(.) Invoked");
		mDatabaseHelper = new DatabaseHelper(ctx);
	}

    private DatabaseHelper getHelper() 
	{
		logger.debug("getHelper() Invoked");
		return mDatabaseHelper;
	}

	/**********************************************************************
	 ************************SelfMeContactAction***************************
	 *********************************************************************/
	public void AddSelfMeContactAction(SelfMeContactAction model) 
	{
		logger.debug("AddSelfMeContactAction(.) Invoked");
		try 
		{
			// A SQLException is logged and not rethrown, so the method returns normally whether or
			// not the row was inserted; the other single-table wrappers in this class handle
			// SQLException the same way.
			getHelper().GetSelfMeContactActionDao().create(model);
		} 
		catch (SQLException e) 
		{
			Helper.Error(logger, "SQLException", e);
		}
	}

	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public SelfMeContactAction GetSelfMeContactActionWithId(int Id) {
		logger.debug("GetSelfMeContactActionWithId(.) Invoked");
		SelfMeContactAction model = null;
		try {
			model = getHelper().GetSelfMeContactActionDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}


	public void DeleteSelfMeContactAction(SelfMeContactAction model) {
		logger.debug("DeleteSelfMeContactAction(.) Invoked");
		try {
			// ORMLite deletes the row whose id field matches the model's id, so the model must
			// have been loaded from or saved to the table.
			getHelper().GetSelfMeContactActionDao().delete(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public void UpdateSelfMeContactAction(SelfMeContactAction model) {
		logger.debug("UpdateSelfMeContactAction(.) Invoked");
		try {
			// Writes every mapped field of the model to the row with the same id; the logged count
			// is 0 when no row matched that id.
			int update = getHelper().GetSelfMeContactActionDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	/**
	 * Returns null, not an empty list, when the query fails, which is why every hash builder
	 * checks for null before iterating.
	 */
	public List<SelfMeContactAction> GetSelfMeContactActionList() {
		logger.debug("GetSelfMeContactActionList()");
		List<SelfMeContactAction> resultList = null;
		try
		{
			resultList = getHelper().GetSelfMeContactActionDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}

	/**
	 * Indexes the whole action table by the contact's userNumber; if two rows share a number, the
	 * one read later replaces the earlier one in the map.
	 */
	public HashMap<String, SelfMeContactAction> GetSelfMeContactActionHash()
	{
		logger.debug("GetSelfMeContactActionHash()");
		HashMap<String, SelfMeContactAction> hash = new HashMap<String, SelfMeContactAction>();
		List<SelfMeContactAction> resultList = null;

		resultList = GetSelfMeContactActionList();
		if (resultList != null) {
			for (SelfMeContactAction item: resultList) {
				// Every stored action must carry a contact, because its userNumber is read here
				// without a null check.
				hash.put(item.GetContact().userNumber, item);
			}
		}
		return hash;
	}
	
	/**********************************************************************
	 ************************SelfMeContactUpdateTimes*************************
	 *********************************************************************/
	
	public void AddSelfMeContactUpdateTimes(SelfMeContactUpdateTimes model)
	{
		logger.debug("AddSelfMeContactUpdateTimes(.) Invoked");
		try 
		{
			// Inserts a new update-times row; SetContactUpdateTimes calls this only when no row
			// exists yet for the SelfMeID.
			getHelper().GetSelfMeContactUpdateTimesDao().create(model);
		} 
		catch (SQLException e) 
		{
			Helper.Error(logger, "SQLException", e);
		}
	}

	public SelfMeContactUpdateTimes GetSelfMeContactUpdateTimesWithId(int Id)
	{
		logger.debug("GetSelfMeContactUpdateTimesWithId(.) Invoked");
		SelfMeContactUpdateTimes model = null;
		try
		{
			// Null when the id is absent or the query fails.
			model = getHelper().GetSelfMeContactUpdateTimesDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	public void DeleteSelfMeContactUpdateTimes(SelfMeContactUpdateTimes model)
	{
		logger.debug("DeleteSelfMeContactUpdateTimes(.) Invoked");
		try {
			// Deletes by the model's id field.
			getHelper().GetSelfMeContactUpdateTimesDao().delete(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public void UpdateSelfMeContactUpdateTimes(SelfMeContactUpdateTimes model) {
		logger.debug("UpdateSelfMeContactUpdateTimes(.) Invoked");
		try {
			// Used by SetContactUpdateTimes to overwrite PhotoServerTime on an existing row.
			int update = getHelper().GetSelfMeContactUpdateTimesDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	/**********************************************************************
	 ************************OldContactData*******************************
	 *********************************************************************/
	public void AddOldContactData(OldContactData model) 
	{
		logger.debug("AddOldContactData(.) Invoked");
		try 
		{
			// Inserts an OldContactData row; SQL failures are logged only.
			getHelper().GetOldContactDataDao().create(model);
		}
		catch (SQLException e) 
		{
			Helper.Error(logger, "SQLException", e);
		}
	}
	
	public OldContactData GetOldContactDataWithId(int Id) {
		logger.debug("GetOldContactDataWithId(.) Invoked");
		OldContactData model = null;
		try {
			// Null when the id is absent or the query fails.
			model = getHelper().GetOldContactDataDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}
	
	public void UpdateOldContactData(OldContactData model) {
		logger.debug("UpdateOldContactData(.) Invoked");
		try {
			// Logs the number of rows written, 0 if no row has the model's id.
			int update = getHelper().GetOldContactDataDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}
	
	/**********************************************************************
	 ****************************SearchNumber*****************************
	 *********************************************************************/
	public void AddSelfMeSearchNumber(SelfMeSearchNumber model) 
	{
		logger.debug("AddSelfMeSearchNumber(.) Invoked");
		try 
		{
			// Inserts a search-number row; duplicates by mNumber are not checked here, and
			// GetSelfMeSearchNumberHash keeps only the last one read.
			getHelper().GetSelfMeSearchNumberDao().create(model);
		}
		catch (SQLException e) 
		{
			Helper.Error(logger, "SQLException", e);
		}
	}
	
	public SelfMeSearchNumber GetSelfMeSearchNumberWithId(int Id) {
		logger.debug("GetSelfMeSearchNumberWithId(.) Invoked");
		SelfMeSearchNumber model = null;
		try {
			// Null when the id is absent or the query fails.
			model = getHelper().GetSelfMeSearchNumberDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	public void DeleteSelfMeSearchNumber(SelfMeSearchNumber model) {
		logger.debug("DeleteSelfMeSearchNumber(.) Invoked");
		try {
			// Deletes by the model's id field.
			getHelper().GetSelfMeSearchNumberDao().delete(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}
	
	public void UpdateSelfMeSearchNumber(SelfMeSearchNumber model) {
		logger.debug("UpdateSelfMeSearchNumber(.) Invoked");
		try {
			// Logs the number of rows written.
			int update = getHelper().GetSelfMeSearchNumberDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}
	
	
	/********************************************************	
	 ****************Action (Have Not) Handling********** ****
	 *******************************************************/
	public void SaveContactData(ArrayList<ContactObject> aContactDataList, boolean aIsNew)
	{
		// Logs before taking the lock, so a thread waiting on lockSelfMeContactData shows this
		// message without the inside-lock one that follows.
		logger.debug(String.format("SaveContactData(contactDataList size='%d', isNew='%s') Invoked - before lock", aContactDataList.size(), String.valueOf(aIsNew)));

		// Holds lockSelfMeContactData for the whole batch, so the count, load, set and clear
		// methods, which take the same lock, cannot interleave with it.
		lockSelfMeContactData.lock();
		try
		{
			logger.debug("SaveContactData(..) - inside lock");

			for (ContactObject contactData : aContactDataList)
			{
					// Rebuilt from the table on every iteration, so a number added earlier in this
					// same batch is found when it appears again later in the list; the cost is one
					// full-table read per list entry.
					HashMap<String, SelfMeContactAction> selfMeContactActionHashMap = GetSelfMeContactActionHash();

					logger.info(String.format("SaveContactData: Saving SelfMeContactId '%s' of type: '%s'...", contactData.userNumber, contactData.contactType));

					// Matching is by userNumber only; the existing row's type decides below
					// whether the incoming contact replaces it.
					SelfMeContactAction contactDataAction = selfMeContactActionHashMap.get(contactData.userNumber);

					if (contactDataAction == null)
					{
						// Contact does not exist, add it
						getInstance().AddSelfMeContactAction(new SelfMeContactAction(contactData, aIsNew));
						logger.info("SaveContactData:      ... Added.");
					}
					else
					{
						// Contact exists, check if types are different, and if current (new) contact is of greater type
						if (contactData.IsGreaterType(contactDataAction.GetContact()))
						{
							// Contact is of greater type than old contact (i.e different) - update the contact
							contactDataAction.SetContact(contactData);
							// isNew changes only on this branch; an existing row whose type is not
							// greater keeps both its stored contact and its stored isNew flag.
							contactDataAction.SetIsNew(aIsNew);
							// getInstance() is this same object once init has run, so this equals
							// calling UpdateSelfMeContactAction directly.
							getInstance().UpdateSelfMeContactAction(contactDataAction);
							logger.info("SaveContactData:      ... Updated.");
						}
						else
						{
							// No need to save the contact data, it is the same / smaller type
							logger.info("SaveContactData:      ... NOT Saved.");
						}
					}
			}
		}
		finally
		{
			lockSelfMeContactData.unlock();
			logger.debug("SaveContactData(..) - after unlock");
		}
	}

	/**
	 * Gives the stored type for a userNumber; for example, a number stored with type update
	 * returns update, and a number with no action row returns none.
	 */
	public Constants.ContactTypeEnum GetContactActionTypeById(String aContactDataID)
	{
		logger.debug("GetContactActionTypeById(.) Invoked - before lock");
		SelfMeContactAction contactDataAction = null;
		Constants.ContactTypeEnum contactTypeEnum = Constants.ContactTypeEnum.none;

		HashMap<String, SelfMeContactAction> selfMeContactActionHashMap = GetSelfMeContactActionHash();

		contactDataAction = selfMeContactActionHashMap.get(aContactDataID);

		lockSelfMeContactData.lock();
		try
		{
			logger.debug("GetContactActionTypeById(.) - inside lock");

			// A missing row and a row stored with type none give the same answer, so callers
			// cannot tell them apart from this result.
			if (contactDataAction == null) { contactTypeEnum = Constants.ContactTypeEnum.none; }
			else { contactTypeEnum = contactDataAction.GetContactType(); }

			return contactTypeEnum;
		}
		finally
		{
			lockSelfMeContactData.unlock();
			logger.debug("GetContactActionTypeById(.) - after unlock");
		}
	}

	/**
	 * Counts rows that match the type and have isNew set; for example, three update rows with
	 * isNew true, false, true give 2.
	 */
	public int GetContactDataIsNewCountOfType(Constants.ContactTypeEnum aContactType)
	{
		logger.debug("GetContactDataIsNewCountOfType(.) Invoked - before lock");
		int typeIsNewCount = 0;

		lockSelfMeContactData.lock();
		try
		{
			logger.debug("GetContactDataIsNewCountOfType(.) - inside lock");

			// A failed query yields null, which leaves the count at 0.
			List<SelfMeContactAction> contactDataActionList = GetSelfMeContactActionList();
			if (contactDataActionList != null)
			{
				for (SelfMeContactAction contactDataAction : contactDataActionList)
				{
					if ((contactDataAction.GetContactType() == aContactType) && (contactDataAction.IsNew()))
					{
						++typeIsNewCount;
					}
				}
			}

			return typeIsNewCount;
		}
		finally
		{
			lockSelfMeContactData.unlock();
			logger.debug("GetContactDataIsNewCountOfType(.) - after unlock");
		}
	}

	/**
	 * Counts every row of the type regardless of isNew; for the three rows in the example above
	 * this gives 3.
	 */
	public int GetContactDataCountOfType(Constants.ContactTypeEnum aContactType)
	{
		logger.debug("GetContactDataCountOfType(..) Invoked - before lock");
		int typeCount = 0;

		lockSelfMeContactData.lock();
		try
		{
			logger.debug("GetContactDataCountOfType(..) - inside lock");

			List<SelfMeContactAction> contactDataActionList = GetSelfMeContactActionList();
			if (contactDataActionList != null)
			{
				for (SelfMeContactAction contactDataAction : contactDataActionList)
				{
					if (contactDataAction.GetContactType() == aContactType)
					{
						++typeCount;
					}
				}
			}

			return typeCount;
		}
		finally
		{
			lockSelfMeContactData.unlock();
			logger.debug("GetContactDataCountOfType(..) - after unlock");
		}
	}

	/**
	 * Sets isNew on every row of the given type, for example clearing the flag once the caller has
	 * shown those contacts.
	 */
	public int SetContactDataIsNewOfType(Constants.ContactTypeEnum aContactType, boolean aIsNew)
	{
		logger.debug("SetContactDataIsNewOfType(..) Invoked - before lock");
		int typeCount = 0;

    	lockSelfMeContactData.lock();
    	try
    	{
			logger.debug("SetContactDataIsNewOfType(..) - inside lock");

    		List<SelfMeContactAction> contactDataActionList = GetSelfMeContactActionList();
    		if (contactDataActionList != null)
    		{
    			for (SelfMeContactAction contactDataAction : contactDataActionList)
    			{
    				if (contactDataAction.GetContactType() == aContactType)
    				{
						// Each matching row is written back with its own update call while the
						// lock is held.
						contactDataAction.SetIsNew(aIsNew);
						UpdateSelfMeContactAction(contactDataAction);
    				}
    			}
    		}

    		return typeCount;
    	}
    	finally
    	{
    		lockSelfMeContactData.unlock();
    		logger.debug("SetContactDataIsNewOfType(..) - after unlock");
    	}
    		
	}	
	/**
	 * Returns only rows of the type that still have isNew set.
	 */
	public ArrayList<ContactObject> LoadNewContactData(Constants.ContactTypeEnum aContactType) throws Exception
	{
		logger.debug("LoadNewContactData() Invoked");

		return LoadContactData(aContactType, true);
	}

	/**
	 * Returns every row of the type regardless of isNew.
	 */
	public ArrayList<ContactObject> LoadAllContactData(Constants.ContactTypeEnum aContactType) throws Exception
	{
		logger.debug("LoadAllContactData(.) Invoked");

		return LoadContactData(aContactType, false);
	}

    /**
     * Shared body of the two loaders: a row is kept when its type equals aContactType and, if
     * aIsNewOnly is set, when IsNew() is also true; the result is the contact objects held by
     * those rows.
     */
    private ArrayList<ContactObject> LoadContactData(Constants.ContactTypeEnum aContactType, boolean aIsNewOnly) throws Exception
    {
		logger.debug(String.format("LoadContactData(ContactTypeEnum=%s, onlyNew=%s) Invoked - before lock", aContactType.toString(), String.valueOf(aIsNewOnly)));

       	lockSelfMeContactData.lock();
       	// Starts empty and is never null, so a failed or empty query returns an empty list.
       	ArrayList<ContactObject> contactDataList	= new ArrayList<ContactObject>();

    	try
    	{
			logger.debug("LoadContactData() - inside lock");

    		List<SelfMeContactAction> contactDataActionList = GetSelfMeContactActionList();
    		if (contactDataActionList != null)
    		{
    			for (SelfMeContactAction contactDataAction : contactDataActionList)
    			{
    				if (contactDataAction.GetContactType() == aContactType)
    				{
    					if (aIsNewOnly)
        				{
    						if (contactDataAction.IsNew())
    						{
   								// Add to contact data list (fills the given array)
   								contactDataList.add(contactDataAction.GetContact());
    						}
        				}
    					else
    					{
   							// Add to contact data list (fills the given array)
   							contactDataList.add(contactDataAction.GetContact());
    					}
    				}
    			}
    		}

			return contactDataList;
    	}
    	finally
    	{
    		lockSelfMeContactData.unlock();
    		// Logged in finally after the lock is released, so the count also appears if the loop
    		// threw.
    		logger.info(String.format("LoadContactData: found %d contacts", contactDataList.size()));
    		logger.debug("LoadContactData() - after unlock");
    	}
    }

	/**
	 * Returns the update-type contacts whose photo time or like counts differ from local data,
	 * skipping unfollowed ones, and clears DidLike on the local contact when the photo time is
	 * newer.
	 */
	public ArrayList<ContactObject> LoadUpdateContactData() throws Exception
	{
		logger.debug("LoadUpdateContactData() Invoked - before lock");

    	ArrayList<ContactObject> updatesList	= new ArrayList<ContactObject>();

    	// LoadAllContactData takes this lock again on the same thread; ReentrantLock counts the
    	// two holds, so its unlock does not release the hold taken here.
    	lockSelfMeContactData.lock();
    	try
    	{
			logger.debug("LoadUpdateContactData() - inside lock");

    		// Only rows stored with type update are considered here.
    		ArrayList<ContactObject> updatesFullList = LoadAllContactData(Constants.ContactTypeEnum.update);

    		for (ContactObject updateContact : updatesFullList)
    		{
				// An unfollowed contact is neither returned nor has its DidLike flag touched.
				if (IsUnfollow(updateContact))
				{
					logger.warn(String.format("SelfMeContact userNumber = '%s' is marked as UnFollow, skipping", updateContact.userNumber));
				}
				else
				{
					//Compared to local data
					//[1] case when contact time is not up to date
					//[2] case when contact likes are not up to date
					boolean isLocalContactTimeUpToDate = IsLocalContactTimeUpToDate(updateContact);
					// Both checks always run because the time result is also needed for the
					// DidLike reset below.
					boolean isLocalContactLikesUpToDate = IsLocalContactLikesUpToDate(updateContact);

					// Example: local PhotoServerTime 100 and server 150 adds the contact; equal
					// times with likesType2 stored as 3 and received as 4 also adds it, but leaves
					// DidLike alone.
					if (!isLocalContactTimeUpToDate || !isLocalContactLikesUpToDate)
					{
						//insert to list
						updatesList.add(updateContact);
					}

					// DidLike is cleared only when the photo time changed, not when only the like
					// counts differ.
					if (!isLocalContactTimeUpToDate)
					{
						// Photo time changed - reset SelfMeContact.DidLike for the new photo
						logger.info(String.format("LoadUpdateContactData: isLocalContactTimeUpToDate = false, setting SelfMeContact::DidLike to false for contact=%s", updateContact.userNumber));
						// GetSelfMeContact takes lockSelfMeContact while lockSelfMeContactData is
						// still held, so this path holds both locks in that order.
						SelfMeContact selfMeContact = getInstance().GetSelfMeContact(updateContact.userNumber);
						if (selfMeContact != null)
						{
							selfMeContact.DidLike = false;
							// Writes the cleared DidLike back; PhotoServerTime is not updated
							// here, so the same contact counts as stale again until
							// SetContactUpdateTimes stores the new time.
							getInstance().UpdateSelfMeContact(selfMeContact);
						}
					}
				}
    		}
    	}
    	finally
    	{
    		lockSelfMeContactData.unlock();
    		logger.debug("LoadUpdateContactData() - after unlock");
    	}

		// Logged after the lock is released; the list is local, so no other thread can change it.
		logger.info(String.format("LoadUpdateContactData: Found %d contacts actually updated", updatesList.size()));

    	return updatesList;
	}

	/**
	 * Deletes every action row of the given type, one delete call per row, while holding
	 * lockSelfMeContactData.
	 */
	public void ClearContactDataType(Constants.ContactTypeEnum aContactType)
	{
		logger.debug("ClearContactDataType(..) Invoked - before lock");

		lockSelfMeContactData.lock();
		try
		{
			logger.debug("ClearContactDataType(..) - inside lock");

			List<SelfMeContactAction> contactDataActionList = GetSelfMeContactActionList();
			if (contactDataActionList != null)
			{
				for (SelfMeContactAction  contactDataAction: contactDataActionList)
				{
					// Per-row try, so an exception on one row is logged and the remaining rows are
					// still checked; SQL errors from the delete itself are already caught inside
					// DeleteSelfMeContactAction.
					try
					{
						if (contactDataAction.GetContactType() == aContactType)
						{
							DeleteSelfMeContactAction(contactDataAction);
						}
					}
					catch (Exception ex)
					{
						Helper.Error(logger, "EXCEPTION!", ex);
					}
				}
			}
		}
		finally
		{
			lockSelfMeContactData.unlock();
			logger.debug("ClearContactDataType(..) - after unlock");
		}
	}

	
	
	// This function checks if the SelfMeContact is marked as unfollowed
	public boolean IsUnfollow(ContactObject aContact)
	{
		// Only unfollow == 1 counts as unfollowed; any other value, and a number with no local
		// SelfMeContact row, counts as followed.
		logger.debug("IsUnfollow(.) Invoked");
		boolean isUnfollow 							= false;
		
		String serverSelfMeID 						= aContact.userNumber;
		// GetSelfMeContact reads the whole SelfMeContact table under lockSelfMeContact; a stored
		// row must have ContactData set, because its unfollow field is read without a null check.
		SelfMeContact selfMeContact					= GetSelfMeContact(serverSelfMeID);
		
		if (selfMeContact == null)
		{
			logger.info(String.format("Local SelfMeContact ID='%s' was not found", serverSelfMeID));
			isUnfollow									= false;
		}
		else
		{
			if (selfMeContact.ContactData.unfollow == 1)
			{
				isUnfollow = true;
			}
			else
			{
				isUnfollow = false;
			}
		}
		
		return isUnfollow;
	}
	// This function checks if we need to update the time of the contact
	public boolean IsLocalContactTimeUpToDate(ContactObject aContact)
	{
		// A number with no stored update-times row counts as out of date; otherwise only a
		// strictly newer server time does, so local 150 against server 150 or local 200 against
		// server 150 both count as up to date.
		logger.debug("IsLocalContactTimeUpToDate(.) Invoked");
		boolean isLocalContactTimeUpToDate 			= true;
		
		String serverSelfMeID 						= aContact.userNumber;
		// Builds an index of the whole update-times table for one lookup, without taking
		// lockSelfMeContactUpdateTimes.
		SelfMeContactUpdateTimes selfMeContactLocalUpdateTimes		= (GetSelfMeContactUpdateTimesHash()).get(serverSelfMeID);
		
		if (selfMeContactLocalUpdateTimes == null)
		{
			logger.info(String.format("Local SelfMeContact ID='%s' was not found", serverSelfMeID));
			isLocalContactTimeUpToDate						= false;
		}
		else
		{
			if (selfMeContactLocalUpdateTimes.PhotoServerTime < aContact.photoServerTime)
			{
				logger.info(String.format("IsLocalContactTimeUpToDate: Local SelfMeContact ID='%s' was not up to date", serverSelfMeID));
				isLocalContactTimeUpToDate = false;
			}
		}
		
		return isLocalContactTimeUpToDate;
	}
	// This function checks if we have different likes on the contact
	public boolean IsLocalContactLikesUpToDate(ContactObject aContact)
	{
		// Any difference in the three like counts makes the contact out of date; for example,
		// local (5, 0, 2) against server (5, 1, 2) returns false, and a number with no local row
		// also returns false.
		logger.debug("IsLocalContactLikesUpToDate(.) Invoked");
		boolean isLocalContactLikesUpToDate 		= true;
		
		String serverSelfMeID 						= aContact.userNumber;
		SelfMeContact selfMeContact					= GetSelfMeContact(serverSelfMeID);
		
		if (selfMeContact == null)
		{
			logger.info(String.format("IsLocalContactLikesUpToDate: Local SelfMeContact ID='%s' was not found", serverSelfMeID));
			isLocalContactLikesUpToDate = false;
		}
		else
		{
			// Compared with != in both directions, so fewer likes on the server also count as a
			// change.
			if ((selfMeContact.LikesType1 != aContact.likesType1) ||
					(selfMeContact.LikesType2 != aContact.likesType2) ||
					(selfMeContact.LikesType3 != aContact.likesType3))
			{
				logger.info(String.format("IsLocalContactLikesUpToDate: Local SelfMeContact ID='%s' likes were not up to date", serverSelfMeID));
				isLocalContactLikesUpToDate = false;
			}
		}
		
		return isLocalContactLikesUpToDate;
	}
	
	/**
	 * Inserts a row for aSelfMeID or overwrites PhotoServerTime on the existing one, without
	 * comparing times, so a smaller time replaces a larger stored one.
	 */
	public void SetContactUpdateTimes(String aSelfMeID, long aPhotoServerTime)
	{
		logger.debug("SetContactUpdateTimes(....) Invoked");
		SelfMeContactUpdateTimes selfMeContactUpdateTimes = (GetSelfMeContactUpdateTimesHash()).get(aSelfMeID);
		
		if (selfMeContactUpdateTimes == null)
		{
			AddSelfMeContactUpdateTimes(new SelfMeContactUpdateTimes(aSelfMeID, aPhotoServerTime));
			
		}
		else
		{
			selfMeContactUpdateTimes.PhotoServerTime = aPhotoServerTime;
			UpdateSelfMeContactUpdateTimes(selfMeContactUpdateTimes);
		}
		
	}

	/**
	 * Returns the stored row for aSelfMeID, or a new object with time 0 when none exists.
	 */
	public SelfMeContactUpdateTimes GetContactUpdateTimes(String aSelfMeID)
	{
		logger.debug("GetContactUpdateTimes(.) Invoked - before lock");
		// The fallback is never written to the table; a caller that wants it stored must pass it
		// to AddSelfMeContactUpdateTimes or call SetContactUpdateTimes.
		SelfMeContactUpdateTimes selfMeContactUpdateTimes = new SelfMeContactUpdateTimes(aSelfMeID, 0L);
		lockSelfMeContactUpdateTimes.lock();
		
		try
		{
			logger.debug("GetContactUpdateTimes(.) - inside lock");
			SelfMeContactUpdateTimes selfMeContactUpdateTimesFound =  (GetSelfMeContactUpdateTimesHash()).get(aSelfMeID);
			
			if (selfMeContactUpdateTimesFound != null)
			{
				selfMeContactUpdateTimes = selfMeContactUpdateTimesFound;
			}
			
		}
		finally
		{
			lockSelfMeContactUpdateTimes.unlock();
			logger.debug("GetContactUpdateTimes(.) - after unlock");
		}
		
		return selfMeContactUpdateTimes;
	}

	
	
	/**********************************************************************
	 ************************SelfMeContactUpdateTimes**************************
	 *********************************************************************/
	
	public List<SelfMeContactUpdateTimes> GetSelfMeContactUpdateTimesList() {
		// Returns null when the query fails.
		logger.debug("GetSelfMeContactUpdateTimesList() Invoked");
		List<SelfMeContactUpdateTimes> resultList = null;
		try
		{
			resultList = getHelper().GetSelfMeContactUpdateTimesDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}
	
	/**
	 * Keyed by SelfMeID; if two rows share an id, the one read later wins.
	 */
	public HashMap<String, SelfMeContactUpdateTimes> GetSelfMeContactUpdateTimesHash()
	{
		logger.debug("GetSelfMeContactUpdateTimesHash()");
		HashMap<String, SelfMeContactUpdateTimes> hash = new HashMap<String, SelfMeContactUpdateTimes>();
		List<SelfMeContactUpdateTimes> resultList = null;

		resultList = GetSelfMeContactUpdateTimesList();
		if (resultList != null) {
			for (SelfMeContactUpdateTimes item: resultList) {
				hash.put(item.SelfMeID, item);
			}
		}
		return hash;
	}
	
	
	/**********************************************************************
	 *****************************SearchNumber*****************************
	 *********************************************************************/
	public List<SelfMeSearchNumber> GetSelfMeSearchNumberList() {
		// Returns null when the query fails.
		logger.debug("GetSelfMeSearchNumberList()");
		List<SelfMeSearchNumber> resultList = null;
		try
		{
			resultList = getHelper().GetSelfMeSearchNumberDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}
	
	/**
	 * Indexes search numbers by mNumber while holding lockSearchNumber; duplicate numbers keep the
	 * last row read.
	 */
	public HashMap<String, SelfMeSearchNumber> GetSelfMeSearchNumberHash()
	{
		logger.debug("GetSelfMeSearchNumberHash() - before lock");
		HashMap<String, SelfMeSearchNumber> hash = new HashMap<String, SelfMeSearchNumber>();
		List<SelfMeSearchNumber> resultList = null;
		
		lockSearchNumber.lock();
		try
		{
			logger.debug("GetSelfMeSearchNumberHash() - inside lock");
			resultList = GetSelfMeSearchNumberList();
			for (SelfMeSearchNumber item: resultList) {
				hash.put(item.mNumber, item);
			}
		}
		finally
		{
			lockSearchNumber.unlock();
			logger.debug("GetSelfMeSearchNumberHash() - after unlock");
			
		}
		return hash;
	}
	
	
	
	/**********************************************************************
	 ************************SelfMeContactContainer***************************
	 *********************************************************************/
	public void AddSelfMeContactContainer(SelfMeContactContainer model) 
	{
		// Inserts a container row; SQL failures are logged only.
		logger.debug("AddSelfMeContactContainer(.) Invoked");
		try 
		{
			getHelper().GetSelfMeContactContainerDao().create(model);
		}
		catch (SQLException e) 
		{
			Helper.Error(logger, "SQLException", e);
		}
	}

	public SelfMeContactContainer GetSelfMeContactContainerWithId(int Id) {
		logger.debug("GetSelfMeContactContainerWithId(.) Invoked");
		SelfMeContactContainer model = null;
		try {
			// Null when the id is absent or the query fails.
			model = getHelper().GetSelfMeContactContainerDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	/**
	 * Returns the first row, in query order, whose ContactName column equals the argument; null
	 * when none match or the query fails.
	 */
	public SelfMeContactContainer GetSelfMeContactContainerWithContactName(String aContactName) {
		logger.debug("GetSelfMeContactContainerWithContactName(.) Invoked");
		SelfMeContactContainer model = null;
		try {
			// The column name string must match the entity's mapped column name, or ORMLite throws
			// a SQLException, which is logged and gives null.
			List<SelfMeContactContainer> modelList = getHelper().GetSelfMeContactContainerDao().queryForEq("ContactName", aContactName);
			if (!modelList.isEmpty())
			{
				model = modelList.get(0);
			}
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	public void UpdateSelfMeContactContainer(SelfMeContactContainer model) {
		logger.debug("UpdateSelfMeContactContainer(.) Invoked");
		try {
			// Logs the number of rows written.
			int update = getHelper().GetSelfMeContactContainerDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public List<SelfMeContactContainer> GetSelfMeContactContainerList() {
		logger.debug("GetSelfMeContactContainerList()");
		List<SelfMeContactContainer> resultList = null;
		try
		{
			// Returns null when the query fails.
			resultList = getHelper().GetSelfMeContactContainerDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}

	/**
	 * Indexes containers by their contact's userNumber under lockSelfMeContactContainer; each
	 * row's contact must be non-null.
	 */
	public HashMap<String, SelfMeContactContainer> GetSelfMeContactContainerHash()
	{
		logger.debug("GetSelfMeContactContainerHash() - before lock");
		HashMap<String, SelfMeContactContainer> hash = new HashMap<String, SelfMeContactContainer>();
		List<SelfMeContactContainer> resultList = null;

		lockSelfMeContactContainer.lock();
		try
		{
			logger.debug("GetSelfMeContactContainerHash() - inside lock");
			resultList = GetSelfMeContactContainerList();
			if (resultList != null) {
				for (SelfMeContactContainer item: resultList) {
					hash.put(item.GetContact().userNumber, item);
				}
			}
		}
		finally
		{
			lockSelfMeContactContainer.unlock();
			logger.debug("GetSelfMeContactContainerHash() - after unlock");
		}
		return hash;
	}
	

	/**********************************************************************
	 ************************SelfMeContactUpdate****************************
	 *********************************************************************/	
	public void AddSelfMeContactUpdate(SelfMeContactUpdate model) {
		// Inserts an update row; UpdateSelfMeContactUpdates calls this once for each accepted
		// server update.
		logger.debug("AddSelfMeContactUpdate(.) Invoked");
		try {
			getHelper().GetSelfMeContactUpdateDao().create(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public SelfMeContactUpdate GetSelfMeContactUpdateWithId(int Id) {
		logger.debug("GetSelfMeContactUpdateWithId(.) Invoked");
		SelfMeContactUpdate model = null;
		try {
			// Null when the id is absent or the query fails.
			model = getHelper().GetSelfMeContactUpdateDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	public void DeleteSelfMeContactUpdate(SelfMeContactUpdate model) {
		logger.debug("DeleteSelfMeContactUpdate(.) Invoked");
		try {
			// Deletes by the model's id field; ClearOldSelfMeContactUpdates calls this for each
			// row it drops.
			getHelper().GetSelfMeContactUpdateDao().delete(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public void UpdateSelfMeContactUpdate(SelfMeContactUpdate model) {
		logger.debug("UpdateSelfMeContactUpdate(.) Invoked");
		try {
			// Logs the number of rows written.
			int update = getHelper().GetSelfMeContactUpdateDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public List<SelfMeContactUpdate> GetSelfMeContactUpdateList() {
		logger.debug("GetSelfMeContactUpdateList()");
		List<SelfMeContactUpdate> resultList = null;
		try
		{
			// Returns null when the query fails.
			resultList = getHelper().GetSelfMeContactUpdateDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}


	/**
	 * Returns rows whose IsNew column equals the flag, newest UpdateTime first.
	 */
	public List<SelfMeContactUpdate> GetSelfMeContactUpdateListSortedByDateDescending(boolean isNew) {
		logger.debug(String.format("GetSelfMeContactUpdateListSortedByDateDescending(isNew = %b)", isNew));
		List<SelfMeContactUpdate> resultList = null;
		try {
			QueryBuilder<SelfMeContactUpdate, Integer> queryBuilder = getHelper().GetSelfMeContactUpdateDao().queryBuilder();
			// In ORMLite's orderBy the second argument false means descending.
			queryBuilder.orderBy("UpdateTime", false);
			queryBuilder.where().eq("IsNew",isNew);
			resultList = queryBuilder.query();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}

	/**
	 * Returns all rows, newest UpdateTime first, with no IsNew filter.
	 */
	public List<SelfMeContactUpdate> GetSelfMeContactUpdateListSortedByDateDescending() {
		logger.debug("GetSelfMeContactUpdateList()");
		List<SelfMeContactUpdate> resultList = null;
		try {
			QueryBuilder<SelfMeContactUpdate, Integer> queryBuilder = getHelper().GetSelfMeContactUpdateDao().queryBuilder();
			queryBuilder.orderBy("UpdateTime", false);
			resultList = queryBuilder.query();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}


	public List<SelfMeContactUpdate> GetSelfMeContactUpdateNewList() {
		logger.debug("GetSelfMeContactUpdateNewList()");
		List<SelfMeContactUpdate> resultList = null;
		try {
			QueryBuilder<SelfMeContactUpdate, Integer> queryBuilder = getHelper().GetSelfMeContactUpdateDao().queryBuilder();
			// No ordering is requested, so rows come back in whatever order the database returns
			// them.
			resultList = queryBuilder.where().eq("IsNew", true).query();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}

	/**
	 * Finds stored updates from the same source number with exactly the same update time and
	 * category, newest first.
	 */
	public ArrayList<SelfMeContactUpdate> GetSelfMeContactUpdatesByTimeTypeAndSourceID(SelfMeContactUpdate.UpdateTypeEnum updateType, SelfMeUpdate selfMeUpdate) 
	{
		logger.debug("GetSelfMeContactUpdatesByTimeTypeAndSourceID(..)");
		ArrayList<SelfMeContactUpdate> selfMeContactUpdateTypeList			= new ArrayList<SelfMeContactUpdate>();
		try 
		{
			QueryBuilder<SelfMeContactUpdate, Integer> queryBuilder 			= getHelper().GetSelfMeContactUpdateDao().queryBuilder();
	
			queryBuilder.orderBy("UpdateTime", false);
			
			
			// Source number and exact update time are filtered in the query; the category is
			// checked afterwards in memory against each row's updates hash.
			List<SelfMeContactUpdate> selfMeContactUpdateFilteredList = queryBuilder.where().eq("SelfMeContactId", selfMeUpdate.sourceContact.userNumber) // check source and time 
																  .and()
																  .eq("UpdateTime", selfMeUpdate.updateTime)
																  .query();
			
			// Example: two stored rows for the same number and time with categories photo and
			// addedPublic, queried with photo, give a one-item list.
			for (SelfMeContactUpdate storedUpdate : selfMeContactUpdateFilteredList) 
			{
				// The stored row's category against the one received from the server
				if (updateType.name().equals(storedUpdate.GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_CATEGORY)))
				{
					// The match compares the enum's name() with the stored string, so the category
					// must have been stored exactly as the enum name.
					selfMeContactUpdateTypeList.add(storedUpdate);
				}	
				
			}
		} 
		catch (SQLException e) 
		{
			Helper.Error(logger, "SQLException", e);
		}
		
		return selfMeContactUpdateTypeList;
	}
	
	/**
	 * Keyed by contact id under lockSelfMeContactUpdate; a contact with several updates keeps only
	 * the one read last.
	 */
	public HashMap<String, SelfMeContactUpdate> GetSelfMeContactUpdateHash()
	{
		logger.debug("GetSelfMeContactUpdateHash() - before lock");
		HashMap<String, SelfMeContactUpdate> hash = new HashMap<String, SelfMeContactUpdate>();
		List<SelfMeContactUpdate> resultList = null;
		
		lockSelfMeContactUpdate.lock();
		try
		{
			logger.debug("GetSelfMeContactUpdateHash() - inside lock");
			resultList = GetSelfMeContactUpdateList();
			if (resultList != null) {
				for (SelfMeContactUpdate item: resultList) {
					hash.put(item.GetSelfMeContactId(), item);
				}
			}
		}
		finally
		{
			lockSelfMeContactUpdate.unlock();
			logger.debug("GetSelfMeContactUpdateHash() - after unlock");
		}
		return hash;
	}
	
	/**
	 * Keeps the newest NUM_OLD_UPDATES_TO_KEEP rows by UpdateTime and deletes the rest, all under
	 * lockSelfMeContactUpdate.
	 */
	public void ClearOldSelfMeContactUpdates(Context ctx)
	{
		logger.debug("ClearOldSelfMeContactUpdates() - before lock");
		lockSelfMeContactUpdate.lock();
		try
		{
			logger.debug("ClearOldSelfMeContactUpdates() - inside lock");
			List<SelfMeContactUpdate> resultList = null;
			QueryBuilder<SelfMeContactUpdate, Integer> queryBuilder = getHelper().GetSelfMeContactUpdateDao().queryBuilder();
			queryBuilder.orderBy("UpdateTime", false);
			resultList = queryBuilder.query();
			// Nothing is deleted unless there are strictly more rows than the keep count.
			if (resultList != null && resultList.size() > SelfMeContactUpdate.NUM_OLD_UPDATES_TO_KEEP)
			{
				// Indices below the keep count are the newest rows; with a keep count of 10 and 13
				// rows, indices 10, 11 and 12, the three oldest, are deleted.
				for (int idxToRemove = SelfMeContactUpdate.NUM_OLD_UPDATES_TO_KEEP; idxToRemove < resultList.size(); ++idxToRemove)
				{
					DeleteSelfMeContactUpdate(resultList.get(idxToRemove));
				}
			}
		}
		catch (SQLException e)
		{
			Helper.Error(logger, "SQLEXCEPTION: When trying to remove SelfMeContactUpdate object", e);
		} 
		catch (Exception e) 
		{
			Helper.Error(logger, "EXCEPTION: When trying to remove SelfMeContactUpdate object", e);
		}
		finally
		{
			lockSelfMeContactUpdate.unlock();
			logger.debug("ClearOldSelfMeContactUpdates() - after unlock");
		}
			
	}

	public SelfMeContactUpdate UpdateSelfMeContactUpdates(final Context ctx, Tracker gaTracker, ArrayList<SelfMeUpdate> selfMeUpdateArray) 
	{
		// For each server update in order: skip unfollowed sources, parse the category, skip
		// duplicates, then for photo, like and addedPublic types download the source's profile
		// image and store a new row. Returns the object built for the last update that reached one
		// of those cases, or null if none did.
		logger.debug("UpdateSelfMeContactUpdates(..) - before lock");

		// Shares lockSelfMeContactUpdate with ClearOldSelfMeContactUpdates and
		// GetSelfMeContactUpdateHash, so pruning and indexing cannot run while a batch is being
		// stored.
		lockSelfMeContactUpdate.lock();
		SelfMeContactUpdate selfMeContactUpdateToReturn 					= null;
		try
		{
			logger.debug("UpdateSelfMeContactUpdates(..) - inside lock");
	
			// Credentials are read once and reused for every image download in this batch.
			String selfMeAccountUsername 										= Helper.GetSelfMeAccountUsername(ctx);
			String selfMeAccountPassword 										= Helper.GetSelfMeAccountPassword(ctx);
	
			// Check the SelfMeContact (of update) wasn't already unfollowed
			// Unfollow means that the update will not be shown to the user
			HashMap<String, SelfMeContact> hashSelfMeContactsMap 				= GetSelfMeContactHash();
	
	
	
			// The contact index was built once before the loop, so unfollow flags changed while
			// the loop runs are not seen here.
			logger.info(String.format("'%d' items found in selfMeUpdateArray", selfMeUpdateArray.size()));
	
			for (SelfMeUpdate selfMeUpdate : selfMeUpdateArray) 
			{
				// Per-update try, so one bad update, for example a category that
				// UpdateTypeEnum.valueOf rejects with IllegalArgumentException, is logged and the
				// remaining updates are still processed.
				try
				{
					ContactObject sourceContact = selfMeUpdate.sourceContact;
	
	
					try
					{
						//check if the followee is unfollow 
						SelfMeContact localSelfMeContact = hashSelfMeContactsMap.get(sourceContact.userNumber);
	
						// A source with no local SelfMeContact makes this line throw; the catch
						// below logs it and the update is then processed as if followed. The
						// continue inside the try moves straight to the next update.
						if (localSelfMeContact.ContactData.unfollow == 1) {
							logger.warn(String.format("'%s' is marked as unfollow, skipping", sourceContact.userNumber));
							continue;
						}
					} 
					catch (Exception e) 
					{
						Helper.Error(logger, "EXCEPTION: When checking unfollow", e);
					}

					// What we receive from server
					SelfMeContactUpdate.UpdateTypeEnum updateTypeFromServer = SelfMeContactUpdate.UpdateTypeEnum.valueOf(selfMeUpdate.category);
					// Duplicates are detected by source number plus update time plus category,
					// so the same update delivered twice is stored once.
					if (!DoesSimilarUpdateExist(selfMeUpdate)) 
					{
						// DoesSimilarUpdateExist parses the same category again and queries by
						// source number and time, so only a first delivery reaches the switch.
						logger.info(String.format("DoesSimilarUpdateExist(.) returned false for %s with update time = %d", selfMeUpdate.sourceContact.displayName, selfMeUpdate.updateTime));
						

						// Only photo, the three like types and addedPublic store a row; any other
						// enum value falls to default, stores nothing and leaves the return value
						// unchanged.
						switch (updateTypeFromServer) 
						{

							case photo:
							{
								logger.info("updateTypeEnum:photo");
								// The image is downloaded before the row is built; if the download
								// throws, the per-update catch skips this update and nothing is
								// stored for it.
								Helper.DownloadProfileImage(ctx, gaTracker, selfMeAccountUsername, selfMeAccountPassword, sourceContact, false, false, null);
								// Null when the source number has no Android contact; the return
								// value is still overwritten with that null, so the method can
								// return null even if an earlier update was stored.
								SelfMeContactUpdate newSelfMeUpdate = CreateSelfMeContactUpdateObject(ctx, selfMeUpdate, updateTypeFromServer, sourceContact);

								//Set result SelfMeContactUpdate object
								selfMeContactUpdateToReturn = newSelfMeUpdate;

								if (newSelfMeUpdate != null) 
								{
									AddSelfMeContactUpdate(selfMeContactUpdateToReturn);
								}
							}
							break;

							// The three like types share one branch whose handling matches photo
							// apart from the log text.
							case likeFriendType1:
							case likeFriendType2:
							case likeFriendType3: 
							{
								logger.info(String.format("updateTypeEnum:%s", updateTypeFromServer.name()));
								Helper.DownloadProfileImage(ctx, gaTracker, selfMeAccountUsername, selfMeAccountPassword, sourceContact, false, false, null);
								SelfMeContactUpdate newSelfMeUpdate = CreateSelfMeContactUpdateObject(ctx, selfMeUpdate, updateTypeFromServer, sourceContact);

								//Set result SelfMeContactUpdate object
								selfMeContactUpdateToReturn = newSelfMeUpdate;

								if (newSelfMeUpdate != null) {
									AddSelfMeContactUpdate(selfMeContactUpdateToReturn);
								}
							}

							break;

							// Unlike the photo and like cases, addedPublic needs no Android
							// contact: the display name comes from the server's contact object and
							// no lookup key is stored.
							case addedPublic: {
								logger.info("updateTypeEnum:addedPublic");

								Helper.DownloadProfileImage(ctx, gaTracker, selfMeAccountUsername, selfMeAccountPassword, sourceContact, false, false, null);

								SelfMeContactUpdate newSelfMeUpdate = new SelfMeContactUpdate(updateTypeFromServer);
								newSelfMeUpdate.SetSelfMeContactDetails(sourceContact);
								newSelfMeUpdate.SetUpdateTime(selfMeUpdate.updateTime);

								// Points at the local file the download above writes for this
								// number, so the stored row can show the image later.
								String contactUpdateImageFileFullPath = Helper.GetResponseSelfMePhotoFilePath(ctx, sourceContact.userNumber);

								newSelfMeUpdate.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_DISPLAYNAME, sourceContact.displayName);
								newSelfMeUpdate.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_PROFILEID, sourceContact.profileId);
								newSelfMeUpdate.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_IMAGE_PATH, contactUpdateImageFileFullPath);

								if (newSelfMeUpdate != null) {
									//Set result SelfMeContactUpdate object
									selfMeContactUpdateToReturn = newSelfMeUpdate;

									AddSelfMeContactUpdate(selfMeContactUpdateToReturn);
								}
							}
							break;

							default:
								break;
						}
					}
				}
				catch (Exception e) 
				{
					Helper.Error(logger, String.format("EXCEPTION: When adding an SelfMeUpdate of type '%s'", selfMeUpdate.category), e);
				}
			}
	
		} 
		catch (Exception e) 
		{
			// Catches anything thrown outside the per-update try, such as during the credential
			// lookups, so the lock is still released and the value gathered so far is returned.
			Helper.Error(logger, "EXCEPTION: When adding SelfMeUpdates from JSON", e);
		}
		finally
		{
			lockSelfMeContactUpdate.unlock();
			logger.debug("UpdateSelfMeContactUpdates(..) - after unlock");
		}
	
		// Holds the last stored or built update, or null when nothing reached one of the storing
		// cases.
		return selfMeContactUpdateToReturn;
	}

	/**
	 * Returns true when a stored update with the same source number, update time and category
	 * already exists; an update time of -1 is never treated as a duplicate, so such updates are
	 * always stored again.
	 */
	private boolean DoesSimilarUpdateExist(SelfMeUpdate selfMeUpdate) 
	{
		// Example: a photo update for one number with updateTime 5000 delivered twice is stored
		// the first time, and the second call finds that row and returns true.
		logger.debug("DoesSimilarUpdateExist(.)");
		boolean doesExist								= false;
		
		if (selfMeUpdate.updateTime == -1)
		{
			logger.warn("selfMeUpdate.updateTime == -1, returning 'false'");
			doesExist = false;
		}
		else
		{
			// valueOf throws for an unknown category; the exception propagates to the per-update
			// catch in UpdateSelfMeContactUpdates.
			SelfMeContactUpdate.UpdateTypeEnum updateTypeFromServer = SelfMeContactUpdate.UpdateTypeEnum.valueOf(selfMeUpdate.category);
			List<SelfMeContactUpdate> similarUpdateList = GetSelfMeContactUpdatesByTimeTypeAndSourceID(updateTypeFromServer, selfMeUpdate);
	
			logger.info( String.format("Found %d duplicates", similarUpdateList.size()));
			if (similarUpdateList.size() > 0)
			{
				doesExist = true;
			}
		}
		
		return doesExist;
	}

	/**
	 * 	Function to construct the <SelfMeContactUpdate> object from <SelfMeUpdate>
	 * 
	 * 	@param ctx
	 * 	@param selfMeUpdate
	 * 	@param updateTypeEnum
	 * 	@param sourceSelfMeContact
	 * 	@return null if the contact's number has no Android contact.
	 *  @throws Exception 
	 */
	private SelfMeContactUpdate CreateSelfMeContactUpdateObject(Context ctx, SelfMeUpdate selfMeUpdate, SelfMeContactUpdate.UpdateTypeEnum updateTypeEnum, ContactObject sourceSelfMeContact) throws Exception 
	{
		// The displayed name comes from the Android contact found by number, not from the server's
		// displayName, and the row also records that contact's lookup key.
		logger.debug("AddSelfMeContactUpdate(...)");
		SelfMeContactUpdate selfMeUpdateLocal = new SelfMeContactUpdate(updateTypeEnum);
		selfMeUpdateLocal.SetSelfMeContactDetails(sourceSelfMeContact);
		selfMeUpdateLocal.SetUpdateTime(selfMeUpdate.updateTime);
	
		// Get displayName
		String originalDisplayName = "";
		// ContactsHelper reports no match either as null or as the string -1, and both make this
		// method return null.
		String oldContactIdStr = ContactsHelper.GetContactIDByNumber(ctx, sourceSelfMeContact.userNumber);
	
		if (oldContactIdStr == null || oldContactIdStr.compareTo("-1") == 0) {
			// No Android contact for this number
			selfMeUpdateLocal = null;
		} 
		else
		{ 
			originalDisplayName = ContactsHelper.GetDisplayNameByContactID(ctx, oldContactIdStr);
	
			// Get contact Lookup key
			String oldContactLookupKey = ContactsHelper.GetOldContactLookupKey(ctx, oldContactIdStr);
	
			// Get contact image path
			String contactUpdateImageFileFullPath = Helper.GetResponseSelfMePhotoFilePath(ctx, sourceSelfMeContact.userNumber);
	
			selfMeUpdateLocal.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_DISPLAYNAME, originalDisplayName);
			selfMeUpdateLocal.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_CONTACTLOOKUP, oldContactLookupKey);
			selfMeUpdateLocal.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_IMAGE_PATH, contactUpdateImageFileFullPath);
	
			// The profile id is copied from the server's contact, as in the addedPublic branch, so
			// both kinds of row carry the same key set apart from the lookup key.
			selfMeUpdateLocal.SetUpdatesHashValue(SelfMeContactUpdate.UPDATE_PROFILEID, sourceSelfMeContact.profileId);
		}
	
		return selfMeUpdateLocal;
	}
	/* End of SelfMeContactUpdate */
	
	
	/**********************************************************************
	 ************************SelfMeContact***********************************
	 *********************************************************************/	
	public void AddSelfMeContact(SelfMeContact model) {
		logger.debug("AddSelfMeContact(.) Invoked");
		try {
			// Inserts a contact row; SetSelfMeContact calls this when no row exists for the
			// SelfMeID.
			getHelper().GetSelfMeContactDao().create(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}
	
	public SelfMeContact GetSelfMeContactWithId(int Id) {
		logger.debug("GetSelfMeContactWithId(.) Invoked");
		SelfMeContact model = null;
		try {
			// Null when the id is absent or the query fails.
			model = getHelper().GetSelfMeContactDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	public void DeleteSelfMeContact(SelfMeContact model) {
		logger.debug("DeleteSelfMeContact(.) Invoked");
		try {
			// Deletes by the model's id field; ClearAllSelfMeContacts calls this once per row.
			getHelper().GetSelfMeContactDao().delete(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}
	
	public void UpdateSelfMeContact(SelfMeContact model) {
		logger.debug("UpdateSelfMeContact(.) Invoked");
		try {
			// Logs the number of rows written.
			int update = getHelper().GetSelfMeContactDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public List<SelfMeContact> GetSelfMeContactList() {
		logger.debug("GetSelfMeContactList() Invoked");
		List<SelfMeContact> resultList = null;
		try
		{
			// Returns null when the query fails.
			resultList = getHelper().GetSelfMeContactDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}

	/**
	 * Keyed by SelfMeID, which matches the userNumber that the unfollow and likes checks pass to
	 * GetSelfMeContact; duplicate ids keep the row read last.
	 */
	public HashMap<String, SelfMeContact> GetSelfMeContactHash()
	{
		logger.debug("GetSelfMeContactHash()");
		HashMap<String, SelfMeContact> hash = new HashMap<String, SelfMeContact>();
		List<SelfMeContact> resultList = null;

		resultList = GetSelfMeContactList();
		if (resultList != null) {
			for (SelfMeContact item: resultList) {
				hash.put(item.SelfMeID, item);
			}
		}
		return hash;
	}
	
	/**
	 * Keyed by ContactData.profileId; every row needs ContactData set, and contacts sharing a
	 * profile id collapse to the last one read.
	 */
	public HashMap<String, SelfMeContact> GetSelfMeContactProfileIdHash()
	{
		logger.debug("GetSelfMeContactProfileIdHash()");
		HashMap<String, SelfMeContact> hash 								= new HashMap<String, SelfMeContact>();
		List<SelfMeContact> resultList 										= null;

		resultList 															= GetSelfMeContactList();
		if (resultList != null) 
		{
			for (SelfMeContact item : resultList) 
			{
				hash.put(item.ContactData.profileId, item);
			}
		}
		return hash;
	}


	/**
	 * Inserts or overwrites the row for aSelfMeID; after it runs, IsLocalContactLikesUpToDate
	 * returns true for a server contact with the same three like counts.
	 */
	public void SetSelfMeContact(String aSelfMeID, ContactObject aContactData, int aLikesType1, int aLikesType2, int aLikesType3)
	{
		logger.debug("SetSelfMeContact(.....) Invoked");
		// The lock is held only during the read inside GetSelfMeContact; the insert or update
		// below runs without it.
		SelfMeContact selfMeContact = GetSelfMeContact(aSelfMeID);
		
		if (selfMeContact == null)
		{
			AddSelfMeContact(new SelfMeContact(aSelfMeID, aContactData, aLikesType1, aLikesType2, aLikesType3));
			
		}
		else
		{
			selfMeContact.ContactData = aContactData;
			selfMeContact.LikesType1 = aLikesType1;
			selfMeContact.LikesType2 = aLikesType2;
			selfMeContact.LikesType3 = aLikesType3;
			
			UpdateSelfMeContact(selfMeContact);
		}
		
	}
	
	/**
	 * Reads the whole SelfMeContact table under lockSelfMeContact for a single lookup; returns
	 * null when the id is absent or any exception occurs.
	 */
	public SelfMeContact GetSelfMeContact(String aSelfMeID)
	{
		logger.debug("GetSelfMeContact(.) Invoked - before lock");
		SelfMeContact selfMeContact = null;
		lockSelfMeContact.lock();
		
		try
		{
			logger.debug("GetContactUpdateTimes(.) - inside lock");
			HashMap<String, SelfMeContact> selfMeContactHash =  GetSelfMeContactHash();
			
			SelfMeContact selfMeContactFound =  selfMeContactHash.get(aSelfMeID);
			
			if (selfMeContactFound != null)
			{
				selfMeContact = selfMeContactFound;
			}
			
		}
		catch (Exception e) 
		{
			Helper.Error(logger, String.format("EXCEPTION: when trying to query for SelfMeContact with selfMeID=%s", aSelfMeID), e);
		}
		finally
		{
			lockSelfMeContact.unlock();
			logger.debug("GetContactUpdateTimes(.) - after unlock");
		}
		
		return selfMeContact;
	}
	
	public void ClearAllSelfMeContacts()
	{
		logger.debug("ClearAllSelfMeContacts() - before lock");
		// Deletes every contact row one at a time under lockSelfMeContact; a failed delete is
		// logged inside DeleteSelfMeContact and the loop continues.
		lockSelfMeContact.lock();
		
		try
		{
			logger.debug("ClearAllSelfMeContacts() - inside lock");
			
			List<SelfMeContact> resultList = GetSelfMeContactList();
			if (resultList != null)
			{
				for (SelfMeContact item : resultList)
				{
					DeleteSelfMeContact(item);
				}
			}
		}
		finally
		{
			lockSelfMeContact.unlock();
			logger.debug("ClearAllSelfMeContacts() - after unlock");
		}
	}
	
	
	
	
	
	
	/**********************************************************************
	 ************************SelfMeSendObject***************************************
	 *********************************************************************/
	
	public void AddSelfMeSendObject(SelfMeSendObject model) {
		logger.debug("AddSelfMeSendObject(.) Invoked");
		try {
			// Inserts a send-object row; SQL failures are logged only.
			getHelper().GetSelfMeSendObjectDao().create(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public SelfMeSendObject GetSelfMeSendObjectWithId(int Id) {
		logger.debug("GetSelfMeSendObjectWithId(.) Invoked");
		SelfMeSendObject model = null;
		try {
			// Null when the id is absent or the query fails.
			model = getHelper().GetSelfMeSendObjectDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	public void DeleteSelfMeSendObject(SelfMeSendObject model) {
		logger.debug("DeleteSelfMeSendObject(.) Invoked");
		try {
			// Deletes by the model's id field.
			getHelper().GetSelfMeSendObjectDao().delete(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public void UpdateSelfMeSendObject(SelfMeSendObject model) {
		logger.debug("UpdateSelfMeSendObject(.) Invoked");
		try {
			// Logs the number of rows written.
			int update = getHelper().GetSelfMeSendObjectDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public List<SelfMeSendObject> GetSelfMeSendObjectList() {
		logger.debug("GetSelfMeSendObjectList() Invoked");
		List<SelfMeSendObject> resultList = null;
		try
		{
			// Returns null when the query fails.
			resultList = getHelper().GetSelfMeSendObjectDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}

	public List<SelfMeSendObject> GetSelfMeSendObjectListByPositionDesc() {
		logger.debug("GetSelfMeSendObjectListByPositionDesc() Invoked");
		List<SelfMeSendObject> resultList = null;
		try 
		{
			QueryBuilder<SelfMeSendObject, Integer> queryBuilder = getHelper().GetSelfMeSendObjectDao().queryBuilder();
	
			// Highest Position first, since false means descending.
			queryBuilder.orderBy("Position", false);
			resultList 															= queryBuilder.query();
		} 
		catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	
		return resultList;
	}

	public List<SelfMeSendObject> GetSelfMeSendObjectListByNumOfUsesDesc() {
		logger.debug("GetSelfMeSendObjectListByNumOfUsesDesc() Invoked");
		List<SelfMeSendObject> resultList = null;
		try 
		{
			QueryBuilder<SelfMeSendObject, Integer> queryBuilder = getHelper().GetSelfMeSendObjectDao().queryBuilder();
	
			// Most used first, by descending NumberOfUses.
			queryBuilder.orderBy("NumberOfUses", false);
			resultList 															= queryBuilder.query();
		} 
		catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	
		return resultList;
	}

	/**
	 * Keyed by ActivityName; duplicate names keep the row read last.
	 */
	public HashMap<String, SelfMeSendObject> GetSelfMeSendObjectHash()
	{
		logger.debug("GetSelfMeSendObjectHash()");
		HashMap<String, SelfMeSendObject> hash = new HashMap<String, SelfMeSendObject>();
		List<SelfMeSendObject> resultList = null;

		resultList = GetSelfMeSendObjectList();
		if (resultList != null) {
			for (SelfMeSendObject item: resultList) {
				hash.put(item.ActivityName, item);
			}
		}
		return hash;
	}

	/**
	 * The argument is matched against ActivityName keys; returns null when no row matches or any
	 * exception occurs.
	 */
	public SelfMeSendObject GetSelfMeSendObject(String aPackageName)
	{
		logger.debug("GetSelfMeSendObject(.) Invoked - before lock");
		SelfMeSendObject selfMeSendObject = null;
		lockSelfMeSendObject.lock();

		try
		{
			logger.debug("GetContactUpdateTimes(.) - inside lock");
			HashMap<String, SelfMeSendObject> selfMeSendObjectHash =  GetSelfMeSendObjectHash();

			SelfMeSendObject selfMeSendObjectFound =  selfMeSendObjectHash.get(aPackageName);

			if (selfMeSendObjectFound != null)
			{
				selfMeSendObject = selfMeSendObjectFound;
			}

		}
		catch (Exception e)
		{
			Helper.Error(logger, String.format("EXCEPTION: when trying to query for SelfMeSendObject with packageName=%s", aPackageName), e);
		}
		finally
		{
			lockSelfMeSendObject.unlock();
			logger.debug("GetContactUpdateTimes(.) - after unlock");
		}

		return selfMeSendObject;
	}
	
	/* End of SelfMeSendObject */








	/**********************************************************************
	 ************************GlobalContactUpdateTime***********************************
	 *********************************************************************/

	public void AddGlobalContactUpdateTime(GlobalContactUpdateTime model) {
		logger.debug("AddGlobalContactUpdateTime(.) Invoked");
		try {
			// Inserts a global update-time row; SQL failures are logged only.
			getHelper().GetGlobalContactUpdateTimeDao().create(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public GlobalContactUpdateTime GetGlobalContactUpdateTimeWithId(int Id) {
		logger.debug("GetGlobalContactUpdateTimeWithId(.) Invoked");
		GlobalContactUpdateTime model = null;
		try {
			// Null when the id is absent or the query fails.
			model = getHelper().GetGlobalContactUpdateTimeDao().queryForId(Id);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return model;
	}

	public void DeleteGlobalContactUpdateTime(GlobalContactUpdateTime model) {
		logger.debug("DeleteGlobalContactUpdateTime(.) Invoked");
		try {
			// Deletes by the model's id field; GetGlobalContactUpdateTimeHash uses this to drop
			// rows without a SelfMeID.
			getHelper().GetGlobalContactUpdateTimeDao().delete(model);
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	public void UpdateGlobalContactUpdateTime(GlobalContactUpdateTime model) {
		logger.debug("UpdateGlobalContactUpdateTime(.) Invoked");
		try {
			// Logs the number of rows written.
			int update = getHelper().GetGlobalContactUpdateTimeDao().update(model);
			logger.debug(String.format("%d rows were updated", update));
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
	}

	/**
	 * Returns the stored row for aSelfMeID, or a new unsaved object with time 0; building the
	 * index can also delete rows whose SelfMeID is empty.
	 */
	public GlobalContactUpdateTime GetGlobalContactUpdateTime(String aSelfMeID)
	{
		logger.debug("GetGlobalContactUpdateTime(.) Invoked - before lock");
		GlobalContactUpdateTime globalContactUpdateTime = new GlobalContactUpdateTime(aSelfMeID, 0L);
		lockGlobalContactUpdateTime.lock();

		try
		{
			logger.debug("GetCoGetGlobalContactUpdateTimentactUpdateTimes(.) - inside lock");

			GlobalContactUpdateTime globalContactUpdateTimeFound =  (GetGlobalContactUpdateTimeHash()).get(aSelfMeID);

			if (globalContactUpdateTimeFound != null)
			{
				globalContactUpdateTime = globalContactUpdateTimeFound;
			}

		}
		finally
		{
			lockGlobalContactUpdateTime.unlock();
			logger.debug("GetGlobalContactUpdateTime(.) - after unlock");
		}

		return globalContactUpdateTime;
	}



	public List<GlobalContactUpdateTime> GetGlobalContactUpdateTimeList() {
		logger.debug("GetGlobalContactUpdateTimeList() Invoked");
		List<GlobalContactUpdateTime> resultList = null;
		try
		{
			// Returns null when the query fails.
			resultList = getHelper().GetGlobalContactUpdateTimeDao().queryForAll();
		} catch (SQLException e) {
			Helper.Error(logger, "SQLException", e);
		}
		return resultList;
	}



	/**
	 * Reading also writes: rows with a null or empty SelfMeID are deleted from the table while the
	 * index is built, so they never appear as keys.
	 */
	public HashMap<String, GlobalContactUpdateTime> GetGlobalContactUpdateTimeHash()
	{
		logger.debug("GetGlobalContactUpdateTimeHash()");
		HashMap<String, GlobalContactUpdateTime> hash = new HashMap<String, GlobalContactUpdateTime>();
		List<GlobalContactUpdateTime> resultList = null;

		resultList = GetGlobalContactUpdateTimeList();
		if (resultList != null) {
			for (GlobalContactUpdateTime item: resultList) {
				// Checks null before isEmpty, so a null id is deleted rather than throwing.
				if (item.SelfMeID == null || item.SelfMeID.isEmpty() == true) {
					Helper.Error(logger,"times.SelfMeID is empty! Removing from DB");
					DeleteGlobalContactUpdateTime(item);
				} else {
					hash.put(item.SelfMeID, item);
				}
			}
		}
		return hash;
	}

	/* End of GlobalContactUpdateTime*/







}
