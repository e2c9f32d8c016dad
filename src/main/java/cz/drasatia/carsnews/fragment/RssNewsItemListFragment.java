package cz.drasatia.carsnews.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import cz.drasatia.carsnews.MyVolley;
import cz.drasatia.carsnews.R;
import cz.drasatia.carsnews.provider.RssContentProvider;
import cz.drasatia.carsnews.util.Logg;

/**
 * A list fragment representing a list of RssNewsItems. List items can be
 * given an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class RssNewsItemListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final int LIST_ID = 666;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String TAG = "RssNewsItemListFragment";
	/**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(int id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        public void onItemSelected(int thisID) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RssNewsItemListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Logg.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    	getLoaderManager().initLoader(LIST_ID, null, this);
    }

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }


    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
    	
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logg.v(TAG, "onCreateLoader");
		String[] projection = new String[] {"_id", "Title", "PubDate", "MediaThumbnail"};

		return new CursorLoader(getActivity(), RssContentProvider.RSSITEM_URI, projection, null, null, null);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Logg.v(TAG, "onLoadFinished");
		Logg.v(TAG, "cursor size: " + cursor.getCount());
		if (getListAdapter() == null) {
			Logg.v(TAG, "creating new adapter");
	        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
	                R.layout.selected_list, cursor,
	                new String[] {"Title", "PubDate", "MediaThumbnail"},
	                new int[] {android.R.id.text1, android.R.id.text2, R.id.item_list_image}, 0);
	        adapter.setViewBinder( new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View aView, Cursor aCursor,
						int aColumnIndex) {
					if (aColumnIndex == 1) {
						String myString = aCursor.getString(aColumnIndex);
						int maxLength = RssNewsItemListFragment.this.getResources().getInteger(R.integer.max_title_length);
						if (myString.length() > maxLength) {
						  myString = myString.substring(0, maxLength-1) + "...";
						}
						TextView myTextView = (TextView) aView;
						myTextView.setText(myString);
						return true;
					} else if (aColumnIndex == 2) {
						String createDate = aCursor.getString(aColumnIndex);
                        long timestamp = Long.parseLong(createDate);

						TextView myTextView = (TextView) aView;
						myTextView.setText(DateUtils.getRelativeTimeSpanString(timestamp*1000));
		
						return true;
					} else if (aColumnIndex == 3) {
						NetworkImageView myNetworkImageView = (NetworkImageView) aView;

						String bildu = aCursor.getString(aColumnIndex);
						Logg.v(TAG, "adapter viewbinder image:" + bildu);
			
						myNetworkImageView.setErrorImageResId(R.drawable.ic_launcher);
						myNetworkImageView.setDefaultImageResId(R.drawable.ic_launcher);
						String myBildu = "http://badurl-for-sure.com";
						if (bildu != null && bildu.length() > 0) {
							Logg.v(TAG, "loading image thumb:" + bildu);
						    myBildu = bildu; 
						} // else the default will be selected
			
			            ImageLoader imageLoader = MyVolley.getImageLoader();
			            myNetworkImageView.setImageUrl(myBildu, imageLoader);
			            return true;
					} 
					return false;
				}
	        });
	        setListAdapter(adapter);
		} else {
			Logg.v(TAG, "swapping cursor");
			((SimpleCursorAdapter) getListAdapter()).changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logg.v(TAG, "onLoaderReset");
	}

}
