/*
 * Chainable builder contract: the setters return the builder, createAnimator yields a
 * ValueAnimator for an offset, and build returns a LayoutBuilder.
 */
package org.syvarel.hybridx;

import android.animation.ValueAnimator;

public interface AnimatorBuilder {

    LayoutBuilder build();

    AnimatorBuilder withStyle(AnimationStyle style);

    AnimatorBuilder reset();

    ValueAnimator createAnimator(int offset);

    AnimatorBuilder addTarget(BaseListener target, int index);

    AnimatorBuilder configure(int index, boolean include);
}
