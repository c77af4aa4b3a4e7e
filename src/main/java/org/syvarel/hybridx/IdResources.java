/*
 * Holds two compile-time int constants, enterAnim and exitAnim, with fixed literal values.
 */
package org.syvarel.hybridx;

public final class IdResources {

    public static final int enterAnim = 2130771994;
    public static final int exitAnim = 2130771995;
}
