// Stand-in for Amazon S3: serves a local folder as buckets (folder/<bucket>/<key>), path-style,
// on this machine. GET of an object returns its bytes; a missing object answers 403 AccessDenied
// (what S3 answers a reader without list rights); GET of a bucket lists the common prefixes of
// the keys under "prefix" up to "delimiter".
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.TreeSet;

/**
 * Each request goes to handle: a path with a key sends that file with its MD5 as ETag, a bucket
 * path goes to list, which walks the folder tree through collect, and send writes every reply.
 */
public class S3StandInServer implements HttpHandler {
	private final File root;
	private final HttpServer server;

	public S3StandInServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
			File bucket = new File(root, path[0]);
			if (path.length == 1 || path[1].isEmpty()) {
				list(exchange, bucket, exchange.getRequestURI().getRawQuery());
				return;
			}
			File object = new File(bucket, path[1]);
			if (!object.isFile()) {
				send(exchange, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code>"
						+ "<Message>Access Denied</Message></Error>").getBytes("UTF-8"));
				return;
			}
			byte[] bytes = Files.readAllBytes(object.toPath());
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
			exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
			send(exchange, 200, "application/octet-stream", bytes);
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private void list(HttpExchange exchange, File bucket, String query) throws IOException {
		String prefix = "";
		String delimiter = null;
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			String[] pair = parameter.split("=", 2);
			String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
			if (pair[0].equals("prefix")) prefix = value;
			if (pair[0].equals("delimiter")) delimiter = value;
		}
		TreeSet<String> commonPrefixes = new TreeSet<String>();
		collect(bucket, "", prefix, delimiter, commonPrefixes);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + bucket.getName()
				+ "</Name><Prefix>" + prefix + "</Prefix><IsTruncated>false</IsTruncated>");
		// Unlike S3, only CommonPrefixes are written, never Contents for keys, and a missing
		// bucket folder yields an empty 200 listing rather than NoSuchBucket.
		for (String commonPrefix : commonPrefixes) {
			xml.append("<CommonPrefixes><Prefix>").append(commonPrefix).append("</Prefix></CommonPrefixes>");
		}
		send(exchange, 200, "application/xml", xml.append("</ListBucketResult>").toString().getBytes("UTF-8"));
	}

	private void collect(File folder, String keyPrefix, String prefix, String delimiter, TreeSet<String> commonPrefixes) {
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			String key = keyPrefix + file.getName();
			if (file.isDirectory()) {
				collect(file, key + "/", prefix, delimiter, commonPrefixes);
			} else if (key.startsWith(prefix) && delimiter != null && !delimiter.isEmpty()) {
				int end = key.indexOf(delimiter, prefix.length());
				if (end >= 0) commonPrefixes.add(key.substring(0, end + delimiter.length()));
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
