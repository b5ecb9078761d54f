package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs onPreExecute on the calling (main) thread, doInBackground on the one background thread that all tasks
 * share, in the order they start, then onPostExecute on the main thread.
 */
public abstract class BackgroundTask {
	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	private static final Executor SERIAL = Executors.newSingleThreadExecutor();

	public volatile TaskStatus status = TaskStatus.PENDING;

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground();

	protected void onPostExecute(Object result) {
	}

	protected void onCancelled() {
	}

	public final BackgroundTask execute(Void... params) {
		status = TaskStatus.RUNNING;
		onPreExecute();
		Handler main = new Handler(Looper.getMainLooper());
		SERIAL.execute(() -> {
			Object result = doInBackground();
			main.post(() -> {
				onPostExecute(result);
				status = TaskStatus.FINISHED;
			});
		});
		return this;
	}
}
