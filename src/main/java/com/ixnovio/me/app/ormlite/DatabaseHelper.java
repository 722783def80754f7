/*
 * Opens the SQLite database SelfMeDB.sqlite through ORMLite, building tables when the database is
 * first created and stepping older schemas forward on upgrade. The constructor hands ORMLite the
 * pregenerated table config, so DAOs are built from that file. Each Get...Dao method fetches one
 * DAO through getDao on its first call and keeps it in a field of this helper, so callers of one
 * helper instance share one DAO per entity. Schema failures in onCreate and onUpgrade are logged
 * and rethrown as RuntimeException, while DAO lookup failures are only logged.
 */
package com.ixnovio.me.app.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
    private static final Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);
	private static final String DATABASE_NAME = "SelfMeDB.sqlite";
	/**
	 * If the database on the device has a lower stored version, Android calls onUpgrade with that
	 * stored number; the highest case there, 7, is the step into this version 8.
	 */
	private static final int DATABASE_VERSION = 8;

	public DatabaseHelper(Context context)
	{
		// R.raw.ormlite_config is the file DatabaseConfigUtil writes, and ORMLite takes table
		// layouts from it rather than reading the annotations, so it must be regenerated when
		// entity fields change.
		super(context, DATABASE_NAME, null, DATABASE_VERSION,R.raw.ormlite_config);
	}
	
	/**
	 * Each DAO field starts null and is filled by its getter on first use.
	 */
	private Dao<SelfMeContactAction,Integer> mSelfMeContactActionDao = null;
	private Dao<SelfMeContactUpdateTimes,Integer> mSelfMeContactUpdateTimesDao = null;
	private Dao<OldContactData,Integer> mOldContactDataDao = null;
    private Dao<SelfMeSearchNumber,Integer> mSelfMeSearchNumberDao = null;    	
    private Dao<SelfMeContactContainer,Integer> mSelfMeContactContainerDao = null;
    private Dao<SelfMeContactUpdate,Integer> mSelfMeContactUpdateDao = null;
    private Dao<SelfMeContactLikeTypes,Integer> mSelfMeContactLikeTypesDao = null;
    private Dao<SelfMeSendObject,Integer> mSelfMeSendObjectDao = null;
    private Dao<SelfMeContact,Integer> mSelfMeContactDao = null;
    private Dao<GlobalContactUpdateTime,Integer> mGlobalContactUpdateTimeDao = null;
	
	/**
	 * Called when the database is first created; if any createTable throws, the tables after it
	 * are not created, and the exception is logged and rethrown so opening the database fails.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
		    TableUtils.createTable(connectionSource, SelfMeContactAction.class);
		    TableUtils.createTable(connectionSource, SelfMeContactUpdateTimes.class);
		    TableUtils.createTable(connectionSource, OldContactData.class);                               
		    TableUtils.createTable(connectionSource, SelfMeSearchNumber.class); 				 
		    TableUtils.createTable(connectionSource, SelfMeContactContainer.class);  
		    TableUtils.createTable(connectionSource, SelfMeContactUpdate.class);
		    TableUtils.createTable(connectionSource, SelfMeSendObject.class);
		    TableUtils.createTable(connectionSource, SelfMeContactLikeTypes.class);
		    TableUtils.createTable(connectionSource, SelfMeContact.class);
		    TableUtils.createTable(connectionSource, GlobalContactUpdateTime.class);
		    
		} catch (Exception e)
		{
			Helper.Error(logger, "EXCEPTION: Can't create database", e);
			throw new RuntimeException(e);
		}

	}
	/**
	 * The cases fall through, so every step from oldVersion on runs in order.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		try
		{
		    List<String> allSql = new ArrayList<String>(); 
		    // Only oldVersion picks the entry point; newVersion is not read. Example: a stored
		    // version of 5 runs cases 5, 6 and 7, which drop SelfMeSendIntentObject and
		    // SelfMeContactLikeTypes, create SelfMeSendObject, SelfMeContact and
		    // GlobalContactUpdateTime, then stop at the break. A stored version outside 1 to 7
		    // reaches default and changes nothing.
		    switch(oldVersion)
		    {
		    case 1:
			    // With createTableIfNotExists, a step meets a table that already exists without
			    // throwing.
			    TableUtils.createTableIfNotExists(connectionSource, SelfMeContactContainer.class);
			    TableUtils.createTableIfNotExists(connectionSource, SelfMeContactUpdate.class);
		    case 2:
			    TableUtils.createTableIfNotExists(connectionSource, SelfMeContactLikes.class);
		    case 3:
			    TableUtils.createTableIfNotExists(connectionSource, SelfMeSendIntentObject.class);
		    case 4:
			    // The true argument tells ORMLite to ignore drop errors, so a table that is
			    // already absent does not stop the upgrade.
			    TableUtils.dropTable(connectionSource, SelfMeContactLikes.class, true);
			    TableUtils.createTableIfNotExists(connectionSource, SelfMeContactLikeTypes.class);
		    case 5:
			    TableUtils.dropTable(connectionSource, SelfMeSendIntentObject.class, true);
			    TableUtils.createTableIfNotExists(connectionSource, SelfMeSendObject.class);
		    case 6:
			    TableUtils.dropTable(connectionSource, SelfMeContactLikeTypes.class, true);
			    TableUtils.createTableIfNotExists(connectionSource, SelfMeContact.class);
		    case 7:
			    TableUtils.createTableIfNotExists(connectionSource, GlobalContactUpdateTime.class);
			    break;
		    default:
			    break;
		    }
		    
		    for (String sql : allSql) { db.execSQL(sql); }
		} catch (Exception e)
		{
			// The exception is logged, then rethrown, so opening the database fails instead of
			// going on with the schema as it stands.
			Helper.Error(logger, "EXCEPTION: During onUpgrade", e);
			throw new RuntimeException(e);
		}
	}
	
	///SelfMeContactAction
    public Dao<SelfMeContactAction,Integer> GetSelfMeContactActionDao()
    {
        // On the first call this builds the DAO through getDao. If that throws SQLException, the
        // error is only logged, the field stays null and null is returned, and the next call tries
        // again.
        if(mSelfMeContactActionDao == null)
        {
            try
            {
                mSelfMeContactActionDao = getDao(SelfMeContactAction.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeContactActionDao", e);
            }
        }
        return mSelfMeContactActionDao;
    }
    ///SelfMeContactUpdateTimes
    public Dao<SelfMeContactUpdateTimes,Integer> GetSelfMeContactUpdateTimesDao()
    {
        // Same pattern: the DAO is kept after the first successful getDao, and null is returned
        // while getDao keeps failing.
        if(mSelfMeContactUpdateTimesDao == null)
        {
            try
            {
                mSelfMeContactUpdateTimesDao = getDao(SelfMeContactUpdateTimes.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeContactUpdateTimesDao", e);
            }
        }
        return mSelfMeContactUpdateTimesDao;
    }
    ///OldContactData
    public Dao<OldContactData,Integer> GetOldContactDataDao()
    {
        if(mOldContactDataDao == null)
        {
            try
            {
                mOldContactDataDao = getDao(OldContactData.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetOldContactDataDao", e);
            }
        }
        return mOldContactDataDao;
    }
    ///SelfMeSearchNumber
   
    public Dao<SelfMeSearchNumber,Integer> GetSelfMeSearchNumberDao()
    {
        if(mSelfMeSearchNumberDao == null)
        {
            try
            {
                mSelfMeSearchNumberDao = getDao(SelfMeSearchNumber.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeSearchNumberDao", e);
            }
        }
        return mSelfMeSearchNumberDao;
    }
    
    ///SelfMeContactContainer
    
    public Dao<SelfMeContactContainer,Integer> GetSelfMeContactContainerDao()
    {
        // The SelfMeContactContainer table exists through onCreate or through upgrade step 1.
        if(mSelfMeContactContainerDao == null)
        {
            try
            {
                mSelfMeContactContainerDao = getDao(SelfMeContactContainer.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeContactContainerDao", e);
            }
        }
        return mSelfMeContactContainerDao;
    }
    ///SelfMeContactUpdate
    
    public Dao<SelfMeContactUpdate,Integer> GetSelfMeContactUpdateDao()
    {
        if(mSelfMeContactUpdateDao == null)
        {
            try
            {
                mSelfMeContactUpdateDao = getDao(SelfMeContactUpdate.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeContactUpdateDao", e);
            }
        }
        return mSelfMeContactUpdateDao;
    }
    
    ///SelfMeContactLikeTypes
    
    public Dao<SelfMeContactLikeTypes,Integer> GetSelfMeContactLikeTypesDao()
    {
        // Callers must check for null here as in the other getters.
        if(mSelfMeContactLikeTypesDao == null)
        {
            try
            {
                mSelfMeContactLikeTypesDao = getDao(SelfMeContactLikeTypes.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeContactLikeTypesDao", e);
            }
        }
        return mSelfMeContactLikeTypesDao;
    } 
 	///SelfMeSendObject
    
    public Dao<SelfMeSendObject,Integer> GetSelfMeSendObjectDao()
    {
        if(mSelfMeSendObjectDao == null)
        {
            try
            {
                mSelfMeSendObjectDao = getDao(SelfMeSendObject.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeSendObjectDao", e);
            }
        }
        return mSelfMeSendObjectDao;
    }    
    //SelfMeContact
    public Dao<SelfMeContact,Integer> GetSelfMeContactDao()
    {
        // Serves the table that onCreate creates directly and that onUpgrade creates in step 6.
        if(mSelfMeContactDao == null)
        {
            try
            {
                mSelfMeContactDao = getDao(SelfMeContact.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetSelfMeContactDao", e);
            }
        }
        return mSelfMeContactDao;
    }      
    //GlobalContactUpdateTime
    
	public Dao<GlobalContactUpdateTime,Integer> GetGlobalContactUpdateTimeDao()
    {
        // The table comes from onCreate or from upgrade step 7; null is returned if getDao fails.
        if(mGlobalContactUpdateTimeDao == null)
        {
            try
            {
                mGlobalContactUpdateTimeDao = getDao(GlobalContactUpdateTime.class);
            } catch (SQLException e)
            {
                Helper.Error(logger,"EXCEPTION: in GetGlobalContactUpdateTimeDao", e);
            }
        }
        return mGlobalContactUpdateTimeDao;
    }        
}
