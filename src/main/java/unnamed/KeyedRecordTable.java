/*
 * Reads a type, a label and a short count, then that many OfferDetails, keyed by each offer's
 * friendly name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Titled table of OfferDetails, keyed by their friendly names.
 */
public class KeyedRecordTable extends Attributed {

	public void readFrom(DataInputStream is) throws IOException {
		type = is.readUTF();
		label = is.readUTF();
		// readShort is signed, so a negative count reads no offers.
		int count = is.readShort();

		attributes.clear();
		for (int i = 0; i < count; i++) {
			OfferDetails offer = new OfferDetails();
			offer.readFrom(is);
			attributes.put(offer.getFriendlyName(), offer);
		}
	}

	public boolean equals(Object actor) {
		if (this == actor) return true;
		if (!(actor instanceof KeyedRecordTable)) return false;
		return super.equals(actor);
	}

}
