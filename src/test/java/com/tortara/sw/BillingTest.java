/*
 * Tests billing through the app's command interface: each test sends numbered commands with
 * Engine.send, then checks the replies Engine keeps per command, Purchasing's cache and the
 * shadowed activity. PlayStoreBilling holds what the service reports as owned, and buy-screen
 * answers are fed straight into MainActivity.onActivityResult. The last test runs a loopback HTTPS
 * server so the verify URL's answer can be set by the test.
 */
package com.tortara.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play billing (130-133, 136, 5, the buy screen's answer, PURCHASES_UPDATED, verify URL). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Must match the request code the app uses to start the buy screen, as the launch assertion
	 * checks, or handleActivityResult ignores the answers sent with it.
	 */
	private static final int RC_BUY = 10001;
	/**
	 * Purchase data with the fields Purchase reads: productId gives the sku gem and purchaseToken
	 * the token.
	 */
	private static final String GEM = "{\"productId\":\"gem\",\"orderId\":\"o-1\",\"purchaseToken\":\"t-1\"}";
	private MainActivity activity;

	@Before
	public void reset() throws Exception {
		// Purchasing keeps its helper and receiver in static fields, which outlive a test; nulling
		// them through reflection makes each test start unbound.
		for (String f : new String[] {"mHelper", "mBroadcastReceiver"}) {
			java.lang.reflect.Field field = Purchasing.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The setup flag and the owned purchases are reset too, then a fresh activity is started.
		Purchasing.helpisok = false;
		PlayStoreBilling.clear();
		activity = Engine.start();
	}

	@Test
	public void setupThenQueryInventory() throws Exception {
		Engine.send(131, "");
		// Before setup the query command is answered with a refusal naming the missing helper.
		assertEquals("0:mHelper==null", Engine.last(131));

		Engine.send(130, "gem^600|coin^100");
		Engine.send(130, "gem^600|coin^100");
		// Setting up twice answers success both times yet leaves a single bound service
		// connection.
		assertEquals(List.of("1:succ", "1:succ"), Engine.replies(130));
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

		Engine.send(131, "gem|coin");
		// The query reply arrives asynchronously, so it is awaited rather than read at once.
		assertEquals("1:", Engine.await(131, 2));
		assertEquals(List.of("1:aMissingPurchase.size():0"), Engine.replies(136));
	}

	@Test
	public void broadcastRequeriesAndUnverifiedOwnedPurchaseDoesNotCount() throws Exception {
		// The store owns a purchase whose signature does not verify against the app's key.
		PlayStoreBilling.own(GEM, "c2lnbmF0dXJl");
		Engine.send(130, "gem^600");
		// The broadcast alone, with no 131 sent, must produce a 131 reply, so the receiver has
		// started a fresh query.
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		assertEquals("1:", Engine.await(131, 1));
		// The unverified gem leaves the 136 reply the same as when nothing is owned.
		assertEquals(List.of("1:aMissingPurchase.size():0"), Engine.replies(136));
	}

	@Test
	public void buyScreenAnswersAreFailuresUnlessVerified() throws Exception {
		Engine.send(132, "gem|s-1");
		// Buying before setup is refused with a reply rather than an exception.
		assertEquals("0:no google", Engine.last(132));

		Engine.send(130, "gem^600");
		Engine.send(132, "gem|s-1");
		// A launch sends no reply; it starts the buy screen with RC_BUY and caches the second
		// field, s-1, under gem in slot 0.
		assertEquals(RC_BUY, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals("s-1", Purchasing.getCacheData(activity, 0, "gem"));
		// While the buy screen is up, another async call is refused.
		Engine.send(131, "");
		// The refusal's text is the async-in-progress exception's message, naming the query that
		// could not start.
		assertTrue(Engine.last(131), Engine.last(131).startsWith("0:Can't start async operation (refresh inventory)"));

		// A cancelled answer ends the flow, which lets the next 132 launch without an async
		// refusal.
		activity.onActivityResult(RC_BUY, Activity.RESULT_CANCELED, null);
		assertTrue(Engine.last(132), Engine.last(132).startsWith("0:User canceled."));

		Engine.send(132, "gem|s-2");
		activity.onActivityResult(RC_BUY, Activity.RESULT_OK, null);
		// RESULT_OK with no intent reaches the null-data case in handleActivityResult.
		assertTrue(Engine.last(132), Engine.last(132).startsWith("0:Null data"));

		Engine.send(132, "gem|s-3");
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		activity.onActivityResult(RC_BUY, Activity.RESULT_OK, paid);
		// A complete OK answer whose signature fails still reports failure, naming the sku.
		assertTrue(Engine.last(132), Engine.last(132).startsWith("0:Signature verification failed for sku gem"));
		// Four replies: the refusal before setup and the three answers; the three launches add
		// none.
		assertEquals(4, Engine.replies(132).size());
	}

	@Test
	public void verifyUrlCacheEditAndServerCheck() throws Exception {
		// Self-signed key for the loopback HTTPS server, trusted by the test's client side only.
		File dir = Files.createTempDirectory("billing").toFile();
		File ks = new File(dir, "ks.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "k", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as key and trust source, so the client trusts exactly the server's
		// own certificate.
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// A one-element array lets the handler lambda see answers changed later in the test.
		String[] answer = {"fail"};
		StringBuilder posted = new StringBuilder();
		// Port 0 takes any free port, which is read back when building the URL.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/verify", ex -> {
			// Each request body is recorded with a newline so both posts can be compared as one
			// string.
			posted.append(new String(ex.getRequestBody().readAllBytes())).append('\n');
			byte[] body = answer[0].getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The HTTPS defaults and the verify URL are JVM-wide statics, saved here and restored in
		// finally so later tests see the originals.
		SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		String oldUrl = NDKPlatform.PurchasingVerifyUrl;
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/verify";
			// Command 5 stores the URL in NDKPlatform.PurchasingVerifyUrl, as the next line
			// checks.
			Engine.send(5, url);
			assertEquals(url, NDKPlatform.PurchasingVerifyUrl);
			Engine.send(133, "gem|unchecked");
			// Command 133 writes the second field into slot 1 without any server check.
			assertEquals("unchecked", Purchasing.getCacheData(activity, 1, "gem"));

			// The server's answer decides: only "succ" gives 1 and caches it.
			assertEquals(0, Purchasing.ServerCheckSecurityBack("gem", "{\"a\":1}", "sig", ""));
			// A "fail" answer leaves the cached value as it was.
			assertEquals("unchecked", Purchasing.getCacheData(activity, 1, "gem"));
			answer[0] = "succ";
			assertEquals(1, Purchasing.ServerCheckSecurityBack("gem", "{\"a\":1}", "sig", ""));
			assertEquals("succ", Purchasing.getCacheData(activity, 1, "gem"));
			// Both checks posted the same form: data is the URL-encoded JSON, so {"a":1} becomes
			// %7B%22a%22%3A1%7D, followed by signature and nopid.
			assertEquals("data=%7B%22a%22%3A1%7D&signature=sig&nopid=1\n".repeat(2), posted.toString());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
			NDKPlatform.PurchasingVerifyUrl = oldUrl;
			server.stop(0);
			// The file goes first, since the directory must be empty to be deleted.
			ks.delete();
			dir.delete();
		}
	}
}
