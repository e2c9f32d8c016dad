/*
 * Holds an item's enclosure; the list activity stores its url only for image/jpeg.
 */
package cz.drasatia.carsnews.data;

public class Enclosure {
	public String url;
	public String type;
}
