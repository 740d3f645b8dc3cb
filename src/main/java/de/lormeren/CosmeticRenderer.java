/*
 * Keeps client-side cosmetic state for the local player and for remote players keyed by UUID, and
 * draws their nameplates, badges, cape overrides and aura. Network-driven calls (setProfile,
 * setEmote, applyTrick) create or update remote entries, and setProfile and setEmote ignore the
 * local player's id so local state is only ever built from the configured outfit in getLocalData.
 * tick binds each entry to its live player entity and advances its animator. Render-state hooks
 * (overrideCapeSkin, updateRenderState, submitNameTag) adjust vanilla player rendering, while
 * renderCosmetics draws per-player effects in the level pass.
 */
package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

final class CosmeticRenderer {
	private CosmeticRenderer() {
	}

	/**
	 * Local player's state; null until the first getLocalData call and replaced whenever the
	 * profile id changes.
	 */
	private static PlayerCosmeticState selfData;
	/**
	 * Set by markActivity and by submitNameTag for the local player; isRecentlyActive compares the
	 * current time against it with a 300 ms window.
	 */
	private static long lastActivityMillis;
	/**
	 * Remote players only; entries are added by setProfile and setEmote and removed by setProfile
	 * with a null outfit, retainPlayers and clearAll.
	 */
	private static final Map<UUID, PlayerCosmeticState> playersByUuid = new HashMap<>();
	/** Show nameplate/badge text above the local player's head in third person. */
	static boolean nameTagsEnabled;

	/**
	 * Cosmetic state of the local profile, recreated whenever the profile changes.
	 */
	static PlayerCosmeticState getLocalData() {
		UUID uuid = Minecraft.getInstance().getUser().getProfileId();
		// A new profile id, such as after switching accounts, replaces the cached state and its
		// animator.
		if (selfData == null || !selfData.playerId.equals(uuid)) {
			selfData = new PlayerCosmeticState(uuid, CosmeticConfig.getInstance().outfit, true);
		}
		// Filter the configured outfit on every read.
		selfData.loadout = AllowList.filterLoadout(CosmeticConfig.getInstance().outfit);
		// The same instance is returned each time with its loadout swapped, so callers holding a
		// reference see the latest filtered outfit.
		return selfData;
	}

	/**
	 * The local entity id maps to getLocalData; any other id resolves the entity to a player and
	 * looks it up by UUID, giving null for non-players, untracked players or no level.
	 */
	static PlayerCosmeticState getDataByEntityId(int entityId) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null && mc.player.getId() == entityId) {
			return getLocalData();
		}
		// An empty map skips the entity lookup entirely, since no remote entry could match.
		if (playersByUuid.isEmpty() || mc.level == null)
			return null;
		return mc.level.getEntity(entityId) instanceof AbstractClientPlayer player
				? playersByUuid.get(player.getUUID())
				: null;
	}

	/** True when a cape we equipped is actually visible on this player. */
	private static boolean hasVisibleCape(PlayerCosmeticState data, AbstractClientPlayer player) {
		// No state or no equipped cape means the vanilla cape stays.
		if (data == null || CosmeticRegistry2.getEquipped(data.loadout, PetLoadout.ItemSlot.CAPE) == null) {
			return false;
		}
		// A null player counts as visible; a worn elytra suppresses the cosmetic cape so the
		// vanilla cape and elytra render normally.
		return player == null || !CosmeticRegistry2.hasElytra(player);
	}

	/**
	 * Strips the vanilla cape from the skin while a cosmetic cape is shown. The
	 * stripped copy is cached per source skin in {@link PlayerCosmeticState}.
	 */
	static PlayerSkin overrideCapeSkin(AbstractClientPlayer player, PlayerSkin skin) {
		Minecraft mc = Minecraft.getInstance();
		// Render thread only.
		if (skin == null || skin.cape() == null || !mc.isSameThread())
			return skin;
		// For an untracked remote player data is null, which hasVisibleCape turns into returning
		// the original skin.
		PlayerCosmeticState data = player == mc.player ? getLocalData() : playersByUuid.get(player.getUUID());
		if (!hasVisibleCape(data, player)) {
			return skin;
		}
		// Compared by identity: the stripped copy is rebuilt only when a different skin object
		// arrives, otherwise the cached copy is reused every frame.
		if (data.defaultSkin != skin) {
			data.defaultSkin = skin;
			// Copies every field of the source skin except the cape, which is passed as null.
			data.skin = new PlayerSkin(
					skin.body(), null, skin.elytra(), skin.model(), skin.secure());
		}
		return data.skin;
	}

	/** Hides the vanilla cape under a cosmetic one and fills in the local player's name tag. */
	static void updateRenderState(AvatarRenderState state) {
		PlayerCosmeticState data = getDataByEntityId(state.id);
		// Uses the entity bound during tick, so the elytra check applies to the same player this
		// state belongs to.
		if (data != null && hasVisibleCape(data, data.clientPlayer)) {
			state.showCape = false;
		}
		// Replicate vanilla's name-tag extraction for the local player.
		if (nameTagsEnabled && data != null && data.localPlayer
				&& data.clientPlayer != null && state.nameTag == null
				&& !Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
			AbstractClientPlayer p = data.clientPlayer;
			state.nameTag = p.getDisplayName();
			// Yaw is taken at partial tick 1.0, the current rotation; a null attachment here later
			// makes submitNameTag draw nothing.
			state.nameTagAttachment = p.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, p.getYRot(1.0F));
			state.scoreText = p.belowNameDisplay();
		}
	}

	static void markActivity() {
		lastActivityMillis = Util.getMillis();
	}

	/**
	 * True within 300 ms of the last mark; renderLocalNameTag uses it to skip its overlay while
	 * the render-state path is already drawing the local tag.
	 */
	static boolean isRecentlyActive() {
		return Util.getMillis() - lastActivityMillis < 300L;
	}

	static void setProfile(UUID playerId, PetLoadout outfit) {
		// The local player's profile is owned by getLocalData, so updates for its id are dropped.
		if (selfData != null && playerId.equals(selfData.playerId))
			return;
		// A null outfit removes the entry, discarding its animator and emote state too.
		if (outfit == null) {
			playersByUuid.remove(playerId);
			return;
		}
		PlayerCosmeticState data = playersByUuid.get(playerId);
		// Existing entries keep their animator and bound entity and only swap the loadout.
		if (data == null) {
			playersByUuid.put(playerId, new PlayerCosmeticState(playerId, outfit, false));
		} else {
			data.loadout = outfit;
		}
	}

	static void setEmote(UUID playerId, Emote emote) {
		// The local player's emote comes from its own wheel, so incoming emotes for its id are
		// ignored.
		if (selfData != null && playerId.equals(selfData.playerId))
			return;
		PlayerCosmeticState data = playersByUuid.get(playerId);
		if (data == null) {
			// An emote can arrive before any profile; the placeholder has a default loadout with
			// no pet type so no pet is shown.
			data = new PlayerCosmeticState(playerId, new PetLoadout(), false);
			data.loadout.petType = null;
			playersByUuid.put(playerId, data);
		}
		if (emote == null) {
			EmoteAnimator.stopEmote(data);
		} else if (EmoteAnimator.currentEmote(data) != emote) {
			EmoteAnimator.startEmote(data, emote);
		}
	}

	static void applyTrick(UUID playerId, PetEmote move) {
		// Only tracked remote players can receive tricks; a missing state, unknown pet or
		// unavailable move does nothing.
		PlayerCosmeticState data = playersByUuid.get(playerId);
		PetDefinition definition = data == null ? null : PetRegistry.getPet(data.loadout.petType);
		if (definition != null && move != null && CompanionController.getAvailableMoves(definition).contains(move)) {
			data.animator.startMove(definition, move);
		}
	}

	/** Drop data for players who left the tracking set — keeps the map bounded. */
	static void retainPlayers(Set<UUID> inRange) {
		// Any UUID not in the given set is removed; an empty set clears every entry.
		playersByUuid.keySet().retainAll(inRange);
	}

	static void clearAll() {
		playersByUuid.clear();
	}

	static void tick(Minecraft mc) {
		// The local state is ticked first; with no level its entity is unbound.
		tickPlayer(mc, getLocalData(), mc.level == null ? null : mc.player);
		for (PlayerCosmeticState data : playersByUuid.values()) {
			// Entities are looked up by UUID each tick, so an entry becomes unbound when its
			// player is no longer loaded.
			AbstractClientPlayer player = mc.level != null
					&& mc.level.getPlayerByUUID(data.playerId) instanceof AbstractClientPlayer remote
							? remote
							: null;
			tickPlayer(mc, data, player);
		}
	}

	private static void tickPlayer(Minecraft mc, PlayerCosmeticState data, AbstractClientPlayer player) {
		// When a different entity is bound, the stored previous position and body yaw are seeded
		// from it so they match its current values instead of the old entity's.
		if (player != data.clientPlayer) {
			data.clientPlayer = player;
			if (player != null) {
				data.lastX = player.getX();
				data.lastY = player.getY();
				data.lastZ = player.getZ();
				data.lastBodyYaw = player.yBodyRot;
			}
		}
		// The tick counter and animator advance even with no bound entity; per-player state
		// updates need one.
		data.tickCount++;
		data.animator.tick(mc);
		if (data.clientPlayer != null) {
			CosmeticRegistry2.updatePlayerState(mc, data);
		}
	}

	// <editor-fold： rendering>

	static float getAnimationPhase() {
		// Milliseconds wrapped every 1,200,000 ms and divided by 50 give a tick-like phase from 0
		// to 24000, which keeps the float small; for example 1,250,000 ms wraps to 50,000 and
		// yields 1000.0.
		return Util.getMillis() % 1200000L / 50.0F;
	}

	/**
	 * Draws the local player's nameplate/badge above their own head in third
	 * person via the level render context.
	 */
	private static void renderLocalNameTag(LevelRenderContext ctx, Minecraft mc, PlayerCosmeticState data,
			float partialTick) {
		AbstractClientPlayer player = data.clientPlayer;
		CosmeticEntry nameRecord = CosmeticRegistry2.getEquipped(data.loadout, PetLoadout.ItemSlot.NAME);
		CosmeticEntry tagRecord = CosmeticRegistry2.getEquipped(data.loadout, PetLoadout.ItemSlot.TAG);
		// Entries lacking a name or tag component are treated as not equipped, matching
		// hasCosmetics and submitNameTag.
		if (nameRecord != null && nameRecord.name() == null) {
			nameRecord = null;
		}
		if (tagRecord != null && tagRecord.tag() == null) {
			tagRecord = null;
		}
		// Skipped in first person, with the HUD hidden, when another entity is the camera, for
		// invisible or spectating players, or while submitNameTag drew the local tag in the last
		// 300 ms.
		if ((nameRecord == null && tagRecord == null) || mc.options.getCameraType().isFirstPerson()
				|| mc.gui.hud.isHidden() || mc.getCameraEntity() != player || player.isInvisible()
				|| player.isSpectator() || isRecentlyActive()) {
			return;
		}
		Vec3 attach = player.getAttachments().getNullable(
				EntityAttachment.NAME_TAG, 0, player.getYRot(partialTick));
		if (attach == null) {
			return;
		}
		// The level pose stack is camera-relative, so the interpolated player position has the
		// camera position subtracted.
		Vec3 cam = ctx.levelState().cameraRenderState.pos;
		PoseStack pose = ctx.poseStack();
		pose.pushPose();

		double px = Mth.lerp(partialTick, player.xo, player.getX());
		double py = Mth.lerp(partialTick, player.yo, player.getY());
		double pz = Mth.lerp(partialTick, player.zo, player.getZ());
		// Raised 0.5 above the name-tag attachment, the same offset submitNameTag uses, so both
		// paths place the tag alike.
		pose.translate(px - cam.x() + attach.x, py - cam.y() + attach.y + 0.5D, pz - cam.z() + attach.z);
		pose.mulPose(ctx.levelState().cameraRenderState.orientation);

		// The 0.025 scale maps font pixels to world units and the negative Y flips text upright,
		// so larger local y values sit lower.
		pose.scale(0.025F, -0.025F, 0.025F);
		// Light is sampled at head height using the current, not interpolated, position.
		int light = CompanionController.getLightCoords(
				mc.level, player, player.getX(), player.getY() + player.getBbHeight(), player.getZ(), 0.3F);
		// Crouching players get no see-through pass.
		renderNameAndTag(ctx.submitNodeCollector(), pose, mc, data, nameRecord, tagRecord,
				player.getDisplayName(), !player.isDiscrete(), light);

		pose.popPose();
	}

	/**
	 * Replaces the substring {@code name} inside {@code text} with a custom styled
	 * component, preserving everything around it. If the name is not present, the
	 * text is returned untouched.
	 */
	static Component replaceText(Component text, String name, Component replacement) {
		// The text is flattened into styled literal segments plus their concatenated string so the
		// name can be located by character index.
		List<Component> segments = new ArrayList<>();
		StringBuilder full = new StringBuilder();
		text.visit((style, value) -> {
			segments.add(Component.literal(value).withStyle(style));
			full.append(value);
			return Optional.empty();
		}, Style.EMPTY);

		// Only the first occurrence is replaced.
		int start = full.indexOf(name);
		if (start < 0 || name.isEmpty()) {
			return text;
		}
		int end = start + name.length();

		MutableComponent result = Component.empty();
		boolean inserted = false;
		int cursor = 0;
		// Segments before start are kept, the first segment crossing start gets the replacement,
		// and any tail after end is kept; for "[A] " plus "Steve" with name "Steve", start is 4
		// and end is 9, so "[A] " is kept whole, the replacement follows, and nothing of "Steve"
		// remains.
		for (Component segment : segments) {
			String value = segment.getString();
			int segStart = cursor;
			int segEnd = segStart + value.length();
			cursor = segEnd;
			if (segStart < start) {
				int keep = Math.min(value.length(), start - segStart);
				result.append(Component.literal(value.substring(0, keep)).withStyle(segment.getStyle()));
			}
			if (!inserted && segEnd > start) {
				result.append(replacement);
				inserted = true;
			}
			if (segEnd > end) {
				// A segment lying wholly after end gets a negative difference clamped to 0 and is
				// kept whole; segments wholly inside the name are dropped.
				int from = Math.max(0, end - segStart);
				result.append(Component.literal(value.substring(from)).withStyle(segment.getStyle()));
			}
		}
		return result;
	}

	/**
	 * Draws the name line (the styled name spliced into the vanilla name, scaled by
	 * its size) and, when a tag is equipped, the tag line with its own size and
	 * plate colours beneath it.
	 */
	private static void renderNameAndTag(SubmitNodeCollector collector, PoseStack pose, Minecraft mc,
			PlayerCosmeticState data, CosmeticEntry nameRecord, CosmeticEntry tagRecord, Component vanillaName,
			boolean covered, int light) {
		Font font = mc.font;
		// Background opacity with a 0.25 default becomes the alpha byte of the plate colour; 0.25
		// gives 63, so 0x3F000000.
		int plateColor = (int) (mc.options.getBackgroundOpacity(0.25F) * 255.0F) << 24;
		float gameTime = getAnimationPhase();
		// The plain name string is the substring searched for inside the vanilla display name.
		String playerName = data.clientPlayer.getName().getString();
		float scale = 1.0F;

		Component line = vanillaName;
		if (nameRecord != null) {
			PetLoadout.EquippedItem equipped = data.loadout.getItem(PetLoadout.ItemSlot.NAME);
			scale = equipped.size;
			Component styledName = nameRecord.name().toComponent(
					playerName,
					nameRecord.primaryColor(equipped),
					nameRecord.secondaryColor(equipped),
					gameTime,
					true);
			line = replaceText(vanillaName, playerName, styledName);
		}
		// The name line sits at y 9 with the equipped size as its scale and no outline.
		submitLine(collector, pose, font, line, 9.0F, scale, plateColor, 0, covered, light);

		if (tagRecord != null) {
			PetLoadout.EquippedItem equipped = data.loadout.getItem(PetLoadout.ItemSlot.TAG);
			int primary = tagRecord.primaryColor(equipped);
			int secondary = tagRecord.secondaryColor(equipped);
			Component tagText = CosmeticTags.tagComponent(
					tagRecord.tag(),
					tagRecord.labelText(equipped),
					primary,
					secondary,
					gameTime);
			// The tag offset is 8 - 10 * name scale, so scale 1 gives -2 and scale 2 gives -12,
			// keeping the tag clear of a larger name line.
			submitLine(collector, pose, font, tagText, 8.0F - 10.0F * scale, equipped.size,
					CosmeticTags.plateColor(tagRecord.tag(), primary, plateColor),
					CosmeticTags.outlineColor(tagRecord.tag(), secondary),
					covered, light);
		}
	}

	/** Whether {@code entityId} carries a configured nameplate or badge. */
	static boolean hasCosmetics(int entityId) {
		PlayerCosmeticState data = getDataByEntityId(entityId);
		if (data == null || data.clientPlayer == null)
			return false;
		CosmeticEntry name = CosmeticRegistry2.getEquipped(data.loadout, PetLoadout.ItemSlot.NAME);
		CosmeticEntry tag = CosmeticRegistry2.getEquipped(data.loadout, PetLoadout.ItemSlot.TAG);
		return (name != null && name.name() != null) || (tag != null && tag.tag() != null);
	}

	/**
	 * Submits the player's configured nameplate and badge in place of the vanilla
	 * name tag, with the score line below it. Returns whether anything was drawn.
	 */
	static boolean submitNameTag(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector,
			CameraRenderState camera) {
		if (state.nameTag == null || state.nameTagAttachment == null)
			return false;
		PlayerCosmeticState data = getDataByEntityId(state.id);
		if (data == null || data.clientPlayer == null)
			return false;
		// Marks activity for the local player so renderLocalNameTag suppresses its overlay for the
		// next 300 ms.
		if (data.localPlayer)
			lastActivityMillis = Util.getMillis();
		CosmeticEntry nameRecord = CosmeticRegistry2.getEquipped(data.loadout, PetLoadout.ItemSlot.NAME);
		CosmeticEntry tagRecord = CosmeticRegistry2.getEquipped(data.loadout, PetLoadout.ItemSlot.TAG);
		if (nameRecord != null && nameRecord.name() == null) {
			nameRecord = null;
		}
		if (tagRecord != null && tagRecord.tag() == null) {
			tagRecord = null;
		}
		if (nameRecord == null && tagRecord == null) {
			return false;
		}
		// Shift the text up while extra ears are shown.
		int yOffset = state.showExtraEars ? -10 : 0;
		pose.pushPose();
		// The score line is drawn by the vanilla collector at the original attachment, then the
		// pose moves up so the name and tag sit above it.
		if (state.scoreText != null) {
			collector.submitNameTag(pose, state.nameTagAttachment, yOffset, state.scoreText, !state.isDiscrete,
					state.lightCoords, camera);
			pose.translate(0.0F, 0.25875F, 0.0F);
		}
		// Unlike renderLocalNameTag, no entity or camera position is added here; only the
		// attachment and the 0.5 lift.
		pose.translate(state.nameTagAttachment.x, state.nameTagAttachment.y + 0.5D, state.nameTagAttachment.z);
		pose.mulPose(camera.orientation);
		pose.scale(0.025F, -0.025F, 0.025F);
		// Applied after scaling, so the -10 offset is in font pixels.
		pose.translate(0.0F, yOffset, 0.0F);
		renderNameAndTag(collector, pose, Minecraft.getInstance(), data, nameRecord, tagRecord,
				state.nameTag, !state.isDiscrete, state.lightCoords);
		pose.popPose();
		// Returns true once a name or tag is equipped, even if the lines end up empty.
		return true;
	}

	/** Draws one centred line at y={@code yOffset}; covered lines also show through walls. */
	private static void submitLine(SubmitNodeCollector collector, PoseStack pose, Font font, Component text,
			float yOffset, float scale, int plateColor, int outlineColor, boolean covered, int light) {
		pose.pushPose();
		pose.translate(0.0F, yOffset, 0.0F);
		pose.scale(scale, scale, scale);
		FormattedCharSequence sequence = text.getVisualOrderText();
		// Width is measured unscaled because the pose scale already applies to both text and
		// offset, keeping the line centred.
		float x = -font.width(text) / 2.0F;
		// Unobstructed lines get a translucent see-through pass with the plate, then an opaque
		// normal pass with emissive light and the outline; discreet lines get a single translucent
		// normal pass.
		if (covered) {
			collector.submitText(pose, x, -9.0F, sequence, false, Font.DisplayMode.SEE_THROUGH,
					light, 0x80FFFFFF, plateColor, 0);
			collector.submitText(pose, x, -9.0F, sequence, false, Font.DisplayMode.NORMAL,
					LightCoordsUtil.lightCoordsWithEmission(light, 2), 0xFFFFFFFF, 0, outlineColor);
		} else {
			collector.submitText(pose, x, -9.0F, sequence, false, Font.DisplayMode.NORMAL,
					light, 0x80FFFFFF, plateColor, 0);
		}
		pose.popPose();
	}

	/**
	 * Draws the per-player effects for tracked players and the local player, plus
	 * the local player's nameplate and first-person aura.
	 */
	static void renderCosmetics(LevelRenderContext ctx) {
		Minecraft mc = Minecraft.getInstance();
		float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

		// Only entries bound to a loaded entity draw animator effects and footsteps.
		for (PlayerCosmeticState data : playersByUuid.values()) {
			if (data.clientPlayer != null) {
				data.animator.render(ctx, mc, partialTick);
				FootstepRenderer.renderSteps(ctx, mc, data, partialTick);
			}
		}

		// The local player's effects need a bound entity.
		if (selfData == null || selfData.clientPlayer == null) {
			return;
		}

		selfData.animator.render(ctx, mc, partialTick);
		FootstepRenderer.renderSteps(ctx, mc, selfData, partialTick);

		// Third-person name-tag overlay.
		renderLocalNameTag(ctx, mc, selfData, partialTick);

		// Body-locked local aura only while using first-person.
		AbstractClientPlayer player = selfData.clientPlayer;
		CosmeticEntry auraRecord = CosmeticRegistry2.getEquipped(selfData.loadout, PetLoadout.ItemSlot.AURA);
		// The body-locked aura draws only for near presets, in first person, when the local player
		// is the camera entity and is visible and not spectating.
		if (auraRecord == null || auraRecord.model() == null
				|| !AuraShapes.isNearPreset(auraRecord.id())
				|| !mc.options.getCameraType().isFirstPerson()
				|| mc.getCameraEntity() != player
				|| player.isSpectator() || player.isInvisible()) {
			return;
		}

		PetLoadout.EquippedItem equipped = selfData.loadout.getItem(PetLoadout.ItemSlot.AURA);
		Vec3 cam = ctx.levelState().cameraRenderState.pos;
		double x = Mth.lerp(partialTick, player.xo, player.getX()) - cam.x();
		double y = Mth.lerp(partialTick, player.yo, player.getY()) - cam.y();
		double z = Mth.lerp(partialTick, player.zo, player.getZ()) - cam.z();

		PoseStack pose = ctx.poseStack();
		pose.pushPose();
		pose.translate(x, y, z);
		// Rotating by 180 minus the interpolated body yaw turns the model to face the body's
		// direction.
		float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
		pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
		float scale = 0.5F * auraRecord.definition().scale() * equipped.size;
		// Scale is 0.5 times the definition's scale times the equipped size, for example 0.5 * 2 *
		// 1.5 = 1.5; the negative X and Y mirror the model.
		pose.scale(-scale, -scale, scale);

		CreatureModel.AnimState animState = new CreatureModel.AnimState();
		// Animation time is the state's tick counter plus the partial tick, so it advances
		// smoothly between ticks.
		animState.time = selfData.tickCount + partialTick;
		ctx.submitNodeCollector().submitModel(
				auraRecord.model(),
				animState,
				pose,
				auraRecord.model().renderType(CosmeticTextures.colourCosmetic(
						auraRecord,
						selfData,
						auraRecord.primaryColor(equipped),
						auraRecord.secondaryColor(equipped))),
				15728880,
				OverlayTexture.NO_OVERLAY,
				-1,
				null,
				0,
				null);
		pose.popPose();
	}

	// </editor-fold>
}
