/*
 * Callback receiving a LayoutBuilder with two AnimationStyle values.
 */
package org.syvarel.hybridx;

public interface ResultHandler {
    void handle(LayoutBuilder builder, AnimationStyle style, AnimationStyle style2);
}
