/*
 * Callback that receives a background task's result together with its activity.
 */
package com.raldenor.andmob5.threads;

import android.app.Activity;

public interface AsyncTaskResponse<T> {
	void processFinish(T output, Activity activity);
}
