/*
 * Reads both text fields when the button is tapped and passes them to a SignInTask. The network
 * call runs on BackgroundTask's shared thread, and its outcome comes back on the main thread. The
 * module is looked up from the intent's ARG_MODULE_ID only to key the saved credentials, and a
 * failure leaves the screen open with a long toast.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.email.all.in.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.service.AccountService;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ErrorLogger;

/** Signs in to the intent's module; on success saves the credentials, answers RESULT_OK and closes. */
public class ForumSignInActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		findViewById(R.id.sign_in_button).setOnClickListener(view -> new SignInTask(
				((TextView) findViewById(R.id.user_name)).getText().toString(),
				((TextView) findViewById(R.id.password)).getText().toString()).execute());
	}

	private final class SignInTask extends BackgroundTask {
		private final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		/**
		 * Looked up when the task is built on the main thread; getModule also marks it as the
		 * module that signIn, which takes no id, will talk to.
		 */
		private final ForumModule module = appContext.accountService.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
		private final String userName;
		private final String password;

		SignInTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected Object doInBackground() {
			try {
				return appContext.accountService.signIn(userName, password);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object resultObject) {
			AccountService.ServiceResult<?> result = (AccountService.ServiceResult<?>) resultObject;
			if (result != null && result.success) {
				appContext.credentialStore.setUserName(module, userName);
				appContext.credentialStore.setPassword(module, password);
				setResult(RESULT_OK);
				finish();
			} else {
				// A refusal that carries a message shows the server's text; a null result, or one
				// with no message, shows sign_in_failed.
				Toast.makeText(ForumSignInActivity.this, result != null && result.message != null ? result.message
						: getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
}
