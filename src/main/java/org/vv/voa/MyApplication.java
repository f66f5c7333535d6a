/*
 * Stores the absolute path of the app-private files directory in storePath when the application is
 * created.
 */
package org.vv.voa;

import android.app.Application;

public class MyApplication extends Application {
	 
	private static final String TAG = MyApplication.class.getName();

	public String storePath;
	
	@Override
	public void onCreate() {
		super.onCreate();
		 
		storePath = getFilesDir().getAbsolutePath();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
