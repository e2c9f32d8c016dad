package cz.drasatia.carsnews;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;

import cz.drasatia.carsnews.data.RSSFeed;
import cz.drasatia.carsnews.fragment.RssNewsItemDetailFragment;
import cz.drasatia.carsnews.fragment.RssNewsItemListFragment;
import cz.drasatia.carsnews.provider.RssContentProvider;
import cz.drasatia.carsnews.provider.RssContentProviderClient;
import cz.drasatia.carsnews.util.GsonRequest;
import cz.drasatia.carsnews.util.Logg;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * An activity representing a list of RssNewsItems. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link RssNewsItemDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link RssNewsItemListFragment} and the item details (if present) is a
 * {@link RssNewsItemDetailFragment}.
 * <p>
 * This activity also implements
 * {@link RssNewsItemListFragment.Callbacks} to listen for item
 * selections.
 */
public class RssNewsItemListActivity extends ActionBarActivity implements RssNewsItemListFragment.Callbacks,
		RssNewsItemDetailFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
	 */
	private boolean mTwoPane;

	private static final String TAG = "RssNewsItemListActivity";
	/** Key to store viewPager position in bundle */
	private static final String STATE_SELECTED_VIEWPAGER_ITEM = "state_viewpager_position";
	
	/** Sets the number of milliseconds before the request times out. */
	private static final int MY_SOCKET_TIMEOUT_MS = 5000;

	/**
	 * Paired with activityStop in onStop, so analytics records each visible period of the list
	 * screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, or the framework throws.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_rssnewsitem_list);

		// The spinner stays hidden until refreshFeed starts a request.
		setSupportProgressBarIndeterminateVisibility(false);

		if (findViewById(R.id.rssnewsitem_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((RssNewsItemListFragment) getSupportFragmentManager().findFragmentById(R.id.rssnewsitem_list))
					.setActivateOnItemClick(true);
		}

		ActionBar ab = getSupportActionBar();
		// Display home-button
		ab.setDisplayShowHomeEnabled(true);

		// Every creation, including after a rotation, starts a new download of the feed.
		refreshFeed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menuitem_refresh:
			refreshFeed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void refreshFeed() {
		String callURL = getResources().getString(R.string.feed_url);
		Logg.v(TAG, "url:" + callURL);
		RequestQueue queue = MyVolley.getRequestQueue();
		// GsonRequest parses the response into an RSSFeed. Volley then calls the success or error
		// listener on the main thread.
		final GsonRequest<RSSFeed> jsObjRequest = new GsonRequest<RSSFeed>(Request.Method.GET, callURL,
				RSSFeed.class, createMyReqSuccessListener(), createMyReqErrorListener());

		// Set a retry policy in case of SocketTimeout & ConnectionTimeout exceptions.
		// Volley does retry for you if you have specified the policy.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(jsObjRequest);

		// The spinner is turned off either by storeDataTask.onPostExecute or by the error
		// listener.
		setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Creates a successful response listener.
	 * 
	 * @return a new response listener
	 */
	private Response.Listener<RSSFeed> createMyReqSuccessListener() {
		return new Response.Listener<RSSFeed>() {
			@Override
			public void onResponse(RSSFeed feed) {
				// Storing is done off the main thread because it deletes rows, parses HTML with
				// Jsoup and bulk-inserts.
				new storeDataTask().execute(feed);
			}
		};
	}

	/**
	 * Creates an error response listener.
	 * 
	 * @return a new response listener
	 */
	private Response.ErrorListener createMyReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setSupportProgressBarIndeterminateVisibility(false);
				Logg.e(TAG, "Download error:" + error.getLocalizedMessage());
				Toast.makeText(getApplicationContext(), "Download error. Check your connection.", Toast.LENGTH_LONG)
						.show();
			}
		};
	}

	
	private class storeDataTask extends AsyncTask<RSSFeed, Void, Void> {

		@Override
		protected Void doInBackground(RSSFeed... params) {
			RSSFeed feed = params[0];
			// A null or empty item list leaves the stored items untouched. onPostExecute still
			// hides the spinner.
			if (null != feed.value.items && feed.value.items.size() > 0) {
				Log.v(TAG, "store feed size:" + feed.value.items.size());

				// Notifications stay suspended across the delete and the bulk insert. They are
				// resumed only after bulkInsert returns.
				RssContentProvider.setNotificationsSuspended(getApplicationContext(), true);
				// All old rows are removed first, so the table holds only the latest feed.
				RssContentProviderClient.removeAllRssItem(getContentResolver());

				// bulk version
				ContentValues[] cv = new ContentValues[feed.value.items.size()];
				for (int j = 0; j < feed.value.items.size(); j++) {
					final ContentValues contentValues = new ContentValues();
					contentValues.put("Title", feed.value.items.get(j).title);
					contentValues.put("Description", feed.value.items.get(j).description);
					// PubDate holds the "y:published" utime string as received, without
					// conversion.
					contentValues.put("PubDate", feed.value.items.get(j).publishedTime.utime);
					contentValues.put("Link", feed.value.items.get(j).link);

					// Thumbnail priority: media:thumbnail URL, then a JPEG enclosure URL, then the
					// first img in the description.
					boolean gotImage = false;
					if (null != feed.value.items.get(j).media && null != feed.value.items.get(j).media.url) {
						Logg.v(TAG, "storing image item:" + feed.value.items.get(j).media.url);
						contentValues.put("MediaThumbnail", feed.value.items.get(j).media.url);
						gotImage = true;
					}
					if (!gotImage && null != feed.value.items.get(j).enclosure
							&& feed.value.items.get(j).enclosure.type.equalsIgnoreCase("image/jpeg")
							&& null != feed.value.items.get(j).enclosure.url) {
						Logg.v(TAG, "got enclosure image:" + feed.value.items.get(j).enclosure.url);
						contentValues.put("MediaThumbnail",
								feed.value.items.get(j).enclosure.url);
						gotImage = true;
					}
					if (!gotImage) {
						// fall back to the first image in the description HTML
						final String html = feed.value.items.get(j).description;
						if (null != html && html.length() > 0) {
							final org.jsoup.nodes.Document doc = Jsoup.parse(html);
							final Elements els = doc.select("img");
							if (els.size() > 0) {
								final Element element = els.get(0);
								if (null != element) {
									// Only the first img element of the description is used.
									final String imageFromHtml = element.attr("src");
									Logg.v(TAG, "imageFromHtml:" + imageFromHtml);
									contentValues.put("MediaThumbnail", imageFromHtml);
								}
							}
						}
					}

					cv[j] = contentValues;
				}

				getContentResolver().bulkInsert(RssContentProvider.RSSITEM_URI, cv);
				RssContentProvider.setNotificationsSuspended(getApplicationContext(), false);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			setSupportProgressBarIndeterminateVisibility(false);
			// In two-pane mode, the detail pane opens at the last remembered position once the new
			// data is stored.
			if (mTwoPane) {
				VolleyApp app = (VolleyApp) getApplication();
				gotoTwoPaneDetail(app.viewpagerPosition);
			}

		}
	}

	/**
	 * Callback method from {@link RssNewsItemListFragment.Callbacks} indicating that the item with the given ID was
	 * selected.
	 */
	@Override
	public void onItemSelected(int id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			gotoTwoPaneDetail(id);
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			final Intent detailIntent = new Intent(this, RssNewsItemDetailActivity.class);
			VolleyApp app = (VolleyApp) this.getApplication();
			// The position travels through the application object, not through the intent.
			app.viewpagerPosition = id;
			startActivity(detailIntent);
		}
	}

	/*
	 * Callback method from DetailFragment.Callbacks.
	 */
	@Override
	public void onPageChanged(int id) {
		// set selected item in listfragment
		Logg.v(TAG, "onPageChanged");

		FragmentManager fmgr = getSupportFragmentManager();
		if (null != fmgr) {
			RssNewsItemListFragment listFragment = (RssNewsItemListFragment) fmgr
					.findFragmentById(R.id.rssnewsitem_list);
			if (null != listFragment) {
				ListView listView = listFragment.getListView();
				if (null != listView) {
					// setSelection scrolls the row into view, and setItemChecked gives it the
					// activated state.
					listView.setSelection(id);
					listView.setItemChecked(id, true);
				}
			}
		}
	}

	private void gotoTwoPaneDetail(int id) {
		final Bundle arguments = new Bundle();
		VolleyApp app = (VolleyApp) this.getApplication();
		app.viewpagerPosition = id;

		// The lookup uses the tag "detail", so later calls reuse the existing fragment and only
		// move its pager.
		RssNewsItemDetailFragment fragment = (RssNewsItemDetailFragment) getSupportFragmentManager().findFragmentByTag(
				"detail");
		if (fragment == null) {
			fragment = new RssNewsItemDetailFragment();
			fragment.setArguments(arguments);
			try {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.rssnewsitem_detail_container, fragment, "detail").commit();
			} catch (IllegalStateException e) {
				Logg.e(TAG, e.toString());
			}
		} else {
			// The existing pager scrolls to the position with an animation instead of a new
			// fragment being created.
			fragment.getPager().setCurrentItem(id, true);
		}
	}

}
