package cz.drasatia.carsnews.provider;

import android.content.ContentResolver;

/**
 * Calls on {@link RssContentProvider} through a ContentResolver.
 */
public final class RssContentProviderClient {

	private RssContentProviderClient() {
	}

	/** Deletes every stored item. */
	public static int removeAllRssItem(ContentResolver resolver) {
		return resolver.delete(RssContentProvider.RSSITEM_URI, null, null);
	}
}
