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
         * Paints the image with the two colours at the given animation time; a coarse paint may
         * shade fewer samples.
         */
        void onLoaded(int color, int color2, float time, boolean coarse, NativeImage image);

        /** Receives the label text for the next paints; ignored by default. */
        default void setLabel(String label) {
        }
    }
}
