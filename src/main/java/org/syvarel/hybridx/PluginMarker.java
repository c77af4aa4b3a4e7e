package org.syvarel.hybridx;

/**
 * Told by AppBarHelper whether the app bar above the content allows a pull to refresh.
 */
public interface PluginMarker {
    void setRefreshable(boolean refreshable);
}
