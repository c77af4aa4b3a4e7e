package com.talsaza.femas.common.interfaces;

import android.content.Context;

import java.util.HashMap;

/**
 * Receives the events that FemasBaseApi.recordEvent records when analytics is enabled.
 */
public interface IFmAnalyticsListener {

    void recordEvent(Context context, String event, HashMap<String, Object> data);
}
