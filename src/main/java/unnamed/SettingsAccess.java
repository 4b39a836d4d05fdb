package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The platform of this build: one file store shared by all, the backlight driver, the voice
 * player, and the device description sent at login.
 */
public class SettingsAccess extends AbstractKeyMap {
	private static AbstractFileStore store;

	public SettingsAccess() {
	}

	/**
	 * The same store for every caller, so that all share its read and write locks.
	 */
	public AbstractFileStore getFileStore() {
		synchronized (SettingsAccess.class) {
			if (store == null) {
				store = createCodec();
			}
			return store;
		}
	}

	public AbstractStep getBacklightDriver() {
		return createScreen();
	}

	public SoundPlayer createSoundPlayer(ThreadPool pool) throws IOException, MediaException {
		return createSession(pool);
	}

	public String getPlatformId() {
		return deviceInfo();
	}

	public String getLocale() {
		return deviceInfo();
	}

	public void launch(int what) {
		onState(what);
	}

	/**
	 * True where the voice clips can be played, so that the sound test and the volume control
	 * are offered. A host that reports no types gets MP3, as ResourceLoader2.findSupportedProtocol
	 * chooses for it.
	 */
	public static boolean isTestMode() {
		final String[] types = Manager.getSupportedContentTypes(null);
		if (types == null || types.length == 0) {
			return true;
		}
		for (int i = 0; i < types.length; i++) {
			if ("audio/mpeg".equals(types[i]) || "audio/mp3".equals(types[i])) {
				return true;
			}
		}
		return false;
	}
}
