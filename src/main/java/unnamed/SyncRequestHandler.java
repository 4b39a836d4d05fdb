/*
 * Runs a route sync over the session. It writes the local route group revision, or -1 when there
 * is no group store, and exchanges request 81. A reply of 82 carries a no-update flag. When that
 * flag is false, handleResponse sends a 1 byte with request 83 and, on reply 84, reads a route id
 * and a PoicBlock list into routeGroups.updateRoute. Any other reply code goes to
 * ErrorHandler.readError.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SyncRequestHandler extends AsyncOperation {
	
	protected boolean doRun() throws IOException, AppException2, ConfigException {
		boolean ret=handleRequest(session);
		return ret;
	}

	/**
	 * Sends the id of the local route group and applies route data sent back by the server
	 * 
	 * @param session
	 * @return always true
	 * @throws IOException
	 * @throws AppException2
	 * @throws ConfigException
	 */
	public static boolean handleRequest(ServerSession session) throws IOException, AppException2, ConfigException {
			DataOutputStream out=session.beginWrite();
			ServiceHub profileStore=AppController.getInstance().getProfileStore();
			RouteGroups routeGroups=profileStore.getStatsStore();

			// send request for sync
			writeHeader(out,profileStore);

			byte response=session.exchange((byte)81);
			switch(response) {
				case 82:
					// True means the server has nothing newer, so the second round is skipped.
					if(readFlag(session.getInput())) return true;

					handleResponse(session,routeGroups);
					return true;
				default:
					ErrorHandler.readError(session,response);
			}
			// Every path through this method that returns gives true.
			return true;
			
	}

	protected static void handleResponse(ServerSession session,RouteGroups routeGroups) throws IOException,AppException2,ConfigException {
		DataOutputStream out;
		DataInputStream in;
		int idx;
		// send flag
		out=session.beginWrite();
		StreamUtil.writeByte(out,(byte)1);

		byte response;

		response=session.exchange((byte)83);
		switch(response) {
			case 84:
				// read route data
				in=session.getInput();
				int poisId=StreamUtil.readInt(in);
				// The length is a signed short, so a negative value makes the array allocation
				// throw.
				short routeLen=StreamUtil.readShort(in);
				PoicBlock[] poiRoute=new PoicBlock[routeLen];
				for(idx=0;idx<poiRoute.length;idx++) {
					poiRoute[idx]= new PoicBlock();
					poiRoute[idx].readFields(in);
				}
				try {
					routeGroups.updateRoute(poisId,poiRoute,false);
				} catch(WrappedIOException e) {
					// A storage failure becomes an AppException2 that carries localised string
					// 533.
					throw new AppException2(StringTable.getString(533));
				}
				break;
			default:
				ErrorHandler.readError(session,response);
		}
	}

	protected static boolean readFlag(DataInputStream in) throws IOException {
		boolean noUpdate=in.readBoolean();
		return noUpdate;
	}

	protected static void writeHeader(DataOutputStream out,ServiceHub profileStore) throws IOException {
		RouteGroups routeGroups=profileStore.getStatsStore();
		int rid;
		if(routeGroups!=null) {
			rid=routeGroups.getRevision();
		} else {
			rid=-1;
		}
		StreamUtil.writeInt(out,rid);
	}

}
