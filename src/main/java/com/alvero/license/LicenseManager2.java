package com.alvero.license;

import com.alvero.Natives;
import com.alvero.component.DisposableRegistry;
import com.alvero.util.Assertions;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.StopWatch;
import com.alvero.util.concurrent.WorkerThreadFactory;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code LicenseManager2} class is responsible for managing licenses.
 * It provides functionalities to handle license configurations, activation, release and periodic
 * "alive" notifications about the current license.
 *
 * <p>
 * The license manager supports:
 * <ul>
 *   <li>Loading and saving license configurations from files.</li>
 *   <li>Activating and releasing licenses.</li>
 *   <li>Periodic "alive" notifications for the current license.</li>
 *   <li>Allowing listeners to handle released licenses.</li>
 * </ul>
 */
public abstract class LicenseManager2 {
	/**
	 * Application's home directory.
	 */
	@NotNull
	private final File myAppHome;
	/**
	 * Current license.
	 */
	@Nullable
	protected License currentLicense;
	/**
	 * License configurations.
	 */
	@NotNull
	private List<LicenseConfig> licenseConfigs = List.of();

	/**
	 * Whether a license has been loaded from a local config.
	 */
	protected boolean licenseLoaded;
	/**
	 * List of license handlers.
	 */
	@NotNull
	private final ArrayList<LicenseHandler> listeners = new ArrayList<>();
	/**
	 * Executor for sending periodic alive notifications.
	 */
	@NotNull
	private final ScheduledExecutorService aliveExecutor = new ScheduledThreadPoolExecutor(1, new WorkerThreadFactory());
	/**
	 * Last failed license key, if any.
	 */
	@Nullable
	private ServerKey lastFailedKey;

	/**
	 * Constructs a new {@code LicenseManager2} with the specified application home directory
	 * and disposable registry.
	 *
	 * @param myAppHome the application's home directory (must not be {@code null})
	 * @param myDisposableHolder the disposable registry (must not be {@code null})
	 * @throws IllegalArgumentException if {@code myAppHome} or {@code myDisposableHolder} is {@code null}
	 */
	public LicenseManager2(@NotNull File myAppHome, @NotNull DisposableRegistry myDisposableHolder) {
		this.myAppHome = myAppHome;

		// Only dispose() shuts aliveExecutor down, so the registry is what ends the periodic alive
		// calls.
		myDisposableHolder.register(this::dispose);

		// Configs are read before the notifier starts, and the first alive call runs one minute
		// later. The constructor leaves currentLicense null, so that call returns at once unless a
		// license was set by then.
		loadLicenseConfigs();
		startAliveNotifier();
	}

	/**
	 * Disposes this license manager.
	 * <p>
	 * This method stops periodic sending of "I'm alive!" requests and, if applicable,
	 * releases current license.
	 * </p>
	 */
	private void dispose() {
		// shutdown() lets an alive call that is already running finish but schedules no further
		// ones.
		stopAliveNotifier();

		final License lic = currentLicense;
		if (lic != null) {
			// A locked license is kept on dispose; only an unlocked one is released.
			if (!lic.isLocked()) {
				releaseLicense(lic);
			}
		}
	}

	/**
	 * @return current license; may be {@code null}
	 */
	@Nullable
	public final License getCurrentLicense() {
		return currentLicense;
	}

	/**
	 * @return current license
	 * @throws IllegalStateException if there is no current license
	 */
	@NotNull
	public final License requireCurrentLicense() {
		final License lic = currentLicense;
		if (lic == null) {
			Assertions.fail();
		}
		return lic;
	}

	/**
	 * Sets given license as current.
	 * 
	 * <p>
	 * If the id of the license changes, previous current license is released (if applicable).
	 * The license is saved and method {@link #onLicenseChanged(License, License)} is called.
	 * </p>
	 *
	 * @param license new license. May be {@code null}.
	 */
	public final void setLicense(@Nullable License license) {
		final License oldLicense = getCurrentLicense();
		// Release happens only when the id changes, with a null license counting as a null id.
		// Setting a license with the same id again releases nothing. Going from null to a license
		// releases nothing, and going from a license to null releases the old one.
		if (!Objects.equals(oldLicense != null ? oldLicense.getVersion() : null, license != null ? license.getVersion() : null)) {
			releaseLicense(oldLicense);
		}
		if (license != null) {
			currentLicense = license;
			Natives.satacdcm(license.getVersion());
		} else {
			currentLicense = null;
		}
		// saveLicense ignores null, so clearing the license leaves the config file as it was.
		// onLicenseChanged runs after currentLicense already holds the new value.
		saveLicense(license);
		onLicenseChanged(oldLicense, license);
	}

	/**
	 * @return {@code true} iff there is a current license and {@link License#isSupportAdvanced()} holds for it
	 */
	public final boolean isLicensed() {
		final License lic = currentLicense;
		return lic != null && lic.isSupportAdvanced();
	}

	/**
	 * Called after current license has been set.
	 *
	 * @param oldLicense old license. May be {@code null}.
	 * @param newLicense new license. May be {@code null}.
	 */
	protected void onLicenseChanged(@Nullable License oldLicense, @Nullable License newLicense) {}

	/**
	 * Acquires a license.
	 *
	 * <p>
	 * If there is a current license, the result is completed with {@code true} at once; otherwise
	 * method {@link #requestLicense(CompletableFuture)} (implemented by subclasses) is called in order to
	 * complete it.
	 * </p>
	 *
	 * @return result holder
	 */
	public final Future<Boolean> acquireLicenseAsync() {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		// With no current license, completing result is left to the subclass, which may do it
		// later or on another thread.
		if (currentLicense != null) {
			result.complete(true);
		} else {
			requestLicense(result);
		}
		return result;
	}

	/**
	 * Obtains a license when there is no current one and completes {@code result}.
	 *
	 * @param result value holder
	 */
	protected abstract void requestLicense(@NotNull CompletableFuture<Boolean> result);

	/**
	 * @return {@link ServerKey} which was unable to resolve to a valid {@link License} during last
	 * {@link #selectLicense()} invocation; may be {@code null}.
	 */
	@Nullable
	public ServerKey getLastFailedKey() {
		return lastFailedKey;
	}

	/**
	 * Selects a valid license.
	 *
	 * <p>
	 * It attempts to allocate a license for each {@link LicenseConfig}.
	 * If no license can be allocated, exception is thrown.
	 * </p>
	 *
	 * <p>
	 * Of the allocated licenses, the preferred one (see {@link #pickPreferred(List)}) is returned
	 * and all others are released.
	 * </p>
	 *
	 * @return a valid license. Not {@code null}.
	 * @throws LicenseException if a valid license cannot be found
	 */
	@SneakyThrows
	@NotNull
	public License selectLicense() {
		// Reset so a key that failed on an earlier call is not reported now. When several configs
		// fail, the key and exception of the last one are kept.
		lastFailedKey = null;
		LicenseException resultException = null;
		final List<License> goodLicenses = new ArrayList<>();
		final List<? extends LicenseConfig> configs = getLicenseConfigs();
		if (configs.isEmpty()) {
			// With no configs there is no caught exception to rethrow, so a denial is thrown
			// instead.
			throw new LicenseDeniedException();
		}
		for (final LicenseConfig licenseConfig : configs) {
			try {
				// Checked here, not only in allocateLicense, so an invalid config also sets
				// lastFailedKey and is skipped rather than asserted.
				if (!licenseConfig.isValid()) {
					throw new InvalidTokenException();
				}
				goodLicenses.add(allocateLicense(licenseConfig));
			} catch (LicenseException ex) {
				lastFailedKey = licenseConfig.getKey();
				resultException = ex;
			}
		}

		if (goodLicenses.isEmpty()) {
			// @SneakyThrows lets the checked exception leave a method with no throws clause.
			throw resultException != null ? resultException : new LicenseDeniedException();
		}

		License result = pickPreferred(goodLicenses);
		// The chosen license is dropped from the list so that every other allocated one is
		// released. For example, 3 allocated gives 1 returned and 2 released.
		goodLicenses.remove(result);
		for (License other : goodLicenses) {
			releaseLicense(other);
		}
		return result;
	}

	/**
	 * Releases given license.
	 *
	 * @param license license to release. May be {@code null}.
	 * @return {@code true} iff the license was actually released
	 */
	private boolean releaseLicense(@Nullable License license) {
		if (license == null) {
			return false;
		}

		final StopWatch timer = new StopWatch();
		// The return value comes from canRelease, but listeners are notified and the log is
		// written even when it is false.
		boolean released = LicenseActivator.canRelease(license);
		notifyReleased(license);
		Log.info("License released; time=" + timer + "; release=" + released);
		return released;
	}

	/**
	 * Prefers licenses with the "supadv" flag, if there are any.
	 *
	 * @param licenses non-empty list of licenses. Must not be {@code null}.
	 * @return a preferred license from {@code licenses}
	 */
	@NotNull
	private License pickPreferred(@NotNull List<License> licenses) {
		// Preference order: the "supadv" flag first, then no support end, then latest expiration.
		// A flagged license with a support end beats an unflagged one without a support end.
		final List<License> advanced = licenses.stream().filter(lic -> lic.licenseFlags.contains("supadv")).collect(Collectors.toList());
		if (!advanced.isEmpty()) {
			return pickStandard(advanced);
		} else {
			return pickStandard(licenses);
		}
	}

	/**
	 * Selects newest from {@code licenses} for which {@link License#hasSupportEnd()} is {@code false};
	 * or just newest if there are none.
	 *
	 * @param licenses non-empty list of licenses. Must not be {@code null}.
	 * @return selected license
	 */
	@NotNull
	private static License pickStandard(@NotNull List<License> licenses) {
		final List<License> goodSupport = licenses.stream().filter(lic -> !lic.hasSupportEnd()).collect(Collectors.toList());
		if (!goodSupport.isEmpty()) {
			return pickNewest(goodSupport);
		} else {
			return pickNewest(licenses);
		}
	}

	/**
	 * @param licenses non-empty list of licenses. Must not be {@code null}.
	 * @return a license with greatest expiration date from {@code licenses}
	 */
	@NotNull
	private static License pickNewest(@NotNull List<License> licenses) {
		// Sorts the given list in place, so selectLicense's goodLicenses is reordered before the
		// pick is removed. List.sort is stable, so of equal expirations the one later in the input
		// wins.
		licenses.sort(Comparator.comparing(License2::getExpiration));
		return licenses.get(licenses.size() - 1);
	}

	/**
	 * @param licenseConfig license config
	 * @return valid license allocated by {@code licenseConfig}
	 * @throws LicenseException if a valid license cannot be found
	 */
	@NotNull
	private License allocateLicense(@NotNull LicenseConfig licenseConfig) throws LicenseException {
		if (!licenseConfig.isValid()) {
			Assertions.fail();
		}

		final ServerKey key = licenseConfig.getKey();
		final LicenseKey extras = licenseConfig.getExtras();
		License result;
		// With extras the license is parsed locally and no server is contacted. Only this branch
		// sets licenseLoaded.
		if (extras != null) {
			final LicenseData data = LicenseManager.parseLicense(extras.getText(), true);
			result = new License(key, extras, data);
			result.runChecks();
			// a locked license with this feature needs a server URL in its key
			if (result.isLocked()) {
				if (result.hasShlsFeature()) {
					if (key.getServerUrl() == null) {
						throw new InvalidTokenException();
					}
				}
			}
			licenseLoaded = true;
		} else {
			StopWatch timer = new StopWatch();
			// Without extras the license comes from the server, and the round trip is timed for
			// the log.
			final License res = LicenseActivator.allocateLicense(key);
			Log.info("License allocated; time=" + timer);
			res.runChecks();
			result = res;
		}

		return result;
	}

	/**
	 * @return license configurations, not {@code null}
	 */
	@NotNull
	public List<? extends LicenseConfig> getLicenseConfigs() {
		return licenseConfigs;
	}

	/**
	 * Sets license configurations.
	 *
	 * @param configs new list of license configs. Must not be {@code null}.
	 */
	public final void setLicenseConfigs(@NotNull List<LicenseConfig> configs) {
		this.licenseConfigs = configs;
	}

	/**
	 * @param evaluation whether to use the evaluation license file
	 * @return license config file
	 */
	@NotNull
	private File configFile(boolean evaluation) {
		return new File(myAppHome, evaluation ? "am-eval-ym_2021_6.txt" : "am.txt");
	}

	/**
	 * Loads license configurations from files.
	 */
	private void loadLicenseConfigs() {
		final List<LicenseConfig> res = new ArrayList<>();

		// An explicit path replaces both default files. A null from read is skipped, so missing
		// configs leave an empty list rather than an error.
		final String licenseConfPath = Settings.getProperty("yk.licenseConfPath");
		if (!StringUtils.isEmpty(licenseConfPath)) {
			final LicenseConfig licenseConfig = LicenseConfig.read(new File(licenseConfPath));
			if (licenseConfig != null) {
				res.add(licenseConfig);
			}
		} else {
			// The evaluation file is read first, so its config precedes the regular one. That
			// order decides which failure selectLicense keeps last.
			for (final boolean evaluation : new boolean[]{true, false}) {
				final LicenseConfig licenseConfig = LicenseConfig.read(configFile(evaluation));
				if (licenseConfig != null) {
					res.add(licenseConfig);
				}
			}
		}
		setLicenseConfigs(res);
	}

	/**
	 * Saves given license data into the file.
	 * <p>
	 * Note: nothing is saved if setting {@code yk.doNotTouchLicenseConf} is on.
	 * </p>
	 *
	 * @param license license to save. Not saved if {@code null}.
	 */
	protected void saveLicense(@Nullable License license) {
		if (license == null) {
			return;
		}
		if (Settings.getBoolean("yk.doNotTouchLicenseConf", false)) {
			return;
		}

		final String licenseConfPath = Settings.getProperty("yk.licenseConfPath");
		File licenseFile;
		// Same path rule as loading, so a saved license is found again at the next start. Without
		// an explicit path, the "evaluation" flag picks the file.
		if (!StringUtils.isEmpty(licenseConfPath)) {
			licenseFile = new File(licenseConfPath);
		} else {
			final boolean evaluation = license.licenseFlags.contains("evaluation");
			licenseFile = configFile(evaluation);
		}
		LicenseManager.saveLicense(licenseFile, license);
	}

	/**
	 * Reloads current license from the license server.
	 *
	 * <p>
	 * If current license is not of floating type (see {@link License#isFloating()})
	 * then this method does nothing.
	 * </p>
	 *
	 * @return {@code true} iff the license has actually been reloaded
	 * @throws LicenseException if the license cannot be reloaded
	 */
	public final boolean refreshLicense() throws LicenseException {
		final License lic = currentLicense;
		if (lic != null) {
			// Returns false for no license or a non-floating one. The forced allocation goes
			// through setLicense, which releases the old license only if the id changed.
			if (lic.isFloating()) {
				setLicense(LicenseActivator.allocateLicenseForced(lic.getLicenseData()));
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases current license.
	 *
	 * <p>Note: if license has been released, it is unlocked and {@link #setLicense(License) set as the current one again.}</p>
	 *
	 * @return {@code true} iff license has been released
	 */
	public final boolean releaseCurrentLicense() {
		final License lic = currentLicense;
		final boolean released = releaseLicense(lic);
		if (released) {
			// lic is non-null here, because releaseLicense returns false for null. Re-setting it
			// keeps the same id, so it is not released twice, and it is saved in its unlocked
			// state.
			lic.setLocked(false);
			setLicense(lic);
		}
		return released;
	}

	/**
	 * Adds license handler.
	 *
	 * @param handler handler to add. Must not be {@code null}.
	 */
	public final void addListener(@NotNull LicenseHandler handler) {
		// A handler can be registered only once, so removeListener removes it completely.
		if (listeners.contains(handler)) {
			Assertions.fail();
		}
		listeners.add(handler);
	}

	/**
	 * Removes license handler.
	 * @param handler handler to remove. Must not be {@code null}.
	 */
	public final void removeListener(@NotNull LicenseHandler handler) {
		listeners.remove(handler);
	}

	/**
	 * Notifies listeners about released license.
	 *
	 * @param license released license. Must not be {@code null}.
	 */
	private void notifyReleased(@NotNull final License license) {
		// Handlers must not add or remove listeners from handleLicense, because the list is
		// iterated directly.
		for (final LicenseHandler l : listeners) {
			l.handleLicense(license);
		}
	}

	/**
	 * Starts sending "I'm alive" notifications once a minute.
	 */
	private void startAliveNotifier() {
		// Runs one minute after start and then every minute on a single thread. An exception
		// escaping sendAlive cancels all later runs.
		aliveExecutor.scheduleAtFixedRate(this::sendAlive, 1L, 1L, TimeUnit.MINUTES);
		Log.info("Alive notifier has been started");
	}

	/**
	 * Stops sending "I'm alive" notifications.
	 */
	private void stopAliveNotifier() {
		aliveExecutor.shutdown();
		Log.info("Alive notifier has been stopped");
	}

	/**
	 * Sends "I'm alive" request.
	 */
	private void sendAlive() {
		// Read once so that the checks and the validity call use the same license even if
		// setLicense runs meanwhile.
		final License lic = currentLicense;
		if (lic == null) {
			// no current license
			return;
		}
		if (!lic.isFloating() || lic.isLocked()) {
			// the license does not need any periodic check
			return;
		}
		LicenseActivator.checkValid(lic);
	}
}
