/*
 * Starts the application in two stages. The first startApp call reads a UTF-8 properties resource
 * and a splash image, shows a full-screen splash built from those properties, and starts a
 * low-priority thread. That thread (run) loads the controller class by name and hands it the
 * MIDlet, the properties and the splash. Only then does it store the controller as runtime, so
 * lifecycle calls that arrive earlier find runtime null and do nothing. Later startApp, pauseApp
 * and destroyApp calls are forwarded to the stored runtime.
 */
package com.pellevio;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Lifecycle;
import unnamed.SplashView;
import unnamed.TextUtil;

public class PelleVioBootstrap extends MIDlet implements Runnable {
	private boolean started;
	private Hashtable properties;
	private SplashView splash;
	private Lifecycle runtime;

	protected void startApp() {
		// The started flag separates the first launch from a resume after pause; a resume only
		// reactivates the runtime.
		if (started) {
			if (runtime != null) {
				runtime.activate();
			}
			return;
		}
		started = true;
		Image image;
		try {
			InputStream stream = getClass().getResourceAsStream(
					"/res/naviexpert.properties");
			Reader reader = new InputStreamReader(stream, "UTF-8");
			properties = TextUtil.readProperties(reader);
			reader.close();
			image = Image.createImage("/res/gfx/splash.png");
		} catch (Exception err) {
			// Any failure while loading the resources aborts startup, and only the exception's
			// text survives in the new RuntimeException.
			throw new RuntimeException(err.toString());
		}
		// Colour properties are hexadecimal, so "FF0000" parses to 16711680; a missing colour key
		// gives parseInt a null and throws NumberFormatException.
		splash = new SplashView(image, (String) properties
				.get("naviexpert.mapinfo"), (String) properties
				.get("naviexpert.version"), Integer.parseInt((String) properties
				.get("splash.bg.color"), 16), Integer.parseInt((String) properties
				.get("splash.caption.color"), 16), Integer.parseInt((String) properties
				.get("splash.label.color"), 16), Integer.parseInt((String) properties
				.get("splash.message.color"), 16), (String) properties
				.get("splash.gradient.color"));
		Display.getDisplay(this).setCurrent(splash);
		splash.setFullScreenMode(true);
		Thread thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	protected void pauseApp() {
		if (runtime != null) {
			runtime.deactivate();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		if (runtime != null) {
			runtime.setSuspended(unconditional);
		}
	}

	public void run() {
		try {
			Lifecycle instance = (Lifecycle) Class.forName("unnamed.AppController").newInstance();
			instance.initialize(this, properties, splash);
			// The splash reference is dropped once handed over, and runtime is assigned only after
			// initialize has succeeded.
			splash = null;
			runtime = instance;
			instance.activate();
		} catch (ClassNotFoundException err) {
			showFatalError("Class not found: " + err.toString());
		} catch (Exception err) {
			showFatalError("Runtime exception: " + err.toString());
		}
	}

	private final void showFatalError(String message) {
		Alert alert = new Alert("Fatal error", message, null, AlertType.ERROR);
		// FOREVER keeps the alert on screen until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert);
	}
}
