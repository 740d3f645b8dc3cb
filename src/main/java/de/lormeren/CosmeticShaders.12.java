package de.lormeren;

final class CosmeticShaders {
	private static final float[] WHITE = {1f, 1f, 1f};
	private static final float[] BLACK = {0f, 0f, 0f};

	/**
	 * Reusable cache for prebaked per-texel buffers: a buffer is only
	 * (re)allocated when the requested size or key values change.
	 * Callers fill {@link #buffer} themselves when {@link #ensureBuffer} returns
	 * true.
	 */
	static final class BufferCache {
		float[] buffer;
		private long key;

		/** Ensures {@code buffer} exists with {@code width*height*channels} floats. */
		boolean ensureBuffer(int width, int height, int seed, int variantColor, int channels) {
			// Height is not part of the key, but a height change still changes the buffer length
			// and so forces a reallocation.
			long newKey = ((long) width << 48) ^ ((long) seed << 24) ^ variantColor;
			if (buffer != null && buffer.length == width * height * channels && newKey == key) {
				return false;
			}
			key = newKey;
			buffer = new float[width * height * channels];
			// A freshly allocated buffer is all zeros, so a caller that gets true must fill every
			// entry before sampling from it.
			return true;
		}
	}

	/**
	 * City skyline scene: three seeded skyline layers with lit windows over a sky
	 * gradient and glowing line shapes, a wavy reflection below {@code SPLIT_Y}
	 * and falling rain streaks. The static part is baked once per appearance; the
	 * reflection and rain animate live.
	 */
	static final class CityScene extends ShaderMath.PixelShader {
		/**
		 * cell[0] receives the building index and cell[1] the position inside that building
		 * (0..1). The caller reads both after the call.
		 */
		private static float wave(int layer, float u, float[] cell) {
			float scale = layer == 0 ? 0.085f : layer == 1 ? 0.125f : 0.19f;
			float t = u / scale + layer * 7.3f + 0.4f;
			float i = (float) Math.floor(t);
			cell[0] = i;
			cell[1] = t - i;
			float h = (layer == 0 ? 0.56f : layer == 1 ? 0.4f : 0.22f)
					+ (layer == 0 ? 0.4f : layer == 1 ? 0.3f : 0.26f)
					* ShaderMath.hashUnit((int) i, layer * 5 + 1);
			// Some buildings drop by 0.05 past 60% of their width, giving a stepped roof.
			return cell[1] > 0.6f && ShaderMath.hashUnit((int) i, layer + 11) < 0.4f ? h - 0.05f : h;
		}

		private static float glowFalloff(float d) {
			return Math.max(ShaderMath.smoothstep(0.007f, 0.003f, d), 0.55f * ShaderMath.exp(-d * 34f));
		}

		private static final float SPLIT_Y = 1.3f;
		private static final float[] DEEP_COLOR = ShaderMath.unpackColor(0xFFD79A);
		private float[] MID_COLOR;

		private float brightness;
		private final BufferCache buffer = new BufferCache();
		private final float[] sample = new float[3];

		@Override
		protected void onSetup(int seed, int variantColor) {
			MID_COLOR = ShaderMath.adjustHsv(variantColor, -0.33f, 1f, 1f);
			float roll = ShaderMath.hashUnit((int) (amount * 0.5f), 3);
			// Brightness is not baked into the buffer but applied in sampleBuffer, so it can
			// change on every setup without a rebake.
			brightness = roll < 0.12f ? 0.25f : roll < 0.2f ? 0.7f : 1f;
			if (buffer.ensureBuffer(width, height, seed, variantColor, 4)) {
				float[] lit = new float[4];
				float[] cell = new float[2];
				float[] lowerSky = ShaderMath.lerpVec(startColor, endColor, 0.30f);
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						float u = (x + 0.5f) * invWidth;
						// v is scaled by invWidth as well, so both axes share one unit and the
						// pixels stay square.
						float v = (y + 0.5f) * invWidth;
						// sky gradient
						ShaderMath.scaleInto(lit, startColor, 0.60f);
						ShaderMath.lerpInto(lit, lowerSky, ShaderMath.smoothstep(0.0f, 1.15f, v));
						lit[3] = 0.0f;
						// Later layers overwrite earlier ones, so layer 2, with the lowest roofs
						// and widest buildings, is drawn in front.
						for (int layer = 0; layer < 3; layer++) {
							float roofY = 1.3f - wave(layer, u, cell);
							if (v > roofY) {
								ShaderMath.scaleInto(lit, startColor, 0.50f - 0.15f * layer);
								ShaderMath.lerpInto(lit, lowerSky, 0.26f - 0.11f * layer);
								// window lights on a grid scaled per layer
								float wx = layer == 0 ? 52f : layer == 1 ? 34f : 22f;
								float wy = layer == 0 ? 4f : layer == 1 ? 5f : 6f;
								float tx = cell[1] * wy;
								float ty = (v - roofY) * wx;
								int txi = (int) tx;
								int tyi = (int) ty;
								// The margin is positive only inside the window rectangle, which
								// is inset 0.2 horizontally and 0.28 vertically from its tile.
								float margin = Math.min(Math.min(tx - txi, txi + 1 - tx) - 0.2f,
										Math.min(ty - tyi, tyi + 1 - ty) - 0.28f);
								float hash = ShaderMath.hashUnit((int) cell[0] * 13 + txi + layer * 97, tyi);
								// Windows are skipped within 8% of either side of a building.
								if (margin > 0.0f && cell[1] > 0.08f && cell[1] < 0.92f && hash < 0.30f) {
									ShaderMath.lerpInto(lit, hash < 0.20f ? DEEP_COLOR
											: hash < 0.26f ? MID_COLOR : endColor,
											ShaderMath.smoothstep(0.0f, 0.08f, margin) * (0.55f + 0.30f * layer));
								}
								// brighten the roof edge
								ShaderMath.scaleInPlace(lit,
										1.0f + 0.50f * ShaderMath.smoothstep(0.006f, 0.0f, v - roofY));
							} else if (layer < 2 && cell[1] > 0.47f && cell[1] < 0.53f && v > roofY - 0.07f
									&& ShaderMath.hashUnit((int) cell[0], layer + 21) < 0.30f) {
								// antenna line above some roofs
								ShaderMath.scaleInto(lit, startColor, 0.20f);
							}
						}
						// distances to the glowing line shapes
						float dPole = Math.abs(ShaderMath.boxSdf(u, v, 0.20f, 0.98f, 0.022f, 0.10f, 0.012f));
						float dStar = Math.abs(ShaderMath.length2(u - 0.76f, v - 0.92f) - 0.05f);
						float dLamp = ShaderMath.quadraticBezierDistance(
								u, v, 0.36f, 1.18f, 0.50f, 1.09f, 0.64f, 1.18f, 8, null);
						float dStreet = Math.abs(ShaderMath.boxSdf(u, v, 0.50f, 1.22f, 0.13f, 0.012f, 0.01f));
						ShaderMath.addScaled(lit, endColor, glowFalloff(dPole) * 1.30f);
						ShaderMath.addScaled(lit, WHITE, 0.60f * ShaderMath.smoothstep(0.006f, 0.002f, dPole));
						ShaderMath.addScaled(lit, MID_COLOR, glowFalloff(dLamp) * 1.20f);
						ShaderMath.addScaled(lit, WHITE, 0.60f * ShaderMath.smoothstep(0.006f, 0.002f, dLamp));
						ShaderMath.addScaled(lit, MID_COLOR, glowFalloff(dStar) * 1.20f);
						ShaderMath.addScaled(lit, WHITE, 0.60f * ShaderMath.smoothstep(0.006f, 0.002f, dStar));
						// alpha channel holds the glow that is scaled by brightness when sampled
						lit[3] = glowFalloff(dStreet);
						System.arraycopy(lit, 0, buffer.buffer, (y * width + x) * 4, 4);
					}
				}
			}
		}

		private void sampleBuffer(float x, float y, float[] rgb) {
			// The indices are clamped so that reflection offsets past an edge reuse the edge
			// texel.
			int tx = Math.max(0, Math.min(width - 1, (int) (x / invWidth)));
			int ty = Math.max(0, Math.min(height - 1, (int) (y / invWidth)));
			int base = (ty * width + tx) * 4;
			// Alpha holds the baked street glow. Its colour and white parts are rebuilt here, so
			// brightness scales them without touching the baked RGB.
			float g = buffer.buffer[base + 3] * brightness;
			rgb[0] = buffer.buffer[base] + endColor[0] * g * 1.3f + 0.5f * g * g;
			rgb[1] = buffer.buffer[base + 1] + endColor[1] * g * 1.3f + 0.5f * g * g;
			rgb[2] = buffer.buffer[base + 2] + endColor[2] * g * 1.3f + 0.5f * g * g;
		}

		@Override
		void sample(float x, float y, float[] rgb) {
			if (y <= SPLIT_Y) {
				sampleBuffer(x, y, rgb);
			} else {
				// reflection: sample the mirrored skyline with a wavy horizontal offset
				float wavePhase = y * 150f + x * 9f;
				float wave = 0.006f * ShaderMath.sinLookup(wavePhase)
						+ 0.010f * ShaderMath.gradientNoise2(x * 9f, y * 40f + amount * 0.05f);
				float dist = y - SPLIT_Y;
				// The reflection is squashed by 1.5. For example, y = 1.4 gives dist = 0.1 and
				// samples the skyline at 1.15.
				float reflY = SPLIT_Y - dist * 1.5f;
				sampleBuffer(x + wave, reflY, rgb);
				sampleBuffer(x + wave, reflY - 0.03f, sample);
				// The two taps 0.03 apart are averaged and scaled to 72%, which keeps the
				// reflection dimmer than the skyline.
				rgb[0] = (rgb[0] + sample[0]) * 0.36f;
				rgb[1] = (rgb[1] + sample[1]) * 0.36f;
				rgb[2] = (rgb[2] + sample[2]) * 0.36f;
				// darken with distance from the split line and along the split line itself
				ShaderMath.scaleInPlace(rgb, 1.0f - 0.5f * dist / (1.6f - SPLIT_Y));
				ShaderMath.scaleInPlace(rgb, 1.0f - 0.5f * ShaderMath.smoothstep(0.012f, 0.0f, dist));
			}
			// falling rain streaks on slanted columns with per-column speed and offset
			float col = x * 46f + y * 6f;
			float cell = (float) Math.floor(col);
			// Each slanted column falls at its own speed, and the hash adds a start offset, so
			// neighbouring columns do not move in step.
			float speed = 0.07f + 0.05f * ShaderMath.hashUnit((int) cell, 3);
			float drop = y * 2.4f - amount * speed + ShaderMath.hashUnit((int) cell, 9) * 7f;
			float t = drop - (float) Math.floor(drop);
			ShaderMath.addScaled(rgb, WHITE,
					0.100f * ShaderMath.smoothstep(0.82f, 1.0f, t)
							* ShaderMath.smoothstep(0.4f, 0.1f, Math.abs(col - cell - 0.5f)));
			CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
		}
	}

	/**
	 * Sky gradient with a sheared drifting cloud band, a shaded shape in a
	 * rotated frame baked once per appearance, a periodic animated overlay on
	 * that shape and a few drifting glow particles.
	 */
	static final class LayeredScene extends ShaderMath.PixelShader {
		private static final int LAYER_COUNT = 5;
		// centre, scale and rotation of the frame the baked shape is drawn in
		private static final float CX = 0.45f;
		private static final float CY = 0.83f;
		private static final float RADIUS = 0.610f;
		/**
		 * COS_ROT² + SIN_ROT² is about 1, so the rotation keeps distances. Only the division by
		 * RADIUS rescales them.
		 */
		private static final float COS_ROT = 0.8829f;
		private static final float SIN_ROT = 0.4695f;
		private static final float ZERO = 0.0f;

		private static float rotX(float px, float py) {
			float rx = (px - CX) * COS_ROT + (py - CY) * SIN_ROT;
			return rx / RADIUS;
		}

		private static float rotY(float px, float py) {
			float ry = (py - CY) * COS_ROT - (px - CX) * SIN_ROT;
			return ry / RADIUS;
		}

		private float[] topColors;
		private float[] bottomColors;
		private float strength;
		private float[] table;
		private long tableKey;
		private final float[] layers = new float[LAYER_COUNT * 3];

		@Override
		protected void onSetup(int seed, int variantColor) {
			// sky gradient colours
			topColors = ShaderMath.adjustHsv(seed, 0.03f, 1.10f, 0.30f);
			bottomColors = ShaderMath.adjustHsv(seed, -0.04f, 0.85f, 1.50f);
			// bake the shaded shape once per appearance
			long newKey = ((long) width << 48) ^ ((long) seed << 24) ^ variantColor;
			if (table == null || table.length != width * height * 4 || newKey != tableKey) {
				tableKey = newKey;
				table = new float[width * height * 4];
				float[] pixel = new float[4];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						float px = rotX((x + 0.5f) * invWidth, (y + 0.5f) * invWidth);
						float py = rotY((x + 0.5f) * invWidth, (y + 0.5f) * invWidth);
						// invWidth / RADIUS is the size of one pixel in the rotated frame's units.
						pixel[3] = PetShading.shadeFace(px, py, endColor, ZERO, invWidth / RADIUS, pixel);
						System.arraycopy(pixel, 0, table, (y * width + x) * 4, 4);
					}
				}
			}
			// Strength rises from 0 to 1 over the first 2 units of every 104. It falls back to 0
			// between 3 and 6 and stays 0 for the rest of the cycle, so the overlay is skipped
			// most of the time.
			float cycle = amount % 104f;
			strength = ZERO + 1.0f * ShaderMath.smoothstep(0.0f, 2.0f, cycle)
					* ShaderMath.smoothstep(6.0f, 3.0f, cycle);
			for (int layer = 0; layer < LAYER_COUNT; layer++) {
				float offset = (ShaderMath.hashUnit(layer, 1)
						+ amount * (0.004f + 0.004f * ShaderMath.hashUnit(layer, 2))) % 1.0f;
				layers[layer * 3] = 0.08f + 0.84f * ShaderMath.hashUnit(layer, 3)
						+ 0.020f * ShaderMath.sin(offset * 22f + layer);
				// This runs from 1.68 at offset 0 down to -0.16 at offset 1, so the particle
				// enters and leaves beyond the vertical range 0..1.6.
				layers[layer * 3 + 1] = 1.6f * (1.05f - offset * 1.15f);
				layers[layer * 3 + 2] = 0.012f + 0.02f * ShaderMath.hashUnit(layer, 4);
			}
		}

		@Override
		void sample(float x, float y, float[] rgb) {
			// vertical sky gradient
			float g = y / 1.6f;
			float gt = ShaderMath.smoothstep(0.0f, 1.0f, g);
			rgb[0] = ShaderMath.mix(bottomColors[0], topColors[0], gt);
			rgb[1] = ShaderMath.mix(bottomColors[1], topColors[1], gt);
			rgb[2] = ShaderMath.mix(bottomColors[2], topColors[2], gt);
			// soft glow in the middle band
			ShaderMath.lerpInto(rgb, startColor, 0.55f * ShaderMath.smoothstep(0.0f, 0.5f, g)
					* ShaderMath.smoothstep(1.0f, 0.5f, g));
			// sheared drifting cloud noise, fading out toward the bottom
			float noise = ShaderMath.gradientNoise2((x - y * 0.35f) * 4.5f, amount * 0.010f);
			ShaderMath.addScaled(rgb, WHITE,
					0.14f * ShaderMath.smoothstep(0.10f, 0.70f, noise) * ShaderMath.smoothstep(1.2f, 0.0f, y));
			// blend in the baked shape by its coverage
			int tx = Math.min(width - 1, (int) (x / invWidth));
			int ty = Math.min(height - 1, (int) (y / invWidth));
			int base = (ty * width + tx) * 4;
			float coverage = table[base + 3];
			// A pixel with zero coverage keeps the sky untouched.
			if (coverage > ZERO) {
				rgb[0] += (table[base] - rgb[0]) * coverage;
				rgb[1] += (table[base + 1] - rgb[1]) * coverage;
				rgb[2] += (table[base + 2] - rgb[2]) * coverage;
			}
			if (strength != ZERO) {
				// periodic animated overlay on the shape
				PetShading.shadeBlobs(rotX(x, y), rotY(x, y), endColor, strength, invWidth / RADIUS, false, rgb);
			}
			// drifting particles
			for (int layer = 0; layer < LAYER_COUNT; layer++) {
				PetShading.addGlow(x, y, layers[layer * 3], layers[layer * 3 + 1], layers[layer * 3 + 2],
						invWidth, rgb);
			}
			CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
		}
	}

	/**
	 * Hill scene: a dark sky with a shaded round body, striped columns along the
	 * bottom edge and a dark hill silhouette built from a ridge line, tapered
	 * segments and a triangle.
	 */
	static final class HillScene extends ShaderMath.PixelShader {
		private static float ridgeHeight(float x) {
			return x < 0.56f
					? 1.04f - 0.012f * ShaderMath.gradientNoise2(x * 16f, 3f)
							+ 0.06f * ShaderMath.smoothstep(0.15f, 0.0f, x)
					: 1.04f + (x - 0.56f) * 2.5f + 0.04f * ShaderMath.gradientNoise2(x * 12f, 7f);
		}

		// centre and radius of the round body
		private static final float CENTER_X = 0.6f;
		private static final float CENTER_Y = 0.5f;
		private static final float BLOB_RADIUS = 0.29f;
		// tapered segments: start x, start y, end x, end y, start width, end width
		private static final float[][] BLOBS = {
				{0.300f, 0.985f, 0.375f, 0.930f, 0.070f, 0.075f},
				{0.360f, 0.920f, 0.475f, 0.830f, 0.068f, 0.058f},
				{0.475f, 0.840f, 0.480f, 1.030f, 0.020f, 0.016f},
				{0.445f, 0.860f, 0.450f, 1.030f, 0.018f, 0.015f},
				{0.330f, 1.015f, 0.420f, 1.030f, 0.020f, 0.016f},
				{0.470f, 0.820f, 0.525f, 0.710f, 0.052f, 0.036f},
				{0.530f, 0.700f, 0.600f, 0.600f, 0.036f, 0.012f},
				{0.270f, 1.000f, 0.190f, 1.035f, 0.030f, 0.010f}
		};

		private float[] lineColor;
		private float[] highlightColor;
		private final float[] out = new float[2];

		@Override
		protected void onSetup(int seed, int variantColor) {
			lineColor = ShaderMath.scaleVec(startColor, 0.10f);
			highlightColor = ShaderMath.scaleVec(startColor, 0.42f);
		}

		@Override
		void sample(float x, float y, float[] rgb) {
			// dark sky
			ShaderMath.scaleInto(rgb, startColor, 0.55f + 0.50f * ShaderMath.smoothstep(0.0f, 1.6f, y));
			drawBump(x, y, 40f, 0.22f, rgb);
			// round body: outer glow, then a shaded disc with noise spots
			float dx = (x - CENTER_X) / BLOB_RADIUS;
			float dy = (y - CENTER_Y) / BLOB_RADIUS;
			float dist = ShaderMath.length2(dx, dy);
			// The glow is at full strength inside the disc and decays outside it. At dist = 2 it
			// is about 0.45 · e^-2.6 ≈ 0.033.
			ShaderMath.addScaled(rgb, endColor, 0.45f * ShaderMath.exp(-Math.max(0.0f, dist - 1.0f) * 2.6f));
			// The normalised distance is multiplied back by BLOB_RADIUS so the edge width is
			// measured in scene units, like invWidth.
			float mask = ShaderMath.edgeFalloff((dist - 1.0f) * BLOB_RADIUS, invWidth * 1.3f);
			if (mask > 0.0f) {
				float spots = ShaderMath.smoothstep(0.0f, 0.45f,
						-ShaderMath.fbm2(dx * 1.8f + 3f, dy * 1.8f + 1f, 3));
				// Luminance goes from 0.78 at the rim to 1.08 at the centre, and the spots take
				// off up to 30%.
				float lum = (0.78f + 0.30f * (float) Math.sqrt(Math.max(0.0f, 1.0f - dist * dist)))
						* (1.0f - 0.3f * spots);
				rgb[0] += (endColor[0] * lum * 1.2f - rgb[0]) * mask;
				rgb[1] += (endColor[1] * lum * 1.2f - rgb[1]) * mask;
				rgb[2] += (endColor[2] * lum * 1.2f - rgb[2]) * mask;
			}
			// striped columns of random height along the bottom edge
			if (y > 1.2f) {
				float tx = x / 0.085f;
				int column = (int) tx;
				float top = 0.14f + 0.12f * ShaderMath.hashUnit(column, 4);
				float sliceTop = 1.6f - top;
				// The phase gives five stripe periods over each column's height, and the stripe
				// half-width grows toward the bottom.
				float phase = (y - sliceTop) / top * 5.0f;
				float stripe = 0.028f * (0.35f + 0.65f * (y - sliceTop) / top)
						* (0.75f + 0.50f * (phase - (float) Math.floor(phase)));
				float shadow = ShaderMath.edgeFalloff((Math.abs(tx - column - 0.5f)) * 0.085f - stripe, invWidth * 1.2f)
						* ShaderMath.edgeFalloff(sliceTop - y, invWidth);
				ShaderMath.lerpInto(rgb, highlightColor, shadow);
			}
			// hill silhouette: ridge line, plus segments and a triangle on the left side
			float surface = ShaderMath.edgeFalloff(ridgeHeight(x) - y, invWidth * 1.2f);
			// This box encloses every segment, including its width, and the triangle, so pixels
			// outside it cannot change the surface.
			if (x < 0.70f && y > 0.52f && y < 1.10f) {
				for (float[] spec : BLOBS) {
					surface = Math.max(surface, ShaderMath.edgeFalloff(
							ShaderMath.segmentDistance(x, y, spec[0], spec[1], spec[2], spec[3], out)
									- ShaderMath.mix(spec[4], spec[5], out[0]), invWidth * 1.2f));
				}
				surface = Math.max(surface, ShaderMath.edgeFalloff(ShaderMath.triangleSdf(
						x, y, 0.500f, 0.715f, 0.478f, 0.650f, 0.535f, 0.675f), invWidth * 1.2f));
			}
			ShaderMath.lerpInto(rgb, lineColor, surface);
			CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
		}
	}

}
