// Stands in for the app's REST server (<root>/rest/SMClientAPI, used by common.SelfMeTransport), which can't be
// had here: an in-memory server on 127.0.0.1 at a free port, built on the JDK's com.sun.net.httpserver.
// SMS / voice codes are "sent" by logging them and kept for GetLastCode; push tokens are only kept.
package com.ixnovio.me.host;

import com.google.gson.Gson;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.RequestContactObject;
import com.ixnovio.me.app.common.RequestObject;
import com.ixnovio.me.app.common.ResponseObject;
import com.ixnovio.me.app.notification.SelfMeUpdate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplacementServer
{
	private static final Logger logger = LoggerFactory.getLogger(ReplacementServer.class);

	private static class User
	{
		String number;
		String profileId;
		String password;
		String code;
		String lastCode;
		boolean blocked;
		String displayName;
		boolean isNumber;
		boolean isGlobal;
		byte[] photo;
		byte[] logs;
		long photoTime;
		int[] likes = new int[3];
		Map<String, Boolean> followers = new LinkedHashMap<String, Boolean>();	// follower number -> blocked
		List<SelfMeUpdate> updates = new ArrayList<SelfMeUpdate>();
		Set<String> tokens = new LinkedHashSet<String>();
	}

	private static class Failure extends Exception
	{
		final int status;
		Failure(int status, String message) { super(message); this.status = status; }
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();
	private HttpServer server;
	private int nextProfileId = 1001;

	/////////////////////////////////////////////////////////////////////////////
	// API for tests and the start
	/////////////////////////////////////////////////////////////////////////////
	public void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rest/SMClientAPI", this::Handle);
		server.start();
		logger.info("ReplacementServer listening at " + GetRootURL());
	}

	public void stop()
	{
		server.stop(0);
	}

	public String GetRootURL()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized String GetLastCode(String number)
	{
		User user = users.get(number);
		return (user == null) ? null : user.lastCode;
	}

	public synchronized void BlockUser(String number, boolean blocked)
	{
		users.get(number).blocked = blocked;
	}

	public synchronized Set<String> GetPushTokens(String number)
	{
		return new LinkedHashSet<String>(users.get(number).tokens);
	}

	public synchronized byte[] GetLogs(String number)
	{
		return users.get(number).logs;
	}

	public synchronized byte[] GetPhoto(String number)
	{
		return users.get(number).photo;
	}

	/////////////////////////////////////////////////////////////////////////////
	// HTTP
	/////////////////////////////////////////////////////////////////////////////
	private void Handle(HttpExchange exchange)
	{
		try
		{
			Map<String, String> parms = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
			{
				for (String pair : query.split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						parms.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			Object reply;
			try
			{
				synchronized (this)
				{
					reply = Dispatch(parms, exchange.getRequestHeaders().getFirst("FileName"), body);
				}
			}
			catch (Failure f)
			{
				logger.warn("ReplacementServer: " + parms.get("action_type") + " failed: " + f.getMessage());
				Send(exchange, f.status, "application/json", gson.toJson(Collections.singletonMap("error", f.getMessage())).getBytes("UTF-8"));
				return;
			}
			if (reply instanceof byte[])
				Send(exchange, 200, "image/png", (byte[]) reply);
			else
				Send(exchange, 200, "application/json", gson.toJson(reply).getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			Helper.Error(logger, "EXCEPTION: ReplacementServer could not answer", e);
			exchange.close();
		}
	}

	private void Send(HttpExchange exchange, int status, String contentType, byte[] data) throws Exception
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static String Need(Map<String, String> parms, String name) throws Failure
	{
		String value = parms.get(name);
		if (value == null)
			throw new Failure(400, "Missing parameter " + name);
		return value;
	}

	private String NewCode(User user)
	{
		user.code = String.format("%04d", random.nextInt(10000));
		user.lastCode = user.code;
		logger.info("ReplacementServer: verification code for " + user.number + " is " + user.code);
		return user.code;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Actions
	/////////////////////////////////////////////////////////////////////////////
	private Object Dispatch(Map<String, String> parms, String fileName, byte[] body) throws Exception
	{
		String action = Need(parms, "action_type");
		String userName = Need(parms, "user_name");
		User user = users.get(userName);
		ResponseObject reply = new ResponseObject();

		// Sign-up, before a password exists
		if (action.equals("create_profile") || action.equals("start_voice_verification"))
		{
			if (user == null)
			{
				if (action.equals("start_voice_verification"))
					throw new Failure(404, "Unknown user");
				user = new User();
				user.number = userName;
				user.profileId = "SM" + (nextProfileId++);
				users.put(userName, user);
			}
			NewCode(user);
			reply.error = Status(user);
			return reply;
		}
		if (action.equals("perform_sms_verification"))
		{
			if ((user == null) || (user.code == null) || !user.code.equals(Need(parms, "sms_code")))
				throw new Failure(401, "Wrong SMS code");
			user.code = null;
			user.password = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			reply.password = user.password;
			reply.error = Status(user);
			return reply;
		}

		// Everything else needs the password
		if ((user == null) || (user.password == null) || !user.password.equals(Need(parms, "password")))
			throw new Failure(401, "Wrong user name or password");
		boolean isDownload = action.startsWith("get_profile_image");
		if (user.blocked)
		{
			if (isDownload)
				throw new Failure(403, "Blocked");
			reply.error = Status(user);
			return reply;
		}
		reply.error = Status(user);

		switch (action)
		{
		case "request":
		{
			RequestObject request = (body.length == 0) ? null : gson.fromJson(new String(body, "UTF-8"), RequestObject.class);
			reply.contacts = new ArrayList<ContactObject>();
			Set<String> seen = new LinkedHashSet<String>();
			if ((request != null) && (request.contacts != null))
			{
				for (RequestContactObject requestContact : request.contacts)
				{
					for (String number : requestContact.searchNumbers)
					{
						User other = users.get(number);
						if ((other == null) || (other == user) || (other.password == null) || !seen.add(number))
							continue;
						if (!other.followers.containsKey(user.number))
						{
							other.followers.put(user.number, false);
							if (other.isGlobal)
								Queue(other, user, "addedPublic");
						}
						reply.contacts.add(Contact(other));
					}
				}
			}
			// Users the caller already follows (and who have not blocked him) come back with their latest data:
			// the app leaves their numbers out of later requests
			for (User other : users.values())
			{
				if (Boolean.FALSE.equals(other.followers.get(user.number)) && seen.add(other.number))
					reply.contacts.add(Contact(other));
			}
			reply.updates = new ArrayList<SelfMeUpdate>(user.updates);
			user.updates.clear();
			reply.likesType1 = user.likes[0];
			reply.likesType2 = user.likes[1];
			reply.likesType3 = user.likes[2];
			reply.numberFollowers = user.followers.size();
			return reply;
		}
		case "upload_file":
			if (fileName == null)
				throw new Failure(400, "Missing FileName");
			if (fileName.startsWith("profileImage_"))
			{
				user.photo = body;
				user.photoTime = Math.max(System.currentTimeMillis(), user.photoTime + 1);
				user.likes = new int[3];
				for (Map.Entry<String, Boolean> follower : user.followers.entrySet())
				{
					if (!follower.getValue())
						Queue(users.get(follower.getKey()), user, "photo");
				}
			}
			else if (fileName.startsWith("selfmeLogs_"))
				user.logs = body;
			else
				throw new Failure(400, "Unknown file " + fileName);
			return reply;
		case "get_profile_image":
		case "get_profile_image_by_id":
		{
			User other = action.equals("get_profile_image") ? users.get(Need(parms, "contact_id")) : ByProfileId(Need(parms, "profile_id"));
			if ((other == null) || (other.photo == null))
				throw new Failure(404, "No profile image");
			return other.photo;
		}
		case "like_type":
		{
			User other = users.get(Need(parms, "contact_id"));
			String likeType = Need(parms, "like_type");
			if ((other == null) || (other.password == null))
				throw new Failure(404, "Unknown contact");
			if (!likeType.matches("likeFriendType[123]"))
				throw new Failure(400, "Unknown like type " + likeType);
			other.likes[likeType.charAt(likeType.length() - 1) - '1']++;
			Queue(other, user, likeType);
			return reply;
		}
		case "get_followme_link":
			user.displayName = Need(parms, "displayname");
			user.isNumber = Boolean.parseBoolean(Need(parms, "isnumber"));
			user.isGlobal = Boolean.parseBoolean(Need(parms, "isglobal"));
			reply.followMeLink = "http://followme.example/" + URLEncoder.encode(user.displayName.replace(' ', '_'), "UTF-8")
				+ "/" + user.number.replace("+", "");
			return reply;
		case "get_public_list":
			reply.globals = new ArrayList<ContactObject>();
			for (User other : users.values())
			{
				if (other.isGlobal && (other != user) && !other.blocked)
				{
					ContactObject contact = Contact(other);
					contact.totalFollowers = other.followers.size();
					reply.globals.add(contact);
				}
			}
			return reply;
		case "get_followers_list":
			reply.followersList = new ArrayList<ContactObject>();
			for (Map.Entry<String, Boolean> follower : user.followers.entrySet())
			{
				ContactObject contact = Contact(users.get(follower.getKey()));
				contact.blocked = follower.getValue() ? 1 : 0;
				reply.followersList.add(contact);
			}
			return reply;
		case "block_follower_contact":
		case "unblock_follower_contact":
		{
			User other = ByProfileId(Need(parms, "contact_profileid"));
			if ((other == null) || !user.followers.containsKey(other.number))
				throw new Failure(404, "Not a follower");
			user.followers.put(other.number, action.equals("block_follower_contact"));
			return reply;
		}
		case "push_register":
			user.tokens.add(Need(parms, "token"));
			return reply;
		case "push_unregister":
			user.tokens.clear();
			return reply;
		default:
			throw new Failure(400, "Unknown action_type " + action);
		}
	}

	private static String Status(User user)
	{
		return user.blocked ? "Blocked" : "Active";
	}

	private User ByProfileId(String profileId)
	{
		for (User user : users.values())
		{
			if (user.profileId.equalsIgnoreCase(profileId))
				return user;
		}
		return null;
	}

	private static ContactObject Contact(User user)
	{
		ContactObject contact = new ContactObject(user.number);
		contact.displayName = user.displayName;
		contact.profileId = user.profileId;
		contact.contactType = "update";
		contact.photoServerTime = user.photoTime;
		contact.likesType1 = user.likes[0];
		contact.likesType2 = user.likes[1];
		contact.likesType3 = user.likes[2];
		return contact;
	}

	private static void Queue(User target, User source, String category)
	{
		SelfMeUpdate update = new SelfMeUpdate();
		update.sourceContact = Contact(source);
		update.updateTime = System.currentTimeMillis();
		update.category = category;
		target.updates.add(update);
		logger.info("ReplacementServer: " + category + " from " + source.number + " queued for " + target.number
			+ ", push tokens " + target.tokens);
	}
}
