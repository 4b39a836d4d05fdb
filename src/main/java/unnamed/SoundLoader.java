/*
 * Loads sound clips into memory as byte arrays read from bundled mp3 resources under a
 * locale-specific path.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundLoader extends AudioBase {
	public SoundLoader(final RawSource rawSource) {
		super(rawSource);
	}

	public void loadAll() throws IOException {
		super.loadAll();
	}

	protected final byte[] readResource(final String s) {
		try {
			// With locale value "en" and name "turn", the path becomes
			// "/res/i18n/en/sounds/mp3/turn.mp3".
			final InputStream openResource = ResourceLoader.openResource(new StringBuffer().
					append("/res/i18n/").
					append(AppController.getInstance().getLocalized("naviexpert.locale")).
					append("/sounds/").
					append("mp3").
					append("/").
					append(s).
					append(".mp3").toString());
			try {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// The whole resource is buffered in memory. The finally block closes the input
				// even when copying fails.
				StreamUtil.copyStream(openResource, byteArrayOutputStream);
				byteArrayOutputStream.close();
				return byteArrayOutputStream.toByteArray();
			} finally {
				StreamUtil.closeInputQuietly(openResource);
			}
		} catch (Throwable t) {
			// Any failure, checked or not, propagates unchanged, because the method declares no
			// exceptions.
			throw rethrowUnchecked(t);
		}
	}

	// Rethrows any exception without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		// T is erased, so the cast never checks. At the call site T is inferred as unchecked,
		// which lets checked exceptions pass undeclared. The RuntimeException return type lets
		// callers write throw, but the method never returns.
		throw (T) thrown;
	}
}
