/*
 * Fills the whole content area with a ForumStatisticsFragment for the intent's module id, using 0
 * when the extra is missing.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.ForumStatisticsFragment;

/** Shows the statistics of the intent's ARG_MODULE_ID. */
public class ForumStatisticsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation, because after a recreation the fragment manager restores the
		// fragment by itself.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			ForumStatisticsFragment fragment = new ForumStatisticsFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
