package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the user bulletin board server at app-server.example, which can't be had here
 * (util/BBS). stubs/hosts points that host at 127.0.0.1 and this listens on port 80. It keeps the
 * posts in memory and answers as BBS reads and writes:
 * GET /AndroidTweet8/Mssg/list?application=&start=&row_count= gives the posts newest first, each
 * record "date LF user LF title LF message" ended by a TAB, an empty body past the end;
 * POST /AndroidTweet8/Mssg/insert (type, application, time, user, password, title, message) gives
 * the new id, or "0" and a reason on a second line when user, title or message is empty.
 */
public class BBSServer {
	private final HttpServer server;
	/** The posts, oldest first: {date, user, title, message}. */
	public final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());

	public BBSServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/AndroidTweet8/Mssg/list", this::list);
		server.createContext("/AndroidTweet8/Mssg/insert", this::insert);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void list(HttpExchange ex) throws IOException {
		Map<String, String> q = TwitterServer.query(ex.getRequestURI().getRawQuery());
		int start = Integer.parseInt(q.get("start"));
		int count = Integer.parseInt(q.get("row_count"));
		StringBuilder sb = new StringBuilder();
		for (int i = posts.size() - 1 - start; i >= 0 && i > posts.size() - 1 - start - count; i--) {
			String[] p = posts.get(i);
			sb.append(p[0]).append('\n').append(p[1]).append('\n').append(p[2]).append('\n').append(p[3]).append('\t');
		}
		TwitterServer.reply(ex, 200, sb.toString());
	}

	private synchronized void insert(HttpExchange ex) throws IOException {
		Map<String, String> f = TwitterServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] p = { f.get("time"), f.get("user"), f.get("title"), f.get("message") };
		for (String v : p) {
			if (v == null || v.isEmpty()) {
				TwitterServer.reply(ex, 200, "0\n書き込めませんでした");
				return;
			}
		}
		posts.add(p);
		TwitterServer.reply(ex, 200, String.valueOf(posts.size()));
	}
}
