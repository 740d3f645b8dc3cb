package de.lormeren;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * A pet's texture source together with the callback that receives the loaded image.
 */
interface PetTexture {

    int getTextureWidth();

    int getTextureHeight();

    boolean isAnimated();

    int color();

    int color2();

    default boolean hasOverlay() {
        return false;
    }

    LoadCallback getLoadCallback();

    /** Receives the loaded texture data. */
    interface LoadCallback {

        /**
         * This is called once the image is loaded. Failures go to onError, which does nothing
         * unless overridden.
         */
        void onLoaded(int width, int height, float aspect, boolean animated, NativeImage image);

        /** Receives an error message; ignored by default. */
        default void onError(String message) {
        }
    }
}
