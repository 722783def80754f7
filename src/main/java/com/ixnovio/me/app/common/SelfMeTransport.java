/*
 * Wraps the app's REST API actions as static calls, each building a list of query parameters and
 * sending it to one server endpoint under the root URL. Most public calls take the class-wide lock
 * and pass their list to DoHTTPGetResponse, DoHTTPGetFile or DoHTTPPost. These helpers append the
 * URL-encoded parameters, wait up to about five seconds for a network, and send with 60-second
 * timeouts under Helper.lockHTTPRequest. They log a Google Analytics event and turn non-200
 * replies into exceptions. Gson parses JSON replies into ResponseObject, and a reply's error field
 * also updates the stored profile state. Some callers post-process the reply: they merge local
 * names, store like counts and refresh widgets, or write image bytes to a file.
 */
package com.ixnovio.me.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfMeTransport 
{
  private static final Logger  logger         = LoggerFactory.getLogger(SelfMeTransport.class);							// Get a SLF4J Logger instance
	public static long           serverTimeDelta = 0;
	
	/**
	 * Serializes most public API calls in this class, one at a time. Callers hold it while the
	 * helpers take Helper.lockHTTPRequest, so within this class the two locks are acquired in that
	 * order. Being reentrant, a thread that already holds it can call another locking method
	 * without deadlocking.
	 */
	private static ReentrantLock lock            = new ReentrantLock();
	
	/**
	 * Read once at class load from the system property selfme.server.root, with a built-in root as
	 * the fallback. Every request URL is this root followed by "/rest/SMClientAPI?" and the query
	 * string. It is package-private and not final, so code in the same package can reassign it
	 * before requests are made.
	 */
	static String mServerRootURL = System.getProperty("selfme.server.root", "https://rest.app-server.example");

	/////////////////////////////////////////////////////////////////////////////
	// IsConnected
	/////////////////////////////////////////////////////////////////////////////
    public static boolean IsConnected(Context context) 
    {
    	logger.debug("IsConnected(.) Invoked");
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. Only the CONNECTED
        // state counts, so a network that is still CONNECTING reports false.
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED)  
             return true;
        return false;
    }

	/////////////////////////////////////////////////////////////////////////////
	// CreateProfile
	/////////////////////////////////////////////////////////////////////////////
	public static ResponseObject CreateProfile(Context context, Tracker mTracker, String username, SharedPreferences preferences) throws Exception
	{		
		logger.debug( "CreateProfile(..) Invoked - before lock" );
		// The lock is taken before the try, so the finally block only ever releases a lock this
		// thread actually acquired. The same pattern recurs in every locking method below.
		lock.lock();
		try
		{
			logger.debug( "CreateProfile(..) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			// Of the calls in this class, only this one sends the platform parameter.
			parms.add( new BasicNameValuePair("action_type", "create_profile") );
			parms.add( new BasicNameValuePair("user_name", username) );
			parms.add( new BasicNameValuePair("platform", "Android") );
			
			// Passing the preferences lets an error field in the reply update the stored profile
			// state.
			return DoHTTPGetResponse(context, mTracker, parms, preferences);
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside CreateProfile(..)", e );
			// The exception is logged and rethrown unchanged, so the caller still sees the
			// failure, and the finally block still releases the lock.
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "CreateProfile(..) - after unlock" );
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// StartVoiceVerification
	/////////////////////////////////////////////////////////////////////////////
	public static ResponseObject StartVoiceVerification(Context context, Tracker mTracker, String userName, SharedPreferences preferences) throws Exception
	{
		logger.debug( "StartVoiceVerification(...) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "StartVoiceVerification(...) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "start_voice_verification") );
			// Like CreateProfile and VerifySMSCode, this request carries only the user name and no
			// password.
			parms.add( new BasicNameValuePair("user_name", userName) );
		
			return DoHTTPGetResponse(context, mTracker, parms, preferences);
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside StartVoiceVerification(...)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "StartVoiceVerification(...) - after unlock" );
		}
	} 

	/////////////////////////////////////////////////////////////////////////////
	// SendLikeType
	/////////////////////////////////////////////////////////////////////////////
	public static ResponseObject SendLikeType(Context context, Tracker mTracker, String userName, String password, String contactUserName, SelfMeContactUpdate.UpdateTypeEnum updateTypeEnum, SharedPreferences preferences) throws Exception 
	{
		logger.debug( "SendLikeType(.....) Invoked" );
		// Converts the enum to its constant name with name() and delegates to the String overload.
		// This overload takes no lock itself; the lock is taken once inside the delegate.
		return SelfMeTransport.SendLikeType(context, mTracker, userName, password, contactUserName, updateTypeEnum.name(), preferences);
	}

	/////////////////////////////////////////////////////////////////////////////
	// GetPublicList
	/////////////////////////////////////////////////////////////////////////////
	public static ArrayList<ContactObject> GetPublicList(Context context, Tracker mTracker, String userName, String password, SharedPreferences preferences) throws Exception
	{
		logger.debug( "GetPublicList(.....) Invoked - before lock" );
		lock.lock();
		// Declared outside the try so the reply can be read after the finally block has released
		// the lock.
		ResponseObject fmResponse;
		try
		{
			logger.debug( "GetPublicList(.....) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "get_public_list") );
			parms.add( new BasicNameValuePair("user_name", userName) );
			parms.add( new BasicNameValuePair("password", password) );
					
			fmResponse = DoHTTPGetResponse(context, mTracker, parms, preferences);
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside GetPublicList(.....)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "GetPublicList(.....) - after unlock" );
		}
		// Returns only the globals field of the reply. It is null if the reply's JSON had no such
		// field, because Gson leaves missing fields unset.
		return fmResponse.globals;
	}	

	/////////////////////////////////////////////////////////////////////////////
	// GetFollowersList
	/////////////////////////////////////////////////////////////////////////////
	public static ArrayList<ContactObject> GetFollowersList(Context context, Tracker mTracker, String userName, String password, SharedPreferences preferences) throws Exception
	{
		logger.debug( "GetFollowersList(.....) Invoked - before lock" );
		lock.lock();
		ResponseObject fmResponse;
		try
		{
			logger.debug( "GetFollowersList(.....) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "get_followers_list") );
			parms.add( new BasicNameValuePair("user_name", userName) );
			parms.add( new BasicNameValuePair("password", password) );
					
			fmResponse = DoHTTPGetResponse(context, mTracker, parms, preferences);
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside GetPublicList(.....)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "GetFollowersList(.....) - after unlock" );
		}
		// Runs after the lock is released. The database manager must be initialised before
		// getInstance is called.
		DatabaseManager.init(context);
		// Local contacts are looked up by server profile id, matching the profileId of each
		// returned contact.
		HashMap<String, SelfMeContact> selfMeContactHash = DatabaseManager.getInstance().GetSelfMeContactProfileIdHash();
		if (fmResponse.followersList != null)
		{
			for (ContactObject contactObj : fmResponse.followersList)
			{
				SelfMeContact selfMeContact = selfMeContactHash.get(contactObj.profileId);
				// A local display name replaces the server's name only when it is non-null and
				// non-empty. For example, with server name A and an empty local name, the contact
				// keeps A.
				if ((selfMeContact != null) && (selfMeContact.ContactData.displayName != null) && (!selfMeContact.ContactData.displayName.isEmpty()))
					contactObj.displayName = selfMeContact.ContactData.displayName;
			}
		}
		return fmResponse.followersList;
	}		

	
	/////////////////////////////////////////////////////////////////////////////
	// BlockContact
	/////////////////////////////////////////////////////////////////////////////
	public static void BlockContact(Context context, Tracker mTracker, String userName, String password, String contactProfileId, SharedPreferences preferences) throws Exception
	{
		logger.debug( "BlockContact(.....) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "BlockContact(.....) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "block_follower_contact") );
			parms.add( new BasicNameValuePair("user_name", userName) );
			parms.add( new BasicNameValuePair("password", password) );
			// Block and unblock identify the contact by the key contact_profileid, whereas the
			// like and download calls use contact_id.
			parms.add( new BasicNameValuePair("contact_profileid", contactProfileId) );
			
			// The parsed reply is discarded. A failure reaches the caller only as an exception,
			// for example one raised by DoHTTPGet for a non-200 status with a body.
			DoHTTPGetResponse(context, mTracker, parms, preferences);
			return;
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside BlockContact(.....)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "BlockContact(.....) - after unlock" );
		}
	}		
	
	/////////////////////////////////////////////////////////////////////////////
	// UnblockContact
	/////////////////////////////////////////////////////////////////////////////
	public static void UnblockContact(Context context, Tracker mTracker, String userName, String password, String contactProfileId, SharedPreferences preferences) throws Exception
	{
		logger.debug( "UnblockContact(.....) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "UnblockContact(.....) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "unblock_follower_contact") );
			parms.add( new BasicNameValuePair("user_name", userName) );
			parms.add( new BasicNameValuePair("password", password) );
			parms.add( new BasicNameValuePair("contact_profileid", contactProfileId) );

			// Mirrors BlockContact except for the action type. The reply is discarded in the same
			// way.
			DoHTTPGetResponse(context, mTracker, parms, preferences);
			return;
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside UnblockContact(.....)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "UnblockContact(.....) - after unlock" );
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// SendLikeType
	/////////////////////////////////////////////////////////////////////////////
	public static ResponseObject SendLikeType(Context context, Tracker mTracker, String userName, String password, String contactId, String likeType, SharedPreferences preferences) throws Exception
	{
		logger.debug( "SendLikeType(.......) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "SendLikeType(.......) - inside lock" );
			
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			// Create the query
			parms.add( new BasicNameValuePair("action_type", "like_type") );
			parms.add( new BasicNameValuePair("user_name", userName) );
			parms.add( new BasicNameValuePair("password", password) );
			parms.add( new BasicNameValuePair("contact_id", contactId) );
			// The like type is sent as plain text. For the enum overload, this is the enum
			// constant's name.
			parms.add( new BasicNameValuePair("like_type", likeType) );
		
			return DoHTTPGetResponse(context, mTracker, parms, preferences);
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside SendLikeType(.......)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "SendLikeType(.......) - after unlock" );
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// GetFollowMeLink
	/////////////////////////////////////////////////////////////////////////////
	public static ResponseObject GetFollowMeLink(Context context, Tracker mTracker, String userName, String password, String followedDisplayName, Boolean isIncludeNumber, Boolean isGlobal, SharedPreferences preferences) throws Exception
	{
		logger.debug( "GetFollowMeLink(.......) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "GetFollowMeLink(.......) - inside lock" );
			
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			// Create the query
			parms.add( new BasicNameValuePair("action_type", "get_followme_link") );
			parms.add( new BasicNameValuePair("user_name", userName) );
			parms.add( new BasicNameValuePair("password", password) );
			parms.add( new BasicNameValuePair("displayname", followedDisplayName) );
			// Boolean.toString yields "true" or "false". Both flags must be non-null, or this line
			// throws before any request is made.
			parms.add( new BasicNameValuePair("isnumber", isIncludeNumber.toString()) );
			parms.add( new BasicNameValuePair("isglobal", isGlobal.toString()) );

			return DoHTTPGetResponse(context, mTracker, parms, preferences);
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside GetFollowMeLink(.......)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "GetFollowMeLink(.......) - after unlock" );
		}
	}	
	
	/////////////////////////////////////////////////////////////////////////////
	// VerifySMSCode
	/////////////////////////////////////////////////////////////////////////////
	public static ResponseObject VerifySMSCode(Context context, Tracker mTracker, String username, String smsCode, SharedPreferences preferences) throws Exception
	{
		logger.debug( "VerifySMSCode(...) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "VerifySMSCode(....) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "perform_sms_verification") );
			parms.add( new BasicNameValuePair("user_name", username) );
			parms.add( new BasicNameValuePair("sms_code", smsCode) );

			return DoHTTPGetResponse(context, mTracker, parms, preferences);
		}
		catch (Exception e)
		{
			Helper.Error( logger, "EXCEPTION: inside VerifySMSCode(....)", e );
			throw e;
		}
		finally
		{
			lock.unlock();
			logger.debug( "VerifySMSCode(....) - after unlock" );
		}
	}	

	/////////////////////////////////////////////////////////////////////////////
	// SendSyncRequest
	/////////////////////////////////////////////////////////////////////////////
	public static ResponseObject SendSyncRequest(Context context, Tracker mTracker, SharedPreferences sharedPreferences, String username, String password, RequestObject requestObject) throws Exception
	{
		logger.debug( "SendSyncRequest(.....) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "SendSyncRequest(.....) - inside lock" );
			
			// Sync uses POST rather than GET, so the request object can travel as a JSON body
			// while the credentials stay in the query string.
			String predata = String.format("%s/rest/SMClientAPI?", mServerRootURL);

			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "request") );
			parms.add( new BasicNameValuePair("user_name", username) );
			parms.add( new BasicNameValuePair("password", password) );

			ResponseObject response = null;
			if (requestObject != null)
			{
				Gson gson = new Gson();
				// Serialized with Gson and encoded with the platform default charset, which is
				// UTF-8 on Android.
				byte[] jsonData = gson.toJson(requestObject).getBytes();
				// "Request" becomes the FileName header, and "json" yields the Content-Type
				// application/x-selfme-data_json in DoHTTPPost.
				response = DoHTTPPost(context, mTracker, predata, parms, "Request", jsonData, "json", sharedPreferences);
			}
			else
				response = DoHTTPPost(context, mTracker, predata, parms, "Request", null, "json", sharedPreferences);
			
			// The reply is null when the server answered with an empty body, and then no local
			// state is touched.
			if (response != null)
			{
				// Check for updates at the response
				if (response.updates != null)
				{
					DatabaseManager.init(context);
					// Contact updates from the reply are written to the local database before the
					// like counts are checked.
					DatabaseManager.getInstance().UpdateSelfMeContactUpdates(context, mTracker, response.updates);
				}

				// Check for notifications at the response
				int likesType1 = Helper.GetLikesType1(sharedPreferences);
				int likesType2 = Helper.GetLikesType2(sharedPreferences);
				int likesType3 = Helper.GetLikesType3(sharedPreferences);
				// Stored values are compared first, so the values are rewritten and the widgets
				// refreshed only when at least one of the three counts has changed.
				if ((response.likesType1 != likesType1) || (response.likesType2 != likesType2) || (response.likesType3 != likesType3))
				{
					Helper.SetLikesType1(sharedPreferences.edit(), response.likesType1);
					Helper.SetLikesType2(sharedPreferences.edit(), response.likesType2);
					Helper.SetLikesType3(sharedPreferences.edit(), response.likesType3);
					
					// Notify the widgets that the data was modified
					Helper.UpdateWidget(context);
				}

				// Unlike the like counts, the follower number is stored on every non-null reply,
				// whether or not it changed.
				Helper.SetNumberOfAppearances(sharedPreferences.edit(), response.numberFollowers);
			}
			return response;
		} 
	    finally
	    {
			lock.unlock();
			logger.debug( "SendSyncRequest(.....) - after unlock" );
	    }
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// UploadFile (upload_file)
	/////////////////////////////////////////////////////////////////////////////
	public static void UploadFile(Context context, Tracker mTracker, String username, String password, File fileToUpload, String fileName, String contentType, SharedPreferences preferences) throws Exception 
	{
		logger.debug( "UploadFile(....) Invoked - before lock" );
		// Takes Helper.lockProfilePicture instead of the class lock. An upload therefore does not
		// wait for other API calls, except at the HTTP step, which DoHTTPPost serializes with
		// Helper.lockHTTPRequest.
		Helper.lockProfilePicture.lock();
		ResponseObject response = null;
		try
		{
			logger.debug( "UploadFile(....) - inside lock" );
			
			String predata = String.format("%s/rest/SMClientAPI?", mServerRootURL);
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "upload_file") );
			parms.add( new BasicNameValuePair("user_name", username) );
			parms.add( new BasicNameValuePair("password", password) );

			// The whole file is loaded into memory, and its long length is narrowed to int. This
			// assumes a file well below 2 GB.
			int size = (int) fileToUpload.length();
			byte[] bytes = new byte[size];
			try
			{
				FileInputStream buf = new FileInputStream(fileToUpload);
				try
				{
					buf.read(bytes, 0, bytes.length);
				}
				finally
				{
					// The stream is closed in a finally block, so it is released even if the read
					// throws.
					buf.close();
				}
       
				// The caller's file name travels as the FileName header, and contentType is
				// appended to the application/x-selfme-data_ prefix.
				response = DoHTTPPost(context, mTracker, predata, parms, fileName, bytes, contentType, preferences);
			}
			catch (Exception e)
			{
				String error = (response != null) ? response.error : "Unavailable";
				Helper.Error( logger, String.format("EXCEPTION: When trying to upload a file. Response error: %s", error), e );
				throw e;
			}
		}
		finally
		{
			Helper.lockProfilePicture.unlock();
			logger.debug( "UploadFile(....) - after unlock" );
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// DownloadFile (get_profile_image)
	/////////////////////////////////////////////////////////////////////////////
	public static void DownloadFile(Context context, Tracker mTracker, String username, String password, String contactId, File saveToFile) throws Exception
	{
		logger.debug( "DownloadFile(.....) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "DownloadFile(.....) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "get_profile_image") );
			parms.add( new BasicNameValuePair("user_name", username) );
			parms.add( new BasicNameValuePair("password", password) );
			parms.add( new BasicNameValuePair("contact_id", contactId) );

			// Image requests return raw bytes. They are not parsed as JSON, and because no
			// preferences are passed, the profile state is never updated.
			byte[] imageData = DoHTTPGetFile(context, mTracker, parms);		
		
			// EntityUtils.toByteArray returns null when the entity has no content stream; in that
			// case no file is written or removed.
			if (imageData!= null)
			{
				try
				{
					// An existing file is deleted first so the new image replaces it rather than
					// merging with old content.
					if (saveToFile.exists())
						saveToFile.delete();
		        
					FileOutputStream out = new FileOutputStream(saveToFile);			
					saveToFile.createNewFile();
			
					BufferedOutputStream bos = new BufferedOutputStream(out);
					try
					{
						bos.write(imageData);
						bos.flush();
					}
					finally
					{
						// Closing the buffered stream also closes the underlying FileOutputStream,
						// even if the write fails.
						bos.close();
					}
				}
				catch (Exception e)
				{
					Helper.Error( logger, "EXCEPTION: When trying to download and save profile image", e );
					throw e;
				}
			}
		} 
	    finally
	    {
			lock.unlock();
			logger.debug( "DownloadFile(.....) - after unlock" );
	    }
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// DownloadFileByProfile (get_profile_image_by_id)
	/////////////////////////////////////////////////////////////////////////////
	public static void DownloadFileByProfile(Context context, Tracker mTracker, String username, String password, String profileId, File saveToFile) throws Exception
	{
		logger.debug( "DownloadFileByProfile(.....) Invoked - before lock" );
		lock.lock();
		try
		{
			logger.debug( "DownloadFileByProfile(.....) - inside lock" );
			
			// Create the query
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "get_profile_image_by_id") );
			parms.add( new BasicNameValuePair("user_name", username) );
			parms.add( new BasicNameValuePair("password", password) );
			// Identical to DownloadFile except that the image is selected by profile_id instead of
			// contact_id.
			parms.add( new BasicNameValuePair("profile_id", profileId) );

			byte[] imageData = DoHTTPGetFile(context, mTracker, parms);		
		
			if (imageData!= null)
			{
				try
				{
					if (saveToFile.exists())
						saveToFile.delete();
		        
					FileOutputStream out = new FileOutputStream(saveToFile);			
					saveToFile.createNewFile();
			
					BufferedOutputStream bos = new BufferedOutputStream(out);
					try
					{
						bos.write(imageData);
						bos.flush();
					}
					finally
					{
						bos.close();
					}
				}
				catch (Exception e)
				{
					Helper.Error( logger, "EXCEPTION: When trying to download and save profile image by profile id", e );
					throw e;
				}
			}
		} 
	    finally
	    {
			lock.unlock();
			logger.debug( "DownloadFileByProfile(.....) - after unlock" );
	    }
	}
		
	/////////////////////////////////////////////////////////////////////////////
	// DoHTTPGet
	/////////////////////////////////////////////////////////////////////////////
	private static HttpEntity DoHTTPGet(Context context, Tracker mTracker, String predata, List<NameValuePair> nameValuePairs) throws Exception
	{
		logger.debug( "DoHTTPGet(..) Invoked - before lock" );
		
		HttpResponse response = null;
		// Global HTTP lock shared with DoHTTPPost. It is held for the connectivity wait and the
		// network call, on top of any lock the caller already holds.
		Helper.lockHTTPRequest.lock();
		try
		{
			logger.debug( "DoHTTPGet(..) - inside lock" );
		
			// Create a new HttpClient
			DefaultHttpClient httpclient = new DefaultHttpClient();
			
			// Loop all name-value pairs
			int count = nameValuePairs.size();
			// Builds the query string: names are appended as-is and values are URL-encoded. For
			// example, the pairs (action_type, create_profile) and (user_name, "a b") give
			// "...?action_type=create_profile&user_name=a+b". Every value must be non-null, since
			// URLEncoder.encode throws on null.
			for (int i=0; i<count; i++)
			{
				predata += nameValuePairs.get(i).getName();
				predata += "=";
				predata += URLEncoder.encode(nameValuePairs.get(i).getValue(), "UTF-8");
				
				// Puts "&" only between pairs, so three pairs get two separators and no trailing
				// one.
				if ((count > 1) && (i < count-1))
					predata += "&";
			}

			HttpGet httpget = new HttpGet(predata);
			HttpParams httpParameters = new BasicHttpParams();
			
			// Both the connect timeout and the read (socket) timeout are 60 seconds.
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			// Stale checking tests a pooled connection before reuse.
			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
			httpget.setParams(httpParameters);
						
			// We'll try to check connection state up to 5 times, then we fail...
			int checkAttempts = 5;
			// With no network, the post-decrement lets the loop run for counter values 5, 4, 3, 2
			// and 1, and stops at 0. That gives at most five one-second sleeps, about five seconds
			// in all. An interrupt only logs a warning, and the loop keeps waiting.
			while ((IsConnected(context) == false) && (checkAttempts-- > 0)) 
			{
				try 
				{
					Thread.sleep(1000L);
				} 
				catch (InterruptedException e) 
				{
					logger.warn( "EXCEPTION: InterruptedException while checking IsConnected", e );
				}
			}
			// Checks again after the wait. A still-missing network raises a message-less
			// exception, which the outer catch logs and rethrows.
			if (IsConnected(context) == false)
			{
				Helper.Error( logger, "EXCEPTION: Network connection not available");
				throw new Exception();
			}
		  
			// Execute HTTP Get Request
			try
			{
				logger.info( "DoHTTPGet: Calling httpclient.execute..." );
				response = httpclient.execute(httpget);
			}
			catch (SocketTimeoutException e)
			{
				Helper.Error( logger, "EXCEPTION: SocketTimeoutException when calling httpclient.execute(httpGet). Trying again", e );
			}

			// Analytics is optional. Errors from sending the event are logged and swallowed, so
			// they never fail the request itself.
			if (mTracker != null)
			{
				try
				{
					mTracker.send(new HitBuilders.EventBuilder()
							 .setCategory( "transport_action" )
							 .setAction( "http_execute" )
							 .setLabel( "Get" )
							 .build());
				}
				catch (Exception e)
				{
					Helper.Error( logger, "EXCEPTION: When calling EasyTracker", e );
				}
			}

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK)
			{
				// The body is read only for non-200 replies. A non-200 reply with an empty body
				// does not throw here and falls through to return the entity.
				String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (responseString.compareTo("") != 0)
				{
					try
					{
						Gson gson = new Gson();
						ResponseObject errorResponse = gson.fromJson(responseString, ResponseObject.class);
						
						String error = String.format("HTTP status code: %d", statusCode);
						if (errorResponse != null)
							error += String.format(", Response error: %s", errorResponse.error);
						Helper.Error( logger, error);
						// This exception is caught by the catch just below, logged again under the
						// JSON label, and rethrown unchanged. For example, status 403 with
						// {"error":"X"} reaches the caller as "HTTP status code: 403, Response
						// error: X".
						throw new Exception(error);
					}
					catch (Exception e)
					{
						String error = String.format("JSON exception for response string = '%s'", responseString);
						Helper.Error( logger, String.format("EXCEPTION: statusCode='%d'\n%s", statusCode, error), e );
						throw e;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			Helper.Error( logger, "EXCEPTION: In DoHTTPGet(..)", e );
			throw e;
		}
		finally
		{
			Helper.lockHTTPRequest.unlock();
			logger.debug( "DoHTTPGet(..) - after unlock" );
		}
		// The entity is returned after the HTTP lock has been released, so the caller reads the
		// body stream outside that lock.
		return response.getEntity();
	}

	/////////////////////////////////////////////////////////////////////////////
	// DoHTTPGetFile
	/////////////////////////////////////////////////////////////////////////////
	private static byte[] DoHTTPGetFile(Context context, Tracker mTracker, List<NameValuePair> nameValuePairs) throws Exception
	{
		logger.debug( "DoHTTPGetFile(..) Invoked" );

		String predata = String.format("%s/rest/SMClientAPI?", mServerRootURL);

		// Reads the whole reply body into memory as bytes. No status or JSON interpretation is
		// done here beyond DoHTTPGet's checks.
		return EntityUtils.toByteArray(DoHTTPGet(context, mTracker, predata, nameValuePairs));
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// DoHTTPGetResponse
	/////////////////////////////////////////////////////////////////////////////
	private static ResponseObject DoHTTPGetResponse(Context context, Tracker mTracker, List<NameValuePair> nameValuePairs, SharedPreferences sharedPreferences) throws Exception
	{
		logger.debug( "DoHTTPGetResponse(..) Invoked" );
		try
		{
			String predata = String.format("%s/rest/SMClientAPI?", mServerRootURL);

			// The reply body is decoded as UTF-8 regardless of the charset the server declares.
			String responseString = EntityUtils.toString(DoHTTPGet(context, mTracker, predata, nameValuePairs), "UTF-8");

			// Create the ResponseObject using the 'responseString' we just received
			Gson gson = new Gson();
			// Gson returns null for an empty body, so callers can receive a null reply.
			ResponseObject response = gson.fromJson(responseString, ResponseObject.class);
			
			// Only replies with a non-null error touch the profile state. An error matching the
			// Blocked constant name, ignoring case, stores Blocked; any other error text stores
			// Active. Replies without an error leave the stored state unchanged.
			if ((sharedPreferences != null) && (response != null) && (response.error != null))
			{
				Constants.ProfileStateEnum profileStateEnum = Constants.ProfileStateEnum.Active;
				if (response.error.equalsIgnoreCase(Constants.ProfileStateEnum.Blocked.name()))
					profileStateEnum = Constants.ProfileStateEnum.Blocked;
				Helper.SetProfileState(sharedPreferences.edit(), profileStateEnum);
			}
			
			return response;
		} 
		catch (Exception e) 
		{
			Helper.Error( logger, "EXCEPTION: Inside DoHTTPGetResponse", e );
			throw e;
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// DoHTTPPost
	/////////////////////////////////////////////////////////////////////////////
	private static ResponseObject DoHTTPPost(Context context, Tracker mTracker, String predata, List<NameValuePair> nameValuePairs, String fileName, byte[] data, String contentType, SharedPreferences preferences) throws Exception
	{
		logger.debug( "DoHTTPPost(.....) Invoked - before lock" );

		ResponseObject response = null;
		Helper.lockHTTPRequest.lock();
		try
		{
			logger.debug( "DoHTTPPost(.....) - inside lock" );
			
			// Create a new HttpClient and Post Header
			DefaultHttpClient httpclient = new DefaultHttpClient();
		
			// Loop all name-value pairs
			int count = nameValuePairs.size();
			// Same query-string building as DoHTTPGet. Parameters travel in the URL, and the POST
			// body carries only the data bytes.
			for (int i=0; i<count; i++)
			{
				predata += nameValuePairs.get(i).getName();
				predata += "=";
				predata += URLEncoder.encode(nameValuePairs.get(i).getValue(), "UTF-8");
				
				if ((count > 1) && (i < count-1))
					predata += "&";
			}

			HttpPost httppost = new HttpPost(predata);
			
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httppost.setParams(httpParameters);
		
			// Content-Type and FileName headers describe the payload
			String contentTypeSent = String.format( "%s%s", "application/x-selfme-data_", contentType);
			httppost.addHeader("Content-Type", contentTypeSent);
			httppost.addHeader("FileName", fileName);
	
			// With no data, the POST is sent without a body entity.
			if (data != null)
			{
				ByteArrayEntity dataEntity = new ByteArrayEntity(data);
				httppost.setEntity(dataEntity);
			}
		
			// We'll try to check connection state up to 5 times, then we fail...
			int checkAttempts = 5;
			// Same wait as DoHTTPGet: at most five one-second sleeps before giving up.
			while ((IsConnected(context) == false) && (checkAttempts-- > 0)) 
			{
				try 
				{
					Thread.sleep(1000L);
				} 
				catch (InterruptedException e) 
				{
					logger.warn( "Waiting to connect..." );
				}
			}
			// Unlike DoHTTPGet, this failure is not logged before the throw. The outer catch logs
			// it once.
			if (IsConnected(context) == false)
				throw new Exception();
			
			// Execute HTTP Post Request
			logger.info( "DoHTTPPost: Calling httpclient.execute..." );
			HttpResponse httpresponse = null;
		
			try
			{
				httpresponse = httpclient.execute(httppost);
			}
			catch (SocketTimeoutException e)
			{
				Helper.Error( logger, "EXCEPTION: SocketTimeoutException when calling httpclient.execute(httpPost). Trying again", e );
			}
	
			if (mTracker != null)
			{
				try
				{
					mTracker.send(new HitBuilders.EventBuilder()
							 .setCategory( "transport_action" )
							 .setAction( "http_execute" )
							 .setLabel( "Post" )
							 .build());
				}
				catch (Exception e)
				{
					Helper.Error( logger, "EXCEPTION: When calling EasyTracker", e );
				}
			}

			int statusCode = httpresponse.getStatusLine().getStatusCode();
			// Unlike the GET path, the body is read and parsed for every status, so error details
			// are available before the status is checked.
			String responseString = EntityUtils.toString(httpresponse.getEntity(), "UTF-8");
			if (responseString.compareTo("") != 0)
			{
				try
				{
					Gson gson = new Gson();
					// A body that is not valid JSON for ResponseObject throws. The exception is
					// logged with the raw text and rethrown.
					response = gson.fromJson(responseString, ResponseObject.class);
					if ((preferences != null) && (response != null) && (response.error != null))
					{
						Constants.ProfileStateEnum profileStateEnum = Constants.ProfileStateEnum.Active;
						if (response.error.equalsIgnoreCase(Constants.ProfileStateEnum.Blocked.name()))
							profileStateEnum = Constants.ProfileStateEnum.Blocked;
						Helper.SetProfileState(preferences.edit(), profileStateEnum);
					}
				}
				catch (Exception e)
				{
					String error = String.format("JSON exception for response string = '%s'", responseString);
					Helper.Error( logger, String.format("EXCEPTION: %s", error), e );
					throw e;
				}					
			}

			// A non-200 status whose error names the Blocked state does not throw. The parsed
			// reply is returned so the caller can see the block. Any other non-200 throws; for
			// example, status 500 with an empty body gives "HTTP status code: 500".
			if (statusCode != HttpStatus.SC_OK)
			{
				boolean isBlocked = false;
				if ((response != null) && (response.error != null) && (response.error.equalsIgnoreCase(Constants.ProfileStateEnum.Blocked.name()) == true))
					isBlocked = true;
				
				if (isBlocked == false)
				{
					String error;
					if (response == null)
						error = String.format("HTTP status code: %d", statusCode);
					else
						error = String.format("HTTP status code: %d, Response error: %s", statusCode, response.error);
		      
					Helper.Error( logger, error);
					throw new Exception(error);
				}
			}
		}
		catch (Exception e)
		{
			// Every failure in the block above is logged here once more and rethrown. The finally
			// still releases the HTTP lock.
			Helper.Error( logger, "EXCEPTION: inside SelfMeTransport::DoHTTPPost", e );
			throw e;
		}
		finally
		{
			Helper.lockHTTPRequest.unlock();
		}
		logger.debug( "DoHTTPPost(.....) - after unlock" );
		// Null when the server returned an empty body with a 200 status.
		return response;
	}

	/////////////////////////////////////////////////////////////////////////////
	// GCMRegister
	/////////////////////////////////////////////////////////////////////////////
	public static boolean GCMRegister(Context context, Tracker mTracker, String username, String password, String regId, SharedPreferences preferences)
	{
		logger.debug( "GCMRegister(regId = {}) Invoked", regId );

		// The first backoff is jittered to between 2000 and 2999 ms, then doubled after each
		// failed attempt. Starting from 2500, the sleeps before attempts 2 to 5 are 2500, 5000,
		// 10000 and 20000 ms. A failure on attempt 5 breaks out without sleeping.
		long backoff = 2000L + new Random().nextInt(1000);
		ResponseObject response = null;

		// Once GCM returns a registration id, we need to register on our server
		// As the server might be down, we will retry it a couple times.
		for (int i=1; i <= 5; i++)
		{
			logger.info( "GCMRegister: Attempt #{} to register gcm", i);
			try
			{
				// Create the query
				List<NameValuePair> parms = new ArrayList<NameValuePair>();
				parms.add( new BasicNameValuePair("action_type", "push_register") );
				parms.add( new BasicNameValuePair("user_name", username) );
				parms.add( new BasicNameValuePair("password", password) );
				parms.add( new BasicNameValuePair("token", regId) );
				response = SelfMeTransport.DoHTTPGetResponse(context, mTracker, parms, preferences);
	
				// The registered flag is set only after the server call has returned without
				// throwing.
				GCMRegistrar.setRegisteredOnServer(context, true);
				logger.info( "GCMRegister: GCM registered successfully!" );
				return true;
			}
			catch (Exception e) 
			{
				Helper.Error( logger, "GCM registration failed", e );
				
				// Stop after the last attempt or when the server rejected the registration
				if (i == 5) 
					break;

				// When a reply was parsed, an error starting with this prefix stops the retries;
				// any other parsed reply retries straight away without sleeping. Without a parsed
				// reply, the loop sleeps for the current backoff.
				if (response != null)
				{
					if (response.error.startsWith("Push Notification registration failed."))
						break;
				}
				else
				{
					try 
					{
						logger.info( "GCMRegister: Sleeping for {} millisecs", backoff);
						Thread.sleep(backoff);
					}
					catch (InterruptedException e1) 
					{
						logger.warn( "Thread interrupted: abort remaining retries!");
						// Restores the interrupt flag so the caller can still see it, then gives
						// up on the remaining attempts.
						Thread.currentThread().interrupt();
						return false;
					}
				}
				backoff *= 2;
			}
		}
		
		// Reached after the fifth failure or an early break; the method never throws.
		logger.error("ERROR: When trying to register {} to GCM server", regId);
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////
	// GCMUnregister
	/////////////////////////////////////////////////////////////////////////////
	public static void GCMUnregister(Context context, Tracker mTracker, String username, String password, String regId, SharedPreferences sharedPreferences) throws Exception
	{
		logger.debug( "GCMUnregister(regId = {}) Invoked", regId );

		try
		{
			// Takes neither the class lock nor a retry loop: a single attempt is made.
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add( new BasicNameValuePair("action_type", "push_unregister") );
			parms.add( new BasicNameValuePair("user_name", username) );
			parms.add( new BasicNameValuePair("password", password) );
			DoHTTPGetResponse(context, mTracker, parms, sharedPreferences);
 
			// The registered flag is cleared only when the server call did not throw.
			GCMRegistrar.setRegisteredOnServer(context, false);
			logger.info( "GCMRegister: GCM unregistered successfully!");
		}
		catch (Exception e) 
		{
			// Errors are logged and swallowed despite the throws clause. Callers never see a
			// failure, and the registered flag then stays as it was.
			Helper.Error( logger, "EXCEPTION: When trying to unregister from GCM", e );
		}
	}
}
