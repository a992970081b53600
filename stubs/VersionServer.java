/*
 * STAND-IN, not part of the program: a tiny local replacement for the update server that
 * GpVersionUtils (Help > Check for Updates) asks for the latest version. The real server cannot
 * be reached from here. This one listens on the loopback address only and answers every GET
 * with the content of a file on this machine, read anew at each request, so a test or a person
 * can change the "latest version" while it runs.
 *
 * Usage:  java stubs/VersionServer.java PORT FILE
 *   PORT  port to listen on (0 picks a free one); the program's default is 8765
 *   FILE  version record in java.util.Properties form, e.g.
 *           version=3.1
 *           build-date=2026-11-20
 *           url=http://127.0.0.1:8765/download
 * It prints "listening on http://127.0.0.1:PORT/latest-version" and runs until stopped.
 * Point the program at another address with -Dgov.nasa.giss.projector.update-url=URL.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VersionServer
{
	public static void main(String[] args)
		throws IOException
	{
		if (args.length != 2) {
			System.err.println("usage: java stubs/VersionServer.java PORT FILE");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Path file = Paths.get(args[1]);
		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body;
			int code;
			if (!"GET".equals(exchange.getRequestMethod())) {
				code = 405;
				body = new byte[0];
			} else if (Files.isRegularFile(file)) {
				code = 200;
				body = Files.readAllBytes(file);
			} else {
				code = 404;
				body = ("no file " + file + "\n").getBytes("UTF-8");
			}
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort()
			+ "/latest-version");
		System.out.flush();
	}
}
