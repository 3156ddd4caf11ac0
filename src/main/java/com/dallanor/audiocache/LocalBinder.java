package com.dallanor.audiocache;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to clients in this process; it holds the service that created it.
 */
public class LocalBinder extends Binder {
	private final Service service;

	public LocalBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
