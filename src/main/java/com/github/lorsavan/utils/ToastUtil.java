/*
 * Shows short toasts from custom layouts: a centred one with a status icon for error, success and
 * warning, and a plain text one at the default position. Every path ends in showToast.
 */
package com.github.lorsavan.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevex.commons.R;

public class ToastUtil {
	/***
	 * 加载自定义布局Toast
	 * @param context
	 * @param msg
	 * @param responseImageId
	 */
	private static void showCustomToast(Context context, String msg, int responseImageId) {
		// Built with new Toast plus setView, so the inflated layout replaces the system toast
		// view.
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		View view = View.inflate(context, R.layout.toast_layout, null);
		// 重新设置布局颜色和文本
		TextView toastText = ((TextView) view.findViewById(R.id.toast_text));
		// toast_bg receives the icon passed in, which is the only difference between the three
		// public status variants.
		ImageView icon = view.findViewById(R.id.toast_bg);
		toastText.setText(msg);
		icon.setImageResource(responseImageId);
		// 将布局设置给Toast
		toast.setView(view);
		showToast(toast);
	}

	private static void showToast(Toast toast) {
		toast.show();
	}

	/***
	 * 普通Toast,显示短时长
	 * @param context
	 * @param msgResId
	 */
	public static void showShort(Context context, int msgResId) {
		// Resolves the string resource, then reuses the String overload; an unknown id throws
		// Resources.NotFoundException.
		showShort(context, context.getString(msgResId));
	}

	/***
	 * 普通Toast,显示短时长
	 * @param context
	 * @param msg
	 */

	public static void showShort(Context context, String msg) {
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		// No setGravity call here, so this toast appears at the system's default position.
		View view = View.inflate(context, R.layout.normal_toast_layout, null);
		// 重新设置布局颜色和文本
		TextView toastText = ((TextView) view.findViewById(R.id.toast_text));
		toastText.setText(msg);
		toast.setView(view);
		showToast(toast);
	}

	/***
	 * 失败时Toast
	 * @param context
	 * @param msg
	 */

	public static void showShortError(Context context, String msg) {
		// Error, success and warning differ only in the drawable handed to showCustomToast.
		showCustomToast(context, msg, R.drawable.error_taost_bg);
	}

	/***
	 * 成功时Toast
	 * @param context
	 * @param msg
	 */

	public static void showShortTrue(Context context, String msg) {
		showCustomToast(context, msg, R.drawable.true_taost_bg);
	}

	/***
	 * 警告时Toast
	 * @param context
	 * @param msg
	 */

	public static void showShortWarn(Context context, String msg) {
		showCustomToast(context, msg, R.drawable.warn_taost_bg);
	}


}
