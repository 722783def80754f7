package com.ixnovio.me.app.common;

/**
 * Names and enums shared by the app: the stored own profile, the profile's server state, the kinds of
 * profile upload, the contact types the server sends and the push message types.
 */
public class Constants {
	/**
	 * Name under which the own profile is kept (Helper.LoadSelfMeContact / SaveSelfMeContact).
	 */
	public static final String DEFAULT_CONTACT_NAME = "SelfMeDefaultContact";

	/**
	 * Kept in preferences by name under "ProfileState". Renaming a constant turns a stored value
	 * back into None on read (Helper.GetProfileState).
	 */
	public enum ProfileStateEnum {
		None,
		NotVerified,
		NotFirstUpdate,
		Active,
		Blocked
	}

	public enum EnumUpdateType {
		AddContact,
		Details,
		QuickDetails,
		Image
	}

	/**
	 * Ordered from the lowest to the highest type; ContactObject.IsGreaterType compares ordinals.
	 */
	public enum ContactTypeEnum {
		/**
		 * Ranks follow declaration order, so reordering these changes IsGreaterType.
		 */
		none,
		noshare,
		update,
		profile
	}

	/**
	 * Names are the push message 'type' values.
	 */
	public enum PushNotificationTypeEnum {
		none,
		tickle,
		like,
		likeFriend,
		likeFriendType1,
		likeFriendType2,
		likeFriendType3,
		addedPublic,
		addedFriend
	}
}
