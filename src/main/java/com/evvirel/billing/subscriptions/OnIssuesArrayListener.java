/*
 * Callback receiving a list of issue ID strings, or null.
 */
package com.evvirel.billing.subscriptions;

import java.util.ArrayList;

public interface OnIssuesArrayListener {
  void onTaskComplete(ArrayList<String> result);
}
