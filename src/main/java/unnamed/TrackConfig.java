/*
 * Gathers route settings from user dialogs. readTimeout loops on a form until the user gives a
 * positive delay or cancels, taking it from two integer fields or from the preset delays table.
 * The labels for that table are built on the first call. readGpsMode maps a choice-screen
 * selection to a road type code, and getGpsTrack combines that code with the location provider's
 * GPS data into a RouteRequest.
 */
package unnamed;

public class TrackConfig {

    /**
     * Asks the user for a delay until a positive one is given.
     *
     * @return delay or -1, if the operation was cancelled
     */
    public static int readTimeout() {
        // labels is filled from StringTable on first use and kept for later calls.
        if (labels == null) initLabels();

        for (; ;) {
            IntegerField f1 = new IntegerField(193, 0);
            IntegerField f2 = new IntegerField(232, 0);
            ChoiceOption f3 = new ChoiceOption(302, labels, 0);
            ItemForm f = new ItemForm(27,
                    new MenuEntry2[]{f1, f2, f3});
            int result = f.show();

            if (result == -1) {
                return -1;
            }

            int delay = 0;

            // A result of 0 leaves delay at 0, so the message is shown and the form appears again.
            if (result > 0) {
                // Index 0, or a hidden choice, means the typed values. Example: 2 and 500 give 2 *
                // 1000 + 500 = 2500; otherwise selected 4 gives delays[4] = 500.
                int selected = f3.isVisible() ? f3.getSelected() : 0;

                if (selected == 0) {
                    delay = f1.getValue() * 1000 + f2.getValue();
                } else {
                    delay = delays[selected];
                }
            }

            if (delay > 0) {
                return delay;
            }

            MessageDialog.showMessageKey(26);
        }
    }

    public static Task createTrack(byte roadTypes, GeoCoordinate from, GeoCoordinate to, int initialDistance) {
        return new RouteRequest(roadTypes, from, to, initialDistance);
    }

    /**
     * Reads GPS data and creates new route request.
     */
    public static Task getGpsTrack() {
        byte roadTypes = readGpsMode();

        if (roadTypes == -1) {
            return null;
        }

        LocationSource lp = AppController.getInstance().getLocationProvider();
        Object[] gpsData = lp.getGpsData();

        if (gpsData == null) {
            return null;
        }

        // gpsData holds the start coordinate, the destination and an Integer start distance, in
        // that order.
        GeoCoordinate from = (GeoCoordinate) gpsData[0];
        GeoCoordinate to = (GeoCoordinate) gpsData[1];
        int startDistance = ((Integer) gpsData[2]).intValue();

        return new RouteRequest(roadTypes, from, to, startDistance);
    }

    public static byte readGpsMode() {
        LabeledValue fastest = new LabeledValue(337);
        LabeledValue economical = new LabeledValue(331);
        LabeledValue shortest = new LabeledValue(336);
        LabeledValue simple = new LabeledValue(330);
        LabeledValue scenic = new LabeledValue(335);
        LabeledValue bike = new LabeledValue(329);
        LabeledValue pedestrian = new LabeledValue(338);
        LabeledValue basic = new LabeledValue(332);

        DialogFactory sm = AppController.getInstance().getScreenManager();
        ChoiceScreen cs = new ChoiceScreen(sm, StringTable.getString(218),
                new LabeledValue[]{fastest, economical, shortest, simple, scenic, bike, pedestrian, basic});
        // Matched by identity against the entries created above.
        LabeledValue selected = cs.getResult().target;

        byte type;

        if (selected == fastest) {
            type = 1;
        } else if (selected == economical) {
            type = 0;
        } else if (selected == shortest) {
            type = 2;
        } else if (selected == simple) {
            type = 3;
        } else if (selected == scenic) {
            type = 4;
        } else if (selected == bike) {
            type = 5;
        } else if (selected == pedestrian) {
            type = 6;
        } else if (selected == basic) {
            type = 7;
        } else {
            // Any other target gives -1, which getGpsTrack treats as no route.
            type = -1;
        }

        return type;
    }

    private static String[] labels;
    /**
     * Entry 0 stands for the custom choice and is never returned as a delay; readTimeout returns
     * the other entries as they are.
     */
    private static final int[] delays = {
            0,
            100,
            200,
            300,
            500,
            1000,
            2000,
            3000,
            5000,
            10000,
            20000,
            50000
    };

    private static void initLabels() {
        String TIMES = StringTable.getString(233);
        String SECONDS = StringTable.getString(194);

        labels = new String[delays.length];
        labels[0] = StringTable.getString(28);

        for (int i = 1; i < delays.length; i++) {
            int n = delays[i];

            // Values under 1000 show the number followed by the TIMES string; larger ones show
            // whole thousands followed by SECONDS, so 5000 becomes 5 and that text.
            if (n < 1000) {
                labels[i] = String.valueOf(n) + TIMES;
            } else {
                labels[i] = String.valueOf(n / 1000) + SECONDS;
            }
        }
    }
}
