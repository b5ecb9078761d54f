/*
 * Holds one forum module: the settings the constructor reads from resources, kept in public fields
 * that callers may change afterwards. It also holds the config, user and statistics that
 * AccountService writes back as it loads them. The is... methods only read these fields.
 */
package com.wellaren.model.forum;

import android.content.res.Resources;

import com.email.all.in.R;

public class ForumModule {
	public final long id;
	public String forumUrl;
	public boolean guestSearch;
	public boolean messages;
	public boolean conversations;
	public boolean peopleDisabled;

	/** From the forum's server; null until loaded. */
	public ForumConfig forumConfig;
	/** The signed-in user; null for a guest. */
	public User user;
	public ForumStatistics statistics;

	public ForumModule(Resources res) {
		id = res.getInteger(R.integer.forum_module_id);
		forumUrl = res.getString(R.string.forum_url);
		guestSearch = res.getBoolean(R.bool.forum_guest_search);
		messages = res.getBoolean(R.bool.forum_messages);
		conversations = res.getBoolean(R.bool.forum_conversations);
		peopleDisabled = res.getBoolean(R.bool.forum_people_disabled);
	}

	/**
	 * Depends on user alone; loadUser sets it to null before asking the server, so a refused or
	 * failed load reads as signed out.
	 */
	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchEnabled() {
		return guestSearch;
	}

	public boolean isMessageEnabled() {
		return messages;
	}

	public boolean isConversationEnabled() {
		return conversations;
	}

	public boolean isPeopleDisabled() {
		return peopleDisabled;
	}

	public static class ForumConfig {
		/** "1" when guests may sign up. */
		public String signUpFlag;
		/** "1" when guests may see the people. */
		public String guestPeopleFlag;
	}

	public static class User {
		public long userId;
		public String userName;
		public String avatarUrl;
	}
}
