package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Stand-in for the host game's PictureInPictureRenderer, written from the mod's calls; not the real class.
 * The host calls {@link #prepare} for each submitted state of {@link #getRenderStateClass()}.
 */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    public abstract Class<T> getRenderStateClass();

    public abstract void prepare(T state, GuiRenderState guiState, FeatureRenderDispatcher dispatcher, int guiScale);

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    protected abstract float getTranslateY(int height, int guiScale);

    protected abstract String getTextureLabel();

    @Override
    public void close() {
    }
}
