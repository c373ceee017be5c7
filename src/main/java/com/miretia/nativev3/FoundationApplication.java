/*
 * Sets up page theming before building the NativeRuntime, and refreshes all page themes whenever
 * the configuration changes.
 */
package com.miretia.nativev3;

import android.app.Application;
import android.content.res.Configuration;

import com.miretia.nativev3.ui.PageTheme;

public class FoundationApplication extends Application {
	private NativeRuntime runtime;

	@Override
	public void onCreate() {
		super.onCreate();
		PageTheme.initialize(this);
		runtime = createRuntime();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PageTheme.refreshAll();
	}

	/**
	 * Overridable so subclasses can supply another runtime; runtime() returns null until onCreate
	 * runs.
	 */
	protected NativeRuntime createRuntime() {
		return new NativeRuntime(this);
	}

	public NativeRuntime runtime() {
		return runtime;
	}
}
