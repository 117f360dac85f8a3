/*
 * STAND-IN for the MobTech SDK core's ProductManager (the Mob SDK is not served by a registry): keeps the
 * products registered by com.mob.auth.Authorizer, one manager per application.
 */
package com.mob.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ProductManager {

    private static ProductManager instance;

    private final List<ProductConfig> products = new ArrayList<>();

    private ProductManager() {
    }

    public static synchronized ProductManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProductManager();
        }
        return instance;
    }

    public synchronized void addProduct(ProductConfig product) {
        if (product != null && !products.contains(product)) {
            products.add(product);
        }
    }

    public synchronized List<ProductConfig> getProducts() {
        return new ArrayList<>(products);
    }
}
