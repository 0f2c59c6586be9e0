/*
 * Static registration state and subscription code, filled by LicenseUtil; isRegistered stays null
 * until it is set.
 */
package com.zoho.za.ueba.common.licensing;

import java.util.Date;

public class ProductSubscriptionInfo {
  public static int subscriptionType;
  public static Boolean isRegistered;
  public static Date registeredDate;
  public static Date installedDate;

  private ProductSubscriptionInfo() {}
}
