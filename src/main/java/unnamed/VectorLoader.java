package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holt Vektoren ueber die Session ab
 * 
 */
public final class VectorLoader extends AsyncOperation {
	private final Vector vectors = new Vector();

	/**
	 * Abholen aller Vektoren
	 */
	protected boolean doRun() throws IOException, AppException2, ConfigException {
		try {
			// Anfordern der Daten
			byte typ = session.exchange((byte) 53);
			DataInputStream in = session.getInput();
			// Einlesen der Antwort
			if (typ == 54) {
				// Anzahl der Vektoren
				int ebenen = in.readInt();
				for (int x = 0; x < ebenen; x += 1) {
					// Anzahl der Eintraege -> Vector
					int linien = in.readInt();
					Vector vec = new Vector(linien);
					for (int i = 0; i < linien; i += 1) {
						vec.addElement(StreamUtil.readStringArray(in));
					}
					vectors.addElement(vec);
				}
				return true;
			}
			else {
				ErrorHandler.readError(session, typ);
			}
			return false;
		}
		catch (WrappedIOException wrap) {
			ErrorHandler.throwFailure(wrap);
			return false;
		}
	}

	public Vector getVectors() {
		return vectors;
	}
}
