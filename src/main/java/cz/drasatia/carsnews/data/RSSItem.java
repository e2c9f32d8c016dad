/*
 * One feed entry as Gson decodes it.
 */
package cz.drasatia.carsnews.data;

import com.google.gson.annotations.SerializedName;

public class RSSItem {
	public String title;
	public String link;
	public String description;
  @SerializedName("y:published")
	public Published publishedTime;
	public String pubDate;
	public Enclosure enclosure;
	/**
	 * For the stored thumbnail, this url wins over an image/jpeg enclosure, which wins over the
	 * description's first img.
	 */
	@SerializedName("media:thumbnail")
	public MediaThumb media;
}
