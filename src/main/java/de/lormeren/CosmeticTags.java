/*
 * Holds a fixed catalogue of preset name tags and the helpers that turn a chosen tag, a display
 * name and caller-supplied colours into chat components and ARGB colours. Each catalogue entry
 * combines a text style, a symbol frame, a backing plate kind, an outline flag and a rarity.
 * tagComponent builds the framed, styled name. boldLabel builds a flat single-colour version of
 * it. plateColor and outlineColor derive the colours of the plate behind the tag and of its
 * outline. These helpers read the entry's plate, frame, colour count, outline flag and text style,
 * but take every colour as an argument rather than reading the entry's own colour fields.
 */
package de.lormeren;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.ARGB;

/**
 * Preset name tags a player picks from the catalogue, each with a {@link TextStyle text style} and a decorative
 * {@link TagFrame symbol frame}, drawn as {@code [frame][styled name][frame]}.
 */
final class CosmeticTags {
    /**
     * Only static members live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private CosmeticTags() {}

    /** Backing plate drawn behind the tag. */
    enum TagPlate { DARK, TINTED, BADGE }

    /**
     * The id is the catalogue key, and all 55 entries use distinct ids. The text is the preset
     * label, and is empty for "custom". The colors field is only compared against 2 in
     * tagComponent: below 2, the frame takes the primary colour, otherwise the secondary. Entries
     * use 0, 1 or 2.
     */
    record CosmeticTag(
            String id,
            String text,
            TextStyle letters,
            int color,
            int color2,
            int colors,
            TagFrame frame,
            TagPlate plate,
            boolean outline,
            CosmeticRarity rarity
    ) {}

    /** Symbol frame drawn around a tag: a prefix and a suffix. */
    enum TagFrame {
        /**
         * With both parts empty, tagComponent appends nothing around the name, while boldLabel
         * still appends two empty literals.
         */
        NONE("", ""),
        BRACKETS("[", "]"),
        ANGLES("« ", " »"),
        SWORDS("⚔ ", " ⚔"),
        STARS("★ ", " ★"),
        SKULLS("☠ ", " ☠"),
        BOLTS("⚡ ", " ⚡"),
        /**
         * This frame has an empty suffix, so only a leading symbol is drawn and nothing follows
         * the name.
         */
        CROWN("♛ ", ""),
        SPARKS("✦ ", " ✦"),
        WARNING("⚠ ", " ⚠"),
        PICKS("⛏ ", ""),
        COINS("$ ", " $"),
        HEARTS("♥ ", " ♥"),
        TOXIC("☣ ", " ☣"),
        FLAKES("❄ ", " ❄"),
        NOTES("♪ ", " ♫"),
        FISH("><> ", ""),
        DOTS("• ", " •"),
        MOON("☾ ", ""),
        FLOWERS("❀ ", " ❀"),
        /**
         * This is the only frame with an empty prefix and a non-empty suffix, so the symbol trails
         * the name.
         */
        SLEEP("", " zZz"),
        CLOVER("♣ ", " ♣"),
        CODE("</", ">");

        /**
         * Both parts are read directly by the helpers below. They include their own spacing, such
         * as the space after the symbol, so no separator is added when joining them to the name.
         */
        final String prefix;
        final String suffix;

        TagFrame(String prefix, String suffix) { this.prefix = prefix; this.suffix = suffix; }
    }

    /**
     * List.of makes the catalogue unmodifiable and rejects null entries.
     */
    static final List<CosmeticTag> TAGS = List.of(
            new CosmeticTag("custom", "", TextStyle.FADE, 0xFFFFFF, 0x9AA4B8, 2, TagFrame.NONE, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("ez", "eZ", TextStyle.GOLD, 0xF4C542, 0xFFF8D0, 2, TagFrame.NONE, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("breach", "BREACH", TextStyle.GLITCH, 0xFF3B3B, 0xFFFFFF, 2, TagFrame.WARNING, TagPlate.TINTED, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("raidboss", "Raid Boss", TextStyle.FIRE, 0xFF3B1F, 0xFFD54F, 2, TagFrame.SKULLS, TagPlate.DARK, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("ftop", "F Top #1", TextStyle.GOLD, 0xF4C542, 0xFFF8D0, 2, TagFrame.CROWN, TagPlate.TINTED, false, CosmeticRarity.MYTHIC),
            new CosmeticTag("godlike", "GODLIKE", TextStyle.RAINBOW, 0xFFFFFF, 0x101218, 1, TagFrame.SPARKS, TagPlate.DARK, true, CosmeticRarity.MYTHIC),
            new CosmeticTag("og", "OG", TextStyle.BOLD, 0xF4C542, 0x1A1408, 2, TagFrame.NONE, TagPlate.BADGE, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("king", "King", TextStyle.ROYAL, 0xB06CFF, 0xFFD54F, 2, TagFrame.CROWN, TagPlate.DARK, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("legend", "Legend", TextStyle.GALAXY, 0x7C4DFF, 0x29E5FF, 0, TagFrame.SPARKS, TagPlate.DARK, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("cannoneer", "Cannoneer", TextStyle.CANDY, 0xFF4A3D, 0xFFFFFF, 2, TagFrame.DOTS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("wallbreaker", "Wall Breaker", TextStyle.FADE, 0xB8BEC9, 0xFF8A1E, 2, TagFrame.PICKS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("toxic", "Toxic", TextStyle.TOXIC, 0x7CFF3A, 0x1E7A12, 2, TagFrame.TOXIC, TagPlate.TINTED, false, CosmeticRarity.EPIC),
            new CosmeticTag("nomercy", "No Mercy", TextStyle.LAVA, 0xB3121E, 0xFF7A1A, 2, TagFrame.SKULLS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("ggez", "GG EZ", TextStyle.WAVE, 0x39FF7A, 0xFFFFFF, 2, TagFrame.NONE, TagPlate.DARK, true, CosmeticRarity.EPIC),
            new CosmeticTag("dontgetraided", "Don't Get Raided", TextStyle.WAVE, 0xFF3B3B, 0xFFFFFF, 2, TagFrame.NONE, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("patchfaster", "PATCH FASTER", TextStyle.BOLD, 0xF4D03F, 0x1A1408, 2, TagFrame.WARNING, TagPlate.BADGE, false, CosmeticRarity.EPIC),
            new CosmeticTag("demon", "Demon", TextStyle.FIRE, 0x8E1B1B, 0xFF5A1F, 2, TagFrame.BOLTS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("angel", "Angel", TextStyle.ICE, 0xFFF4C2, 0xFFFFFF, 2, TagFrame.SPARKS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("void", "Void", TextStyle.VOID, 0x9B59FF, 0x1B0F33, 2, TagFrame.NONE, TagPlate.TINTED, false, CosmeticRarity.EPIC),
            new CosmeticTag("raider", "Raider", TextStyle.RAIDER, 0xFF3B3B, 0xFF3B3B, 1, TagFrame.SWORDS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("defender", "Defender", TextStyle.OCEAN, 0x3498DB, 0xBFE9FF, 2, TagFrame.BRACKETS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("tryhard", "Tryhard", TextStyle.PULSE, 0xFF4D6D, 0xFF4D6D, 1, TagFrame.BOLTS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("sweat", "Sweat", TextStyle.OCEAN, 0x4DD0FF, 0xFFFFFF, 2, TagFrame.FLAKES, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("clutch", "Clutch", TextStyle.BOLT, 0xFFE94D, 0xFFFFFF, 2, TagFrame.BOLTS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("grinder", "Grinder", TextStyle.FADE, 0x1ABC9C, 0xB8F5C4, 2, TagFrame.PICKS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("rich", "Rich", TextStyle.GOLD, 0x2ECC71, 0xD8FFE5, 2, TagFrame.COINS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("lover", "Lover", TextStyle.HEART, 0xFF6FB5, 0xFF6FB5, 1, TagFrame.HEARTS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("vibes", "Vibes", TextStyle.WAVE, 0xB06CFF, 0x29E5FF, 2, TagFrame.NOTES, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("nemoo", "Nemoo", TextStyle.NEMOO, 0xF8611A, 0xFFFFFF, 2, TagFrame.FISH, TagPlate.DARK, false, CosmeticRarity.MYTHIC),
            new CosmeticTag("goat", "GOAT", TextStyle.PRISM, 0xFFFFFF, 0x101218, 1, TagFrame.CROWN, TagPlate.DARK, true, CosmeticRarity.MYTHIC),
            new CosmeticTag("menace", "MENACE", TextStyle.GLITCH, 0xFF2BD6, 0x39FF7A, 2, TagFrame.SKULLS, TagPlate.TINTED, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("finalboss", "Final Boss", TextStyle.LAVA, 0xB3121E, 0xFF7A1A, 2, TagFrame.CROWN, TagPlate.DARK, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("immortal", "Immortal", TextStyle.AURORA, 0x4DFFB5, 0x9B59FF, 2, TagFrame.SPARKS, TagPlate.DARK, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("hacker", "h4x0r", TextStyle.MATRIX, 0x39FF7A, 0xFFFFFF, 2, TagFrame.CODE, TagPlate.TINTED, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("vip", "VIP", TextStyle.BOLD, 0xF4C542, 0x1A1408, 2, TagFrame.STARS, TagPlate.BADGE, false, CosmeticRarity.LEGENDARY),
            new CosmeticTag("unraidable", "Unraidable", TextStyle.CHROME, 0xB8C4D0, 0xFFFFFF, 2, TagFrame.BRACKETS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("tntlover", "TNT Lover", TextStyle.CANDY, 0xFF4A3D, 0xFFFFFF, 2, TagFrame.HEARTS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("basebreaker", "Base Breaker", TextStyle.THUNDER, 0x7FA8FF, 0xFFFFFF, 2, TagFrame.BOLTS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("nightowl", "Night Owl", TextStyle.VOID, 0x9B59FF, 0x1B0F33, 2, TagFrame.MOON, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("bloodthirsty", "Bloodthirsty", TextStyle.BLOOD, 0xE0202C, 0x5A0A12, 2, TagFrame.SWORDS, TagPlate.DARK, false, CosmeticRarity.EPIC),
            new CosmeticTag("hunter", "Hunter", TextStyle.CAMO, 0x8FB04A, 0x4E6B2A, 2, TagFrame.SWORDS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("pirate", "Pirate", TextStyle.BOLD, 0xECEFF4, 0xECEFF4, 1, TagFrame.SKULLS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("wizard", "Wizard", TextStyle.STAR, 0xB06CFF, 0xFFFFFF, 2, TagFrame.SPARKS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("ghost", "Ghost", TextStyle.PHANTOM, 0xE8F0FF, 0xE8F0FF, 1, TagFrame.DOTS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("farmer", "Farmer", TextStyle.FADE, 0x8FD46A, 0xF4D03F, 2, TagFrame.FLOWERS, TagPlate.DARK, false, CosmeticRarity.RARE),
            new CosmeticTag("pro", "PRO", TextStyle.BOLD, 0x3498DB, 0xFFFFFF, 2, TagFrame.NONE, TagPlate.BADGE, false, CosmeticRarity.RARE),
            new CosmeticTag("1v1", "1v1 Me", TextStyle.PLAIN, 0xFFD54F, 0xFFD54F, 1, TagFrame.ANGLES, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("gg", "GG", TextStyle.BOLD, 0x2ECC71, 0x2ECC71, 1, TagFrame.NONE, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("boss", "Boss", TextStyle.BOLD, 0xF39C12, 0xF39C12, 1, TagFrame.NONE, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("noob", "Noob", TextStyle.PLAIN, 0x8FD46A, 0x8FD46A, 1, TagFrame.BRACKETS, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("afk", "AFK", TextStyle.PLAIN, 0x9AA4B8, 0x9AA4B8, 1, TagFrame.BRACKETS, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("chill", "Chill", TextStyle.ITALIC, 0x9FE8FF, 0x9FE8FF, 1, TagFrame.NONE, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("builder", "Builder", TextStyle.PLAIN, 0xF2B632, 0xF2B632, 1, TagFrame.PICKS, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("sleepy", "Sleepy", TextStyle.PLAIN, 0xB7A6FF, 0xB7A6FF, 1, TagFrame.SLEEP, TagPlate.DARK, false, CosmeticRarity.COMMON),
            new CosmeticTag("lucky", "Lucky", TextStyle.PLAIN, 0x4CFF6B, 0x4CFF6B, 1, TagFrame.CLOVER, TagPlate.DARK, false, CosmeticRarity.COMMON)
    );

    /** The tag block (frame + styled name) as a component, drawn at the given scale. */
    static Component tagComponent(CosmeticTag tag, String name, int color, int color2, float scale) {
        // A badge plate swaps the roles of the colours: both the name and the frame use the
        // secondary colour, whatever the colour count says.
        boolean badge = tag.plate() == TagPlate.BADGE;
        // For example, if "og" is passed its own colours 0xF4C542 and 0x1A1408, its badge plate
        // makes the name render in 0x1A1408.
        int renderColor = badge ? color2 : color;
        // Frame colour selection, traced: "1v1" has colors 1 and a DARK plate, so its frame uses
        // color. "breach" has colors 2, so its frame uses color2. Any BADGE entry uses color2.
        Style frameStyle = Style.EMPTY.withColor(badge ? color2 : (tag.colors() < 2 ? color : color2));
        // An empty root holds the pieces as siblings, so each piece keeps its own style and the
        // frame style does not leak into the name.
        MutableComponent out = Component.empty();
        // Empty prefixes are skipped, so frames like SLEEP and NONE add no empty sibling before
        // the name.
        if (!tag.frame.prefix.isEmpty()) {
            out.append(Component.literal(tag.frame.prefix).withStyle(frameStyle));
        }
        // The displayed text is the name argument, not tag.text(). The text style receives the
        // chosen render colour, the secondary colour, the scale and a false flag.
        out.append(tag.letters().toComponent(name, renderColor, color2, scale, false));
        if (!tag.frame.suffix.isEmpty()) {
            out.append(Component.literal(tag.frame.suffix).withStyle(frameStyle));
        }
        return out;
    }

    /** Flat single-colour {@code [frame]name[frame]} label, bold when the tag's text style is bold. */
    static Component boldLabel(CosmeticTag tag, String name, int color) {
        // The prefix, name and suffix are all drawn in the single given colour. Boldness comes
        // only from the text style's bold field. Plate type and colour count are ignored here, and
        // empty frame parts are still appended.
        return Component.empty()
                .append(Component.literal(tag.frame.prefix).withStyle(Style.EMPTY.withColor(color)))
                .append(Component.literal(name).withStyle(Style.EMPTY.withColor(color).withBold(tag.letters().bold)))
                .append(Component.literal(tag.frame.suffix).withStyle(Style.EMPTY.withColor(color)));
    }

    /**
     * Returns a full ARGB colour for the plate behind the tag. A DARK plate passes the caller's
     * plateColor through unchanged. The other plates build their colour from the RGB colour
     * argument.
     */
    static int plateColor(CosmeticTag tag, int color, int plateColor) {
        return switch (tag.plate()) {
            case DARK -> plateColor;
            // A tinted plate darkens the colour 55% of the way towards black, then applies alpha
            // 0x70 (112 of 255, about 44% opacity).
            case TINTED -> 0x70000000 | tintColor(color, 0, 0.55F);
            // A badge plate keeps the colour at full strength with alpha 0xE6 (230 of 255, about
            // 90% opacity). The colour is expected as 0xRRGGBB, since any high bits it carries are
            // ORed into the alpha.
            case BADGE -> 0xE6000000 | color;
        };
    }

    static int outlineColor(CosmeticTag tag, int color) {
        // Zero, a fully transparent colour, is returned when the tag has no outline. Otherwise the
        // colour is made fully opaque. In the catalogue, only "godlike", "ggez" and "goat" set the
        // outline flag.
        return tag.outline() ? 0xFF000000 | color : 0;
    }

    private static int tintColor(int from, int to, float amount) {
        // Both ends are forced opaque, so the interpolation blends only RGB and not alpha. The
        // alpha byte is then masked off, so callers can OR in their own. An amount of 0 yields
        // from, and 1 yields to.
        return ARGB.srgbLerp(amount, 0xFF000000 | from, 0xFF000000 | to) & 0x00FFFFFF;
    }
}
