/*
 * Exposes two styleable arrays from R under a nested class, for the views that read those
 * attributes.
 */
package com.mivorio.dev492494.app659723;

/** The styleable attribute sets that the app's own views read. */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class StyleableAttrs {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
