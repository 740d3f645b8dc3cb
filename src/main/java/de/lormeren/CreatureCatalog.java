/*
 * Defines a fixed roster of seventeen pet species and turns one of them at a time into a
 * PetDefinition. Each Species entry pairs two packed colours, flags, a sound, a particle name and
 * a shape method. buildModel runs that shape method on a fresh ModelBuilder, paints an atlas and
 * meshes the parts, then wraps the parts with one sound-and-particle effect per emote. Most shape
 * methods add parts with waves and then primitives such as ellipsoids, revolved profiles, tubes,
 * panels, quads and a box, each with a shader lambda that writes RGBA into the array it is given.
 * Many faces are placed around u = 0.75 and share paintOutline.
 */
package de.lormeren;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class CreatureCatalog {
   private static final float ANGLE_STEP = 8.0F;
   /**
    * Full turn in radians. Shaders multiply u by it to get an angle around a revolved or ellipsoid
    * surface, and multiply by it and a radius to turn a u offset into distance along the surface.
    */
   private static final float TAU = (float) (Math.PI * 2);
   private static final float SMOOTHING = 0.125F;
   /**
    * RGB triples in the 0..1 range that shaders blend toward with lerpInto: WHITE for highlights
    * and glints, DARK_EDGE for eyes and mouths, ACCENT for cheeks.
    */
   private static final float[] WHITE = new float[]{1.0F, 1.0F, 1.0F};
   private static final float[] DARK_EDGE = new float[]{0.012F, 0.012F, 0.016F};
   private static final float[] ACCENT = new float[]{1.0F, 0.2F, 0.32F};
   /**
    * Emotes every pet gets. buildModel passes this list to the mesh and to the definition and also
    * loops over it to fill the effect map, so an emote added here gets an effect without other
    * changes.
    */
   private static final List<PetEmote> ANIMATIONS = List.of(
      PetEmote.FLIP, PetEmote.SPIN, PetEmote.BARREL_ROLL, PetEmote.LOOP, PetEmote.DASH
   );

   /**
    * Seventeen species in a fixed order, each following the Species record's field order. The last
    * field is the method buildModel runs on a fresh ModelBuilder. The two colour ints go to
    * createAtlas, and top feeds the (24 - top) / 16 * scale value in buildModel.
    */
   static final List<CreatureCatalog.Species> SPECIES = List.of(
      new CreatureCatalog.Species("nemoo", 0.6F, 16742938, 16777215, false, false, 13.0F, "entity.tropical_fish.flop", 1.4F, "bubble_pop", CreatureCatalog::buildFish),
      new CreatureCatalog.Species("jelly", 0.6F, 16743129, 8255999, true, true, 7.9F, "block.bubble_column.bubble_pop", 1.3F, "glow", CreatureCatalog::buildJellyfish),
      new CreatureCatalog.Species("planet", 0.58F, 15247452, 13482495, true, false, 10.2F, "block.amethyst_block.chime", 1.2F, "end_rod", CreatureCatalog::buildPlanet),
      new CreatureCatalog.Species("ufo", 0.6F, 12109008, 8191851, true, false, 10.6F, "block.note_block.bit", 1.8F, "end_rod", CreatureCatalog::buildUfo),
      new CreatureCatalog.Species("bomb", 0.58F, 2501171, 16758062, true, false, 7.6F, "entity.tnt.primed", 1.7F, "smoke", CreatureCatalog::buildBomb),
      new CreatureCatalog.Species("puffer", 0.6F, 15911244, 16776690, false, false, 9.9F, "entity.puffer_fish.blow_up", 1.3F, "bubble_pop", CreatureCatalog::buildPuffer),
      new CreatureCatalog.Species("crystal", 0.6F, 8146431, 10479871, true, true, 8.3F, "block.amethyst_block.chime", 1.5F, "end_rod", CreatureCatalog::buildCrystal),
      new CreatureCatalog.Species("wisp", 0.6F, 5104104, 16777215, true, true, 10.2F, "particle.soul_escape", 1.4F, "soul_fire_flame", CreatureCatalog::buildWisp),
      new CreatureCatalog.Species("star", 0.6F, 16765503, 16774850, false, true, 11.3F, "entity.experience_orb.pickup", 1.2F, "end_rod", CreatureCatalog::buildStar),
      new CreatureCatalog.Species("cloud", 0.6F, 16777215, 10467545, false, false, 10.9F, "block.powder_snow.step", 1.3F, "falling_water", CreatureCatalog::buildCloud),
      new CreatureCatalog.Species("donut", 0.6F, 14722136, 16743094, false, false, 11.2F, "entity.generic.eat", 1.3F, "happy_villager", CreatureCatalog::buildDonut),
      new CreatureCatalog.Species("spook", 0.6F, 16054010, 12175615, true, true, 10.4F, "entity.allay.ambient_without_item", 1.3F, "poof", CreatureCatalog::buildSpook),
      new CreatureCatalog.Species("snowman", 0.56F, 16777215, 14100029, false, false, 8.6F, "block.snow.break", 1.3F, "snowflake", CreatureCatalog::buildSnowman),
      new CreatureCatalog.Species("shroom", 0.6F, 14100029, 16249574, false, false, 11.0F, "block.fungus.break", 1.4F, "mycelium", CreatureCatalog::buildShroom),
      new CreatureCatalog.Species("moon", 0.6F, 16771496, 5992161, false, true, 6.6F, "block.amethyst_block.chime", 0.9F, "end_rod", CreatureCatalog::buildMoon),
      new CreatureCatalog.Species("potion", 0.6F, 12610815, 13215353, true, true, 10.0F, "block.brewing_stand.brew", 1.5F, "witch", CreatureCatalog::buildPotion),
      new CreatureCatalog.Species("pumpkin", 0.6F, 16088095, 16766287, false, false, 11.4F, "entity.snow_golem.ambient", 1.2F, "small_flame", CreatureCatalog::buildPumpkin)
   );

   private CreatureCatalog() {
   }

   /**
    * Each call rebuilds the model from scratch: the shape fills a new builder, the atlas is
    * painted and the parts are meshed. Of the built mesh only parts() is kept, and the rest of the
    * definition is assembled here from the species fields, the atlas size and a per-emote effect
    * map.
    */
   static PetDefinition buildModel(CreatureCatalog.Species s) {
      ModelBuilder m = new ModelBuilder(8.0F);
      // Runs before createAtlas and build, which take no shape argument of their own and work on
      // what the shape has just added to m; build is also handed the atlas, so the atlas must
      // exist first.
      s.shape.accept(m);
      PetTexture atlas = m.createAtlas(false, s.color, s.color2);
      PetDefinition meshed = m.build(s.id, s.scale, s.translucent, true, s.glow, ANIMATIONS, atlas);
      // One sound built from the species' sound name and pitch; it is shared by every emote effect
      // and also passed as the definition's voice.
      PetDefinition.SoundEffect voice = new PetDefinition.SoundEffect(s.voice, 0.5F, s.pitch, 0.0F);
      // EnumMap keeps the emote keys in the enum's declaration order.
      Map<PetEmote, PetDefinition.TrickEffect> effects = new EnumMap<>(PetEmote.class);

      for (PetEmote e : ANIMATIONS) {
         // LOOP, DASH and BARREL_ROLL get the "trail" kind. FLIP and SPIN, the other two entries
         // in ANIMATIONS, get "burst". Both kinds use the species particle and the single voice
         // sound.
         boolean sustained = e == PetEmote.LOOP || e == PetEmote.DASH || e == PetEmote.BARREL_ROLL;
         effects.put(e, new PetDefinition.TrickEffect(List.of(voice), s.particle, sustained ? "trail" : "burst"));
      }

      // The species id fills both of the first two slots. The value after effects is (24 - top) /
      // 16 * scale; for nemoo that is (24 - 13) / 16 * 0.6 = 0.4125. The two nulls and the empty
      // map are the same for every species.
      return new PetDefinition(
         s.id,
         s.id,
         s.scale,
         s.translucent,
         true,
         s.glow,
         atlas.getTextureWidth(),
         atlas.getTextureHeight(),
         meshed.parts(),
         ANIMATIONS,
         effects,
         (24.0F - s.top) / 16.0F * s.scale,
         new PetDefinition.AmbientEffect(s.particle, 45, 0.6F),
         null,
         null,
         Map.of(),
         voice,
         atlas
      );
   }

   // Paints eyes, cheeks and mouth around (x, y); returns the strongest coverage of eyes, cheeks and mouth.
   private static float paintOutline(float x, float y, float scale, float[] rgba) {
      // Feature positions below are in units of scale, so one number sizes the whole face. For
      // example, with scale 0.5 each eye centre lands at x = ±0.625 in the caller's coordinates.
      float u = x / scale;
      float v = y / scale;
      // Dividing the softness by scale as well keeps the anti-aliased edge the same width in the
      // caller's units, whatever the face size.
      float softness = 0.125F / scale;
      float strongest = 0.0F;

      // Runs for side -1 and side +1, mirroring each eye and cheek across u = 0.
      for (int side = -1; side <= 1; side += 2) {
         float localX = u - side * 1.25F;
         // Eye socket: an ellipse around u = ±1.25 with half-width 0.6 * 0.82 ≈ 0.49 and
         // half-height 0.6. The hypot minus radius is negative inside, and that region takes the
         // dark colour.
         float socket = ShaderMath.edgeFalloff((float)Math.hypot(localX / 0.82F, v) - 0.6F, softness);
         ShaderMath.lerpInto(rgba, DARK_EDGE, socket);
         // Two white dots are drawn after the socket so they sit on top of it. The glint has
         // radius 0.21 and is centred at (-0.17, -0.2) from the socket. The smaller dot has radius
         // 0.1, is centred at (+0.2, +0.24), and is drawn at 85 %.
         float glint = ShaderMath.edgeFalloff((float)Math.hypot(localX + 0.17F, v + 0.2F) - 0.21F, softness);
         ShaderMath.lerpInto(rgba, WHITE, glint);
         float hi = ShaderMath.edgeFalloff((float)Math.hypot(localX - 0.2F, v - 0.24F) - 0.1F, softness) * 0.85F;
         ShaderMath.lerpInto(rgba, WHITE, hi);
         // Cheek blush at u = ±2.05, v = 0.72, on a circle stretched 1.25 along u. It is full
         // within distance 0.2, gone by 0.62, and capped at half strength.
         float blush = 0.5F * ShaderMath.smoothstep(0.62F, 0.2F, (float)Math.hypot((u - side * 2.05F) / 1.25F, v - 0.72F));
         ShaderMath.lerpInto(rgba, ACCENT, blush);
         // Only sockets and cheeks count toward the returned coverage. Glints lie inside the
         // sockets and add nothing beyond them.
         strongest = Math.max(strongest, Math.max(socket, blush));
      }

      // Mouth: a ring of radius 0.36 and half-thickness 0.075 around (0, 0.42). Only the part with
      // v > 0.5 is kept, which leaves an arc on the side away from the eyes.
      float mouth = v > 0.5F
         ? ShaderMath.edgeFalloff(Math.abs((float)Math.hypot(u, v - 0.42F) - 0.36F) - 0.075F, softness)
         : 0.0F;
      ShaderMath.lerpInto(rgba, DARK_EDGE, mouth);
      // shadeJellyBody raises its alpha to this value so the face stays solid on the translucent
      // bell; the other callers ignore the return value.
      return Math.max(strongest, mouth);
   }

   /**
    * Only sets up the root 'swim' part at height 18.9 with two waves. The fish body itself comes
    * from SwimTailModel.buildBody, attached under 'swim'.
    */
   private static void buildFish(ModelBuilder m) {
      m.beginPart("swim", null, 0.0F, 18.9F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('y', 0.1F, 0.3F, (float)Math.PI).addWave('x', 0.05F, 0.11F, 0.0F);
      SwimTailModel.buildBody(m, "body", "swim", 0.0F, 0.0F, 0.0F, 6.5F);
   }

   /**
    * Jellyfish bell profile as x, y pairs with nine points. It runs from the axis at (0, -5.6) out
    * to the rim at (5.7, 0.7), then back in along the underside to (0, -0.6).
    */
   private static final float[] TAIL_PATH = new float[]{
      0.0F, -5.6F, 2.3F, -5.25F, 4.1F, -4.3F, 5.3F, -2.8F, 5.9F, -0.9F, 5.7F, 0.7F, 4.6F, 0.2F, 2.4F, -0.4F, 0.0F, -0.6F
   };
   /**
    * Arc length of the whole profile, about 15.78. shadeJellyBody multiplies v by it to get
    * distance along the bell.
    */
   private static final float PATH_LENGTH;
   /**
    * Fraction of that length up to the rim point, about 9.89 / 15.78 ≈ 0.63. shadeJellyBody shades
    * v below it as the outer bell and v above it as the underside.
    */
   private static final float PATH_MID_RATIO;
   private static final float HALF_TURN = (float) Math.PI;

   // Total arc length of the profile and the fraction of it that lies on the outer bell surface.
   static {
      float total = 0.0F;
      float outer = 0.0F;

      // Adds up segment lengths pair by pair. n indexes the x of each segment's end point, so with
      // 18 floats the last pass reads indices 16 and 17 and no more.
      for (int n = 2; n < TAIL_PATH.length; n += 2) {
         total += (float)Math.hypot(TAIL_PATH[n] - TAIL_PATH[n - 2], TAIL_PATH[n + 1] - TAIL_PATH[n - 1]);
         // n == 10 is the segment that ends at the sixth point, (5.7, 0.7), the rim. If TAIL_PATH
         // gains, loses or reorders points, this index has to move with the rim.
         if (n == 10) {
            outer = total;
         }
      }

      PATH_LENGTH = total;
      PATH_MID_RATIO = outer / total;
   }

   /**
    * Jellyfish: a revolved bell on the root 'body' part, eight tapering tentacle tubes each on its
    * own child part, and an 'arms' child holding two crossed, frilled panels.
    */
   private static void buildJellyfish(ModelBuilder jelly) {
      jelly.beginPart("body", null, 0.0F, 13.5F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('x', 0.07F, 0.07F, 0.0F).addWave('z', 0.06F, 0.05F, 1.0F);
      // The bell is revolved with 28 segments. shadeJellyBody depends on PATH_LENGTH and
      // PATH_MID_RATIO, which are derived from this same array.
      jelly.addRevolved(CreatureCatalog.TAIL_PATH, 28, CreatureCatalog::shadeJellyBody);

      for (int i = 0; i < 8; i++) {
         // The half-step offset puts the tentacles at 22.5°, 67.5° and so on, so none sits on an
         // axis. All of them hang from a circle of radius 4.7.
         double angle = Math.PI * 2 * (i + 0.5) / 8.0;
         // Even-numbered tentacles are 9 long and odd-numbered ones 7.2, so long and short
         // alternate around the bell.
         float len = i % 2 == 0 ? 9.0F : 7.2F;
         // The wave phases i * 0.9 and i * 1.7 differ for each tentacle, so the eight do not sway
         // in step.
         jelly.beginPart("tentacle" + i, "body", 4.7F * (float)Math.cos(angle), 0.3F, 4.7F * (float)Math.sin(angle), 0.0F, 0.0F, 0.0F)
            .addWave('x', 0.17F, 0.09F, i * 0.9F)
            .addWave('z', 0.17F, 0.075F, i * 1.7F);
         // Each point has four floats: x, y, z and a last value that shrinks 0.42 → 0.34 → 0.25 →
         // 0.1 toward the tip. y steps in thirds of len, with small x, z offsets that give a curl.
         float[] path = new float[]{
            0.0F, 0.0F, 0.0F, 0.42F, 0.3F, len * 0.33F, 0.12F, 0.34F, -0.25F, len * 0.66F, -0.12F, 0.25F, 0.1F, len, 0.06F, 0.1F
         };
         jelly.addTube(path, 6, (u, v, ctx, rgba) -> {
            ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, ctx.uvTo, v));
            // Raising the 0..1 sine to the fourth power turns it into narrow bright bands, about
            // 34 / (2π) ≈ 5.4 of them along each tentacle.
            ShaderMath.lerpInto(rgba, WHITE, 0.45F * (float)Math.pow(0.5 + 0.5 * Math.sin(v * 34.0F), 4.0));
            // Alpha fades from 0.85 at the root to 0.4 at the tip.
            rgba[3] = 0.85F - 0.45F * v;
         });
      }

      jelly.beginPart("arms", "body", 0.0F, -0.2F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('y', 0.3F, 0.06F, 0.0F).addWave('x', 0.08F, 0.08F, 2.0F);

      // Panel a = 0 spans x and panel a = 1 spans z, so the two 7.8-tall panels cross at right
      // angles and show from any side.
      for (int a = 0; a < 2; a++) {
         float dx = a == 0 ? 1.7F : 0.0F;
         float dz = a == 0 ? 0.0F : 1.7F;
         jelly.addPanel(new float[]{-dx, 0.0F, -dz, dx, 0.0F, dz, dx, 7.8F, dz, -dx, 7.8F, -dz}, (u, v, ctx, rgba) -> {
            // The visible half-width narrows from 0.46 at v = 0 to 0.16 at v = 1. The sine is
            // shifted by 2 radians for u ≥ 0.5, so the two edges wave out of step.
            float half = 0.46F - 0.3F * v;
            float wave = 1.0F + 0.28F * (float)Math.sin(v * 26.0F + (u < 0.5F ? 0.0F : 2.0F));
            // cut is negative inside the wavy strip. Multiplying by 3.4 sharpens the distance, so
            // the 0.1875 falloff width stays a thin soft border.
            float cut = (Math.abs(u - 0.5F) - half * wave) * 3.4F;
            float web = 0.8F - 0.35F * v;
            // Colour whitens by up to 45 % along the centre line u = 0.5, fading out 0.3 to either
            // side.
            ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.45F * ShaderMath.smoothstep(0.3F, 0.0F, Math.abs(u - 0.5F))));
            rgba[3] = ShaderMath.edgeFalloff(cut, 0.1875F) * web;
         });
      }
   }

   /**
    * Bell shader. v runs along TAIL_PATH by arc length and u runs around it, so distances can be
    * rebuilt from PATH_LENGTH and TAU.
    */
   private static void shadeJellyBody(float u, float v, ModelBuilder.ShaderContext ctx, float[] rgba) {
      if (v > CreatureCatalog.PATH_MID_RATIO) {
         // Underside: a flat 35 % mix of the two colours, darkened to 75 % and half transparent.
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, ctx.uvTo, 0.35F));
         ShaderMath.scaleInPlace(rgba, 0.75F);
         rgba[3] = 0.5F;
      } else {
         // t rescales the outer surface to 0..1, running from the apex to the rim.
         float t = v / CreatureCatalog.PATH_MID_RATIO;
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         // Whitens toward the apex: half white at t = 0 and none from t = 0.75 on.
         ShaderMath.lerpInto(rgba, WHITE, 0.5F * ShaderMath.smoothstep(0.75F, 0.0F, t));
         // Sixteen folds around the bell. fold peaks where u * 16 sits within ±0.09 of a cell's
         // middle, and it fades in between t = 0.3 and t = 0.55.
         float frills = u * 16.0F;
         float fold = ShaderMath.smoothstep(0.09F, 0.0F, Math.abs(frills - (float)Math.floor(frills) - 0.5F)) * ShaderMath.smoothstep(0.3F, 0.55F, t);
         ShaderMath.lerpInto(rgba, WHITE, 0.4F * fold);
         // core rises over t 0.8–0.94 and tints the band next to the rim with the second colour.
         float core = ShaderMath.smoothstep(0.8F, 0.94F, t);
         ShaderMath.lerpInto(rgba, ctx.uvTo, 0.8F * core);
         // The angle is snapped to the middle of its quarter turn (π/4, 3π/4, …) and measured in
         // that rotated frame. One ring of radius 1.15, centred 2.6 from the apex, therefore
         // repeats in each quarter. Example: u = 0.1 gives angle ≈ 0.63, quarter 0, step = π/4.
         float quadrant = (float) (Math.PI / 2);
         float angle = u * TAU;
         float step = quadrant * ((float)Math.floor(angle / quadrant) + 0.5F);
         float ring = v * CreatureCatalog.PATH_LENGTH;
         float face = ShaderMath.edgeFalloff(
            Math.abs((float)Math.hypot(ring * Math.cos(angle - step) - 2.6F, ring * Math.sin(angle - step)) - 1.15F) - 0.3F, 0.1875F
         );
         ShaderMath.lerpInto(rgba, ctx.uvTo, 0.9F * face);
         // Alpha starts at 0.58 and gains from the rim, the rings and the folds, clamped to 1.
         rgba[3] = ShaderMath.clamp01(0.58F + 0.2F * core + 0.3F * face + 0.12F * fold);
         // Face coordinates are centred at u = 0.75, v = 0.47. The 5.6 multiplier is close to the
         // profile's largest x of 5.9, which turns the u offset into an approximate surface
         // distance.
         float eyeX = (u - 0.75F) * TAU * 5.6F;
         float eyeY = (v - 0.47F) * CreatureCatalog.PATH_LENGTH;
         // paintOutline recolours rgba in place and returns its coverage. Taking the max keeps the
         // face opaque where it is drawn and leaves the computed alpha elsewhere.
         rgba[3] = Math.max(rgba[3], paintOutline(eyeX, eyeY, 1.0F, rgba));
      }
   }

   /**
    * Planet: a banded sphere with a face and an oval spot, a flat ring under 'ring_tilt', and a
    * small cratered sphere on 'orbit' under 'orbit_tilt'.
    */
   private static void buildPlanet(ModelBuilder planet) {
      planet.beginPart("body", null, 0.0F, 15.5F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.07F, 0.05F, 0.0F);
      planet.addEllipsoid(0.0F, 0.0F, 0.0F, 5.4F, 5.2F, 5.4F, 28, 16, (u, v, ctx, rgba) -> {
         // Rebuilds a unit-sphere point from u and v. lat is the radius of that latitude circle,
         // and y = -cos(vπ) runs from -1 at v = 0 to 1 at v = 1.
         float lat = (float)Math.sin(v * Math.PI);
         float x = lat * (float)Math.cos(u * TAU);
         float y = -((float)Math.cos(v * Math.PI));
         float z = lat * (float)Math.sin(u * TAU);
         // The stripes follow y at 5.2 * 2.5 / (2π) ≈ 2 cycles per unit of y. Three octaves of
         // noise bend them, with the noise input shifted by 7 along x.
         float bands = ShaderMath.fbm3(x * 2.1F + 7.0F, y * 2.1F, z * 2.1F, 3);
         float wave = 0.5F + 0.5F * (float)Math.sin((y * 5.2F + bands * 0.6F) * 2.5F);
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         // Brightness swings between 0.74 and 1.12 with the stripe. Crests are whitened and
         // troughs tinted with the second colour.
         ShaderMath.scaleInPlace(rgba, 0.74F + 0.38F * wave);
         ShaderMath.lerpInto(rgba, WHITE, 0.25F * ShaderMath.smoothstep(0.65F, 1.0F, wave));
         ShaderMath.lerpInto(rgba, ctx.uvTo, 0.22F * ShaderMath.smoothstep(0.35F, 0.0F, wave));
         // Oval spot at u = 0.93, v = 0.64, stretched by 1.5 across and 0.85 down. It has a
         // darkened fill out to 1.0 and a lighter centre out to 0.55, both measured in the
         // stretched units.
         float eye = (float)Math.hypot((u - 0.93F) * TAU * 5.4F * lat / 1.5F, (v - 0.64F) * (float)Math.PI * 5.3F / 0.85F);
         ShaderMath.lerpInto(rgba, ShaderMath.lerpVec(ctx.uvFrom, DARK_EDGE, 0.45F), 0.8F * ShaderMath.edgeFalloff(eye - 1.0F, 0.125F));
         ShaderMath.lerpInto(rgba, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.4F), 0.7F * ShaderMath.edgeFalloff(eye - 0.55F, 0.125F));
         // Darkens toward y = 1 by at most 20 %.
         ShaderMath.scaleInPlace(rgba, 1.0F - 0.2F * ShaderMath.smoothstep(0.1F, 1.0F, y));
         // Face centred at u = 0.75. Multiplying the u offset by TAU, the 5.4 radius and lat gives
         // distance along the latitude circle, so features keep their size away from the equator.
         // Alpha is set to 1 right after, so the returned coverage is not needed.
         paintOutline((u - 0.75F) * TAU * 5.4F * lat, (v - 0.47F) * (float)Math.PI * 5.3F, 1.05F, rgba);
         rgba[3] = 1.0F;
      });
      // The tilt is its own part, and the ring hangs under it as a child with no rotation of its
      // own.
      planet.beginPart("ring_tilt", "body", 0.0F, 0.0F, 0.0F, 0.34F, 0.0F, 0.17F);
      planet.beginPart("ring", "ring_tilt", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('S', 0.0F, 0.012F, 0.0F);
      planet.addQuadXZ(-8.2F, -8.2F, 8.2F, 8.2F, 0.0F, (u, v, ctx, rgba) -> {
         // Distance from the quad's centre in model units. The quad is 16.4 wide, so an offset of
         // 0.5 in u or v reaches radius 8.2.
         float radius = (float)Math.hypot(u - 0.5F, v - 0.5F) * 16.4F;
         float angle = (float)Math.atan2(v - 0.5F, u - 0.5F);
         // Keeps radii 6.25–8.0, cuts a gap 0.13 either side of 7.3, and dims a thin line at 6.7
         // by 60 %. Example: radius 7.0 lies inside the band, is 0.17 outside the gap and far from
         // 6.7, so band ≈ 1.
         float band = ShaderMath.edgeFalloff(Math.max(6.25F - radius, radius - 8.0F), 0.1875F)
            * (1.0F - ShaderMath.edgeFalloff(Math.abs(radius - 7.3F) - 0.13F, 0.1875F))
            * (1.0F - 0.6F * ShaderMath.edgeFalloff(Math.abs(radius - 6.7F) - 0.05F, 0.1875F));
         ShaderMath.copyVec3(rgba, ctx.uvTo);
         ShaderMath.scaleInPlace(rgba, 0.82F + 0.14F * (float)Math.sin(radius * 11.0F) + 0.1F * (float)Math.sin(angle * 3.0F + radius));
         ShaderMath.lerpInto(rgba, WHITE, 0.3F * ShaderMath.smoothstep(7.4F, 8.0F, radius));
         // Outside the band alpha falls to zero, so the square quad shows only the ring.
         rgba[3] = band * 0.92F;
      });
      planet.beginPart("orbit_tilt", "body", 0.0F, 0.0F, 0.0F, -0.22F, 0.0F, -0.3F);
      planet.beginPart("orbit", "orbit_tilt", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('S', 0.0F, 0.05F, 0.0F);
      // A sphere of radius 1.05, 12 by 8 segments, placed 9.6 from the orbit part's origin along
      // x.
      planet.addEllipsoid(9.6F, 0.0F, 0.0F, 1.05F, 1.05F, 1.05F, 12, 8, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.72F));
         ShaderMath.scaleInPlace(rgba, 0.8F + 0.14F * ShaderMath.gradientNoise2(u * 9.0F, v * 5.0F));

         for (int i = 0; i < 4; i++) {
            // Four craters centred at u = 0.12, 0.37, 0.62 and 0.87. (i * 7) % 4 gives 0, 3, 2, 1,
            // so their v centres are 0.34, 0.67, 0.56 and 0.45. Each one darkens by up to 30 %.
            float crater = (float)Math.hypot(
                  (u - 0.12F - 0.25F * i) * 6.0F * (float)Math.sin(v * Math.PI), (v - 0.34F - 0.11F * (i * 7 % 4)) * 3.2F
               )
               - 0.42F;
            ShaderMath.scaleInPlace(rgba, 1.0F - 0.3F * ShaderMath.edgeFalloff(crater, 0.12F));
         }

         rgba[3] = 1.0F;
      });
   }

   /**
    * UFO: a small ellipsoid with two slanted eyes, a revolved hull, and child parts for a ring of
    * lamps, a translucent cone and a glass dome.
    */
   private static void buildUfo(ModelBuilder ufo) {
      ufo.beginPart("body", null, 0.0F, 15.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.09F, 0.06F, 0.0F).addWave('x', 0.06F, 0.045F, 1.3F);
      ufo.addEllipsoid(0.0F, -2.7F, 0.0F, 1.45F, 1.65F, 1.45F, 14, 10, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvTo);
         ShaderMath.scaleInPlace(rgba, 0.7F + 0.3F * ShaderMath.smoothstep(0.8F, 0.1F, v));
         // Eye coordinates around u = 0.75 and v = 0.5, scaled by the ellipsoid's radii 1.45 and
         // 1.65.
         float rimU = (u - 0.75F) * TAU * 1.45F * (float)Math.sin(v * Math.PI);
         float rimV = (v - 0.5F) * (float)Math.PI * 1.65F;

         for (int side = -1; side <= 1; side += 2) {
            float lx = rimU - side * 0.52F;
            // Each eye is an ellipse 0.36 by 0.24, sheared by side * lx * 0.55 so the two slant as
            // mirror images. The normalised distance is multiplied by 0.24 before edgeFalloff.
            float lobe = (float)Math.hypot(lx / 0.36F, (rimV - side * lx * 0.55F) / 0.24F) - 1.0F;
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff(lobe * 0.24F, 0.125F));
            ShaderMath.lerpInto(rgba, WHITE, 0.8F * ShaderMath.edgeFalloff((float)Math.hypot(lx + 0.08F, rimV + 0.07F) - 0.06F, 0.125F));
         }

         rgba[3] = 1.0F;
      });
      // Hull profile runs from radius 2.7 out to the 7.4 rim and in to the axis at y 1.9. The
      // shader treats v above 0.39 as topDome and shades the two sides differently.
      ufo.addRevolved(new float[]{2.7F, -1.5F, 5.2F, -0.9F, 7.4F, 0.0F, 5.4F, 1.1F, 3.0F, 1.7F, 0.0F, 1.9F}, 32, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         boolean topDome = v > 0.39F;
         float sun = topDome ? 0.55F + 0.2F * ShaderMath.smoothstep(1.0F, 0.4F, v) : 0.8F + 0.3F * ShaderMath.smoothstep(0.39F, 0.0F, v);
         ShaderMath.scaleInPlace(rgba, sun);
         // Sixteen radial seams. slat reaches 1 within 0.04 of each cell edge, is halved on the
         // topDome side, and darkens by up to 30 %.
         float slat = ShaderMath.smoothstep(0.46F, 0.5F, Math.abs(u * 16.0F - (float)Math.floor(u * 16.0F) - 0.5F)) * (topDome ? 0.5F : 1.0F);
         ShaderMath.scaleInPlace(rgba, 1.0F - 0.3F * slat);
         // Adds a darker line at v = 0.2 and a white line at v = 0.385. From v 0.82 the second
         // colour takes over, and past v 0.93 it fades toward white.
         ShaderMath.scaleInPlace(rgba, 1.0F - 0.25F * ShaderMath.smoothstep(0.012F, 0.0F, Math.abs(v - 0.2F)));
         ShaderMath.lerpInto(rgba, WHITE, 0.35F * ShaderMath.smoothstep(0.03F, 0.0F, Math.abs(v - 0.385F)));
         ShaderMath.lerpInto(rgba, ctx.uvTo, ShaderMath.smoothstep(0.82F, 0.9F, v));
         ShaderMath.lerpInto(rgba, WHITE, 0.6F * ShaderMath.smoothstep(0.93F, 1.0F, v));
         rgba[3] = 1.0F;
      });
      ufo.beginPart("lights", "body", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('S', 0.0F, 0.06F, 0.0F);
      ufo.addRevolved(new float[]{6.75F, -0.42F, 7.55F, 0.02F, 6.75F, 0.46F}, 32, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         ShaderMath.scaleInPlace(rgba, 0.4F);
         // Ten lamps around the ring. The integer part of column picks the lamp, and its fraction
         // places the dot, which is stretched by 4.7 along u and 1.8 along v.
         float column = u * 10.0F;
         float dot = (float)Math.hypot((column - (float)Math.floor(column) - 0.5F) * 4.7F, (v - 0.5F) * 1.8F);
         // Alternate light colours from one lamp to the next.
         float[] tint = (int)column % 2 == 0 ? ctx.uvTo : WHITE;
         // Each lamp has a soft halo out to distance 1.3, a solid disc inside 0.5 and a white
         // centre inside 0.22.
         ShaderMath.lerpInto(rgba, tint, 0.5F * ShaderMath.smoothstep(1.3F, 0.5F, dot));
         ShaderMath.lerpInto(rgba, tint, ShaderMath.edgeFalloff(dot - 0.5F, 0.125F));
         ShaderMath.lerpInto(rgba, WHITE, 0.6F * ShaderMath.edgeFalloff(dot - 0.22F, 0.125F));
         rgba[3] = 1.0F;
      });
      ufo.beginPart("beam", "body", 0.0F, 1.85F, 0.0F, 0.0F, 0.0F, 0.0F);
      // A cone from radius 1.3 at y 0 to radius 4.3 at y 6, on the 'beam' part offset 1.85 from
      // the body.
      ufo.addRevolved(new float[]{1.3F, 0.0F, 4.3F, 6.0F}, 20, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.55F));
         // Alpha starts at 0.5 at v = 0 and falls to zero at v = 1. A sine ripples it between 0.6
         // and 1.0 times that.
         rgba[3] = 0.5F * (float)Math.pow(1.0F - v, 1.1) * (0.8F + 0.2F * (float)Math.sin(v * 34.0F));
      });
      ufo.beginPart("dome", "body", 0.0F, -1.5F, 0.0F, 0.0F, 0.0F, 0.0F);
      ufo.addRevolved(new float[]{0.0F, -2.95F, 1.4F, -2.65F, 2.4F, -1.75F, 2.8F, -0.6F, 2.8F, 0.0F}, 20, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.75F));
         // A lit window strip at u = 0.66, between v ≈ 0.12 and 0.78. Base alpha is 0.2, and the
         // area past v 0.93 is made more opaque.
         float windowLit = ShaderMath.smoothstep(0.05F, 0.0F, Math.abs(u - 0.66F)) * ShaderMath.smoothstep(0.12F, 0.3F, v) * ShaderMath.smoothstep(0.78F, 0.55F, v);
         rgba[3] = ShaderMath.clamp01(0.2F + 0.6F * windowLit + 0.5F * ShaderMath.smoothstep(0.93F, 1.0F, v));
      });
   }

   /**
    * Bomb: a sphere with a frowning face, a revolved cap, a fuse tube, and a two-panel spark on
    * its own 'spark' part at the fuse's end.
    */
   private static void buildBomb(ModelBuilder bomb) {
      bomb.beginPart("body", null, 0.0F, 17.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.08F, 0.07F, 0.0F);
      bomb.addEllipsoid(0.0F, 0.0F, 0.0F, 5.0F, 4.9F, 5.0F, 28, 16, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         float lat = (float)Math.sin(v * Math.PI);
         ShaderMath.scaleInPlace(rgba, 1.15F - 0.5F * ShaderMath.smoothstep(0.3F, 1.0F, v));
         // Round highlight at u = 0.63, v = 0.27, stretched 1.9 across and 1.3 down. The factor
         // 15.4 ≈ π * 4.9 turns a v offset into surface distance.
         float toward = (float)Math.hypot((u - 0.63F) * TAU * 5.0F * lat / 1.9F, (v - 0.27F) * 15.4F / 1.3F);
         ShaderMath.lerpInto(rgba, WHITE, 0.5F * ShaderMath.smoothstep(1.0F, 0.25F, toward));
         ShaderMath.lerpInto(rgba, ctx.uvTo, 0.3F * ShaderMath.smoothstep(0.2F, 0.0F, v));
         float gx = (u - 0.75F) * TAU * 5.0F * lat;
         float gy = (v - 0.47F) * 15.4F;

         for (int side = -1; side <= 1; side += 2) {
            float lx = gx - side * 1.5F;
            // socket is the max of an ellipse and a slanted half-plane, which gives their
            // intersection. The line -(gy + 0.5 + side * lx * 0.55) cuts each eye along a mirrored
            // slope.
            float socket = Math.max((float)Math.hypot(lx / 0.95F, gy / 1.1F) - 1.0F, -(gy + 0.5F + side * lx * 0.55F));
            ShaderMath.lerpInto(rgba, WHITE, ShaderMath.edgeFalloff(socket * 0.95F, 0.125F));
            // Pupil of radius 0.45, intersected with the socket through the max so it cannot spill
            // past it.
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff(Math.max((float)Math.hypot(lx + side * 0.15F, gy - 0.2F) - 0.45F, socket), 0.125F));
         }

         // Mouth: a box with half-width 1.15 and half-height 0.3 around the curve gy = 1.75 - 0.22
         // gx².
         float mouth = Math.max(Math.abs(gx) - 1.15F, Math.abs(gy - 1.75F + 0.22F * gx * gx) - 0.3F);
         ShaderMath.lerpInto(rgba, WHITE, ShaderMath.edgeFalloff(mouth, 0.125F));
         float tooth = 0.38F;
         // Tooth lines every 0.38 in gx, each 0.035 to either side, drawn only inside the mouth.
         // Example: gx = 0.4 rounds to slot 1, and |0.4 - 0.38| - 0.035 = -0.015, so it falls on a
         // line.
         float teeth = Math.abs(gx - tooth * Math.round(gx / tooth)) - 0.035F;
         ShaderMath.lerpInto(rgba, DARK_EDGE, 0.8F * ShaderMath.edgeFalloff(teeth, 0.125F) * ShaderMath.edgeFalloff(mouth, 0.125F));
         rgba[3] = 1.0F;
      });
      // Cap under the fuse: a disc at y -6 out to radius 1.5, then a side down to radius 1.65 at y
      // -4.5. The two segments are about equally long (1.5 and 1.51), so v < 0.5 is the disc and
      // the rest is the side.
      bomb.addRevolved(new float[]{0.0F, -6.0F, 1.5F, -6.0F, 1.65F, -4.5F}, 14, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.4F));
         ShaderMath.scaleInPlace(rgba, v < 0.5F ? 0.7F + 0.5F * v : 0.8F + 0.25F * (float)Math.sin(u * TAU + 2.0F));
         rgba[3] = 1.0F;
      });
      // Fuse as three points of four floats: x, y, z and a last value tapering 0.3 → 0.28 → 0.26.
      // It ends at (2.6, -8.3, 0.5), beside the spark part's origin at (2.9, -8.35, 0.55).
      float[] roll = new float[]{0.0F, -5.9F, 0.0F, 0.3F, 0.5F, -7.2F, 0.1F, 0.3F, 1.5F, -8.1F, 0.3F, 0.28F, 2.6F, -8.3F, 0.5F, 0.26F};
      bomb.addTube(roll, 6, (u, v, ctx, rgba) -> {
         rgba[0] = 0.5F;
         rgba[1] = 0.36F;
         rgba[2] = 0.16F;
         // Spiral stripes from the sine of u + 3v on a fixed brown. The last 30 % of v darkens by
         // up to 60 %.
         ShaderMath.scaleInPlace(rgba, (0.8F + 0.2F * (float)Math.sin((u + v * 3.0F) * TAU * 2.0F)) * (1.0F - 0.6F * ShaderMath.smoothstep(0.7F, 1.0F, v)));
         rgba[3] = 1.0F;
      });
      bomb.beginPart("spark", "body", 2.9F, -8.35F, 0.55F, 0.0F, 0.0F, 0.0F).addWave('S', 0.0F, 0.4F, 0.0F);

      for (int b = 0; b < 2; b++) {
         float dx = b == 0 ? 1.7F : 0.0F;
         float dz = b == 0 ? 0.0F : 1.7F;
         // Two crossed square panels, 3.4 on a side. halo is 0 at the centre and 1 on the
         // inscribed circle.
         bomb.addPanel(new float[]{-dx, -1.7F, -dz, dx, -1.7F, dz, dx, 1.7F, dz, -dx, 1.7F, -dz}, (u, v, ctx, rgba) -> {
            float halo = (float)Math.hypot(u - 0.5F, v - 0.5F) * 2.0F;
            // |cos 4θ| cubed peaks eight times around the centre, which gives eight sharp rays.
            float spark = (float)Math.pow(Math.abs(Math.cos(Math.atan2(v - 0.5F, u - 0.5F) * 4.0)), 3.0);
            ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvTo, WHITE, ShaderMath.clamp01(1.2F - halo * 2.0F)));
            // Alpha fades to zero by halo = 1 and is boosted along the rays, clamped to 0..1.
            rgba[3] = ShaderMath.clamp01((1.0F - halo) * (0.4F + 1.3F * spark) * 1.7F);
         });
      }
   }

   /**
    * Fin shader. Its u argument is a signed distance to the fin outline built by the caller, not a
    * texture coordinate, while v is the real v. Stripes follow v, and the border within 0.2 of the
    * outline darkens. The alpha edge width is 1.5 times the larger of ctx.stepU and ctx.stepV.
    */
   private static void shadeFin(float u, float v, ModelBuilder.ShaderContext ctx, float[] rgba) {
      ShaderMath.copyVec3(rgba, ctx.uvFrom);
      ShaderMath.scaleInPlace(rgba, 0.9F + 0.14F * (float)Math.sin(v * 40.0F));
      ShaderMath.scaleInPlace(rgba, 1.0F - 0.3F * ShaderMath.smoothstep(-0.2F, -0.03F, u));
      rgba[3] = ShaderMath.edgeFalloff(u, Math.max(ctx.stepU, ctx.stepV) * 1.5F);
   }

   /**
    * Pufferfish: the body sits on 'swim' > 'body', spikes are placed over the ellipsoid, and a
    * tail and two side fins each get a child part with its own wave.
    */
   private static void buildPuffer(ModelBuilder ball) {
      ball.beginPart("swim", null, 0.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('y', 0.12F, 0.07F, 0.0F).addWave('z', 0.06F, 0.05F, 1.0F);
      ball.beginPart("body", "swim", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
      ball.addEllipsoid(0.0F, 0.0F, 0.0F, 4.6F, 4.4F, 4.8F, 28, 16, (u, v, ctx, rgba) -> {
         float lat = (float)Math.sin(v * Math.PI);
         float x = lat * (float)Math.cos(u * TAU);
         float y = -((float)Math.cos(v * Math.PI));
         float z = lat * (float)Math.sin(u * TAU);
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         // Dark noise spots where the noise exceeds about 0.18–0.3. They appear only for y below
         // 0.25 and reach full strength below -0.2.
         ShaderMath.scaleInPlace(
            rgba,
            1.0F
               - 0.38F * ShaderMath.smoothstep(0.18F, 0.3F, ShaderMath.gradientNoise3(x * 3.4F + 5.0F, y * 3.4F, z * 3.4F))
                  * ShaderMath.smoothstep(0.25F, -0.2F, y)
         );
         // Blends to the second colour as y rises from about -0.05 to 0.4, with the boundary
         // wobbled by noise. The area toward y = 1 is then darkened by up to 16 %.
         ShaderMath.lerpInto(rgba, ctx.uvTo, ShaderMath.smoothstep(-0.05F, 0.4F, y + 0.08F * ShaderMath.gradientNoise2(x * 7.0F, z * 7.0F)));
         ShaderMath.scaleInPlace(rgba, 1.0F - 0.16F * ShaderMath.smoothstep(0.3F, 1.0F, y));
         // Face at u = 0.75, where z = lat * sin(1.5π) = -lat. The factors 4.7 and 4.4 are close
         // to the ellipsoid's radii and turn the offsets into surface distance.
         float fx = (u - 0.75F) * TAU * 4.7F * lat;
         float fy = (v - 0.5F) * (float)Math.PI * 4.4F;

         // Each eye has a dark rim from 0.95 to 1.08, a white disc inside it, a 0.52 pupil shifted
         // 0.2 toward the middle, and a glint. A cheek is added at ±2.4.
         for (int side = -1; side <= 1; side += 2) {
            float ex = fx - side * 1.9F;
            float iris = (float)Math.hypot(ex, fy + 0.5F);
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff(iris - 1.08F, 0.125F));
            ShaderMath.lerpInto(rgba, WHITE, ShaderMath.edgeFalloff(iris - 0.95F, 0.125F));
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff((float)Math.hypot(ex + side * 0.2F, fy + 0.4F) - 0.52F, 0.125F));
            ShaderMath.lerpInto(rgba, WHITE, ShaderMath.edgeFalloff((float)Math.hypot(ex + side * 0.2F + 0.18F, fy + 0.18F) - 0.17F, 0.125F));
            float cheek = 0.4F * ShaderMath.smoothstep(0.85F, 0.25F, (float)Math.hypot((fx - side * 2.4F) / 1.2F, fy - 1.1F));
            ShaderMath.lerpInto(rgba, ACCENT, cheek);
         }

         // Mouth at fy = 1.25: a disc of radius 0.52, tinted halfway toward the accent colour,
         // with a dark core of radius 0.3.
         float mouth = (float)Math.hypot(fx, fy - 1.25F);
         ShaderMath.lerpInto(rgba, ShaderMath.lerpVec(ctx.uvFrom, ACCENT, 0.5F), 0.9F * ShaderMath.edgeFalloff(mouth - 0.52F, 0.125F));
         ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff(mouth - 0.3F, 0.125F));
         rgba[3] = 1.0F;
      });
      int rings = 52;

      // Spikes spread over the sphere on a golden-angle spiral, leaving the face clear.
      for (int i = 0; i < rings; i++) {
         // polar runs in equal steps from 1 - 1/52 ≈ 0.981 down to -0.981, and scale is the radius
         // of the circle at that height. For example, i = 0 gives scale ≈ 0.195.
         double polar = 1.0 - 2.0 * (i + 0.5) / rings;
         double scale = Math.sqrt(1.0 - polar * polar);
         double azimuth = i * 2.399963229728653;
         float sx = (float)(Math.cos(azimuth) * scale);
         float sy = (float)polar;
         float sz = (float)(Math.sin(azimuth) * scale);
         // Skips spikes pointing toward -z (sz < -0.5) within the middle band (|sy| < 0.62). That
         // is where the face at u = 0.75 lies. Example: the point (0, 0, -1) is skipped.
         if (!(sz < -0.5F) || !(Math.abs(sy) < 0.62F)) {
            // Places each spike just inside the 4.6 × 4.4 × 4.8 body. The angles acos(-sy) and
            // atan2(-sx, -sz) come from the spike's direction on the unit sphere.
            ball.setTransform(
               sx * 4.5F, sy * 4.3F, sz * 4.7F, (float)Math.acos(-sy), (float)Math.atan2(-sx, -sz), 0.0F, 1.0F, 1.0F, 1.0F
            );
            // Five-sided cone from a point at y -1.3 to radius 0.4 at y 0.15.
            float[] spike = new float[]{0.0F, -1.3F, 0.4F, 0.15F};
            ball.addRevolved(spike, 5, (u, v, ctx, rgba) -> {
               ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvTo, ctx.uvFrom, 0.25F));
               ShaderMath.scaleInPlace(rgba, 0.7F + 0.4F * v);
               rgba[3] = 1.0F;
            });
         }
      }

      // Comes after the loop of transformed spikes and before the tail and fins. The crystal
      // shards and the snowman nose follow the same setTransform-then-translate2 order.
      ball.translate2(0.0F, 0.0F, 0.0F);
      ball.beginPart("tail", "body", 0.0F, 0.0F, 4.5F, 0.0F, 0.0F, 0.0F).addWave('y', 0.45F, 0.3F, 0.0F);
      // Tail fin. shadeFin gets the max of an ellipse filling the panel and a wedge term that is
      // narrow at u = 0 and widens as u grows, so the outline is their intersection.
      ball.addPanel(
         new float[]{0.0F, -1.7F, 0.0F, 0.0F, -1.7F, 2.7F, 0.0F, 1.7F, 2.7F, 0.0F, 1.7F, 0.0F},
         (u, v, ctx, rgba) -> shadeFin(
            Math.max(
               (float)Math.hypot((u - 0.5F) / 0.5F, (v - 0.5F) / 0.5F) - 1.0F, Math.abs(v - 0.5F) * 2.0F - 0.3F - 1.6F * u
            ),
            v,
            ctx,
            rgba
         )
      );

      for (int side = -1; side <= 1; side += 2) {
         String name = side > 0 ? "fin_l" : "fin_r";
         // Fins sit at x = ±4.3 and are turned by ±1.1 in the second rotation slot. The right
         // fin's wave phase is π, so the two fins move in opposition.
         ball.beginPart(name, "body", 4.3F * side, 0.6F, -0.4F, 0.0F, 1.1F * side, 0.0F).addWave('y', 0.4F, 0.33F, side > 0 ? 0.0F : (float)Math.PI);
         ball.addPanel(
            new float[]{0.0F, -1.2F, 0.0F, 0.0F, -1.2F, 2.3F, 0.0F, 1.2F, 2.3F, 0.0F, 1.2F, 0.0F},
            (u, v, ctx, rgba) -> shadeFin(
               (float)Math.hypot((u - 0.5F) / 0.5F, (v - 0.5F) / 0.5F) - 1.0F, v, ctx, rgba
            )
         );
      }
   }

   /**
    * Faceted brightness for the crystal. u is split into bands facets, each with tone 0.7 + 0.5 *
    * hashUnit(band + seed, half), where half differs for v < 0.5 and v ≥ 0.5. The tone is raised
    * by up to 60 % within 0.06 of a facet edge.
    */
   private static float scaleBand(float u, float v, int bands, int seed) {
      float wave = u * bands;
      // The modulo maps u = 1 (wave = bands) back to facet 0, the same facet as u = 0.
      int band = (int)wave % bands;
      float edge = Math.abs(wave - (float)Math.floor(wave) - 0.5F);
      float tone = 0.7F + 0.5F * ShaderMath.hashUnit(band + seed, v < 0.5F ? 1 : 2);
      // Example: with 6 bands, u = 0.5 gives wave 3 and edge 0.5, so the tone is multiplied by
      // 1.6.
      return tone * (1.0F + 0.6F * ShaderMath.smoothstep(0.44F, 0.5F, edge));
   }

   /**
    * Crystal: an opaque six-sided core inside a translucent six-sided shell on 'body', and three
    * shards on a separate root part 'orbit' at the same height.
    */
   private static void buildCrystal(ModelBuilder crystal) {
      crystal.beginPart("body", null, 0.0F, 15.5F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('S', 0.0F, 0.03F, 0.0F);
      // Six segments turn the revolve into a hexagonal prism with pointed ends. scaleBand with 6
      // bands lines one tone up with each face.
      crystal.addRevolved(new float[]{0.0F, -3.4F, 1.25F, -1.1F, 1.35F, 1.3F, 0.0F, 3.4F}, 6, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.55F));
         ShaderMath.scaleInPlace(rgba, scaleBand(u, v, 6, 3));
         rgba[3] = 1.0F;
      });
      crystal.addRevolved(new float[]{0.0F, -7.2F, 2.9F, -3.0F, 3.2F, 2.6F, 0.0F, 6.6F}, 6, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(
            rgba,
            ShaderMath.lerpVec(ctx.uvFrom, ctx.uvTo, 0.5F * ShaderMath.smoothstep(0.25F, 0.0F, v) + 0.35F * ShaderMath.smoothstep(0.75F, 1.0F, v))
         );
         ShaderMath.scaleInPlace(rgba, scaleBand(u, v, 6, 0) * (1.1F - 0.25F * v));
         float seam = u * 6.0F;
         // Shell alpha is 0.62 in the middle of a face and rises to 0.92 at the edges between
         // faces.
         rgba[3] = 0.62F + 0.3F * ShaderMath.smoothstep(0.3F, 0.5F, Math.abs(seam - (float)Math.floor(seam) - 0.5F));
      });
      // 'orbit' has no parent, so body's wave does not move it. Its 'S' wave value is negative,
      // while body's is positive.
      crystal.beginPart("orbit", null, 0.0F, 15.5F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('S', 0.0F, -0.045F, 0.0F);

      for (int i = 0; i < 3; i++) {
         // Shards every 120° on a circle of radius 5.6, at heights -1.5, 0.1 and 1.7. Each one is
         // turned by its own angle.
         double angle = Math.PI * 2 * i / 3.0;
         float x = 5.6F * (float)Math.cos(angle);
         float y = -1.5F + 1.6F * i;
         float z = 5.6F * (float)Math.sin(angle);
         crystal.setTransform(x, y, z, 0.5F, (float)angle, 0.3F, 1.0F, 1.0F, 1.0F);
         crystal.addRevolved(new float[]{0.0F, -1.8F, 0.65F, -0.5F, 0.7F, 0.5F, 0.0F, 1.6F}, 5, (u, v, ctx, rgba) -> {
            ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, ctx.uvTo, 0.6F));
            ShaderMath.scaleInPlace(rgba, scaleBand(u, v, 5, 7));
            rgba[3] = 0.85F;
         });
      }

      crystal.translate2(0.0F, 0.0F, 0.0F);
   }

   /**
    * Wisp: a revolved teardrop whose lower tail is bent to one side, plus two small spark spheres
    * on a child part.
    */
   private static void buildWisp(ModelBuilder wisp) {
      wisp.beginPart("body", null, 0.0F, 17.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.09F, 0.08F, 0.0F);
      float[] swim = new float[]{0.0F, -6.8F, 0.7F, -5.2F, 1.9F, -3.0F, 3.1F, -0.6F, 3.3F, 1.2F, 2.6F, 2.9F, 1.3F, 3.9F, 0.0F, 4.2F};
      // The (t, p) callback edits each profile point p in place. This one moves only points below
      // y = -2.
      wisp.addRevolvedRange(swim, 24, 0.0F, 1.0F, (t, p) -> {
         if (p[1] < -2.0F) {
            // tail goes from 0 at y = -2 to 1 at the tip y = -6.8, and x shifts by 1.6 * tail².
            // The tip moves 1.6, while y = -4.4 moves only 0.4.
            float tail = (-2.0F - p[1]) / 4.8F;
            p[0] += 1.6F * tail * tail;
         }
      }, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         ShaderMath.lerpInto(rgba, ctx.uvTo, ShaderMath.smoothstep(0.25F, 0.8F, v));
         ShaderMath.lerpInto(rgba, WHITE, 0.6F * ShaderMath.smoothstep(0.5F, 0.95F, v));
         // Face at u = 0.75, v = 0.6. Eyes are ellipses 0.5 by 0.78 at sx = ±1.05, each with a
         // glint.
         float sx = (u - 0.75F) * TAU * 3.2F;
         float sy = (v - 0.6F) * 12.4F;

         for (int side = -1; side <= 1; side += 2) {
            float eye = (float)Math.hypot((sx - side * 1.05F) / 0.5F, sy / 0.78F) - 1.0F;
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff(eye * 0.5F, 0.125F));
            ShaderMath.lerpInto(rgba, WHITE, ShaderMath.edgeFalloff((float)Math.hypot(sx - side * 1.05F + 0.14F, sy + 0.26F) - 0.17F, 0.125F));
         }

         // Alpha climbs from 0.3 at v = 0 to 0.95 by v = 0.35, so the tail end stays fainter.
         rgba[3] = 0.3F + 0.65F * ShaderMath.smoothstep(0.0F, 0.35F, v);
      });
      wisp.beginPart("sparks", "body", 0.0F, 0.6F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('S', 0.0F, 0.12F, 0.0F);

      for (int s = 0; s < 2; s++) {
         float side = s == 0 ? 4.7F : -4.7F;
         // Sparks at x = ±4.7, the second one placed at y = 1.3, each a 0.6-radius sphere at 0.9
         // alpha.
         wisp.addEllipsoid(side, s == 0 ? 0.0F : 1.3F, 0.0F, 0.6F, 0.6F, 0.6F, 8, 6, (u, v, ctx, rgba) -> {
            ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.55F));
            rgba[3] = 0.9F;
         });
      }
   }

   // Radial scale that turns a unit circle into a five-pointed star outline.
   private static float ringWeight(float t) {
      // One point every arc = 2π/5. The -π/2 shift puts a point at t = 0.25.
      double arc = Math.PI * 2 / 5;
      // The double modulo keeps phase in [0, arc), because Java's % keeps the sign of the left
      // side. For t = 0, -π/2 % arc ≈ -0.314, which then becomes 0.942.
      double phase = ((t * Math.PI * 2.0 - Math.PI / 2) % arc + arc) % arc;
      // d is the angle to the nearest point direction, from 0 to π/5.
      double d = Math.min(phase, arc - phase);
      double peak = 0.5 * Math.sin(arc / 2.0);
      // Gives 1 at a point: at d = 0 the denominator is 0.5 sin(π/5), which equals peak. Gives 0.5
      // midway, where sin 36° ≈ 0.588 cancels. At t = 0, d = π/10 and the result is about 0.634.
      return (float)(peak / (Math.sin(d) + 0.5 * Math.sin(arc / 2.0 - d)));
   }

   /**
    * Star: one revolved lens-shaped outline, pinched around by ringWeight into five points and set
    * with a quarter turn by setTransform. The face is painted on the v < 0.5 side.
    */
   private static void buildStar(ModelBuilder star) {
      star.beginPart("body", null, 0.0F, 16.3F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.13F, 0.05F, 0.0F);
      float width = 5.0F;
      float depth = 1.9F;
      star.setTransform(0.0F, 0.0F, 0.0F, (float) (Math.PI / 2), 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
      // Half-lens profile as x, y pairs from (0, -1.9) out to the edge at x = 5 and back to (0,
      // 1.9). The x values are 0, 0.5, 0.86 and 1 times width.
      float[] outline = new float[]{
         0.0F,
         -depth,
         width * 0.5F,
         -depth * 0.92F,
         width * 0.86F,
         -depth * 0.55F,
         width,
         0.0F,
         width * 0.86F,
         depth * 0.55F,
         width * 0.5F,
         depth * 0.92F,
         0.0F,
         depth
      };
      // 60 segments give twelve per star point. Scaling x and z by ringWeight(t) pulls each
      // direction in to between 0.5 and 1 of its radius.
      star.addRevolvedRange(outline, 60, 0.0F, 1.0F, (t, p) -> {
         float reach = ringWeight(t);
         p[0] *= reach;
         p[2] *= reach;
      }, (u, v, ctx, rgba) -> {
         // bevel is 0 at both ends of the profile and 1 at the edge, v = 0.5. The second colour
         // fills in toward the centre, and the area nearest the edge darkens by up to 20 %.
         float bevel = 1.0F - Math.abs(v - 0.5F) * 2.0F;
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         ShaderMath.lerpInto(rgba, ctx.uvTo, 0.55F * ShaderMath.smoothstep(0.75F, 0.0F, bevel));
         ShaderMath.scaleInPlace(rgba, 1.0F - 0.2F * ShaderMath.smoothstep(0.85F, 1.0F, bevel));
         if (v < 0.5F) {
            // Maps v back to the fraction of width at that point of the profile. The breakpoints
            // are the outline points' arc-length fractions (2.50, 4.44 and 5.69 of a total 11.39),
            // so v = 0.219 gives 0.5, v = 0.388 gives 0.86 and v = 0.5 gives 1.0.
            float half;
            if (v < 0.219F) {
               half = v / 0.219F * 0.5F;
            } else if (v < 0.388F) {
               half = 0.5F + (v - 0.219F) / 0.169F * 0.36F;
            } else {
               half = 0.86F + (v - 0.388F) / 0.112F * 0.14F;
            }

            // Rebuilds the point's flat position from its radius and angle, so the face is drawn
            // in star-plane coordinates, with y shifted by 0.1.
            float reach = half * width * ringWeight(u);
            paintOutline(reach * (float)Math.cos(u * TAU), -reach * (float)Math.sin(u * TAU) - 0.1F, 0.56F, rgba);
         }

         rgba[3] = 1.0F;
      });
   }

   /**
    * Cloud: five overlapping ellipsoids. Only the first, the largest and centred one, gets a face.
    */
   private static void buildCloud(ModelBuilder cloud) {
      cloud.beginPart("body", null, 0.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.05F, 0.05F, 0.0F);
      float[][] blobs = new float[][]{
         {0.0F, 0.0F, 0.0F, 4.3F, 3.4F, 3.6F},
         {-3.5F, 0.9F, 0.0F, 2.9F, 2.6F, 2.9F},
         {3.6F, 0.8F, 0.2F, 3.0F, 2.7F, 3.0F},
         {-1.7F, -2.3F, 0.0F, 2.8F, 2.6F, 2.8F},
         {2.0F, -2.1F, 0.2F, 2.6F, 2.4F, 2.6F}
      };

      for (int i = 0; i < blobs.length; i++) {
         float[] b = blobs[i];
         // A per-iteration local that the lambda below captures.
         boolean frontPuff = i == 0;
         cloud.addEllipsoid(b[0], b[1], b[2], b[3], b[4], b[5], 20, 12, (u, v, ctx, rgba) -> {
            float top = (float)(-Math.cos(v * Math.PI));
            // top runs from -1 to 1 with v. The second colour takes over toward top = 1, and the
            // opposite side is brightened slightly.
            ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, ctx.uvTo, 0.8F * ShaderMath.smoothstep(0.1F, 0.95F, top)));
            ShaderMath.scaleInPlace(rgba, 0.94F + 0.08F * ShaderMath.smoothstep(0.2F, -0.9F, top));
            // The face is limited to within 0.2 of u = 0.75. The factors 4.3 and 3.4 are this
            // blob's x and y radii.
            if (frontPuff && Math.abs(u - 0.75F) < 0.2F) {
               float fx = (u - 0.75F) * TAU * 4.3F * (float)Math.sin(v * Math.PI);
               float fy = (v - 0.47F) * (float)Math.PI * 3.4F;
               paintOutline(fx, fy, 0.62F, rgba);
            }

            rgba[3] = 1.0F;
         });
      }
   }

   /**
    * Donut: a torus made by revolving a circle, set with a quarter turn, with icing, sprinkles and
    * a face all in one shader.
    */
   private static void buildDonut(ModelBuilder donut) {
      donut.beginPart("body", null, 0.0F, 16.6F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.1F, 0.06F, 0.0F).addWave('y', 0.25F, 0.03F, 1.0F);
      float major = 3.3F;
      float minor = 2.05F;
      int steps = 16;
      // Circle cross-section of radius 2.05, centred 3.3 from the axis. It has 17 points, so the
      // last one repeats the first and closes the loop.
      float[] cross = new float[(steps + 1) * 2];

      for (int i = 0; i <= steps; i++) {
         double ring = Math.PI * 2 * i / steps;
         cross[i * 2] = major + minor * (float)Math.cos(ring);
         cross[i * 2 + 1] = minor * (float)Math.sin(ring);
      }

      // Sprinkle colours as packed ints, unpacked by ShaderMath.unpackColor when picked.
      int[] sprinkle = new int[]{16734810, 5093631, 16771405, 8191850, 16777215};
      donut.setTransform(0.0F, 0.0F, 0.0F, (float) (Math.PI / 2), 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
      donut.addRevolved(cross, 32, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         // Brightness varies once around u, plus fine noise.
         ShaderMath.scaleInPlace(rgba, 0.84F + 0.16F * (float)Math.sin(u * TAU) + 0.06F * ShaderMath.gradientNoise2(u * 40.0F, v * 20.0F));
         // Icing covers v within base of 0.75. base is 0.27 wobbled by two sines, so the edge
         // drips, and gap is negative inside the icing.
         float base = 0.27F + 0.035F * (float)Math.sin(u * TAU * 7.0F) + 0.02F * (float)Math.sin(u * TAU * 13.0F + 1.0F);
         float gap = Math.abs(v - 0.75F) - base;
         if (gap < 0.02F) {
            // Icing in the second colour, slightly whiter near v = 0.66, with a soft edge 0.008
            // wide.
            ShaderMath.lerpInto(rgba, ShaderMath.lerpVec(ctx.uvTo, WHITE, 0.3F * ShaderMath.smoothstep(0.06F, 0.0F, Math.abs(v - 0.66F))), ShaderMath.edgeFalloff(gap, 0.008F));
            // Sprinkles sit on a 30 × 18 grid of cells. A cell gets one only if it lies more than
            // 0.03 inside the icing and its hash exceeds 0.5.
            int sc = (int)Math.floor(u * 30.0F);
            int sr = (int)Math.floor(v * 18.0F);
            if (gap < -0.03F && ShaderMath.hashUnit(sc, sr) > 0.5F) {
               float rx = u * 30.0F - sc - 0.5F;
               float ry = v * 18.0F - sr - 0.5F;
               // Each sprinkle is turned by a hashed angle of up to 3.14 and drawn as a soft
               // rectangle 0.32 × 0.1 from its centre, in cell units.
               float a = ShaderMath.hashUnit(sc + 3, sr + 7) * 3.14F;
               float px = rx * (float)Math.cos(a) + ry * (float)Math.sin(a);
               float py = -rx * (float)Math.sin(a) + ry * (float)Math.cos(a);
               float grain = ShaderMath.edgeFalloff(Math.max(Math.abs(px) - 0.32F, Math.abs(py) - 0.1F), 0.06F);
               // Colour is picked by a second hash modulo the five entries.
               ShaderMath.lerpInto(rgba, ShaderMath.unpackColor(sprinkle[ShaderMath.hash2(sc, sr) % sprinkle.length]), grain);
            }
         }

         // Face only within 0.16 of u = 0.75. fx is scaled by the major radius and fy by the minor
         // one, with the face shifted 0.15 in y.
         if (Math.abs(u - 0.75F) < 0.16F) {
            float fx = (u - 0.75F) * TAU * major;
            float fy = (v - 0.75F) * TAU * minor;
            paintOutline(fx, fy + 0.15F, 0.5F, rgba);
         }

         rgba[3] = 1.0F;
      });
   }

   /**
    * Spook: a revolved body whose lower part flares into a scalloped hem, plus two arm parts with
    * mirrored waves.
    */
   private static void buildSpook(ModelBuilder spook) {
      spook.beginPart("body", null, 0.0F, 16.4F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.08F, 0.07F, 0.0F).addWave('x', 0.06F, 0.05F, 1.2F);
      float[] form = new float[]{0.0F, -6.0F, 2.2F, -5.6F, 3.6F, -4.4F, 4.2F, -2.6F, 4.3F, 0.0F, 4.5F, 2.4F, 4.8F, 4.4F};
      // Applies only where p[1] > 0. skirt goes from 0 at y = 0 to 1 at the hem (y 4.4). Over
      // seven waves around, the radius is scaled by 1 ± 0.13 and y is shifted by ±0.5. Example: at
      // the hem with t = 0 the radius is unchanged and y grows by 0.5.
      spook.addRevolvedRange(form, 28, 0.0F, 1.0F, (t, p) -> {
         if (p[1] > 0.0F) {
            float skirt = p[1] / 4.4F;
            float flare = 1.0F + 0.13F * (float)Math.sin(t * Math.PI * 2.0 * 7.0) * skirt;
            p[0] *= flare;
            p[2] *= flare;
            p[1] += 0.5F * (float)Math.cos(t * Math.PI * 2.0 * 7.0) * skirt;
         }
      }, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         // Second-colour streaks in seven bands around, matching the scallops, appearing for v
         // above 0.45.
         ShaderMath.lerpInto(rgba, ctx.uvTo, 0.55F * ShaderMath.smoothstep(0.45F, 1.0F, v) * (0.6F + 0.4F * (float)Math.sin(u * TAU * 7.0F)));
         ShaderMath.scaleInPlace(rgba, 0.86F + 0.14F * ShaderMath.smoothstep(1.0F, 0.2F, v));
         // Face at u = 0.75, v = 0.4. Eyes are ellipses 0.62 by 0.95 at fx = ±1.3, cheeks sit at
         // fx = ±2.5, fy = 1.4, and the mouth is an ellipse centred at fy = 2.2.
         float fx = (u - 0.75F) * TAU * 4.2F;
         float fy = (v - 0.4F) * 13.0F;

         for (int side = -1; side <= 1; side += 2) {
            float eye = (float)Math.hypot((fx - side * 1.3F) / 0.62F, fy / 0.95F) - 1.0F;
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff(eye, 0.175F));
            ShaderMath.lerpInto(rgba, WHITE, ShaderMath.edgeFalloff((float)Math.hypot(fx - side * 1.3F + 0.15F, fy + 0.35F) - 0.2F, 0.125F));
            ShaderMath.lerpInto(rgba, ACCENT, 0.45F * ShaderMath.smoothstep(0.7F, 0.2F, (float)Math.hypot((fx - side * 2.5F) / 1.1F, fy - 1.4F)));
         }

         float mouth = (float)Math.hypot(fx / 0.7F, (fy - 2.2F) / 0.95F) - 1.0F;
         ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff(mouth, 0.175F));
         rgba[3] = 0.95F;
      });

      for (int a = -1; a <= 1; a += 2) {
         // Arms at x = ±3.9. The wave amplitude takes the side's sign, and the right arm's phase
         // is 1.3, so the arms move mirrored and out of step.
         spook.beginPart(a > 0 ? "arm_l" : "arm_r", "body", 3.9F * a, -1.0F, -1.2F, 0.0F, 0.0F, 0.0F).addWave('z', 0.22F * a, 0.11F, a > 0 ? 0.0F : 1.3F);
         spook.addEllipsoid(
            0.9F * a,
            -0.4F,
            -0.3F,
            1.35F,
            1.0F,
            1.0F,
            10,
            8,
            (u, v, ctx, rgba) -> {
               ShaderMath.copyVec3(rgba, ctx.uvFrom);
               ShaderMath.scaleInPlace(rgba, 0.84F + 0.16F * ShaderMath.smoothstep(1.0F, 0.2F, v));
               rgba[3] = 0.95F;
            }
         );
      }
   }

   /**
    * Snowman: three stacked ellipsoids sharing one shader, a nose cone, a ring, a box, a stepped
    * hat and two stick arms on child parts. Negative y points toward the head here.
    */
   private static void buildSnowman(ModelBuilder snow) {
      snow.beginPart("body", null, 0.0F, 17.6F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.06F, 0.06F, 0.0F);
      float[] shade = ShaderMath.unpackColor(12572912);
      // Shared snow shading. The two upper ellipsoids call it first and then paint their features
      // over the result.
      ModelBuilder.Shader bodyShade = (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         ShaderMath.scaleInPlace(rgba, 0.82F + 0.22F * ShaderMath.smoothstep(1.0F, 0.1F, v) + 0.05F * ShaderMath.gradientNoise2(u * 30.0F, v * 16.0F));
         ShaderMath.lerpInto(rgba, shade, 0.4F * ShaderMath.smoothstep(0.5F, 1.0F, v));
         rgba[3] = 1.0F;
      };
      snow.addEllipsoid(0.0F, 3.3F, 0.0F, 3.5F, 3.2F, 3.5F, 22, 14, bodyShade);
      snow.addEllipsoid(0.0F, -1.0F, 0.0F, 2.75F, 2.5F, 2.75F, 20, 12, (u, v, ctx, rgba) -> {
         bodyShade.shade(u, v, ctx, rgba);
         float fx = (u - 0.75F) * TAU * 2.75F * (float)Math.sin(v * Math.PI);
         float fy = (v - 0.5F) * (float)Math.PI * 2.5F;

         // Three dark dots in a column, centred at fy = b * 1.15 + 0.3, that is -0.85, 0.3 and
         // 1.45.
         for (int b = -1; b <= 1; b++) {
            float ly = fy - b * 1.15F - 0.3F;
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff((float)Math.hypot(fx, ly) - 0.3F, 0.125F));
         }
      });
      snow.addEllipsoid(0.0F, -4.6F, 0.0F, 2.15F, 2.05F, 2.15F, 20, 12, (u, v, ctx, rgba) -> {
         bodyShade.shade(u, v, ctx, rgba);
         float fx = (u - 0.75F) * TAU * 2.15F * (float)Math.sin(v * Math.PI);
         float fy = (v - 0.5F) * (float)Math.PI * 2.05F;

         for (int side = -1; side <= 1; side += 2) {
            float lx = fx - side * 0.8F;
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff((float)Math.hypot(lx, fy + 0.55F) - 0.3F, 0.125F));
            ShaderMath.lerpInto(rgba, WHITE, 0.8F * ShaderMath.edgeFalloff((float)Math.hypot(lx + 0.09F, fy + 0.65F) - 0.09F, 0.125F));
         }

         // Five dots along a curve: dot btn sits at fy = 0.95 - 0.08 btn², from 0.95 in the middle
         // to 0.63 at the ends, spaced 0.4 apart in fx.
         for (int btn = -2; btn <= 2; btn++) {
            float dy = fy - 0.95F + 0.08F * btn * btn;
            ShaderMath.lerpInto(rgba, DARK_EDGE, ShaderMath.edgeFalloff((float)Math.hypot(fx - btn * 0.4F, dy) - 0.13F, 0.125F));
         }
      });
      // Nose at (0, -4.5, -2.0), just inside the head's 2.15 radius on the -z side where u = 0.75
      // faces, with a quarter turn.
      snow.setTransform(0.0F, -4.5F, -2.0F, (float) (Math.PI / 2), 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
      float[] nose = new float[]{0.0F, -1.9F, 0.2F, -1.3F, 0.46F, 0.0F};
      snow.addRevolved(nose, 8, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.unpackColor(16747038));
         float mix = 0.78F + 0.3F * (float)Math.sin((u + 0.1F) * TAU) * 0.5F + 0.12F * (float)Math.sin(v * 40.0F);
         ShaderMath.scaleInPlace(rgba, mix);
         rgba[3] = 1.0F;
      });
      // Called with zeros after the nose and before the remaining pieces.
      snow.translate2(0.0F, 0.0F, 0.0F);
      float majorRadius = 0.62F;
      float verticalRadius = 0.5F;
      int steps = 8;
      // An ellipse 0.62 by 0.5, centred 2.05 from the axis at y -2.95, with 9 points closing the
      // loop. Revolving it gives a ring at the neck between the head and the middle ball.
      float[] mouth = new float[(steps + 1) * 2];

      for (int i = 0; i <= steps; i++) {
         double ring = Math.PI * 2 * i / steps;
         mouth[i * 2] = 2.05F + majorRadius * (float)Math.cos(ring);
         mouth[i * 2 + 1] = -2.95F + verticalRadius * (float)Math.sin(ring);
      }

      snow.addRevolved(mouth, 20, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvTo);
         float rut = 0.72F + 0.2F * (float)Math.sin((v + 0.25F) * TAU) + 0.22F * (float)Math.pow(0.5 + 0.5 * Math.sin(u * TAU * 14.0F), 2.0);
         ShaderMath.scaleInPlace(rgba, rut);
         rgba[3] = 1.0F;
      });
      // The box shader also gets a face index. Faces 0 and 1 get white marks in every other of
      // eight u cells, for v above 0.86.
      snow.addBox(0.9F, -3.0F, -3.0F, 2.1F, 0.4F, -2.5F, (face, u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvTo);
         ShaderMath.scaleInPlace(rgba, 0.72F + 0.3F * (float)Math.pow(0.5 + 0.5 * Math.sin(v * 26.0F), 2.0));
         boolean coal = face == 0 || face == 1;
         float rim = coal && v > 0.86F && (int)(u * 8.0F) % 2 == 0 ? 0.7F : 0.0F;
         ShaderMath.lerpInto(rgba, WHITE, rim);
         rgba[3] = 1.0F;
      });
      // Closed stepped outline: a crown of radius 1.55 from y -8.8 to -6.7, then a brim of radius
      // 2.5 that is 0.3 thick.
      float[] hat = new float[]{0.0F, -8.8F, 1.55F, -8.8F, 1.55F, -6.7F, 2.5F, -6.7F, 2.5F, -6.4F, 0.0F, -6.4F};
      snow.addRevolved(hat, 18, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.unpackColor(1974312));
         // Works out to 1.05 + 0.25 sin(...), so brightness ranges from 0.8 to 1.3.
         float sway = 0.8F + 0.5F * (float)Math.sin((u + 0.1F) * TAU) * 0.5F + 0.25F;
         ShaderMath.scaleInPlace(rgba, sway);
         // A band in the second colour within 0.035 of v = 0.43.
         ShaderMath.lerpInto(rgba, ctx.uvTo, ShaderMath.edgeFalloff(Math.abs(v - 0.43F) - 0.035F, 0.006F));
         rgba[3] = 1.0F;
      });

      for (int a = -1; a <= 1; a += 2) {
         snow.beginPart(a > 0 ? "arm_l" : "arm_r", "body", 2.3F * a, -1.5F, 0.0F, 0.0F, 0.0F, 0.0F)
            .addWave('z', 0.16F * a, 0.09F, a > 0 ? 0.0F : 1.5F);
         ModelBuilder.Shader limb = (u, v, ctx, rgba) -> {
            ShaderMath.copyVec3(rgba, ShaderMath.unpackColor(7031342));
            float bark = 0.8F + 0.3F * (float)Math.sin((u + 0.1F) * TAU) * 0.5F + 0.1F;
            ShaderMath.scaleInPlace(rgba, bark);
            rgba[3] = 1.0F;
         };
         // Each arm is a main stick through three points ending 3.4 out, plus two twigs branching
         // about 2.4–2.6 out. Every x is multiplied by a to mirror the arm, and all three tubes
         // share the limb shader.
         float[] stem = new float[]{0.0F, 0.0F, 0.0F, 0.24F, 1.8F * a, -1.1F, 0.0F, 0.2F, 3.4F * a, -1.9F, 0.0F, 0.15F};
         snow.addTube(stem, 5, limb);
         float[] stub = new float[]{2.6F * a, -1.5F, 0.0F, 0.14F, 3.2F * a, -2.9F, 0.2F, 0.1F};
         snow.addTube(stub, 4, limb);
         float[] stub2 = new float[]{2.4F * a, -1.4F, 0.0F, 0.14F, 3.7F * a, -1.0F, -0.2F, 0.1F};
         snow.addTube(stub2, 4, limb);
      }
   }

   /**
    * Mushroom: a revolved stalk carrying the face, a revolved cap, and two flattened ellipsoids
    * beside the stalk's closed end.
    */
   private static void buildShroom(ModelBuilder shroom) {
      shroom.beginPart("body", null, 0.0F, 17.2F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.07F, 0.06F, 0.0F).addWave('x', 0.04F, 0.05F, 1.0F);
      // Stalk profile from radius 2.1 at y -1.2, bulging to 2.9 and closing on the axis at y 4.6.
      // Its open end at y -1.2 meets the cap profile, which ends at radius 2.0.
      float[] stalk = new float[]{2.1F, -1.2F, 2.5F, 1.2F, 2.9F, 3.4F, 2.4F, 4.4F, 0.0F, 4.6F};
      shroom.addRevolved(stalk, 22, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvTo);
         ShaderMath.scaleInPlace(rgba, 0.8F + 0.22F * ShaderMath.smoothstep(1.0F, 0.2F, v) + 0.06F * (float)Math.sin(u * TAU * 20.0F));
         ShaderMath.scaleInPlace(rgba, 1.0F - 0.25F * ShaderMath.smoothstep(0.14F, 0.0F, v));
         // Face only within 0.22 of u = 0.75, centred at v = 0.26.
         if (Math.abs(u - 0.75F) < 0.22F) {
            float fx = (u - 0.75F) * TAU * 2.5F;
            float fy = (v - 0.26F) * 8.2F;
            paintOutline(fx, fy, 0.72F, rgba);
         }

         rgba[3] = 1.0F;
      });
      float[] cap = new float[]{0.0F, -6.4F, 2.6F, -6.1F, 4.6F, -5.0F, 5.7F, -3.2F, 5.6F, -1.7F, 4.4F, -1.0F, 2.0F, -1.2F};
      shroom.addRevolved(cap, 28, (u, v, ctx, rgba) -> {
         // v above 0.74 is the cap's underside: second colour with 34 stripes around.
         if (v > 0.74F) {
            ShaderMath.copyVec3(rgba, ctx.uvTo);
            ShaderMath.scaleInPlace(rgba, 0.6F + 0.2F * (float)Math.sin(u * TAU * 34.0F));
         } else {
            ShaderMath.copyVec3(rgba, ctx.uvFrom);
            ShaderMath.scaleInPlace(rgba, 0.76F + 0.34F * ShaderMath.smoothstep(0.74F, 0.0F, v));
            // Upper cap: brighter toward v = 0, with a soft white patch near u = 0.62, v = 0.2.
            float warmth = (float)Math.hypot((u - 0.62F) * 4.0F, (v - 0.2F) * 4.0F);
            ShaderMath.lerpInto(rgba, WHITE, 0.3F * ShaderMath.smoothstep(0.5F, 0.1F, warmth));
            // Six spots around the cap. Their v position alternates by g % 2 and their size grows
            // by g % 3. The region within v 0.075 of the apex also takes the second colour.
            float gill = u * 6.0F;
            int g = (int)Math.floor(gill);
            float rim = (float)Math.hypot((gill - g - 0.5F) * 2.6F, (v - 0.4F - 0.06F * (g % 2)) * 7.0F) - 0.5F - 0.12F * (g % 3);
            float under = Math.max(ShaderMath.edgeFalloff(rim, 0.1F), ShaderMath.edgeFalloff(v - 0.075F, 0.008F));
            ShaderMath.lerpInto(rgba, ctx.uvTo, under);
         }

         rgba[3] = 1.0F;
      });

      // Ellipsoids at x = ±1.4, y 4.7, just past the stalk's end at 4.6, tinted 12 % from the
      // second colour toward dark.
      for (int s = -1; s <= 1; s += 2) {
         shroom.addEllipsoid(
            1.4F * s,
            4.7F,
            -0.7F,
            1.0F,
            0.6F,
            1.3F,
            8,
            6,
            (u, v, ctx, rgba) -> {
               ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvTo, DARK_EDGE, 0.12F));
               ShaderMath.scaleInPlace(rgba, 0.8F + 0.2F * ShaderMath.smoothstep(1.0F, 0.0F, v));
               rgba[3] = 1.0F;
            }
         );
      }
   }

   /**
    * Moon: a cratered sphere with a face of arcs, and a pointed cap built from child parts 'cap'
    * and 'tip'.
    */
   private static void buildMoon(ModelBuilder moon) {
      moon.beginPart("body", null, 0.0F, 16.6F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.07F, 0.045F, 0.0F).addWave('x', 0.05F, 0.04F, 1.4F);
      moon.addEllipsoid(0.0F, 0.0F, 0.0F, 4.9F, 4.8F, 4.9F, 28, 16, (u, v, ctx, rgba) -> {
         float lat = (float)Math.sin(v * Math.PI);
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         // One sine around u lights one side more, v = 0 gets up to 10 % extra, and noise follows.
         ShaderMath.scaleInPlace(rgba, 0.78F + 0.26F * (float)Math.sin((u + 0.05F) * TAU) + 0.1F * ShaderMath.smoothstep(1.0F, 0.0F, v));
         ShaderMath.scaleInPlace(rgba, 0.94F + 0.1F * ShaderMath.gradientNoise2(u * 14.0F * lat, v * 9.0F));

         for (int i = 0; i < 7; i++) {
            // Seven craters. cu steps by 0.136 with a 0.2 jump after i = 3, and % 1 wraps i = 6
            // from 1.096 to 0.096. cv cycles through 0.3, 0.43, 0.56 and 0.69 via (i * 5) % 4.
            // width is 0.5, 0.66 or 0.82.
            float cu = 0.08F + 0.136F * i + (i > 3 ? 0.2F : 0.0F);
            float cv = 0.3F + 0.13F * (i * 5 % 4);
            float width = 0.5F + 0.16F * (i % 3);
            float crater = (float)Math.hypot((u - cu % 1.0F) * TAU * 4.9F * lat, (v - cv) * (float)Math.PI * 4.8F) / width;
            ShaderMath.scaleInPlace(rgba, 1.0F - 0.2F * ShaderMath.edgeFalloff(crater - 1.0F, 0.12F));
            // Crater rims get a highlight: full strength where u is past the centre, a fifth of
            // that on the other side.
            ShaderMath.lerpInto(rgba, WHITE, 0.25F * ShaderMath.smoothstep(0.25F, 0.0F, Math.abs(crater - 1.0F)) * (u - cu % 1.0F > 0.0F ? 1.0F : 0.2F));
         }

         // Face only within 0.17 of u = 0.75.
         if (Math.abs(u - 0.75F) < 0.17F) {
            float fx = (u - 0.75F) * TAU * 4.9F * lat;
            float fy = (v - 0.47F) * (float)Math.PI * 4.8F;

            for (int sd = -1; sd <= 1; sd += 2) {
               float lx = fx - sd * 1.35F;
               // Eyes keep only the fy > 0 half of a ring of radius 0.62 and half-thickness 0.11,
               // so each one is an arc.
               float arch = fy > 0.0F
                  ? ShaderMath.edgeFalloff(Math.abs((float)Math.hypot(lx, fy) - 0.62F) - 0.11F, 0.1625F)
                  : 0.0F;
               ShaderMath.lerpInto(rgba, DARK_EDGE, arch);
               ShaderMath.lerpInto(rgba, ACCENT, 0.45F * ShaderMath.smoothstep(0.75F, 0.2F, (float)Math.hypot((fx - sd * 2.35F) / 1.2F, fy - 0.95F)));
            }

            // Smile: a ring of radius 0.42 around fy = 1.15, kept only beyond fy = 1.25.
            float smile = fy > 1.25F ? ShaderMath.edgeFalloff(Math.abs((float)Math.hypot(fx, fy - 1.15F) - 0.42F) - 0.09F, 0.1625F) : 0.0F;
            ShaderMath.lerpInto(rgba, DARK_EDGE, smile);
         }

         rgba[3] = 1.0F;
      });
      // Shared by both cone pieces of the cap. The second colour is lit once around, with five
      // white stripes along v where the fraction of 5v lies within 0.2 of its middle.
      ModelBuilder.Shader cheese = (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvTo);
         ShaderMath.scaleInPlace(rgba, 0.8F + 0.2F * (float)Math.sin((u + 0.1F) * TAU));
         float holes = Math.abs(v * 5.0F - (float)Math.floor(v * 5.0F) - 0.5F) - 0.2F;
         float slices = 0.85F * ShaderMath.edgeFalloff(holes, 0.05F);
         ShaderMath.lerpInto(rgba, WHITE, slices);
         rgba[3] = 1.0F;
      };
      // The cap part hangs from the body at (0.6, -3.9, 0.2) with a tilt. The first revolve is a
      // short white trim at its base.
      moon.beginPart("cap", "body", 0.6F, -3.9F, 0.2F, 0.12F, 0.0F, 0.3F);
      moon.addRevolved(new float[]{3.1F, 0.5F, 3.2F, -0.3F}, 18, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, WHITE);
         ShaderMath.scaleInPlace(rgba, 0.8F + 0.25F * ShaderMath.gradientNoise2(u * 40.0F, v * 6.0F));
         rgba[3] = 1.0F;
      });
      // This cone ends at radius 1.2, y -4.2, which is where 'tip' begins with the same radius, so
      // the joint has no gap as tip's own wave bends it.
      moon.addRevolved(new float[]{3.0F, -0.3F, 2.3F, -2.4F, 1.2F, -4.2F}, 16, cheese);
      moon.beginPart("tip", "cap", 0.0F, -4.2F, 0.0F, 0.0F, 0.0F, 1.0F).addWave('z', 0.12F, 0.06F, 0.0F);
      moon.addRevolved(new float[]{1.2F, 0.0F, 0.7F, -1.8F, 0.3F, -3.2F}, 12, cheese);
      // A noisy white ball at y -3.7 in the tip's frame, near its narrow end.
      moon.addEllipsoid(0.0F, -3.7F, 0.0F, 0.85F, 0.85F, 0.85F, 10, 8, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, WHITE);
         ShaderMath.scaleInPlace(rgba, 0.75F + 0.3F * ShaderMath.gradientNoise2(u * 30.0F, v * 16.0F));
         rgba[3] = 1.0F;
      });
   }

   /**
    * Potion: a liquid sphere whose alpha cuts it off at v ≈ 0.44, a flat disc at that level, a
    * faint outer glass sphere, a neck and a stopper.
    */
   private static void buildPotion(ModelBuilder potion) {
      potion.beginPart("body", null, 0.0F, 17.0F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.09F, 0.06F, 0.0F).addWave('x', 0.06F, 0.05F, 1.1F);
      potion.addEllipsoid(0.0F, 0.4F, 0.0F, 3.7F, 3.6F, 3.7F, 24, 14, (u, v, ctx, rgba) -> {
         float lat = (float)Math.sin(v * Math.PI);
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         ShaderMath.scaleInPlace(rgba, 0.75F + 0.4F * ShaderMath.smoothstep(1.0F, 0.4F, v));
         float tile = u * 12.0F;
         float band = v * 9.0F;
         int tc = (int)tile;
         int tr = (int)band;
         // A 12 × 9 grid of cells. Cells whose hash is below 0.4 get a ring 0.03 thick, of radius
         // 0.16 plus a hashed extra of up to 0.1.
         if (ShaderMath.hashUnit(tc, tr * 3 + 1) < 0.4F) {
            // lat narrows the u side of the distance, so bubbles near the ends do not stretch.
            float bubble = (float)Math.hypot((tile - tc - 0.5F) * lat * 1.6F, band - tr - 0.5F)
               - 0.16F
               - 0.1F * ShaderMath.hashUnit(tc + 2, tr);
            ShaderMath.lerpInto(rgba, WHITE, 0.6F * ShaderMath.edgeFalloff(Math.abs(bubble) - 0.03F, 0.03F));
         }

         if (Math.abs(u - 0.75F) < 0.2F) {
            float fx = (u - 0.75F) * TAU * 3.7F * lat;
            float fy = (v - 0.64F) * (float)Math.PI * 3.6F;
            paintOutline(fx, fy, 0.85F, rgba);
         }

         // Alpha falls to zero for v below 0.44, with a 0.006 edge. On this ellipsoid that level
         // sits at y = 0.4 - 3.6 cos(0.44π) ≈ -0.27, where the disc below is placed.
         rgba[3] = ShaderMath.edgeFalloff(0.44F - v, 0.006F) * 0.94F;
      });
      potion.addQuadXZ(-3.62F, -3.62F, 3.62F, 3.62F, -0.27F, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.35F));
         // Disc of radius 3.6 in a quad 7.24 wide. disc is negative inside it, matching the
         // liquid's radius 3.7 sin(0.44π) ≈ 3.63 at the cut.
         float disc = (float)Math.hypot(u - 0.5F, v - 0.5F) * 7.24F - 3.6F;
         rgba[3] = 0.85F * ShaderMath.edgeFalloff(disc, 0.08F);
      });
      potion.addEllipsoid(0.0F, 0.4F, 0.0F, 4.3F, 4.2F, 4.3F, 24, 14, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.82F));
         float shine = ShaderMath.smoothstep(0.06F, 0.0F, Math.abs(u - 0.63F))
            * ShaderMath.smoothstep(0.14F, 0.3F, v)
            * ShaderMath.smoothstep(0.62F, 0.4F, v);
         // Glass alpha is 0.16 plus a shine strip at u = 0.63, and it drops to zero for v below
         // 0.13.
         rgba[3] = ShaderMath.clamp01(0.16F + 0.6F * shine) * ShaderMath.edgeFalloff(0.13F - v, 0.006F);
      });
      // Neck from radius 1.7 at y -5.9, flaring to 2.2 at -3.3. Alpha rises near v = 0 and along
      // the same shine line at u = 0.63.
      potion.addRevolved(new float[]{1.7F, -5.9F, 1.45F, -5.5F, 1.4F, -3.9F, 1.9F, -3.5F, 2.2F, -3.3F}, 16, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.lerpVec(ctx.uvFrom, WHITE, 0.82F));
         float reflect = ShaderMath.smoothstep(0.06F, 0.0F, Math.abs(u - 0.63F));
         rgba[3] = 0.3F + 0.4F * reflect + 0.3F * ShaderMath.smoothstep(0.12F, 0.0F, v);
      });
      // Stopper: a closed, opaque profile from y -7.0 to -4.6, in the second colour.
      potion.addRevolved(new float[]{0.0F, -7.0F, 1.2F, -7.0F, 1.38F, -5.6F, 1.25F, -4.6F, 0.0F, -4.6F}, 12, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ctx.uvTo);
         float swirl = 0.7F + 0.3F * (float)Math.sin((u + 0.1F) * TAU) * 0.5F + 0.2F;
         ShaderMath.scaleInPlace(rgba, swirl + 0.14F * ShaderMath.gradientNoise2(u * 30.0F, v * 20.0F));
         rgba[3] = 1.0F;
      });
   }

   /**
    * Pumpkin: a ribbed revolved body with a carved, glowing face, a stem tube, and a leaf panel on
    * a child part.
    */
   private static void buildPumpkin(ModelBuilder pumpkin) {
      pumpkin.beginPart("body", null, 0.0F, 17.4F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.08F, 0.06F, 0.0F);
      float steps = 12.0F;
      // Half circle from (0, -4.4) through radius 5.2 to (0, 4.4), in 13 points. steps is a float,
      // so the array size is cast to int.
      float[] rim = new float[(int)(steps + 1.0F) * 2];

      for (int i = 0; i <= steps; i++) {
         double angle = Math.PI * i / steps;
         rim[i * 2] = 5.2F * (float)Math.sin(angle);
         rim[i * 2 + 1] = -4.4F * (float)Math.cos(angle);
      }

      pumpkin.addRevolvedRange(rim, 36, 0.0F, 1.0F, (t, p) -> {
         // |sin(9πt)| has nine humps as t goes from 0 to 1, so the radius swells by up to 6 % in
         // nine ribs. The shader's vertical term uses the same formula in u so the shading lines
         // up with the ribs.
         float swell = 1.0F + 0.06F * (float)Math.abs(Math.sin(t * Math.PI * 9.0));
         p[0] *= swell;
         p[2] *= swell;
      }, (u, v, ctx, rgba) -> {
         float vertical = (float)Math.abs(Math.sin(u * Math.PI * 9.0));
         ShaderMath.copyVec3(rgba, ctx.uvFrom);
         ShaderMath.scaleInPlace(rgba, 0.6F + 0.36F * vertical + 0.14F * ShaderMath.smoothstep(0.9F, 0.1F, v));
         if (Math.abs(u - 0.75F) < 0.2F) {
            float fx = (u - 0.75F) * TAU * 5.2F * (float)Math.sin(v * Math.PI);
            float fy = (v - 0.5F) * (float)Math.PI * 4.4F;
            // The eye triangle is reflected by |fx| into two eyes. eye and nose are signed
            // distances that are negative inside.
            float eye = ShaderMath.triangleSdf(Math.abs(fx), fy, 0.75F, -0.4F, 2.5F, -0.4F, 1.6F, -2.0F);
            float nose = ShaderMath.triangleSdf(fx, fy, -0.5F, 0.75F, 0.5F, 0.75F, 0.0F, -0.1F);
            // teeth is the distance of fx * 1.05 from the middle of its unit cell, from 0 to 0.5.
            float teeth = Math.abs(fx * 1.05F - (float)Math.floor(fx * 1.05F) - 0.5F);
            // The mouth is the intersection of |fx| < 2.8, fy beyond 1.3 + 0.55 * teeth (a notched
            // edge), and fy inside the curve 2.6 - 0.11 fx².
            float mouth = Math.max(Math.abs(fx) - 2.8F, Math.max(1.3F + 0.55F * teeth - fy, fy - (2.6F - 0.11F * fx * fx)));
            // min joins all the cut-outs. The surface darkens within 0.3 outside them, and inside
            // they are filled with the second colour, whitening by up to 55 % at 0.45 deep.
            float cut = Math.min(Math.min(eye, nose), mouth);
            ShaderMath.scaleInPlace(rgba, 1.0F - 0.45F * ShaderMath.smoothstep(0.3F, 0.0F, cut));
            float glow = 0.55F * ShaderMath.smoothstep(0.0F, -0.45F, cut);
            ShaderMath.lerpInto(rgba, ShaderMath.lerpVec(ctx.uvTo, WHITE, glow), ShaderMath.edgeFalloff(cut, 0.08F));
         }

         rgba[3] = 1.0F;
      });
      // Stem tube from y -4.2 to -6.0 with a slight lean, tapering 0.75 → 0.5 → 0.4.
      float[] stemProfile = new float[]{0.0F, -4.2F, 0.0F, 0.75F, 0.15F, -5.2F, 0.1F, 0.5F, 0.8F, -6.0F, 0.2F, 0.4F};
      pumpkin.addTube(stemProfile, 6, (u, v, ctx, rgba) -> {
         ShaderMath.copyVec3(rgba, ShaderMath.unpackColor(5143082));
         float bark = 0.7F + 0.3F * (float)Math.sin((u + 0.1F) * TAU) * 0.5F + 0.2F;
         ShaderMath.scaleInPlace(rgba, bark);
         rgba[3] = 1.0F;
      });
      pumpkin.beginPart("leaf", "body", 0.3F, -4.4F, 0.0F, 0.0F, 0.0F, 0.0F).addWave('z', 0.1F, 0.07F, 0.0F);
      float[] tongue = new float[]{0.0F, -1.2F, -0.9F, 3.0F, -0.4F, -0.9F, 3.0F, -0.4F, 0.9F, 0.0F, -1.2F, 0.9F};
      // Leaf panel. center is 0 on the midline and 1 at both side edges.
      pumpkin.addPanel(tongue, (u, v, ctx, rgba) -> {
         float center = Math.abs(v - 0.5F) * 2.0F;
         ShaderMath.copyVec3(rgba, ShaderMath.unpackColor(6138426));
         ShaderMath.scaleInPlace(rgba, 0.75F + 0.3F * (1.0F - center));
         // cut is sin(0.1π) ≈ 0.31 at u = 0, peaks at 1 near u = 0.44, and is 0 at u = 1. Alpha
         // keeps center below it, so the leaf narrows toward both ends.
         float cut = (float)Math.sin(Math.PI * Math.min(1.0F, u * 0.9F + 0.1F));
         rgba[3] = ShaderMath.edgeFalloff(center - cut, 0.08F);
      });
   }

   /**
    * Per-species settings: id, scale, two packed colours, translucent and glow flags, top (used in
    * buildModel's (24 - top) / 16 * scale), voice sound name and pitch, particle name, and the
    * method that adds the species' geometry to a ModelBuilder.
    */
   record Species(
      String id,
      float scale,
      int color,
      int color2,
      boolean translucent,
      boolean glow,
      float top,
      String voice,
      float pitch,
      String particle,
      Consumer<ModelBuilder> shape
   ) {
   }
}
