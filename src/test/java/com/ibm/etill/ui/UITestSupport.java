/*
 * Brings the whole system up once per JVM. start() is synchronized and guarded by root, and every
 * Browser constructor calls it, so the first browser created starts the payment server and Jetty.
 * The web app is pointed at the payment server through system properties. usePaymentServer changes
 * that port, then requests ui/Init and clears the UI caches. Browser keeps one cookie session per
 * instance and records the status and content type of the last response.
 */
package com.ibm.etill.ui;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.StandInServer;

/**
 * Starts, once per test run, the stand-in payment server on a free port and the web app from
 * src/main/webapp in an embedded Jetty pointed at it. Browser keeps a session's cookies.
 */
public class UITestSupport {

	/**
	 * The shared server, started once by start() and kept for the whole run.
	 */
	static StandInServer paymentServer;
	/**
	 * The base URL. It stays null until start() has finished, so it also serves as the started
	 * flag.
	 */
	static String root;

	static synchronized void start() throws Exception {
		if (root != null) return;
		// Port 0 lets the system choose a free port. The server is loaded from the seed file.
		paymentServer = new StandInServer(0, "stubs/seed.txt");
		paymentServer.start();
		// The properties are set before Jetty starts, so the web app finds the payment server when
		// it initialises.
		System.setProperty("wpmui.PaymentServerHostname", "localhost");
		System.setProperty("wpmui.PaymentServerPort", String.valueOf(paymentServer.getPort()));
		// Port 0 here too; the real port is read once the server has started.
		Server jetty = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Classes are loaded from the test class path first, so the web app and the tests use the
		// same loaded classes.
		context.setParentLoaderPriority(true);
		jetty.setHandler(context);
		jetty.start();
		root = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
	}

	/** Points the UI at another payment server (null: the shared one) and re-initialises it. */
	static void usePaymentServer(StandInServer server) throws Exception {
		start();
		// Changing the property alone is not enough; the web app has to be initialised again, as
		// the next steps do.
		System.setProperty("wpmui.PaymentServerPort", String.valueOf((server == null ? paymentServer : server).getPort()));
		new Browser().get("ui/Init");
		// Every cache is cleared, so nothing read from the previous server is shown again.
		UICache cache = new UICache();
		cache.invalidatePaymentServerCache();
		cache.invalidateCassetteCache();
		cache.invalidateMerchantCache();
		cache.invalidateMerchantCount();
		cache.invalidateMerchantCassetteCache();
		cache.invalidateAccountCache();
	}

	/** A started stand-in payment server holding the seed data and as many more merchants. */
	static StandInServer paymentServerWithMerchants(int count) throws Exception {
		// For count 600, merchants 500000 to 500599 named Extra0 to Extra599 are appended to the
		// seed text.
		StringBuilder seed = new StringBuilder(new String(Files.readAllBytes(Paths.get("stubs/seed.txt")), StandardCharsets.UTF_8));
		for (int i = 0; i < count; i++) {
			seed.append("\nmerchant ").append(500000 + i).append(" merchantName=Extra").append(i);
		}
		StandInServer server = new StandInServer(0, new ByteArrayInputStream(seed.toString().getBytes(StandardCharsets.UTF_8)));
		server.start();
		return server;
	}

	/** A browser session: keeps cookies, follows no redirects. */
	static class Browser {
		/**
		 * Each browser has its own CookieManager, so its session is kept apart from other
		 * instances. HttpClient's default redirect policy follows no redirects.
		 */
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		/**
		 * The status and content type of the last response. They are overwritten by every request.
		 */
		int status;
		String contentType;

		Browser() throws Exception {
			start();
		}

		/** A browser that has logged on as the user. */
		static Browser as(String user, String password) throws Exception {
			Browser b = new Browser();
			// Logs on by posting the logon form and ignores the returned page. A wrong password
			// leaves the browser logged off without failing.
			b.post("ui/Start", "f_userid", user, "f_password", password, "b_logon", "1");
			return b;
		}

		String get(String path, String... headers) throws Exception {
			HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(root + path));
			// Headers are given as name, value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < headers.length; i += 2) r.header(headers[i], headers[i + 1]);
			return send(r.GET().build());
		}

		/** Posts the form; arguments are name, value pairs. */
		String post(String path, String... form) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				if (body.length() > 0) body.append('&');
				// Each name and value is form-encoded as UTF-8. Repeated names stay as separate
				// pairs, as with f_state or f_merchant.
				body.append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
			}
			return send(HttpRequest.newBuilder(URI.create(root + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
		}

		/** The status of a GET. */
		int statusOf(String path) throws Exception {
			get(path);
			// The status is set by the get just made.
			return status;
		}

		private String send(HttpRequest request) throws Exception {
			HttpResponse<String> r = client.send(request, HttpResponse.BodyHandlers.ofString());
			status = r.statusCode();
			// contentType is null when the response has no Content-Type.
			contentType = r.headers().firstValue("Content-Type").orElse(null);
			return r.body();
		}
	}
}
