package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Send user's position over UDP
 * <pre>
 *    Send format:
 * 
 *    #PIN1={pin1}&PIN2={pin2}&MSG=GPS,{date},{time},...,{mode}*
 * 
 *    Where {mode} is AUTO, TRAFFIC or SOS
 * </pre>
 */
public class PositionReporter extends WorkerThread implements GpsListener {
	/**
	 * One Calendar shared by every formatGpsSentence call; it is not synchronized by itself.
	 */
	static final Calendar calendar=Calendar.getInstance();

	private static PositionReporter instance=null;
	private static final Object instanceLock=new Object();
	private static final Object sendLock=new Object();

	private final Statistics position=new Statistics();

	private DatagramConnection connection;

	/**
	 * State: 0 - auto, 1 - traffic, 2 - SOS
	 */
	private volatile int state;

	/**
	 * State before traffic mode was started, restored once the traffic message was built
	 * 
	 * @see #startTraffic()
	 */
	private volatile int previousState;

	private String serverUrl;
	private String selectedServer;
	private final Hashtable servers=new Hashtable();
	private static String pin1;
	private static String pin2;

	/**
	 * Message that will be sent
	 */
	private String message=null;

	/**
	 * Persistent settings
	 */
	private PreferenceRegistry settings;

	/**
	 * Position send interval (ms)
	 */
	private int interval;

	/**
	 * Time of last send (ms)
	 */
	private long lastSendTime;

	/**
	 * Last send message
	 */
	private volatile String lastMessage;

	private long lastPositionTime;

	private PositionReporter() {
		super("Position datagram sender",AppController.getInstance().getMainContext());
		settings=AppController.getInstance().getProfileStore().getSettings();
		// The pins are static but set from each instance's settings, so setPin1 and setPin2 change
		// them for every caller.
		pin1=settings.getString("user.datagram.pin1","");
		pin2=settings.getString("user.datagram.pin2","");
		this.servers.put("SERVER 1",AppController.getInstance().getLocalized("datagram.server.1"));
		this.servers.put("SERVER 2",AppController.getInstance().getLocalized("datagram.server.2"));
		this.servers.put("SERVER 3",AppController.getInstance().getLocalized("datagram.server.3"));
		selectedServer=settings.getString("user.datagram.server","");
		setServer(selectedServer);
		interval=(int)settings.getLong("user.datagram.interval",25000L);

		// The worker starts paused and is resumed only when the always-on setting is true.
		setDelay(1000);
		pauseWorker();
		start();
		if(settings.getBoolean("user.datagram.always.on",false)) {
			resumeWorker();
		}
	}

	/**
	 * Double-checked creation; instance is not volatile, so another thread can see it before
	 * construction finishes.
	 */
	public static PositionReporter getInstance() {
		if(instance==null) {
			synchronized(instanceLock) {
				if(instance==null) {
					instance=new PositionReporter();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns false only after finishing, when the connection has been closed; any other path
	 * keeps the worker running.
	 */
	public boolean performTask() {
		try {
			message=buildMessage();
			synchronized(sendLock) {
				if(message!=null) {
					if("".equals(serverUrl)) {
						// no server selected
						return true;
					}
					// Both pins must be exactly 7 characters; otherwise the worker pauses until it
					// is resumed.
					if(pin1==null || pin2==null || pin1.length()!=7 || pin2.length()!=7) {
						// no pins
						pauseWorker();
						return true;
					}

					// connect
					if(connection==null) {
						try {
							// The datagram scheme is added when missing, which also closes any
							// open connection.
							if(!serverUrl.startsWith("datagram://")) {
								setServerUrl("datagram://"+serverUrl);
							}
							connection=(DatagramConnection)Connector.open(serverUrl);
						} catch(IllegalArgumentException e) {
							String badUrl=serverUrl;
							serverUrl="";
							pauseWorker();
							throw new AppException2("Bad URL: "+badUrl);
						}
					}

					long ts=System.currentTimeMillis();
					// Sends only a changed message, and only once interval ms have passed since
					// the last send, e.g. 25000 ms by default.
					if(!message.equals(lastMessage) && ts-lastSendTime>=interval) {

						Datagram d=connection.newDatagram(message.getBytes(),message.getBytes().length);
						connection.send(d);
						lastSendTime=ts;
						lastMessage=message;
					}
				}

				// isFinished is checked even when no message was built, so the connection is
				// closed as soon as the worker stops.
				if(isFinished()) {
					// finish
					((Connection)connection).close();
					connection=null;
					return false;
				}
			}
		} catch(AppException2 e) {
			exceptionHandler(e);
		} catch(IOException e) {
			exceptionHandler(new AppException2(375,e));
		} catch(SecurityException e) {
			pauseWorker();
			exceptionHandler(new SecurityException(StringTable.getString(385)));
		}
		return true;
	}

	/**
	 * Build message
	 * 
	 * @return null position not available
	 */
	public String buildMessage() {
		String gpsStr;
		synchronized(position) {
			// A position time equal to the last one returns the last message, which performTask
			// then does not send again.
			if(lastPositionTime==position.elapsed) {
				// don't attempt to build new message when position time has not changed
				return lastMessage;
			}
			lastPositionTime=position.elapsed;
			gpsStr=formatGpsSentence(position);
		}
		if(gpsStr==null)
			return null;

		StringBuffer msg=new StringBuffer();
		msg.append("#PIN1=").append(pin1);
		msg.append("&PIN2=").append(pin2);
		msg.append("&MSG=").append(gpsStr);
		// stateName has a side effect: for traffic it restores the previous state, so only one
		// message carries TRAFFIC.
		msg.append(',').append(stateName(state)).append("*\r\n");
		return msg.toString();
	}

	/**
	 * Change send SOS mode
	 * 
	 * @return true if sending was started
	 */
	public boolean toggleSos() {
		if(state!=2) {
			// start sending now
			startSending();
			return state==2;
		}
		// go back to previous state
		stopSending();
		return false;
	}

	/**
	 * Start SOS mode
	 */
	private synchronized void startSending() {
		// SOS starts only with a connected position; it shortens the interval to 5000 ms and
		// clears both times so the next pass sends at once.
		if(position.connected) {
			state=2;
			interval=5000;
			resetTimes();
			runOnce();
			if(isPaused()) {
				resumeWorker();
			}
		}
	}

	private void resetTimes() {
		lastSendTime=0;
		lastPositionTime=0;
	}

	/**
	 * Stop SOS mode
	 */
	private synchronized void stopSending() {
		state=0;
		// setInterval also stores the value, so the saved interval is rewritten with itself here.
		setInterval((int)settings.getLong("user.datagram.interval",25000L));
		resetTimes();
		if(settings.getBoolean("user.datagram.always.on",false)) {
			resumeWorker();
		} else {
			pauseWorker();
		}
	}

	/**
	 * Start or restart traffic mode
	 */
	public synchronized void startTraffic() {
		if(position.connected) {
			resetTimes();
			// Traffic mode is one-shot: the current state is kept and put back once the message is
			// built.
			this.previousState=state;
			state=1;
			runOnce();
		}
	}

	private synchronized String stateName(int state) {
		switch(state) {
			case 2:
				return "SOS";
			case 1:
				// disable traffic when sent
				this.state=previousState;
				return "TRAFFIC";
			default:
				return "AUTO";
		}
	}

	public String getStatusText() {
		if(state!=1) {
			// Outside traffic mode the previous state is named, which may differ from the current
			// state after SOS is toggled.
			return ": "+stateName(previousState);
		}
		return ": TRAFFIC";
	}

	public void onGpsEvent(int event,Object[] nmeaMessages,LocationSource data) {
		synchronized(position) {
			data.getCurrentGpsData().copyTo(position);
		}
	}

	public static String formatGpsSentence(Statistics position) {
		if(!position.connected) {
			return null;
		}

		// Date and time are GMT as ddMMyy and HHmmss, e.g. 5 March 2024 09:07:03 gives
		// 050324,090703.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTime(new Date(position.elapsed));

		StringBuffer format=new StringBuffer();
		format.append("GPS,");
		int day=calendar.get(5);
		if(day<10)
			format.append('0');
		format.append(day);
		int month=calendar.get(2)+1;
		if(month<10)
			format.append('0');
		format.append(month);
		format.append(Integer.toString(calendar.get(1)).substring(2,4));
		format.append(',');
		int hour=calendar.get(11);
		if(hour<10)
			format.append('0');
		format.append(hour);
		int minute=calendar.get(12);
		if(minute<10)
			format.append('0');
		format.append(minute);
		int second=calendar.get(13);
		if(second<10)
			format.append('0');
		format.append(second);
		format.append(',');
		format.append(position.errors);
		format.append(',');
		format.append(FixedMath.formatDecimal(Math.abs(position.bytesOut)));
		format.append(',');
		// Zero values are marked S and W, as the test is strictly greater than zero.
		format.append(position.bytesOut>0 ? 'N' : 'S');
		format.append(',');
		format.append(FixedMath.formatDecimal(Math.abs(position.bytesIn)));
		format.append(',');
		format.append(position.bytesIn>0 ? 'E' : 'W');
		format.append(',');
		format.append(FixedMath.formatDecimal(FixedMath.round(position.packetsOut)));
		format.append(',');
		format.append(FixedMath.formatDecimal(FixedMath.round(position.startTime)));
		return format.toString();
	}

	public String getPin1() {
		return pin1;
	}

	public void setPin1(String pin1) {
		PositionReporter.pin1=pin1;
		settings.putString("user.datagram.pin1",PositionReporter.pin1);
	}

	public String getPin2() {
		return pin2;
	}

	public void setPin2(String pin2) {
		PositionReporter.pin2=pin2;
		settings.putString("user.datagram.pin2",PositionReporter.pin2);
	}

	/**
	 * Get server names count
	 * 
	 * @return
	 */
	public int serverCount() {
		return servers.size();
	}

	/**
	 * Fill server names
	 * 
	 * @param arr
	 * @param sort
	 * @return selected index
	 */
	public int fillServerNames(String[] arr,boolean sort) {
		Enumeration en=servers.keys();
		// With sort set, each name is placed by insertion into the filled part of arr, shifting
		// the rest right by one.
		for(int i=0,j=0;en.hasMoreElements() && i<arr.length;i++) {
			String e=(String)en.nextElement();
			if(sort) {
				for(j=0;j<arr.length;j++) {
					String n=arr[j];
					if(n==null) {
						arr[j]=e;
						break;
					} else if(n.compareTo(e)>0) {
						System.arraycopy(arr,j,arr,j+1,i-j);
						arr[j]=e;
						break;
					}
				}
			} else {
				arr[i]=e;
			}
		}
		// find selected
		int ret=0;
		for(int i=0;i<arr.length;i++) {
			// Any null slot left when arr is longer than the server table makes this throw.
			if(arr[i].equals(selectedServer)) {
				ret=i;
				break;
			}
		}
		return ret;
	}

	/**
	 * Select server from pool
	 * 
	 * @param name
	 */
	private void selectServer(String name) {
		synchronized(sendLock) {
			selectedServer=name;
			// An unknown name falls back to the first URL the table enumerates, or an empty URL
			// when the table is empty; the unknown name is still stored.
			if(servers.containsKey(name)) {
				serverUrl=(String)servers.get(name);
			} else {
				serverUrl="";
				Enumeration en=servers.elements();
				while(en.hasMoreElements()) {
					// use first element
					serverUrl=(String)en.nextElement();
					break;
				}
			}

			// close connection
			try {
				((Connection)connection).close();
			} catch(Exception e) {
				// ignore
			} finally {
				connection=null;
			}
		}
		settings.putString("user.datagram.server",name);
	}

	/**
	 * Position send interval (ms)
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Position send interval (ms)
	 */
	public void setInterval(int interval) {
		this.interval=interval;
		settings.putLong("user.datagram.interval",this.interval);
	}

	/**
	 * Enable always on
	 */
	public void enableAlwaysOn() {
		if(pin1==null || pin2==null || pin1.length()!=7 || pin2.length()!=7) {
			return;
		}
		settings.putBoolean("user.datagram.always.on",true);
		super.resumeWorker();
	}

	/**
	 * Disable always on
	 */
	public void disableAlwaysOn() {
		PreferenceRegistry settings=AppController.getInstance().getProfileStore().getSettings();
		settings.putBoolean("user.datagram.always.on",false);
		super.pauseWorker();
	}

	/**
	 * Check if always on is set
	 */
	public boolean isAlwaysOn() {
		return settings.getBoolean("user.datagram.always.on",false);
	}

	/**
	 * Switch always on
	 */
	public void toggleAlwaysOn() {
		if(isAlwaysOn()) {
			disableAlwaysOn();
		} else {
			enableAlwaysOn();
		}
	}

	/**
	 * Switch to server
	 * 
	 * @param server
	 */
	public void setServer(String server) {
		selectServer(server);
	}

	/**
	 * Set server URL
	 * 
	 * @param url
	 */
	private void setServerUrl(String url) {
		// Locks on the selected server string, not on sendLock, so this does not exclude
		// performTask.
		synchronized(selectedServer) {
			if(serverUrl==null || !serverUrl.equals(url)) {
				// new url
				serverUrl=url;

				// close connection
				try {
					((Connection)connection).close();
				} catch(Exception e) {
					// ignore
				} finally {
					connection=null;
				}
			}
		}
		// Stores the selected server name, so the next start looks it up as a name.
		settings.putString("user.datagram.server",selectedServer);
	}

	/**
	 * Check if SOS mode is on
	 * 
	 * @return
	 */
	public boolean isSending() {
		return state==2;
	}

	/**
	 * Check if both pins are set
	 * 
	 * @return
	 */
	public boolean hasPins() {
		if(pin1==null || pin2==null || pin1.length()!=7 || pin2.length()!=7) {
			return false;
		}
		return true;
	}

}
