/*
 * Expandable side-menu view for the archive activity: it shows MenuAdapter's rows and turns taps
 * into activity calls. When inflated from layout, it takes its context as a BaseArchiveActivity
 * and installs two callbacks on it. One callback reloads the years into both its own array and the
 * adapter; the other refreshes the list when a subscription task finishes. Group taps dispatch by
 * position to reading, favorites, feedback, help, about and subscribe, and each is reported to
 * analytics. Year taps load that year unless it is already open.
 */
package com.evvirel.archive.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.GoogleAnaliticsSender;

import java.util.TreeSet;

public class MenuList extends ExpandableListView {
	
	private Context context;
	private MenuAdapter menuAdapter;
    private BaseArchiveActivity activity; 
	/**
	 * years mirrors the adapter's year array, so a child position maps to the same year the row
	 * shows.
	 */
	private Object[] years;
	private String subscriptionName;
    String TAG = "MenuList Subs";


	/**
	 * Only installs an adapter: no click listeners, callbacks or activity reference are set up
	 * here.
	 */
	public MenuList(Context context) {
		super(context);
		setAdapter(new MenuAdapter(context));
	}
		
	public MenuList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The cast means this view can only be inflated in a BaseArchiveActivity; any other
		// context throws ClassCastException.
		activity = (BaseArchiveActivity)context;
		
		menuAdapter = new MenuAdapter(context);
		setAdapter(menuAdapter);
		// Passing null removes the default expand indicator.
		setGroupIndicator(null);
		setItemClickListener();
		
		activity.yearsChangeListener = new YearsChangeListener() {
			
			public void onYearsSetChanged() {
				// Both copies of the years come from this one loadAllYears result, which keeps
				// years and the adapter in the same order.
				TreeSet<String> publishYears = PublicationAPI.getInstance().loadAllYears();
				years = publishYears.toArray();
				
				menuAdapter.setYears(publishYears);
				menuAdapter.notifyDataSetChanged();
			}
		};
        // Called once right away so that years is filled before the first child tap.
        activity.yearsChangeListener.onYearsSetChanged();

        if (activity.getPurchaseHelper().getAvailableSubscriptions() != null) {
            subscriptionName = activity.getPurchaseHelper().getAvailableSubscriptions();
            Log.d(TAG, "subscriptionMap " + subscriptionName.toString());
        }

        // The list is refreshed whether or not the task succeeded.
        activity.subscriptionPeriodsListener = new OnSubscriptionTaskCompleteListener() {
            @Override
            public void onTaskComplete(boolean isSuccess) {
                Log.d(TAG, "subscriptionMap ");
                menuAdapter.notifyDataSetChanged();
            }
        };


	}
	
	private void setItemClickListener() {

		//Действия при нажатии на главные пункты меню
		setOnGroupClickListener(new OnGroupClickListener() {
					
			@Override
			public boolean onGroupClick(ExpandableListView elv, View v,
					int groupPosition, long id) {
					
				// Positions match MenuAdapter's label order. The menu is closed for 0, 3 and 4,
				// while 1 only logs the tap and leaves expansion to the list.
				switch (groupPosition) {						
					case 0: // Продолжить чтение
						activity.closeMenu();
						activity.readLeastOpenedIssue();						 
						GoogleAnaliticsSender.sendGoogleAnalitics(context, 
								"Actions in archive mode", 
								"Archive", 
								"Tap read Least Opened Issue", 
								"read Least Opened Issue");
						break; 	
					case 1: // Год издания
						GoogleAnaliticsSender.sendGoogleAnalitics(context, 
								"Actions in archive mode", 
								"Archive", 
								"Tap years", 
								"choose year");
						break;	
					case 2: // избранное
						activity.showFavorites(false);
						GoogleAnaliticsSender.sendGoogleAnalitics(context, 
								"Actions in archive mode", 
								"Archive", 
								"Tap Favorite", 
								"Favorite");
						break;	
					case 3: // письмо в редакцию
						activity.sendFeedback();
						GoogleAnaliticsSender.sendGoogleAnalitics(context, 
								"Actions in archive mode", 
								"Archive", 
								"Tap send feedback", 
								"send feedback");
						activity.closeMenu();
						break;
					case 4: // помощь
						activity.showHelpDialog();
						GoogleAnaliticsSender.sendGoogleAnalitics(context, 
								"Actions in archive mode", 
								"Archive", 
								"Tap show HelpDialog", 
								"show HelpDialog");
						activity.closeMenu();
						break;												
					case 5: // о программе
						activity.showAboutUs();
						GoogleAnaliticsSender.sendGoogleAnalitics(context, 
								"Actions in archive mode", 
								"Archive", 
								"Tap about us", 
								"show about us");
						break;					
					case 6: // оформить подписку
						activity.subscribe();
						GoogleAnaliticsSender.sendGoogleAnalitics(context, 
								"Actions in archive mode", 
								"Archive", 
								"Tap subscritions", 
								"subscribe");
						break;
					default:
						break;	
				}					
				// Returning false lets ExpandableListView go on with its default handling, which
				// expands or collapses the year group.
				return false;
			}				
		});

		
		// Действия при нажатии на дочерние пункты меню
		setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				if (groupPosition == MenuAdapter.YEAR_ITEM_POSITION) {
					String selectedYear = years[childPosition].toString(); //Выбранный год
					String selectedYearLast = activity.getCurrentYear(); //Предыдущий открытый год
					
					// A tap on the year already open does nothing, so the same year is not loaded
					// again.
					if (selectedYear.equals(selectedYearLast)) {
						return false; // Если один и тот-же не открываем больше
					} else {						
						// The year is loaded before the menu is closed.
						activity.loadPublicationByYear(selectedYear);
						activity.closeMenu();
					}				
				}			
				
				// false is returned in every case, so the click is never marked as consumed.
				return false;
			}
		});
	}			
}
