package com.talsaza.femas.common.activity;

import org.syvarel.hybridx.RemoteActivity;

/**
 * App侧远程H5网页容器（FmPageManager.openRemoteH5 打开）
 */
public class FmRemoteActivity extends RemoteActivity {
}
