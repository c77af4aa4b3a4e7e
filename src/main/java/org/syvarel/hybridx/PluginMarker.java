package org.syvarel.hybridx;

/**
 * Member-less marker type; implementing it adds no methods.
 */
public interface PluginMarker {
}
