package de.lormeren;

/**
 * Holds the cosmetic pixel shaders. WHITE and BLACK are only ever passed as read-only sources, so
 * writing into them would recolour every shader here.
 */
final class CosmeticShaders {
  private static final float[] WHITE = new float[] { 1.0F, 1.0F, 1.0F };

  private static final float[] BLACK = new float[] { 0.0F, 0.0F, 0.0F };

  /**
   * Sky above the horizon at uy = 1.03 and a mirrored water reflection below it. The body outline
   * is the quadratic Bezier (0.2, 0.86) to (0.42, 0.27) to (0.81, 0.8). The mutable scratch arrays
   * make one instance unusable from several threads at once.
   */
  static final class DolphinScene extends ShaderMath.PixelShader {
    private static final float H = 1.03F;

    private static final float SURFACE = 0.5F;

    private static final float SURFACE_X = 0.67F;

    private static final float SURFACE_RADIUS = 0.27F;

    private static final float NOSE_X = 0.2F, NOSE_Y = 0.86F;

    private static final float BEAK_X = 0.42F, BEAK_Y = 0.27F;

    private static final float BACK_X = 0.81F, BACK_Y = 0.8F;

    private static final float[][] BLOBS = new float[][] { { 0.19F, 0.93F, 0.008F }, { 0.24F, 0.96F, 0.006F },
        { 0.15F, 0.9F, 0.005F }, { 0.28F, 0.9F, 0.007F }, { 0.12F, 0.96F, 0.006F }, { 0.31F, 0.97F, 0.005F },
        { 0.34F, 0.85F, 0.006F }, { 0.4F, 0.78F, 0.005F }, { 0.38F, 0.93F, 0.004F }, { 0.47F, 0.74F, 0.005F },
        { 0.22F, 0.78F, 0.005F }, { 0.1F, 0.84F, 0.004F }, { 0.56F, 0.76F, 0.004F }, { 0.44F, 0.87F, 0.004F },
        { 0.16F, 0.99F, 0.007F } };

    private float[] skyColor;

    private float[] glowColor;

    private float[] haloColor;

    private float[] bodyColor;

    private float[] rimColor;

    private float[] shadeColor;

    private float[] ambientColor;

    /**
     * Written by quadraticBezierDistance: [0] is the curve parameter t of the closest point, [1]
     * is the side of the curve the pixel is on.
     */
    private final float[] hitScratch = new float[2];

    /**
     * Four triangles of three x,y points each; triangle s starts at index s * 6, which is how
     * addRimLight reads them.
     */
    private final float[] curvePoints = new float[24];

    private final float[] colorScratch = new float[3];

    @Override
    protected void onSetup(int paintHue, int paintVariant) {
      this.skyColor = ShaderMath.adjustHsv(paintHue, -0.02F, 1.1F, 0.28F);
      this.glowColor = ShaderMath.lerpVec(BLACK, CosmeticShaders.WHITE, 0.7F);
      this.haloColor = ShaderMath.adjustHsv(paintHue, 0.0F, 1.0F, 0.14F);
      this.bodyColor = ShaderMath.adjustHsv(paintHue, 0.02F, 0.8F, 0.1F);
      this.rimColor = ShaderMath.adjustHsv(paintHue, 0.0F, 0.5F, 0.42F);
      this.shadeColor = ShaderMath.lerpVec(WHITE, BLACK, 0.5F);
      this.ambientColor = ShaderMath.adjustHsv(paintHue, -0.03F, 0.9F, 0.36F);
      // Triangle 0 fills indices 0 to 5 and triangle 1 fills 6 to 11 on the opposite side (sign
      // -1). The loop below fills 12 to 23.
      buildCurve(0, 0.34F, 0.5F, 0.4F, 0.1F, -0.035F, 1.0F);
      buildCurve(6, 0.62F, 0.73F, 0.6F, 0.085F, -0.03F, -1.0F);
      // Direction of the body curve where it leaves the nose point
      float tx0 = 0.21999998F;
      float ty0 = -0.59000003F;
      float tl = ShaderMath.length2(tx0, ty0);
      tx0 /= tl;
      ty0 /= tl;
      // Two mirrored triangles at the curve's start point. The tip sits 0.055 back along the
      // tangent and 0.12 across it, with side choosing the direction.
      for (int s = 0; s < 2; s++) {
        float side = (s == 0) ? 1.0F : -1.0F;
        int b = 12 + s * 6;
        this.curvePoints[b] = 0.2F + tx0 * 0.05F;
        this.curvePoints[b + 1] = 0.86F + ty0 * 0.05F;
        this.curvePoints[b + 2] = 0.2F - tx0 * 0.055F - ty0 * side * 0.12F;
        this.curvePoints[b + 3] = 0.86F - ty0 * 0.055F + tx0 * side * 0.12F;
        this.curvePoints[b + 4] = 0.2F - tx0 * 0.008F;
        this.curvePoints[b + 5] = 0.86F - ty0 * 0.008F;
      }
    }

    // Builds a fin triangle from three points sampled along the body curve at d0, d1 and d2
    private void buildCurve(int base, float d0, float d1, float d2, float bulge, float botBias, float sign) {
      for (int i = 0; i < 3; i++) {
        float t = (i == 0) ? d0 : ((i == 1) ? d1 : d2);
        float omt = 1.0F - t;
        // Bezier point at t; dx, dy below are its derivative, normalized to a unit tangent.
        float cx = omt * omt * 0.2F + 2.0F * omt * t * 0.42F + t * t * 0.81F;
        float cy = omt * omt * 0.86F + 2.0F * omt * t * 0.27F + t * t * 0.8F;
        float dx = 2.0F * omt * (0.42F - 0.2F) + 2.0F * t * (0.81F - 0.42F);
        float dy = 2.0F * omt * (0.27F - 0.86F) + 2.0F * t * (0.8F - 0.27F);
        float dl = ShaderMath.length2(dx, dy);
        dx /= dl;
        dy /= dl;
        // Base points use 0.6 of the half thickness, so they stay inside the body. Only the tip (i
        // = 2) gets bulge and the botBias shift along the tangent.
        float height = ((i == 2) ? (sampleWave(t) + bulge) : (sampleWave(t) * 0.6F)) * sign;
        this.curvePoints[base + i * 2] = cx + dy * height + ((i == 2) ? (dx * botBias) : 0.0F);
        this.curvePoints[base + i * 2 + 1] = cy - dx * height + ((i == 2) ? (dy * botBias) : 0.0F);
      }
    }

    // Half thickness of the body at position t along its curve
    private static float sampleWave(float t) {
      // Never below 0.01, so addRimLight's sil / env cannot divide by zero. Past t = 0.92 the
      // width blends to a constant 0.013, and there is a small bump centred at t = 0.86.
      return ShaderMath.mix(0.01F + 0.07F * ShaderMath.pow(ShaderMath.sin((float)Math.PI * ShaderMath.clamp01(t * 0.9F + 0.03F)), 0.8F) * (1.0F - 0.12F * t) +
          0.014F * ShaderMath.exp(-CosmeticShaders.square((t - 0.86F) / 0.05F)), 0.013F,
          ShaderMath.smoothstep(0.92F, 0.97F, t));
    }

    private void shadeLayer(float ux, float uy, float[] out, boolean rim) {
      float v = ShaderMath.clamp01(uy / 1.03F);
      ShaderMath.copyVec3(out, this.skyColor);
      ShaderMath.lerpInto(out, WHITE, ShaderMath.smoothstep(0.0F, 0.6F, v));
      ShaderMath.lerpInto(out, BLACK, ShaderMath.pow(ShaderMath.smoothstep(0.35F, 1.0F, v), 1.3F) * 0.85F);
      float dist = ShaderMath.length2(ux - 0.5F, uy - 0.67F);
      float silhouette = ShaderMath.exp(-Math.max(0.0F, dist - 0.27F) * 6.0F);
      ShaderMath.addScaled(out, BLACK, silhouette * 0.4F);
      int cx = (int)(ux * 26.0F);
      int cy = (int)(uy * 26.0F);
      // 26 x 26 cell grid; about 22% of cells above uy = 0.55 get a dot. Its centre is inset 0.1
      // to 0.9 within its own cell, and it fades to zero at uy = 0.55.
      if (uy < 0.55F && ShaderMath.hashUnit(cx, cy) < 0.22F) {
        float bx = (cx + 0.1F + 0.8F * ShaderMath.hashUnit(cx + 7, cy)) / 26.0F;
        float by = (cy + 0.1F + 0.8F * ShaderMath.hashUnit(cx, cy + 13)) / 26.0F;
        float rHash = ShaderMath.hashUnit(cy, cx);
        float radius = 0.25F + 0.45F * rHash;
        float blob = ShaderMath.edgeFalloff(ShaderMath.length2(ux - bx, uy - by) - invWidth * radius, invWidth);
        ShaderMath.addScaled(out, CosmeticShaders.WHITE, blob * (1.0F - uy / 0.55F) * (0.35F + 0.65F * rHash));
      }
      // Only the direct layer gets the rim. The reflection passes false, which also zeroes the
      // mist glow term below.
      float shorelinePlacement = rim ? ShaderMath.edgeFalloff(dist - 0.27F, invWidth * 1.5F) : 0.0F;
      if (shorelinePlacement > 0.0F) {
        float shorelineLight = ShaderMath.smoothstep(0.4F, 0.94000006F, uy);
        this.colorScratch[0] = ShaderMath.mix(this.glowColor[0], BLACK[0], shorelineLight * 0.5F);
        this.colorScratch[1] = ShaderMath.mix(this.glowColor[1], BLACK[1], shorelineLight * 0.5F);
        this.colorScratch[2] = ShaderMath.mix(this.glowColor[2], BLACK[2], shorelineLight * 0.5F);
        ShaderMath.scaleInPlace(this.colorScratch, 1.3F - 0.2F * shorelineLight + 0.25F *
            ShaderMath.smoothstep(0.03F, 0.0F, 0.27F - dist));
        ShaderMath.lerpInto(out, this.colorScratch, shorelinePlacement);
      }
      float mist = ShaderMath.smoothstep(0.0F, 0.3F, ShaderMath.fbm2(ux * 1.7F + 7.0F, uy * 13.0F, 4) +
          0.3F * ShaderMath.exp(-CosmeticShaders.square((uy - 0.75F) / 0.16F)) - 0.3F);
      if (mist > 0.0F) {
        ShaderMath.lerpInto(out, this.ambientColor, mist * 0.75F);
        ShaderMath.addScaled(out, this.glowColor, mist * (1.0F - mist) * 0.5F * shorelinePlacement);
      }
    }

    @Override
    void sample(float ux, float uy, float[] out) {
      if (uy < 1.03F) {
        shadeLayer(ux, uy, out, true);
      } else {
        // Below the horizon: mirrored, wave-distorted reflection of the scene
        float depth = uy - 1.03F;
        // 0.57 = 1.6 - 1.03, so depth01 reaches 1 at uy = 1.6.
        float depth01 = depth / 0.57000005F;
        // About 20 at the horizon and about 1.46 at depth 0.57, which compresses the noise near
        // the horizon.
        float persp = 0.9F / (depth + 0.045F);
        float warpCoarse = ShaderMath.gradientNoise2(ux * (1.6F + 0.8F * persp) + 4.0F, 5.5F * persp);
        float warpFine = ShaderMath.gradientNoise2(ux * (5.0F + 2.0F * persp), 15.0F * persp + 11.0F);
        // The warp scale grows from 0.25 at the horizon to 1.25 at the bottom.
        float warp = (0.7F * warpCoarse + 0.3F * warpFine) * (0.25F + depth01);
        shadeLayer(ux + warp * 0.02F,
            Math.max(0.02F, 1.03F - depth * 1.0F + warp * 0.05F), out, false);
        ShaderMath.scaleInPlace(out, 0.5F - 0.15F * depth01);
        ShaderMath.lerpInto(out, this.haloColor, 0.3F + 0.4F * depth01);
        float glow = ShaderMath.exp(-CosmeticShaders.square((ux - 0.5F) / (0.2F + depth * 0.12F)));
        ShaderMath.addScaled(out, BLACK, glow * 0.25F * (1.0F - depth01 * 0.6F));
        ShaderMath.addScaled(out, this.glowColor, glow *
            ShaderMath.smoothstep(0.0F, 0.55F, 0.65F * warpCoarse + 0.6F * warpFine) * (1.0F - 0.45F * depth01) * 1.1F);
        ShaderMath.addScaled(out, BLACK, ShaderMath.smoothstep(0.35F, 0.8F, 0.7F * warpFine + 0.5F * warpCoarse) * 0.12F);
        ShaderMath.addScaled(out, BLACK, ShaderMath.exp(-depth * 50.0F) * 0.25F);
        // Elliptical distance around (0.21, 1.065) with radii 0.16 and 0.03. It draws a ring at e
        // = 0.75 and a filled spot toward e = 0.
        float e = ShaderMath.length2((ux - 0.21F) / 0.16F, (uy - 1.03F - 0.035F) / 0.03F);
        ShaderMath.addScaled(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.25F, 0.0F, Math.abs(e - 0.75F)) * (0.35F + 0.3F * warpFine));
        ShaderMath.addScaled(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.5F, 0.0F, e) * 0.3F * (0.5F + 0.5F * warpCoarse));
      }
      if (uy > 0.83F && uy < 1.0699999F && ux < 0.42F) {
        // k is 0 at uy = 1.06 and 1 at uy = 0.84, so the band widens from 0.03 to 0.16.
        float k = (1.06F - uy) / 0.22F;
        float crestNoise = ShaderMath.gradientNoise2(ux * 34.0F, uy * 26.0F + 3.0F) +
            ShaderMath.gradientNoise2(ux * 70.0F + 9.0F, uy * 60.0F) * 0.5F;
        float shoreline = 1.0F - Math.abs(ux - 0.21F - k * 0.03F) / (0.03F + k * 0.13F);
        ShaderMath.addScaled(out, this.glowColor, ShaderMath.smoothstep(0.25F, 0.75F, crestNoise + shoreline * 1.1F - 0.7F - k * 0.9F) * 0.85F);
      }
      // The order matters: the body is lerped over the water and crest, the dots go on top, and
      // the vignette comes last.
      addRimLight(ux, uy, out);
      for (float[] blob : BLOBS) {
        float bl = ShaderMath.length2(ux - blob[0], uy - blob[1]);
        if (bl < blob[2] + invWidth * 2.0F)
          ShaderMath.addScaled(out, this.glowColor, ShaderMath.edgeFalloff(bl - blob[2], invWidth * 1.2F) * 0.9F);
      }
      CosmeticShaders.applyVignette(ux, uy, out, 0.36F);
    }

    private void addRimLight(float ux, float uy, float[] out) {
      // Bounding box of the body and triangles; outside it the costly distance search is skipped.
      if (ux < 0.06F || ux > 0.9F || uy < 0.25F || uy > 0.98F)
        return;
      float sil = ShaderMath.quadraticBezierDistance(ux, uy, 0.2F, 0.86F, 0.42F, 0.27F, 0.81F, 0.8F, 24,
          this.hitScratch);
      float t = this.hitScratch[0];
      float side = this.hitScratch[1];
      float env = sampleWave(t);
      // Negative inside the body. The min joins in the triangles, and the + 0.003 shrinks each one
      // slightly.
      float sd = sil - env;
      for (int s = 0; s < 4; s++) {
        int b = s * 6;
        sd = Math.min(sd, ShaderMath.triangleSdf(ux, uy, this.curvePoints[b], this.curvePoints[b + 1], this.curvePoints[b + 2],
            this.curvePoints[b + 3], this.curvePoints[b + 4], this.curvePoints[b + 5]) + 0.003F);
      }
      float band = ShaderMath.edgeFalloff(sd, invWidth * 1.3F);
      if (band <= 0.0F)
        return;
      float nx = ShaderMath.clamp01(sil / env) * ((side < 0.0F) ? 1.0F : -1.0F);
      ShaderMath.copyVec3(this.colorScratch, this.bodyColor);
      ShaderMath.lerpInto(this.colorScratch, this.rimColor,
          ShaderMath.smoothstep(-0.15F, -0.85F, nx) * ShaderMath.smoothstep(0.12F, 0.3F, t) * 0.9F);
      ShaderMath.addScaled(this.colorScratch, this.shadeColor, ShaderMath.exp(-CosmeticShaders.square((nx - 0.5F) / 0.22F)) *
          0.3F * ShaderMath.smoothstep(0.1F, 0.3F, t) * ShaderMath.smoothstep(1.0F, 0.8F, t));
      // Darkens a band reaching 0.014 inside the outline.
      ShaderMath.addScaled(this.colorScratch, BLACK,
          ShaderMath.smoothstep(-0.014F, 0.0F, sd) * 0.45F);
      // Eye highlight near the point at t = 0.9 on the body curve
      float etx = 0.9F;
      // At t = 0.9 this gives (0.7337, 0.7052). The offsets below move the highlight centre to
      // (0.7297, 0.6952), with radius 0.0055.
      float ex = (1.0F - etx) * (1.0F - etx) * 0.2F + 2.0F * etx * (1.0F - etx) * 0.42F + etx * etx * 0.81F;
      float ey = (1.0F - etx) * (1.0F - etx) * 0.86F + 2.0F * etx * (1.0F - etx) * 0.27F + etx * etx * 0.8F;
      ShaderMath.addScaled(this.colorScratch, this.glowColor,
          ShaderMath.edgeFalloff(ShaderMath.length2(ux - ex + 0.004F, uy - ey + 0.01F) - 0.0055F * 1.0F, invWidth) * 0.8F);
      ShaderMath.lerpInto(out, this.colorScratch, band);
    }
  }
}
