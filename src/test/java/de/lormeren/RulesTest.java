/*
 * Unit checks on the static rules under the catalogue, run without launching the game. They cover
 * how shaders are found for capes, how colour sentinels resolve, how the allow list matches ids
 * and rarities, and how the Molang parser handles precedence, associativity, names and bad input.
 * allowListPatterns resets the shared AllowList at the start and the end so other tests see its
 * default state.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules beneath the catalogue: shader lookup, colour sentinels, rights, Molang. */
class RulesTest {
    @Test
    void everySceneCapeFindsItsShaderThroughTheFallThrough() {
        for (CosmeticPattern cape : CosmeticPattern.values()) {
            if (cape.transparent) assertNotNull(cape.resolveTexture(), cape.name());
        }
        // CosmeticShaders.create tries BossTextures first, then SignPainter for names BossTextures
        // does not know, and returns null for "plain", which neither knows.
        assertSame(BossTextures.fromName("breach").getClass(), CosmeticShaders.create("breach").getClass());
        assertNull(BossTextures.fromName("ggez"));
        assertSame(SignPainter.styleFor("ggez").getClass(), CosmeticShaders.create("ggez").getClass());
        assertNull(CosmeticShaders.create("plain"));
    }

    @Test
    void colourSentinelsPickFallbackOrRainbow() {
        // -1 picks the fallback colour, 0 is kept as black, and an explicit colour passes through
        // whatever the last flag says.
        assertEquals(0x336699, RainbowColors.resolveColor(-1, 0x336699, false));
        assertEquals(0, RainbowColors.resolveColor(0, 0x336699, false));
        assertEquals(0xABCDEF, RainbowColors.resolveColor(0xABCDEF, 0x336699, true));
        // -2 asks for the rainbow, and the last flag selects the second colour of the pair.
        int first = RainbowColors.resolveColor(-2, 0x336699, false);
        int second = RainbowColors.resolveColor(-2, 0x336699, true);
        assertNotEquals(0x336699, first);
        assertNotEquals(first, second); // the second colour runs a third of the cycle ahead
    }

    @Test
    void allowListPatterns() {
        AllowList.reset();
        // After reset a COMMON item is allowed without any grant, a RARE one is not, and text is
        // off.
        assertTrue(AllowList.isAllowed("hat/crown", CosmeticRarity.COMMON));
        assertFalse(AllowList.isAllowed("hat/crown", CosmeticRarity.RARE));
        assertFalse(AllowList.isTextFeatureOn());
        AllowList.apply(Set.of("hat/crown"), List.of("wings/*"), Set.of());
        // An explicitly granted id is allowed at any rarity, here MYTHIC.
        assertTrue(AllowList.isAllowed("hat/crown", CosmeticRarity.MYTHIC));
        assertTrue(AllowList.isAllowed("wings/angel", CosmeticRarity.EPIC));
        assertFalse(AllowList.isAllowed("wingsx/angel", CosmeticRarity.EPIC));
        assertFalse(AllowList.isAllowed("hat/top_hat", CosmeticRarity.RARE));
        AllowList.apply(Set.of(), List.of("*"), Set.of());
        assertTrue(AllowList.isTextFeatureOn());
        AllowList.reset();
    }

    private static double eval(String molang, double animTime, double lifeTime) {
        return MolangParser.parse(molang).evaluate(animTime, lifeTime);
    }

    @Test
    void molangExpressions() {
        assertEquals(7, eval("1 + 2 * 3", 0, 0));
        // Left associativity: (8 - 2) - 1 gives 5, while right association would give 7.
        assertEquals(5, eval("8 - 2 - 1", 0, 0));
        assertEquals(-6, eval("-2 * 3", 0, 0));
        // Function names ignore case, q. is short for query., angles are in degrees so sin(90) is
        // 1, and a trailing semicolon is allowed.
        assertEquals(1, eval("Math.Sin(q.anim_time * 90);", 1, 0), 1e-9);
        assertEquals(4, eval("query.life_time", 0, 4));
        // The ternary groups to the right: with anim_time 2 the first test holds and gives 10,
        // with 0 the nested 1 < 2 gives 20.
        assertEquals(10, eval("q.anim_time > 1 ? 10 : 1 < 2 ? 20 : 30", 2, 0));
        assertEquals(20, eval("q.anim_time > 1 ? 10 : 1 < 2 ? 20 : 30", 0, 0));
        // && binds tighter than ||: (0 && 1) || !0 is 1, while 0 && (1 || !0) would be 0.
        assertEquals(1, eval("0 && 1 || !0", 0, 0));
        assertEquals(3, eval("math.clamp(5, 0, 3) + math.min(1, 0)", 0, 0));
        assertEquals(2.5, eval("math.lerp(0, 10, .25)", 0, 0));
        // A blank expression evaluates to 0 instead of failing.
        assertEquals(0, eval("  ", 0, 0));
        // Each string is rejected at parse time: two numbers side by side, an unknown name, a
        // function with no arguments, an unclosed bracket and a chained comparison.
        for (String bad : new String[]{"1 2", "foo", "math.sin()", "(1", "1 < 2 < 3"}) {
            assertThrows(IllegalArgumentException.class, () -> MolangParser.parse(bad), bad);
        }
    }
}
