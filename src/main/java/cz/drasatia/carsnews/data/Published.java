/*
 * Holds the utime string, which is stored as an item's PubDate column.
 */
package cz.drasatia.carsnews.data;

public class Published {
  public String utime;
}
