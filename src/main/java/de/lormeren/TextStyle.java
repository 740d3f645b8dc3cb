package de.lormeren;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Name-text styles: two colors, a mode, optional prefix/suffix glyphs, bold and animated flags and a
 * rarity. The color of each glyph is computed per style from its position and the time.
 */
enum TextStyle {
    // ── Basic ───────────────────────────────────────────────────
    PLAIN(0xFFFFFF, 0xFFFFFF, 1, "", "", false, false, CosmeticRarity.COMMON),
    BOLD(0xFFD54F, 0xFFD54F, 1, "", "", true, false, CosmeticRarity.COMMON),
    ITALIC(0x9FE8FF, 0x9FE8FF, 1, "", "", false, false, CosmeticRarity.COMMON),
    UNDERLINE(0xFFFFFF, 0xFFFFFF, 1, "", "", false, false, CosmeticRarity.COMMON),
    SPLIT(0xFF4D6D, 0x4DA3FF, 2, "", "", false, false, CosmeticRarity.COMMON),

    // ── Rare ────────────────────────────────────────────────────
    FADE(0x29E5FF, 0x7C4DFF, 2, "", "", false, false, CosmeticRarity.RARE),
    PULSE(0xFF4D6D, 0xFF4D6D, 1, "", "", false, true, CosmeticRarity.RARE),
    RAIDER(0xFF3B3B, 0xFF3B3B, 1, "⚔ ", " ⚔", true, true, CosmeticRarity.RARE),
    HEART(0xFF6FB5, 0xFF6FB5, 1, "♥ ", " ♥", false, true, CosmeticRarity.RARE),
    SKULL(0xD8DEE9, 0xD8DEE9, 1, "☠ ", " ☠", false, false, CosmeticRarity.RARE),
    CANDY(0xFF4A3D, 0xFFFFFF, 2, "", "", true, false, CosmeticRarity.RARE),
    OCEAN(0x3498DB, 0xBFE9FF, 2, "", "", false, true, CosmeticRarity.RARE),
    COTTON(0xFF9BD2, 0x9FE8FF, 2, "", "", false, false, CosmeticRarity.RARE),
    SUNSET(0xFFB02E, 0x8E24AA, 2, "", "", false, false, CosmeticRarity.RARE),
    CAMO(0x8FB04A, 0x4E6B2A, 2, "", "", true, false, CosmeticRarity.RARE),
    // ── Epic ────────────────────────────────────────────────────
    WAVE(0xFF6FB5, 0xFFD54F, 2, "", "", false, true, CosmeticRarity.EPIC),
    STAR(0xFFD54F, 0xFFFFFF, 2, "★ ", " ★", false, true, CosmeticRarity.EPIC),
    BOLT(0xFFE94D, 0xFFFFFF, 2, "⚡ ", " ⚡", true, true, CosmeticRarity.EPIC),
    ICE(0x9FE8FF, 0xFFFFFF, 2, "❄ ", " ❄", false, true, CosmeticRarity.EPIC),
    TOXIC(0x7CFF3A, 0x1E7A12, 2, "☣ ", " ☣", false, true, CosmeticRarity.EPIC),
    SAKURA(0xFFB7D5, 0xFFFFFF, 2, "❀ ", " ❀", false, true, CosmeticRarity.EPIC),
    VOID(0x9B59FF, 0x1B0F33, 2, "☾ ", "", false, true, CosmeticRarity.EPIC),
    MATRIX(0x39FF7A, 0xFFFFFF, 2, "", "", false, true, CosmeticRarity.EPIC),
    LAVA(0xB3121E, 0xFF7A1A, 2, "", "", true, true, CosmeticRarity.EPIC),
    NEON(0x29E5FF, 0xFFFFFF, 2, "", "", true, true, CosmeticRarity.EPIC),
    EMBER(0x7A1E0C, 0xFF8A1E, 2, "", "", false, true, CosmeticRarity.EPIC),
    THUNDER(0x7FA8FF, 0xFFFFFF, 2, "⚡ ", "", true, true, CosmeticRarity.EPIC),
    CHROME(0xB8C4D0, 0xFFFFFF, 2, "", "", true, true, CosmeticRarity.EPIC),
    BLOOD(0xE0202C, 0x5A0A12, 2, "", "", true, true, CosmeticRarity.EPIC),
    PHANTOM(0xE8F0FF, 0xE8F0FF, 1, "", "", false, true, CosmeticRarity.EPIC),
    // ── Legendary ───────────────────────────────────────────────
    FIRE(0xFF3B1F, 0xFFD54F, 2, "", "", true, true, CosmeticRarity.LEGENDARY),
    ROYAL(0xB06CFF, 0xFFD54F, 2, "♛ ", "", true, false, CosmeticRarity.LEGENDARY),
    GOLD(0xF4C542, 0xFFF8D0, 2, "", "", true, true, CosmeticRarity.LEGENDARY),
    GLITCH(0x39FF7A, 0xFF2BD6, 2, "", "", false, true, CosmeticRarity.LEGENDARY),
    GALAXY(0x7C4DFF, 0x29E5FF, 0, "✦ ", " ✦", false, true, CosmeticRarity.LEGENDARY),
    RAINBOW(0xFF5A5A, 0x5A8CFF, 0, "", "", true, true, CosmeticRarity.LEGENDARY),
    AURORA(0x4DFFB5, 0x9B59FF, 2, "", "", false, true, CosmeticRarity.LEGENDARY),
    HOLO(0xD8C8FF, 0xC8F4FF, 0, "", "", false, true, CosmeticRarity.LEGENDARY),
    PRISM(0xFFFFFF, 0xFFFFFF, 1, "✦ ", " ✦", true, true, CosmeticRarity.LEGENDARY),
    DISCO(0xFF5AD0, 0x5AE0FF, 0, "", "", true, true, CosmeticRarity.LEGENDARY),
    // ── Mythic ──────────────────────────────────────────────────
    NEMOO(0xF8611A, 0xFFFFFF, 2, "", "", true, true, CosmeticRarity.MYTHIC);

    /**
     * Colors are 0xRRGGBB with no alpha; colorAt itself works from the c0 and c1 passed to
     * toComponent, not from these fields.
     */
    final int primaryColor;
    final int secondaryColor;
    final int mode;
    /**
     * An empty string means no affix; the set affixes include their separating space next to the
     * symbol.
     */
    private final String prefix;
    private final String suffix;
    final boolean bold;
    final boolean animated;
    final CosmeticRarity rarity;

    TextStyle(
        int primaryColor,
        int secondaryColor,
        int mode,
        String prefix,
        String suffix,
        boolean bold,
        boolean animated,
        CosmeticRarity rarity
    ) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.mode = mode;
        this.prefix = prefix;
        this.suffix = suffix;
        this.bold = bold;
        this.animated = animated;
        this.rarity = rarity;
    }

    /**
     * Lowercase constant name; for example, NEMOO gives nemoo.
     */
    String keyName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Both inputs are made opaque before interpolating and the alpha byte is masked off
     * afterwards, so the result is again 0xRRGGBB. Clamping t lets callers pass formulas that
     * leave 0..1, such as the negative ICE values away from the band, which then give plain a.
     */
    private static int lerpColor(int a, int b, float t) {
        return ARGB.srgbLerp(Mth.clamp(t, 0.0F, 1.0F), 0xFF000000 | a, 0xFF000000 | b) & 0x00FFFFFF;
    }

    /** Small integer hash mapped to [0, 1): different per id and per slot, stable for equal inputs. */
    private static float hash(int id, int slot) {
        // int multiplication wraps around, and the shift-and-XOR steps spread high bits into the
        // low 16 bits that are kept, so the result is at most 65535/65536.
        int h = id * 374_761_393 + slot * 668_265_263;
        h = (h ^ (h >>> 13)) * 1_274_126_177;
        h = h ^ (h >>> 16);
        return (h & 0xFFFF) / 65_536.0F;
    }

    /**
     * Color of one glyph at a point in time. {@code position} runs from 0 to 1 across the text,
     * {@code id} is the glyph index and {@code time} drives the animation.
     */
    private int colorAt(float position, int id, float time, int c0, int c1) {
        // Switch expression without a default: every constant needs a case here, or the enum no
        // longer compiles.
        return switch (this) {
            case PLAIN, BOLD, ITALIC, UNDERLINE, SKULL -> c0;
            // With five glyphs at positions 0, 0.25, 0.5, 0.75 and 1, the first two take c0 and
            // the last three take c1.
            case SPLIT -> position < 0.5F ? c0 : c1;
            case FADE, ROYAL -> lerpColor(c0, c1, position);
            // The darkening amount runs from 0 to 0.56 and does not depend on position, so the
            // whole text pulses together.
            case PULSE -> lerpColor(c0, 0, 0.28F - 0.28F * Mth.sin(time * 0.16F));
            // Subtracting position * 3 delays the same 0 to 0.40 darkening along the text, so the
            // dark wave travels.
            case RAIDER -> lerpColor(c0, 0, 0.20F + 0.20F * Mth.sin(time * 0.20F - position * 3.0F));
            // Only the positive half of the sine brightens, up to 30 percent white; the other half
            // leaves c0 unchanged.
            case HEART -> lerpColor(c0, 0xFFFFFF, 0.30F * Math.max(0.0F, Mth.sin(time * 0.25F - position * 2.0F)));
            // Alternates by glyph index, and that index also counts any prefix glyphs.
            case CANDY -> id % 2 == 0 ? c0 : c1;
            // Squaring the 0..1 wave keeps the color near c0 longer: a wave value of 0.5 gives t =
            // 0.25.
            case OCEAN -> lerpColor(c0, c1, (float) Math.pow(0.5 + 0.5 * Mth.sin(position * 5.0F - time * 0.16F), 2.0));
            // Two half-gradients meet at white at position 0.5; position * 2 - 1 restarts t at 0
            // for the second half.
            case COTTON -> position < 0.5F
                ? lerpColor(c0, 0xFFFFFF, position * 2.0F)
                : lerpColor(0xFFFFFF, c1, position * 2.0F - 1.0F);
            // Same split as COTTON, passing through the fixed 0xFF4D6D in the middle.
            case SUNSET -> position < 0.5F
                ? lerpColor(c0, 0xFF4D6D, position * 2.0F)
                : lerpColor(0xFF4D6D, c1, position * 2.0F - 1.0F);
            case CAMO -> {
                // The fixed slot 3 means no time input, so each index keeps its pick: below 0.40
                // gives c0, below 0.75 gives c1, and the rest gives darkened c0.
                float pick = hash(id, 3);
                yield pick < 0.40F ? c0 : (pick < 0.75F ? c1 : lerpColor(c0, 0, 0.45F));
            }
            case WAVE -> lerpColor(c0, c1, 0.5F + 0.5F * Mth.sin(position * 5.0F - time * 0.22F));
            case STAR -> {
                // A glyph briefly turns to the star color once in a while.
                float roll = hash(id, (int) (time / 3.0F));
                yield lerpColor(c0, c1, roll > 0.80F ? 0.9F : 0.0F);
            }
            case BOLT -> {
                // Rare full flashes, otherwise a faint flicker per glyph.
                boolean storm = hash(7, (int) (time / 2.0F)) > 0.82F;
                float strength = storm ? 1.0F : 0.25F * hash(id, (int) time);
                yield lerpColor(c0, c1, strength);
            }
            case ICE, GOLD -> {
                // A band of light sweeps through the text.
                float t = time * 0.035F;
                // band is 1.6 * position + 0.2 minus a phase that wraps every 2.6, about 74 time
                // units at 0.035. The lerp amount is above 0 only where band is within ±0.3125;
                // for example, phase 1.0 centers the light at position 0.5.
                float band = position * 1.6F - 0.3F - (t % 2.6F) + 0.5F;
                yield lerpColor(c0, c1, 1.0F - Math.abs(band) * 3.2F);
            }
            case TOXIC -> lerpColor(c0, c1, 0.5F + 0.5F * Mth.sin(time * 0.13F + position * 4.0F));
            case SAKURA -> lerpColor(c0, c1, 0.5F + 0.5F * Mth.sin(position * 3.0F + time * 0.06F));
            case VOID -> lerpColor(c0, c1, 0.45F + 0.45F * Mth.sin(time * 0.11F + position * 2.5F));
            case MATRIX -> {
                // Streaks re-roll every 3 units and the shimmer every 5; id * 7 gives the shimmer
                // roll different hash inputs than the streak roll of the same glyph.
                boolean streak = hash(id, (int) (time / 3.0F)) > 0.82F;
                float shimmer = hash(id * 7, (int) (time / 5.0F));
                yield streak ? c1 : lerpColor(c0, 0, 0.4F * shimmer);
            }
            case LAVA -> {
                float flow = 0.5F + 0.5F * Mth.sin(position * 4.0F + time * 0.09F);
                // blob scales flow into 0.7..1 of its value, so the color reaches c1 only when
                // both peak.
                float blob = 0.7F + 0.3F * hash(id, (int) (time / 4.0F));
                yield lerpColor(c0, c1, flow * blob);
            }
            case NEON -> {
                // Neon tube: mostly stable, then a sudden power dip.
                boolean dip = hash(3, (int) (time / 2.0F)) > 0.94F;
                yield dip ? lerpColor(c0, 0, 0.55F) : lerpColor(c0, c1, 0.3F + 0.3F * Mth.sin(time * 0.1F));
            }
            case EMBER -> {
                // Embers glow per glyph, out of phase.
                float warmth = 0.5F + 0.5F * Mth.sin(time * 0.07F + id * 1.7F);
                float flake = 0.65F + 0.35F * hash(id, (int) (time / 6.0F));
                yield lerpColor(c0, c1, warmth * flake);
            }
            case THUNDER -> {
                float t = time % 56.0F;
                // Within each 56-unit cycle the text flashes to c1 twice: once while t is below 2
                // and once while t is between 4 and 6.
                boolean flash = (t < 2.0F) || (t > 4.0F && t < 6.0F);
                float dim = 0.30F + 0.25F * Mth.sin(time * 0.05F + position * 3.0F);
                yield flash ? c1 : lerpColor(c0, 0, dim);
            }
            case CHROME -> {
                // Sharp highlight band over brushed metal.
                int brushed = lerpColor(c0, 0, 0.4F * Math.abs(Mth.sin(position * 4.0F + 0.6F)));
                float t = time * 0.03F;
                float band = position * 1.6F - 0.3F - (t % 2.6F) + 0.5F;
                yield lerpColor(brushed, c1, 1.0F - Math.abs(band) * 3.0F);
            }
            case BLOOD -> {
                float pulse = 0.5F + 0.5F * Mth.sin(time * 0.09F - id * 0.9F);
                yield lerpColor(c0, c1, pulse);
            }
            case PHANTOM -> {
                // Glyphs fade toward black, out of phase.
                float glimpse = 0.5F + 0.5F * Mth.sin(time * 0.08F + id * 0.8F);
                // Darkening reaches at most 72 percent, so c0 never turns fully black.
                float darkening = 0.72F * glimpse;
                yield lerpColor(c0, 0, darkening);
            }
            case FIRE -> {
                float tongue = Mth.sin(position * 6.0F + time * 0.5F);
                float rage = 0.6F + 0.4F * hash(id, (int) (time / 2.0F));
                // tongue lies in -1..1 and rage in 0.6..1, so t stays within 0..1 and centers on
                // 0.5.
                yield lerpColor(c0, c1, 0.5F + 0.5F * tongue * rage);
            }
            case GLITCH -> {
                // Rare bursts to the second color.
                boolean burst = hash(id, (int) (time / 2.0F)) > 0.86F;
                yield burst ? c1 : c0;
            }
            case GALAXY -> {
                // Nebula: violet ↔ blue ↔ pink flow.
                float phase = (position * 0.9F - time * 0.015F) % 1.0F;
                if (phase < 0.0F) {
                    phase += 1.0F;
                }
                phase *= 3.0F;
                // The three colors here are literals; GALAXY ignores c0 and c1.
                yield phase < 1.0F
                    ? lerpColor(0x7C4DFF, 0x29E5FF, phase)
                    : phase < 2.0F ? lerpColor(0x29E5FF, 0xFF6FD8, phase - 1.0F) : lerpColor(0xFF6FD8, 0x7C4DFF, phase - 2.0F);
            }
            case RAINBOW -> {
                float hue = position * 0.7F - time * 0.02F;
                // The hue is passed exactly as computed: it spans 0.7 across the text and drifts
                // with time.
                yield CosmeticTextures.hsvToRgbInt(hue, 0.75F, 1.0F);
            }
            case AURORA -> {
                // Northern light: flowing green/blue/violet bands.
                float band = Mth.frac(position * 0.8F - time * 0.012F) * 3.0F;
                yield band < 1.0F
                    ? lerpColor(c0, 0x29E5FF, band)
                    : band < 2.0F ? lerpColor(0x29E5FF, c1, band - 1.0F) : lerpColor(c1, c0, band - 2.0F);
            }
            case HOLO -> {
                // Colorful foil: iridescent over a pale base.
                float hue = position * 0.45F + time * 0.008F + 0.06F * Mth.sin(time * 0.05F + id);
                yield CosmeticTextures.hsvToRgbInt(hue, 0.34F, 1.0F);
            }
            case PRISM -> {
                // A rainbow band sweeps over the name.
                float t = time * 0.03F;
                float sweep = position * 1.8F - 0.4F - (t % 2.8F) + 0.5F;
                // Glyphs inside the sweeping band get a rainbow hue; all others keep plain c0.
                boolean inBand = Math.abs(sweep) < 0.3F;
                float hue = position * 1.4F + time * 0.02F;
                yield inBand ? CosmeticTextures.hsvToRgbInt(hue, 0.7F, 1.0F) : c0;
            }
            case DISCO -> {
                // Each glyph gets a random hue that changes in steps.
                float bucket = hash(id, (int) (time / 5.0F));
                yield CosmeticTextures.hsvToRgbInt(bucket, 0.75F, 1.0F);
            }
            case NEMOO -> {
                // Every fourth glyph takes the second color; the pattern moves along slowly.
                yield Math.floorMod(id - (int) (time / 8.0F), 4) == 0 ? c1 : c0;
            }
        };
    }

    /**
     * Builds the styled text, one component per glyph.
     *
     * @param wrapWithAffixes whether the style's prefix and suffix are added around the text
     */
    Component toComponent(String text, int c0, int c1, float time, boolean wrapWithAffixes) {
        // Affixes are joined before coloring, so they count toward positions and indexes like the
        // text does.
        String displayed = wrapWithAffixes ? prefix + text + suffix : text;
        // Kept at least 1 so the position division never divides by zero; empty text without
        // affixes still yields an empty component.
        int codePoints = Math.max(1, displayed.codePointCount(0, displayed.length()));
        MutableComponent result = Component.empty();
        int glyphIndex = 0;
        // Steps by code point, not by char, so a symbol outside the basic plane stays one glyph
        // with one color.
        for (int i = 0; i < displayed.length(); ) {
            int glyph = displayed.codePointAt(i);
            i += Character.charCount(glyph);
            // position = index / (count - 1): for Abc it is 0, 0.5 and 1; a single glyph sits at
            // 0.
            float position = codePoints == 1 ? 0.0F : (float) glyphIndex / (codePoints - 1);
            Style glyphStyle = Style.EMPTY
                .withColor(colorAt(position, glyphIndex, time, c0, c1))
                .withBold(this.bold);
            // Italic and underline come only from these two constants, while bold comes from the
            // flag.
            if (this == ITALIC) {
                glyphStyle = glyphStyle.withItalic(true);
            } else if (this == UNDERLINE) {
                glyphStyle = glyphStyle.withUnderlined(true);
            }
            // GLITCH briefly obfuscates single glyphs.
            if (this == GLITCH && glyph != ' ' && hash(glyphIndex + 31, (int) (time / 3.0F)) > 0.9F) {
                glyphStyle = glyphStyle.withObfuscated(true);
            }
            // Each glyph is its own literal, so its style does not carry over to the next glyph.
            result.append(Component.literal(Character.toString(glyph)).withStyle(glyphStyle));
            glyphIndex++;
        }
        return result;
    }
}
