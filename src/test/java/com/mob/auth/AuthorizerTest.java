/*
 * Checks the JSON answer of Authorizer.authorize for a test product twice. With the default
 * network, the answer echoes the product's appkey and sdkver and the product is registered with
 * ProductManager. With no active network, the answer has no appkey but a non-empty error. Both
 * times the status is AuthRequestBuilder.REFUSED.
 */
package com.mob.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mob.core.ProductManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Authorizer registers the product and asks for it while online; the service refuses. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizerTest {

    /**
     * A fixed product whose three values are read back from the answer and from the registry.
     */
    private static final ProductInfo SHARE = new ProductInfo() {
        @Override
        public String getProductAppkey() {
            return "campus-share";
        }

        @Override
        public String getProductTag() {
            return "SHARESDK";
        }

        @Override
        public int getSdkver() {
            return 30800;
        }
    };

    @Test
    public void refusedWithTheProductOnlineAndWithoutItOffline() {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject online = JSON.parseObject(Authorizer.authorize(context, SHARE));
        assertEquals(AuthRequestBuilder.REFUSED, online.getIntValue("status"));
        assertEquals("campus-share", online.getString("appkey"));
        assertEquals(30800, online.getIntValue("sdkver"));
        // Registration: the first product ProductManager holds for this context has this product's
        // tag.
        assertEquals("SHARESDK", ProductManager.getInstance(context).getProducts().get(0).getProductTag());

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, code that asks the ConnectivityManager sees the device as
        // offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        JSONObject offline = JSON.parseObject(Authorizer.authorize(context, SHARE));
        assertEquals(AuthRequestBuilder.REFUSED, offline.getIntValue("status"));
        assertNull(offline.getString("appkey"));
        assertFalse(offline.getString("error").isEmpty());
    }
}
