package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.email.all.in.R;
import com.wellaren.forum.account.ForumAccountFragment;

/** The launcher: shows the account of the app's forum module. */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			showAccount();
		}
	}

	/** Shows the account anew, so that its cards fit the new state. */
	private void showAccount() {
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", getResources().getInteger(R.integer.forum_module_id));
		ForumAccountFragment fragment = new ForumAccountFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	public void onSignOut() {
		showAccount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3: sign-in, 7: sign-up
		if (resultCode == RESULT_OK && (requestCode == 3 || requestCode == 7)) {
			showAccount();
		}
	}
}
