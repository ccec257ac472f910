/*
 * A slide-in contents panel over the reader: createItems turns the parsed index into section and
 * entry rows through EntryAdapter, a tap on an entry jumps the ReaderView to that page and closes
 * the panel, and a leftward fling also closes it. It starts hidden, and show and hide switch its
 * visibility with an enter or exit animation.
 */
package com.evvirel.pdfreader.media.content;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solteto.vinograd.R;
import com.evvirel.pdfreader.ReaderView;

import java.util.ArrayList;
import java.util.Map;

public class ContentList extends ListView {

    /**
     * Rows in display order, with headers and entries mixed; nothing here ever clears it.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    String TAG = "MyLog ContentList";

    @SuppressWarnings("deprecation")
    public ContentList(final Context context, final ReaderView rw) {
        super(context);
        mContext = context;

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Width is a share of half the screen: 1.15 of it upright and 0.85 lying down. On a
        // 1080-pixel-wide portrait screen that is 540 × 1.15 = 621 pixels; height fills the
        // parent.
        float width = (float) rw.dm.widthPixels / 2;
        if(portrait) {
            setLayoutParams(new android.widget.AbsListView.LayoutParams((int) (width * 1.15f), AbsListView.LayoutParams.FILL_PARENT));
        } else {
            setLayoutParams(new android.widget.AbsListView.LayoutParams((int) (width * .85f), AbsListView.LayoutParams.FILL_PARENT));
        }

        setBackgroundColor(getResources().getColor(R.color.menu_background));

        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView pageNum = (TextView)view.findViewById(R.id.textViewPageNum);
                try {
                    // Page numbers in the row are 1-based and view indices 0-based, so "12" jumps
                    // to index 11. The leading "0" makes an empty field parse as 0 instead of
                    // throwing; non-digit text throws, is logged, and leaves the list open.
                    rw.setDisplayedViewIndex(Integer.parseInt("0"+pageNum.getText())-1);
                    hide();
                } catch (NumberFormatException nfe) {
                    Log.d("MyLog ContentList", nfe.toString());
                } 
            }
        });
        setVisibility(View.GONE);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's listener returns false from every callback, so touches still
                // reach the list for scrolling and item taps.
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * The list is filled first and the adapter, which shares the same list object, attached after,
     * so the view counts every item. Sections keep the map's insertion order, each followed by its
     * articles. Calling this twice appends a second copy.
     */
    public void createItems(ParseXMLIndex index) {
        for(Map.Entry<String, ArrayList<Article>> e : index.indexHashMap.entrySet()) {
            items.add(new SectionItem(e.getKey()));
            for(Article a : e.getValue()) {
                items.add(new EntryItem(a.name, a.description, a.page));
            }
        }
        setAdapter(new EntryAdapter(mContext, items));
    }

    final GestureDetector detector = new GestureDetector(
            getContext(), new GestureDetector.SimpleOnGestureListener() {
        int SWIPE_MIN_DISTANCE = 100;
        int SWIPE_MAX_OFF_PATH = 300;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();
                // A fling that drifts more than 300 pixels vertically is not a sideways swipe. One
                // that moves left over 100 pixels at more than 100 pixels a second closes the
                // list, for example x going from 500 to 350. Any exception here is dropped.
                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // a fast swipe to the left closes the list
                if (diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > 100.0F) {
                    hide();
                }
            } catch (Exception e) {
            }
            return false;
        }
    });

    public void show() {
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.list_view_appear);
        setAnimation(a);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.list_view_dissapear);
        setAnimation(a);
        setVisibility(View.GONE);
    }


    /**
     * Kept for building the adapter in createItems.
     */
    private Context mContext;
}
