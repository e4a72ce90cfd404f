/*
 * Checks how createClient picks a client class. mmpp2 gives SmsProtocolSession, and names with
 * dots, dashes, underscores or spaces, such as cmpp_2.0, still match. A null name throws
 * IllegalArgumentException, while an unknown or upper-case name throws InstantiationException
 * whose message ends with that name.
 */
package org.mivedex.smsapi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.valrivik.CmppClient;
import app.valrivik.EmppClient;
import app.valrivik.SmsProtocolSession;

public class MessageClientFactoryTest {

	@Test
	public void picksTheClientByProtocolName() throws Exception {
		assertTrue(MessageClientFactory.createClient("mmpp2", null) instanceof SmsProtocolSession);
		assertTrue(MessageClientFactory.createClient("cmpp_2.0", null) instanceof CmppClient);
		assertTrue(MessageClientFactory.createClient("e m-p p2", null) instanceof EmppClient);
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullProtocolFails() throws Exception {
		MessageClientFactory.createClient(null, null);
	}

	@Test
	public void unknownOrUpperCaseNameFails() {
		String[] names = { "smpp3", "MMPP2" };
		for (int i = 0; i < names.length; i++) {
			try {
				MessageClientFactory.createClient(names[i], null);
				throw new AssertionError(names[i]);
			} catch (InstantiationException e) {
				assertTrue(e.getMessage().endsWith(names[i]));
			}
		}
	}
}
