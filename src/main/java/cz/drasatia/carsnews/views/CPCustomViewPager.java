/*
 * Adds no behaviour to ViewPager; its two constructors pass straight through, so the pager can be
 * built in code or inflated from XML.
 */
package cz.drasatia.carsnews.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The detail screen's pager, inflated from fragment_rssnewsitem_detail.
 */
public class CPCustomViewPager extends ViewPager {

	public CPCustomViewPager(Context context) {
		super(context);
	}

	public CPCustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
