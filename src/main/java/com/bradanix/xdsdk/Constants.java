/*
 * Names of the values kept in SP. CometPassport holds the signed-in account under UID, USERNAME,
 * TOKEN and EMAIL, with uid 0 meaning no account, and keeps the guest id under GUEST_ID.
 */
package com.bradanix.xdsdk;

/**
 * Keys of the values the SDK stores through SP.
 */
public class Constants {
	public static final String ROLE_CREATE = "role_create";
	public static final String ROLE_LEVEL = "role_level";
	public static final String ROLE_TUTORIAL = "role_tutorial";
	public static final String ROLE_ACHIEVEMENT = "role_achievement";
	public static final String GOOGLE_OPENID = "google_openid";
	public static final String EMAIL = "email";
	public static final String FB_NAME = "fb_name";
	public static final String FB_GENDER = "fb_gender";
	public static final String FB_AGE = "fb_age";
	public static final String UID = "uid";
	public static final String USERNAME = "username";
	public static final String TOKEN = "token";
	/**
	 * signOut keeps this value, so a later guest sign-in sends the same id.
	 */
	public static final String GUEST_ID = "guest_id";
}
