/*
 * A bottom panel that wraps the inflated pages_panel layout and places a PagesRibbon in its
 * rlPages container. Two buttons switch the ribbon between all pages and bookmarks, and the active
 * one is shown in bold. show slides the layout in from the bottom, scrolls the ribbon to a page
 * and shows the action bar; hide makes the layout GONE and hides the action bar. isVisible records
 * which of the two was called last.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.solteto.vinograd.R;
import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.ReaderView;

import java.util.HashMap;

public class PagesPanel extends RelativeLayout {
	
	private PDFActivity mContext;
	private RelativeLayout layout;
	
	public PagesRibbon pagesRibbon;
	public boolean isVisible = false;
	
	private Button btnAllPages;
	private Button btnBookmarks;
	

	public PagesPanel(final PDFActivity context, ReaderView readerView, HashMap<Integer, Page> pages) {
		
		super(context);
		this.mContext = context;
				
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The content layout is passed only to supply layout parameters, and the inflated view is
		// not attached to it; it is added to this panel below, so the panel owns it.
		layout = (RelativeLayout) layoutInflater.inflate(R.layout.pages_panel,
					context.getContentLayout(), false);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		// The layout starts GONE, so the panel stays hidden until show is called.
		layout.setVisibility(View.GONE);
		layout.setGravity(Gravity.BOTTOM);
		setGravity(Gravity.BOTTOM);
		
		addView(layout);
		
		pagesRibbon = new PagesRibbon(context, readerView, pages);
		
		// findViewById searches this panel's children, so this lookup and bindUI work only after
		// addView has attached the inflated layout.
		final RelativeLayout ll = (RelativeLayout)
				findViewById(R.id.rlPages);
		ll.addView(pagesRibbon);		
		
		bindUI();
	}
	
	
	
	private void bindUI(){
		
		btnAllPages = (Button) findViewById(R.id.btnAllPages);
		btnBookmarks = (Button) findViewById(R.id.btnBookmarks);
		
		btnAllPages.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				btnAllPages.setTypeface(null, Typeface.BOLD);
				btnBookmarks.setTypeface(null, Typeface.NORMAL);
				pagesRibbon.setBookmarkMode(false);				
			}
			
		});
		
		btnBookmarks.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				btnBookmarks.setTypeface(null, Typeface.BOLD);
				btnAllPages.setTypeface(null, Typeface.NORMAL);
				pagesRibbon.setBookmarkMode(true);	
			}
			
		});

	}
	
	
	/**
	 * pageIndex is the page index passed to the ribbon to scroll to.
	 */
	public void show(int pageIndex){
		
		Animation a = AnimationUtils.loadAnimation(mContext, R.anim.appear_from_bottom);
		layout.startAnimation(a);
		
		isVisible = true;
	
		layout.setVisibility(View.VISIBLE);
		layout.bringToFront();
		pagesRibbon.scrollToPage(pageIndex);
		

		// getActionBar returns null when the activity has no action bar.
		try {
			mContext.getActionBar().show();
		} catch (NullPointerException e) {
			Log.d("MyLog", e.toString());
		}

		
		
	}
	
	/**
	 * Unlike show, hiding runs no animation, and it checks for a missing action bar instead of
	 * catching the exception.
	 */
	public void hide(){
		
		isVisible = false;
		layout.setVisibility(View.GONE);
		if (mContext.getActionBar() != null)
			mContext.getActionBar().hide();
		
	}
	
	
}
