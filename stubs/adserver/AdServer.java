/*
 * A stand-in for the ad server, which is outside code that can't be had here: a small HTTP server on
 * loopback that the tests start. It speaks the form POST that com.quavetia.sdk.HTTPClient sends and
 * answers with the tags that HTTPClient.parseResponse reads.
 *   act=1 registers devid with its appid and tzone.
 *   act=2 from a registered devid gives that device the next of the ads it was started with, in turn,
 *   with the request interval (ms) and hours it was started with; test=1 marks the title as a test ad.
 *   Started with no ads, it answers act=2 with result 0, the interval and hours.
 * It listens where the setting quavetia.service.url points, and sets it when it is not set.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
	public static final String SETTING = "quavetia.service.url";

	/** The forms of act=1, in the order they were answered. */
	public final BlockingQueue<Map<String, String>> registrations = new LinkedBlockingQueue<>();
	/** How many act=2 requests came. */
	public final AtomicInteger adRequests = new AtomicInteger();

	private final HttpServer server;
	private final Map<String, Integer> turns = new ConcurrentHashMap<>();
	/** What act=2 answers with; a test may change them. */
	public volatile int interval, startTime, endTime;
	public volatile String[][] ads;

	/** Each ad is {title, body, url}. */
	public AdServer(int interval, int startTime, int endTime, String[]... ads) throws IOException {
		this.interval = interval;
		this.startTime = startTime;
		this.endTime = endTime;
		this.ads = ads;
		URI url = URI.create(System.getProperty(SETTING, "http://127.0.0.1:0/api/adapi.php"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext(url.getPath(), this::handle);
		server.start();
		System.setProperty(SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + url.getPath());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
		}
		String devId = form.get("devid");
		String answer = "<result>0</result><code>1</code><message>unknown device or act</message>";
		boolean registers = "1".equals(form.get("act")) && devId != null;
		if (registers) {
			turns.putIfAbsent(devId, 0);
			answer = "<result>1</result><code>0</code>";
		} else if ("2".equals(form.get("act")) && devId != null && turns.containsKey(devId)) {
			adRequests.incrementAndGet();
			String times = "<reqinterval>" + interval + "</reqinterval><starttime>" + startTime
					+ "</starttime><endtime>" + endTime + "</endtime>";
			if (ads.length == 0) {
				answer = "<result>0</result><code>2</code><message>no ad</message>" + times;
			} else {
				String[] ad = ads[(turns.merge(devId, 1, Integer::sum) - 1) % ads.length];
				String test = "1".equals(form.get("test")) ? "Test ad: " : "";
				answer = "<result>1</result><code>0</code><title>" + test + ad[0] + "</title><body>" + ad[1]
						+ "</body><url>" + ad[2] + "</url>" + times;
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		if (registers) {
			registrations.add(form); // once the device has its answer
		}
	}
}
