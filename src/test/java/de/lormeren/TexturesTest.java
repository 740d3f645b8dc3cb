package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Capes and wings paint real pixels; the animated ones change from one moment to the next. */
class TexturesTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) {
        Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "1"});
    }

    private static int[] pixels(NativeImage image) {
        int[] out = new int[image.getWidth() * image.getHeight()];
        for (int i = 0; i < out.length; i++) out[i] = image.getPixel(i % image.getWidth(), i / image.getWidth());
        return out;
    }

    private static void assertPainted(int[] pixels) {
        assertTrue(Arrays.stream(pixels).distinct().count() > 16, "blank or flat texture");
    }

    @Test
    void shaderCapeIsPaintedAndMoves() {
        // What CosmeticTextures.dynamicCape paints for a scene cape, at two moments of its pulse.
        CosmeticPattern cape = CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.CAPE, "nemoo").cape();
        assertTrue(cape.transparent && cape.allowTrim);
        int[] first = new int[40 * 64];
        int[] later = new int[40 * 64];
        ShaderMath.renderRgb(cape.resolveTexture(), cape.primary, cape.accent, 0f, 40, 64, first);
        ShaderMath.renderRgb(cape.resolveTexture(), cape.primary, cape.accent, 2.5f, 40, 64, later);
        assertPainted(first);
        assertFalse(Arrays.equals(first, later));
    }

    @Test
    void patternCapeTextureIsPaintedAndRepaintedOverTime() throws InterruptedException {
        CosmeticPattern cape = CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.CAPE, "fire").cape();
        Identifier id = CosmeticTextures.resolveCape(cape, cape.primary, cape.accent, HemShape.STRAIGHT, "");
        NativeImage image = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(id)).getPixels();
        int[] first = pixels(image);
        assertPainted(first);
        Thread.sleep(250); // animated pattern capes step every 100 ms
        assertEquals(id, CosmeticTextures.resolveCape(cape, cape.primary, cape.accent, HemShape.STRAIGHT, ""));
        assertFalse(Arrays.equals(first, pixels(image)));
    }

    @Test
    void wingTextureIsPaintedAndMoves() {
        // What CosmeticTextures.paintTexture runs for a painted cosmetic.
        CosmeticEntry wing = CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.WINGS, "ember");
        assertTrue(wing.animated());
        PetTexture painting = wing.painting();
        NativeImage first = new NativeImage(painting.getTextureWidth(), painting.getTextureHeight(), true);
        NativeImage later = new NativeImage(painting.getTextureWidth(), painting.getTextureHeight(), true);
        painting.getLoadCallback().onLoaded(wing.color(), wing.color2(), 0f, false, first);
        painting.getLoadCallback().onLoaded(wing.color(), wing.color2(), 40f, false, later);
        assertPainted(pixels(first));
        assertFalse(Arrays.equals(pixels(first), pixels(later)));
    }
}
