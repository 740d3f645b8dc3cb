/*
 * Draws a preview's particle effect as flat pixel shapes over a GUI model. The static draw method
 * builds a short-lived drawer holding one frame's projection settings, and drawPattern picks a
 * motion pattern from settings.motion. Each pattern computes world-space positions, alpha and
 * colour from the time t and the particle index, then passes them to drawParticle. drawParticle
 * scales, rotates by yaw, keeps only the side selected by facingBack, and projects to screen
 * pixels. Because each call draws only one side of the model, a caller wanting particles both in
 * front of and behind the model must call draw once per side. drawStem is independent and draws a
 * fixed stack of filled rectangles.
 */
package de.lormeren;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/** Procedural particle renderer drawing flat pixel shapes around a GUI model preview. */
final class ParticleDrawer {
	/**
	 * Rows of a pixel glyph handed to UiPainter.drawPixelGlyphCentered; the shape glyphs are
	 * chosen per settings.shape in drawParticle.
	 */
	private static final String[] HEART_SHAPE = {
			".#.#.",
			"#####",
			".###.",
			"..#..",
	};

	private static final String[] NOTE_SHAPE = {
			"..##",
			"..#.",
			"..#.",
			"###.",
			"###.",
	};

	private static final String[] FLAKE_SHAPE = {
			".#.",
			"###",
			".#.",
	};

	private static final String[] STAR_SHAPE = {
			"..#..",
			".###.",
			"#####",
			".###.",
			"..#..",
	};

	private static final String[] LEAF_SHAPE = {
			"##.",
			".##"
	};

	private static final String[] FLAME_SHAPE = {
			".#.",
			"###",
			"###",
			".#."
	};

	private static final String[] FLAME_CORE_SHAPE = {
			"...",
			".#.",
			".#.",
			"..."
	};

	private final GuiGraphicsExtractor graphics;
	private final CosmeticParticle settings;
	private final int color;
	private final float centerX;
	private final float baseY;
	private final float pixelScale;
	private final float worldScale;
	private final float sinYaw;
	private final float cosYaw;
	private final boolean facingBack;
	private final int particleSize;

	/**
	 * The sine and cosine of the negated yaw are computed once here, so every particle in the
	 * frame reuses them for the depth test and the projection.
	 */
	private ParticleDrawer(GuiGraphicsExtractor graphics, CosmeticParticle p, int color, float centerX, float baseY,
						   float pixelScale, float worldScale, float yawDegrees, boolean facingBack, int particleSize) {
		this.graphics = graphics;
		this.settings = p;
		this.color = color;
		this.centerX = centerX;
		this.baseY = baseY;
		this.pixelScale = pixelScale;
		this.worldScale = worldScale;
		this.sinYaw = Mth.sin(-yawDegrees * Mth.DEG_TO_RAD);
		this.cosYaw = Mth.cos(-yawDegrees * Mth.DEG_TO_RAD);
		this.facingBack = facingBack;
		this.particleSize = particleSize;
	}

	/**
	 * No state survives between calls, so all animation comes from t; passing the same arguments
	 * redraws exactly the same frame.
	 */
	static void draw(GuiGraphicsExtractor graphics, CosmeticParticle p, int color, float centerX, float baseY,
					 float pixelScale, float worldScale, float yawDegrees, float t, boolean facingBack, int particleSize) {
		new ParticleDrawer(graphics, p, color, centerX, baseY, pixelScale, worldScale, yawDegrees, facingBack, particleSize).drawPattern(t);
	}

	private void drawPattern(float t) {
		switch (settings.motion) {
			case ORBIT -> {
				for (int arm = 0; arm < 2; arm++) {
					for (int i = 0; i < 6; i++) {
						// Two arms half a turn apart, each with six particles trailing 0.22 rad
						// behind the leader. The particles sit on a 0.75 radius ring and bob
						// around height 0.9 by up to 0.3, and alpha fades from 1 at the leader to
						// 1/6 at the tail.
						float angle = t * 0.24F + arm * Mth.PI - i * 0.22F;
						drawParticle(Mth.cos(angle) * 0.75F, 0.9F + Mth.sin((t - i) * 0.09F) * 0.3F,
								Mth.sin(angle) * 0.75F, 1.0F - i / 6.0F, color);
					}
				}
			}
			case HELIX -> {
				for (int arm = 0; arm < 2; arm++) {
					for (int i = 0; i < 8; i++) {
						float y = t - i * 1.5F;
						float angle = y * 0.32F + arm * Mth.PI;
						// Height is tied to the same y as the angle, so the particles climb a
						// spiral and wrap every 36 time units. For example, t = 40 and i = 0 give
						// (40 mod 36) / 36 * 2.1 ≈ 0.23.
						drawParticle(Mth.cos(angle) * 0.62F, Mth.positiveModulo(y, 36.0F) / 36.0F * 2.1F,
								Mth.sin(angle) * 0.62F, 1.0F - i / 8.0F, color);
					}
				}
			}
			case RISE -> {
				for (int i = 0; i < 9; i++) {
					// The 0.618 step per index staggers the phases so the particles do not rise
					// together. Alpha sin(rise * PI) is 0 at spawn and at the top, peaking
					// halfway.
					float rise = Mth.frac(t / 38.0F + i * 0.618F);
					float angle = hash(i, 1) * Mth.TWO_PI + rise * 1.5F;
					drawParticle(Mth.cos(angle) * 0.5F, 0.1F + rise * 1.6F, Mth.sin(angle) * 0.5F,
							Mth.sin(rise * Mth.PI), color);
				}
			}
			case INWARD -> {
				for (int i = 0; i < 8; i++) {
					float fall = Mth.frac(t / 26.0F + i * 0.618F);
					// The radius shrinks from 1.5 to 0 as fall goes from 0 to 1. Alpha min(1, fall
					// * 4) fades in over the first quarter of each fall.
					float radius = (1.0F - fall) * 1.5F;
					drawParticle(Mth.cos(i * 2.4F) * radius, 1.35F + (1.0F - fall) * Mth.sin(i * 1.7F) * 0.6F,
							Mth.sin(i * 2.4F) * radius, Math.min(1.0F, fall * 4.0F), color);
				}
			}
			case ABOVE -> {
				for (int i = 0; i < 3; i++) {
					// The integer part of the cycle seeds hash, so each respawn lands at a new
					// position while staying stable within one cycle. Adding i / 3 staggers the
					// three particles by a third of a cycle.
					float cycle = t / 50.0F + i / 3.0F;
					int seed = Mth.floor(cycle);
					float local = cycle - seed;
					drawParticle((hash(i, seed) - 0.5F) * 0.8F, 2.05F + local * 0.45F,
							(hash(i + 7, seed) - 0.5F) * 0.8F, Mth.sin(local * Mth.PI), colorFor(i + seed));
				}
			}
			case AROUND -> {
				for (int i = 0; i < 7; i++) {
					float cycle = t / 44.0F + i * 0.618F;
					int seed = Mth.floor(cycle);
					float local = cycle - seed;
					float angle = hash(i, seed) * Mth.TWO_PI;
					float radius = 0.5F + hash(i + 5, seed) * 0.6F;
					drawParticle(Mth.cos(angle) * radius, 0.2F + hash(i + 11, seed) * 1.8F + local * 0.15F,
							Mth.sin(angle) * radius, Mth.sin(local * Mth.PI), color);
				}
			}
			case FALL -> {
				for (int i = 0; i < 9; i++) {
					float cycle = t / 46.0F + i * 0.618F;
					int seed = Mth.floor(cycle);
					float local = cycle - seed;
					drawParticle((hash(i, seed) - 0.5F) * 1.7F + Mth.sin(local * 6.0F + i) * 0.08F,
							2.35F - local * 2.0F, (hash(i + 3, seed) - 0.5F) * 1.7F,
							Math.min(1.0F, (1.0F - local) * 3.0F), color);
				}
			}
			case CLOUD -> {
				for (int i = 0; i < 7; i++) {
					drawGlow((i - 3) * 0.12F, 2.42F + (i % 2) * 0.07F + Mth.sin(t * 0.05F + i) * 0.015F,
							(i % 3 - 1) * 0.1F);
				}
				for (int i = 0; i < 3; i++) {
					float cycle = t / 14.0F + i / 3.0F;
					int seed = Mth.floor(cycle);
					float local = cycle - seed;
					drawParticle((hash(i, seed) - 0.5F) * 0.5F, 2.3F - local * 0.9F,
							(hash(i + 3, seed) - 0.5F) * 0.4F, 1.0F - local * 0.6F, 0x5B8CFF);
				}
			}
			case TRAIL -> {
				// The trail doubles to 18 particles for particle sizes above 2. spawn shifts every
				// age by up to one slot, so the trail scrolls and repeats every 4 time units. For
				// example, with 9 particles, i = 8 and spawn 0.5 give age 8.5 * 1.8 / 9 = 1.7, z =
				// -1.95 and alpha 0.15.
				int trailLength = particleSize > 2 ? 18 : 9;
				float spawn = Mth.frac(t / 4.0F);
				for (int i = 0; i < trailLength; i++) {
					float age = (i + spawn) * 1.8F / trailLength;
					drawParticle(Mth.sin(i * 2.4F) * 0.1F, 0.12F + hash(i, 0) * 0.12F + (settings.isBright ? age * 0.18F : 0.0F),
							-0.25F - age, 1.0F - age / 2.0F, settings.isRainbow ? Mth.hsvToRgb(Mth.frac(i * 0.11F + t * 0.02F), 0.85F, 1.0F) : colorFor(i));
				}
			}
		}
	}

	/**
	 * NOTE particles get a hue stepped by 0.37 per index; every other shape keeps the base colour.
	 */
	private int colorFor(int i) {
		return settings.shape == CosmeticParticle.ParticleShape.NOTE ? Mth.hsvToRgb(Mth.frac(i * 0.37F), 0.75F, 1.0F) : color;
	}

	/**
	 * Deterministic: the same (i, salt) always yields the same value. The result is the low 16
	 * bits divided by 65535, so it lies in [0, 1].
	 */
	private static float hash(int i, int salt) {
		int value = i * 374761393 + salt * 668265263;
		value = (value ^ value >>> 13) * 1274126177;
		return ((value ^ value >>> 16) & 0xFFFF) / 65535.0F;
	}

	private void drawParticle(float worldX, float worldY, float worldZ, float alpha, int particleColor) {
		worldX *= worldScale;
		worldZ *= worldScale;
		// Only draw particles on the requested side of the model, and skip nearly invisible ones.
		float depth = -worldX * sinYaw + worldZ * cosYaw;
		// Depth sign selects the half of the scene: with facingBack true only depth >= 0 is drawn,
		// otherwise only depth < 0. Particles at alpha 0.02 or below are skipped.
		if ((depth >= 0.0F) != facingBack || alpha <= 0.02F) return;

		int x = Math.round(centerX + (worldX * cosYaw + worldZ * sinYaw) * pixelScale);
		int y = Math.round(baseY - worldY * pixelScale);
		// Alpha is clamped to 0..255, so values above 1 saturate. Only the low 24 bits of
		// particleColor are kept, so any alpha in the input colour is replaced.
		int drawColor = ARGB.color(Mth.clamp(Math.round(alpha * 255.0F), 0, 255), particleColor & 0xFFFFFF);

		switch (settings.shape) {
			case HEART -> UiPainter.drawPixelGlyphCentered(graphics, HEART_SHAPE, x, y, drawColor);
			case NOTE -> UiPainter.drawPixelGlyphCentered(graphics, NOTE_SHAPE, x, y, drawColor);
			case FLAKE -> UiPainter.drawPixelGlyphCentered(graphics, FLAKE_SHAPE, x, y, drawColor);
			// Particles of size 2 or less fall back to the smaller FLAKE glyph.
			case STAR -> UiPainter.drawPixelGlyphCentered(graphics, particleSize > 2 ? STAR_SHAPE : FLAKE_SHAPE, x, y, drawColor);
			case LEAF -> UiPainter.drawPixelGlyphCentered(graphics, LEAF_SHAPE, x, y, drawColor);
			case FLAME -> {
				UiPainter.drawPixelGlyphCentered(graphics, FLAME_SHAPE, x, y, drawColor);
				// The core keeps the outer alpha but is blended 60% toward white.
				int core = ARGB.color(ARGB.alpha(drawColor), 0xFFFFFF);
				UiPainter.drawPixelGlyphCentered(graphics, FLAME_CORE_SHAPE, x, y, ARGB.srgbLerp(0.6F, drawColor, core));
			}
			// A square particleSize pixels wide starting at x - particleSize / 2. For size 3 it
			// spans x - 1 to x + 2.
			default -> graphics.fill(x - particleSize / 2, y - particleSize / 2,
					x - particleSize / 2 + particleSize, y - particleSize / 2 + particleSize, drawColor);
		}
	}

	/**
	 * Uses the same projection and side test as drawParticle, but with no alpha cutoff. It draws
	 * at fixed alpha 230 and is two pixels larger than a particle.
	 */
	private void drawGlow(float worldX, float worldY, float worldZ) {
		worldX *= worldScale;
		worldZ *= worldScale;
		float depth = -worldX * sinYaw + worldZ * cosYaw;
		if ((depth >= 0.0F) != facingBack) return;

		int x = Math.round(centerX + (worldX * cosYaw + worldZ * sinYaw) * pixelScale);
		int y = Math.round(baseY - worldY * pixelScale);
		int size = particleSize + 2;
		graphics.fill(x - size / 2, y - size / 2, x - size / 2 + size, y - size / 2 + size,
				ARGB.color(230, color & 0xFFFFFF));
	}

	/**
	 * All heights scale with pixelHeight = scale * 1.8 / 32. For example, scale 64 gives 3.6, so
	 * capY = base - 43, midY = base - 86 and leafY = base - 115, with trunk half-width 14 and leaf
	 * width 11. The third fill repaints the middle of the wide band, so the lighter band remains
	 * only at the two sides.
	 */
	static void drawStem(GuiGraphicsExtractor graphics, int centerX, int baseY, float scale) {
		float pixelHeight = scale * 1.8F / 32.0F;
		int capY = Math.round(baseY - 12.0F * pixelHeight);
		int midY = Math.round(baseY - 24.0F * pixelHeight);
		int leafY = Math.round(baseY - 32.0F * pixelHeight);
		int trunkWidth = Math.max(2, Math.round(4.0F * pixelHeight));
		int leafWidth = Math.max(1, Math.round(3.0F * pixelHeight));
		graphics.fill(centerX - trunkWidth, capY, centerX + trunkWidth, baseY, 0xFF30364A);
		graphics.fill(centerX - trunkWidth - leafWidth, midY, centerX + trunkWidth + leafWidth, capY, 0xFF434A5E);
		graphics.fill(centerX - trunkWidth, midY, centerX + trunkWidth, capY, 0xFF3A4052);
		graphics.fill(centerX - trunkWidth, leafY, centerX + trunkWidth, midY, 0xFF525A72);
	}
}
