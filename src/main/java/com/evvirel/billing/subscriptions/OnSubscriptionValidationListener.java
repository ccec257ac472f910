/*
 * Callback receiving a validation outcome together with the user mail checked.
 */
package com.evvirel.billing.subscriptions;

public interface OnSubscriptionValidationListener {
  void onValidationResult(boolean result, String userMail);
}
