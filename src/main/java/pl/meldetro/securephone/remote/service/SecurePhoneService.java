/*
 * Android service that hands out a single RemoteEndpoint to binders and owns a three-thread pool.
 * onCreate builds the pool and starts StartupTask on its own thread, outside that pool. onDestroy
 * calls shutdownNow, which interrupts running pool tasks and drops queued ones.
 */
package pl.meldetro.securephone.remote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.meldetro.securephone.android.AppLog;
import pl.meldetro.securephone.remote.RemoteEndpoint;

public class SecurePhoneService extends Service {

	/**
	 * Package-private so other classes in this package can reach it; it stays null until onCreate
	 * runs.
	 */
	ExecutorService executor;

	private RemoteEndpoint endpoint = new SecurePhoneEndpoint(this);

	@Override
	public void onCreate() {
		super.onCreate();

		executor = Executors.newFixedThreadPool(3);

		startWorker();
	}

	private void startWorker() {
		Thread t = new Thread(new StartupTask(this));
		t.start();
	}

	@Override
	public void onDestroy() {
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action equals this class's fully qualified name gets the endpoint;
		// any other bind receives null.
		if (SecurePhoneService.class.getName().equals(intent.getAction())) {
			if (AppLog.debugEnabled) {
				AppLog.debug(AppLog.tag(this), "SecurePhoneService onBind() returning endpoint");
			}
			return endpoint;
		}
		else {
			if (AppLog.debugEnabled) {
				AppLog.debug(AppLog.tag(this), "SecurePhoneService onBind() returning NULL!");
			}
			return null;
		}
	}
}
