/*
 * Wraps LocalBroadcastManager so in-process messages are sent and received by action name. listen
 * registers one receiver for a set of actions, send posts a single action with an optional string
 * under the "data" extra, and unregisterReceiver detaches a receiver. Every call goes through the
 * application context, so the same manager instance serves all three. Calls with missing arguments
 * return silently instead of throwing.
 */
package com.talsaza.femas.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsaza.femas.common.util.FmStringUtil;

public class FmBroadcastManager {

	/**
	 * 监听消息
	 *
	 * @param context
	 * @param filter
	 * @param listener
	 */
	public static void listen(Context context, String[] filter, BroadcastReceiver listener) {

		// Null or empty filters, a null receiver or a null context register nothing.
		if (filter == null || filter.length == 0 || listener == null || context == null) {
			return;
		}

		// 注册广播，监听消息
		IntentFilter intentFilter = new IntentFilter();
		for (String s : filter) {
			intentFilter.addAction(s);
		}

		LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(listener, intentFilter);
	}

	/**
	 * 发送消息
	 *
	 * @param context
	 * @param cmd
	 * @param value
	 */
	public static void send(Context context, String cmd, String value) {

		if (context == null || FmStringUtil.isNullOrEmpty(cmd)) {
			return;
		}
		Intent intent = new Intent(cmd);
		if (value != null) {
			// An empty string is sent as "{}", while a null value leaves the "data" extra out
			// entirely.
			if (FmStringUtil.isNullOrEmpty(value)) {
				value = "{}";
			}
			intent.putExtra("data", value);
		}
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * 释放Listener
	 *
	 * @param listener
	 */
	public static void unregisterReceiver(Context context, BroadcastReceiver listener) {

		if (listener == null || context == null) {
			return;
		}

		LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(listener);
	}
}
