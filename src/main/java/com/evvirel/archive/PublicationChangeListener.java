/*
 * Callback contract for reacting to a publication change, identified by name.
 */
package com.evvirel.archive;

public interface PublicationChangeListener {
    void onPublicationChanged(String name);
}
