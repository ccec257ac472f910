/*
 * Callback that MenuList installs on the activity to rebuild the menu's list of publication years.
 */
package com.evvirel.archive.menu;

public interface YearsChangeListener {
    public void onYearsSetChanged();
}
