/*
 * Keeps one user name and one password per module in the private preferences file "credentials",
 * keyed by module id, so module 1 uses "userName.1" and "password.1". Writes go through apply, so
 * later reads see them at once while the disk write happens in the background.
 */
package com.wellaren.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumModule;

/** The saved user name and password of each forum module; null removes them. */
public class CredentialStore {
	private final SharedPreferences prefs;

	public CredentialStore(Context context) {
		prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumModule module) {
		return prefs.getString("userName." + module.id, null);
	}

	public String getPassword(ForumModule module) {
		return prefs.getString("password." + module.id, null);
	}

	public void setUserName(ForumModule module, String userName) {
		prefs.edit().putString("userName." + module.id, userName).apply();
	}

	public void setPassword(ForumModule module, String password) {
		prefs.edit().putString("password." + module.id, password).apply();
	}
}
