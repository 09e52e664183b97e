/*
 * Application entry class that runs the DCloud base startup, then turns on Bugly crash reporting
 * when the app process starts.
 */
package com.galvenex.doctor;

import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.application.DCloudApplication;

public class MyApplication extends DCloudApplication {

	@Override
	public void onCreate() {
		// The parent setup runs before crash reporting is initialized.
		super.onCreate();
		// Bugly crash reporting, debug mode on
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
	}
}
