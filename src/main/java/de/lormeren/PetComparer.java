/*
 * Checks whether two registered pets would render the same and logs a one-line verdict.
 * `comparePets` compares the settings fields and asks `textureDifference` for a pixel count. It
 * also poses both models through the same list of poses, derived from the first pet's tricks. For
 * each pose it compares sorted vertex lists and keeps the largest UV and position difference. The
 * result is only logged; nothing is returned.
 */
package de.lormeren;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/** Compares two pets. */
final class PetComparer {
  private PetComparer() {}

  /**
   * Compares the settings, the textures pixel by pixel and the posed geometry
   * of two pets and logs the result.
   */
  static void comparePets(String firstId, String secondId) {
    PetDefinition first = PetRegistry.getPet(firstId);
    PetDefinition second = PetRegistry.getPet(secondId);
    // An unknown id on either side logs a warning and skips all further comparison.
    if (first == null || second == null) {
      CosmeticClientMod.LOGGER.warn("Compare {} vs {}: pet missing", firstId, secondId);
      return;
    }
    // Height is compared within a tolerance of 1e-4; every other field must match exactly.
    boolean settings = first.scale() == second.scale()
        && first.translucent() == second.translucent()
        && first.flying() == second.flying()
        && first.glow() == second.glow()
        && first.tricks().equals(second.tricks())
        && first.effects().equals(second.effects())
        && Objects.equals(first.ambient(), second.ambient())
        && Math.abs(first.height() - second.height()) < 1.0E-4F
        && first.textureWidth() == second.textureWidth()
        && first.textureHeight() == second.textureHeight();
    // Poses come from the first pet alone, so both models are driven with the first pet's tricks.
    List<CreatureModel.AnimState> poses = newPoses(first);
    float maxPosition = 0.0F;
    float maxUv = 0.0F;
    int vertices = 0;
    String mismatch = null;
    for (CreatureModel.AnimState pose : poses) {
      // `collectVertices` runs `setupAnim` on the shared model from `PetRegistry`, so each call
      // leaves that model in the given pose.
      List<float[]> a = collectVertices(PetRegistry.getModel(first), pose);
      List<float[]> b = collectVertices(PetRegistry.getModel(second), pose);
      // On a count mismatch the loop stops; the maxima and the vertex count then reflect only the
      // poses compared before it.
      if (a.size() != b.size()) {
        mismatch = a.size() + " vs " + b.size() + " vertices";
        break;
      }
      vertices = a.size();
      for (int index = 0; index < a.size(); index++) {
        float[] va = a.get(index);
        float[] vb = b.get(index);
        maxUv = Math.max(maxUv, Math.max(Math.abs(va[0] - vb[0]), Math.abs(va[1] - vb[1])));
        for (int indexA = 2; indexA < 5; indexA++) {
          // Elements 2 to 4 are positions, scaled by 16 so the log reads in pixels; a difference
          // of 0.0625 is reported as 1.0 px.
          maxPosition = Math.max(maxPosition, Math.abs(va[indexA] - vb[indexA]) * 16.0F);
        }
      }
    }
    CosmeticClientMod.LOGGER.info("Compare {} vs {}: settings {}, texture {}, {} poses x {} vertices, "
        + "max position difference {} px, max UV difference {}{}",
        firstId, secondId, settings ? "same" : "DIFFERENT",
        textureDifference(first, second), poses.size(), vertices,
        maxPosition, maxUv, mismatch == null ? "" : " - MISMATCH " + mismatch);
  }

  /** Poses for the comparison: several times, one walking pose and three steps of every trick. */
  private static List<CreatureModel.AnimState> newPoses(PetDefinition pet) {
    List<CreatureModel.AnimState> poses = new ArrayList<>();
    // Five idle poses at fixed times, with no action and zero progress.
    for (float time : new float[] {0.0F, 13.7F, 55.2F, 123.4F, 1000.5F}) {
      poses.add(newPose(time, null, 0.0F));
    }
    CreatureModel.AnimState walking = newPose(20.0F, null, 0.0F);
    walking.walkAmount = 0.8F;
    walking.walkPhase = 2.2F;
    poses.add(walking);
    for (PetEmote trick : pet.tricks()) {
      for (float progress : new float[] {0.25F, 0.5F, 0.75F}) {
        // Times are offset by progress; for example, 0.25 gives time 41.75 and 0.75 gives 45.25.
        poses.add(newPose(40.0F + progress * 7.0F, trick, progress));
      }
    }
    return poses;
  }

  private static CreatureModel.AnimState newPose(float time, PetEmote action, float progress) {
    CreatureModel.AnimState state = new CreatureModel.AnimState();
    state.time = time;
    state.action = action;
    state.actionProgress = progress;
    return state;
  }

  /** All vertices as UV plus transformed position, sorted so both sides line up. */
  private static List<float[]> collectVertices(CreatureModel model, CreatureModel.AnimState state) {
    List<float[]> vertices = new ArrayList<>();
    model.setupAnim(state);
    // A fresh `PoseStack` per call means each vertex is transformed only by the part hierarchy,
    // with no outer transform.
    model.root().visit(new PoseStack(), (pose, partPath, index, cube) -> {
      for (ModelPart.Polygon polygon : cube.polygons) {
        for (ModelPart.Vertex vertex : polygon.vertices()) {
          Vector3f position = pose.pose()
              .transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), new Vector3f());
          vertices.add(new float[] {vertex.u(), vertex.v(),
              position.x(), position.y(), position.z()});
        }
      }
    });
    // Sorting makes the comparison independent of part and polygon order. Keys are rounded, UV to
    // 1/4096 and position to 1/1600, so for example u = 0.5 becomes 2048; vertices with equal keys
    // keep their visit order.
    vertices.sort(Comparator
        .comparingLong((float[] vertex) -> Math.round(vertex[0] * 4096.0))
        .thenComparingLong(vertex -> Math.round(vertex[1] * 4096.0))
        .thenComparingLong(vertex -> Math.round(vertex[2] * 1600.0))
        .thenComparingLong(vertex -> Math.round(vertex[3] * 1600.0))
        .thenComparingLong(vertex -> Math.round(vertex[4] * 1600.0)));
    return vertices;
  }

  private static String textureDifference(PetDefinition a, PetDefinition b) {
    // Try-with-resources closes both images, including the first one when loading the second
    // throws.
    try (NativeImage textureA = loadTexture(a); NativeImage textureB = loadTexture(b)) {
      if (textureA.getWidth() != textureB.getWidth() || textureA.getHeight() != textureB.getHeight()) {
        return "DIFFERENT SIZE";
      }
      int changed = 0;
      for (int y = 0; y < textureA.getHeight(); y++) {
        for (int x = 0; x < textureA.getWidth(); x++) {
          // Pixels are compared as raw packed ints, so any channel difference counts as one
          // changed pixel.
          if (textureA.getPixel(x, y) != textureB.getPixel(x, y)) {
            changed++;
          }
        }
      }
      return changed == 0 ? "same" : changed + " PIXELS DIFFERENT";
    } catch (IOException | RuntimeException exception) {
      // A load failure is reported as text in the log line instead of aborting the comparison.
      return "unreadable (" + exception + ")";
    }
  }

  private static NativeImage loadTexture(PetDefinition pet) throws IOException {
    // An embedded PNG takes precedence over the bundled resource file.
    if (pet.texturePng() != null) {
      return NativeImage.read(pet.texturePng());
    }
    try (InputStream stream = PetComparer.class
        .getResourceAsStream("/assets/lormeren/textures/entity/pet/" + pet.id() + ".png")) {
      if (stream == null) {
        throw new IOException("no texture file");
      }
      return NativeImage.read(stream);
    }
  }
}
