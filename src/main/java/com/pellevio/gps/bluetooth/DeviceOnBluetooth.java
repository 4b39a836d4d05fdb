/*
 * Represents a named GPS source reached through a connection address. The address is serialized
 * after the superclass fields, openReader opens it for reading and wraps its stream in a Reader,
 * and reset closes the connection kept from the last openReader.
 */
package com.pellevio.gps.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

import unnamed.NamedEntry;

public class DeviceOnBluetooth extends NamedEntry {
	private String address;
	/**
	 * Volatile so that a reset on another thread sees the connection opened by openReader.
	 */
	private volatile InputConnection connection;

	public DeviceOnBluetooth(String name, String address) {
		super(name);
		this.address = address;
	}

	public DeviceOnBluetooth() {
		super(null);
	}

	/**
	 * Must read in the same order that write writes: superclass fields first, then the address.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		address = stream.readUTF();
	}

	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeUTF(address);
	}

	public Reader openReader() {
		try {
			// The true argument asks the connection to raise timeout exceptions.
			connection = (InputConnection) Connector.open(address,
					Connector.READ, true);
			InputStream stream = connection.openInputStream();
			return new InputStreamReader(stream);
		} catch (IOException err) {
			throw sneakyThrow(err);
		}
	}

	public void reset() {
		Connection holder = connection;
		// The field is cleared before closing, so a second reset finds null and returns without
		// closing twice.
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
		// RuntimeException return type exists only so callers can write throw in front of the
		// call.
		throw (T) thrown;
	}
}
