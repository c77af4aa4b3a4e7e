/*
 * Interface that declares nothing beyond what BaseListener already declares.
 */
package org.syvarel.hybridx;

public interface HybridHandler extends BaseListener {

}
