package com.talsaza.femas.common.content;

import androidx.core.content.FileProvider;

/**
 * 拓展android fileProvider
 */
public class FemasFileProvider extends FileProvider {

}
