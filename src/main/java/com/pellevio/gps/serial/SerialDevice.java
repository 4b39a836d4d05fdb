/*
 * Describes a serial port by name. The same name serves as the entry's label, the persisted field
 * and the suffix of the "comm:" URL that openReader opens.
 */
package com.pellevio.gps.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.io.Connector;

import unnamed.NamedEntry;

public class SerialDevice extends NamedEntry {
	private String portName;

	/**
	 * Used before readFrom fills in the port name.
	 */
	public SerialDevice() {
		super(null);
	}

	public SerialDevice(String portName) {
		super(portName);
		this.portName = portName;
	}

	public void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		portName = stream.readUTF();
	}

	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeUTF(portName);
	}

	public Reader openReader() {
		try {
			// No connection object is kept, so closing the returned Reader is what releases the
			// port.
			return new InputStreamReader(Connector.openInputStream(
					"comm:"+portName));
		} catch (IOException err) {
			throw sneakyThrow(err);
		}
	}

	/**
	 * Empty because nothing is held between calls; closing is left to the reader's owner.
	 */
	public void reset() {
	}

	// passes a checked exception on without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
