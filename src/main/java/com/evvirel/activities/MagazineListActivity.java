/*
 * Lists publication names and returns the chosen one to the caller. Tapping a row puts that
 * publication's hash in the "publication" extra of the result, sets RESULT_OK and finishes.
 */
package com.evvirel.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;

import java.util.ArrayList;

public class MagazineListActivity extends ListActivity {
    private ArrayList<Publication> publications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        publications = PublicationAPI.getInstance().getPublicationList();

        final AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The row position indexes publications directly, so the names given to the
                // adapter must be in the same order as this list.
                result.putExtra("publication", publications.get(position).hash);
                setResult(RESULT_OK, result);
                finish();
            }
        };

        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, PublicationAPI.getInstance().getPublicationsNames(publications));
        setListAdapter(adapter);
        getListView().setOnItemClickListener(itemClickListener);
    }
}
