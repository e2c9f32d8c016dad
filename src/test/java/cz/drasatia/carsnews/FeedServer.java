package cz.drasatia.carsnews;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Serves a feed that a test writes on feed_url's port, with the clock set to {@link #NOW}; lets the main looper
 * run; reads the list's rows and the action bar's menu.
 */
final class FeedServer extends ExternalResource {

	/** 2026-12-15 12:00 UTC, in seconds. */
	static final long NOW = 1797336000L;

	final List<String> requested = new CopyOnWriteArrayList<>();
	private volatile String feed;
	private HttpServer server;

	/** A feed in the JSON shape that RSSFeed parses. */
	static String feed(String... items) {
		return "{\"count\":" + items.length + ",\"value\":{\"items\":[" + String.join(",", items) + "]}}";
	}

	/** An item published at utime whose link ends in its title; more holds further JSON members. */
	static String item(String title, String description, long utime, String more) {
		return "{\"title\":\"" + title + "\",\"link\":\"http://127.0.0.1/" + title.replace(' ', '-')
				+ "\",\"description\":\"" + description + "\",\"y:published\":{\"utime\":\"" + utime + "\"}"
				+ (more.isEmpty() ? "" : "," + more) + "}";
	}

	void serve(String feed) throws Exception {
		this.feed = feed;
		if (server == null) {
			final Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.feed_url));
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
			server.createContext("/", exchange -> {
				requested.add(exchange.getRequestURI().getPath());
				final boolean isFeed = exchange.getRequestURI().getPath().equals(url.getPath());
				final byte[] body = isFeed ? this.feed.getBytes(StandardCharsets.UTF_8) : new byte[0];
				exchange.sendResponseHeaders(isFeed ? 200 : 404, body.length > 0 ? body.length : -1);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
	}

	@Override
	protected void before() {
		SystemClock.setCurrentTimeMillis(NOW * 1000);
	}

	@Override
	protected void after() {
		stop();
	}

	void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Runs the main looper until the condition holds: Volley, AsyncTask and loaders answer from other threads. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	/** Each row of the list screen as "title | date", as the list's adapter binds it. */
	static List<String> rows(Activity activity) {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	/** The action bar's menu, as a user sees it. */
	static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(20);
	}
}
