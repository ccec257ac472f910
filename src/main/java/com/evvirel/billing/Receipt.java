/*
 * Holds a purchase's SKU, original JSON and signature, either passed in directly or copied from a
 * Purchase, which logs only the SKU.
 */
package com.evvirel.billing;

import android.util.Log;

import com.evvirel.billing.utils.Purchase;

public class Receipt {

  public String sku;
  public String originalJson;
  public String signature;

  public Receipt(String sku, String originalJson, String signature){
      this.sku = sku;
      this.originalJson = originalJson;
      this.signature = signature;

  }

  public Receipt(Purchase purchase){
      this.sku = purchase.getSku();
      this.originalJson = purchase.getOriginalJson();
      this.signature = purchase.getSignature();
      Log.d("MyLog_Validate", "" + sku);

  }
  
}
