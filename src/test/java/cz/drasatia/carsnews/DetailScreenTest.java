/*
 * Robolectric tests of the detail pager: each one serves or stores four items, opens the pager at
 * a position, and then checks the page's HTML, the action bar title, the position remembered in
 * VolleyApp, and the intents that share, go-to, links and up start. openDetail writes rows
 * straight through the provider and sets app.viewpagerPosition as the list screen does before it
 * builds the activity. showPager then runs the main looper until the loader has filled the pager.
 * The titles array drives both the served feed and showPager's title check, so the two must stay
 * in step.
 */
package cz.drasatia.carsnews;

import static cz.drasatia.carsnews.FeedServer.NOW;
import static cz.drasatia.carsnews.FeedServer.feed;
import static cz.drasatia.carsnews.FeedServer.idle;
import static cz.drasatia.carsnews.FeedServer.idleUntil;
import static cz.drasatia.carsnews.FeedServer.item;
import static cz.drasatia.carsnews.FeedServer.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.IActivityClientController;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.WebView;
import android.widget.ListView;

import cz.drasatia.carsnews.provider.RssContentProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {

	/**
	 * The tablet test overwrites the fourth entry, and showPager compares the action bar title
	 * against these entries. JUnit builds a new instance for each test, so the change does not
	 * carry into other tests.
	 */
	private final String[] titles = {"First car", "Second car", "Third car", "Fourth car"};

	/**
	 * The rule sets Robolectric's clock to NOW before each test and stops any server afterwards.
	 */
	@Rule
	public final FeedServer server = new FeedServer();
	/**
	 * This is the application object the activities run in, so a position written here is the one
	 * the screens read.
	 */
	private final VolleyApp app = (VolleyApp) RuntimeEnvironment.getApplication();

	private String fourItems() {
		final String[] items = new String[titles.length];
		for (int i = 0; i < items.length; i++) {
			// Item i is published i days before NOW, at 86400 seconds a day. The third item (i =
			// 2) is therefore two days before December 15, which the first test expects to read as
			// December 13.
			items[i] = item(titles[i], "<p>About the " + titles[i] + "</p>", NOW - i * 86400, "");
		}
		return feed(items);
	}

	/** Stores an item as the list screen does. */
	private void store(String title, String description, String pubDate) {
		// The keys are the table's column names; Author and MediaThumbnail are left unset and are
		// stored as null.
		final ContentValues values = new ContentValues();
		values.put("Title", title);
		values.put("Description", description);
		values.put("Link", "http://127.0.0.1/" + title.replace(' ', '-'));
		values.put("PubDate", pubDate);
		app.getContentResolver().insert(RssContentProvider.RSSITEM_URI, values);
	}

	/** Stores the items, then opens the detail screen at the position as the list screen does. */
	private AppCompatActivity openDetail(int position) throws Exception {
		for (String title : titles) {
			store(title, "", String.valueOf(NOW));
		}
		// This is set before the activity is built, so that the pager opens at this position.
		app.viewpagerPosition = position;
		return showPager(Robolectric.buildActivity(RssNewsItemDetailActivity.class).setup().get(), position);
	}

	/** Waits until the pager shows the item at the position with its title in the action bar. */
	private AppCompatActivity showPager(AppCompatActivity activity, int position) throws Exception {
		// Every part is checked again on each round because the loader answers on another thread:
		// the pager must exist, have an adapter and stand at the position, and the title must
		// already have followed the page.
		idleUntil(() -> pager(activity) != null && pager(activity).getAdapter() != null
				&& pager(activity).getCurrentItem() == position && title(activity).equals(titles[position]));
		return activity;
	}

	private static ViewPager pager(Activity activity) {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	private static String title(AppCompatActivity activity) {
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	private static WebView page(Activity activity, int position) {
		final ViewPager pager = pager(activity);
		// Asks the adapter for the page at the position so that its WebView can be reached; the
		// page's view must already exist, which is why callers wait in showPager first.
		final Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
		return (WebView) page.getView().findViewById(R.id.webView1);
	}

	private static String html(Activity activity, int position) {
		// Robolectric's WebView records the last loadDataWithBaseURL call, so this is the exact
		// HTML the page was given.
		return shadowOf(page(activity, position)).getLastLoadDataWithBaseURL().data;
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void tappingARowOpensTheDetailPagerAtThatItem() throws Exception {
		server.serve(fourItems());
		// The list downloads the served feed; the wait ends once all four rows are in the adapter.
		final Activity list = Robolectric.buildActivity(RssNewsItemListActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(android.R.id.list);
		idleUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 4);

		// Clicking row 2 starts the detail screen. Robolectric only records the intent, so the
		// test builds the detail activity from that intent itself.
		shadowOf(listView).performItemClick(2);
		final Intent intent = nextStarted();
		assertEquals(RssNewsItemDetailActivity.class.getName(), intent.getComponent().getClassName());

		final AppCompatActivity detail = showPager(Robolectric.buildActivity(RssNewsItemDetailActivity.class, intent)
				.setup().get(), 2);
		assertEquals(2, pager(detail).getCurrentItem());
		final String html = html(detail, 2);
		// The subheader must begin with the long date of NOW minus two days; only the text up to
		// that date is matched.
		assertTrue(html, html.contains("<h2 id=\"header\">Third car</h2><h3 id=\"subheader\">December 13, 2026, "));
		// The description goes into the textonly paragraph unescaped, so its own p tags appear
		// nested inside it.
		assertTrue(html, html.contains("<p id=\"textonly\"><p>About the Third car</p></p>"));
	}

	@Test
	public void swipingChangesTheTitleAndTheRememberedPosition() throws Exception {
		final AppCompatActivity detail = openDetail(0);

		// Moving the pager in code acts as the swipe; idle then lets the page-change handling
		// update the title and the application's position.
		pager(detail).setCurrentItem(3);
		idle();

		assertEquals("Fourth car", title(detail));
		assertEquals(3, app.viewpagerPosition);
	}

	@Test
	public void shareSendsTheItemsLinkAsPlainText() throws Exception {
		// An activity registered only in Robolectric's package manager, with a filter for
		// plain-text sends, gives ShareActionProvider a target to offer.
		final ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		final ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(mail);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		packages.addIntentFilterForActivity(mail, filter);
		final AppCompatActivity detail = openDetail(1);

		final MenuItem share = menu(detail).findItem(R.id.menu_item_share_action_provider_action_bar);
		assertTrue(share.isEnabled());
		// The provider fills this submenu with its targets as the action bar would, and performing
		// the first item sends the share intent.
		final SubMenu targets = new MenuBuilder(detail).addSubMenu("share");
		((ShareActionProvider) MenuItemCompat.getActionProvider(share)).onPrepareSubMenu(targets);
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);

		final Intent sent = nextStarted();
		assertEquals(mail, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Cars News - Share", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://127.0.0.1/Second-car", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToOpensTheItemsLink() throws Exception {
		final AppCompatActivity detail = openDetail(2);

		// Triggers the go-to item by its id, as a tap in the action bar would.
		menu(detail).performIdentifierAction(R.id.menu_goto, 0);

		final Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/Third-car", view.getDataString());
	}

	@Test
	public void aLinkTappedInThePageOpensInTheBrowser() throws Exception {
		final AppCompatActivity detail = openDetail(0);
		final WebView page = page(detail, 0);

		// A true result means the page's client took over the URL instead of loading it in the
		// WebView; the idle that follows lets the browser intent be started.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/more"));
		idle();

		final Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/more", view.getDataString());
	}

	@Test
	public void upGoesBackToTheList() throws Exception {
		final AppCompatActivity detail = openDetail(0);
		// Robolectric's system side ignores navigateUpTo: record what the screen asks of it.
		final List<Intent> up = new ArrayList<>();
		// The real controller is kept so that every call other than navigateUpTo reaches it
		// unchanged.
		final IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
		// The proxy records the intent passed to navigateUpTo, its second argument, instead of
		// forwarding that call.
		ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
				IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
				(proxy, method, args) -> method.getName().equals("navigateUpTo") ? up.add((Intent) args[1])
						: method.invoke(system, args)));
		try {
			shadowOf(detail).clickMenuItem(android.R.id.home);
		} finally {
			// Resetting in finally removes the proxy even if the click throws.
			ActivityClient.setActivityClientController(null);
		}

		// If the screen never asked to navigate up, get(0) fails the test with an index error.
		assertEquals(RssNewsItemListActivity.class.getName(), up.get(0).getComponent().getClassName());
	}

	@Test
	public void pageEscapesTheTitleNotTheDescriptionAndDatesANonNumericPubDateNow() throws Exception {
		// The title's ampersand and angle brackets must come out escaped, the description's markup
		// must pass through unchanged, and a PubDate that is not a number must be given today's
		// date.
		store("Tyres & <brakes>", "<b>Bold</b> text", "soon");
		final Activity detail = Robolectric.buildActivity(RssNewsItemDetailActivity.class).setup().get();
		// Only the adapter is awaited, because showPager's title check uses the titles array and
		// this item is not in it.
		idleUntil(() -> pager(detail).getAdapter() != null);

		// The expected date is today's, written in this context's long date format, which is what
		// the page is expected to print for a non-numeric PubDate.
		final String today = android.text.format.DateFormat.getLongDateFormat(detail).format(new Date());
		final String html = html(detail, 0);
		assertTrue(html, html.contains("<h2 id=\"header\">Tyres &amp; &lt;brakes&gt;</h2><h3 id=\"subheader\">" + today));
		assertTrue(html, html.contains("<p id=\"textonly\"><b>Bold</b> text</p>"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void tabletShowsTheDetailBesideTheListAtTheRememberedPosition() throws Exception {
		server.serve(fourItems());
		// This is set before the list is created, so the two-pane screen opens its pager at item 2
		// and checks that row.
		app.viewpagerPosition = 2;
		final AppCompatActivity activity = Robolectric.buildActivity(RssNewsItemListActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		showPager(activity, 2);
		assertEquals(2, list.getCheckedItemPosition());

		// Clicking row 1 moves the pager inside this same activity.
		shadowOf(list).performItemClick(1);
		showPager(activity, 1);

		// Paging to 3 must move the list's checked row along with it.
		pager(activity).setCurrentItem(3);
		showPager(activity, 3);
		assertEquals(3, list.getCheckedItemPosition());

		// The next download opens the detail at the remembered position again.
		server.serve(fourItems().replace("Fourth car", "Fourth car, updated"));
		// The title is updated so that showPager expects the new fourth title once the refresh has
		// loaded it.
		titles[3] = "Fourth car, updated";
		// After the refresh reloads the items, the pager has to come back at position 3.
		menu(activity).performIdentifierAction(R.id.menuitem_refresh, 0);
		showPager(activity, 3);
	}
}
