/*
 * Callback for a collection outcome: a success flag, a message and the DeepSupervise result.
 */
package com.talsaza.femas.deep.api;

import com.talsaza.femas.deep.bean.DeepSupervise;

/**
 * 深度监管信息回调
 */
public interface IFmDeepListener {
    void callBack(boolean successful, String msg, DeepSupervise deepSupervise);
}
