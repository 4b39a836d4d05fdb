/*
 * Wraps one StreamTask connection. beginWrite starts a message in an in-memory buffer, exchange
 * sends the buffered bytes with a command byte and returns the reply id, and getInput reads the
 * reply. The first exchange of a session runs a pre-auth step once. handshake logs in and reports
 * to the ActionHandler through onPrepare and onRun; disconnect reports onCancel. A ThreadLock gate
 * plus the pending, lastActivity and stateSnapshot fields let one user hold the session at a time
 * and let isTimedOut notice a stalled connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server session manager - handles server connections, tracks activity state, and coordinates event listeners.
 */
public final class ServerSession {
    private final ActionHandler listener;
    private final ByteArrayOutputStream buffer;
    private final DataOutputStream output;
    private boolean pending;
    private boolean handshakeDone;
    private int stateSnapshot;
    private long lastActivity;
    private final ThreadLock gate;
    private final StreamTask connection;
    private final Object lock;

    public ServerSession(StreamTask connection, ActionHandler listener) {
        this.listener = listener;
        this.connection = connection;
        // Registers this session with its connection.
        connection.setConnection(this);
        this.buffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.buffer);
        this.gate = new ThreadLock();
        this.lock = new Object();
    }

    void closeConnection() {
        this.connection.runSafely();
    }

    /**
     * Performs the login handshake with the server.
     * Sends the credentials, locale, platform and version, and reads back a session token,
     * optional messages and a time value.
     */
    void handshake() throws IOException, ConfigException, MessageException {
        AppController controller = AppController.getInstance();
        ServiceHub hub = controller.getProfileStore();
        String userName = hub.getSession().getFirstValue();
        String line = hub.getSession().getSecondValue();
        // Without a user name, nothing is sent: the session disconnects, the session store is
        // ticked, and message 12 is raised.
        if (userName == null) {
            this.disconnect();
            hub.tickSession();
            throw new MessageException(StringTable.getString(12));
        }
        this.listener.onPrepare(this);
        // The five strings are written in this order: user name, second session value, locale,
        // platform id, version. Command 76 then sends them.
        DataOutputStream stream = this.beginWrite();
        stream.writeUTF(userName);
        stream.writeUTF(line);
        stream.writeUTF(controller.getLocalized("naviexpert.locale"));
        stream.writeUTF(controller.getPlatform().getPlatformId());
        stream.writeUTF(controller.getLocalized("naviexpert.version"));
        // Reply 2 parses the login; -2 fails with message 187 without ticking the session store; 3
        // fails with message 13 after ticking it. Any other reply falls through to onRun.
        switch (this.exchange((byte)76)) {
            case 2: {
                DataInputStream input = this.getInput();
                String token = input.readUTF();
                // The token must be exactly 18 characters long; otherwise the session disconnects,
                // the store is ticked, and message 14 is raised.
                if (token.length() == 18) {
                    try {
                        hub.getSession().setValues(token, line);
                    }
                    catch (WrappedIOException se) {
                        throw se;
                    }
                    // The read order must match the reply: an optional string array of messages (a
                    // failed save is ignored), a long start time, then a boolean that is read and
                    // discarded.
                    if (input.readBoolean()) {
                        String[] messages = StreamUtil.readStringArray(input);
                        try {
                            new MessageStore().saveMessages(messages);
                        }
                        catch (IOException e) {
                        }
                    }
                    controller.setStartTime(input.readLong());
                    input.readBoolean();
                    break;
                }
                this.disconnect();
                hub.tickSession();
                throw new MessageException(StringTable.getString(14));
            }
            case -2: {
                this.disconnect();
                throw new MessageException(StringTable.getString(187));
            }
            case 3: {
                this.disconnect();
                hub.tickSession();
                throw new MessageException(StringTable.getString(13));
            }
        }
        // finishSession syncs the server list (AppException2 is ignored) and then sends points
        // through SyncTask.
        this.listener.onRun(this);
        this.finishSession(hub);
    }

    void disconnect() {
        // The listener hears onCancel only when execute() returns true.
        if (this.connection.execute()) {
            this.listener.onCancel(this);
        }
    }

    public DataOutputStream beginWrite() {
        try {
            // Discards anything buffered before, so each message starts empty.
            this.output.flush();
            this.buffer.reset();
        }
        catch (IOException e) {
        }
        return this.output;
    }

    public DataInputStream getInput() {
        return this.connection.openStream();
    }

    /**
     * Exchanges protocol commands with the server.
     * Sends command bytes and reads responses from the persistent connection.
     */
    public byte exchange(byte command) throws IOException, ConfigException {
        try {
            int byteCount;
            // Runs once per session: it sends command 55 with an empty payload. A reply of 56
            // carries an accepted flag and one more byte. Rejection closes the connection through
            // execute() without onCancel and throws ConfigException. Any other reply still marks
            // the step done.
            if (!this.handshakeDone) {
                byteCount = 21;
                byte[] buffer = new byte[]{};
                byte preAuthResponse = this.connection.readByte((byte)55, buffer);
                if (56 == preAuthResponse) {
                    DataInputStream preInput = this.getInput();
                    boolean accepted = StreamUtil.readBoolean(preInput);
                    StreamUtil.readByte(preInput);
                    if (!accepted) {
                        this.connection.execute();
                        throw new ConfigException();
                    }
                }
                this.handshakeDone = true;
            }
            this.connection.write();
            this.output.flush();
            // The buffered payload goes out with the command, and the buffer is emptied for the
            // next message.
            byte[] handshakePayload = this.buffer.toByteArray();
            this.buffer.reset();
            return this.connection.readByte(command, handshakePayload);
        }
        catch (IOException e) {
            // Any IOException disconnects the session, which fires onCancel, and is then rethrown.
            this.disconnect();
            throw e;
        }
    }

    /**
     * Marks the session as actively used.
     * Locks the session gate and updates activity timestamp.
     */
    void markActive() {
        // tryMarkIdle is the form of this call that may fail instead of taking the gate.
        this.gate.lock();
        this.recordActivity();
    }

    /**
     * Attempts to mark the session as idle.
     * Returns true if the gate was locked, false otherwise.
     */
    boolean tryMarkIdle() {
        if (this.gate.tryLock()) {
            this.recordActivity();
            return true;
        }
        return false;
    }

    /**
     * Records activity timestamp and state snapshot for timeout detection.
     */
    private void recordActivity() {
        synchronized (this.lock) {
            this.pending = true;
            // The counter snapshot lets isTimedOut tell a moving connection from a stalled one.
            this.stateSnapshot = this.connection.getCounter();
            this.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Checks if the session has timed out.
     * Compares current state with recorded snapshot and verifies if timeout period has elapsed.
     */
    boolean isTimedOut(int timeout) {
        long now = System.currentTimeMillis();
        synchronized (this.lock) {
            if (!this.pending) {
                return false;
            }
            // With timeout 120000 and lastActivity 1,000,000, an unchanged counter gives true at
            // now 1,120,001. A changed counter resets the snapshot and the time and gives false.
            if (this.stateSnapshot == this.connection.getCounter()) {
                return this.lastActivity + (long)timeout < now;
            }
            this.stateSnapshot = this.connection.getCounter();
            this.lastActivity = now;
            return false;
        }
    }

    /**
     * Clears the pending state and releases the session gate.
     */
    public void clearPending() {
        synchronized (this.lock) {
            // With pending cleared, isTimedOut returns false until the next markActive or
            // tryMarkIdle; the gate is released after that.
            this.pending = false;
        }
        this.gate.unlock();
    }

    private void finishSession(ServiceHub hub) throws IOException, ConfigException {
        try {
            new ServerListLoader().syncServers(this);
        }
        catch (AppException2 e) {
        }
        SyncTask.autoSendPoints(hub, this);
    }
}
