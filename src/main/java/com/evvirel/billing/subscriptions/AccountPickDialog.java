/*
 * Shows a dialog that lists the device's Google account names and passes the tapped name to a
 * listener before closing. The title and description switch between restore and verify-email
 * wording through isRestore. Both setRestore and setTaskCompleteListener only set plain fields, so
 * they must be called before the dialog is built and shown. Neither value is stored in the
 * fragment arguments, so a fragment that the system recreates falls back to false and a null
 * listener.
 */
package com.evvirel.billing.subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.solteto.vinograd.R;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.MyApp;

public class AccountPickDialog extends DialogFragment {

  private boolean isRestore;
  private IOnTaskCompleteListener taskCompleteListener;

  public static AccountPickDialog newInstance() {
    return new AccountPickDialog();
  }

  public void setTaskCompleteListener(IOnTaskCompleteListener taskCompleteListener) {
    this.taskCompleteListener = taskCompleteListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.account_list, null);
    ListView listView = (ListView) view.findViewById(R.id.listView);
    // The click handler captures this same array, so the clicked position indexes exactly the name
    // the adapter displays.
    String[] accounts = DeviceUtils.getUserGoogleAccounts();
    ArrayAdapter itemsAdapter =
        new ArrayAdapter<String>(MyApp.getContext(), android.R.layout.simple_list_item_1, accounts);
    listView.setAdapter(itemsAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Without a listener a toast is shown instead, and the dialog is dismissed either way.
        if (taskCompleteListener != null)
          taskCompleteListener.onTaskComplete(accounts[position]);
        else
          Toast.makeText(MyApp.getContext(), "taskCompleteListener = null", Toast.LENGTH_LONG)
              .show();
        dismiss();
      }
    });
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // One flag picks both title and body, so the two always match.
    int titleId = isRestore ? R.string.restore_title : R.string.verify_email_title;
    TextView textView = (TextView) view.findViewById(R.id.tvDescription);
    textView.setText(isRestore ? R.string.restore_body : R.string.verify_email);
    builder.setTitle(titleId).setView(view);
    return builder.create();
  }

  public void setRestore(boolean mIsRestore) {
    this.isRestore = mIsRestore;
  }

}
