package com.ixnovio.me.app.common;

import java.io.Serializable;

/**
 * A Self.me user as the server sends it (Gson, field names are the JSON names) and as the database
 * keeps it (serialized).
 */
public class ContactObject implements Serializable {
	/**
	 * Fixed so that rows stored serialized stay readable. Changing it makes existing rows fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public String userNumber = null;
	public String displayName = null;
	public String profileId = null;
	/**
	 * A Constants.ContactTypeEnum name.
	 */
	public String contactType = null;
	public long photoServerTime = 0;
	public int likesType1 = 0;
	public int likesType2 = 0;
	public int likesType3 = 0;
	/**
	 * Local only: 1 when the user stopped following this contact.
	 */
	public int unfollow = 0;
	public int blocked = 0;
	public int totalFollowers = 0;

	public ContactObject() {}

	public ContactObject(Constants.ContactTypeEnum contactTypeEnum) {
		// The name is stored, so GetTypeRank can parse it back with valueOf.
		contactType = contactTypeEnum.name();
	}

	public ContactObject(Constants.ContactTypeEnum contactTypeEnum, String userNumber) {
		this(contactTypeEnum);
		this.userNumber = userNumber;
	}

	public ContactObject(String userNumber) {
		this.userNumber = userNumber;
	}

	/**
	 * True when this contact's type ranks above the other's; a missing type ranks as none.
	 */
	public boolean IsGreaterType(ContactObject other) {
		return GetTypeRank(this) > GetTypeRank(other);
	}

	private static int GetTypeRank(ContactObject contact) {
		if (contact == null || contact.contactType == null) {
			return Constants.ContactTypeEnum.none.ordinal();
		}
		// valueOf throws IllegalArgumentException for a type name not declared in ContactTypeEnum.
		return Constants.ContactTypeEnum.valueOf(contact.contactType).ordinal();
	}
}
