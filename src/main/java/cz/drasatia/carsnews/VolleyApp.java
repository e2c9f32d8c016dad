package cz.drasatia.carsnews;

import android.app.Application;

/**
 * The application: sets Volley up and keeps the detail pager's position, which the list screen
 * and the detail screen hand to each other.
 */
public class VolleyApp extends Application {

	/** Position of the item shown in the detail pager. */
	public int viewpagerPosition;

	@Override
	public void onCreate() {
		super.onCreate();
		MyVolley.init(this);
	}
}
