/*
 * Checks the mod's cosmetic textures after a one-tick launcher run: capes and wings must show more
 * than sixteen distinct pixel values, animated ones must change when painted again later, and a
 * reused baking shader must render what a fresh one renders. Pixels are read from the mod's
 * private caches by reflection, picking the entry whose texture is the object registered under the
 * returned id.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.AbstractTexture;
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

    /**
     * Flattens the image row by row: index i maps to x = i % width and y = i / width, so with
     * width 4 index 6 is (2, 1).
     */
    private static int[] pixels(NativeImage image) {
        int[] out = new int[image.getWidth() * image.getHeight()];
        for (int i = 0; i < out.length; i++) out[i] = image.getPixel(i % image.getWidth(), i / image.getWidth());
        return out;
    }

    /**
     * Runs the mod's paint call, waits (at most ten seconds) until its painter thread has finished the repaint
     * the call queued, and reads back the image the mod uploads to the texture registered under the returned
     * id (the GPU stand-in keeps no pixels).
     */
    private static int[] paintAndRead(Supplier<Identifier> paint) throws Exception {
        Identifier id = paint.get();
        AbstractTexture registered = Minecraft.getInstance().getTextureManager().getTexture(id);
        // Searches both private caches; the first entry whose texture field is the registered
        // object, compared by identity, is read.
        for (String cache : List.of("capeCache", "paintCache")) {
            Field field = CosmeticTextures.class.getDeclaredField(cache);
            field.setAccessible(true);
            for (Object entry : ((Map<?, ?>) field.get(null)).values()) {
                if (read(entry, "texture") != registered) continue;
                // Polls busy every 10 ms up to 1000 times; if it is still set after that, the
                // image is read anyway.
                for (int i = 0; i < 1000 && (boolean) read(entry, "busy"); i++) Thread.sleep(10);
                return pixels((NativeImage) read(entry, "image"));
            }
        }
        // Reached only when neither cache holds an entry for this texture.
        throw new AssertionError("no painted image behind " + id);
    }

    private static Object read(Object entry, String name) throws ReflectiveOperationException {
        Field field = entry.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(entry);
    }

    private static void assertPainted(int[] pixels) {
        // A blank or one-colour image has a single distinct value, so needing more than 16 rejects
        // flat and nearly flat output.
        assertTrue(Arrays.stream(pixels).distinct().count() > 16, "blank or flat texture");
    }

    /** Paints, then paints again until the next frame's picture is read back (at most five seconds). */
    private static void assertPaintedAndMoves(Supplier<Identifier> paint) throws Exception {
        int[] first = paintAndRead(paint);
        assertPainted(first);
        int[] later = first;
        // Repaints every 50 ms up to 100 times and stops at the first picture that differs; if
        // none differs, the assertion below fails.
        for (int i = 0; i < 100 && Arrays.equals(first, later); i++) {
            Thread.sleep(50);
            later = paintAndRead(paint);
        }
        assertFalse(Arrays.equals(first, later));
    }

    @Test
    void shaderCapeIsPaintedAndMoves() throws Exception {
        CosmeticPattern cape = CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.CAPE, "nemoo").cape();
        assertTrue(cape.transparent && cape.allowTrim);
        assertPaintedAndMoves(() -> CosmeticTextures.resolveCape(cape, cape.primary, cape.accent, HemShape.STRAIGHT, ""));
    }

    @Test
    void patternCapeTextureIsPaintedAndRepaintedOverTime() throws InterruptedException {
        CosmeticPattern cape = CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.CAPE, "fire").cape();
        Identifier id = CosmeticTextures.resolveCape(cape, cape.primary, cape.accent, HemShape.STRAIGHT, "");
        // The image is taken once and read again after the sleep, so the test needs the texture's
        // image to be repainted in place.
        NativeImage image = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(id)).getPixels();
        int[] first = pixels(image);
        assertPainted(first);
        Thread.sleep(250); // animated pattern capes step every 100 ms
        // Resolving again with the same arguments must give the same id, so the picture read below
        // is that same texture's.
        assertEquals(id, CosmeticTextures.resolveCape(cape, cape.primary, cape.accent, HemShape.STRAIGHT, ""));
        assertFalse(Arrays.equals(first, pixels(image)));
    }

    /**
     * Renders with the time fixed at 5f into a width*height array, so two renders at one size and
     * one pair of colours can be compared pixel by pixel.
     */
    private static int[] render(ShaderMath.PixelShader shader, int primary, int secondary, int width, int height) {
        int[] out = new int[width * height];
        ShaderMath.renderRgb(shader, primary, secondary, 5f, width, height, out);
        return out;
    }

    /** A baking shader used again at the transposed size, or with other colours, paints what a fresh one paints. */
    @Test
    void bakedShadersFollowSizeAndColourChanges() {
        // pixie comes from BackgroundPatterns, the others from CosmeticShaders; the reused shader
        // first renders at 12x20, then is compared at the transposed 20x12, then with other
        // colours.
        for (String name : List.of("nebula", "sakura", "pixie")) {
            Supplier<ShaderMath.PixelShader> fresh = () -> name.equals("pixie") ? BackgroundPatterns.byName(name) : CosmeticShaders.create(name);
            ShaderMath.PixelShader reused = fresh.get();
            render(reused, 0x3366CC, 0xCC3366, 12, 20);
            assertArrayEquals(render(fresh.get(), 0x3366CC, 0xCC3366, 20, 12), render(reused, 0x3366CC, 0xCC3366, 20, 12), name);
            assertArrayEquals(render(fresh.get(), 0x22AA44, 0xFFCC00, 20, 12), render(reused, 0x22AA44, 0xFFCC00, 20, 12), name);
        }
    }

    @Test
    void wingTextureIsPaintedAndMoves() throws Exception {
        CosmeticEntry wing = CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.WINGS, "ember");
        assertTrue(wing.animated());
        Object owner = new Object();
        assertPaintedAndMoves(() -> CosmeticTextures.colourCosmetic(wing, owner, wing.color(), wing.color2()));
    }
}
