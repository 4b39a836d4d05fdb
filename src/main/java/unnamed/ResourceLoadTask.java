/*
 * Loads one stored record through a RouteParser. The stream is decoded with an XorInputStream
 * keyed by the session's second value, counted by a ProgressInputStream reporting to this task,
 * and parsed into the callback. isAvailable returns true when parsing ends without cancellation;
 * on most failures handleFailure deletes the record and its route entry and rethrows.
 */
package unnamed;

public class ResourceLoadTask extends Task {

	private final String description;
	private final String recordKey;
	private final RouteParser loader;
	private final ActionListener callback;

	public ResourceLoadTask(String description, String recordKey, ActionListener callback,
			Object source) {
		this.description = description;
		this.recordKey = recordKey;
		this.loader = new RouteParser(source, AppController.getInstance().getElapsed());
		this.callback = callback;
	}

	public boolean isAvailable() throws AppException2 {
		AppController app = AppController.getInstance();
		ServiceHub hub = app.getProfileStore();
		AbstractFileStore store = app.getServices();
		try {
			Integer length = store.getLength(this.recordKey);
			if (length != null) {
				// The stored length, when known, is passed on before reading starts.
				onItemSelected(length.intValue());
			}
			System.gc();
			String key = hub.getSession().getSecondValue();
			XorInputStream xorStream = new XorInputStream(store.openInput(this.recordKey), key);
			ProgressInputStream progressStream = new ProgressInputStream(xorStream, this);
			try {
				this.loader.parse(progressStream, this.callback);
			} finally {
				StreamUtil.closeInputQuietly(progressStream);
			}
			// A cancelled load reports false even though parsing returned.
			if (this.stopped) {
				return false;
			}
			return true;
		} catch (AppException4 storeEx) {
			handleFailure(AppException2.fatal(0x000000F5), hub);
			return false;
		} catch (CodecException codecEx) {
			// Codec and out-of-memory failures are rethrown wrapped, without deleting the record.
			throw new AppException2(0x000001F9, codecEx);
		} catch (OutOfMemoryError oom) {
			throw new AppException2(0x00000155, oom);
		} catch (Throwable error) {
			handleFailure(error, hub);
			return false;
		}
	}

	private final void handleFailure(Throwable error, ServiceHub hub) throws AppException2 {
		try {
			AppController app = AppController.getInstance();
			// Cleanup errors are ignored, so the original failure is still the one thrown.
			app.getServices().deleteStore(this.recordKey);
			hub.getRouteStore().removeByKey(this.recordKey);
		} catch (WrappedIOException ioex) {
			;
		}
		if (error instanceof AppException2) {
			throw (AppException2) error;
		}
		throw new AppException2(0x0000020A, error);
	}

	public synchronized void cancel() {
		super.cancel();
		this.loader.cancel();
	}

}
