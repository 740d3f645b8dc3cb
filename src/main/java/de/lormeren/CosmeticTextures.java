package de.lormeren;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Builds and caches the recoloured and animated textures of cosmetics, capes
 * and pets.
 */
final class CosmeticTextures {
    /** Upper bound on cached generated textures. */
    private static final int MAX_LOOK_CACHE = 800;

    /** Fallback colour when a pet's colour cannot be measured. */
    private static final int DEFAULT_COLOR = 0xFF8FB4FF;

    /** Slower repaint period, in milliseconds. */
    private static final long FRAME_PERIOD = 100L;

    /** Generated textures by cache key, in access order. */
    private static final Map<String, Identifier> lookCache = new LinkedHashMap<>(64, 0.75f, true);

    /** Dynamic textures created for the look cache, by location. */
    private static final Map<Identifier, DynamicTexture> textureCache = new HashMap<>();

    /** Per animated cape texture, the frame it was last painted for. */
    private static final Map<Identifier, Long> lastFrameTimes = new HashMap<>();

    /** Faster repaint period, in milliseconds. */
    private static final long FRAME_MILLIS = 1000L / 20L;

    /** Entries unused this long are released. */
    private static final long IDLE_EVICT_MILLIS = 20_000L;

    private static long lastSweep;

    /** A name-generated cape's texture and the buffers it is painted into off the render thread. */
    private static final class CapeEntry {
        final Identifier location;
        final PaintTexture texture;
        final ShaderMath.PixelShader painter;
        final int size;
        final int[] pixels;
        final NativeImage image;
        int primary, secondary;
        HemShape blend = HemShape.STRAIGHT;
        /** Extra paint parameter these pixels were painted with. */
        String tint = "";
        /** Animation frame these pixels were painted for. */
        long frame = -1L;
        volatile boolean busy;
        volatile boolean ready;
        volatile boolean failed;
        long lastUsed;

        CapeEntry(Identifier location, PaintTexture texture, ShaderMath.PixelShader painter, int size) {
            this.location = location;
            this.texture = texture;
            this.painter = painter;
            this.size = size;
            // The pixel buffer is row-major, 10*size wide and 16*size tall. For size 8 that is 80
            // x 128 = 10,240 pixels.
            this.pixels = new int[10 * size * 16 * size];
            this.image = new NativeImage(22 * size, 17 * size, true);
        }
    }

    /** One paint at a time on one thread. */
    private static final ExecutorService PAINT_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        // A single daemon thread means paints never run concurrently and the thread does not keep
        // the JVM alive at exit.
        Thread thread = new Thread(runnable, "LormeRen painter");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 2);
        return thread;
    });

    /** A mutable GPU texture, registered once and re-uploaded in place. */
    private static final class PaintTexture extends AbstractTexture {
        PaintTexture(String label, int width, int height) {
            GpuDevice device = RenderSystem.getDevice();
            this.texture = device.createTexture(label, 5, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            this.textureView = device.createTextureView(texture);
            // Upload a zeroed image so the texture starts out cleared.
            try (NativeImage clear = new NativeImage(width, height, true)) {
                device.createCommandEncoder().writeToTexture(texture, clear);
            }
        }
    }

    /**
     * These caches are plain maps used only by the calling thread. The painter thread touches only
     * the entry it was handed.
     */
    private final static Map<String, CapeEntry> capeCache = new HashMap<>();

    /** Repaint period of painted textures outside the card, in milliseconds. */
    private static final long PET_FRAME_MILLIS = 1000L / 15L;

    /** A painted texture, repainted in place with the owner's colours. */
    private static final class PaintEntry {
        final Identifier location;
        final PaintTexture texture;
        final PetTexture.LoadCallback source;
        final NativeImage image;
        /** Colours the pixels were last painted with. */
        int primary, secondary;
        /** Extra paint parameter the pixels were last painted with. */
        String tint = "";
        /** Animation frame the pixels were last painted for. */
        long frame = -1L;
        volatile boolean busy;
        volatile boolean ready;
        volatile boolean failed;
        long lastUsed;

        PaintEntry(Identifier location, PaintTexture texture, PetTexture pet) {
            this.location = location;
            this.texture = texture;
            this.source = pet.getLoadCallback();
            this.image = new NativeImage(pet.getTextureWidth(), pet.getTextureHeight(), true);
        }
    }

    /** Painted textures by cache key. */
    private static final Map<String, PaintEntry> paintCache = new HashMap<>();

    /** Owner key that makes paints share one fixed cache entry for the card. */
    static final Object CARD_KEY = "card";

    /**
     * Colours a pet. A colour of -1 keeps the slot's default, -2 takes the
     * cycling colour.
     */
    static Identifier recolourPet(PetDefinition pet, Object owner, int primary, int secondary) {
        // The two slots sample the colour cycle one third apart.
        int primaryColour = primary == -2 ? RainbowColors.rainbowColor(0.0F) : primary;
        int secondaryColour = secondary == -2 ? RainbowColors.rainbowColor(0.33333334F) : secondary;
        if (pet.painting() != null) {
            PetTexture painting = pet.painting();
            return paintTexture("pet/" + pet.id(), painting, owner,
                    primaryColour == -1 ? painting.color() : primaryColour,
                    secondaryColour == -1 ? painting.color2() : secondaryColour, "");
        }
        boolean tintSecondary = secondaryColour != -1 && hasSecondaryTint(pet);
        // When there is nothing to tint, the unmodified texture is returned and no cache entry is
        // made.
        if (primaryColour == -1 && !tintSecondary) {
            return pet.textureLocation();
        }
        // The key includes the definition's identity hash. A secondary colour that is not applied
        // is stored as -1, so it does not split the cache. If recolouring fails, the pet's own
        // texture is cached under this key.
        return cachedTexture("pet/" + pet.id() + "/" + System.identityHashCode(pet) + "/" + primaryColour + "/"
                + (tintSecondary ? secondaryColour : -1), () -> {
            try (NativeImage skin = readPetImage(pet);
                 NativeImage maskA = readTintImage(pet, 1);
                 NativeImage maskB = readTintImage(pet, 2)) {
                TintInfo[] tints = tintsFor(pet);
                // The returned copy is owned by the DynamicTexture built in cachedTexture. The
                // skin and masks are closed when the block ends.
                NativeImage tinted = new NativeImage(skin.getWidth(), skin.getHeight(), false);
                tinted.copyFrom(skin);
                if (primaryColour != -1) {
                    applyTint(tinted, maskA, tints[0], primaryColour);
                }
                if (tintSecondary) {
                    applyTint(tinted, maskB, tints[1], secondaryColour);
                }
                return tinted;
            } catch (IOException | RuntimeException ex) {
                PetRegistry.LOGGER.warn("Could not recolour pet {}", pet.id(), ex);
                return null;
            }
        }, pet.textureLocation());
    }

    private static Identifier paintTexture(String keyBase, PetTexture pet, Object owner, int primary, int secondary,
            String tint) {
        long now = Util.getMillis();
        boolean cardKeyed = owner == CARD_KEY;
        String cacheKey = keyBase + "@" + (cardKeyed ? "card" : Integer.toHexString(System.identityHashCode(owner)));
        evictStale(now);
        PaintEntry entry = paintCache.get(cacheKey);
        // Animation time is in ticks of 50 ms and wraps every twenty minutes. At now = 1,234,567
        // ms the time is 34,567 / 50 = 691.34.
        final float time = (now % 1_200_000L) / 50F;

        if (entry == null) {
            Identifier location = Identifier.fromNamespaceAndPath("lormeren", "dynamic/painted_" + nextId++);
            entry = new PaintEntry(location, new PaintTexture("LormeRen " + cacheKey, pet.getTextureWidth(),
                    pet.getTextureHeight()), pet);
            try {
                entry.source.setLabel(tint);
                // First paint is synchronous.
                entry.source.onLoaded(primary, secondary, time, true, entry.image);
                entry.ready = true;
            } catch (RuntimeException ex) {
                entry.failed = true;
                PetRegistry.LOGGER.warn("Could not paint {}", keyBase, ex);
            }
            // The texture is registered even if the first paint failed. In that case it keeps the
            // cleared image uploaded when it was created.
            Minecraft.getInstance().getTextureManager().register(location, entry.texture);
            paintCache.put(cacheKey, entry);
        }
        entry.lastUsed = now;
        // The painter thread sets ready only after it has finished writing the image, and no new
        // paint starts while ready is set, so the image is never written during this upload.
        // Clearing ready afterwards frees the image for the next paint.
        if (entry.ready) {
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(entry.texture.getTexture(),
                    entry.image, 0, 0, 0, 0);
            entry.ready = false;
        }

        // The card repaints every 100 ms, other owners every 66 ms.
        long frame = pet.isAnimated() ? now / (cardKeyed ? FRAME_PERIOD : PET_FRAME_MILLIS) : 0L;
        // A repaint starts only when the frame, a colour or the tint has changed, and only after
        // any earlier paint has finished and been uploaded. A new entry's frame is -1, so the
        // first call also queues a second paint right after the synchronous one. A failed entry is
        // not painted again until it is evicted.
        if (!entry.busy && !entry.ready && !entry.failed && (entry.frame != frame || entry.primary != primary
                || entry.secondary != secondary || !entry.tint.equals(tint))) {
            entry.frame = frame;
            entry.primary = primary;
            entry.secondary = secondary;
            entry.tint = tint;
            entry.busy = true;
            final PaintEntry captured = entry;
            // At most one task per entry is queued, because busy stays set until the task ends.
            // The task writes only to this entry's image and flags.
            PAINT_EXECUTOR.execute(() -> {
                try {
                    captured.source.setLabel(tint);
                    captured.source.onLoaded(primary, secondary, time, false, captured.image);
                    captured.ready = true;
                } catch (RuntimeException ex) {
                    captured.failed = true;
                    PetRegistry.LOGGER.warn("Could not paint {}", keyBase, ex);
                } finally {
                    captured.busy = false;
                }
            });
        }
        return entry.location;
    }

    /**
     * At most every five seconds, releases the cape and painted textures that
     * have gone unused for twenty seconds and are not being painted.
     */
    private static void evictStale(long now) {
        // lastSweep starts at zero, so the first call always sweeps.
        if (now - lastSweep < 5_000L) {
            return;
        }
        lastSweep = now;
        for (Iterator<CapeEntry> it = capeCache.values().iterator(); it.hasNext(); ) {
            CapeEntry entry = it.next();
            // Entries still being painted are kept, because the painter thread is writing into
            // their image and closing it would free native memory that is still in use.
            if (now - entry.lastUsed > IDLE_EVICT_MILLIS && !entry.busy) {
                it.remove();
                // An evicted entry is rebuilt from scratch, under a new location, the next time it
                // is used.
                Minecraft.getInstance().getTextureManager().release(entry.location);
                entry.image.close();
            }
        }
        for (Iterator<PaintEntry> it = paintCache.values().iterator(); it.hasNext(); ) {
            PaintEntry entry = it.next();
            if (now - entry.lastUsed > IDLE_EVICT_MILLIS && !entry.busy) {
                it.remove();
                Minecraft.getInstance().getTextureManager().release(entry.location);
                entry.image.close();
            }
        }
    }

    /** A name-generated cape, painted in place on its own texture. */
    private static Identifier dynamicCape(CosmeticPattern pattern, boolean colour, int primary, int secondary,
            HemShape blend, String tint) {
        long now = Util.getMillis();
        // Cape entries are keyed by name and size only. The two colour-flag variants share one
        // texture whenever their margins match, and colour, blend and tint changes repaint it in
        // place.
        int size = pattern.margin(colour);
        String key = pattern.lowerName() + "@" + size;
        evictStale(now);
        CapeEntry entry = capeCache.get(key);
        // Animation time in ticks, wrapped every twenty minutes.
        final float time = (now % 1_200_000L) / 50F;

        if (entry == null) {
            Identifier location = Identifier.fromNamespaceAndPath("lormeren", "dynamic/cape_" + nextId++);
            entry = new CapeEntry(location, new PaintTexture("LormeRen cape " + key, 64 * size, 32 * size),
                    pattern.resolveTexture(), size);
            // The first paint runs synchronously at reduced resolution.
            int samples = Math.max(1, size / 4);
            int[] low = new int[10 * samples * 16 * samples];
            // This first paint uses its own painter rather than the entry's. An exception here
            // releases the new texture and image and reaches the caller, and nothing is cached or
            // registered.
            try {
                ShaderMath.PixelShader painter = pattern.resolveTexture();
                painter.label = tint;
                ShaderMath.renderRgb(painter, primary, secondary, time, 10 * samples, 16 * samples, low);
                // Nearest-neighbour scale up to the full resolution.
                for (int py = 0; py < 16 * size; py++) {
                    for (int px = 0; px < 10 * size; px++) {
                        entry.pixels[py * 10 * size + px] =
                                low[py * samples / size * 10 * samples + px * samples / size];
                    }
                }
                CosmeticPattern.paintSideBorders(entry.image, size, entry.pixels, blend);
            } catch (RuntimeException ex) {
                entry.texture.close();
                entry.image.close();
                throw ex;
            }
            // Marking the entry ready lets the upload below show the low-resolution image at once.
            // Because frame is still -1, the same call then queues a full-resolution repaint.
            entry.ready = true;
            Minecraft.getInstance().getTextureManager().register(location, entry.texture);
            capeCache.put(key, entry);
        }
        entry.lastUsed = now;

        if (entry.ready) {
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(entry.texture.getTexture(),
                    entry.image, 0, 0, 0, 0);
            entry.ready = false;
        }
        // Only allowTrim patterns animate: with colour set the frame advances every 50 ms,
        // otherwise every 100 ms. Other patterns stay on frame 0.
        long frame = pattern.allowTrim ? now / (colour ? FRAME_MILLIS : FRAME_PERIOD) : 0L;
        if (!entry.busy && !entry.ready && !entry.failed && (entry.frame != frame || entry.primary != primary
                || entry.secondary != secondary || entry.blend != blend || !entry.tint.equals(tint))) {
            entry.frame = frame;
            entry.primary = primary;
            entry.secondary = secondary;
            entry.blend = blend;
            entry.tint = tint;
            entry.busy = true;
            final CapeEntry captured = entry;
            PAINT_EXECUTOR.execute(() -> {
                try {
                    captured.painter.label = tint;
                    ShaderMath.renderRgb(captured.painter, primary, secondary, time,
                            10 * captured.size, 16 * captured.size, captured.pixels);
                    CosmeticPattern.paintSideBorders(captured.image, captured.size, captured.pixels, blend);
                    captured.ready = true;
                } catch (RuntimeException ex) {
                    captured.failed = true;
                    PetRegistry.LOGGER.warn("Could not paint cape {}", pattern.lowerName(), ex);
                } finally {
                    captured.busy = false;
                }
            });
        }
        return entry.location;
    }

    static Identifier colourCosmetic(CosmeticEntry entry, Object owner, int primary, int secondary) {
        return colourCosmeticTinted(entry, owner, primary, secondary, "");
    }

    /**
     * Colours a single-frame cosmetic. {@code tint} is passed on to painted
     * textures only.
     */
    static Identifier colourCosmeticTinted(CosmeticEntry entry, Object owner, int primary, int secondary, String tint) {
        if (entry.painting() != null) {
            return paintTexture(entry.path(), entry.painting(), owner, primary, secondary, tint);
        }
        Identifier source = entry.texture();
        // The key omits owner and tint, so unpainted cosmetics share one texture per colour pair.
        return cachedTexture(entry.path() + "/" + primary + "/" + secondary, () -> {
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(source);
                 NativeImage image = NativeImage.read(in)) {
                NativeImage colour = new NativeImage(image.getWidth(), image.getHeight(), false);
                return colourise(image, colour, primary, secondary);
            } catch (IOException | RuntimeException ex) {
                PetRegistry.LOGGER.warn("Could not colour cosmetic {}", entry.path(), ex);
            }
            return null;
        }, source);
    }

    static Identifier resolveCape(CosmeticPattern pattern, int primary, int secondary, HemShape blend, String tint) {
        return pattern.transparent ? dynamicCape(pattern, true, primary, secondary, blend, tint)
                : renderCape(pattern, primary, secondary, blend);
    }

    static Identifier resolveCapeMirrored(CosmeticPattern pattern, int primary, int secondary, HemShape blend,
            String tint) {
        return pattern.transparent ? dynamicCape(pattern, false, primary, secondary, blend, tint)
                : renderCape(pattern, primary, secondary, blend);
    }

    /**
     * Renders a pattern cape, repainting animated ones in place when their
     * frame changes.
     */
    private static Identifier renderCape(CosmeticPattern pattern, int primary, int secondary, HemShape blend) {
        // Frames count 100 ms steps and wrap after 3000 of them, which is every five minutes. Time
        // is two ticks per frame, so it runs from 0 to 5,998.
        long frame = pattern.allowTrim ? Util.getMillis() / 100L % 3000L : 0L;
        final float time = (frame * 100L) / 50F;
        // The cache key has no frame, so the image is built once and later frames are painted into
        // the same DynamicTexture.
        Identifier location = cachedTexture("cape/" + pattern.lowerName() + "/" + primary + "/" + secondary + "/"
                + blend.getSerializedName(), () -> pattern.createImage(primary, secondary, time, blend), null);
        if (pattern.allowTrim && location != null) {
            // The first call for a location only records its frame, because the image was just
            // built for it. Repaints also need the texture to be in textureCache, which holds only
            // textures made by cachedTexture.
            Long previous = lastFrameTimes.put(location, frame);
            DynamicTexture texture = textureCache.get(location);
            if (texture != null && previous != null && previous != frame) {
                pattern.paintTexture(texture.getPixels(), primary, secondary, time, blend);
                texture.upload();
            }
        }
        return location;
    }

    /**
     * A null image caches the fallback under the key, so the factory does not run again. A null
     * fallback stores null, which get() cannot tell apart from a miss, so the factory then runs on
     * every call.
     */
    private static Identifier cachedTexture(String key, Supplier<NativeImage> factory, Identifier fallback) {
        Identifier cached = lookCache.get(key);
        if (cached != null) {
            return cached;
        }
        NativeImage image = factory.get();
        Identifier location;
        if (image != null) {
            location = Identifier.fromNamespaceAndPath("lormeren", "dynamic/look_" + nextId++);
            DynamicTexture texture = new DynamicTexture(() -> "LormeRen " + key, image);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            textureCache.put(location, texture);
        } else {
            location = fallback;
        }
        lookCache.put(key, location);

        // Drop the least recently used entries beyond the cap.
        for (Iterator<Map.Entry<String, Identifier>> it = lookCache.entrySet().iterator(); lookCache.size() > MAX_LOOK_CACHE
                && it.hasNext(); ) {
            Identifier evicted = it.next().getValue();
            it.remove();
            // Only textures created here are released. A fallback location is dropped from the map
            // but stays registered.
            if (evicted != null && textureCache.remove(evicted) != null) {
                lastFrameTimes.remove(evicted);
                Minecraft.getInstance().getTextureManager().release(evicted);
            }
        }
        return location;
    }

    /** A pet's primary tint colour as RGB. */
    static int primaryColor(PetDefinition pet) {
        return tintsFor(pet)[0].color() & 0x00FFFFFF;
    }

    /** Whether a pet has a second tint region. */
    static boolean hasSecondaryTint(PetDefinition pet) {
        return tintsFor(pet)[1] != null;
    }

    static int secondaryColor(PetDefinition pet) {
        return tintsFor(pet)[1].color() & 0x00FFFFFF;
    }

    /** The pet's primary tint colour, brightness-normalized. */
    static int primaryBrightColor(PetDefinition pet) {
        return normalizeBrightness(tintsFor(pet)[0].color());
    }

    /**
     * Scales a colour so its brightest channel reaches a fixed level and lifts
     * it towards white; near-black colours give a fixed light grey.
     */
    static int normalizeBrightness(int rgb) {
        int max = Math.max(ARGB.red(rgb), Math.max(ARGB.green(rgb), ARGB.blue(rgb)));
        if (max < 24) {
            return 0xFFB9C0CF;
        }
        // For 0x406080 the scale is 235/128, giving channels 117.5, 176.25 and 235, which
        // scaleChannel turns into 0xFF91C0EF.
        float scale = 235F / max;
        return ARGB.color(255, scaleChannel(ARGB.red(rgb) * scale), scaleChannel(ARGB.green(rgb) * scale),
                scaleChannel(ARGB.blue(rgb) * scale));
    }

    private static int scaleChannel(float value) {
        // This maps 0 to 51 and 255 to 255, lifting every channel towards white.
        return Mth.clamp(Math.round(value * 0.8F + 51F), 0, 255);
    }

    /** A pet's tint colours, measured once per definition. */
    private static final Map<PetDefinition, TintInfo[]> tintCache = new IdentityHashMap<>();

    /** Hue distance within which pixels are retinted when a pet has no tint mask. */
    private static final float TINT_BAND = 0.16F;

    /** One tint region's reference colour in HSV, with its RGB colour. */
    private record TintInfo(float hue, float saturation, float value, int color) {
    }

    private static TintInfo[] tintsFor(PetDefinition pet) {
        // Tints are cached by object identity and never cleared, so a new definition object with
        // the same id is measured again.
        return tintCache.computeIfAbsent(pet, CosmeticTextures::computeTints);
    }

    private static TintInfo[] computeTints(PetDefinition pet) {
        if (pet.painting() != null) {
            return new TintInfo[]{tintFrom(0xFF000000 | pet.painting().color()),
                    tintFrom(0xFF000000 | pet.painting().color2())};
        }
        try (NativeImage skin = readPetImage(pet);
             NativeImage maskA = readTintImage(pet, 1);
             NativeImage maskB = readTintImage(pet, 2)) {
            // A missing or differently sized first mask falls back to the saturation-weighted mean
            // of the whole sheet. For the second slot it means the pet has no secondary tint.
            TintInfo a = sameSize(maskA, skin) ? averageTint(skin, maskA) : null;
            if (a == null) {
                a = tintFrom(weightedAverage(skin));
            }
            return new TintInfo[]{a, sameSize(maskB, skin) ? averageTint(skin, maskB) : null};
        } catch (IOException | RuntimeException ex) {
            PetRegistry.LOGGER.debug("No colour for pet {}", pet.id(), ex);
            // This result is cached too, so an unreadable pet keeps the fallback tint and no
            // secondary tint for as long as the same definition object is used.
            return new TintInfo[]{tintFrom(DEFAULT_COLOR), null};
        }
    }

    private static TintInfo tintFrom(int rgb) {
        float[] hsv = rgbToHsv(rgb);
        return new TintInfo(hsv[0], hsv[1], hsv[2], rgb);
    }

    /**
     * Mean colour of the opaque base pixels under an opaque mask; its value is
     * raised to at least the brightness level of the brightest 5% of them.
     * Returns null if the mask keeps no pixel.
     */
    private static TintInfo averageTint(NativeImage base, NativeImage mask) {
        long r = 0;
        long g = 0;
        long b = 0;
        int kept = 0;
        int[] histogram = new int[256];
        for (int y = 0; y < base.getHeight(); y++) {
            for (int x = 0; x < base.getWidth(); x++) {
                int argb = base.getPixel(x, y);
                // A pixel counts only where both the base and the mask are at least half opaque.
                if (ARGB.alpha(argb) < 128 || ARGB.alpha(mask.getPixel(x, y)) < 128) {
                    continue;
                }
                r += ARGB.red(argb);
                g += ARGB.green(argb);
                b += ARGB.blue(argb);
                histogram[Math.max(ARGB.red(argb), Math.max(ARGB.green(argb), ARGB.blue(argb)))]++;
                kept++;
            }
        }
        if (kept == 0) {
            return null;
        }
        int rgb = ARGB.color(255, (int) (r / kept), (int) (g / kept), (int) (b / kept));
        int level = 255;
        // With 400 kept pixels the top band must reach 20 pixels. With fewer than 20 kept pixels
        // the threshold is zero, so level stays 255 and the value becomes 1.
        for (int seen = 0; level > 1 && seen + histogram[level] < kept / 20; seen += histogram[level--]) {
            // Walking the top band down until it makes up 5% of the region.
        }
        float[] hsv = rgbToHsv(rgb);
        return new TintInfo(hsv[0], hsv[1], Math.max(hsv[2], level / 255F), rgb);
    }

    private static boolean sameSize(NativeImage a, NativeImage b) {
        return a != null && a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
    }

    /**
     * Saturation-weighted mean of a sheet's opaque pixels. Coloured pixels
     * steer the mean; grey pixels barely pull on it.
     */
    private static int weightedAverage(NativeImage image) {
        double r = 0;
        double g = 0;
        double b = 0;
        double weight = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getPixel(x, y);
                if (ARGB.alpha(argb) < 128) {
                    continue;
                }
                int max = Math.max(ARGB.red(argb), Math.max(ARGB.green(argb), ARGB.blue(argb)));
                // The weight is 0.02 plus chroma times brightness. A grey pixel weighs 0.02 and
                // pure red (255, 0, 0) weighs 1.02, about fifty times more.
                double w = 0.02 + (max - Math.min(ARGB.red(argb), Math.min(ARGB.green(argb), ARGB.blue(argb))))
                        / 255D * max / 255D;
                r += ARGB.red(argb) * w;
                g += ARGB.green(argb) * w;
                b += ARGB.blue(argb) * w;
                weight += w;
            }
        }
        return weight > 0 ? ARGB.color(255, (int) (r / weight), (int) (g / weight), (int) (b / weight))
                : DEFAULT_COLOR;
    }

    /** A pet's base texture, from its own PNG data or from the resource manager. */
    static NativeImage readPetImage(PetDefinition pet) throws IOException {
        if (pet.texturePng() != null) {
            return NativeImage.read(pet.texturePng());
        }
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(pet.textureLocation())) {
            return NativeImage.read(in);
        }
    }

    /**
     * A tint slot's colour mask, or null if there is none. Pets with their own
     * PNG data have no masks.
     */
    private static NativeImage readTintImage(PetDefinition pet, int slot) throws IOException {
        if (pet.texturePng() != null) {
            return null;
        }
        Identifier tint = Identifier.fromNamespaceAndPath("lormeren",
                "textures/entity/pet/" + pet.id() + (slot == 1 ? "_tint.png" : "_tint2.png"));
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(tint);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().open()) {
            return NativeImage.read(in);
        }
    }

    /**
     * Repaints a pet's tint region towards {@code colour}: hue is shifted,
     * saturation and value are scaled relative to the region's reference.
     * With a mask the mask alpha weights each pixel; without one the weight
     * comes from hue proximity and saturation.
     */
    private static void applyTint(NativeImage image, NativeImage mask, TintInfo region, int colour) {
        float[] target = rgbToHsv(colour);
        float hueDelta = target[0] - region.hue();
        // The 0.05 floors keep both gains finite for grey or black regions. For example, a region
        // at saturation 0.5 tinted towards 0.8 scales each pixel's saturation by 1.6.
        float satGain = target[1] / Math.max(region.saturation(), 0.05F);
        float valGain = target[2] / Math.max(region.value(), 0.05F);
        boolean keyed = sameSize(mask, image);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getPixel(x, y);
                float[] hsv = rgbToHsv(argb);
                float w;
                if (keyed) {
                    int a = ARGB.alpha(mask.getPixel(x, y));
                    w = a / 255F;
                } else {
                    float hueDist = Math.abs(hsv[0] - region.hue());
                    // Hue is circular, so 0.95 and 0.02 are 0.07 apart.
                    hueDist = Math.min(hueDist, 1F - hueDist);
                    // Without a mask, a pixel is fully retinted when its saturation is at least
                    // 0.28 and its hue is within 0.09 of the region's. The weight fades to zero at
                    // saturation 0.08 and at a hue distance of 0.16.
                    w = Mth.clamp((hsv[1] - 0.08F) / 0.20F, 0, 1)
                            * Mth.clamp((TINT_BAND - hueDist) / 0.07F, 0, 1);
                }
                if (w <= 0F) {
                    continue;
                }
                // Nearly grey regions take the target saturation outright.
                float sat = region.saturation() < 0.08F ? target[1]
                        : Mth.clamp(hsv[1] * satGain, 0, 1);
                // After the shift the hue may leave [0,1); hsvToRgbInt wraps it back.
                int tinted = hsvToRgbInt(hsv[0] + hueDelta, sat,
                        Mth.clamp(hsv[2] * valGain, 0, 1));
                // The original alpha is kept; only the colour is blended by w.
                image.setPixel(x, y,
                        ARGB.color(ARGB.alpha(argb), ARGB.srgbLerp(w, argb, tinted)));
            }
        }
    }

    /**
     * Colours an image: each pixel keeps its lowest channel as a grey base,
     * and its red and green excess above that base take the primary and
     * secondary colour. The alpha channel passes through.
     */
    private static NativeImage colourise(NativeImage source, NativeImage target, int primary, int secondary) {
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int argb = source.getPixel(x, y);
                int brightness = Math.min(ARGB.red(argb), Math.min(ARGB.green(argb), ARGB.blue(argb)));
                // For pixel (200, 120, 80) with a pure red primary and a pure blue secondary, the
                // base is 80, t = 120/255 and u = 40/255. The result is (200, 80, 120). Blue
                // excess is ignored, and each channel is capped at 255.
                float t = (ARGB.red(argb) - brightness) / 255F;
                float u = (ARGB.green(argb) - brightness) / 255F;
                int red = Math.min(255,
                        Math.round(brightness + t * ARGB.red(primary) + u * ARGB.red(secondary)));
                int green = Math.min(255,
                        Math.round(brightness + t * ARGB.green(primary) + u * ARGB.green(secondary)));
                int blue = Math.min(255,
                        Math.round(brightness + t * ARGB.blue(primary) + u * ARGB.blue(secondary)));
                target.setPixel(x, y, ARGB.color(ARGB.alpha(argb), red, green, blue));
            }
        }
        return target;
    }

    /**
     * One counter numbers the cape, painted and look locations, so each new texture gets its own
     * path.
     */
    private static int nextId;

    /** ARGB to HSV: hue in [0,1), saturation and value in [0,1]. */
    static float[] rgbToHsv(int rgb) {
        float r = ARGB.red(rgb) / 255F;
        float g = ARGB.green(rgb) / 255F;
        float b = ARGB.blue(rgb) / 255F;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float hue = 0;
        if (delta > 1.0E-5F) {
            if (max == r) {
                hue = ((g - b) / delta + 6) % 6;
            } else if (max == g) {
                hue = (b - r) / delta + 2;
            } else {
                hue = (r - g) / delta + 4;
            }
        }
        // Greys get hue 0 and saturation 0; black also gets value 0.
        return new float[]{hue / 6F, max <= 0 ? 0 : delta / max, max};
    }

    /**
     * HSV to RGB via Minecraft's hsvToRgb, with the hue wrapped into [0,1)
     * first. The result carries no alpha.
     */
    static int hsvToRgbInt(float hue, float saturation, float value) {
        // For example, a hue of 1.2 becomes 0.2 and -0.1 becomes 0.9.
        return Mth.hsvToRgb(hue - Mth.floor(hue), saturation, value) & 0x00FFFFFF;
    }

}
