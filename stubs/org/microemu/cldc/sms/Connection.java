/*
 * Stand-in "sms:" protocol handler for MicroEmulator, which has no JSR-120 (Wireless Messaging
 * API) support, and no package registry serves one. MicroEmulator's Connector looks up the class
 * org.microemu.cldc.<scheme>.Connection for a URL scheme, so Connector.open("sms://...") lands
 * here. Nothing is sent: each message is appended to an outbox file instead, one line per
 * message: the address, a tab, then the text (backslash, newline and carriage return escaped as
 * \\, \n and \r), in UTF-8. The file is named by the system property "sms.outbox" (default
 * target/sms-outbox.txt). Host-side code: it runs inside the emulator, not on the handset.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return new OutboxConnection(name);
    }

    static File outboxFile() {
        return new File(System.getProperty("sms.outbox", "target/sms-outbox.txt"));
    }

    /**
     * A client MessageConnection that appends sent text messages to the outbox file.
     */
    static final class OutboxConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        OutboxConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("Message type not supported: " + type);
            }
            OutboxMessage m = new OutboxMessage();
            m.setAddress(address);
            return m;
        }

        public void send(Message msg) throws IOException {
            if (closed) {
                throw new IOException("Connection closed");
            }
            if (!(msg instanceof TextMessage)) {
                throw new IllegalArgumentException("Only text messages are supported");
            }
            if (msg.getAddress() == null) {
                throw new IllegalArgumentException("No address");
            }
            String text = ((TextMessage) msg).getPayloadText();
            String line = msg.getAddress() + '\t' + escape(text == null ? "" : text) + '\n';
            File file = outboxFile();
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            synchronized (Connection.class) {
                OutputStream out = new FileOutputStream(file, true);
                try {
                    out.write(line.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
        }

        public void close() {
            closed = true;
        }

        private static String escape(String s) {
            StringBuffer b = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    b.append("\\\\");
                } else if (c == '\n') {
                    b.append("\\n");
                } else if (c == '\r') {
                    b.append("\\r");
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }
    }

    /**
     * A text message waiting to be sent.
     */
    static final class OutboxMessage implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String addr) {
            this.address = addr;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            this.text = data;
        }
    }
}
