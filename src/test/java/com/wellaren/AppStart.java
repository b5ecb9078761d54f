package com.wellaren;

import com.wellaren.activity.MainActivity;

import forumserver.ForumServer;

import org.junit.Test;

/**
 * The start (not part of the test run): serves the forum data file on the forum server replacement's default port,
 * runs MainActivity under Robolectric, waits for the account to load and prints the texts the screen shows.
 */
public class AppStart extends ForumHost {

	@Test
	public void start() throws Exception {
		startForum(ForumServer.DEFAULT_PORT);
		MainActivity activity = startMain();
		System.out.println("== " + activity.getTitle());
		for (String text : texts(activity.findViewById(android.R.id.content))) {
			System.out.println(text);
		}
	}
}
