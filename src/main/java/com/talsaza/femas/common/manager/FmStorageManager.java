package com.talsaza.femas.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import app.resource.RsaCipher;

/**
 * hybridx数据存储到SharedPreferences、File统一管理类
 */
public class FmStorageManager {

    /**
     * 获取共用的SharedPreferences对象
     */
    public static SharedPreferences getFmSharedPreferences(Context context) {

        if (null == context) {
            return null;
        }

        // All helpers share this one private preferences file.
        return context.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
    }

    /**
     * 加密后存储信息（SharedPreferences），加密失败时存储原值
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     * @return 是否成功
     */
    public static boolean setEncryptItem(Context context, String key, String value) {

        // If encryption yields null or empty, the plain value is stored under the same key, so the
        // key can hold either ciphertext or plain text.
        String destValue = RsaCipher.encrypt(value);
        if (FmStringUtil.isNotEmpty(destValue)) {
            return setItem(context, key, destValue);
        } else {
            return setItem(context, key, value);
        }
    }

    /**
     * 保存数据（SharedPreferences）
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     * @return 是否成功
     */
    public static boolean setItem(Context context, String key, Object value) {

        // Returns false for a null context, a blank key or a null value, and nothing is written.
        if (null == context || null == key || key.trim().isEmpty() || null == value) {
            return false;
        }

        SharedPreferences sharedPreferences = getFmSharedPreferences(context);
        if (null == sharedPreferences) {
            return false;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type is stored as its toString(), so it can only be read back as a String.
            editor.putString(key, value.toString());
        }

        // 提交数据保存
        editor.apply();

        return true;
    }

    /**
     * 解密数据（SharedPreferences）
     *
     * @param context 上下文
     * @param key 键
     * @return 解密后的字符串
     */
    public static String getDecryptItem(Context context, String key) {

        // A missing key yields "", and a blank key yields null from getItem. Either is passed to
        // decrypt as is.
        String value = (String) getItem(context, key, "");
        return RsaCipher.decrypt(value);
    }

    /**
     * 解密数据（SharedPreferences）
     *
     * @param context  上下文
     * @param key      键
     * @param defValue 默认值
     * @return 解密后的字符串
     */
    public static String getDecryptItem(Context context, String key, String defValue) {

        String value = (String) getItem(context, key, defValue);
        return RsaCipher.decrypt(value);
    }

    /**
     * 加载数据（SharedPreferences）
     *
     * @param context      上下文
     * @param key          键
     * @param defaultValue 默认值
     * @return 值
     */
    public static Object getItem(Context context, String key, Object defaultValue) {

        SharedPreferences sharedPreferences = getFmSharedPreferences(context);
        // A null default returns null, because the default's type is what picks the getter below.
        if (null == sharedPreferences || null == key || key.trim().isEmpty() || null == defaultValue) {
            return null;
        }

        if (defaultValue instanceof String) {
            // If the key holds a different type than the default, SharedPreferences throws
            // ClassCastException.
            return sharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        }

        return sharedPreferences.getString(key, defaultValue.toString());
    }

    /**
     * 删除数据（SharedPreferences）
     *
     * @param context 上下文
     * @param key 键
     */
    public static void removeItem(Context context, String key) {

        SharedPreferences sharedPreferences = getFmSharedPreferences(context);
        if (null == sharedPreferences) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is not checked here, unlike in setItem.
        editor.remove(key);

        // 提交数据保存
        editor.apply();
    }

    /**
     * 写入数据（File）
     *
     * @param context  上下文
     * @param fileName 文件名
     * @param value    需要保存内容
     */
    public static boolean save(Context context, String fileName, String value) {
        return FmFileUtil.save(context, fileName, value);
    }

    /**
     * 读取数据（File）
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 内容
     */
    public static String read(Context context, String fileName) {
        return FmFileUtil.read(context, fileName);
    }

    /**
     * 解密读取（File）
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 内容
     */
    public static String decryptRead(Context context, String fileName) {

        String value = FmFileUtil.read(context, fileName);
        return RsaCipher.decrypt(value);
    }

    /**
     * 加密后保存信息（File），加密失败时保存原值
     *
     * @param context 上下文
     * @param key     文件名
     * @param value   值
     * @return 是否成功
     */
    public static boolean encryptSave(Context context, String key, String value) {

        // This uses the same fallback as setEncryptItem: the file may end up holding plain text.
        // Here key is the file name.
        String destValue = RsaCipher.encrypt(value);
        if (FmStringUtil.isNotEmpty(destValue)) {
            return FmFileUtil.save(context, key, destValue);
        } else {
            return FmFileUtil.save(context, key, value);
        }
    }

}
