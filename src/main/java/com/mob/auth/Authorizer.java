package com.mob.auth;

import android.content.Context;

import com.mob.core.ConnectivityUtils;
import com.mob.core.ProductConfig;
import com.mob.core.ProductManager;

/**
 * 授权类
 */
public final class Authorizer {

	/**
	 * 授权
	 * @param c    上下文
	 * @param prod 使用SDK的产品信息
	 * @return 返回授权结果
	 */
	public synchronized static String authorize(Context c, ProductConfig prod) {
		// 先登记产品信息
		ProductManager.getInstance(c).addProduct(prod);

		// 有产品信息且网络可用时按产品请求，否则使用无产品的方式
		AuthRequestBuilder builder = new AuthRequestBuilder();
		String resp = null;
		if (prod != null && ConnectivityUtils.isNetworkAvailable(c)) {
			resp = builder.request(c, prod);
		} else {
			// Used when prod is null or no network is reported, so the request carries no product
			// data; the product was still registered with ProductManager above.
			resp = builder.request(c);
		}
		// Result of the builder is returned unchanged.
		return resp;
	}

	/**
	 * 将产品信息包装为 ProductConfig 后进行授权
	 *
	 * @param context 上下文
	 * @param product 产品信息
	 * @return 返回授权结果
	 */
	public static String authorize(final Context context, final ProductInfo product) {
		// The wrapper reads the product on every getter call, so a null product fails only when a
		// getter is invoked.
		return authorize(context, new ProductConfig() {
			@Override
			public String getProductAppkey() {
				return product.getProductAppkey();
			}

			@Override
			public String getProductTag() {
				return product.getProductTag();
			}

			@Override
			public int getSdkver() {
				return product.getSdkver();
			}
		});
	}
}
