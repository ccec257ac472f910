package com.evvirel.archive.menu;

import android.app.Dialog;
import android.content.Context;

import com.solteto.vinograd.R;

/**
 * Short help on the archive and the reader. Like BigCoverDialog it shows itself, so callers only
 * create it; a tap outside closes it.
 */
public class HelpDialog extends Dialog {

    public HelpDialog(Context context) {
        super(context);
        setTitle(R.string.help_dialog_title);
        setContentView(R.layout.help_dialog);
        setCanceledOnTouchOutside(true);
        show();
    }
}
