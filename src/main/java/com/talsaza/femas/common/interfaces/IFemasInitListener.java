package com.talsaza.femas.common.interfaces;

import com.talsaza.femas.common.bean.LinkConfig;

/**
 * Told when the market addresses (link config) have been fetched; null when the fetch failed.
 */
public interface IFemasInitListener {

    void onMarketUrlCallBack(LinkConfig linkConfig);
}
