/*
 * Sends one text through a MessageClient picked by protocol name and prints each part's result and
 * message ID. It then prints incoming messages and delivery reports from the listener until Enter
 * is pressed or standard input ends. Closing makes the client call onClosed, which releases a
 * latch; main waits on that latch for at most five seconds, so the list of unanswered messages is
 * printed before the program ends.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.mivedex.smsapi.DefaultMessageListener;
import org.mivedex.smsapi.MessageClient;
import org.mivedex.smsapi.MessageClientFactory;
import org.mivedex.smsapi.SmsDR;
import org.mivedex.smsapi.SmsMO;
import org.mivedex.smsapi.SmsMT;

/**
 * Sends one text through a gateway, prints the results, then every MO and report until a line is
 * typed or standard input ends:
 *
 *   java -cp "target/classes:target/lib/*" example/SendSms.java PROTOCOL HOST PORT USERNAME PASSWORD FROM TO TEXT
 */
public class SendSms {
	public static void main(String[] args) throws Exception {
		if (args.length != 8) {
			System.err.println("usage: SendSms PROTOCOL HOST PORT USERNAME PASSWORD FROM TO TEXT (TO: numbers split on ';')");
			System.exit(2);
		}
		final CountDownLatch closed = new CountDownLatch(1);
		MessageClient client = MessageClientFactory.createClient(args[0], new DefaultMessageListener() {
			public void onSmsMO(SmsMO aSms) {
				System.out.println("MO: " + aSms);
			}

			public void onSmsDR(SmsDR aSms) {
				System.out.println("report: " + aSms.getMessageID() + " " + aSms.getStatus() + " done " + aSms.getDoneTime());
			}

			public void onClosed(ArrayList aFailedSms) {
				System.out.println("closed, unanswered: " + aFailedSms);
				closed.countDown();
			}
		});
		client.setRemoteAddr(args[1]);
		client.setRemotePort(Integer.parseInt(args[2]));
		client.setUsername(args[3]);
		client.setPassword(args[4]);
		client.connect();

		// One SmsMT comes back per part, so a long text prints several lines. The 1 in the fifth
		// argument asks for delivery reports, as it does in GatewayJobsTest's report test.
		ArrayList parts = client.send(args[5], args[6], args[7], 0, 1, null, 10000, null, 0);
		for (int i = 0; i < parts.size(); i++) {
			SmsMT part = (SmsMT) parts.get(i);
			System.out.println("part " + (i + 1) + "/" + parts.size() + ": result " + part.getResult() + ", message ID " + part.getMessageID());
		}

		System.out.println("waiting for MOs and reports; press Enter to close");
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		client.close();
		closed.await(5, TimeUnit.SECONDS);
	}
}
