/*
 * Helps Robolectric tests drive services. Subclasses call listen for the broadcast actions they
 * expect, then start services directly or take the intent that another service started. They then
 * call await, which idles the main looper until the recorded broadcasts satisfy a condition. Every
 * controller created is kept so that stopServices can destroy it after each test.
 */
package com.mr.tda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the services under test: starts the service a service asked for,
 * and records the local broadcasts they answer with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// LocalBroadcastManager delivers through the main looper, so intents arrive here only
			// when that looper runs, which await does between checks.
			received.add(intent);
		}
	};

	void listen(String... actions) {

		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// Broadcasts that carry the default category then match as well; intents with no category
		// match regardless.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	<T extends Service> ServiceController<T> create(Class<T> type, Intent intent) {

		ServiceController<T> controller = Robolectric.buildService(type, intent).create();
		// Kept so that stopServices destroys it after the test.
		services.add(controller);
		return controller;
	}

	<T extends Service> T start(Class<T> type, Intent intent) {

		// Flags 0 and start id 1 act as the service's first start command.
		return create(type, intent).startCommand(0, 1).get();
	}

	/** The intent of the service last asked for, which must be of that type. */
	Intent nextStarted(Class<? extends Service> type) {

		// Each call consumes one recorded start request, so each started intent is checked once.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) fail(type.getSimpleName() + " was not started: " + intent);
		return intent;
	}

	<T extends Service> T startNext(Class<T> type) {

		return start(type, nextStarted(type));
	}

	void await(String what, BooleanSupplier done) {

		for (int i = 0; !done.getAsBoolean(); i++) {
			// At most 1000 rounds of idling and a 10 ms sleep, about ten seconds, before the test
			// fails.
			if (i == 1000) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a broadcast of that action and takes it off the list. */
	Intent await(String action) {

		Intent[] found = new Intent[1];
		await(action, () -> {
			for (Intent intent : received) {
				// Takes only the earliest matching intent; remove returns true, which ends the
				// wait with found[0] set.
				if (action.equals(intent.getAction())) return received.remove(found[0] = intent);
			}
			return false;
		});
		return found[0];
	}

	@After
	public void stopServices() {

		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Destroys services in the order they were created.
		for (ServiceController<?> controller : services) controller.destroy();
	}
}
