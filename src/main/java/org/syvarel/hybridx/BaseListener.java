package org.syvarel.hybridx;

import com.scwang.smart.refresh.layout.api.RefreshComponent;

/**
 * A part of the refresh layout: the library's RefreshComponent under this package's name.
 */
public interface BaseListener extends RefreshComponent {
}
