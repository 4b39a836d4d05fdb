/*
 * Edits a coordinate through a ten-field form: a hemisphere choice plus degrees, minutes, seconds
 * and fraction for longitude, then the same for latitude. Current values are shown without sign,
 * and the hemisphere is taken from isNegative. On confirmation, the sign of the chosen hemisphere
 * is applied to every component before they are written back.
 */
package unnamed;

public class CoordinateEditor {
	/**
	 * Gives a fresh coordinate already marked initialized.
	 */
	public static GpsCoordinate newState() {
		GpsCoordinate result = new GpsCoordinate();
		result.setInitialized(true);
		return result;
	}

	public static boolean[] editCoordinates(String title,
			GpsCoordinate coordinate) {
		short lonDeg = coordinate.getLonDegrees();
		short lonMin = coordinate.getLonMinutes();
		short lonSec = coordinate.getLonSeconds();
		short lonTmp = coordinate.getLonFraction();
		// Seeds the choice: index 0 for W, 1 for E.
		boolean lonWest = GpsCoordinate.isNegative(
				lonDeg, lonMin, lonSec, lonTmp);
		ChoiceOption menuItem1 = new ChoiceOption(197, new String[] { "W", "E" },
				(lonWest ? 0 : 1));
		// Limits are 179 for longitude degrees, 89 for latitude degrees, 59 for minutes and
		// seconds, and 99 for the fraction.
		IntegerField menuItem2 = new IntegerField2(596, Math.abs(lonDeg),
				179);
		IntegerField menuItem3 = new IntegerField2(600, Math.abs(lonMin),
				59);
		IntegerField menuItem4 = new IntegerField2(606, Math.abs(lonSec),
				59);
		IntegerField menuItem5 = new IntegerField2(599, Math.abs(lonTmp),
				99);
		short latDeg = coordinate.getLatDegrees();
		short latMin = coordinate.getLatMinutes();
		short latSec = coordinate.getLatSeconds();
		short latTmp = coordinate.getLatFraction();
		boolean latSouth = GpsCoordinate.isNegative(
				latDeg, latMin, latSec, latTmp);
		ChoiceOption menuItem6 = new ChoiceOption(196, new String[] { "S", "N" },
				(latSouth ? 0 : 1));
		IntegerField menuItem7 = new IntegerField2(596, Math.abs(latDeg),
				89);
		IntegerField menuItem8 = new IntegerField2(600, Math.abs(latMin),
				59);
		IntegerField menuItem9 = new IntegerField2(606, Math.abs(latSec),
				59);
		IntegerField menuItem10 = new IntegerField2(599, Math.abs(latTmp),
				99);
		MenuEntry2[] menuItems = {menuItem1, menuItem2, menuItem3, menuItem4,
				menuItem5, menuItem6, menuItem7, menuItem8, menuItem9, menuItem10};
		// The coordinate is changed only when show returns a positive value.
		int result = new ItemForm(title, menuItems).show();
		if (result > 0) {
			// first choice (W or S) gives a negative sign
			int lonSign = 2 * menuItem1.getSelected() - 1;
			int latSign = 2 * menuItem6.getSelected() - 1;
			coordinate.setLonDegrees((short) (Math.abs(menuItem2
					.getValue()) * lonSign));
			coordinate.setLonMinutes((short) (Math.abs(menuItem3
					.getValue()) * lonSign));
			coordinate.setLonSeconds((short) (Math.abs(menuItem4
					.getValue()) * lonSign));
			coordinate.setLonFraction((short) (Math.abs(menuItem5
					.getValue()) * lonSign));
			coordinate.setLatDegrees((short) (Math.abs(menuItem7
					.getValue()) * latSign));
			coordinate.setLatMinutes((short) (Math.abs(menuItem8
					.getValue()) * latSign));
			coordinate.setLatSeconds((short) (Math.abs(menuItem9
					.getValue()) * latSign));
			coordinate.setLatFraction((short) (Math.abs(menuItem10
					.getValue()) * latSign));
			coordinate.setInitialized(true);
			// The first flag reports whether the coordinate was updated.
			return new boolean[] { true, false };
		}
		// The second flag is true only when show returned -1, which separates that outcome from
		// other non-positive results.
		return new boolean[] { false, result == -1 };
	}
}
