/*
 * Holds the thumbnail url that RSSItem maps from the media:thumbnail key.
 */
package cz.drasatia.carsnews.data;

public class MediaThumb {
  public String url;
}
