/*
 * Immutable record of the signed-in account: uid, username, token and email.
 * CometPassport.getPassportInfo builds it from the values stored in SP, and only when a nonzero
 * uid is stored.
 */
package com.bradanix;

/**
 * The signed-in user, as the passport server gave it.
 */
public class GCUserInfo {
	private final int uid;
	private final String username;
	private final String token;
	private final String email;

	public GCUserInfo(int uid, String username, String token, String email) {
		this.uid = uid;
		this.username = username;
		this.token = token;
		this.email = email;
	}

	public int getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getToken() {
		return token;
	}

	public String getEmail() {
		return email;
	}
}
