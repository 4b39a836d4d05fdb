/*
 * Central application object. The constructor builds the platform access, file store, backlight
 * and key helpers, the timer thread, the "main" thread pool and the location and navigation
 * helpers. initialize(MIDlet, Hashtable, SplashView) has to run first: it stores the MIDlet, the
 * config table and the splash that the no-argument initialize() then reads. initialize() does the
 * staged startup, updating the splash status as it goes, and publishes the static instance that
 * getInstance returns. Other classes reach shared services through the getters. Package-level
 * static accessors give helper objects access to the private location provider, the MIDlet and
 * shutdown.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class AppController
	implements Lifecycle
{

	/**
	 * Labels for the five stored timeshift values 0 to 4. Value 2 means no shift, which matches
	 * the "- 2" in the offset formula.
	 */
	public static final String timeshiftLabels[] = {
		"- 2h", "- 1h", "0h", "+ 1h", "+ 2h"
	};
	private MIDlet midlet;
	private Hashtable config;
	private SplashView progressListener;
	private Display display;
	private DialogFactory screenManager;
	private final SettingsAccess platform;
	private final AbstractFileStore services;
	private final UpdateThread locationTracker;
	private final NavigationController notifier;
	private MapController mapLayer;
	private final ConnectionKeeper navigator;
	private ServiceHub profileStore;
	private Class engineClass;
	private LocationSource locationProvider;
	private ThreadPool mainContext;
	private SoundPlayer worker;
	private Odometer odometer;
	private final KeyCodeMapper resourcePool;
	private BacklightController gaugeHandler;
	private long startTime;
	private DelayedTaskThread timer;
	private SunCalculator dayNightSwitcher;
	private CountryBorder connectionManager;
	private int leadColor;
	private long timeshiftOffset;
	private static AppController instance;
	private byte dayAlpha;
	private byte nightAlpha;

	public AppController() {
		// Both overlay alphas start at -128, the byte minimum, until setOverlayAlphas replaces
		// them.
		dayAlpha = -128;
		nightAlpha = -128;
		platform = new SettingsAccess();
		// The file store comes from platform, so platform has to be created before it.
		services = platform.getFileStore();
		gaugeHandler = new BacklightController(platform.getBacklightDriver());
		resourcePool = new KeyCodeMapper(AbstractKeyMap.TIME_RANGES);
		timer = new DelayedTaskThread(100L);
		mainContext = new ThreadPool("main");
		// The connection keeper shares the "main" pool created just above.
		navigator = new ConnectionKeeper(this, mainContext);
		odometer = new Odometer();
		dayNightSwitcher = new SunCalculator();
		locationTracker = new UpdateThread(this);
		notifier = new NavigationController(this);
	}

	/**
	 * Must run before initialize(), because it stores the config table and splash that
	 * initialize() reads through getLocalized and setStatus.
	 */
	public void initialize(MIDlet midlet1, Hashtable hashtable, SplashView splashview) {
		midlet = midlet1;
		config = hashtable;
		progressListener = splashview;
		display = Display.getDisplay(midlet1);
		screenManager = new DialogFactory(display, resourcePool, gaugeHandler, false);
		// "lead.color" is parsed as hexadecimal; for example "ff0000" gives 16711680. A missing
		// key passes null to parseInt, which throws NumberFormatException.
		leadColor = Integer.parseInt((String)config.get("lead.color"), 16);
		// The tracker thread starts here, before the staged startup in initialize().
		locationTracker.start();
	}

	public void activate() {
	}

	public void deactivate() {
		if (worker != null)
			worker.stopPlayback();
	}

	/**
	 * Runs the immediate shutdown path of showSplash. If that throws, the failure is swallowed
	 * when flag is true; when flag is false a RuntimeException with localized text 240 is thrown
	 * instead.
	 */
	public void setSuspended(boolean flag) {
		try {
			showSplash(true);
		}
		catch(Throwable throwable) {
			if (!flag)
				throw new RuntimeException(StringTable.getString(240));
		}
		return;
	}

	public void initialize() {
		try {
			connectionManager = new CountryBorder();
		} catch (IOException ioe) {
			// Startup goes on after the alert, with connectionManager left null.
			showFatalError("CS");
		}
		progressListener.setStatus("....");
		// getInstance stops throwing from this point on.
		instance = this;
		timer.start();
		// StringTable has to be initialised here, before any StringTable.getString or message
		// dialog further down.
		StringTable.init(getLocalized("naviexpert.locale"));
		progressListener.setStatus("...");
		profileStore = new ServiceHub();
		profileStore.initModules();
		gaugeHandler.init();
		PreferenceRegistry properties = profileStore.getSettings();
		progressListener.setStatus("..");
		locationProvider = new DefaultLocationSource();
		// Prefer the first engine class and fall back to the second one
		try {
			// The first lookup catches any Throwable, but the fallback catches only
			// ClassNotFoundException; if neither class loads, startup aborts with a
			// RuntimeException.
			engineClass = Class.forName("unnamed.DeviceDiscovery");
		} catch (Throwable e) {
			try {
				engineClass = Class.forName("unnamed.SerialDeviceFinder");
			} catch (ClassNotFoundException cnfe) {
				throw new RuntimeException(cnfe.getMessage());
			}
		}
		// Saved odometer state is loaded before the odometer is registered to receive positions.
		odometer.loadSaved();
		locationProvider.addListener(odometer);
		locationProvider.addListener(new PositionTracker(mainContext, properties));
		locationProvider.addListener(PositionReporter.getInstance());
		// Auto GPS defaults to on. An AppException2 from ensureRunning is ignored, and startup
		// continues without a running provider.
		if (properties.getBoolean("user.auto_gps", true)) {
			try {
				locationProvider.ensureRunning();
			} catch (AppException2 ex) {
			}
		}
		navigator.start();
		mapLayer = new MapController(profileStore.getHintStore());
		if (properties.getBoolean("user.day_night_switching", true))
			timer.schedule(dayNightSwitcher);
		boolean togglePresent = false;
		boolean stepOneVisible = false;
		// The wizard is offered only when the session holds no values and "user.wizard_passed" is
		// still 0, its default.
		boolean launchWizard = !profileStore.getSession().hasValues() && properties.getLong("user.wizard_passed", 0L) == 0L;
		if (launchWizard) {
			StartupTask startupTask = new StartupTask();
			startupTask.run();
			togglePresent = startupTask.hasStepFour();
			startupTask.hasStepTwo();
			stepOneVisible = startupTask.hasStepOne();
			if (stepOneVisible) {
				// The flag is stored only when step one was shown; otherwise the wizard is offered
				// again on the next start while the session stays empty.
				properties.putLong("user.wizard_passed", 1L);
			}
		}
		// Read again after the wizard, so that values it stored count as logged in.
		boolean loggedIn = profileStore.getSession().hasValues();
		if (loggedIn && properties.getBoolean("user.auto.server.connection", true))
			navigator.requestConnect();
		// The splash gets a final null status and the reference is dropped; it is not updated
		// after this.
		progressListener.setStatus((String)null);
		progressListener = null;
		services.isWritable("mp.backgroundmap");
		if (loggedIn) {
			boolean bgMapPresent;
			try {
				// A failed existence check counts as no background map.
				bgMapPresent = services.exists("nx.bgmap.0");
			}
			catch(WrappedIOException e) {
				bgMapPresent = false;
			}
			if (!bgMapPresent && MessageDialog.askNo(StringTable.getString(104), StringTable.getString(31)))
				MapLoader.checkAvailable();
			if (properties.getBoolean("user.bgmap_visible", true))
				mapLayer.searchBy("nx.bgmap.0");
			checkWorkerSafely();
		}
		// This follow-up question is asked only when the wizard ran and reported both step four
		// and step one.
		if (togglePresent && stepOneVisible && MessageDialog.askNoByKeys(502, 501)) {
			try {
				notifier.finishInput(mapLayer);
			} catch (AppException2 ex) {
				ex.display();
			}
		}
		// The stored index minus 2, in hours, becomes milliseconds. For example, index 4 gives
		// +7200000 ms (+2 h), and the default 2 gives 0.
		timeshiftOffset = (properties.getLong("settings.other.timeshift", 2L) - 2L) * 3600000L;
	}

	private void checkWorkerSafely() {
		try {
			ensureWorker();
		} catch (AppException2 ex) {
			ex.display();
		}
	}

	/**
	 * Throws NullPointerException until initialize() has run.
	 */
	public static AppController getInstance() {
		if (instance == null)
			throw new NullPointerException();
		else
			return instance;
	}

	public DialogFactory getScreenManager() {
		return screenManager;
	}

	public AbstractFileStore getServices() {
		return services;
	}

	public ThreadPool getMainContext() {
		return mainContext;
	}

	public ConnectionKeeper getNavigator() {
		return navigator;
	}

	public void showError(String title, String message) {
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		// -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
		alert.setTimeout(-2);
		setScreen(alert);
	}

	public void setScreen(Displayable screen) {
		// An alert cannot replace another alert, so show a blank form first
		if (screen instanceof Alert && display.getCurrent() instanceof Alert) {
			Form blocker = new Form("");
			display.setCurrent(blocker);
			// Polls every 250 ms until the blank form is actually current; interrupts are ignored
			// and polling continues.
			while (display.getCurrent() != blocker) {
				try {
					Thread.sleep(250L);
				} catch (InterruptedException e) {
				}
			}
		}
		display.setCurrent(screen);
	}

	public void showAlert(Alert alert, Displayable returnScreen) {
		display.setCurrent(alert, returnScreen);
	}

	/**
	 * The callback is queued with callSerially, so it runs on the UI event thread after the alert
	 * has been set.
	 */
	private void showAlertThen(Alert alert, Runnable callback) {
		display.setCurrent(alert);
		display.callSerially(callback);
	}

	public UpdateThread getLocationTracker() {
		return locationTracker;
	}

	public NavigationController getAlarms() {
		return notifier;
	}

	public ServiceHub getProfileStore() {
		return profileStore;
	}

	public SunCalculator getDayNightSwitcher() {
		return dayNightSwitcher;
	}

	public LocationSource getLocationProvider() {
		return locationProvider;
	}

	public SoundPlayer getWorker() {
		return worker;
	}

	/**
	 * Replaces the worker field without stopping an existing one; ensureWorker calls this only
	 * when the field is null.
	 */
	public void startWorker() throws IOException, MediaException {
		worker = platform.createSoundPlayer(mainContext);
	}

	public void stopWorker() {
		if (worker != null)
			((Worker)worker).killWorker();
		worker = null;
	}

	public final Odometer getOdometer() {
		return odometer;
	}

	public final SettingsAccess getPlatform() {
		return platform;
	}

	public final BacklightController getGaugeHandler() {
		return gaugeHandler;
	}

	/**
	 * Reads the config table passed to initialize(MIDlet, ...), not StringTable. A missing key
	 * throws a RuntimeException naming the key.
	 */
	public String getLocalized(String key) {
		if (!config.containsKey(key)) {
			String message = (new StringBuffer()).append("Missing key: ").append(key).toString();
			throw new RuntimeException(message);
		}
		return (String)config.get(key);
	}

	/**
	 * A non-empty "serversList" setting overrides the configured "server.conn.urls". For example,
	 * "a,b" yields {a, a, b}.
	 */
	public String[] getServerUrls() {
		String settings = profileStore.getSettings().getString("serversList", null);
		if (settings == null || settings.length() == 0) {
			settings = getLocalized("server.conn.urls");
		}
		String urls[] = TextUtil.split(settings, ',');
		// The first URL comes first and is then repeated with the full list
		String allUrls[] = new String[1 + urls.length];
		allUrls[0] = urls[0];
		System.arraycopy(urls, 0, allUrls, 1, urls.length);
		return allUrls;
	}

	/**
	 * With GPRS roaming off and no status-1 fix, the last stored coordinates (default 0, 0) are
	 * tested against the border; otherwise the current coordinate is tested.
	 */
	public boolean hasLocationFix() {
		GeoCoordinate current = new GeoCoordinate();
		PreferenceRegistry userPrefs = profileStore.getSettings();
		GeoCoordinate lastKnown = new GeoCoordinate(userPrefs.getLong("gps.LastKnownLon", 0L), userPrefs.getLong("gps.LastKnownLat", 0L));
		int status = locationProvider.getCurrentCoordinate(current);
		return !userPrefs.getBoolean("user.roaming.gprs", false) && status != 1 ? connectionManager.containsPoint(lastKnown) : connectionManager.containsPoint(current);
	}

	public KeyCodeMapper getKeyCodeMapper() {
		return resourcePool;
	}

	/**
	 * An IOException maps to message id 106, and a MediaException to the concatenated texts 570
	 * and 293.
	 */
	public void ensureWorker() throws AppException2 {
		try {
			if (worker == null)
				startWorker();
		}
		catch(IOException e) {
			throw new AppException2(106);
		}
		catch(MediaException e) {
			throw new AppException2((new StringBuffer()).append(StringTable.getString(570)).append(StringTable.getString(293)).toString());
		}
	}

	public DelayedTaskThread getTimer() {
		return timer;
	}

	public MapController getMapLayer() {
		return mapLayer;
	}

	/**
	 * Each call creates a fresh TileSource. Instantiation or access failures return null rather
	 * than throwing.
	 */
	public TileSource createEngine() {
		try {
			return engineClass == null ? null : (TileSource)engineClass.newInstance();
		}
		catch(InstantiationException e) {
			return null;
		}
		catch(IllegalAccessException e) {
			return null;
		}
	}

	public boolean hasEngine() {
		return engineClass != null;
	}

	/**
	 * Steps run in order: start the WorkerKiller thread, stop the timer, save the odometer
	 * (failure ignored), flush the map queue, shut down the worker, kill the pool, then wait for
	 * the tracker.
	 */
	private void shutdown() {
		long time0 = System.currentTimeMillis();
		(new WorkerKiller(this)).start();
		if (timer != null)
			timer.shutdown();
		try {
			odometer.save();
		}
		catch(WrappedIOException e) {
		}
		if (mapLayer != null)
			mapLayer.processQueue();
		if (worker != null)
			worker.shutdown();
		if (mainContext != null)
			mainContext.killAll();
		if (locationTracker != null)
			locationTracker.waitFinished();
		long time1 = System.currentTimeMillis() - time0;
		// Give a running location provider up to ten seconds in total to stop
		if (locationProvider != null && locationProvider.isAlive() && time1 <= 10000L) {
			try {
				Thread.sleep(10000L - time1);
			}
			catch(InterruptedException e) {
			}
		}
		if (gaugeHandler != null)
			gaugeHandler.refresh();
	}

	/**
	 * The alert times out after 20 s and carries a command of type 7 (Command.EXIT). StartupRunner
	 * is queued after it. If building the alert fails, the MIDlet is destroyed directly.
	 */
	public void showFatalError(String msg) {
		try {
			String title = StringTable.getString(6);
			Alert alert = new Alert(title, (new StringBuffer()).append(title).append(":\n").append(msg).toString(), null, AlertType.ERROR);
			alert.setTimeout(20000);
			alert.addCommand(new Command(StringTable.getString(120), 7, 0));
			alert.setCommandListener(new AlertListener(this, alert));
			showAlertThen(alert, new StartupRunner(this));
		}
		catch(Throwable e) {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * An ExitTimer starts in both cases. When flag is true, DestroyTask runs at once; otherwise an
	 * info alert with an indefinite, continuously running gauge (-1, 2) is shown and the task is
	 * queued after it.
	 */
	public final void showSplash(boolean flag) {
		(new ExitTimer(this)).start();
		Runnable runnable = new DestroyTask(this);
		if (flag) {
			runnable.run();
		} else {
			Alert alert = new Alert(StringTable.getString(294), StringTable.getString(48), null, AlertType.INFO);
			try {
				alert.setIndicator(new Gauge(null, false, -1, 2));
			} catch (IllegalArgumentException e) {
				// MicroEmulator 2.0.4 refuses every gauge as an alert indicator; the alert is then
				// shown without one.
			}
			showAlertThen(alert, runnable);
		}
	}

	public void callPhone(String phoneNumber) {
		try {
			// A ConnectionNotFoundException is ignored, so the caller gets no sign of failure.
			midlet.platformRequest((new StringBuffer()).append("tel:").append(phoneNumber).toString());
		}
		catch(ConnectionNotFoundException e) {
		}
	}

	public boolean openUrl(String url) {
		try {
			midlet.platformRequest(url);
			return true;
		}
		catch(ConnectionNotFoundException e) {
			return false;
		}
	}

	/**
	 * The argument is time already elapsed. For example, setStartTime(5000) followed 1000 ms later
	 * by getElapsed() returns 6000.
	 */
	public void setStartTime(long time) {
		startTime = System.currentTimeMillis() - time;
	}

	public long getElapsed() {
		return System.currentTimeMillis() - startTime;
	}

	public long getCurrentTime() {
		// Wall-clock time shifted by the offset derived from the stored timeshift index.
		return System.currentTimeMillis() + timeshiftOffset;
	}

	public String getBrandName() {
		return getLocalized("brand.name");
	}

	public boolean isLoggedIn() {
		// True once a GPS receiver is stored; it gates the GPS entries of the menus.
		return profileStore.getGameState().getDevice() != null;
	}

	public boolean hasValidPosition() {
		GeoCoordinate position = new GeoCoordinate();
		// Status 1 from getCurrentCoordinate is the only status accepted as a valid position.
		return isLoggedIn() && locationProvider.getCurrentCoordinate(position) == 1;
	}

	public CountryBorder getConnectionManager() {
		return connectionManager;
	}

	public int getLeadColor() {
		return leadColor;
	}

	// The stored timeshift is an index into timeshiftLabels; 2 means no shift
	public final int getTimeshift() {
		return (int)getInstance().getProfileStore().getSettings().getLong("settings.other.timeshift", 2L);
	}

	/**
	 * Takes the stored index 0 to 4, the same value getTimeshift returns. For example, 3 stores 3
	 * and sets the offset to 3600000 ms.
	 */
	public final void setTimeshift(int offsetHours) {
		long offsetMs = (offsetHours - 2) * 3600000;
		getInstance().getProfileStore().getSettings().putLong("settings.other.timeshift", offsetHours);
		timeshiftOffset = offsetMs;
	}

	public final boolean isCloseConfirm() {
		return getInstance().getProfileStore().getSettings().getBoolean("settings.other.close_confirm", true);
	}

	public final void setCloseConfirm(boolean value) {
		getInstance().getProfileStore().getSettings().putBoolean("settings.other.close_confirm", value);
	}

	public void setOverlayAlphas(byte day, byte night) {
		dayAlpha = day;
		nightAlpha = night;
	}

	public byte getDayAlpha() {
		return dayAlpha;
	}

	public byte getNightAlpha() {
		return nightAlpha;
	}

	/**
	 * Static accessors that let package classes holding this controller reach its private state.
	 */
	static LocationSource getLocationProviderOf(AppController appController) {
		return appController.locationProvider;
	}

	static MIDlet getMidletOf(AppController appController) {
		return appController.midlet;
	}

	static void shutdownOf(AppController appController) {
		appController.shutdown();
	}
}
