/*
 * Stand-in for the crash server that the app's crash reporter registers with and reports to; the
 * real one is not part of this program. Run: java stubs/CrashServer.java [port] (8383, CRASH_HOST's
 * port in the manifest, by default). It listens on localhost only.
 *
 * POST /cpi/crash/register: a JSON object gets {"en":0,...} with the settings below; anything else
 * {"en":1,"ms":"..."}. POST /cpi/crash/submore: the crash report is printed, appended to
 * crash-reports.log and answered with {"en":0}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class CrashServer {
	/** Handed out at register, kept by the app's ParamPref: to is the timeout in seconds, rc and
	 * mc the attempt limits of queued registers. */
	static final String SETTINGS = "\"to\":30,\"po\":1,\"rc\":3,\"mc\":3,\"ep\":0";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8383;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/cpi/crash/register", exchange -> {
			String body = read(exchange).trim();
			boolean object = body.startsWith("{") && body.endsWith("}");
			System.out.println("register: " + body);
			answer(exchange, object ? "{\"en\":0," + SETTINGS + "}"
					: "{\"en\":1,\"ms\":\"the register is not a JSON object\"}");
		});
		server.createContext("/cpi/crash/submore", exchange -> {
			String body = read(exchange);
			System.out.println("crash report: " + body);
			Files.write(Paths.get("crash-reports.log"), (body + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			answer(exchange, "{\"en\":0}");
		});
		server.start();
		System.out.println("crash server on http://localhost:" + port);
	}

	static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange exchange, String reply) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
