/*
 * Robolectric tests of the list screen against FeedServer. start serves a feed, launches the list
 * activity and runs the main looper until the given number of rows is shown, and it keeps the
 * controller so that later steps can pause and stop the activity. The tests check the rows' text
 * and relative dates, which thumbnail URL is stored, how a refresh replaces or keeps the stored
 * items, the toast shown on a download error, and the analytics log written by each screen. stored
 * reads one column straight from the provider, so its checks see the database rather than the
 * adapter.
 */
package cz.drasatia.carsnews;

import static cz.drasatia.carsnews.FeedServer.NOW;
import static cz.drasatia.carsnews.FeedServer.feed;
import static cz.drasatia.carsnews.FeedServer.idle;
import static cz.drasatia.carsnews.FeedServer.idleUntil;
import static cz.drasatia.carsnews.FeedServer.item;
import static cz.drasatia.carsnews.FeedServer.menu;
import static cz.drasatia.carsnews.FeedServer.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;

import cz.drasatia.carsnews.provider.RssContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {


	@Rule
	public final FeedServer server = new FeedServer();
	/**
	 * start sets this, and stored and the analytics test use it, so they must run after start.
	 */
	private ActivityController<RssNewsItemListActivity> controller;

	private RssNewsItemListActivity start(String feed, int rows) throws Exception {
		server.serve(feed);
		controller = Robolectric.buildActivity(RssNewsItemListActivity.class).setup();
		// Rows are counted through the adapter's views, so the wait ends only once the loader has
		// delivered the stored items.
		idleUntil(() -> rows(controller.get()).size() == rows);
		return controller.get();
	}

	private List<String> stored(String column) {
		final List<String> values = new ArrayList<>();
		// No sort order is given, so the checks that use this rely on rows coming back in the
		// order they were stored.
		try (Cursor cursor = controller.get().getContentResolver().query(RssContentProvider.RSSITEM_URI,
				new String[] {column}, null, null, null)) {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		}
		return values;
	}

	@Test
	public void startDownloadsStoresAndListsTheFeedWithTitlesCut() throws Exception {
		// sixty is exactly 60 characters and is shown whole; longer has 61 and is cut to its first
		// 59 characters followed by "...".
		final String sixty = "Sixty characters long title of a car test, exactly sixty ch.";
		final String longer = sixty + "X";
		// NOW - 7200 is two hours before the clock and NOW - 3 * 86400 is three days before it,
		// which the rows read as "2 hours ago" and "3 days ago".
		final Activity activity = start(feed(
				item("Electric hatchback", "", NOW - 7200, "\"media:thumbnail\":{\"url\":\"http://127.0.0.1:8765/red.png\"}"),
				item(sixty, "", NOW - 3 * 86400, ""), item(longer, "", NOW - 3 * 86400, "")), 3);

		assertEquals(asList("Electric hatchback | 2 hours ago", sixty + " | 3 days ago",
				longer.substring(0, 59) + "... | 3 days ago"), rows(activity));
		// The laid-out row asks Volley's ImageLoader for its thumbnail.
		idleUntil(() -> server.requested.contains("/red.png"));
	}

	@Test
	public void thumbnailIsMediaThenJpegEnclosureThenFirstImageOfDescription() throws Exception {
		// The type is written in capitals, so an enclosure still counts as JPEG whatever the case
		// of its media type.
		final String jpeg = "\"enclosure\":{\"url\":\"http://127.0.0.1:8765/enclosure.jpg\",\"type\":\"IMAGE/JPEG\"}";
		final String img = "<p><img src='http://127.0.0.1:8765/first.png'><img src='http://127.0.0.1:8765/second.png'></p>";
		// Each item removes one source. Media has all three and keeps media:thumbnail, Enclosure
		// falls back to the JPEG enclosure, Description's PNG enclosure is passed over so the
		// first img src wins over the second, and None stores null.
		start(feed(
				item("Media", img, NOW, jpeg + ",\"media:thumbnail\":{\"url\":\"http://127.0.0.1:8765/media.png\"}"),
				item("Enclosure", img, NOW, jpeg),
				item("Description", img, NOW, "\"enclosure\":{\"url\":\"http://127.0.0.1:8765/e.png\",\"type\":\"image/png\"}"),
				item("None", "<p>No picture</p>", NOW, "")), 4);

		assertEquals(asList("http://127.0.0.1:8765/media.png", "http://127.0.0.1:8765/enclosure.jpg",
				"http://127.0.0.1:8765/first.png", null), stored("MediaThumbnail"));
	}

	@Test
	public void downloadErrorShowsToastAndKeepsStoredRows() throws Exception {
		final Activity activity = start(feed(item("Kept", "", NOW - 60, "")), 1);
		// With the server stopped, the next download fails while the stored row stays.
		server.stop();

		menu(activity).performIdentifierAction(R.id.menuitem_refresh, 0);
		idleUntil(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Download error. Check your connection.", ShadowToast.getTextOfLatestToast());
		// NOW - 60 reads as "1 minute ago".
		assertEquals(asList("Kept | 1 minute ago"), rows(activity));
	}

	@Test
	public void refreshReplacesTheStoredItems() throws Exception {
		final Activity activity = start(feed(item("Old one", "", NOW - 60, ""), item("Old two", "", NOW - 60, "")), 2);
		server.serve(feed(item("New one", "", NOW - 60, ""), item("New two", "", NOW - 60, ""),
				item("New three", "", NOW - 60, "")));
		final AtomicInteger changes = new AtomicInteger();
		// The observer is registered after the first load, so only the refresh's notifications are
		// counted. A null handler means onChange runs on whichever thread notifies, hence the
		// AtomicInteger.
		activity.getContentResolver().registerContentObserver(RssContentProvider.RSSITEM_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						changes.incrementAndGet();
					}
				});

		menu(activity).performIdentifierAction(R.id.menuitem_refresh, 0);
		idleUntil(() -> rows(activity).size() == 3);

		// The old titles are gone from the table itself, not just hidden by the adapter.
		assertEquals(asList("New one", "New two", "New three"), stored("Title"));
		// The delete and the inserts notify the loaders once, after the last insert.
		assertEquals(1, changes.get());
	}

	@Test
	public void emptyOrMissingItemListKeepsStoredRows() throws Exception {
		final Activity activity = start(feed(item("Kept", "", NOW - 60, "")), 1);
		// feed() has an empty items array and the second JSON has no items member at all; neither
		// one may clear the table.
		for (String feed : asList(feed(), "{\"count\":0,\"value\":{}}")) {
			server.serve(feed);
			final int requests = server.requested.size();
			menu(activity).performIdentifierAction(R.id.menuitem_refresh, 0);
			// A new request only shows that the download started; the fifty idle rounds after it
			// give parsing and any storing time to finish before the table is checked.
			idleUntil(() -> server.requested.size() > requests);
			for (int i = 0; i < 50; i++) {
				idle();
			}
			assertEquals(asList("Kept"), stored("Title"));
		}
	}

	@Test
	public void eachScreenReportsStartAndStopToAnalytics() throws Exception {
		start(feed(item("One", "", NOW, "")), 1);
		// setup has already reported each screen's start; pausing and stopping are what report its
		// stop.
		controller.pause().stop();
		Robolectric.buildActivity(RssNewsItemDetailActivity.class).setup().pause().stop();

		final List<String> reported = new ArrayList<>();
		// EasyTracker logs every call under its own tag, so these messages give the order of
		// starts and stops across both screens.
		ShadowLog.getLogsForTag("EasyTracker").forEach(log -> reported.add(log.msg));
		assertEquals(asList("activityStart RssNewsItemListActivity", "activityStop RssNewsItemListActivity",
				"activityStart RssNewsItemDetailActivity", "activityStop RssNewsItemDetailActivity"), reported);
	}
}
