package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Datenrepraesentation eines Eintrags mit Bezeichnungen, Strasse, Bereich,
 * Gebaeude und Ecke
 * 
 */
public class PageRecord implements LoadableItem {

	protected short paging = 0;
	protected String[] labels;
	protected long[] labelIds;
	protected String street;
	protected long streetId = -1L;
	protected String area;
	protected long areaId = -1L;
	protected String building;
	protected String corner;

	/**
	 * Leerer Konstruktor, die Daten werden per load() gelesen
	 */
	public PageRecord() {
	}

	/**
	 * Konstruktor aus einem RouteEntry
	 * @param r
	 */
	public PageRecord(RouteEntry r) {
		this.labels = new String[] { r.getTitle() };
		this.labelIds = new long[] { r.getSequence() };
		this.street = r.getSubtitle();
		this.streetId = r.getWeight();
		this.area = r.getDescription();
		this.areaId = r.getRating();
		this.building = r.getNumber();
		this.corner = r.getCode();
	}

	public int getSize() {
		return 0;
	}

	/**
	 * Uebernahme der Daten aus dem Stream
	 * 
	 * @param in
	 * @throws IOException
	 */
	public void load(DataReader in) throws IOException {
		this.labels = in.readStringArray();
		this.labelIds = in.readLongArray();
		this.street = in.readString();
		this.streetId = in.readLong();
		this.area = in.readString();
		this.areaId = in.readLong();
		this.building = in.readString();
		this.corner = in.readString();
		this.paging = in.readShort();
	}

	/**
	 * Uebernahme von Daten aus einer Kette von Records
	 * 
	 * @param rs record
	 */
	public void apply(Record2 rs) {
		while (rs != null) {
			applyRecord(rs);
			rs = rs.next();
		}
		this.paging = 0;
	}

	/**
	 * Setzen des Paging-Status
	 * @param paging
	 */
	public void setPagingEnabled(boolean paging) {
		this.paging = (paging ? (short) 3 : (short) 1);
	}

	/**
	 * Uebernahme eines einzelnen Records
	 * 
	 * @param rec
	 */
	private void applyRecord(Record2 rec) {
		short type = rec.getType();
		if (type == 13) {
			this.areaId = rec.getLongValue();
			this.area = rec.getStringValue();
		} else if (type == 11) {
			this.streetId = rec.getLongValue();
			this.street = rec.getStringValue();
		} else if (type == 12) {
			this.streetId = rec.getLongValue();
			this.street = rec.getStringValue();
		} else if (rec.hasIndex()) {
			short index = rec.getIndex();
			if (this.labels.length <= index) {
				String[] newLabels = new String[index + 1];
				System.arraycopy(this.labels, 0, newLabels, 0, this.labels.length);
				this.labels = newLabels;
				long[] newIds = new long[index + 1];
				System.arraycopy(this.labelIds, 0, newIds, 0, this.labelIds.length);
				this.labelIds = newIds;
			}
			this.labelIds[index] = rec.getLongValue();
			this.labels[index] = rec.getStringValue();
		}
	}

	/**
	 * Setzen der Areadaten
	 * 
	 * @param area Bereichstext
	 */
	public void setArea(String area) {
		this.area = area;
		this.areaId = -1L;
	}

	/**
	 * Stringausgabe
	 */
	public String toString() {
		String s = "[";
		for (int i = 0; i < labels.length; i++) {
			s = s + formatId(labels[i], labelIds[i]) + ", ";
		}
		s = s + formatId(street, streetId) + ", ";
		s = s + formatId(area, areaId) + ", ";
		s = s + "building: " + building + ", corner: " + corner + ", paging: " + this.paging + "]";
		return s;
	}

	/**
	 * Hilfsmethode for toString()
	 * 
	 * @param s String
	 * @param id Id
	 * @return Formatierter String
	 */
	private String formatId(String s, long id) {
		return new StringBuffer().append(s).append(" (id: ").append(id).append(")").toString();
	}

	/**
	 * Serialisieren der Daten
	 */
	public void write(DataOutputStream out) throws IOException {
		StreamUtil.writeStringArray(labels, out);
		StreamUtil.writeLongArray(labelIds, out);
		out.writeUTF(street);
		out.writeLong(streetId);
		out.writeUTF(area);
		out.writeLong(areaId);
		out.writeUTF(building);
		out.writeUTF(corner);
		out.writeShort(paging);
	}

}
