/*
 * Shows the news items from the RSS content provider as swipeable pages, one WebView per item,
 * inside a ViewPager. A CursorLoader started in onResume queries the provider, and onLoadFinished
 * wraps the cursor in ItemPagerAdapter, whose getItem reads one row and builds a page fragment
 * holding a complete HTML document. That document is styled with the screen size from onResume and
 * the accent color from onActivityCreated, both kept in static fields. The selected page index
 * lives in a static field and in the application object, so it is restored on the next load. Each
 * page change updates the action bar title, rebuilds the options menu for that item's link and
 * notifies the host activity.
 */
package cz.drasatia.carsnews.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.drasatia.carsnews.R;
import cz.drasatia.carsnews.VolleyApp;
import cz.drasatia.carsnews.provider.RssContentProvider;
import cz.drasatia.carsnews.util.Logg;
import cz.drasatia.carsnews.views.CPCustomViewPager;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A fragment showing the RssNewsItem details, one item per page of a ViewPager.
 */
public class RssNewsItemDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener{
	
    private static final String TAG = "RssNewsItemDetailFragment";
	/**
	 * Loader id for the detail cursor, passed to initLoader in onResume.
	 */
	private static final int LIST_DETAIL_ID = 200;

    /**
     * Screen sizes are static because the static adapter reads them while building HTML; the
     * w-prefixed pair holds the pixel values converted to density-independent units.
     */
    private static Integer screen_width;
    private static Integer wscreen_width;
    private static Integer screen_height;
    private static Integer wscreen_height;
    private static float density;
    
    /**
     * Static so the adapter can format dates; they stay null until onActivityCreated runs, and
     * until then getItem shows the raw PubDate text.
     */
    static private DateFormat mDateFormat;
    static private DateFormat mTimeFormat;
    /**
     * Index of the page currently shown, shared with the menu handlers and mirrored into the
     * application object by initData.
     */
    static private int position;

    /**
     * CSS color for the header text and subheader background, derived once in onActivityCreated.
     */
    private static String accentColor;
	private ItemPagerAdapter mAdapter;

	private CPCustomViewPager mPager;
    
    /**
     * The callback used by the list fragment to report selected items.
     */
	private Callbacks mCallbacks = sDummyCallbacks;
	
	
	 /**
	  * Lets the host activity follow the pager; onPageChanged receives the newly selected page
	  * index.
	  */
	 public interface Callbacks {
        public void onPageChanged(int id);
    }

	 /**
	  * Support dummy callbacks.  This class is useful when no activity to talk with.
	  */
	 private static Callbacks sDummyCallbacks = new Callbacks() {
		 @Override
		 public void onPageChanged(int id) {

		 }
	 };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// load the base date format 
		mDateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        // A color string with a full-alpha prefix such as #ffaabbcc becomes #aabbcc, a six-digit
        // form the page CSS accepts.
        accentColor = getActivity().getResources().getString(R.color.gray);
        accentColor = accentColor.replace("#ff", "#");
        Logg.v(TAG, "accentColor:"+accentColor);        
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // set the top level container activity, or use dummy if none set
        if (!(activity instanceof Callbacks)) {
        	// Without a Callbacks host, page changes go to the no-op implementation, so initData
        	// can call mCallbacks unconditionally.
        	mCallbacks = sDummyCallbacks;
        } else {
        mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }
    

    public ViewPager getPager(){
        return mPager;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RssNewsItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
        VolleyApp app = (VolleyApp)this.getActivity().getApplication();
        // Restores the last page index kept in the application object, so a re-created fragment
        // reopens the same item.
        position=app.viewpagerPosition;
    }

    private Intent createShareIntent(String lEntry) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - "+getString(R.string.share));
        shareIntent.putExtra(Intent.EXTRA_TEXT, lEntry);
        return shareIntent;
    }  
	
    /**
     * Enables the share and open-link items only when both the menu and the link exist; otherwise
     * they keep the state set by the menu resource.
     */
    private void enableShareIntent(Menu menu, String lEntry) {
    	if (menu != null) {                
        	if (lEntry != null) {
        		MenuItem item = menu .findItem(R.id.menu_item_share_action_provider_action_bar);
        		ShareActionProvider myShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item); 
        		item.setEnabled(true);
        		MenuItem itemGoto = menu.findItem(R.id.menu_goto);
        		itemGoto.setEnabled(true);
            	// Uses the provider's default history file so share targets are ranked across the
            	// app.
            	myShareActionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
            	myShareActionProvider.setShareIntent(createShareIntent(lEntry));
			} 
		}  
	} 
	    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_action_provider, menu);
        // mAdapter is null until the first non-empty load. getItem builds a fresh page fragment
        // here only to read its link.
        if (mAdapter != null&&mAdapter.getItem(position)!=null ) {
        	enableShareIntent(menu, mAdapter.getItem(position).itemURL);
        }
        
	} 
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
		switch (item.getItemId()) {
	        // Opens the current item's link in whatever activity handles ACTION_VIEW for that URI.
	        case R.id.menu_goto:
	        	if (mAdapter != null) {
	        		 final Intent intent = new Intent(Intent.ACTION_VIEW);
	        	     intent.setData(Uri.parse(mAdapter.getItem(position).itemURL));
	        	     startActivity(intent);
	        	}
	        	break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	        	break;
	   }
	   return result;
	}

    @Override
    public void onResume(){
        super.onResume();
 	    // initLoader reuses an existing loader with the same id, so repeated resumes do not
 	    // re-query unless the loader is new.
 	    getLoaderManager().initLoader(LIST_DETAIL_ID, this.getArguments(), this);
	
		screen_width =getActivity().getResources().getDisplayMetrics().widthPixels;
		// The width loses 18 px and the height 100 px before conversion. For example, 1080 x 1920
		// px at density 3 gives (1080-18)/3 = 354 and round(1820/3) = 607, used as the image max
		// sizes in the CSS.
		screen_width = screen_width-18;
		screen_height = getActivity().getResources().getDisplayMetrics().heightPixels;
		screen_height = screen_height-100;
		density = getActivity().getResources().getDisplayMetrics().density;
		wscreen_width=Math.round(screen_width/density);
		wscreen_height=Math.round(screen_height/density);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	View rootView = inflater.inflate(R.layout.fragment_rssnewsitem_detail, container, false);
        // The layout's pager view is cast to the custom pager type, and getPager exposes it.
        mPager = (CPCustomViewPager)rootView.findViewById(R.id.pager);
        return rootView;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logg.v(TAG, "onCreateLoader");
		// Only these columns are read by ItemPagerAdapter.getItem, which looks them up by name.
		String[] projection = new String[] {"_id", "Title", "Description", "Link", "Author", "PubDate"};
		
		// Queries every row with no selection or sort order; pager positions index rows in the
		// provider's default order.
		return new CursorLoader(getActivity(), RssContentProvider.RSSITEM_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Logg.v(TAG, "onLoadFinished");
		Logg.v(TAG, "cursor size:" + cursor.getCount());
	    // An empty cursor leaves the pager untouched and mAdapter unchanged.
	    if (cursor.getCount()>0){
			// ItemPagerAdapter keeps its cursor in a static field, so this constructor also
			// replaces the cursor seen by an adapter already attached to the pager.
			mAdapter = new ItemPagerAdapter(getActivity().getSupportFragmentManager(), cursor);

	        // Keeps three pages on each side alive, so their WebViews are not rebuilt when swiping
	        // back.
	        mPager.setOffscreenPageLimit(3);
	        // The adapter is attached only on the first load; later loads reach the existing
	        // adapter through the shared static cursor.
	        if (mPager.getAdapter()==null){
	        	mPager.setAdapter(mAdapter);
	        }
	        // The listener is registered after setCurrentItem, so the restore does not trigger
	        // onPageSelected. initData is therefore called explicitly for the restored page.
	        mPager.setCurrentItem(position);
	        mPager.setOnPageChangeListener(this);

		    initData(position);
		 }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	/**
	 * Empty implementations required by OnPageChangeListener; only page selection matters here.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int thisPosition) {
		initData(thisPosition);
	}

	private void initData(int thisPosition){
	    position=thisPosition;
	    Log.v(TAG, "onPageSelected position:" + thisPosition);

		// Building a page fragment through getItem is how the title is read from the cursor row at
		// that position.
		String itemTitle = mAdapter.getItem(thisPosition).itemTitle;
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(itemTitle);
	    if (getActivity() != null) { 
	    	// Makes the menu be recreated, so onCreateOptionsMenu re-enables sharing with the new
	    	// item's link.
	    	getActivity().supportInvalidateOptionsMenu();
	    }
	    VolleyApp app = (VolleyApp)this.getActivity().getApplication();
	    // Persisting the index here is what onCreate reads back after recreation.
	    app.viewpagerPosition=thisPosition;
	    mCallbacks.onPageChanged(thisPosition);
	}


	/**
	 * One pager page, a WebView showing HTML prepared by ItemPagerAdapter. The adapter writes its
	 * package-private fields directly after construction.
	 */
	public static class ItemPageFragment extends Fragment implements View.OnTouchListener, Handler.Callback {
	    Integer position;
	    String itemLink;
	    String itemTitle;
	    String itemUser;
	    String itemURL;
	    String itemContent;
	    
		private GestureDetector mDetector;
		final Handler handler = new Handler(this);
		/**
		 * Message codes for the handler. A single tap queues CLICK_ON_WEBVIEW, and a link click
		 * sends CLICK_ON_URL, which cancels the pending tap.
		 */
		private static final int CLICK_ON_WEBVIEW = 1;
		private static final int CLICK_ON_URL = 2;

		
		
		public ItemPageFragment() {
			super();
			this.position = 0;
		    this.itemLink = "";
	    	this.itemTitle = "";
	    	this.itemUser = "";
		    this.itemURL = "";
		    this.itemContent = "";
	        // Keeps this instance, with the fields the adapter filled in, across activity
	        // re-creation instead of falling back to the empty defaults above.
	        setRetainInstance(true);
		}

		
		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
		        Logg.i("MyGestureDetector", "onSingleTapConfirmed");
		        // The 200 ms delay leaves room for a link click to remove this message in
		        // handleMessage. Nothing in handleMessage acts on CLICK_ON_WEBVIEW.
		        handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW,200);
		        return true;
			}   
		}

		@Override
		public boolean handleMessage(Message msg) {
		    boolean retval = false;
		    // Returns false for any other message, including a CLICK_ON_WEBVIEW that reaches the
		    // handler.
		    if (msg.what == CLICK_ON_URL){
		        handler.removeMessages(CLICK_ON_WEBVIEW);
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj));
		        startActivity(intent);
		        retval = true;
		    }
		    return retval;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(v.getId() == R.id.webView1) {
	            mDetector.onTouchEvent(event);
	            // Returning false lets the WebView still handle the touch for scrolling and
	            // zooming; the detector only observes it.
	            return false;
	        }
	        return false;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        setHasOptionsMenu(true);
		}
	    
		@SuppressLint("NewApi") 
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Logg.v("FragmentAdapter", "itemURL:" + itemURL);
		    final View v = inflater.inflate(R.layout.showdetailpageritemweb, null);
		    final View p = v.findViewById(R.id.progressBar1);
		     
		    final WebView wb = (WebView) v.findViewById(R.id.webView1);
	        mDetector = new GestureDetector(this.getActivity(),new MyGestureDetector());
	        wb.setOnTouchListener(this);
	        // From API 11 on, pinch zoom stays enabled while the on-screen zoom buttons are
	        // hidden; older versions only get built-in zoom.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // 11
	            wb.getSettings().setBuiltInZoomControls(true);
	            wb.getSettings().setDisplayZoomControls(false);
	        }else { // API 8,9,10
	            wb.getSettings().setBuiltInZoomControls(true);
	        }

			wb.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Hides the progress bar once the HTML has rendered.
					p.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
				    Message msg = new Message();
				    msg.what = CLICK_ON_URL;
				    msg.obj = url;
				    handler.sendMessage(msg);
				    // Returning true stops the WebView from navigating itself; the URL goes
				    // through the handler to an external viewer.
				    return true;
				   }
			});
			// The fixed base URL resolves relative links and images in the item description.
			wb.loadDataWithBaseURL("https://news.google.cz",itemContent, "text/html", "utf-8",null);
			return v;
		}
		
	}

	static final class ItemPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Static, so every adapter instance and every getItem call reads the most recently
		 * supplied cursor.
		 */
		private static Cursor mCursor;

		public ItemPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public ItemPagerAdapter(FragmentManager fm, Cursor c) {
			super(fm);
			mCursor = c;
		}
	
		@Override
		public int getCount() {
			// Page count equals the row count of the shared cursor.
			return mCursor.getCount();
		}
	
		
		@Override
		public ItemPageFragment getItem(int thisposition) {
	    	ItemPageFragment fragment = new ItemPageFragment();
			// getItem repositions the shared cursor, so callers must not rely on its position
			// afterwards.
			mCursor.moveToPosition(thisposition);
			// itemURL and itemLink both come from the Link column.
			fragment.itemURL=mCursor.getString(mCursor.getColumnIndexOrThrow("Link"));
			fragment.itemLink=mCursor.getString(mCursor.getColumnIndexOrThrow("Link"));
			fragment.itemTitle=mCursor.getString(mCursor.getColumnIndexOrThrow("Title"));
			fragment.itemUser=mCursor.getString(mCursor.getColumnIndexOrThrow("Author"));
			fragment.position=thisposition;
	
			String itemText = mCursor.getString(mCursor.getColumnIndexOrThrow("Title"));
			String itemDesc = mCursor.getString(mCursor.getColumnIndexOrThrow("Description"));
			String itemTime = mCursor.getString(mCursor.getColumnIndexOrThrow("PubDate"));  
		    Calendar calendar = Calendar.getInstance();
	        long timestamp = System.currentTimeMillis();
	        try {
	            // PubDate holds seconds, so 1400000000 becomes 1400000000000 ms. Unparseable text
	            // keeps the current time set above.
	            timestamp = Long.parseLong(itemTime)*1000;
	        }
	        catch (NumberFormatException e) {
	            Log.e("ERROR", e.getLocalizedMessage());
	        } 
		    calendar.setTimeInMillis(timestamp);
	
			if ((mDateFormat != null) && (mTimeFormat != null)){
				itemTime = mDateFormat.format(calendar.getTime()) + ", " + mTimeFormat.format(calendar.getTime()); 
			}
	
			// The CSS embeds the dp screen sizes and accent color computed in onResume and
			// onActivityCreated.
			fragment.itemContent = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
						+"<style type=\"text/css\">"
						+"#mainimage {align:center;max-width:"+wscreen_width.toString()+"px;max-height:"+wscreen_height.toString()+"px;}"
						+"#wrapper {padding:5px;width:90%;}"
						+"#header {font-family: Times, serif;font-size:28px;serif;color:"+accentColor+";padding:5px;}"
						+"#subheader {display:block;font-size:smaller;padding:5px;width:100%;background-color:"+accentColor+";color:#ffffff;}"
						+"#textonly {font-family: times, Times New Roman, times-roman, georgia, serif;font-size:larger;}"
						+"#info {background-color:#aaaaaa;color:white;padding:3px;display:block;font-size:smaller;margin-bottom:3px;}"
						+"</style></head><body id=\"wrapper\">";
			// A row with a null title yields a page with only the style block and an empty body.
			if ( itemText != null ){
				String headerTime = itemTime != null ? TextUtils.htmlEncode(itemTime) : null;
				// Title and time are HTML-encoded, while the description is inserted as-is so its
				// own markup renders. A null time prints as the text null.
				fragment.itemContent = fragment.itemContent + "<h2 id=\"header\">"+TextUtils.htmlEncode(itemText)+"</h2><h3 id=\"subheader\">"+headerTime+"</h3>" + "<p id=\"textonly\">"+itemDesc+"</p>";
			}
			fragment.itemContent = fragment.itemContent + "</body></html>";

	        return fragment;
		}
	} 
		
}
