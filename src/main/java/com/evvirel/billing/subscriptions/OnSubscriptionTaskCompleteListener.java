/*
 * Callback receiving a single success flag when a task finishes.
 */
package com.evvirel.billing.subscriptions;

public interface OnSubscriptionTaskCompleteListener {
  void onTaskComplete(boolean result);
}
