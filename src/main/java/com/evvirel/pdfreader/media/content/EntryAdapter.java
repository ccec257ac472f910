/*
 * Renders the mixed row list from ContentList: section items get a header layout, and entries get
 * a title, summary and page-number layout, each filled from the item's fields.
 */
package com.evvirel.pdfreader.media.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solteto.vinograd.R;

import java.util.ArrayList;

public class EntryAdapter extends ArrayAdapter<Item>{

    private ArrayList<Item> items;
    private LayoutInflater inflater;

    public EntryAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        // The caller's own list object, so the adapter reads whatever the caller has put in it.
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated for every non-null item, so a recycled view of the other row
        // type is never reused; only a null item returns convertView as given.
        View v = convertView;

        final Item i = items.get(position);
        if (i != null) {
            if(i.isSection()){
                SectionItem si = (SectionItem)i;
                v = inflater.inflate(R.layout.list_item_section, null);
                // Setting a click listener, even null, marks the row clickable, so a header takes
                // its own taps and the list's item-click handler, which reads a page number, is
                // not reached for it.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
                sectionView.setText(si.getTitle());
            }else{
                EntryItem ei = (EntryItem)i;
                v = inflater.inflate(R.layout.list_item_entry, null);
                final TextView title = (TextView)v.findViewById(R.id.list_item_entry_title);
                final TextView subtitle = (TextView)v.findViewById(R.id.list_item_entry_summary);
                final TextView pageNum = (TextView)v.findViewById(R.id.textViewPageNum);
                // Each label is set only if the inflated layout contains it.
                if (title != null){
                    title.setText(ei.title);
                }
                if(subtitle != null) {
                    subtitle.setText(ei.subtitle);
                }
                if (pageNum != null) {
                    pageNum.setText(ei.pageNum);
                }
            }
        }
        return v;
    }
}
