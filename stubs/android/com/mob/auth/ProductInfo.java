/*
 * STAND-IN for the MobTech SDK's ProductInfo (the Mob SDK is not served by a registry): the product data
 * that com.mob.auth.Authorizer wraps into a ProductConfig.
 */
package com.mob.auth;

public interface ProductInfo {

    String getProductAppkey();

    String getProductTag();

    int getSdkver();
}
