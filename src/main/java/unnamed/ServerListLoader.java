/*
 * Runs one sync exchange. It writes a header, the user info and the trip id, then sends request
 * code 120. On reply 121 it reads a socket server list, a flag, the user info, the trip and a
 * second server list, and stores the merged servers as the serversList setting. Any other reply
 * goes to ErrorHandler.readError. Unless the flag read from the reply is true, stats are then sent
 * through SyncRequestHandler.handleResponse. Both server lists share one Vector, so entries from
 * the first list come before those from the second.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Loads the server list from the remote server and applies the list to the
 * client application.
 */
public class ServerListLoader {
   public boolean syncServers(ServerSession serverSession)
         throws IOException, AppException2, ConfigException {
      Vector socketServers = new Vector();
      ServiceHub services = AppController.getInstance().getProfileStore();

      DataOutputStream out = serverSession.beginWrite();
      SyncRequestHandler.writeHeader(out, services);
      ConfirmOptions.writeUserInfo(out);
      TripStartCommand.writeTripId(services, out);

      byte response;
      boolean fetchError = false;
      // The reply code decides which branch runs; the reads below must match the order in which
      // the server writes its reply.
      response = serverSession.exchange((byte)120);

      if (response == 121) {
         DataInputStream in = serverSession.getInput();
         readSocketServers(services, in, socketServers);
         fetchError = SyncRequestHandler.readFlag(in);
         ConfirmOptions.readUserInfo(in);
         TripStartCommand.readTrip(in, services);
         readServers(services, in, socketServers);
      } else {
         ErrorHandler.readError(serverSession, response);
      }

      // fetchError stays false when the reply was not 121, so stats are still sent if readError
      // returns normally.
      if (!fetchError) {
         writeServers(serverSession, services);
      }

      // Always returns true; failures show up only as exceptions.
      return true;
   }

   private void writeServers(
         ServerSession session, ServiceHub services) throws
         IOException, AppException2, ConfigException {
      SyncRequestHandler.handleResponse(
            session, services.getStatsStore());
   }

   private void readSocketServers(
         final ServiceHub services,
         final DataInputStream in,
         final Vector socketServers) throws IOException {
      String[] servers = StreamUtil.readStringArray(in);

      for (int i = 0; i < servers.length; ++i) {
         String server = servers[i];

         if (server.length() > 0) {
            socketServers.addElement(new StringBuffer().append(
                  "socket://").append(server).toString());
         }
      }
   }

   private void readServers(
         final ServiceHub services,
         final DataInputStream in,
         final Vector socketServers) throws IOException {
      String[] servers = StreamUtil.readStringArray(in);
      Vector newHttpServers = new Vector();

      for (int i = 0; i < servers.length; ++i) {
         String server = servers[i];

         if (this.isPrefixedNonEmpty(server, "socket://")) {
            socketServers.addElement(server);
         } else if (this.isPrefixedNonEmpty(server, "http://")) {
            newHttpServers.addElement(server);
         }
      }

      StringBuffer buffer = appendAll(socketServers, new StringBuffer());

      if (newHttpServers.size() > 0) {
         buffer.append(',');
      }

      String servers2 = appendAll(newHttpServers, buffer).toString();

      // Nothing is stored when both lists are empty, so the previous setting stays in place.
      if (servers2.length() > 0) {
         PreferenceRegistry settings = services.getSettings();
         settings.put("serversList", servers2);
      }
   }

   private boolean isPrefixedNonEmpty(String value, String prefix) {
      // True only when value starts with prefix and has at least one more character.
      return value.startsWith(prefix) && value.length() > prefix.length();
   }

   /**
    * Appends the elements comma-separated into sb and returns that same buffer, so calls can chain
    * on one buffer.
    */
   private StringBuffer appendAll(Vector v, StringBuffer sb) {
      Enumeration p = v.elements();

      while (p.hasMoreElements()) {
         sb.append(p.nextElement());

         if (p.hasMoreElements()) {
            sb.append(',');
         }
      }

      return sb;
   }
}
