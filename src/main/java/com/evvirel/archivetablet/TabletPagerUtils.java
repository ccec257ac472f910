/*
 * Works out how many fixed-size issue tiles fit on the screen below the action bar, and splits the
 * list of issue fragments into pages of that size. init() must run before anything else:
 * setMenuHeight fills actionBarHeight, then countOfIssueViewOnDisplay writes the static grid
 * counts and margins. The static helpers and the paging methods read those counts. Because the
 * counts are static, every instance shares them and the last init() wins. Until init() has run,
 * the grid size is 0, which makes getPageCount return 0 and getRest return 0.
 */
package com.evvirel.archivetablet;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import com.evvirel.utils.DeviceUtils;

import java.util.ArrayList;

public class TabletPagerUtils {

	/**
	 * Tile size in dp; both the screen width and the height are converted to dp before they are
	 * divided by these values.
	 */
	public final static int ISSUES_WIDTH = 316;
	public final static int ISSUES_HEIGHT = 306;
	/**
	 * These four fields are written only by countOfIssueViewOnDisplay and are read statically
	 * elsewhere.
	 */
	public static int row_issues = 0;
	public static int column_issues = 0;
	public static int row_margin = 0;
	public static int column_margin = 0;

	public ArrayList<IssueTabletFragment> issueTabletFragments;
	private FragmentActivity mContext;
	private int actionBarHeight;
	private int statusBarHeight;
	private String TAG = "MyLog_TABLET_PagerAdapter";

	/**
	 * Base offset for getStartIndex; for example, page 2 with a 4-tile grid starts at 155 + 8 =
	 * 163.
	 */
	final static int START_ID = 155;

	public TabletPagerUtils(FragmentActivity context,
			ArrayList<IssueTabletFragment> issueTabletFragments,
			TabletPagerAdapter adapter) {

		this.mContext = context;
		this.issueTabletFragments = issueTabletFragments;

	}

	public void init() {
		setMenuHeight();
		countOfIssueViewOnDisplay();

	}

	private void setMenuHeight() {
		// Определим размер ActionBar
		actionBarHeight = mContext.getActionBar().getHeight();
		if (actionBarHeight == 0) {
			TypedValue tv = new TypedValue();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (mContext.getTheme().resolveAttribute(
						android.R.attr.actionBarSize, tv, true))
					actionBarHeight = TypedValue.complexToDimensionPixelSize(
							tv.data, mContext.getResources()
									.getDisplayMetrics());
			}
		}

		// The status bar is not subtracted from the usable height.
		statusBarHeight = 0;
	}

	public static int getMaxIssuesCount() {

		return column_issues * row_issues;

	}

	/**
	 * If the grid size is 0, the modulo throws ArithmeticException, which is swallowed, so 0 is
	 * returned.
	 */
	public static int getRest(int count) {
		int rest = 0;
		try {
			rest = count % getMaxIssuesCount();
		} catch (ArithmeticException e) {

		}

		return rest;
	}
	
	public static int getStartIndex(int position){
		
		return START_ID + position * getMaxIssuesCount();
		
	}

	public void countOfIssueViewOnDisplay() {

		DisplayMetrics metrics = new DisplayMetrics();

		mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int widthInDP = (int) DeviceUtils.convertPixelsToDp(metrics.widthPixels,
				mContext);

		int heightInDP = (int) DeviceUtils.convertPixelsToDp(metrics.heightPixels
				- statusBarHeight - actionBarHeight, mContext);

		// Example: 1280dp wide gives 1280 / 316 = 4 columns, leaving 1280 - 1264 = 16dp, split
		// over 5 gaps, which gives a margin of 3.
		column_issues = widthInDP / ISSUES_WIDTH;
		// Example: 752dp high gives 752 / 306 = 2 rows, and the 140dp left over divided by 3 gives
		// a margin of 46.
		row_issues = heightInDP / ISSUES_HEIGHT;

		column_margin = (widthInDP - column_issues * ISSUES_WIDTH)
				/ (column_issues + 1);
		row_margin = (heightInDP - row_issues * ISSUES_HEIGHT)
				/ (row_issues + 1);

	}

	/**
	 * This is a ceiling division. For example, 11 fragments on a 4-tile grid give 11 / 4 = 2 full
	 * pages plus one page for the remainder of 3, so 3 pages. A zero grid gives 0 pages.
	 */
	public int getPageCount() {

		int pageCount = 0;
		int count = issueTabletFragments.size();
		int rest = getRest(count);
		int itemsCount = 0;
		try {
			itemsCount = count / getMaxIssuesCount();
			pageCount = itemsCount + (rest == 0 ? 0 : 1);

		} catch (ArithmeticException e) {

			pageCount = 0;
		}

		return pageCount;

	}

	public ArrayList<IssueTabletFragment> getFragmentsPerPage(int position) {
		ArrayList<IssueTabletFragment> pageArray = new ArrayList<IssueTabletFragment>();
		int startId = 0;
		int finishId = 0;
		int pageCount = 0;
		int count = issueTabletFragments.size();

		startId = position * getMaxIssuesCount();

		finishId = getMaxIssuesCount();

		pageCount = getPageCount();

		// Only the last page is shortened to the remainder. Example: with 11 fragments and 4
		// tiles, position 2 starts at 8 and takes 3 items, so indexes 8 to 10 are used.
		if (position + 1 == pageCount && getRest(count) != 0)
			finishId = getRest(count);

		for (int i = startId; i < startId + finishId; i++) {

			pageArray.add(issueTabletFragments.get(i));

		}

		return pageArray;

	}

	

}
