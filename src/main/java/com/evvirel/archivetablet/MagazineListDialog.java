/*
 * Shows a dialog listing publication names from PublicationAPI. Tapping a row passes that
 * publication's hash to the hosting BaseArchiveActivity and then dismisses the dialog.
 */
package com.evvirel.archivetablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.solteto.vinograd.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;

import java.util.ArrayList;

public class MagazineListDialog extends DialogFragment {
    /**
     * The choice goes to the activity the dialog is shown in, so a dialog the system re-creates
     * hands it to the new activity.
     */
    public static MagazineListDialog newInstance(BaseArchiveActivity context){
        return new MagazineListDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater minflater = getActivity().getLayoutInflater();
        View view = minflater.inflate(R.layout.magazine_list, null);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        // Fetched once per dialog build. Rows map to this list by position, so the names shown
        // must match it in order and length.
        final ArrayList<Publication> publications = PublicationAPI.getInstance().getPublicationList();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                PublicationAPI.getInstance().getPublicationsNames(publications));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list captured above, so tapping row 2 selects
                // publications.get(2).
                Publication publication = publications.get(position);
                ((BaseArchiveActivity) getActivity()).onPublicationSelected(publication.hash);
                // The activity callback runs first, then the dialog closes itself.
                MagazineListDialog.this.dismiss();
            }
        });
        builder.setTitle(R.string.choose_magazine).setView(view);
        return builder.create();
    }
}
