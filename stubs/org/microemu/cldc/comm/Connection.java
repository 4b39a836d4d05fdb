/*
 * Stand-in "comm:" (serial port, javax.microedition.io.CommConnection) protocol handler for
 * MicroEmulator, which has none; MicroEmulator's Connector looks up the class
 * org.microemu.cldc.<scheme>.Connection for a URL scheme, so Connector.open("comm:GPS0;...") lands
 * here. Every port carries a stand-in GPS receiver: reading gives the NMEA sentences of
 * gpsdevice.NmeaTrack (set by the gpsdevice.* system properties); what is written (receiver
 * commands) is dropped. The program lists the ports named by the system property
 * "microedition.commports", e.g. -Dmicroedition.commports=GPS0. Host-side code: it runs inside the
 * emulator, not on the handset.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import gpsdevice.NmeaTrack;

public class Connection implements ConnectionImplementation, CommConnection {
    private InputStream in;
    private int baudRate = 9600;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        c.in = NmeaTrack.fromSystemProperties().openStream();
        int i = name.indexOf("baudrate=");
        if (i >= 0) {
            int end = name.indexOf(';', i);
            c.baudRate = Integer.parseInt(name.substring(i + 9, end < 0 ? name.length() : end));
        }
        return c;
    }

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            public void write(int b) {
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int rate) {
        int old = baudRate;
        baudRate = rate;
        return old;
    }

    public void close() throws IOException {
        in.close();
    }
}
