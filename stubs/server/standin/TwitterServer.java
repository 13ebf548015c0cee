/*
 * Runs the OAuth steps in order on one local HttpServer: a request token records its callback,
 * authorize attaches a verifier and redirects, access_token spends that verifier once for an
 * access token, and only statuses sent with such a token are stored.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Twitter's OAuth 1.0a and REST servers, which can't be had here. It issues its own
 * request tokens, verifiers and access tokens, keeps the statuses posted with an access token it
 * issued, and refuses any other token. configure() points twitter4j at it through the
 * twitter4j.* system properties. The authorisation page approves at once: it redirects to the
 * callback with a verifier, as a user's approval would.
 */
public class TwitterServer {
	private final HttpServer server;
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> accessTokens = new HashSet<String>();
	/** The statuses posted, oldest first. */
	public final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	private int serial = 0;

	public TwitterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/statuses/update.json", this::update);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void configure() {
		System.setProperty("twitter4j.restBaseURL", url() + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", url() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url() + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", url() + "oauth/access_token");
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void requestToken(HttpExchange ex) throws IOException {
		Map<String, String> oauth = oauthParams(ex);
		// Only checks that these keys are present: no consumer key or OAuth signature is verified,
		// unlike Twitter, which rejects a bad signature.
		if (!oauth.containsKey("oauth_consumer_key") || !oauth.containsKey("oauth_callback")) {
			reply(ex, 401, "missing consumer key or callback");
			return;
		}
		String token = "request-" + (++serial);
		callbacks.put(token, oauth.get("oauth_callback"));
		reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
	}

	private synchronized void authorize(HttpExchange ex) throws IOException {
		String token = query(ex.getRequestURI().getRawQuery()).get("oauth_token");
		String callback = callbacks.get(token);
		if (callback == null) {
			reply(ex, 401, "unknown request token");
			return;
		}
		String verifier = "verifier-" + (++serial);
		verifiers.put(token, verifier);
		ex.getResponseHeaders().add("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
		reply(ex, 302, "");
	}

	private synchronized void accessToken(HttpExchange ex) throws IOException {
		Map<String, String> oauth = oauthParams(ex);
		String token = oauth.get("oauth_token");
		String verifier = verifiers.remove(token);
		if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
			reply(ex, 401, "unknown request token or verifier");
			return;
		}
		callbacks.remove(token);
		String access = "access-" + (++serial);
		accessTokens.add(access);
		// user_id and screen_name are the same for every access token issued.
		reply(ex, 200, "oauth_token=" + access + "&oauth_token_secret=secret-" + access + "&user_id=1&screen_name=study");
	}

	private synchronized void update(HttpExchange ex) throws IOException {
		if (!accessTokens.contains(oauthParams(ex).get("oauth_token"))) {
			reply(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		String status = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("status");
		if (status == null) {
			reply(ex, 400, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			return;
		}
		statuses.add(status);
		// Every status gets this one fixed creation time, not the time it was posted.
		String date = "Sat Dec 12 00:00:00 +0000 2026";
		reply(ex, 200, "{\"created_at\":\"" + date + "\",\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size()
				+ "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
				+ "\",\"user\":{\"id\":1,\"id_str\":\"1\",\"name\":\"study\",\"screen_name\":\"study\",\"created_at\":\"" + date + "\"}}");
	}

	/** The oauth_* values of the Authorization header and, for the token requests, of the form body. */
	private static Map<String, String> oauthParams(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (ex.getRequestURI().getPath().startsWith("/oauth/")) {
			params.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return params;
		}
		for (String part : header.substring(6).split(",")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2) {
				params.put(kv[0], decode(kv[1].replace("\"", "")));
			}
		}
		return params;
	}

	static Map<String, String> query(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String part : query.split("&")) {
				String[] kv = part.split("=", 2);
				params.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
			}
		}
		return params;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
