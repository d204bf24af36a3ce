/*
 * Application subclass holding two in-memory flags, running and debug, which start false;
 * GeopopUtil reads running to decide whether the service counts as started.
 */
package com.zalrotix.geopop.sdk;

import jp.iridge.popinfo.sdk.PopinfoApplication;

public class GeopopApplication extends PopinfoApplication {
	private boolean running = false;
	private boolean debug = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean isRunning) {
		this.running = isRunning;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean isDebug) {
		this.debug = isDebug;
	}
}
