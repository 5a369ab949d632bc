/*
 * STAND-IN for the Obtabex web service, an ad service not rebuilt here: a small HTTP server on 127.0.0.1, a
 * free port, serving from the folder it is given: config.php answers <folder>/<appid>.json (an empty body when
 * there is none), report.php keeps and prints each decoded record, load.php answers <folder>/<file> or 404.
 * Started by the test or example that needs it; root() goes to AdManager.wsetWebRoot.
 */
package com.obtabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ObtabexService {
	/** every request's path and query, as received */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** every report.php record, decoded */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private final File folder;
	private final HttpServer server;

	public ObtabexService(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/obtabex/api/config.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File config = new File(ObtabexService.this.folder, query(exchange).get("appid") + ".json");
				reply(exchange, 200, config.isFile() ? Files.readAllBytes(config.toPath()) : new byte[0]);
			}
		});
		server.createContext("/obtabex/api/report.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String record = query(exchange).get("param");
				reports.add(record);
				System.out.println("report.php received: " + record);
				reply(exchange, 200, new byte[0]);
			}
		});
		server.createContext("/obtabex/sdks/load.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(ObtabexService.this.folder, new File(query(exchange).get("file")).getName());
				if (file.isFile()) {
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					reply(exchange, 404, new byte[0]);
				}
			}
		});
		server.start();
	}

	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private Map<String, String> query(HttpExchange exchange) {
		String raw = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestURI().getRawPath() + "?" + raw);
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
