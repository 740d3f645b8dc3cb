/*
 * Builds the procedural models and textures for a fixed catalogue of back-slot cosmetics: swords,
 * tools, instruments, packs and a flag. Each ItemDef in ITEMS pairs an id, two packed colours,
 * flags and rarity with a shape routine. build creates a ModelBuilder, lets that routine add parts
 * and primitives, then bakes the texture atlas and model and wraps them in a CosmeticEntry. Every
 * primitive gets a shader lambda that writes RGBA into out from surface coordinates u, v and the
 * two item colours (ctx.uvFrom, ctx.uvTo). The shared colour constants and the text cache are the
 * only state outside each build call.
 */
package de.lormeren;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Static-only holder: the private constructor blocks instances, and every shape routine is a
 * private static method that ITEMS reaches through method references.
 */
final class CosmeticRegistry {
    /**
     * TWO and EIGHT are plain numeric constants: TWO is used for the model scale passed to build
     * and for the doubling in many span/edge formulas, EIGHT for the builder argument of every
     * item except the flag.
     */
    private static final float TWO = 2.0F;
    private static final float EIGHT = 8.0F;
    private static final float PI = 3.1415927F;
    private static final float TAU = PI * 2.0F;
    private static final float HALF_PI = PI / 2.0F;
    /**
     * These shared arrays are read by the shaders as colour sources or lerp targets. Shaders write
     * only into their own out array, so the constants are never changed.
     */
    private static final float[] WHITE = new float[]{1.0F, 1.0F, 1.0F};
    private static final float[] BLACK = new float[]{0.0F, 0.0F, 0.0F};
    /**
     * STEEL and BONE are decoded once from packed integer colours and reused as fixed trim colours
     * that do not follow the item's own colours.
     */
    private static final float[] STEEL = ShaderMath.unpackColor(11450306);
    private static final float[] BONE = ShaderMath.unpackColor(15591123);
    /**
     * Three text samplers for the three TNT sticks, picked by SAMPLERS[1 - i] so that stick i = -1
     * uses index 2, i = 0 index 1 and i = 1 index 0.
     */
    private static final VectorFont[] SAMPLERS = new VectorFont[]{new VectorFont("T"), new VectorFont("N"), new VectorFont("T")};

    /**
     * The catalogue, in a fixed order. Every entry passes 2 for colors. The four entries with
     * animated true (tnt, jetpack, staff, plasma) are exactly the ones whose shaders read
     * ctx.intensity, and glow is true only for jetpack, staff and plasma. List.of makes the list
     * unmodifiable.
     */
    static final List<CosmeticRegistry.ItemDef> ITEMS = List.of(
        new CosmeticRegistry.ItemDef("sword", 13226974, 14263361, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildSword),
        new CosmeticRegistry.ItemDef("katanas", 1447708, 12986408, 2, false, false, CosmeticRarity.EPIC, CosmeticRegistry::buildKatanas),
        new CosmeticRegistry.ItemDef("shield", 9067058, 13226716, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildShield),
        new CosmeticRegistry.ItemDef("backpack", 4160846, 7031342, 2, false, false, CosmeticRarity.COMMON, CosmeticRegistry::buildBackpack),
        new CosmeticRegistry.ItemDef("tnt", 13840175, 2434603, 2, false, true, CosmeticRarity.EPIC, CosmeticRegistry::buildTnt),
        new CosmeticRegistry.ItemDef("guitar", 14262363, 7027230, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildGuitar),
        new CosmeticRegistry.ItemDef("jetpack", 13225686, 16742938, 2, true, true, CosmeticRarity.LEGENDARY, CosmeticRegistry::buildJetpack),
        new CosmeticRegistry.ItemDef("quiver", 8014376, 15022389, 2, false, false, CosmeticRarity.COMMON, CosmeticRegistry::buildQuiver),
        new CosmeticRegistry.ItemDef("flag", 13840175, 16777215, 2, false, false, CosmeticRarity.LEGENDARY, CosmeticRegistry::buildFlag),
        new CosmeticRegistry.ItemDef("staff", 7031342, 9333759, 2, true, true, CosmeticRarity.LEGENDARY, CosmeticRegistry::buildStaff),
        new CosmeticRegistry.ItemDef("scythe", 13226974, 3811870, 2, false, false, CosmeticRarity.EPIC, CosmeticRegistry::buildScythe),
        new CosmeticRegistry.ItemDef("trident", 5099720, 14263361, 2, false, false, CosmeticRarity.EPIC, CosmeticRegistry::buildTrident),
        new CosmeticRegistry.ItemDef("axe", 13226974, 8014376, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildAxe),
        new CosmeticRegistry.ItemDef("bow", 9067058, 15262416, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildBow),
        new CosmeticRegistry.ItemDef("bat", 14262363, 2763310, 2, false, false, CosmeticRarity.COMMON, CosmeticRegistry::buildBat),
        new CosmeticRegistry.ItemDef("rod", 7031342, 15022389, 2, false, false, CosmeticRarity.COMMON, CosmeticRegistry::buildRod),
        new CosmeticRegistry.ItemDef("pickaxe", 7332833, 8014376, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildPickaxe),
        new CosmeticRegistry.ItemDef("spear", 13226974, 12986408, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildSpear),
        new CosmeticRegistry.ItemDef("surfboard", 2737640, 16766287, 2, false, false, CosmeticRarity.RARE, CosmeticRegistry::buildSurfboard),
        new CosmeticRegistry.ItemDef("hammer", 9081502, 16041282, 2, false, false, CosmeticRarity.EPIC, CosmeticRegistry::buildHammer),
        new CosmeticRegistry.ItemDef("shell", 4168261, 15259018, 2, false, false, CosmeticRarity.EPIC, CosmeticRegistry::buildShell),
        new CosmeticRegistry.ItemDef("anchor", 5923952, 13214247, 2, false, false, CosmeticRarity.EPIC, CosmeticRegistry::buildAnchor),
        new CosmeticRegistry.ItemDef("plasma", 2745855, 13226974, 2, true, true, CosmeticRarity.LEGENDARY, CosmeticRegistry::buildPlasma)
    );
    /**
     * Cache of fitted flag texts keyed by the label string. It is shared by every flag shader
     * call, so it uses a concurrent map. Being a ConcurrentHashMap, it rejects a null label with a
     * NullPointerException.
     */
    private static final Map<String, VectorFont> CACHE = new ConcurrentHashMap<>();

    private CosmeticRegistry() {
    }

    /**
     * The steps must run in this order. shape.accept adds all geometry first, the atlas is then
     * baked from the shaders of that geometry, and build needs the finished texture. The same
     * texture object is stored in the entry, so the model and the entry share one atlas.
     */
    static CosmeticEntry build(CosmeticRegistry.ItemDef def) {
        // The id check is the only special case. It enlarges the builder argument from 8 to 14 and
        // sets the flag-related constructor argument, which is the only variable among the
        // trailing arguments.
        boolean flag = def.id.equals("flag");
        ModelBuilder builder = new ModelBuilder(flag ? 14.0F : EIGHT);
        def.shape.accept(builder);
        PetTexture texture = builder.createAtlasWithOptions(def.animated, def.color, def.color2, false);
        // Glow comes from the definition, the scale is fixed at TWO, and no extra entries are
        // passed (List.of()).
        PetDefinition definition = builder.build(def.id, TWO, true, false, def.glow, List.of(), texture);
        // Every cosmetic goes in the BACK slot. The model is built from the same definition that
        // is stored next to it, so the two stay consistent.
        return new CosmeticEntry(
            PetLoadout.ItemSlot.BACK,
            def.id,
            def.color,
            def.color2,
            def.colors,
            new CreatureModel(definition.buildModel(), definition),
            definition,
            def.glow,
            null,
            null,
            null,
            def.animated,
            texture,
            null,
            flag,
            def.rarity
        );
    }

    /**
     * Brightness factor used by most shaders to shade around a tube or revolved body by its u
     * angle. With a sine in [-1, 1] it stays between 0.55 and 1.05. At u = 0 it is 0.8 +
     * 0.25·sin(0.1·TAU) ≈ 0.947.
     */
    private static float pulse(float phase) {
        return 0.8F + 0.25F * ShaderMath.sin((phase + 0.1F) * TAU);
    }

    /**
     * Standard strap/fabric look: copies the base colour, then scales it by a noise factor near
     * 0.88 ± 0.16 at 40 cycles per unit of u and v. out must have room for four components because
     * alpha is forced opaque.
     */
    private static void applyShade(float u, float v, float[] base, float[] out) {
        ShaderMath.copyVec3(out, base);
        ShaderMath.scaleInPlace(out, 0.88F + 0.16F * ShaderMath.gradientNoise2(u * 40.0F, v * 40.0F));
        out[3] = 1.0F;
    }

    // side 0 adds both straps, -1 or 1 only the strap on that side
    private static void addStraps(ModelBuilder b, int side, ModelBuilder.Shader cloth) {
        // Straps form their own part with no parent at the origin, so each call adds a new
        // "straps" part after the item's other parts.
        b.beginPart("straps", null, 0, 0, 0, 0, 0, 0);

        // s takes only -1 and 1, so the side argument selects the left strap, the right strap or
        // both (0).
        for (int s = -1; s <= 1; s += 2) {
            if (side == 0 || side == s) {
                // inner and outer flip sign with s, so Math.min/Math.max below keep the box
                // corners ordered. For s = -1 the strap spans x from -3.1 to -1.9.
                float inner = 1.9F * s;
                float outer = 3.1F * s;
                // The item's Shader ignores face indices, so this adapter makes all box faces
                // share one look.
                ModelBuilder.FaceShader faceCloth = (face, u, v, ctx, out) -> cloth.shade(u, v, ctx, out);
                // Horizontal piece over the shoulder: a 0.3-thick slab from z -4.3 to 0.3 at the
                // top (y -6.3 to -6.0).
                b.addBox(Math.min(inner, outer), -6.3F, -4.3F, Math.max(inner, outer), -6.0F, 0.3F, faceCloth);
                // Vertical piece down the chest, sharing the y -6.3 start and z -4.3 edge with the
                // shoulder slab so that the two meet at a corner.
                b.addBox(Math.min(inner, outer), -6.3F, -4.3F, Math.max(inner, outer), 2.0F, -4.03F, faceCloth);
            }
        }
    }

    /**
     * Sword: blade box, cross-guard box, wrapped grip tube and a pommel ellipsoid, all in one part
     * tilted by -0.62 in its last rotation argument.
     */
    private static void buildSword(ModelBuilder b) {
        b.beginPart("sword", null, 0.6F, 0.4F, 0.35F, 0, 0, -0.62F);
        // Blade from y -2.4 to 10.6, 1.7 wide and 0.5 thick. Faces 0 and 1 get the edge-based
        // highlight and a tapering tip, the other faces a plain cut-off.
        b.addBox(-0.85F, -2.4F, 0.0F, 0.85F, 10.6F, 0.5F, (face, u, v, ctx, out) -> {
            // Faces 0 and 1 get edge 0 at the centre line and 1 at the sides. Every other faceShade
            // uses edge 1.
            float edge = face != 0 && face != 1 ? 1.0F : Math.abs(u - 0.5F) * 2.0F;
            // The blade takes the primary colour. Guard, grip and pommel take the secondary one.
            ShaderMath.copyVec3(out, ctx.uvFrom);
            // Brightens toward the blade edges (edge 0.55 to 1), darkens near the centre ridge
            // (edge below 0.2), and adds a gentle wave along v.
            float shade = 0.78F + 0.3F * ShaderMath.smoothstep(0.55F, 1.0F, edge) - 0.2F * ShaderMath.smoothstep(0.2F, 0.0F, edge) + 0.08F * ShaderMath.sin(v * 5.0F + 1.0F);
            ShaderMath.scaleInPlace(out, shade);
            // Thin diagonal glint where edge = 0.3 + 0.25·v, running from edge 0.3 at v = 0 to
            // 0.55 at v = 1.
            float brightness = 0.3F * ShaderMath.smoothstep(0.1F, 0.0F, Math.abs(edge - 0.3F - v * 0.25F));
            ShaderMath.lerpInto(out, WHITE, brightness);
            // Below v = 0.84 the broad-face threshold stays 1, so the whole width passes. Above it
            // the threshold shrinks linearly to 0 at v = 1, so at v = 0.92 the argument is edge -
            // 0.5 and crosses zero at u = 0.25 and u = 0.75, forming the point.
            out[3] = face != 0 && face != 1 ? ShaderMath.edgeFalloff(v - 0.84F, 0.01F) : ShaderMath.edgeFalloff(edge - (1.0F - Math.max(0.0F, (v - 0.84F) / 0.16F)), 0.06F);
        });
        // Cross-guard 5.4 wide, sitting just above the blade (y -3.3 to -2.4) and slightly thicker
        // than it.
        b.addBox(-2.7F, -3.3F, -0.25F, 2.7F, -2.4F, 0.75F, (face, u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            // Brighter toward v = 0, with an extra 0.12 on face 1.
            float shade = 0.78F + 0.3F * (1.0F - v) + (face == 1 ? 0.12F : 0.0F);
            ShaderMath.scaleInPlace(out, shade);
            out[3] = 1.0F;
        });
        // Grip tube: two points packed as four floats each, running from the guard at y -3.3 to y
        // -7.0 and narrowing slightly.
        b.addTube(new float[]{0.0F, -3.3F, 0.25F, 0.46F, 0.0F, -7.0F, 0.25F, 0.42F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(BLACK, ctx.uvTo, 0.22F));
            // Helical wrap. v·9 + u advances one turn per ninth of the length, and squaring the
            // 0..1 wave sharpens the bright ridges.
            double wrap = 0.5 + 0.5 * Math.sin((v * 9.0F + u) * TAU);
            ShaderMath.scaleInPlace(out, pulse(u) * (0.8F + 0.5F * (float)Math.pow(wrap, 2.0)));
            out[3] = 1.0F;
        });
        // Pommel sphere centred 0.4 beyond the grip end, lightened toward small v.
        b.addEllipsoid(0.0F, -7.4F, 0.25F, 0.68F, 0.68F, 0.68F, 8, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.3F * ShaderMath.smoothstep(0.6F, 0.1F, v)));
            ShaderMath.scaleInPlace(out, pulse(u));
            out[3] = 1.0F;
        });
    }

    /**
     * Katanas: two mirrored swords, each its own part. hand = 1 is named katana_l, hand = -1
     * katana_r, with mirrored tilt 0.66·hand and different z offsets.
     */
    private static void buildKatanas(ModelBuilder b) {
        for (int hand = -1; hand <= 1; hand += 2) {
            // Part names depend on the loop, so both parts are distinct. Both use null as parent.
            b.beginPart(hand > 0 ? "katana_l" : "katana_r", null, 0, 0.6F, hand > 0 ? 0.35F : 1.2F, 0, 0, 0.66F * hand);
            b.addBox(-0.62F, -3.0F, 0.0F, 0.62F, 9.6F, 0.75F, (face, u, v, ctx, out) -> {
                ShaderMath.copyVec3(out, ctx.uvFrom);
                float shade = 0.8F + (face == 1 ? 0.5F * ShaderMath.smoothstep(0.35F, 0.0F, Math.abs(u - 0.3F)) : 0.0F);
                ShaderMath.scaleInPlace(out, shade);
                ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(Math.abs(v - 0.16F) - 0.028F, 0.008F));
                ShaderMath.lerpInto(out, STEEL, ShaderMath.edgeFalloff(0.955F - v, 0.008F));
                out[3] = 1.0F;
            });

            // Moves the round guard's origin to the blade base (y -3, z 0.375 is mid-thickness).
            // Only addRevolved below uses it, and the translate is reset to zero before the grip.
            b.translate2(0, -3, 0.375F);
            // Guard disc profile given as four (x, y) pairs: radius 1.25 and thickness about 0.34.
            b.addRevolved(new float[]{0.0F, -0.18F, 1.25F, -0.16F, 1.25F, 0.16F, 0.0F, 0.18F}, 10, (u, v, ctx, out) -> {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(STEEL, BLACK, 0.45F));
                ShaderMath.scaleInPlace(out, 0.8F + 0.4F * (1.0F - v));
                out[3] = 1.0F;
            });
            // Resets the offset so the grip tube's own coordinates are not shifted by the guard
            // translate.
            b.translate2(0, 0, 0);
            // Grip from y -3.2 to -7.6 at constant width, centred on the blade's mid-thickness z
            // 0.375.
            b.addTube(new float[]{0.0F, -3.2F, 0.375F, 0.47F, 0.0F, -7.6F, 0.375F, 0.47F}, 6, (u, v, ctx, out) -> {
                // Product of two opposite diagonal sine waves, which gives a criss-cross diamond
                // wrap pattern. The wave value is near zero along the crossing lines.
                float wave = Math.abs(ShaderMath.sin((v * 7.0F + u * 2.0F) * PI)) * Math.abs(ShaderMath.sin((v * 7.0F - u * 2.0F) * PI));
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.25F));
                ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.1F), ShaderMath.smoothstep(0.25F, 0.12F, wave));
                ShaderMath.scaleInPlace(out, pulse(u));
                ShaderMath.scaleInPlace(out, 1.0F - 0.5F * ShaderMath.smoothstep(0.06F, 0.0F, v));
                out[3] = 1.0F;
            });
        }
    }

    /**
     * Shield: a round revolved body turned by HALF_PI in its first rotation argument, plus a
     * single strap on the -1 side.
     */
    private static void buildShield(ModelBuilder b) {
        b.beginPart("shield", null, 0, 0.4F, 0.25F, 0, 0, 0);
        // Rotates the revolved shape so its axis points out from the back rather than up.
        b.setTransform(0, 0, 0, HALF_PI, 0, 0, 1.0F, 1.0F, 1.0F);
        float r = 5.7F;
        // Nine (x, y) profile points from the centre out to radius r = 5.7 and back along the
        // underside at y -0.5. Since r is used in the profile and in the shader, the two stay in
        // step if the size changes.
        b.addRevolved(new float[]{0.0F, 1.75F, 1.1F, 1.7F, 1.25F, 1.3F, 2.8F, 1.1F, 4.2F, 0.8F, 5.3F, 0.4F, r, 0.0F, r, -0.5F, 0.0F, -0.5F}, 28, (u, v, ctx, out) -> {
            float angle = u * TAU;
            // The back half of the texture (v > 0.55) is the plain underside, darkened primary
            // colour with no detail.
            if (v > 0.55F) {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.45F));
                out[3] = 1.0F;
            } else {
                // Maps v to a normalised radius. The first 0.123 of v covers the domed centre
                // (norm 0 to 0.22), and the rest grows at 2.058 per unit of v, so norm reaches 1
                // at v ≈ 0.502 and is clamped after that.
                float norm = v < 0.123F ? v / 0.123F * 0.22F : ShaderMath.clamp01(0.22F + (v - 0.123F) * 2.058F);
                float x = ShaderMath.cos(angle) * norm * r;
                float y = ShaderMath.sin(angle) * norm * r;
                ShaderMath.copyVec3(out, ctx.uvFrom);
                // Vertical plank bands 1.45 units wide. The +40 keeps the value positive for the
                // whole face (|x| ≤ 5.7), so floor gives a stable plank index.
                float rivet = x / 1.45F + 40.0F;
                // frac is 0 at a plank centre and 1 at the seam between planks, so the next lines
                // darken the seams.
                float frac = Math.abs(rivet - (float)Math.floor(rivet) - 0.5F) * TWO;
                // Each plank gets its own brightness from hashing its floored index, plus
                // low-frequency grain noise stretched along y.
                ShaderMath.scaleInPlace(out, 0.8F + 0.28F * ShaderMath.hashUnit((int)Math.floor(rivet), 5) + 0.08F * ShaderMath.gradientNoise2(x * 6.0F, y * 0.8F));
                ShaderMath.scaleInPlace(out, 1.0F - 0.5F * ShaderMath.smoothstep(0.88F, 1.0F, frac));
                ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.55F), 0.7F * ShaderMath.edgeFalloff(Math.min(Math.abs(x), Math.abs(y)) - 0.62F, 0.09F));
                float[] rim = ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.35F * ShaderMath.smoothstep(0.6F, 0.0F, Math.abs(ShaderMath.sin(angle * 0.5F + 0.6F))));
                ShaderMath.lerpInto(out, rim, ShaderMath.edgeFalloff(0.86F - norm, 0.02F));
                // Fourteen studs around the rim. bf is the offset from the nearest stud centre in
                // [-0.5, 0.5).
                float boss = u * 14.0F;
                float bf = boss - (float)Math.floor(boss) - 0.5F;
                // Distance from a stud centre in model units: the arc offset is bf·TAU·r/14 and
                // the radial offset is measured from norm 0.93. Subtracting 0.2 gives the stud
                // radius.
                float d = (float)Math.hypot(bf * TAU * r / 14.0F, (norm - 0.93F) * r) - 0.2F;
                ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.5F), ShaderMath.edgeFalloff(d, 0.07F));
                // The central dome ignores the plank work above and takes the rim colour,
                // brightest at the very centre.
                if (v < 0.123F) {
                    ShaderMath.copyVec3(out, rim);
                    ShaderMath.scaleInPlace(out, 0.75F + 0.5F * ShaderMath.smoothstep(0.12F, 0.0F, v));
                }

                // Thin dark ring at v = 0.135, just outside the dome edge at 0.123.
                ShaderMath.lerpInto(out, BLACK, 0.4F * ShaderMath.smoothstep(0.02F, 0.0F, Math.abs(v - 0.135F)));
                out[3] = 1.0F;
            }
        });
        // Strap colour is the primary colour darkened by half.
        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.5F), out));
    }

    /**
     * Backpack: main bag, overhanging lid, front pocket and a rolled bedroll on top, with both
     * straps.
     */
    private static void buildBackpack(ModelBuilder b) {
        b.beginPart("pack", null, 0, 0, 0, 0, 0, 0);
        // Main bag, 6.8 wide and 3 deep. Faces 4 and 5 skip the vertical gradient; the other four
        // fade in brightness along v.
        b.addBox(-3.4F, -4.4F, 0.0F, 3.4F, 4.9F, 3.0F, (face, u, v, ctx, out) -> {
            applyGrain(u, v, ctx.uvFrom, out);
            if (face != 4 && face != 5) {
                ShaderMath.scaleInPlace(out, 0.86F + 0.2F * ShaderMath.smoothstep(1.0F, 0.2F, v));
            }
        });
        // Lid box, slightly larger than the bag on every side so it overhangs, and lightened 12%
        // toward white.
        b.addBox(-3.6F, -4.8F, -0.1F, 3.6F, -0.9F, 3.35F, (face, u, v, ctx, out) -> {
            applyGrain(u, v, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.12F), out);
            if (face == 1) {
                // (u - 0.5)·7.2 turns u into model units across the 7.2-wide lid, so the
                // thresholds below are distances: a strap tab within 0.55 of the centre.
                float x = (u - 0.5F) * 7.2F;
                float tab = Math.abs(x) - 0.55F;
                ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(tab, 0.06F));
                // Box-shaped distance for a buckle 1.7 wide and centred at v = 0.8. Using |d| -
                // 0.13 outlines the box instead of filling it.
                float d = Math.max(Math.abs(x) - 0.85F, Math.abs(v - 0.8F) * 3.9F - 0.5F);
                ShaderMath.lerpInto(out, STEEL, ShaderMath.edgeFalloff(Math.abs(d) - 0.13F, 0.06F));
                ShaderMath.scaleInPlace(out, 1.0F - 0.3F * ShaderMath.smoothstep(0.94F, 1.0F, v));
            }
        });
        // Front pocket, 4.8 wide and 3.7 tall, set on the bag's front at z 3.0.
        b.addBox(-2.4F, 0.4F, 3.0F, 2.4F, 4.1F, 3.9F, (face, u, v, ctx, out) -> {
            applyGrain(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.12F), out);
            if (face == 1) {
                ShaderMath.lerpInto(out, STEEL, 0.9F * ShaderMath.edgeFalloff(Math.abs(v - 0.22F) - 0.035F, 0.02F));
                // Scaling u by the pocket width 4.8 and v by its height 3.7 gives round model-unit
                // distances, so the button at (0.8, 0.3) is a true circle of radius 0.28.
                float d = (float)Math.hypot((u - 0.8F) * 4.8F, (v - 0.3F) * 3.7F) - 0.28F;
                ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(d, 0.06F));
            }
        });
        // The bedroll is turned by HALF_PI in the last rotation argument so it lies across the top
        // at y -5.6. No translate reset follows; the straps are added in their own part.
        b.setTransform(0, -5.6F, 1.6F, 0, 0, HALF_PI, 1.0F, 1.0F, 1.0F);
        b.addRevolved(new float[]{0.0F, -3.7F, 1.15F, -3.7F, 1.15F, 3.7F, 0.0F, 3.7F}, 12, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            float grain = 0.9F + 0.1F * ShaderMath.gradientNoise2(u * 30.0F, v * 60.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * grain);
            // rim is the distance from the nearer end of the roll. Within 0.119 of either end the
            // sine adds tight spiral ridges.
            float rim = Math.min(v, 1.0F - v);
            if (rim < 0.119F) {
                ShaderMath.scaleInPlace(out, 0.75F + 0.3F * ShaderMath.sin(rim * 190.0F));
            }

            // Two thin dark tie lines where |v - 0.5| = 0.22, at v 0.28 and 0.72.
            ShaderMath.lerpInto(out, BLACK, 0.55F * ShaderMath.edgeFalloff(Math.abs(Math.abs(v - 0.5F) - 0.22F) - 0.014F, 0.006F));
            out[3] = 1.0F;
        });
        addStraps(b, 0, (u, v, ctx, out) -> applyShade(u, v, ctx.uvTo, out));
    }

    /**
     * Shared fabric texture for the backpack boxes: a fine sine weave at 150 cycles and coarser
     * noise, then darkening within 0.07 of any UV border so each face gets a seam outline. out
     * must have four slots.
     */
    private static void applyGrain(float u, float v, float[] base, float[] out) {
        ShaderMath.copyVec3(out, base);
        ShaderMath.scaleInPlace(out, 0.9F + 0.06F * ShaderMath.sin(u * 150.0F) * ShaderMath.sin(v * 150.0F) + 0.08F * ShaderMath.gradientNoise2(u * 14.0F, v * 14.0F));
        // Distance to the nearest of the four UV borders: 0 on a border and 0.5 at the face
        // centre.
        float rim = Math.min(Math.min(u, 1.0F - u), Math.min(v, 1.0F - v));
        ShaderMath.scaleInPlace(out, 1.0F - 0.28F * ShaderMath.smoothstep(0.07F, 0.0F, rim));
        out[3] = 1.0F;
    }

    /**
     * TNT: three sticks with centre tape and letters, two bands, three fuses meeting at a spark,
     * and both straps. The spark shaders read ctx.intensity, matching the tnt entry's animated
     * flag.
     */
    private static void buildTnt(ModelBuilder b) {
        b.beginPart("sticks", null, 0, 0.2F, 0, 0, 0, 0);
        float radius = 1.45F;

        // Sticks at x = -2.95, 0 and 2.95, each pushed to z 1.55.
        for (int i = -1; i <= 1; i++) {
            // Captured per stick so each lambda draws its own letter.
            VectorFont text = SAMPLERS[1 - i];
            b.translate2(i * 2.95F, 0, 1.55F);
            b.addRevolved(new float[]{0.0F, -4.7F, radius, -4.7F, radius, 4.7F, 0.0F, 4.7F}, 12, (u, v, ctx, out) -> {
                // v spans the stick plus both caps. v = 0 gives -1.45 and v = 1 gives 10.85, so
                // the 0..9.4 body sits between caps of depth radius. The cap cut comes at v ≈
                // 1.45/12.3 ≈ 0.118.
                float length = v * (9.4F + 2.0F * radius) - radius;
                ShaderMath.copyVec3(out, ctx.uvFrom);
                ShaderMath.scaleInPlace(out, pulse(u));
                // Caps use a fixed bone colour instead of the item colour.
                if (length < 0.0F || length > 9.4F) {
                    ShaderMath.copyVec3(out, ShaderMath.lerpVec(BONE, BLACK, 0.25F));
                } else {
                    // tape is negative for length 3.2 to 6.2, a 3-unit band around the middle of
                    // the stick.
                    float tape = Math.abs(length - 4.7F) - 1.5F;
                    ShaderMath.lerpInto(out, ShaderMath.lerpVec(BONE, BLACK, 0.25F - 0.25F * pulse(u)), ShaderMath.edgeFalloff(tape, 0.06F));
                    float cell = 2.0F;
                    // Converts u into arc length from u = 0.25 (around the side facing the
                    // viewer), in cells of 2 units. py places the glyph centre at the stick's
                    // mid-length.
                    float px = (u - 0.25F) * TAU * radius / cell;
                    float py = (length - 4.7F) / cell + 0.5F;
                    // The letter is drawn only inside the tape and within one cell of arc from its
                    // centre, so it does not repeat around the stick.
                    if (tape < 0.0F && Math.abs(px) < 1.0F) {
                        ShaderMath.lerpInto(out, BLACK, ShaderMath.edgeFalloff(text.distanceTo(px, py, 0.5F) - 0.14F, 0.05F));
                    }
                }

                out[3] = 1.0F;
            });
        }

        // Two bands that tie the bundle, at y = -2.9 and 2.9.
        for (int side = -1; side <= 1; side += 2) {
            float y = side * 2.9F;
            float bandRadius = radius + 0.12F;
            float[] band = new float[21 * 4];

            // 21 points close the loop (k = 0 and k = 20 coincide). The right half of the circle
            // is shifted to the right stick (+2.95) and k 6 to 15 to the left stick (-2.95). At k
            // = 0 x = 2.95 + 1.57 = 4.52, and at k = 10 x = -4.52, so the band hugs the outside of
            // the bundle.
            for (int k = 0; k <= 20; k++) {
                double angle = Math.PI * 2 * k / 20.0;
                // The sign change between k = 5 and k = 6 jumps the path from x 2.95 to about
                // -3.44, which makes the straight run across the top of the middle stick.
                band[k * 4] = (k > 5 && k <= 15 ? -1.0F : 1.0F) * 2.95F + bandRadius * (float)Math.cos(angle);
                band[k * 4 + 1] = y;
                band[k * 4 + 2] = 1.55F + bandRadius * (float)Math.sin(angle);
                band[k * 4 + 3] = 0.24F;
            }

            // Clears the last stick offset, because the band points are already in absolute
            // coordinates.
            b.translate2(0, 0, 0);
            b.addTube(band, 4, (u, v, ctx, out) -> {
                ShaderMath.copyVec3(out, ctx.uvTo);
                ShaderMath.scaleInPlace(out, 0.8F + 0.3F * pulse(u));
                out[3] = 1.0F;
            });
        }

        b.translate2(0, 0, 0);

        // Fuses start at the top of each stick (y -4.7) and all end at the same point (0.3, -7.4,
        // 1.8), where the spark part sits.
        for (int i = -1; i <= 1; i++) {
            b.addTube(new float[]{i * 2.95F, -4.7F, 1.55F, 0.2F, i * 2.4F, -5.9F, 1.6F, 0.2F, i * 0.9F, -6.7F, 1.7F, 0.2F, 0.3F, -7.4F, 1.8F, 0.2F}, 4, (u, v, ctx, out) -> {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(BONE, BLACK, 0.45F + 0.2F * ShaderMath.sin(v * 40.0F)));
                out[3] = 1.0F;
            });
        }

        // The spark is a child of "sticks", placed at the shared fuse end, and carries a wave
        // setting on axis 'S'.
        b.beginPart("spark", "sticks", 0.3F, -7.5F, 1.8F, 0, 0, 0).addWave('S', 0.0F, 0.45F, 0.0F);
        // Both spark planes share this shader. left and top run from 0 at the centre to 1 at the
        // quad edge.
        ModelBuilder.Shader hiss = (u, v, ctx, out) -> {
            float left = Math.abs(u - 0.5F) * TWO;
            float top = Math.abs(v - 0.5F) * TWO;
            float jag = 0.7F + 0.3F * ShaderMath.sin(ctx.intensity * 1.3F);
            // sqrt(left) + sqrt(top) has pinched, star-like level curves. jag moves between 0.4
            // and 1.0 with ctx.intensity, so the star grows and shrinks over time.
            float d = (float)(Math.sqrt(left) + Math.sqrt(top)) - jag;
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ShaderMath.unpackColor(16757504), WHITE, ShaderMath.smoothstep(0.0F, -0.6F, d)));
            out[3] = ShaderMath.clamp01(ShaderMath.edgeFalloff(d, 0.08F) + 0.5F * ShaderMath.smoothstep(0.8F, 0.0F, (float)Math.hypot(left, top)));
        };
        // The spark is drawn on two crossed planes, one in XY and one in the x = 0 plane, so it
        // shows from the front and from the side.
        b.addQuadXY(-1.3F, -1.3F, 1.3F, 1.3F, 0.0F, hiss);
        b.addPanel(new float[]{0.0F, -1.3F, -1.3F, 0.0F, -1.3F, 1.3F, 0.0F, 1.3F, 1.3F, 0.0F, 1.3F, -1.3F}, hiss);
        addStraps(b, 0, (u, v, ctx, out) -> applyShade(u, v, ctx.uvTo, out));
    }

    /**
     * Guitar: a two-lobed body, neck and headstock, slung diagonally with one strap on the +1
     * side.
     */
    private static void buildGuitar(ModelBuilder b) {
        b.beginPart("guitar", null, -0.5F, 1.0F, 0.3F, 0, 0, 0.72F);

        // i = 0 makes the larger upper lobe centred at y 3.3 and i = 1 the smaller lower lobe at
        // -0.6. The two overlap to form the waist.
        for (int i = 0; i < 2; i++) {
            boolean upper = i == 0;
            float width = upper ? 3.5F : 2.7F;
            float height = upper ? 3.0F : 2.4F;
            float cy = upper ? 3.3F : -0.6F;
            // width, height and cy are fresh locals each pass, so every lambda captures its own
            // lobe's size.
            b.addEllipsoid(0.0F, cy, 0.6F, width, height, 0.85F, 20, 10, (u, v, ctx, out) -> {
                // Rebuilds the surface point from u and v with the same parameterisation as the
                // ellipsoid. z is on a unit scale (not × 0.85), and z > 0 picks the front half.
                float sv = ShaderMath.sin(v * PI);
                float x = width * sv * ShaderMath.cos(u * TAU);
                float y = cy - height * ShaderMath.cos(v * PI);
                float z = sv * ShaderMath.sin(u * TAU);
                ShaderMath.copyVec3(out, ctx.uvTo);
                ShaderMath.scaleInPlace(out, 0.75F + 0.3F * sv);
                // Soundboard details are painted only on the front half.
                if (z > 0.0F) {
                    float front = ShaderMath.smoothstep(0.25F, 0.45F, z);
                    float grain = 0.06F + 0.07F * ShaderMath.sin(x * 9.0F + ShaderMath.gradientNoise2(x * 2.0F, y * 0.6F) * 3.0F);
                    ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvFrom, BLACK, grain), front);
                    ShaderMath.lerpInto(out, ctx.uvTo, 0.5F * front * ShaderMath.smoothstep(0.75F, 0.3F, z));
                    // Sound hole centred at (0, 1.05), in the lobe overlap: a ring at radius 1.3
                    // and a dark fill inside radius 1.0.
                    float hole = (float)Math.hypot(x, y - 1.05F);
                    ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.3F), ShaderMath.edgeFalloff(Math.abs(hole - 1.3F) - 0.1F, 0.07F));
                    ShaderMath.lerpInto(out, BLACK, 0.9F * ShaderMath.edgeFalloff(hole - 1.0F, 0.07F));
                    float[] rosette = ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.5F);
                    // Rectangle 2.6 wide and 0.52 tall at y 4.2, painted as a darker bar.
                    float rosetteD = Math.max(Math.abs(x) - 1.3F, Math.abs(y - 4.2F) - 0.26F);
                    ShaderMath.lerpInto(out, rosette, ShaderMath.edgeFalloff(rosetteD, 0.07F));
                    // Tick marks every 0.2 units in x. bridge is the distance to the nearest tick
                    // centre, drawn only within |x| < 0.5 and below y 4.2.
                    float tick = (x + 0.5F) / 0.2F;
                    float tf = tick - (float)Math.floor(tick) - 0.5F;
                    float bridge = Math.abs(tf) * 0.2F;
                    if (Math.abs(x) < 0.5F && y < 4.2F) {
                        ShaderMath.lerpInto(out, STEEL, 0.75F * ShaderMath.edgeFalloff(bridge - 0.035F, 0.05F));
                    }
                }

                out[3] = 1.0F;
            });
        }

        // Neck from y -9.6 to -1.6. Face 1 gets 11 fret bars along v and 6 strings across u.
        b.addBox(-0.6F, -9.6F, 0.95F, 0.6F, -1.6F, 1.5F, (face, u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvTo, BLACK, face == 1 ? 0.55F : 0.2F));
            if (face == 1) {
                float frets = v * 11.0F;
                ShaderMath.lerpInto(out, STEEL, 0.9F * ShaderMath.edgeFalloff(Math.abs(frets - (float)Math.floor(frets) - 0.5F) - 0.08F, 0.08F));
                // Distance from the nearest of six string centre lines across the fingerboard
                // width.
                float strings = Math.abs(u * 6.0F - (float)Math.floor(u * 6.0F) - 0.5F);
                ShaderMath.lerpInto(out, ShaderMath.lerpVec(STEEL, WHITE, 0.3F), 0.7F * ShaderMath.edgeFalloff(strings - 0.09F, 0.12F));
            }

            out[3] = 1.0F;
        });
        // Headstock above the neck (y -11.8 to -9.6).
        b.addBox(-0.95F, -11.8F, 0.85F, 0.95F, -9.6F, 1.45F, (face, u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.25F));
            if (face == 1) {
                float sv = v * 3.0F;
                float fv = sv - (float)Math.floor(sv) - 0.5F;
                // Three rows along v and two columns at u = 0.2 and 0.8 (|u - 0.5| = 0.3) give six
                // tuning pegs.
                float pegs = (float)Math.hypot((Math.abs(u - 0.5F) - 0.3F) * 1.9F, fv * 0.73F) - 0.17F;
                ShaderMath.lerpInto(out, ShaderMath.lerpVec(STEEL, WHITE, 0.3F), ShaderMath.edgeFalloff(pegs, 0.06F));
            }

            out[3] = 1.0F;
        });
        addStraps(b, 1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.35F), out));
    }

    /**
     * Jetpack: twin tanks, a central box with a gauge, two animated flame sheets below the
     * nozzles, and both straps.
     */
    private static void buildJetpack(ModelBuilder b) {
        b.beginPart("jetpack", null, 0, 0, 0, 0, 0, 0);

        // Tanks at x = ±2.25, pushed back to z 2.0. The offset is reset to zero before the central
        // box.
        for (int side = -1; side <= 1; side += 2) {
            b.translate2(side * 2.25F, 0, 2.0F);
            // Eight (x, y) profile pairs: a rounded top, a straight body to y 2.9, then a
            // narrowing nozzle from y 3.6.
            b.addRevolved(new float[]{0.0F, -5.5F, 0.9F, -5.35F, 1.5F, -4.8F, 1.75F, -4.0F, 1.75F, 2.9F, 1.3F, 3.6F, 0.85F, 3.9F, 1.3F, 5.1F}, 14, (u, v, ctx, out) -> {
                ShaderMath.copyVec3(out, ctx.uvFrom);
                ShaderMath.scaleInPlace(out, 0.62F + 0.45F * pulse(u));
                ShaderMath.lerpInto(out, WHITE, 0.5F * ShaderMath.smoothstep(0.06F, 0.0F, Math.abs(u - 0.32F)));
                ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(Math.abs(v - 0.2F) - 0.035F, 0.008F));
                ShaderMath.scaleInPlace(out, 1.0F - 0.35F * ShaderMath.smoothstep(0.012F, 0.0F, Math.abs(v - 0.62F)) - 0.35F * ShaderMath.smoothstep(0.012F, 0.0F, Math.abs(v - 0.11F)));
                ShaderMath.lerpInto(out, BLACK, 0.7F * ShaderMath.smoothstep(0.8F, 0.95F, v));
                out[3] = 1.0F;
            });
        }

        b.translate2(0, 0, 0);
        // Central box between the tanks with a round gauge on face 1.
        b.addBox(-1.3F, -3.2F, 0.1F, 1.3F, 2.3F, 2.7F, (face, u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.5F));
            ShaderMath.scaleInPlace(out, 0.85F + 0.25F * (1.0F - v));
            if (face == 1) {
                // Elliptical distance from the gauge centre, scaled so it is round on the
                // 2.6-wide, 5.5-tall box face.
                float ring = (float)Math.hypot((u - 0.5F) * 2.6F, (v - 0.3F) * 5.5F);
                ShaderMath.lerpInto(out, BONE, ShaderMath.edgeFalloff(ring - 0.7F, 0.07F));
                ShaderMath.lerpInto(out, BLACK, ShaderMath.edgeFalloff(Math.abs(ring - 0.7F) - 0.1F, 0.07F));
                // Needle: a thin line through the gauge centre at a fixed slope, cut off at ring
                // distance 0.6.
                float d = Math.max(Math.abs((u - 0.5F) * 2.6F - (0.3F - v) * 5.5F * 0.6F) - 0.09F, ring - 0.6F);
                ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(d, 0.07F));
            }

            out[3] = 1.0F;
        });

        // nozzleX matches the tank x. tailReach seeds each flame's noise with a different offset
        // (±3.3), so the two flames differ.
        for (int side = -1; side <= 1; side += 2) {
            float nozzleX = side * 2.25F;
            float tailReach = side * 3.3F;
            ModelBuilder.Shader flame = (u, v, ctx, out) -> {
                // span is 0 on the flame centre line and 1 at the quad side. half is the allowed
                // half-width: 0.95 at v = 0 narrowing to 0.45 at v = 1.
                float span = Math.abs(u - 0.5F) * TWO;
                // At the centre (span 0) body is 0.8 + 0.495 = 1.295 at v = 0 and 0.395 at v = 1,
                // so the flame is hottest at the nozzle and fades with distance.
                float half = 0.45F + 0.5F * (float)Math.sqrt(1.0F - v);
                float body = (1.0F - span / half) * 0.8F + (0.55F - v) * 0.9F;
                // Animated noise scrolls along v with ctx.intensity. Its weight rises from 0.2 at
                // the nozzle to 1.15 at the tail, so the flame tears apart further out.
                float breakup = (1.0F - (0.5F + 0.5F * ShaderMath.fbm3(u * 2.2F + tailReach, v * 2.0F - ctx.intensity * 0.22F, ctx.intensity * 0.03F, 3))) * (0.2F + 0.95F * v);
                float intensity = body - breakup;
                ShaderMath.copyVec3(out, ctx.uvTo);
                ShaderMath.lerpInto(out, ShaderMath.unpackColor(16769162), ShaderMath.smoothstep(0.2F, 0.6F, intensity));
                ShaderMath.lerpInto(out, WHITE, 0.8F * ShaderMath.smoothstep(0.6F, 1.0F, intensity));
                // Alpha rises over intensity 0 to 0.16, so every pixel with intensity at or below
                // zero is cut out.
                out[3] = ShaderMath.smoothstep(0.0F, 0.16F, intensity);
            };
            // Each flame is a 3.2-wide XY quad from y 5 to 11, crossed with a panel in the plane x
            // = nozzleX spanning z 0.4 to 3.6.
            b.addQuadXY(nozzleX - 1.6F, 5.0F, nozzleX + 1.6F, 11.0F, 2.0F, flame);
            b.addPanel(new float[]{nozzleX, 5.0F, 0.4F, nozzleX, 5.0F, 3.6F, nozzleX, 11.0F, 3.6F, nozzleX, 11.0F, 0.4F}, flame);
        }

        addStraps(b, 0, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.7F), out));
    }

    /**
     * Quiver: a tilted tube with stitched seams, five arrows fanning from its mouth, and one strap
     * on the -1 side.
     */
    private static void buildQuiver(ModelBuilder b) {
        b.beginPart("quiver", null, 0.3F, 0.6F, 0.2F, 0, 0, -0.5F);
        // Centres the revolved body at z 1.6. The translate is reset before the arrows.
        b.translate2(0, 0, 1.6F);
        b.addRevolved(new float[]{1.25F, -4.9F, 1.6F, -5.2F, 1.65F, -4.6F, 1.5F, 4.4F, 1.05F, 5.3F, 0.0F, 5.5F}, 12, (u, v, ctx, out) -> {
            applyShade(u, v, ctx.uvFrom, out);
            ShaderMath.scaleInPlace(out, pulse(u));
            float seam = Math.min(Math.abs(v - 0.14F), Math.abs(v - 0.8F)) - 0.035F;
            ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(seam, 0.008F));
            // Twenty-four stitch marks around the circumference, shown only along the seam edges
            // by the next line.
            float roll = ShaderMath.smoothstep(0.4F, 0.6F, ShaderMath.sin(u * TAU * 24.0F) * 0.5F + 0.5F);
            // Stitches sit 0.012 either side of each seam at v 0.14 and 0.8.
            ShaderMath.lerpInto(out, BONE, 0.8F * roll * ShaderMath.edgeFalloff(Math.abs(Math.abs(seam) - 0.012F) - 0.004F, 0.004F));
            ShaderMath.scaleInPlace(out, 1.0F - 0.6F * ShaderMath.smoothstep(0.05F, 0.0F, v));
        });

        // Each row is {x, lift, tailY, variant}: lateral offset, depth, tail end and a colour
        // switch. Shafts run from a point at 60% of that offset on the quiver mouth (y -4.6) out
        // to (x, tailY, lift), so they fan outward.
        for (float[] spawn : new float[][]{{-0.6F, 1.2F, -8.6F, 0}, {0.5F, 1.5F, -8.0F, 1}, {0.0F, 2.1F, -9.0F, 2}, {-0.3F, 1.9F, -7.6F, 3}, {0.7F, 1.0F, -8.3F, 4}}) {
            float x = spawn[0];
            float lift = spawn[1];
            float tailY = spawn[2];
            float variant = spawn[3];
            b.translate2(0, 0, 0);
            b.addTube(new float[]{x * 0.6F, -4.6F, 1.6F + (lift - 1.6F) * 0.6F, 0.14F, x, tailY, lift, 0.14F}, 4, (u, v, ctx, out) -> {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(BONE, BLACK, 0.3F));
                out[3] = 1.0F;
            });
            ModelBuilder.Shader fletch = (u, v, ctx, out) -> {
                float span = Math.abs(u - 0.5F) * TWO;
                // Even variants (0, 2, 4) use the secondary colour and odd ones a 60% lightened
                // version, so neighbouring arrows alternate.
                ShaderMath.copyVec3(out, variant % TWO == 0.0F ? ctx.uvTo : ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.6F));
                ShaderMath.scaleInPlace(out, 0.82F + 0.18F * ShaderMath.sin((v * TWO + span) * 22.0F));
                // taper is the fletching half-width: 0.25 at v = 0, full by v = 0.5, then closed
                // off toward v = 1.
                float taper = Math.min(1.0F, 0.25F + v * 1.5F) * ShaderMath.smoothstep(1.0F, 0.9F, v);
                float rib = 1.0F - ShaderMath.edgeFalloff(span - 0.12F, 0.05F);
                out[3] = ShaderMath.edgeFalloff(span - taper, 0.1F) * rib;
            };
            // Fletching 1.5 wide, starting 0.2 past the tail point and running 2.2 units along y,
            // crossed by a panel in the x plane for side views.
            b.addQuadXY(x - 0.75F, tailY + 0.2F, x + 0.75F, tailY + 2.4F, lift, fletch);
            b.addPanel(new float[]{x, tailY + 0.2F, lift - 0.75F, x, tailY + 0.2F, lift + 0.75F, x, tailY + 2.4F, lift + 0.75F, x, tailY + 2.4F, lift - 0.75F}, fletch);
        }

        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.25F), out));
    }

    /**
     * Flag: a tall pole with finial, three chained cloth strips that draw the entry's label as
     * text, and one strap. Its id is the one build special-cases.
     */
    private static void buildFlag(ModelBuilder b) {
        b.beginPart("pole", null, -2.4F, 0, 0.7F, 0, 0, 0);
        // Pole runs from y 6.0 up to -22.2. The finial sphere sits 0.5 beyond its end.
        b.addTube(new float[]{0.0F, 6.0F, 0.0F, 0.36F, 0.0F, -22.2F, 0.0F, 0.36F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.unpackColor(4863270));
            ShaderMath.scaleInPlace(out, 0.7F + 0.5F * pulse(u));
            out[3] = 1.0F;
        });
        b.addEllipsoid(0.0F, -22.7F, 0.0F, 0.7F, 0.7F, 0.7F, 8, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ShaderMath.unpackColor(14263361), WHITE, 0.35F * ShaderMath.smoothstep(0.6F, 0.1F, v)));
            out[3] = 1.0F;
        });
        // fabric is the width of each strip and lift its height. Three strips make a 9.9 × 6.6
        // cloth.
        float fabric = 3.3F;
        float lift = 6.6F;

        for (int strip = 0; strip < 3; strip++) {
            // A copy of the loop counter, because a lambda cannot capture strip, which changes
            // each pass.
            int stripIndex = strip;
            // Strip 0 hangs from the pole at (0.3, -21.9). Each later strip is a child of the
            // previous one, offset by fabric in x. The wave's second setting grows 0.08 per strip
            // and its last setting lags 1.1 per strip, so each strip is driven with its own wave
            // values.
            b.beginPart("cloth" + strip, strip == 0 ? "pole" : "cloth" + (strip - 1), strip == 0 ? 0.3F : fabric, strip == 0 ? -21.9F : 0, 0, 0, 0, 0)
                .addWave('y', 0.2F + 0.08F * strip, 0.13F, -strip * 1.1F);
            b.addPanel(new float[]{0.0F, 0.0F, 0.0F, fabric, 0.0F, 0.0F, fabric, lift, 0.0F, 0.0F, lift, 0.0F}, (u, v, ctx, out) -> {
                // slot is a 0..1 coordinate across the whole cloth. Strip 1 at u = 0.5 gives slot
                // 0.5, the centre, so the stripes and text line up across the strips.
                float slot = (stripIndex + u) / 3.0F;
                ShaderMath.copyVec3(out, ctx.uvFrom);
                ShaderMath.scaleInPlace(out, 0.86F + 0.14F * ShaderMath.sin(slot * 9.0F + 1.0F) + 0.05F * ShaderMath.gradientNoise2(slot * 60.0F, v * 40.0F));
                // Distance in model units to the nearest outer edge of the whole cloth, not of
                // this strip. The border stripe sits 0.55 ± 0.14 units in.
                float edge = Math.min(Math.min(slot * 3.0F * fabric, (1.0F - slot) * 3.0F * fabric), Math.min(v, 1.0F - v) * lift);
                ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(Math.abs(edge - 0.55F) - 0.14F, 0.07F));
                // Called once per texel with the same label, so the cache avoids refitting the
                // text each time.
                VectorFont text = cachedSampler(ctx.label);
                if (text.getWidth() > 0.0F) {
                    // Scale that fits the text into a 7.4 × 4.3 area, with 0.3 of padding added to
                    // each text dimension. Whichever dimension fits worse sets the size.
                    float size = Math.min(7.4F / (text.getWidth() + 0.3F), 4.3F / (text.getHeight() + 0.3F));
                    float px = (slot - 0.5F) * 3.0F * fabric / size;
                    // Converts cloth coordinates to text units. Adding half the text height
                    // centres it vertically.
                    float py = (v - 0.5F) * lift / size + text.getHeight() / 2.0F;
                    // The falloff width 1/(14·size) shrinks as the text grows, which keeps the
                    // stroke edge about the same softness in model units.
                    ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(text.distanceTo(px, py, 0.5F) - 0.125F, 1.0F / (14.0F * size)));
                }

                out[3] = 1.0F;
            });
        }

        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.unpackColor(3811870), out));
    }

    /**
     * Returns the fitted text for a label, building it once per distinct string.
     */
    private static VectorFont cachedSampler(String text) {
        // Drop the whole cache once it holds more than 32 texts
        if (CACHE.size() > 32) {
            CACHE.clear();
        }

        // With the clear done first, the map holds at most 33 entries between clears when used
        // from one thread. Concurrent callers can pass the size check together.
        return CACHE.computeIfAbsent(text, t -> VectorFont.fitText(t, 0.5810811F));
    }

    /**
     * Staff: a long shaft, three claws holding an animated orb, and one strap on the +1 side.
     */
    private static void buildStaff(ModelBuilder b) {
        b.beginPart("staff", null, 0.6F, 0.4F, 0.4F, 0, 0, 0.5F);
        b.addTube(new float[]{0.0F, 10.0F, 0.4F, 0.36F, 0.3F, 0.0F, 0.4F, 0.44F, 0.0F, -9.6F, 0.4F, 0.5F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            double wrap = 0.5 + 0.5 * Math.sin((v * 12.0F + u) * TAU);
            ShaderMath.scaleInPlace(out, pulse(u) * (0.82F + 0.3F * (float)Math.pow(wrap, 3.0)));
            out[3] = 1.0F;
        });

        // Three claws at 120° spacing, rotated 0.5 rad from the x axis. Each bows out to 1.9 from
        // the axis and curls back to 1.0 while thinning to 0.08, cupping the orb at y -11.7.
        for (int rune = 0; rune < 3; rune++) {
            double angle = Math.PI * 2 * rune / 3.0 + 0.5;
            float cx = (float)Math.cos(angle);
            float cz = (float)Math.sin(angle);
            b.addTube(new float[]{0.3F * cx, -9.4F, 0.4F + 0.3F * cz, 0.34F, 1.7F * cx, -10.4F, 0.4F + 1.7F * cz, 0.3F, 1.9F * cx, -11.9F, 0.4F + 1.9F * cz, 0.24F, 1.0F * cx, -13.3F, 0.4F + 1.0F * cz, 0.08F}, 5, (u, v, ctx, out) -> {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.3F));
                ShaderMath.scaleInPlace(out, pulse(u));
                out[3] = 1.0F;
            });
        }

        // The orb's fbm3 noise scrolls with ctx.intensity, and glow squared pushes bright areas
        // toward white.
        b.addEllipsoid(0.0F, -11.7F, 0.4F, 1.45F, 1.45F, 1.45F, 14, 10, (u, v, ctx, out) -> {
            float glow = 0.5F + 0.5F * ShaderMath.fbm3(u * 4.0F + ctx.intensity * 0.02F, v * 3.0F, ctx.intensity * 0.017F, 2);
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.25F + 0.6F * glow * glow));
            out[3] = 1.0F;
        });
        addStraps(b, 1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.4F), out));
    }

    /**
     * Scythe: a curved handle tube, a blade whose outline is cut from one flat panel by alpha, and
     * one strap.
     */
    private static void buildScythe(ModelBuilder b) {
        b.beginPart("scythe", null, 0.4F, 0.4F, 0.4F, 0, 0, -0.42F);
        b.addTube(new float[]{0.0F, 10.2F, 0.4F, 0.36F, 0.5F, 0.0F, 0.4F, 0.4F, 0.0F, -10.2F, 0.4F, 0.4F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            ShaderMath.scaleInPlace(out, pulse(u) * (0.9F + 0.2F * ShaderMath.gradientNoise2(u * 8.0F, v * 60.0F)));
            out[3] = 1.0F;
        });
        // The blade panel spans x -8.3..0.3 and y -10.9..-5.7. The shader carves a crescent out of
        // this rectangle.
        b.addPanel(new float[]{-8.3F, -10.9F, 0.4F, 0.3F, -10.9F, 0.4F, 0.3F, -5.7F, 0.4F, -8.3F, -5.7F, 0.4F}, (u, v, ctx, out) -> {
            // gx and gy are panel coordinates shifted so that the crescent's circle centre is the
            // origin. rho is the distance from that centre.
            float gx = u * 8.6F - 8.5F;
            float gy = v * 5.2F - 9.6F;
            float rho = (float)Math.hypot(gx, gy);
            // Angle measured from straight down, normalised so that 0.96 rad of arc maps to theta
            // 0..1.
            float theta = (float)((-Math.PI / 2.0 - Math.atan2(gy, gx)) / 0.96);
            // Blade thickness: 1.75 at theta 0, thinning to 0 at theta 1. At theta 0.5 it is
            // 1.75·(1 - 0.5^1.3) ≈ 1.04.
            float tip = 1.75F * (1.0F - (float)Math.pow(ShaderMath.clamp01(theta), 1.3));
            // Inside the blade all four terms are negative: within the outer radius 9.4, outside
            // 9.4 - tip, and theta between 0 and 1.
            float d = Math.max(Math.max(rho - 9.4F, 9.4F - tip - rho), Math.max(-theta * 3.0F, (theta - 1.0F) * 3.0F));
            ShaderMath.copyVec3(out, ctx.uvFrom);
            // pos runs from 0 at the outer edge to 1 at the inner edge. The 0.05 floor avoids
            // dividing by zero where tip reaches 0.
            float pos = ShaderMath.clamp01((9.4F - rho) / Math.max(tip, 0.05F));
            ShaderMath.scaleInPlace(out, 0.62F + 0.5F * pos + 0.25F * ShaderMath.smoothstep(0.75F, 1.0F, pos));
            out[3] = ShaderMath.edgeFalloff(d, 0.07F);
        });
        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.2F), out));
    }

    /**
     * Trident: a shaft with rings, a crossbar and three prongs sharing one metal shader, and one
     * strap.
     */
    private static void buildTrident(ModelBuilder b) {
        b.beginPart("trident", null, 0.5F, 0.4F, 0.4F, 0, 0, 0.5F);
        b.addTube(new float[]{0.0F, 10.2F, 0.4F, 0.38F, 0.0F, -8.4F, 0.4F, 0.38F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            ShaderMath.scaleInPlace(out, pulse(u) * (0.9F + 0.25F * (float)Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 9.0F), 8.0)));
            out[3] = 1.0F;
        });
        ModelBuilder.Shader metal = (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.45F * ShaderMath.smoothstep(0.6F, 1.0F, v)));
            ShaderMath.scaleInPlace(out, 0.75F + 0.4F * pulse(u));
            out[3] = 1.0F;
        };
        // The crossbar calls metal with v pinned at 0.3, below the 0.6 start of its tip highlight,
        // so the whole bar shades evenly.
        b.addTube(new float[]{-2.5F, -8.6F, 0.4F, 0.36F, 2.5F, -8.6F, 0.4F, 0.36F}, 6, (u, v, ctx, out) -> metal.shade(u, 0.3F, ctx, out));
        b.addTube(new float[]{0.0F, -8.4F, 0.4F, 0.4F, 0.0F, -12.2F, 0.4F, 0.3F, 0.0F, -13.9F, 0.4F, 0.04F}, 6, metal);

        // The side prongs start at the crossbar ends (x = ±2.5), bow out to 2.8 and taper to
        // points at y -12.8.
        for (int side = -1; side <= 1; side += 2) {
            b.addTube(new float[]{2.5F * side, -8.6F, 0.4F, 0.34F, 2.8F * side, -10.4F, 0.4F, 0.3F, 2.5F * side, -11.6F, 0.4F, 0.24F, 2.2F * side, -12.8F, 0.4F, 0.04F}, 6, metal);
        }

        addStraps(b, 1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.55F), out));
    }

    /**
     * Axe: a handle tube and a double-bitted head cut from one quad by alpha, with one strap.
     */
    private static void buildAxe(ModelBuilder b) {
        b.beginPart("axe", null, 0.5F, 0.4F, 0.4F, 0, 0, -0.55F);
        b.addTube(new float[]{0.0F, 9.6F, 0.4F, 0.42F, 0.0F, -9.0F, 0.4F, 0.42F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            float grain = 0.9F + 0.2F * ShaderMath.gradientNoise2(u * 8.0F, v * 60.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * grain);
            // Twenty-two grooves per unit of v, switched on only past v ≈ 0.55, so the grip end is
            // scored and the rest is smooth.
            float kerf = 0.35F * ShaderMath.smoothstep(0.55F, 0.6F, v) * (float)Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 22.0F), 2.0);
            ShaderMath.scaleInPlace(out, 1.0F - kerf);
            out[3] = 1.0F;
        });
        b.addQuadXY(-4.6F, -9.4F, 4.6F, -3.2F, 0.4F, (u, v, ctx, out) -> {
            // span is the distance from the handle in model units (0 to 4.6 on the 9.2-wide quad).
            // depth is the vertical offset (-3.1 to 3.1). Both bits are drawn because span uses
            // the absolute value.
            float span = Math.abs(u - 0.5F) * 9.2F;
            float depth = (v - 0.5F) * 6.2F;
            // Half-height of the head: 0.75 near the handle, widening to 0.75 + 2.2 = 2.95 at span
            // 4.3.
            float band = 0.75F + 2.2F * (float)Math.pow(ShaderMath.clamp01((span - 0.4F) / 3.9F), 1.3);
            // The cutting edge curves: at depth 0 it lies at span 4.4, and at depth ±2 at 4.4 -
            // 0.4 = 4.0.
            float d = Math.max(Math.abs(depth) - band, span - (4.4F - 0.1F * depth * depth));
            ShaderMath.copyVec3(out, ctx.uvFrom);
            float shade = 0.6F + 0.3F * ShaderMath.clamp01(span / 4.4F) + 0.3F * ShaderMath.smoothstep(3.3F, 4.3F, span + 0.1F * depth * depth);
            ShaderMath.scaleInPlace(out, shade);
            ShaderMath.scaleInPlace(out, 1.0F - 0.3F * ShaderMath.smoothstep(0.9F, 0.5F, span));
            out[3] = ShaderMath.edgeFalloff(d, 0.07F);
        });
        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.3F), out));
    }

    /**
     * Bow: a recurved limb built from 17 computed points, a straight string and one strap.
     */
    private static void buildBow(ModelBuilder b) {
        b.beginPart("bow", null, 0, 0.3F, 0.5F, 0, 0, 0.3F);
        float[] curve = new float[17 * 4];

        // arm runs from -1 to 1 along the bow, k = 8 being the grip.
        for (int k = 0; k <= 16; k++) {
            float arm = k / 8.0F - 1.0F;
            // At arm 0, x = 2.4. At arm ±1, x = -0.5 + 1.6 = 1.1, which matches the string's x, so
            // the string ends meet the limb tips at y ±8.8. The recurve term acts only for |arm| >
            // 0.78.
            curve[k * 4] = 2.9F * (1.0F - arm * arm) - 0.5F + 1.6F * (float)Math.pow(Math.max(0.0F, Math.abs(arm) - 0.78F) / 0.22F, 2.0);
            curve[k * 4 + 1] = arm * 8.8F;
            curve[k * 4 + 2] = 0.4F;
            // The fourth value of each point tapers from 0.46 at the grip to 0.2 at the tips.
            curve[k * 4 + 3] = 0.2F + 0.26F * (1.0F - Math.abs(arm));
        }

        b.addTube(curve, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            float fiber = 0.9F + 0.15F * ShaderMath.gradientNoise2(u * 6.0F, v * 70.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * fiber);
            float laminate = Math.abs(v - 0.5F) - 0.09F;
            float stripe = (float)Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 60.0F), 2.0);
            ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.25F * stripe), ShaderMath.edgeFalloff(laminate, 0.005F));
            out[3] = 1.0F;
        });
        // String between the limb tips, thin and plain in the secondary colour.
        b.addTube(new float[]{1.1F, -8.8F, 0.4F, 0.09F, 1.1F, 8.8F, 0.4F, 0.09F}, 4, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            out[3] = 1.0F;
        });
        addStraps(b, 1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.4F), out));
    }

    /**
     * Bat: a single tube with a shaped profile, grip wrap and a ring line, and one strap.
     */
    private static void buildBat(ModelBuilder b) {
        b.beginPart("bat", null, 0.5F, 0.4F, 0.4F, 0, 0, -0.58F);
        b.addTube(new float[]{0.0F, 9.5F, 0.4F, 0.05F, 0.0F, 9.4F, 0.4F, 0.46F, 0.0F, 8.9F, 0.4F, 0.3F, 0.0F, 3.0F, 0.4F, 0.34F, 0.0F, -3.0F, 0.4F, 0.62F, 0.0F, -8.6F, 0.4F, 0.84F, 0.0F, -9.5F, 0.4F, 0.62F, 0.0F, -9.7F, 0.4F, 0.05F}, 8, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            float grain = 0.9F + 0.12F * ShaderMath.gradientNoise2(u * 6.0F, v * 40.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * grain);
            // The wrap mask covers v from about 0.04 to 0.33. In that band the next line paints a
            // tight helical wrap.
            float mask = ShaderMath.smoothstep(0.34F, 0.32F, v) * ShaderMath.smoothstep(0.03F, 0.05F, v);
            float wrap = (float)Math.pow(0.5 + 0.5 * Math.sin((v * 60.0F + u) * TAU), 2.0);
            ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.12F * wrap), mask * pulse(u));
            ShaderMath.lerpInto(out, ctx.uvTo, 0.8F * ShaderMath.edgeFalloff(Math.abs(v - 0.62F) - 0.008F, 0.004F));
            out[3] = 1.0F;
        });
        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.2F), out));
    }

    /**
     * Fishing rod: a tapering rod, a reel, a child part for the swinging line with a float, and
     * one strap.
     */
    private static void buildRod(ModelBuilder b) {
        b.beginPart("rod", null, 0.4F, 0.4F, 0.4F, 0, 0, 0.5F);
        b.addTube(new float[]{0.0F, 10.2F, 0.4F, 0.38F, 0.0F, 5.0F, 0.4F, 0.3F, 0.0F, -4.0F, 0.4F, 0.2F, 0.0F, -12.4F, 0.4F, 0.09F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            float grain = 0.92F + 0.1F * ShaderMath.gradientNoise2(u * 6.0F, v * 50.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * grain);
            // Handle colour covers the first 0.2 of v.
            ShaderMath.lerpInto(out, ShaderMath.unpackColor(13215353), ShaderMath.smoothstep(0.2F, 0.19F, v));
            // Three thin guide bands at v 0.36, 0.58 and 0.8.
            float bands = Math.min(Math.min(Math.abs(v - 0.36F), Math.abs(v - 0.58F)), Math.abs(v - 0.8F)) - 0.008F;
            ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(bands, 0.004F));
            out[3] = 1.0F;
        });
        // The reel sits at y 6, z 1.15, turned by HALF_PI in its last rotation argument so it lies
        // sideways.
        b.setTransform(0, 6.0F, 1.15F, 0, 0, HALF_PI, 1.0F, 1.0F, 1.0F);
        b.addRevolved(new float[]{0.0F, -0.45F, 0.85F, -0.45F, 0.85F, 0.45F, 0.0F, 0.45F}, 12, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, STEEL);
            ShaderMath.scaleInPlace(out, 0.62F + 0.4F * pulse(u) * (v > 0.3F && v < 0.7F ? 0.8F : 1.0F));
            ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(Math.abs(v - 0.5F) - 0.08F, 0.01F));
            out[3] = 1.0F;
        });
        // Clears the reel transform before the line part, so the line is not shifted by it.
        b.translate2(0, 0, 0);
        // The line part hangs from the rod tip (y -12.4, the rod tube's last point) and carries
        // two waves on different axes with different phases. Its -0.5 tilt is the opposite sign of
        // the rod's 0.5.
        b.beginPart("line", "rod", 0, -12.4F, 0.4F, 0, 0, -0.5F).addWave('z', 0.14F, 0.07F, 0.0F).addWave('x', 0.09F, 0.05F, 1.0F);
        b.addTube(new float[]{0.0F, 0.0F, 0.0F, 0.05F, 0.0F, 5.0F, 0.0F, 0.05F}, 4, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, WHITE);
            out[3] = 0.8F;
        });
        b.addEllipsoid(0.0F, 5.7F, 0.0F, 0.62F, 0.8F, 0.62F, 10, 8, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, v < 0.5F ? ctx.uvTo : WHITE);
            ShaderMath.scaleInPlace(out, pulse(u));
            out[3] = 1.0F;
        });
        addStraps(b, 1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.3F), out));
    }

    /**
     * Pickaxe: a handle, a curved head drawn on two stacked quads, a collar box and one strap.
     */
    private static void buildPickaxe(ModelBuilder b) {
        b.beginPart("pickaxe", null, 0.5F, 0.4F, 0.4F, 0, 0, -0.55F);
        b.addTube(new float[]{0.0F, 9.6F, 0.4F, 0.44F, 0.0F, -9.4F, 0.4F, 0.44F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            float grain = 0.9F + 0.2F * ShaderMath.gradientNoise2(u * 8.0F, v * 60.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * grain);
            out[3] = 1.0F;
        });

        // The same shader on two quads at z 0 and 0.8 gives the head a front and a back.
        for (int head = 0; head < 2; head++) {
            b.addQuadXY(-6.0F, -10.6F, 6.0F, -5.8F, head == 0 ? 0 : 0.8F, (u, v, ctx, out) -> {
                // span and rise are model units over the 12 × 4.8 quad.
                float span = (u - 0.5F) * 12.0F;
                float rise = v * 4.8F - 1.4F;
                float arch = ShaderMath.clamp01(Math.abs(span) / 5.7F);
                // The head is a band along a circle of radius 8.6 centred 8.4 above. Its
                // half-thickness is 0.98 at the centre, thinning to 0.16 at span 5.7. At span 0
                // this gives |rise + 0.2| ≤ 0.98, so rise runs from -1.18 to 0.78.
                float steel = Math.abs((float)Math.hypot(span, rise - 8.4F) - 8.6F) - (0.16F + 0.82F * (1.0F - (float)Math.pow(arch, 1.5)));
                float d = Math.max(steel, Math.abs(span) - 5.7F);
                ShaderMath.copyVec3(out, ctx.uvFrom);
                float brightness = 0.72F + 0.4F * ShaderMath.smoothstep(0.5F, -0.6F, rise - 0.03F * span * span) + 0.12F * ShaderMath.gradientNoise2(span * 2.0F, rise * 2.0F);
                ShaderMath.scaleInPlace(out, brightness);
                ShaderMath.scaleInPlace(out, 1.0F - 0.3F * ShaderMath.edgeFalloff(Math.abs(Math.abs(span) - 0.75F) - 0.07F, 0.05F));
                out[3] = ShaderMath.edgeFalloff(d, 0.07F);
            });
        }

        b.addBox(-0.8F, -10.2F, 0.0F, 0.8F, -8.3F, 0.8F, (face, u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            ShaderMath.scaleInPlace(out, 0.6F + 0.2F * (1.0F - v));
            out[3] = 1.0F;
        });
        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.3F), out));
    }

    /**
     * Spear: a shaft with a lashing, a crossed-plane blade, a swinging tassel child part and one
     * strap.
     */
    private static void buildSpear(ModelBuilder b) {
        b.beginPart("spear", null, 0.4F, 0.2F, 0.4F, 0, 0, 0.48F);
        b.addTube(new float[]{0.0F, 11.0F, 0.4F, 0.34F, 0.0F, -9.2F, 0.4F, 0.34F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.unpackColor(7031342));
            float grain = 0.9F + 0.2F * ShaderMath.gradientNoise2(u * 8.0F, v * 70.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * grain);
            float lash = ShaderMath.smoothstep(0.93F, 0.94F, v) * (0.7F + 0.3F * (float)Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 60.0F), 2.0));
            ShaderMath.lerpInto(out, ctx.uvTo, lash);
            out[3] = 1.0F;
        });
        // Shared by both blade planes. span is 0 on the centre line and 1 at the side.
        ModelBuilder.Shader blade = (u, v, ctx, out) -> {
            float span = Math.abs(u - 0.5F) * TWO;
            // Half-width profile: it widens over the first 0.55 of v, then narrows by up to 62%
            // toward v = 1, forming the point.
            float half = ShaderMath.smoothstep(0.0F, 0.55F, v) * (1.0F - 0.62F * ShaderMath.smoothstep(0.68F, 1.0F, v));
            ShaderMath.copyVec3(out, ctx.uvFrom);
            float shade = 0.72F + 0.3F * ShaderMath.smoothstep(0.5F, 1.0F, span / Math.max(half, 0.05F)) + 0.18F * ShaderMath.smoothstep(0.14F, 0.0F, span);
            ShaderMath.scaleInPlace(out, shade);
            // Alpha cuts the blade outline out of the rectangular quad and panel.
            out[3] = ShaderMath.edgeFalloff(span - half, 0.07F);
        };
        b.addQuadXY(-1.35F, -14.6F, 1.35F, -9.0F, 0.4F, blade);
        b.addPanel(new float[]{0.0F, -14.6F, -0.3F, 0.0F, -14.6F, 1.1F, 0.0F, -9.0F, 1.1F, 0.0F, -9.0F, -0.3F}, blade);
        // The tassel hangs at the blade base as a child of "spear". It swings on two axes, and its
        // -0.48 tilt is the opposite sign of the spear's 0.48.
        b.beginPart("tassel", "spear", 0, -8.6F, 0.4F, 0, 0, -0.48F).addWave('z', 0.16F, 0.08F, 0.0F).addWave('x', 0.1F, 0.06F, 1.2F);
        b.addRevolved(new float[]{0.3F, 0.0F, 0.75F, 1.2F, 0.5F, 3.4F, 0.1F, 4.0F}, 8, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            ShaderMath.scaleInPlace(out, 0.7F + 0.4F * (float)Math.pow(0.5 + 0.5 * Math.sin(u * TAU * 9.0F), 2.0));
            out[3] = 1.0F;
        });
        addStraps(b, 1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.45F), out));
    }

    /**
     * Surfboard: a flattened ellipsoid with painted stripes, a cut-out fin, and both straps.
     */
    private static void buildSurfboard(ModelBuilder b) {
        b.beginPart("board", null, 0, 0.2F, 0.2F, 0, 0, -0.2F);
        b.addEllipsoid(0.0F, 0.0F, 0.75F, 3.0F, 11.0F, 0.42F, 22, 18, (u, v, ctx, out) -> {
            float sv = ShaderMath.sin(v * PI);
            // |cos(u·TAU)|·sin(v·PI) is the point's normalised horizontal offset from the centre
            // line. Small values lie near the middle stripe.
            float panel = Math.abs(ShaderMath.cos(u * TAU)) * sv;
            ShaderMath.copyVec3(out, ctx.uvFrom);
            ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(panel - 0.2F, 0.02F));
            ShaderMath.lerpInto(out, WHITE, ShaderMath.edgeFalloff(Math.abs(panel - 0.34F) - 0.035F, 0.02F));
            ShaderMath.scaleInPlace(out, 0.86F + 0.2F * ShaderMath.smoothstep(1.0F, 0.6F, panel / Math.max(sv, 0.05F)));
            float kerf = Math.abs(ShaderMath.cos(u * TAU) * sv - 0.55F);
            ShaderMath.lerpInto(out, WHITE, 0.3F * ShaderMath.smoothstep(0.07F, 0.0F, kerf) * ShaderMath.smoothstep(0.1F, 0.3F, v) * ShaderMath.smoothstep(0.9F, 0.7F, v));
            out[3] = 1.0F;
        });
        // The fin is a panel in the x = 0 plane behind the board. Alpha shapes it by comparing u
        // with the tail curve.
        b.addPanel(new float[]{0.0F, 6.8F, 1.0F, 0.0F, 6.8F, 3.2F, 0.0F, 9.6F, 3.2F, 0.0F, 9.6F, 1.0F}, (u, v, ctx, out) -> {
            // The tail curve rises to 1 at v = 0.85 and falls back to 0 at v = 1, giving the fin's
            // swept tip.
            float tail = v < 0.85F ? (float)Math.pow(v / 0.85F, 1.3) : (1.0F - v) / 0.15F;
            ShaderMath.copyVec3(out, ctx.uvTo);
            ShaderMath.scaleInPlace(out, 0.8F + 0.25F * (1.0F - u));
            out[3] = ShaderMath.edgeFalloff(u - tail, 0.06F);
        });
        addStraps(b, 0, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.55F), out));
    }

    /**
     * Hammer: a handle with a knurled grip, a pommel, a box head with bevels and a face emblem,
     * and one strap.
     */
    private static void buildHammer(ModelBuilder b) {
        b.beginPart("hammer", null, 0.5F, 0.6F, 0.4F, 0, 0, -0.5F);
        b.addTube(new float[]{0.0F, 10.0F, 0.6F, 0.5F, 0.0F, -7.6F, 0.6F, 0.48F}, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.unpackColor(5914152));
            float grain = 0.9F + 0.2F * ShaderMath.gradientNoise2(u * 8.0F, v * 60.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * grain);
            // Knurl grooves cover only v below about 0.4, at 26 grooves per unit.
            float knurl = 0.4F * ShaderMath.smoothstep(0.4F, 0.36F, v) * (float)Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 26.0F), 2.0);
            ShaderMath.scaleInPlace(out, 1.0F - knurl);
            out[3] = 1.0F;
        });
        b.addEllipsoid(0.0F, 10.4F, 0.6F, 0.75F, 0.75F, 0.75F, 8, 6, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            ShaderMath.scaleInPlace(out, pulse(u));
            out[3] = 1.0F;
        });
        // Head box 7.6 wide, 4.4 tall and 3.4 deep.
        b.addBox(-3.8F, -12.0F, -1.1F, 3.8F, -7.6F, 2.3F, (face, u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            // The noise is offset by face·7, so each face gets its own mottling. Face 4 is raised
            // by 0.14.
            float faceShade = 0.78F + 0.22F * ShaderMath.gradientNoise2(u * 9.0F + face * 7.0F, v * 9.0F) + (face == 4 ? 0.14F : 0.0F);
            ShaderMath.scaleInPlace(out, faceShade);
            float rim = Math.min(Math.min(u, 1.0F - u), Math.min(v, 1.0F - v));
            ShaderMath.scaleInPlace(out, 1.0F - 0.28F * ShaderMath.smoothstep(0.08F, 0.0F, rim));
            // Bevel lines are skipped on faces 2 and 3. On the others they sit near |u - 0.5| =
            // 0.36.
            if (face != 2 && face != 3) {
                float bevel = Math.abs(Math.abs(u - 0.5F) - 0.36F) - 0.045F;
                ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.25F * ShaderMath.smoothstep(0.02F, 0.0F, Math.abs(bevel + 0.02F))), ShaderMath.edgeFalloff(bevel, 0.006F));
            }

            if (face == 1) {
                // bx and by use the head width 7.6 and height 4.4, so the emblem keeps its shape
                // on the face.
                float bx = (u - 0.5F) * 7.6F;
                float by = (v - 0.5F) * 4.4F;
                // Union of a diamond outline (|bx| + |by| = 1.15, ±0.15) and a vertical bar 0.3
                // wide and 3.2 tall.
                float logo = Math.min(Math.abs(Math.abs(bx) + Math.abs(by) - 1.15F) - 0.15F, Math.max(Math.abs(bx) - 0.15F, Math.abs(by) - 1.6F));
                ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.edgeFalloff(logo, 0.06F));
            }

            out[3] = 1.0F;
        });
        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.unpackColor(3811870), out));
    }

    /**
     * Shell: one large ellipsoid with a cellular plate pattern and a rim colour, and both straps.
     */
    private static void buildShell(ModelBuilder b) {
        b.beginPart("shell", null, 0, 0, 0, 0, 0, 0);
        b.addEllipsoid(0.0F, 0.2F, 0.3F, 4.5F, 5.8F, 2.8F, 26, 16, (u, v, ctx, out) -> {
            float sv = ShaderMath.sin(v * PI);
            // Rebuilds the surface point as the ellipsoid's parameterisation does, so the cells
            // follow the shape rather than the UV stretch.
            float x = sv * ShaderMath.cos(u * TAU) * 4.5F;
            float y = -ShaderMath.cos(v * PI) * 5.8F;
            float z = sv * ShaderMath.sin(u * TAU);
            // A new array per texel, filled by voronoi with the id of the cell the point falls in.
            int[] cell = new int[2];
            // edge is near zero on cell borders, which the following lines darken.
            float edge = ShaderMath.voronoi(x * 0.42F + 3.0F, y * 0.42F + 1.0F, cell);
            ShaderMath.copyVec3(out, ctx.uvFrom);
            // Each cell gets a stable tint from hashing its id, so the plates differ from one
            // another.
            float tint = 0.62F + 0.25F * ShaderMath.hashUnit(cell[0], cell[1]) + 0.4F * ShaderMath.smoothstep(0.0F, 0.45F, edge);
            ShaderMath.scaleInPlace(out, tint);
            ShaderMath.lerpInto(out, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.65F), ShaderMath.smoothstep(0.09F, 0.03F, edge));
            ShaderMath.lerpInto(out, ctx.uvTo, ShaderMath.smoothstep(0.34F, 0.2F, z));
            ShaderMath.scaleInPlace(out, 0.78F + 0.28F * ShaderMath.clamp01(z));
            out[3] = 1.0F;
        });
        addStraps(b, 0, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvFrom, BLACK, 0.5F), out));
    }

    /**
     * Anchor: a shank, stock bar, curved arms with fluke tips and ball ends, a ring at the top and
     * both straps, mostly sharing one steel shader.
     */
    private static void buildAnchor(ModelBuilder b) {
        b.beginPart("anchor", null, 0, 0.2F, 0.5F, 0, 0, -0.3F);
        ModelBuilder.Shader steel = (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            float brush = 0.85F + 0.25F * ShaderMath.gradientNoise2(u * 6.0F, v * 30.0F);
            ShaderMath.scaleInPlace(out, pulse(u) * brush);
            out[3] = 1.0F;
        };
        b.addTube(new float[]{0.0F, -7.4F, 0.4F, 0.5F, 0.0F, 8.2F, 0.4F, 0.58F}, 6, steel);
        b.addTube(new float[]{-3.6F, -5.9F, 0.4F, 0.4F, 3.6F, -5.9F, 0.4F, 0.4F}, 6, steel);
        // Thirteen points across a 156° arc of radius 5.7 centred at (0, 2.6). The middle point (s
        // = 6) is the arc's lowest point, (0, 8.3), just past the shank end at 8.2.
        int arc = 12;
        float[] ring = new float[(arc + 1) * 4];

        for (int s = 0; s <= arc; s++) {
            // Angles run from -78° to 78°, and edge goes 0 at the middle to 1 at the ends, so the
            // arm thins from 0.6 to 0.35.
            double angle = Math.toRadians(-78.0 + 156.0 * s / arc);
            float edge = Math.abs(s - arc / 2.0F) / (arc / 2.0F);
            ring[s * 4] = 5.7F * (float)Math.sin(angle);
            ring[s * 4 + 1] = 2.6F + 5.7F * (float)Math.cos(angle);
            ring[s * 4 + 2] = 0.4F;
            ring[s * 4 + 3] = 0.6F - 0.25F * edge;
        }

        b.addTube(ring, 6, steel);

        for (int side = -1; side <= 1; side += 2) {
            // The same 78° endpoint as the arc: about (±5.58, 3.79). Each fluke is rotated 0.5 rad
            // outward by side.
            float tipX = 5.7F * (float)Math.sin(Math.toRadians(78.0)) * side;
            float tipY = 2.6F + 5.7F * (float)Math.cos(Math.toRadians(78.0));
            b.setTransform(tipX, tipY, 0.4F, 0, 0, -0.5F * side, 1.0F, 1.0F, 1.0F);
            b.addQuadXY(-1.3F, -2.6F, 1.3F, 0.6F, 0.0F, (u, v, ctx, out) -> {
                float width = Math.abs(u - 0.5F) * TWO;
                ShaderMath.copyVec3(out, ctx.uvFrom);
                ShaderMath.scaleInPlace(out, 0.7F + 0.35F * (1.0F - width));
                out[3] = ShaderMath.edgeFalloff(width - ShaderMath.smoothstep(0.0F, 0.8F, v), 0.07F);
            });
            // Clears the fluke transform so that each ball end lands at the stock bar end (±3.6,
            // -5.9).
            b.translate2(0, 0, 0);
            b.addEllipsoid(3.6F * side, -5.9F, 0.4F, 0.62F, 0.62F, 0.62F, 8, 6, steel);
        }

        // The ring at the top sits at y -8.9, turned by HALF_PI in its first rotation argument.
        b.setTransform(0, -8.9F, 0.4F, HALF_PI, 0, 0, 1.0F, 1.0F, 1.0F);
        // Nine profile pairs trace a circle of radius 0.32 centred 1.4 from the axis. k = 8
        // repeats k = 0 to close it. The ring's lower edge is then near y -7.5, next to the shank
        // end at -7.4.
        float[] stock = new float[9 * 2];

        for (int k = 0; k <= 8; k++) {
            double angle = Math.PI * 2 * k / 8.0;
            stock[k * 2] = 1.4F + 0.32F * (float)Math.cos(angle);
            stock[k * 2 + 1] = 0.32F * (float)Math.sin(angle);
        }

        // Twisted-rope shading: a slow wave across v plus fourteen spiral strands around u.
        b.addRevolved(stock, 18, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            float rope = 0.75F + 0.35F * ShaderMath.sin((v + 0.25F) * TAU) * 0.5F + 0.12F * (float)Math.pow(0.5 + 0.5 * Math.sin(u * TAU * 14.0F + v * TAU), 2.0);
            ShaderMath.scaleInPlace(out, rope);
            out[3] = 1.0F;
        });
        b.translate2(0, 0, 0);
        addStraps(b, 0, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.lerpVec(ctx.uvTo, BLACK, 0.5F), out));
    }

    /**
     * Energy sword: a detailed hilt tube, a bright core and a translucent animated outer glow,
     * with one strap.
     */
    private static void buildPlasma(ModelBuilder b) {
        b.beginPart("blade", null, 0.5F, 0.4F, 0.5F, 0, 0, -0.6F);
        b.addTube(new float[]{0.0F, 9.6F, 0.4F, 0.05F, 0.0F, 9.5F, 0.4F, 0.56F, 0.0F, 9.0F, 0.4F, 0.6F, 0.0F, 5.2F, 0.4F, 0.56F, 0.0F, 4.7F, 0.4F, 0.78F, 0.0F, 4.3F, 0.4F, 0.78F, 0.0F, 4.25F, 0.4F, 0.3F}, 8, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvTo);
            float energy = 0.55F + 0.45F * pulse(u);
            ShaderMath.scaleInPlace(out, energy);
            // Vent slots cover v from about 0.22 to 0.7, eighteen per unit of v.
            float vent = 0.5F * ShaderMath.smoothstep(0.2F, 0.24F, v) * ShaderMath.smoothstep(0.72F, 0.68F, v) * (float)Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 18.0F), 2.0);
            ShaderMath.scaleInPlace(out, 1.0F - vent);
            // Round emitter spot centred at u 0.5, v 0.78, scaled to look round on the tube.
            float emitter = ShaderMath.edgeFalloff((float)Math.hypot((u - 0.5F) * 3.4F, (v - 0.78F) * 5.5F) - 0.22F, 0.03F);
            ShaderMath.lerpInto(out, ctx.uvFrom, emitter);
            ShaderMath.lerpInto(out, ctx.uvFrom, ShaderMath.smoothstep(0.9F, 0.93F, v));
            out[3] = 1.0F;
        });
        // Core blade: primary colour 80% toward white, running from the hilt at y 4.3 to a taper
        // at -11.3.
        b.addTube(new float[]{0.0F, 4.3F, 0.4F, 0.4F, 0.0F, -10.6F, 0.4F, 0.4F, 0.0F, -11.3F, 0.4F, 0.16F}, 8, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.8F));
            out[3] = 1.0F;
        });
        // Outer glow, wider than the core (0.9 against 0.4) and slightly longer, so it encloses
        // the core.
        b.addTube(new float[]{0.0F, 4.3F, 0.4F, 0.9F, 0.0F, -10.8F, 0.4F, 0.9F, 0.0F, -11.9F, 0.4F, 0.25F}, 10, (u, v, ctx, out) -> {
            ShaderMath.copyVec3(out, ctx.uvFrom);
            // Alpha is 0.34 plus a band that moves along v and an overall flicker. With sine terms
            // in [-1, 1] it stays between 0.10 and 0.58.
            out[3] = 0.34F + 0.16F * ShaderMath.sin(v * 42.0F - ctx.intensity * 0.4F) + 0.08F * ShaderMath.sin(ctx.intensity * 0.9F);
        });
        addStraps(b, -1, (u, v, ctx, out) -> applyShade(u, v, ShaderMath.unpackColor(2500654), out));
    }

    /**
     * One catalogue entry: an id (build treats "flag" specially), two packed colours, the colors
     * count passed through to the entry, the glow and animated flags, a rarity, and the routine
     * that adds the item's geometry to a ModelBuilder.
     */
    record ItemDef(
        String id,
        int color,
        int color2,
        int colors,
        boolean glow,
        boolean animated,
        CosmeticRarity rarity,
        Consumer<ModelBuilder> shape
    ) {
    }
}
