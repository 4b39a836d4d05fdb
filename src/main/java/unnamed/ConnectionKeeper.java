/*
 * Keeps one shared ServerSession to one of the configured servers, creating it on demand and
 * dropping it when the session reports cancellation. openSession requires a location fix, tries
 * the server URLs in turn starting from the last one that worked, and takes the session's gate
 * through markActive. performTask opens and handshakes a session when a connect was requested or
 * traffic updates are on; once a session exists, it either disconnects it after a stall or
 * refreshes traffic info at most once per 180000 ms, and it returns true on every path.
 * ServerSession calls back onPrepare, onRun and onCancel, which change the flags under sessionLock
 * that performHandshake and closeSession check.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Connection and session manager - handles server connections, maintains persistent sessions, and manages connection state transitions.
 */
public class ConnectionKeeper
extends Worker
implements ActionHandler {
    private final ConnectionPool connector;
    private final AppController appConfig;
    /**
     * Guards session, sessionActive and closed; each access to them in this class happens inside a
     * synchronized block on this object.
     */
    private final Object sessionLock;
    private ServerSession session;
    /**
     * Index into getServerUrls() of the last server that gave a connection; the next search starts
     * there.
     */
    private int serverIndex;
    private String currentServer;
    private volatile boolean connected;
    /**
     * True from onRun until the next onPrepare or onCancel; while it is set, performHandshake does
     * nothing.
     */
    private boolean sessionActive;
    /**
     * Set by onPrepare and cleared by onRun or onCancel; while it is set, closeSession leaves the
     * session connected.
     */
    private boolean closed;
    /**
     * Wall-clock time in ms before which performTask does not refresh an existing session.
     */
    private long nextCheckTime;
    /**
     * Set by requestConnect and cleared after a successful handshake in performTask; it lets a
     * session open even when trafficUpdates is off.
     */
    private boolean needsConnect = false;
    private boolean trafficUpdates = true;

    public ConnectionKeeper(AppController appConfig, ThreadPool request) {
        super("", request);
        this.connector = new ConnectionPool();
        this.appConfig = appConfig;
        this.sessionLock = new Object();
        this.setDelay(3000);
    }

    public boolean isAvailable() {
        synchronized (this.sessionLock) {
            // An existing session answers true at once; otherwise the answer comes from
            // BackgroundTask with id 55.
            if (this.session != null) {
                return true;
            }
        }
        return BackgroundTask.runTaskByIdSimple(55, AsyncOperation.create());
    }

    public ServerSession openSession() throws AppException, AppException2, InterruptedException {
        ServerSession session;
        // With no location fix, no session is handed out, and any existing one is disconnected
        // first.
        if (!this.appConfig.hasLocationFix()) {
            synchronized (this.sessionLock) {
                if (this.session != null) {
                    this.session.disconnect();
                }
            }
            throw new AppException();
        }
        try {
            // A SecurityException during the connect becomes error 371; a null result (no server
            // gave a connection) becomes error 199.
            session = this.getOrCreateSession();
            if (session == null) {
                throw new AppException2(199);
            }
        }
        catch (SecurityException e) {
            throw new AppException2(371);
        }
        // Takes the session gate; clearPending releases it, which performTask does in its finally
        // block.
        session.markActive();
        return session;
    }

    private ServerSession getOrCreateSession() throws AppException2 {
        Object object = this.sessionLock;
        synchronized (object) {
            // The check and the creation both happen under the lock, so concurrent callers share
            // one session; they also wait while the server search runs.
            if (this.session == null) {
                StreamTask connection = this.selectConnection();
                if (connection != null) {
                    this.session = new ServerSession(connection, this);
                }
            }
            return this.session;
        }
    }

    private StreamTask selectConnection() throws AppException2 {
        return this.connectToAnyServer();
    }

    public void pauseSession(boolean keepAlive) {
        Object object = this.sessionLock;
        synchronized (object) {
            // With keepAlive true this does nothing; with false it disconnects any session.
            if (!keepAlive && this.session != null) {
                this.session.disconnect();
            }
        }
    }

    public void closeSession() {
        Object object = this.sessionLock;
        synchronized (object) {
            // While closed is set (between onPrepare and onRun or onCancel, i.e. during a login),
            // the session is not disconnected.
            if (!this.closed && this.session != null) {
                this.session.disconnect();
            }
        }
    }

    public boolean hasSession() {
        Object object = this.sessionLock;
        synchronized (object) {
            return this.session != null;
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    private StreamTask connectToAnyServer() throws AppException2 {
        // URLs are tried round-robin from serverIndex: with 3 URLs and serverIndex 2 the order is
        // 2, 0, 1. A null connection just moves on. With no URLs, or when every try ends in null,
        // the result is null, which openSession reports as error 199.
        String[] urls = this.appConfig.getServerUrls();
        int count = urls.length;
        for (int i = 0; i < count; ++i) {
            int idx = (this.serverIndex + i) % count;
            String url = urls[idx];
            try {
                StreamTask connection = this.connectTo(url);
                if (connection == null) continue;
                this.serverIndex = idx;
                this.currentServer = url;
                return connection;
            }
            catch (IOException e) {
                // An unreachable server gives way to the next; only the last one's error is shown.
                if (i < count - 1) continue;
                // When the last server in the rotation throws, the stored "serversList" setting is
                // removed before the error is raised.
                AppController.getInstance().getProfileStore().getSettings().remove("serversList");
                throw new AppException2(new StringBuffer().append(StringTable.getString(199)).append("\n").append(e.getMessage()).toString());
            }
        }
        return null;
    }

    private StreamTask connectTo(String url) throws IOException {
        // Every attempt uses the same fixed timeout value of 90000.
        return this.connector.connect(url, 90000);
    }

    /**
     * Called by ServerSession.handshake before the credentials are sent, so closeSession leaves a
     * login in progress alone.
     */
    public void onPrepare(ServerSession session) {
        Object object = this.sessionLock;
        synchronized (object) {
            this.sessionActive = false;
            this.closed = true;
        }
    }

    /**
     * Called after the handshake reply has been processed, right before finishSession.
     */
    public void onRun(ServerSession session) {
        Object object = this.sessionLock;
        synchronized (object) {
            this.sessionActive = true;
            this.closed = false;
        }
    }

    /**
     * Called from ServerSession.disconnect; clearing the reference makes the next
     * getOrCreateSession build a new session.
     */
    public void onCancel(ServerSession session) {
        Object object = this.sessionLock;
        synchronized (object) {
            this.sessionActive = false;
            this.closed = false;
            this.session = null;
        }
    }

    /**
     * Performs handshake with the current server session if available.
     * Returns immediately if session is already initialized.
     */
    public void performHandshake() throws IOException, ConfigException, MessageException {
        ServerSession targetSession = null;
        synchronized (this.sessionLock) {
            if (this.sessionActive) {
                return;
            }
            if (this.session == null) {
                throw new InterruptedIOException("Connection closed");
            }
            targetSession = this.session;
        }
        // The handshake runs outside the lock, so other threads are not blocked on sessionLock
        // during its network round trips.
        targetSession.handshake();
    }

    public boolean performTask() {
        boolean isNetworkAvailable;
        try {
            // The AccountManager hasValues flag; when false, no session is opened or refreshed in
            // this round.
            isNetworkAvailable = AccountManager.getInstance().hasValues();
            ServerSession currentSession = null;
            Object object = this.sessionLock;
            synchronized (object) {
                currentSession = this.session;
            }
            if (currentSession == null) {
                // Parsed as (!trafficUpdates && !needsConnect) || !hasLocationFix(): a session
                // opens only when traffic updates are on or a connect was requested, and a
                // location fix exists.
                if (!this.trafficUpdates && !this.needsConnect || !this.appConfig.hasLocationFix()) {
                    return true;
                }
                try {
                    if (isNetworkAvailable) {
                        currentSession = this.openSession();
                        if (currentSession != null) {
                            currentSession.handshake();
                            this.needsConnect = false;
                            if (this.trafficUpdates) {
                                this.readTrafficInfo(currentSession);
                            } else {
                                this.nextCheckTime = System.currentTimeMillis() + 180000L;
                            }
                        }
                    }
                }
                catch (AppException e) {
                    return true;
                }
                catch (AppException2 e) {
                    return true;
                }
                catch (IOException e) {
                    return true;
                }
                catch (MessageException e) {
                    return true;
                }
                catch (ConfigException e) {
                    return true;
                }
                catch (InterruptedException e) {
                    return true;
                }
                finally {
                    // Reads the field rather than currentSession, so it also runs when openSession
                    // threw while a session exists.
                    if (this.session != null) {
                        this.session.clearPending();
                    }
                }
                return true;
            } else {
                // True once the session is pending and the connection counter has not moved for
                // more than 120000 ms.
                if (currentSession.isTimedOut(120000)) {
                    currentSession.disconnect();
                } else if (isNetworkAvailable) {
                    long now = System.currentTimeMillis();
                    if (now > this.nextCheckTime) {
                        // The refresh only runs when the gate is free. nextCheckTime still moves
                        // ahead either way: at now = 1,000,000 the next check comes after
                        // 1,180,000.
                        if (currentSession.tryMarkIdle()) {
                            try {
                                if (this.trafficUpdates) {
                                    this.readTrafficInfo(currentSession);
                                } else {
                                    // With traffic updates off, an idle session's connection is
                                    // closed instead of refreshed.
                                    currentSession.closeConnection();
                                }
                            }
                            finally {
                                currentSession.clearPending();
                            }
                        }
                        this.nextCheckTime = now + 180000L;
                    }
                }
            }
        }
        catch (WrappedIOException e) {
            return true;
        }
        return true;
    }

    /**
     * Requests traffic information from the server and passes the reported
     * traffic level and color on to the application.
     */
    private void readTrafficInfo(ServerSession session) {
        try {
            // Command -117 must be answered with -116, and the reply is decoded as a
            // PropertyTable. The overlay changes only when both keys are present. An IOException
            // here has already disconnected the session inside exchange and is only printed.
            byte responseId = session.exchange((byte)-117);
            if (responseId == -116) {
                PropertyTable responseData = (PropertyTable)PacketRegistry.getInstance().decode(new DataReader(session.getInput()));
                if (responseData.containsKey("traffic.level") && responseData.containsKey("traffic.color")) {
                    this.appConfig.setOverlayAlphas(responseData.getByte("traffic.level"), responseData.getByte("traffic.color"));
                }
            }
        }
        catch (InstantiationException readError) {
            readError.printStackTrace();
        }
        catch (IOException readError) {
            readError.printStackTrace();
        }
        catch (ConfigException readError) {
            readError.printStackTrace();
        }
    }

    public void requestConnect() {
        // Makes the next performTask open a session even when traffic updates are off.
        this.needsConnect = true;
    }
}
