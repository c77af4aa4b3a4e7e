package org.syvarel.hybridx;

/**
 * The state handed to AnimatorBuilder.withStyle and ResultHandler.handle; no caller names a value.
 */
public enum AnimationStyle {
}
