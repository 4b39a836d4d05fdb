/*
 * Stand-in for a Bluetooth GPS receiver (host-side program, not part of the handset program).
 * It runs on BlueCove's JSR-82 emulator (net.sf.bluecove:bluecove-emu) instead of a radio: it
 * makes its emulated device discoverable (GIAC), offers the Serial Port service (UUID 0x1101,
 * "btspp") and streams to every client the NMEA sentences NmeaTrack computes from the position,
 * course and speed given to it.
 *
 * The emulated devices meet in the emulator's device manager, which this program serves over
 * RMI on 127.0.0.1 port 8090 (bluecove.emu.rmiRegistryPort); the MIDlet's JVM reaches it with
 * -Dbluecove.stack=emulator (the JSR-82 implementation then asks this manager instead of a
 * radio). Run (see README.md):
 *   java -cp <classpath> gpsdevice.GpsDevice [gpsdevice.lat=52.2297] [gpsdevice.lon=21.0122]
 *        [gpsdevice.course=90] [gpsdevice.speed=50] [gpsdevice.fix=true]
 */
package gpsdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsDevice {
    /** Serial Port Profile service class. */
    public static final UUID SERIAL_PORT = new UUID(0x1101);

    public static void main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                System.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        setDefault("bluecove.stack", "emulator");
        // this process holds the emulator's device manager and serves it to the MIDlet's JVM
        setDefault("bluecove.emu.rmiRegistry", "true");
        setDefault("java.rmi.server.hostname", "127.0.0.1");
        // the device manager is reachable from this machine only
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            }

            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }
        });
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier service = (StreamConnectionNotifier) Connector
                .open("btspp://localhost:" + SERIAL_PORT + ";name=GPS stand-in;authenticate=false;encrypt=false");
        System.out.println("GPS stand-in " + local.getFriendlyName() + " [" + local.getBluetoothAddress()
                + "] offers the serial port service; waiting for clients");
        while (true) {
            final StreamConnection client = service.acceptAndOpen();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    stream(client);
                }
            }, "gps-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Writes the track's sentences to the client until it goes away. */
    static void stream(StreamConnection client) {
        System.out.println("client connected");
        InputStream nmea = NmeaTrack.fromSystemProperties().openStream();
        try {
            OutputStream out = client.openOutputStream();
            try {
                byte[] buf = new byte[256];
                int n;
                while ((n = nmea.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.out.println("client gone: " + e.getMessage());
        } finally {
            try {
                nmea.close();
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
