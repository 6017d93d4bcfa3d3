/*
 * Stand-in for the skin-analysis server that the app uploads its photos to, which this project
 * cannot have. It does no analysis: it checks the upload, keeps the photo under a new id and serves
 * a small results page for it. JDK only; not compiled into the app.
 *
 * Run: java stubs/analyzer/AnalyzerServer.java [port] [keystore]
 * (HTTPS, port 443 and target/analyzer.p12 by default, on this machine only), point analyzer.example
 * at 127.0.0.1 and trust the keystore's certificate (the tests do both, see pom.xml). The build
 * makes the keystore, a self-signed key for analyzer.example whose password is KEYSTORE_PASSWORD.
 */
package analyzer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AnalyzerServer {

	static final String BASE_URL = "https://analyzer.example/skinanalyzer/";
	static final char[] KEYSTORE_PASSWORD = "analyzer".toCharArray();
	static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	record Photo(String gender, String facingView, int width, int height) {
	}

	private final Map<String, Photo> photos = new ConcurrentHashMap<>();

	public static HttpServer start(int port, String keystore) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keys.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		AnalyzerServer analyzer = new AnalyzerServer();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/skinanalyzer/step2/photoSave", analyzer::photoSave);
		server.createContext("/skinanalyzer/step3/results", analyzer::results);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		start(port, args.length > 1 ? args[1] : "target/analyzer.p12");
		System.out.println("Analyzer stand-in listening on 127.0.0.1:" + port);
	}

	void photoSave(HttpExchange exchange) throws IOException {
		Map<String, String> parts = formParts(exchange);
		String error = null;
		BufferedImage image = null;
		String facingView = parts.get("facing_view");
		String gender = parts.get("gender");
		String source = parts.get("source");
		String data = parts.get("skin_image_base64_data");
		if (!"LV".equals(facingView) && !"RV".equals(facingView)) {
			error = "facing_view must be LV or RV";
		} else if (!"M".equals(gender) && !"F".equals(gender)) {
			error = "gender must be M or F";
		} else if (source == null || source.isEmpty()) {
			error = "source is missing";
		} else if (data == null) {
			error = "skin_image_base64_data is missing";
		} else {
			try {
				image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
			} catch (IllegalArgumentException e) {
				error = "skin_image_base64_data is not Base64";
			}
			if (error == null && image == null) {
				error = "The photo is no image";
			}
		}
		if (error != null) {
			send(exchange, 200, "application/json", "{\"error\":true,\"message\":\"" + error + "\",\"next_url\":\"\"}\n");
			return;
		}
		String id = UUID.randomUUID().toString();
		photos.put(id, new Photo(gender, facingView, image.getWidth(), image.getHeight()));
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/");
		send(exchange, 200, "application/json", "{\"error\":false,\"message\":\"Photo received\",\"next_url\":\""
				+ BASE_URL + "step3/results?id=" + id + "\"}\n");
	}

	void results(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		Photo photo = query != null && query.startsWith("id=") ? photos.get(query.substring(3)) : null;
		if (photo == null) {
			send(exchange, 404, "text/html", "<html><body><p>No such photo.</p></body></html>\n");
			return;
		}
		send(exchange, 200, "text/html", "<html><body><h1>Your photo</h1>"
				+ "<p>Gender: " + photo.gender() + "</p>"
				+ "<p>Facing view: " + photo.facingView() + "</p>"
				+ "<p>Photo: " + photo.width() + " x " + photo.height() + "</p>"
				+ "<p><a href=\"" + BASE_URL + "step1\">Take another photo</a></p></body></html>\n");
	}

	/** The text parts of a multipart/form-data body, by name. */
	static Map<String, String> formParts(HttpExchange exchange) throws IOException {
		Map<String, String> parts = new HashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
		if (type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
			return parts;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
				continue;
			}
			String value = part.substring(headersEnd + 4);
			parts.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return parts;
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
