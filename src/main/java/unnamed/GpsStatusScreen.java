package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows what the GPS receiver reports: connection state, position, speed, course, satellites,
 * GPS time and the last proprietary sentence. Updated from the GPS events while it is shown.
 */
class GpsStatusScreen extends Form implements GpsListener {
    private final StringItem state = new StringItem("GPS", "-");
    private final StringItem position = new StringItem("Lon/Lat", "-");
    private final StringItem speed = new StringItem("km/h", "-");
    private final StringItem course = new StringItem("\u00b0", "-");
    private final StringItem satellites = new StringItem("Sat", "-");
    private final StringItem time = new StringItem("Time", "-");
    private final StringItem sentence = new StringItem("NMEA", "-");

    GpsStatusScreen(ScreenOpener owner) {
        super(StringTable.getString(421));
        append(this.state);
        append(this.position);
        append(this.speed);
        append(this.course);
        append(this.satellites);
        append(this.time);
        append(this.sentence);
        GeoCoordinate last = new GeoCoordinate();
        int status = AppController.getInstance().getLocationProvider().getCurrentCoordinate(last);
        if(status == 1) {
            this.position.setText(new GpsCoordinate(last).formatCoordinates());
        }
    }

    public void onGpsEvent(int event, Object[] args, LocationSource source) {
        switch(event) {
        case 0x20000001:
        case 0x20000005:
            Statistics data = source.getCurrentGpsData();
            this.state.setText("A");
            this.position.setText(new GpsCoordinate((GeoCoordinate)args[0]).formatCoordinates());
            long kmh = source.getCurrentSpeed();
            this.speed.setText(kmh == -1L? "-": String.valueOf(FixedMath.toInt(FixedMath.round(kmh))));
            this.course.setText(String.valueOf(FixedMath.toInt(FixedMath.round(data.startTime))));
            this.satellites.setText(String.valueOf(source.getVisibleSatellitesNr()));
            this.time.setText(data.elapsed > 0L? FormatUtil.formatDateTime(new Date(data.elapsed)): "-");
            break;
        case 0x20000002:
            this.state.setText(args != null && args.length > 0? String.valueOf(args[0]): "-");
            break;
        case 0x20000003:
            this.state.setText(StringTable.getString(54));
            break;
        case 0x20000004:
        case 0x20000006:
            this.state.setText(StringTable.getString(136));
            this.speed.setText("-");
            break;
        case 0x80000001:
            this.state.setText(StringTable.getString(56));
            break;
        case 0x80000004:
            this.sentence.setText(String.valueOf(args[0]));
            break;
        default:
            break;
        }
    }
}
