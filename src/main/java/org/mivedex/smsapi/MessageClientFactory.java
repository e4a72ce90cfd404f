/*
 * Creates a MessageClient for a protocol name and hands it the listener.
 */
package org.mivedex.smsapi;

import app.valrivik.CmppClient;
import app.valrivik.EmppClient;
import app.valrivik.SmsProtocolSession;

public class MessageClientFactory {
	public static MessageClient createClient(String protocol, MessageListener listener) throws InstantiationException {
		if (protocol == null) {
			throw new IllegalArgumentException();
		}

		// Removes '.', '-', '_' and spaces, so "cmpp-2.0" becomes "cmpp20". Matching is
		// case-sensitive and is tried in the order mmpp2, cmpp2, empp2.
		String normalized = protocol.replaceAll("[.\\-_ ]", "");
		if (normalized.indexOf("mmpp2") >= 0) {

			return new SmsProtocolSession(listener);

		} else if (normalized.indexOf("cmpp2") >= 0) {

			return new CmppClient(listener);

		} else if (normalized.indexOf("empp2") >= 0) {

			return new EmppClient(listener);

		} else {
			throw new InstantiationException("not implemneted: " + protocol);
		}
	}
}
