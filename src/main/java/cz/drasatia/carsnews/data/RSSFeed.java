/*
 * Gson target for the downloaded feed: a count and a nested Value whose items get stored.
 */
package cz.drasatia.carsnews.data;

import java.util.List;

public class RSSFeed {
	
	public int count;
	public Value value = new Value();
	
	public class Value {
		public String title;
		public String link;
		public String description;
		public String generator;
		/**
		 * The activity stores nothing when this is null or empty.
		 */
		public List<RSSItem> items;
		public String pubDate;
	}

}
