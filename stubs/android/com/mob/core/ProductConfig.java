/*
 * STAND-IN for the MobTech SDK core's ProductConfig (the Mob SDK is not served by a registry): the product
 * an SDK authorizes for, with the getters com.mob.auth.Authorizer implements.
 */
package com.mob.core;

public interface ProductConfig {

    String getProductAppkey();

    String getProductTag();

    int getSdkver();
}
