/*
 * Holds the shared BLE connection and session manager and starts services gated on privacy
 * consent. initializePrivacyGatedServicesIfAllowed does nothing until the stored consent flag is
 * true. It then sets up crash reporting, records the system country, starts a region refresh if
 * location permission is granted, and registers the BLE session manager for lifecycle and BLE
 * events. Flags keep each of these steps to a single run.
 */
package com.dalvetro.VoxiGo;

import ble.BleConnection;
import ble.BleSessionManager;

import app.network.AppStartupTask;
import app.network.VoxiUtils;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import androidx.core.content.ContextCompat;

public final class VoxiGoApplication extends Application {
	private BleConnection bleManager;
	private BleSessionManager appAutoBleCoordinator;
	private boolean buglyInitialized;
	/**
	 * Set only after every step finishes, so a call made before consent returns early, leaves this
	 * false, and lets a later call still run the setup.
	 */
	private boolean privacyGatedServicesInitialized;

	/**
	 * buglyInitialized and the object lock ensure the crash reporter is configured only once, with
	 * ANR and native crash monitoring turned on.
	 */
	private synchronized void initializeBugly() {
		if (this.buglyInitialized) {
			return;
		}
		CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(getApplicationContext());
		userStrategy.setEnableANRCrashMonitor(true);
		userStrategy.setEnableCatchAnrTrace(true);
		userStrategy.setEnableRecordAnrMainStack(true);
		userStrategy.setEnableNativeCrashMonitor(true);
		userStrategy.setUploadSpotCrash(true);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, userStrategy);
		this.buglyInitialized = true;
	}
	/**
	 * Created lazily under the lock; building it calls getBleManager, so both getters share one
	 * BleConnection.
	 */
	public synchronized BleSessionManager getAppAutoBleCoordinator() {
		if (this.appAutoBleCoordinator == null) {
			this.appAutoBleCoordinator = new BleSessionManager(this, this.getBleManager());
		}

		return this.appAutoBleCoordinator;
	}
	public synchronized BleConnection getBleManager() {
		if (this.bleManager == null) {
			this.bleManager = new BleConnection(this);
		}

		return this.bleManager;
	}
	public synchronized void initializePrivacyGatedServicesIfAllowed() {
		if (this.privacyGatedServicesInitialized) {
			return;
		}
		final Context applicationContext = this.getApplicationContext();
		// Reads the consent flag from preferences. Without it, no crash reporting, country save,
		// location work or BLE registration happens.
		if (!applicationContext.getSharedPreferences("voxigo_startup_consent", 0).getBoolean("privacy_accepted_v1", false)) {
			return;
		}
		this.initializeBugly();
		final Context appContext = this.getApplicationContext();
		final String systemCountryCode = VoxiUtils.getSystemCountryCode();
		if (!systemCountryCode.isEmpty()) {
			VoxiUtils.saveStartupCountry(appContext, systemCountryCode, "system");
		}
		if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
			// checkSelfPermission returns 0 when a permission is granted, and either fine or
			// coarse location is enough. The refresh runs on its own daemon thread rather than the
			// caller's.
			final Thread thread = new Thread(new AppStartupTask(appContext, 1), "VoxiGo-RegionRefresh");
			thread.setDaemon(true);
			thread.start();
		}
		final BleSessionManager coordinator = this.getAppAutoBleCoordinator();
		// Registers the coordinator once for activity lifecycle and BLE events
		synchronized (coordinator) {
			if (!coordinator.scanStarted) {
				coordinator.application.registerActivityLifecycleCallbacks(coordinator);
				coordinator.bleSettings.addListener(coordinator);
				coordinator.scanStarted = true;
			}
		}
		this.privacyGatedServicesInitialized = true;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.initializePrivacyGatedServicesIfAllowed();
	}
}
