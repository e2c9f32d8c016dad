/*
 * Plain holder of a media entry's url, type, medium, size and language strings.
 */
package cz.drasatia.carsnews.data;

public class MediaContent {
	public String url;
	public String type;
	public String medium;
	public String width;
	public String height;
	public String lang;
}
