/*
 * Spawns client-side cosmetic particles around or behind a player, with one enum constant per
 * cosmetic in two slot groups, auras and trails. renderForPlayer takes a live client player and
 * its cosmetic state and packs them into a PlayerState snapshot, then hands it to renderParticles.
 * renderParticles switches on the constant itself to choose the vanilla particle type, how often
 * it fires, and where it goes. Three static helpers do the placement: spawnScattered picks a
 * random point on a ring, spawnParticle applies the first-person eye-height cutoff, and spawnTrail
 * places particles near the previous position. All randomness comes from one shared static
 * RandomSource.
 */
package de.lormeren;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Each constant carries a key, the loadout slot it belongs to, a default RGB color, a color count,
 * and motion and shape labels. Keys repeat across slots, for example "hearts" is used by both
 * AURA_HEARTS and TRAIL_HEARTS, so a key only identifies a cosmetic together with its category.
 */
enum CosmeticParticle {
    /**
     * colorCount is 1 exactly for AURA_ORBIT, AURA_HELIX, AURA_SWIRL, AURA_STORM and TRAIL_COLOR,
     * which are the cases in renderParticles that use the particleColor argument. Every other case
     * spawns fixed vanilla particles or, for the rainbow trail, computes its own color.
     */
    AURA_ORBIT("orbit", PetLoadout.ItemSlot.AURA, 0x55CCFF, 1, ParticleMotion.ORBIT, ParticleShape.DOT),
    AURA_HELIX("helix", PetLoadout.ItemSlot.AURA, 0xB06CFF, 1, ParticleMotion.HELIX, ParticleShape.DOT),
    AURA_SWIRL("swirl", PetLoadout.ItemSlot.AURA, 0x66FFCC, 1, ParticleMotion.RISE, ParticleShape.DOT),
    AURA_STORM("storm", PetLoadout.ItemSlot.AURA, 0x7E889C, 1, ParticleMotion.CLOUD, ParticleShape.DOT),
    AURA_FLAMES("flames", PetLoadout.ItemSlot.AURA, 0xFF8A1E, 0, ParticleMotion.RISE, ParticleShape.FLAME),
    AURA_HEARTS("hearts", PetLoadout.ItemSlot.AURA, 0xFF4D6D, 0, ParticleMotion.ABOVE, ParticleShape.HEART),
    AURA_SPARKLE("sparkle", PetLoadout.ItemSlot.AURA, 0xFFFFFF, 0, ParticleMotion.AROUND, ParticleShape.STAR),
    AURA_ENCHANT("enchant", PetLoadout.ItemSlot.AURA, 0xC9A7FF, 0, ParticleMotion.INWARD, ParticleShape.DOT),
    AURA_SNOW("snow", PetLoadout.ItemSlot.AURA, 0xE8F6FF, 0, ParticleMotion.FALL, ParticleShape.FLAKE),
    AURA_PETALS("petals", PetLoadout.ItemSlot.AURA, 0xFFB7D5, 0, ParticleMotion.FALL, ParticleShape.LEAF),
    AURA_SOULS("souls", PetLoadout.ItemSlot.AURA, 0x4DE1E8, 0, ParticleMotion.RISE, ParticleShape.FLAME),
    AURA_FIREFLIES("fireflies", PetLoadout.ItemSlot.AURA, 0xD8F56A, 0, ParticleMotion.AROUND, ParticleShape.DOT),
    AURA_NOTES("notes", PetLoadout.ItemSlot.AURA, 0x7CE06A, 0, ParticleMotion.ABOVE, ParticleShape.NOTE),
    AURA_TOTEM("totem", PetLoadout.ItemSlot.AURA, 0x8CFF5A, 0, ParticleMotion.AROUND, ParticleShape.STAR),
    AURA_PORTAL("portal", PetLoadout.ItemSlot.AURA, 0xB06CFF, 0, ParticleMotion.INWARD, ParticleShape.DOT),
    AURA_GLOW("glow", PetLoadout.ItemSlot.AURA, 0x5CF2E0, 0, ParticleMotion.AROUND, ParticleShape.STAR),
    AURA_GREENFIRE("greenfire", PetLoadout.ItemSlot.AURA, 0x4DE88A, 0, ParticleMotion.RISE, ParticleShape.FLAME),
    AURA_MAGIC("magic", PetLoadout.ItemSlot.AURA, 0xC06CFF, 0, ParticleMotion.RISE, ParticleShape.STAR),
    AURA_ASH("ash", PetLoadout.ItemSlot.AURA, 0xDADDE2, 0, ParticleMotion.FALL, ParticleShape.DOT),
    AURA_CRIT("crit", PetLoadout.ItemSlot.AURA, 0xF2D9A0, 0, ParticleMotion.AROUND, ParticleShape.FLAKE),
    AURA_BUBBLES("bubbles", PetLoadout.ItemSlot.AURA, 0xBFE9FF, 0, ParticleMotion.AROUND, ParticleShape.DOT),
    AURA_SPORES("spores", PetLoadout.ItemSlot.AURA, 0x29E5C8, 0, ParticleMotion.AROUND, ParticleShape.DOT),
    AURA_HONEY("honey", PetLoadout.ItemSlot.AURA, 0xF2B632, 0, ParticleMotion.FALL, ParticleShape.DOT),
    AURA_SCULK("sculk", PetLoadout.ItemSlot.AURA, 0x29E5E0, 0, ParticleMotion.RISE, ParticleShape.FLAME),
    AURA_WAX("wax", PetLoadout.ItemSlot.AURA, 0xFF9D3C, 0, ParticleMotion.AROUND, ParticleShape.STAR),
    AURA_LUCKY("lucky", PetLoadout.ItemSlot.AURA, 0x4CFF6B, 0, ParticleMotion.AROUND, ParticleShape.STAR),
    AURA_RAGE("rage", PetLoadout.ItemSlot.AURA, 0xD6362B, 0, ParticleMotion.ABOVE, ParticleShape.STAR),
    AURA_OMEN("omen", PetLoadout.ItemSlot.AURA, 0x39D0C8, 0, ParticleMotion.RISE, ParticleShape.STAR),
    AURA_CONDUIT("conduit", PetLoadout.ItemSlot.AURA, 0x6FD3FF, 0, ParticleMotion.INWARD, ParticleShape.DOT),
    AURA_GUST("gust", PetLoadout.ItemSlot.AURA, 0xE8F0FF, 0, ParticleMotion.ORBIT, ParticleShape.DOT),

    /**
     * Every trail constant uses TRAIL motion, and its renderParticles case spawns around the
     * player's last position rather than the current one.
     */
    TRAIL_COLOR("color", PetLoadout.ItemSlot.TRAIL, 0x55CCFF, 1, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_RAINBOW("rainbow", PetLoadout.ItemSlot.TRAIL, 0xFF5A5A, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_FLAME("flame", PetLoadout.ItemSlot.TRAIL, 0xFF8A1E, 0, ParticleMotion.TRAIL, ParticleShape.FLAME),
    TRAIL_SOUL("soul", PetLoadout.ItemSlot.TRAIL, 0x4DE1E8, 0, ParticleMotion.TRAIL, ParticleShape.FLAME),
    TRAIL_GLITTER("glitter", PetLoadout.ItemSlot.TRAIL, 0xFFFFFF, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_SPARKS("sparks", PetLoadout.ItemSlot.TRAIL, 0xFFF29E, 0, ParticleMotion.TRAIL, ParticleShape.FLAKE),
    TRAIL_HEARTS("hearts", PetLoadout.ItemSlot.TRAIL, 0xFF4D6D, 0, ParticleMotion.TRAIL, ParticleShape.HEART),
    TRAIL_FROST("frost", PetLoadout.ItemSlot.TRAIL, 0xE8F6FF, 0, ParticleMotion.TRAIL, ParticleShape.FLAKE),
    TRAIL_BLOSSOM("blossom", PetLoadout.ItemSlot.TRAIL, 0xFFB7D5, 0, ParticleMotion.TRAIL, ParticleShape.LEAF),
    TRAIL_MUSIC("music", PetLoadout.ItemSlot.TRAIL, 0x7CE06A, 0, ParticleMotion.TRAIL, ParticleShape.NOTE),
    TRAIL_SMOKE("smoke", PetLoadout.ItemSlot.TRAIL, 0x8C8C8C, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_SLIME("slime", PetLoadout.ItemSlot.TRAIL, 0x7BD45B, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_TOTEM("totem", PetLoadout.ItemSlot.TRAIL, 0x8CFF5A, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_PORTAL("portal", PetLoadout.ItemSlot.TRAIL, 0xB06CFF, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_GLOW("glow", PetLoadout.ItemSlot.TRAIL, 0x5CF2E0, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_GREENFIRE("greenfire", PetLoadout.ItemSlot.TRAIL, 0x4DE88A, 0, ParticleMotion.TRAIL, ParticleShape.FLAME),
    TRAIL_MAGIC("magic", PetLoadout.ItemSlot.TRAIL, 0xC06CFF, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_LAVA("lava", PetLoadout.ItemSlot.TRAIL, 0xFF6A1E, 0, ParticleMotion.TRAIL, ParticleShape.FLAME),
    TRAIL_CLOUD("cloud", PetLoadout.ItemSlot.TRAIL, 0xF2F4F8, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_CRIT("crit", PetLoadout.ItemSlot.TRAIL, 0xF2D9A0, 0, ParticleMotion.TRAIL, ParticleShape.FLAKE),
    TRAIL_INK("ink", PetLoadout.ItemSlot.TRAIL, 0x2A2F3A, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_BUBBLES("bubbles", PetLoadout.ItemSlot.TRAIL, 0xBFE9FF, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_SPORES("spores", PetLoadout.ItemSlot.TRAIL, 0xE0452F, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_HONEY("honey", PetLoadout.ItemSlot.TRAIL, 0xF2B632, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_SCULK("sculk", PetLoadout.ItemSlot.TRAIL, 0x29E5E0, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_WAX("wax", PetLoadout.ItemSlot.TRAIL, 0xFF9D3C, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_LUCKY("lucky", PetLoadout.ItemSlot.TRAIL, 0x4CFF6B, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_OMEN("omen", PetLoadout.ItemSlot.TRAIL, 0x39D0C8, 0, ParticleMotion.TRAIL, ParticleShape.STAR),
    TRAIL_SPLASH("splash", PetLoadout.ItemSlot.TRAIL, 0x4DA3FF, 0, ParticleMotion.TRAIL, ParticleShape.DOT),
    TRAIL_LEAVES("leaves", PetLoadout.ItemSlot.TRAIL, 0xD8DCD0, 0, ParticleMotion.TRAIL, ParticleShape.LEAF),
    TRAIL_FIREWORK("firework", PetLoadout.ItemSlot.TRAIL, 0xFFFFFF, 0, ParticleMotion.TRAIL, ParticleShape.FLAKE);

    /**
     * Shared by all constants and all helpers, so the scatter angles, jitter and note values of
     * every cosmetic come from this one generator.
     */
    private static final RandomSource random = RandomSource.create();

    /**
     * Lower-case identifier; not unique on its own, since most trail keys repeat an aura key.
     */
    final String key;
    final PetLoadout.ItemSlot category;
    final int color;
    /**
     * Number of colors the cosmetic takes from the caller; see AURA_ORBIT for which constants have
     * 1.
     */
    final int colorCount;
    final ParticleMotion motion;
    final ParticleShape shape;
    /**
     * True only for TRAIL_RAINBOW, the single constant whose key is "rainbow".
     */
    final boolean isRainbow;
    /**
     * True for the FLAME, HEART and NOTE shapes and for the "smoke" key, which is only
     * TRAIL_SMOKE. That means the flame-shaped auras and trails, both heart cosmetics, both note
     * cosmetics, and the smoke trail.
     */
    final boolean isBright;

    /**
     * Both flags are computed from key and shape here, so changing a key or shape in the constant
     * list also changes isRainbow or isBright.
     */
    CosmeticParticle(String key, PetLoadout.ItemSlot category, int color, int colorCount, ParticleMotion motion, ParticleShape shape) {
        this.key = key;
        this.category = category;
        this.color = color;
        this.colorCount = colorCount;
        this.motion = motion;
        this.shape = shape;
        this.isRainbow = key.equals("rainbow");
        this.isBright = shape == ParticleShape.FLAME || shape == ParticleShape.HEART || shape == ParticleShape.NOTE || key.equals("smoke");
    }

    /**
     * Builds a PlayerState from the live entity, taking the previous position from the cosmetic
     * state. Reach is fixed at 1.0 here, so the size used by renderParticles equals itemSize.
     */
    void renderForPlayer(Minecraft client, PlayerCosmeticState player, float itemSize, int particleColor) {
        AbstractClientPlayer clientPlayer = player.clientPlayer;
        // Only the player the camera is following, and only in a first-person camera mode, counts
        // as local first person. Every other player gets false, so no culling is ever applied to
        // other players.
        boolean isLocalFirstPerson = clientPlayer == client.getCameraEntity() && client.options.getCameraType().isFirstPerson();
        // Height comes from the bounding box, while age and the previous position come from the
        // cosmetic state. The tick count that drives animation is therefore the cosmetic state's
        // counter, not the entity's own.
        PlayerState state = new PlayerState(
                clientPlayer.getX(), clientPlayer.getY(), clientPlayer.getZ(),
                clientPlayer.getBbHeight(), 1.0F, player.tickCount, isLocalFirstPerson, clientPlayer.getEyeY(),
                player.lastX, player.lastY, player.lastZ);
        renderParticles(client, state, itemSize, particleColor);
    }

    /**
     * Spawns this constant's particles for one call. The rate is set by checks on age: for
     * example, age % 13 == 0 fires on ages 0, 13, 26 and so on, so once every 13 calls if age goes
     * up by one per call. Auras are built around the current position and the player's height.
     * Trails are built around lastX/Y/Z. Some auras pass the first-person flag to the helpers,
     * some skip the whole effect when it is set, and some ignore it.
     */
    void renderParticles(Minecraft client, PlayerState player, float itemSize, int particleColor) {
        ClientLevel level = client.level;
        // The PlayerState "close" component is the first-person flag set in renderForPlayer.
        boolean isLocalFirstPerson = player.close();
        double centerX = player.posX();
        double centerY = player.posY();
        double centerZ = player.posZ();
        float height = player.height();
        // Every radius and spread scaled by size shrinks with it. For example, with reach 1.0 and
        // itemSize 0.5, an orbit radius of 0.75 becomes 0.375.
        float size = itemSize * player.reach();
        // Age drives both the rotating angles of the orbit, helix and gust effects and the modulo
        // gates that thin out spawn rates.
        int age = player.age();

        switch (this) {
            // Two dust particles sit on opposite sides of a circle of radius 0.75 * size, because
            // the second is offset by pi. The angle advances 0.24 rad per age, so at age 10 the
            // pair is at 2.4 and 2.4 + pi rad. The height bobs by up to 0.3 around mid-body
            // through a slower sine. These go straight to addParticle, so no eye-height cutoff
            // applies.
            case AURA_ORBIT -> {
                float angle = age * 0.24F;
                double y = centerY + height * 0.5 + Mth.sin(age * 0.09F) * 0.3;
                for (int i = 0; i < 2; i++) {
                    float a = angle + (float) i * (float) Math.PI;
                    level.addParticle(new DustParticleOptions(particleColor, 1.0F),
                            centerX + Mth.cos(a) * 0.75 * size, y, centerZ + Mth.sin(a) * 0.75 * size, 0.0, 0.0, 0.0);
                }
            }
            // The phase climbs from 0 to 35/36 and wraps every 36 ages, lifting both strands from
            // the feet to about height + 0.3. With a height of 1.8 at age 18, the phase is 0.5 and
            // y is centerY + 1.05.
            case AURA_HELIX -> {
                float phase = (age % 36) / 36.0F;
                for (int i = 0; i < 2; i++) {
                    float angle = age * 0.32F + (float) i * (float) Math.PI;
                    spawnParticle(level, isLocalFirstPerson, new DustParticleOptions(particleColor, 0.9F),
                            centerX + Mth.cos(angle) * 0.62 * size,
                            centerY + phase * (height + 0.3),
                            centerZ + Mth.sin(angle) * 0.62 * size,
                            0.0, 0.0, 0.0, player);
                }
            }
            // ORing with 0xFF000000 forces the alpha byte to full, so a plain RGB particleColor
            // such as 0x66FFCC becomes the opaque ARGB value 0xFF66FFCC.
            case AURA_SWIRL -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | particleColor),
                            player, 0.5F * size, 0.1F, height * 0.8F, 0.0, 0.0);
                }
            }
            // The whole storm is skipped in first person because it sits 0.6 above the head. Dust
            // fires every 2 ages, drips every 5 and a spark every 23, so ages that are multiples
            // of 10 get both dust and drip. The spark offsets are not scaled by size, and the
            // spark gets a downward velocity of -0.25.
            case AURA_STORM -> {
                if (!isLocalFirstPerson) {
                    double cloudY = centerY + height + 0.6;
                    if (age % 2 == 0) {
                        level.addParticle(new DustParticleOptions(particleColor, 1.6F),
                                centerX + random.nextGaussian() * 0.22 * size, cloudY + random.nextGaussian() * 0.05,
                                centerZ + random.nextGaussian() * 0.22 * size, 0.0, 0.0, 0.0);
                    }
                    if (age % 5 == 0) {
                        level.addParticle(ParticleTypes.FALLING_WATER,
                                centerX + random.nextGaussian() * 0.2 * size, cloudY - 0.1,
                                centerZ + random.nextGaussian() * 0.2 * size, 0.0, 0.0, 0.0);
                    }
                    if (age % 23 == 0) {
                        level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                                centerX + random.nextGaussian() * 0.15, cloudY - 0.15,
                                centerZ + random.nextGaussian() * 0.15, 0.0, -0.25, 0.0);
                    }
                }
            }
            // Flames spawn on a ring of radius 0.36 to 0.48 times size, between 0.05 and 0.85 *
            // height above the feet, with a small upward speed.
            case AURA_FLAMES -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.SMALL_FLAME, player, 0.48F * size, 0.05F, height * 0.85F, 0.012, 0.0);
                }
            }
            // One heart every 13 ages, somewhere between 0.25 and 0.55 above the head, skipped
            // entirely in first person.
            case AURA_HEARTS -> {
                if (age % 13 == 0 && !isLocalFirstPerson) {
                    level.addParticle(ParticleTypes.HEART,
                            centerX + random.nextGaussian() * 0.35 * size,
                            centerY + height + 0.25 + random.nextDouble() * 0.3,
                            centerZ + random.nextGaussian() * 0.35 * size,
                            0.0, 0.0, 0.0);
                }
            }
            // The top of the band is height + 0.2, so in first person spawnParticle drops any
            // spark above eyeY - 0.5.
            case AURA_SPARKLE -> {
                if (age % 3 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.END_ROD, player, 0.75F * size, 0.1F, height + 0.2F, 0.004, 0.012);
                }
            }
            // Spawns on every call from one fixed point at three-quarters height. All randomness
            // is in the velocity arguments: horizontal values are within ±1.6 * size and vertical
            // values run from -0.5 to 0.9.
            case AURA_ENCHANT -> {
                level.addParticle(ParticleTypes.ENCHANT, centerX, centerY + height * 0.75, centerZ,
                        (random.nextDouble() - 0.5) * 3.2 * size, random.nextDouble() * 1.4 - 0.5, (random.nextDouble() - 0.5) * 3.2 * size);
            }
            // Flakes start in a square of side 1.7 * size centred over the head, 0.55 above it,
            // with a fixed downward velocity of -0.03.
            case AURA_SNOW -> {
                if (age % 2 == 0 && !isLocalFirstPerson) {
                    level.addParticle(ParticleTypes.SNOWFLAKE,
                            centerX + (random.nextDouble() - 0.5) * 1.7 * size, centerY + height + 0.55,
                            centerZ + (random.nextDouble() - 0.5) * 1.7 * size, 0.0, -0.03, 0.0);
                }
            }
            // Every 5 ages, a petal starts in a 1.8 * size square 0.5 above the head. Skipped in
            // first person.
            case AURA_PETALS -> {
                if (age % 5 == 0 && !isLocalFirstPerson) {
                    level.addParticle(ParticleTypes.CHERRY_LEAVES,
                            centerX + (random.nextDouble() - 0.5) * 1.8 * size, centerY + height + 0.5,
                            centerZ + (random.nextDouble() - 0.5) * 1.8 * size, 0.0, 0.0, 0.0);
                }
            }
            // The two gates are independent: flames every 4 ages and a soul every 17. At age 68
            // both fire in the same call.
            case AURA_SOULS -> {
                if (age % 4 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.SOUL_FIRE_FLAME, player, 0.5F * size, 0.05F, height * 0.7F, 0.03, 0.0);
                }
                if (age % 17 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.SOUL, player, 0.5F * size, 0.2F, height * 0.5F, 0.04, 0.0);
                }
            }
            // The widest ring of the auras here, 0.9 to 1.2 times size, reaching up to 0.3 above
            // the head.
            case AURA_FIREFLIES -> {
                if (age % 4 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.FIREFLY, player, 1.2F * size, 0.3F, height + 0.3F, 0.0, 0.0);
                }
            }
            // random.nextInt(25) / 24.0 gives one of 25 evenly spaced values from 0 to 1, passed
            // as the x velocity argument of the note particle.
            case AURA_NOTES -> {
                if (age % 9 == 0 && !isLocalFirstPerson) {
                    level.addParticle(ParticleTypes.NOTE,
                            centerX + random.nextGaussian() * 0.4 * size, centerY + height + 0.15,
                            centerZ + random.nextGaussian() * 0.4 * size, random.nextInt(25) / 24.0, 0.0, 0.0);
                }
            }
            // Rising speed 0.1 plus Gaussian drift of 0.06 on every axis.
            case AURA_TOTEM -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.TOTEM_OF_UNDYING, player, 0.5F * size, 0.2F, height * 0.9F, 0.1, 0.06);
                }
            }
            // Like the enchant aura: one fixed source point at 0.45 * height, with randomness only
            // in the velocity arguments, ±1.1 * size horizontally and -0.4 to 0.8 vertically.
            case AURA_PORTAL -> {
                level.addParticle(ParticleTypes.PORTAL, centerX, centerY + height * 0.45, centerZ,
                        (random.nextDouble() - 0.5) * 2.2 * size, random.nextDouble() * 1.2 - 0.4,
                        (random.nextDouble() - 0.5) * 2.2 * size);
            }
            case AURA_GLOW -> {
                if (age % 3 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.GLOW, player, 0.7F * size, 0.1F, height + 0.2F, 0.0, 0.02);
                }
            }
            case AURA_GREENFIRE -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.COPPER_FIRE_FLAME, player, 0.48F * size, 0.05F, height * 0.85F, 0.012, 0.0);
                }
            }
            case AURA_MAGIC -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.WITCH, player, 0.5F * size, 0.1F, height + 0.1F, 0.02, 0.01);
                }
            }
            // One ash particle per call in a 2 * size square, in a vertical band from height - 0.8
            // to height + 0.4. Skipped in first person.
            case AURA_ASH -> {
                if (!isLocalFirstPerson) {
                    level.addParticle(ParticleTypes.WHITE_ASH,
                            centerX + (random.nextDouble() - 0.5) * 2.0 * size,
                            centerY + height + 0.4 - random.nextDouble() * 1.2,
                            centerZ + (random.nextDouble() - 0.5) * 2.0 * size,
                            0.0, 0.0, 0.0);
                }
            }
            // The vertical band runs from 0.3 to the full height.
            case AURA_CRIT -> {
                if (age % 3 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.CRIT, player, 0.6F * size, 0.3F, height, 0.05, 0.08);
                }
            }
            case AURA_BUBBLES -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.BUBBLE_POP, player, 0.62F * size, 0.1F, height + 0.15F, 0.03, 0.01);
                }
            }
            // The only scattered aura with no age gate, so it spawns on every call.
            case AURA_SPORES -> spawnScattered(level, isLocalFirstPerson, ParticleTypes.WARPED_SPORE, player, 0.9F * size, 0.1F, height + 0.3F, 0.0, 0.0);
            // Unlike spawnScattered, the radius here is exactly 0.55 * size with no jitter, so
            // drips fall from a fixed circle 0.35 above the head.
            case AURA_HONEY -> {
                if (age % 4 == 0 && !isLocalFirstPerson) {
                    float angle = random.nextFloat() * (float) Math.PI * 2.0F;
                    level.addParticle(ParticleTypes.FALLING_HONEY, centerX + Mth.cos(angle) * 0.55 * size,
                            centerY + height + 0.35, centerZ + Mth.sin(angle) * 0.55 * size, 0.0, 0.0, 0.0);
                }
            }
            case AURA_SCULK -> {
                if (age % 7 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.SCULK_SOUL, player, 0.55F * size, 0.1F, height * 0.5F, 0.04, 0.0);
                }
                if (age % 3 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.SCULK_CHARGE_POP, player, 0.6F * size, 0.05F, height * 0.9F, 0.01, 0.0);
                }
            }
            case AURA_WAX -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.WAX_ON, player, 0.6F * size, 0.1F, height + 0.1F, 0.0, 0.25);
                }
            }
            case AURA_LUCKY -> {
                if (age % 3 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.HAPPY_VILLAGER, player, 0.65F * size, 0.1F, height + 0.2F, 0.0, 0.0);
                }
            }
            // Skipped in first person. Angry-villager every 16 ages, smoke every 5. The smoke
            // offsets are fixed at 0.12 and do not scale with size.
            case AURA_RAGE -> {
                if (!isLocalFirstPerson) {
                    if (age % 16 == 0) {
                        level.addParticle(ParticleTypes.ANGRY_VILLAGER, centerX + random.nextGaussian() * 0.25 * size,
                                centerY + height + 0.35, centerZ + random.nextGaussian() * 0.25 * size, 0.0, 0.0, 0.0);
                    }
                    if (age % 5 == 0) {
                        level.addParticle(ParticleTypes.SMOKE, centerX + random.nextGaussian() * 0.12,
                                centerY + height + 0.1, centerZ + random.nextGaussian() * 0.12, 0.0, 0.04, 0.0);
                    }
                }
            }
            // Same placement as the bubbles aura except for the ring radius factor, 0.5 instead of
            // 0.62.
            case AURA_OMEN -> {
                if (age % 2 == 0) {
                    spawnScattered(level, isLocalFirstPerson, ParticleTypes.TRIAL_OMEN, player, 0.5F * size, 0.1F, height + 0.1F, 0.03, 0.01);
                }
            }
            // Same pattern as enchant and portal: a fixed point at 0.55 * height, with horizontal
            // velocity within ±1.5 * size and vertical velocity from -0.6 to 1.0.
            case AURA_CONDUIT -> {
                level.addParticle(ParticleTypes.NAUTILUS, centerX, centerY + height * 0.55, centerZ,
                        (random.nextDouble() - 0.5) * 3.0 * size, random.nextDouble() * 1.6 - 0.6,
                        (random.nextDouble() - 0.5) * 3.0 * size);
            }
            // Fires every 6 ages. The angle moves 0.19 rad per age, so consecutive gusts are 1.14
            // rad apart on a circle of radius 0.8 * size. The height factor swings between 0.05
            // and 0.55 of body height.
            case AURA_GUST -> {
                if (age % 6 == 0) {
                    float angle = age * 0.19F;
                    spawnParticle(level, isLocalFirstPerson, ParticleTypes.SMALL_GUST,
                            centerX + Mth.cos(angle) * 0.80 * size, centerY + height * (0.3 + 0.25 * Mth.sin(age * 0.07F)),
                            centerZ + Mth.sin(angle) * 0.80 * size, 0.0, 0.0, 0.0, player);
                }
            }

            // Unlike the auras, the dust scale here grows with size: at size 0.5 it is 0.6.
            case TRAIL_COLOR -> spawnTrail(level, player, new DustParticleOptions(particleColor, 1.2F * size), 2, 0.0);
            // The hue advances 0.02 per age and wraps at 1, so the trail cycles through the colors
            // every 50 ages. For example, age 25 gives hue 0.5, with saturation fixed at 0.85 and
            // value at 1.0.
            case TRAIL_RAINBOW -> spawnTrail(level, player, new DustParticleOptions(Mth.hsvToRgb((age * 0.02F) % 1.0F, 0.85F, 1.0F), 1.2F * size), 2, 0.0);
            // A flame on every call, plus a smoke particle every fourth age that drifts up
            // slightly faster.
            case TRAIL_FLAME -> {
                spawnTrail(level, player, ParticleTypes.FLAME, 1, 0.01);
                if (age % 4 == 0) {
                    spawnTrail(level, player, ParticleTypes.SMOKE, 1, 0.02);
                }
            }
            case TRAIL_SOUL -> spawnTrail(level, player, ParticleTypes.SOUL_FIRE_FLAME, 1, 0.01);
            case TRAIL_GLITTER -> spawnTrail(level, player, ParticleTypes.END_ROD, 1, 0.01);
            case TRAIL_SPARKS -> spawnTrail(level, player, ParticleTypes.ELECTRIC_SPARK, 1, 0.02);
            case TRAIL_HEARTS -> { if (age % 5 == 0) spawnTrail(level, player, ParticleTypes.HEART, 1, 0.0); }
            case TRAIL_FROST -> spawnTrail(level, player, ParticleTypes.SNOWFLAKE, 1, 0.0);
            case TRAIL_BLOSSOM -> spawnTrail(level, player, ParticleTypes.CHERRY_LEAVES, 1, 0.0);
            // Skips spawnTrail: one note exactly 0.35 above the last position, with no jitter,
            // every 4 ages. Its x velocity argument is chosen as in the notes aura.
            case TRAIL_MUSIC -> { if (age % 4 == 0) level.addParticle(ParticleTypes.NOTE, player.lastX(), player.lastY() + 0.35, player.lastZ(), random.nextInt(25) / 24.0, 0.0, 0.0); }
            case TRAIL_SMOKE -> spawnTrail(level, player, ParticleTypes.SMOKE, 2, 0.01);
            case TRAIL_SLIME -> spawnTrail(level, player, ParticleTypes.ITEM_SLIME, 1, 0.0);
            case TRAIL_TOTEM -> spawnTrail(level, player, ParticleTypes.TOTEM_OF_UNDYING, 1, 0.12);
            case TRAIL_PORTAL -> spawnTrail(level, player, ParticleTypes.REVERSE_PORTAL, 2, 0.02);
            case TRAIL_GLOW -> { if (age % 2 == 0) spawnTrail(level, player, ParticleTypes.GLOW, 1, 0.0); }
            case TRAIL_GREENFIRE -> spawnTrail(level, player, ParticleTypes.COPPER_FIRE_FLAME, 1, 0.01);
            case TRAIL_MAGIC -> spawnTrail(level, player, ParticleTypes.WITCH, 1, 0.01);
            case TRAIL_LAVA -> {
                spawnTrail(level, player, ParticleTypes.SMALL_FLAME, 1, 0.01);
                if (age % 6 == 0) spawnTrail(level, player, ParticleTypes.LAVA, 1, 0.0);
            }
            // The cloud, ink, glow, lucky and leaves trails all halve their rate by spawning only
            // on even ages.
            case TRAIL_CLOUD -> { if (age % 2 == 0) spawnTrail(level, player, ParticleTypes.CLOUD, 1, 0.01); }
            // Alternates by age parity: crit on even ages, enchanted-hit on odd ones.
            case TRAIL_CRIT -> spawnTrail(level, player, age % 2 == 0 ? ParticleTypes.CRIT : ParticleTypes.ENCHANTED_HIT, 1, 0.03);
            case TRAIL_INK -> { if (age % 2 == 0) spawnTrail(level, player, ParticleTypes.SQUID_INK, 1, 0.01); }
            case TRAIL_BUBBLES -> spawnTrail(level, player, ParticleTypes.BUBBLE_POP, 1, 0.03);
            case TRAIL_SPORES -> spawnTrail(level, player, ParticleTypes.CRIMSON_SPORE, 2, 0.0);
            case TRAIL_HONEY -> { if (age % 3 == 0) spawnTrail(level, player, ParticleTypes.LANDING_HONEY, 1, 0.0); }
            case TRAIL_SCULK -> spawnTrail(level, player, ParticleTypes.SCULK_CHARGE_POP, 1, 0.02);
            case TRAIL_WAX -> spawnTrail(level, player, ParticleTypes.WAX_ON, 1, 0.0);
            case TRAIL_LUCKY -> { if (age % 2 == 0) spawnTrail(level, player, ParticleTypes.HAPPY_VILLAGER, 1, 0.0); }
            case TRAIL_OMEN -> spawnTrail(level, player, ParticleTypes.TRIAL_OMEN, 1, 0.02);
            // Three particles per call, the highest trail count here.
            case TRAIL_SPLASH -> spawnTrail(level, player, ParticleTypes.SPLASH, 3, 0.0);
            case TRAIL_LEAVES -> { if (age % 2 == 0) spawnTrail(level, player, ParticleTypes.PALE_OAK_LEAVES, 1, 0.0); }
            case TRAIL_FIREWORK -> spawnTrail(level, player, ParticleTypes.FIREWORK, 1, 0.03);
        }
    }

    /**
     * Descriptive labels attached to each constant; the placement itself is chosen by the
     * constant's case in renderParticles.
     */
    enum ParticleMotion { ORBIT, HELIX, RISE, INWARD, ABOVE, AROUND, FALL, CLOUD, TRAIL }
    enum ParticleShape { DOT, HEART, NOTE, FLAKE, STAR, LEAF, FLAME }

    /**
     * Picks a random angle and a radius between 0.75 and 1.0 times spread, so particles land on a
     * thick ring rather than filling a disc; spread 0.5 gives radii from 0.375 to 0.5. The height
     * is uniform between minY and maxY above the feet. Each velocity axis gets Gaussian noise
     * scaled by drift, and speed is added only on the vertical axis. The result goes through
     * spawnParticle, so the first-person cutoff applies.
     */
    private static void spawnScattered(ClientLevel level, boolean first, ParticleOptions particle, PlayerState player,
                                       float spread, float minY, float maxY, double speed, double drift) {
        float angle = random.nextFloat() * (float) Math.PI * 2.0F;
        double radius = spread * (0.75 + random.nextDouble() * 0.25);
        spawnParticle(level, first, particle,
                player.posX() + Mth.cos(angle) * radius,
                player.posY() + minY + random.nextDouble() * (maxY - minY),
                player.posZ() + Mth.sin(angle) * radius,
                random.nextGaussian() * drift,
                speed + random.nextGaussian() * drift,
                random.nextGaussian() * drift, player);
    }

    // In first person, particles near or above the eyes are skipped so they do not block the view.
    private static void spawnParticle(ClientLevel level, boolean first, ParticleOptions particle, double x,
                                      double y, double z, double dx, double dy, double dz, PlayerState player) {
        // The cutoff is half a block below the eyes: with eyeY at 65.62, anything above 65.12 is
        // dropped, but only when first is true.
        if (first && y > player.eyeY() - 0.5) return;
        level.addParticle(particle, x, y, z, dx, dy, dz);
    }

    /**
     * Places count particles around the previous position. Horizontal jitter is Gaussian with
     * standard deviation 0.12, and the height is 0.08 to 0.20 above lastY. The only velocity is
     * drift on the vertical axis. There is no first-person check, so trails always spawn.
     */
    private static void spawnTrail(ClientLevel level, PlayerState player, ParticleOptions particle, int count, double drift) {
        for (int i = 0; i < count; i++) {
            level.addParticle(particle,
                    player.lastX() + random.nextGaussian() * 0.12,
                    player.lastY() + 0.08 + random.nextDouble() * 0.12,
                    player.lastZ() + random.nextGaussian() * 0.12,
                    0.0, drift, 0.0);
        }
    }

    /**
     * A snapshot of one player for a single frame. close is the first-person flag used for
     * culling. eyeY is the cutoff reference, lastX/Y/Z anchor trails, and reach multiplies
     * itemSize into the size factor.
     */
    record PlayerState(double posX, double posY, double posZ, float height, float reach, int age, boolean close,
                       double eyeY, double lastX, double lastY, double lastZ) {
    }
}
