/*
 * Supplies the side menu's rows to an expandable list: seven top-level entries, each with a text
 * and a per-position icon. Only the publication-year entry has children, one per year. The
 * constructor loads the years through PublicationAPI and fills the label array from string
 * resources. setYears can later replace the years, after which the caller must call
 * notifyDataSetChanged. Group and child views are built anew on every call, and child rows are
 * indented by a density-dependent offset.
 */
package com.evvirel.archive.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solteto.vinograd.R;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.MyApp;

import java.util.TreeSet;

public class MenuAdapter extends BaseExpandableListAdapter {
	
	/**
	 * The "year of publication" group, the only group with children.
	 */
	public static final int YEAR_ITEM_POSITION = 1;
	/**
	 * The subscription group.
	 */
	public static final int SUBSCRIPTION_ITEM_POSITION = 6;
	/**
	 * The label array has ten slots, but only indexes 0 to 6 and 8 are filled, and getGroupCount
	 * exposes positions 0 to 6 only.
	 */
	private static final int MENU_ITEMS_MAX = 10;
	private static final int MENU_ITEMS_COUNT = MENU_ITEMS_MAX - 1;
	private String[] menuItems = new String[MENU_ITEMS_MAX];
	/**
	 * years_arr holds the years in the TreeSet's ascending string order; child positions index
	 * straight into it.
	 */
	private Object[] years_arr;
	private String subscriptionPeriods;
	private int years_count;
	private Context context;
	LayoutInflater inflater;

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}
	
	public MenuAdapter(Context ctx) {
		context = ctx;
		
		// Years are set first, labels are read next, and the inflater must exist before the list
		// calls getGroupView.
		setYears(PublicationAPI.getInstance().loadAllYears());
		createMenuItemsString();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	public void setYears(TreeSet<String> years) {
		// toArray copies the set, so later changes to the TreeSet do not reach the adapter until
		// setYears is called again.
		years_arr = years.toArray();
		years_count = years.size();
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// convertView is not reused, so each call inflates a fresh row.
		View myView = inflater.inflate(R.layout.menuitemlist, null);
		setMenueIcons(myView, groupPosition);
		return myView;
	}
	
	public View setMenueIcons(View myView, int groupPosition){
		TextView textView = (TextView) myView.findViewById(R.id.text_item);
		// The font is created from assets on every row bind.
		Typeface typefase = Typeface.createFromAsset(this.context.getAssets(), "fonts/Gotham-Book.otf");
		textView.setTypeface(typefase);
		
		ImageView imgView = (ImageView)myView.findViewById(R.id.item_icon);
		// The icon is resolved by name: group 3, for example, looks up drawable item_icon_3_dark
		// in the app's package, and getIdentifier returns 0 when no such drawable exists.
		imgView.setImageResource(this.context.getResources().getIdentifier(MyApp.getContext().getPackageName()
																			  + ":drawable/item_icon_" + groupPosition + "_dark", null, null));
		
		// Any exception from setting the label is swallowed, leaving the text as inflated.
		try {
			textView.setText(menuItems[groupPosition]);
		} catch (Exception ex) {
		}
		
		return myView;
	}

    //Дочерние элементы
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {		
		
		// Each child row is a new FrameLayout holding one TextView; the AbsListView layout params
		// are what the list expects of its item views.
		FrameLayout fr_lout = new FrameLayout(context);
		fr_lout.setLayoutParams(new AbsListView.LayoutParams(
											LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		float marginDpTab = 10F;
		Resources r = context.getResources();
		// 10 dp is converted to pixels for the top and bottom margins, for example 20 px at a
		// density factor of 2.
		int margin1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				      						 			marginDpTab, r.getDisplayMetrics());
		// getOffset already returns pixels, so the left margin is not converted again.
		int offset = getOffset();
		
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				  				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		param.leftMargin = offset;
		param.topMargin = margin1;
		param.bottomMargin = margin1;		
		
		try{
			
			TextView ttxt = new TextView(context);			
			ttxt.setTextColor(context.getResources().getColor(R.color.text2_color));
			ttxt.setLayoutParams(param);
			ttxt.setGravity(Gravity.LEFT);
			
			
			// Only the year group gets text; other groups report zero children, so they never
			// reach this method.
			if (groupPosition == YEAR_ITEM_POSITION) {
				ttxt.setText(years_arr[childPosition].toString());
			}
			fr_lout.addView(ttxt);
		}
		catch (Exception e){
			// Any failure while building the text view is logged, and the empty frame is still
			// returned.
			Log.d("MyLog_MenuAdapter", e.toString());
		}
		
		return fr_lout;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == YEAR_ITEM_POSITION) {
			// years_count is set together with years_arr in setYears, so the count and the array
			// stay in step.
			return years_count;
		}
		
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// With MENU_ITEMS_MAX of 10 this yields 9 - 2 = 7 groups, positions 0 through 6, matching
		// the cases handled in MenuList.
		return MENU_ITEMS_COUNT - 2; // Не показываем последние два пункта
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are not stable because both id methods return 0 for every item.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private void createMenuItemsString() {
		menuItems[0] = this.context.getResources().getString(
				R.string.continue_reading); // "Продолжить чтение";
		menuItems[1] = this.context.getResources().getString(
				R.string.year_of_publication); // "Год издания";
		menuItems[2] = this.context.getResources().getString(R.string.favorites);  //"Избранное"
		menuItems[3] = this.context.getResources().getString(R.string.letter_to_the_editor); //"Письмо в редакцию";
		menuItems[4] = this.context.getResources().getString(R.string.help);
		menuItems[5] = this.context.getResources().getString(R.string.about_us) ;//"О нас";
		menuItems[6] = this.context.getResources().getString(R.string.subscription); //"Оформить подписку"
		menuItems[8] = this.context.getResources().getString(
				R.string.magazines_list); // "Список всех выпущеных изданий"
		
		
	}
	
	
	/**
	 * Returns the child indent in pixels, equal to 48 dp at each listed density: at 320 dpi, 48 ×
	 * 320 / 160 = 96. Any density not listed, including 240, gets 72, which is 48 dp at 240.
	 */
	private int getOffset(){
		int density = DeviceUtils.getDensity();
		int offset = 72; // other densities
		
		switch (density){
		case 120: offset = 36; break; //LDPI, 120 dpi
		case 160: offset = 48; break; // MDPI, 160 dpi
		case 320: offset = 96; break; // XHDPI, 320 dpi
		case 480: offset = 144; break; //XXHDPI, 480 dpi
		}	
		return offset;
	}
}
