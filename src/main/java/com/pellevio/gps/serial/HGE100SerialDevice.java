/*
 * Drives one fixed serial GPS receiver. openReader opens the serial port at 9600 baud, sends the
 * start command and returns a Reader over the incoming data, and reset sends the stop command
 * before closing. openReader must run before reset for the stop command to be sent, since output
 * is only set there.
 */
package com.pellevio.gps.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.NamedEntry;

public class HGE100SerialDevice extends NamedEntry {
	private static final byte[] startCommand;
	private static final byte[] stopCommand;
	static {
		// Both commands end in CR LF; getBytes uses the platform default encoding, which keeps
		// these ASCII strings at one byte per character.
		startCommand = "$STA\r\n".getBytes();
		stopCommand = "$STO\r\n".getBytes();
	}

	private StreamConnection connection;
	private OutputStream output;

	public HGE100SerialDevice() {
		super("HGE-100");
	}

	public Reader openReader() {
		try {
			connection = (StreamConnection) Connector.open("comm:AT5;baudrate=9600");
			output = connection.openOutputStream();
			// flush pushes the start command out before the reader is handed back.
			output.write(startCommand);
			output.flush();
			InputStream reader = connection.openInputStream();
			return new InputStreamReader(reader);
		} catch (IOException err) {
			throw sneakyThrow(err);
		}
	}

	public void reset() {
		try {
			if (output != null) {
				output.write(stopCommand);
				output.flush();
				output.close();
			}
		} catch (IOException ignore) {
		}
		// Errors while sending the stop command are ignored above so that this close still runs.
		Connection holder = connection;
		connection = null;
		if (holder != null) {
			try {
				holder.close();
			} catch (IOException err) {
				throw sneakyThrow(err);
			}
		}
	}

	// passes a checked exception on without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to the erased type parameter rethrows the original exception unchanged; the
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
