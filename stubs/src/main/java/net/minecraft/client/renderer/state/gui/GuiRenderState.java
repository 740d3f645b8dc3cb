package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Stand-in for the host game's GuiRenderState, written from the mod's calls; not the real class. Keeps what it is given. */
public class GuiRenderState {
    public final List<BlitRenderState> blits = new ArrayList<>();
    public final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addBlitToCurrentLayer(BlitRenderState blit) {
        blits.add(blit);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
    }
}
