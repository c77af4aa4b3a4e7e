package com.talsaza.femas.common.util;

import com.alibaba.fastjson.JSON;

/**
 * fastjson helpers. A parse returns null instead of throwing on empty or bad input.
 */
public class FmFastJsonUtil {

    public static <T> T parseObject(String text, Class<T> clazz) {
        if (FmStringUtil.isNullOrEmpty(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
