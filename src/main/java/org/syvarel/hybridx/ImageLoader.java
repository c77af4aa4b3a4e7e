package org.syvarel.hybridx;

import android.net.Uri;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {

    /**
     * 显示图片内容
     *
     * @param iv 目标ImageView
     * @param uri 图片Uri地址
     */
    void displayImage(ImageView iv, Uri uri);

    /**
     * 显示图片缩略图
     *
     * @param iv 目标ImageView
     * @param uri 图片Uri地址
     */
    void displayThumbnail(ImageView iv, Uri uri);

    /**
     * 清除图片缓存
     */
    void clearCache();

}
