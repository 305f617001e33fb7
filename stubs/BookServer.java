/*
 * Stand-in for the book server that the reader calls, which cannot be had. Run it from the
 * project's root as `java stubs/BookServer.java PORT [FEEDBACK_FILE]`; the MIDlet's JVM reaches it
 * through -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT, with the code's URLs unchanged.
 * - /project/reader/jlist.html: the catalogue in stubs/books.txt (author, title and URL a line,
 *   tab-separated) as a Project-Response with Status 200.
 * - /project/reader/add_info.html: a posted Project-Request's five fields are appended to the
 *   feedback file (feedback.txt unless named), Status 200; any other body gets Status 400.
 * - any other path: 404.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BookServer {

	static final String[] FIELDS = { "UserName", "HPNumber", "FeedBack", "Email", "Country" };

	public static void main(String[] args) throws IOException {
		final File feedback = new File(args.length > 1 ? args[1] : "feedback.txt").getAbsoluteFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/project/reader/jlist.html")) {
				reply(exchange, list());
			} else if (path.equals("/project/reader/add_info.html")) {
				reply(exchange, feedback(read(exchange.getRequestBody()), feedback));
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("Book server on localhost:" + args[0] + ", feedback goes to " + feedback);
	}

	static String list() throws IOException {
		StringBuilder xml = new StringBuilder(response(200, "OK"));
		for (String line : Files.readAllLines(Paths.get("stubs", "books.txt"), StandardCharsets.UTF_8)) {
			String[] book = line.split("\t");
			if (book.length == 3) {
				xml.append("<List><Author>").append(book[0]).append("</Author><Title>").append(book[1])
						.append("</Title><Url>").append(book[2]).append("</Url></List>");
			}
		}
		return xml.append("</Project-Response>").toString();
	}

	static synchronized String feedback(String request, File file) throws IOException {
		request = request.trim();
		if (!request.startsWith("<Project-Request>") || !request.endsWith("</Project-Request>")) {
			return response(400, "Not a Project-Request") + "</Project-Response>";
		}
		StringBuilder entry = new StringBuilder();
		for (String field : FIELDS) {
			int start = request.indexOf("<" + field + ">");
			int end = request.indexOf("</" + field + ">");
			String value = start < 0 || end < start ? "" : request.substring(start + field.length() + 2, end);
			entry.append(field).append(": ").append(value).append('\n');
		}
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write(entry.append('\n').toString().getBytes(StandardCharsets.UTF_8));
		}
		return response(200, "Feedback received") + "</Project-Response>";
	}

	static String response(int status, String description) {
		return "<Project-Response><Status>" + status + "</Status><Status-Description>" + description
				+ "</Status-Description>";
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange exchange, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
