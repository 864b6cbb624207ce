/*
 * Stand-in for the tracking server at http://tracker.example:8018, which can't be reached from
 * these machines. An HTTP server on this machine that answers each GET with 200 and keeps each
 * hit's path and query, in the order received. The SDK reaches it through the JVM's proxy
 * settings, http.proxyHost and http.proxyPort, which start() points at it; the URL in the SDK
 * stays as it is. It is used by the example and the tests and is not part of the SDK's jar.
 */
package com.telriza.nswitch.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TrackingServer {
	private final List<String> hits = new ArrayList<String>();
	private HttpServer server;

	/** Starts on a free port of the loopback address and sends the JVM's HTTP traffic to it. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			synchronized (hits) {
				hits.add(exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));
				hits.notifyAll();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	/** The hits received so far, in order. */
	public List<String> hits() {
		synchronized (hits) {
			return new ArrayList<String>(hits);
		}
	}

	/** Waits up to the timeout until at least count hits have come, and returns them all. */
	public List<String> awaitHits(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (hits) {
			while (hits.size() < count && System.currentTimeMillis() < end)
				hits.wait(Math.max(1, end - System.currentTimeMillis()));
			return new ArrayList<String>(hits);
		}
	}
}
