/*
 * Callback interface that hands the implementer a map from string keys to fragments.
 */
package com.evvirel.archive.pager;

import androidx.fragment.app.Fragment;

import java.util.Map;

public interface FragmentMapChangeListener {
    void mapChange(Map<String, Fragment> fragmentMap);
}
