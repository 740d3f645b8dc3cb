/*
 * Shows an eight-slot radial emote wheel whose slots are read from CosmeticConfig's wheel ids.
 * Each render computes the hovered slot from the mouse direction, eases per-slot hover progress,
 * and draws every slot with an animated player preview, a lock overlay for disallowed emotes, and
 * a centre label. A left click, or releasing the emotes key in hold mode, calls selectHovered.
 * selectHovered closes the screen and then starts the hovered emote, or stops the current one when
 * the pointer is in the centre dead zone.
 */
package de.lormeren;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** The 8-slot emote wheel. */
public class WheelScreen extends Screen {
	private static final int SLOT_WIDTH = 54;
	private static final int SLOT_HEIGHT = 64;
	/**
	 * Slot 0 is at the top, and the slots run clockwise in screen coordinates, where y points
	 * down. Only the direction of each offset matters for hover; the layout spans 300 by 172
	 * units.
	 */
	private static final int[][] SLOT_OFFSETS = {
			{0, -86}, {96, -52}, {150, 0}, {96, 52}, {0, 86}, {-96, 52}, {-150, 0}, {-96, -52}
	};
	/**
	 * Within this many pixels of the centre no slot is hovered, which selectHovered treats as
	 * "stop the emote".
	 */
	private static final int HOVER_RADIUS = 20;

	private final boolean holdMode;
	private final long openedAt = Util.getMillis();
	private long lastFrameTime = openedAt;
	private int hoveredSlot = -1;
	/**
	 * Per-slot value easing toward 1 while hovered and toward 0 otherwise; it drives scale, colour
	 * and the preview angle.
	 */
	private final float[] hoverProgress = new float[8];

	public WheelScreen(boolean holdMode) {
		super(Component.translatable("lormeren.wheel.screen"));
		this.holdMode = holdMode;
	}

	@Override
	protected void init() {
		// Shared static state in UiPainter, kept at least 1.
		UiPainter.guiScale = Math.max(1, this.minecraft.getWindow().getGuiScale());
	}

	private Emote itemAt(int slot) {
		// Index -1 (no hover) returns null; an id that Emote.fromId cannot resolve also yields
		// null and shows as an empty slot.
		return slot < 0 ? null : Emote.fromId(CosmeticConfig.getInstance().wheel[slot]);
	}

	/**
	 * The player state is read before onClose. A null emote on a real slot index only closes the
	 * screen, and an emote that is already playing is not restarted.
	 */
	private void selectHovered() {
		Emote emote = itemAt(hoveredSlot);
		final PlayerCosmeticState data = CosmeticRenderer.getLocalData();
		this.onClose();
		if (emote != null) {
			if (AllowList.isCosmeticAllowed(emote) && EmoteAnimator.currentEmote(data) != emote) EmoteAnimator.startEmote(data, emote);
		} else if (hoveredSlot < 0) {
			EmoteAnimator.stopEmote(data);
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, this.width, this.height, 0x66070910);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		long now = Util.getMillis();
		// The frame time is capped at 0.1 s, so a stall cannot jump hover progress. The opening
		// finishes after 140 ms with a quadratic ease-out; at 70 ms progress is 0.5 and eased is
		// 0.75.
		float frameSeconds = Math.min(0.1F, (now - lastFrameTime) / 1000.0F);
		lastFrameTime = now;
		float animationTick = (now - openedAt) / 50.0F;
		float openProgress = Math.min(1.0F, (now - openedAt) / 140.0F);
		float eased = 1.0F - (1.0F - openProgress) * (1.0F - openProgress);

		int centerX = this.width / 2;
		int centerY = this.height / 2;
		// Fits the 300 by 172 layout plus one slot's size. For example, a 480 by 300 screen gives
		// min(1.407, 1.349) = 1.349. The result is clamped to 0.6..1.35, then grown from 70% to
		// 100% while opening.
		float baseScale = Math.min((this.height - SLOT_HEIGHT - 4) / 172.0F,
				(this.width - SLOT_WIDTH - 4) / 300.0F);
		float scale = Mth.clamp(baseScale, 0.6F, 1.35F) * (0.7F + 0.3F * eased);

		float fromCenterX = mouseX - centerX;
		float fromCenterY = mouseY - centerY;
		hoveredSlot = -1;
		// Outside the center dead zone, hover the slot whose direction is closest to the mouse.
		if (fromCenterX * fromCenterX + fromCenterY * fromCenterY >= HOVER_RADIUS * HOVER_RADIUS) {
			// Angular differences are wrapped to at most 180 degrees, so PI radians is the largest
			// possible distance; the slot with the smallest difference wins.
			double bestDistance = Math.PI;
			for (int slot = 0; slot < 8; slot++) {
				double degreeDifference = Mth.wrapDegrees(Math.toDegrees(
						Math.atan2(fromCenterY, fromCenterX) - Math.atan2(SLOT_OFFSETS[slot][1], SLOT_OFFSETS[slot][0])));
				double distance = Math.abs(degreeDifference) * Math.PI / 180.0;
				if (distance < bestDistance) {
					bestDistance = distance;
					hoveredSlot = slot;
				}
			}
		}

		Emote current = EmoteAnimator.currentEmote(CosmeticRenderer.getLocalData());
		for (int slot = 0; slot < 8; slot++) {
			// Exponential approach at rate 16 per second. At 60 fps each frame closes about 27% of
			// the remaining gap.
			hoverProgress[slot] += ((slot == hoveredSlot ? 1.0F : 0.0F) - hoverProgress[slot]) * Math.min(1.0F, frameSeconds * 16.0F);
			Emote emote = itemAt(slot);
			float hover = hoverProgress[slot];
			float slotScale = scale * (1.0F + 0.04F * hover);
			int x = centerX + Math.round(SLOT_OFFSETS[slot][0] * slotScale) - SLOT_WIDTH / 2;
			int y = centerY + Math.round(SLOT_OFFSETS[slot][1] * slotScale) - SLOT_HEIGHT / 2;
			// The emote currently playing gets an outline blended at least 70% toward its rarity
			// colour, even when not hovered.
			boolean active = emote != null && emote == current;
			int rarityColor = emote == null ? 0xFF56607C
					: emote.rarity == CosmeticRarity.COMMON ? 0xFF8FB4FF : emote.rarity.argbColor;

			int alpha = Math.round(eased * 255.0F);
			if (hover > 0.02F) {
				UiPainter.drawShadow(graphics, x, y, x + SLOT_WIDTH, y + SLOT_HEIGHT, 6, 4,
						ARGB.color(Math.round(eased * hover * 120.0F), rarityColor));
			}
			UiPainter.fillAndOutline(graphics, x, y, x + SLOT_WIDTH, y + SLOT_HEIGHT, 6,
					ARGB.color(Math.round(eased * 235.0F), ARGB.srgbLerp(hover, 0xFF1A1D27, 0xFF252A38)),
					ARGB.color(alpha, ARGB.srgbLerp(Math.max(hover, active ? 0.7F : 0.0F), 0xFF2B3040, rarityColor)));

			if (emote == null) {
				UiPainter.drawPixelGlyphCentered(graphics, UiPainter.glyphEight, x + SLOT_WIDTH / 2, y + SLOT_HEIGHT / 2 - 4, 0xFF6D7588);
				continue;
			}

			// The entity preview is drawn only once the opening animation is past 60% and a player
			// exists.
			if (this.minecraft.player != null && eased > 0.6F) {
				float previewScale = 18.039215F * (1.0F + 0.06F * hover);
				// For timed emotes, the preview phase wraps every durationTicks + 16 ticks.
				float phase = emote.isEndless() ? animationTick : animationTick % (emote.durationTicks + 16.0F);
				EntityPreview.drawEntityState(graphics, x + 1, y + 1, x + SLOT_WIDTH - 1, y + SLOT_HEIGHT - 13, previewScale,
						1.1F, 22.0F - hover * 30.0F, 0.0F, 5.0F, this.minecraft.player, false,
						new EmoteAnimator.EmoteState(emote, phase));
			}
			boolean locked = !AllowList.isCosmeticAllowed(emote);
			if (locked) {
				UiPainter.fillRoundRect(graphics, x + 1, y + 1, x + SLOT_WIDTH - 1, y + SLOT_HEIGHT - 13, 5,
						ARGB.color(Math.round(eased * 150.0F), 0x10131A));
				UiPainter.drawPixelGlyphCentered(graphics, UiPainter.glyphFive, x + SLOT_WIDTH / 2, y + SLOT_HEIGHT / 2 - 7,
						ARGB.color(alpha, 0xFFA4ACBD));
			}
			String name = UiPainter.ellipsize(this.font, emote.getDisplayName().getString(), SLOT_WIDTH - 4);
			graphics.centeredText(this.font, name, x + SLOT_WIDTH / 2, y + SLOT_HEIGHT - 11,
					ARGB.color(alpha, locked ? 0xFF6D7588 : ARGB.srgbLerp(hover, 0xFFA4ACBD, 0xFFFFFFFF)));
		}

		Emote hovered = itemAt(hoveredSlot);
		// Priority order: the hovered emote's name, or the locked label when it is not allowed. In
		// the dead zone while an emote plays, the stop hint is shown. Otherwise, including when an
		// empty slot is hovered, the release or click hint matching the mode is shown.
		Component center = hovered != null
				? (AllowList.isCosmeticAllowed(hovered) ? hovered.getDisplayName() : Component.translatable("lormeren.wheel.locked"))
				: hoveredSlot < 0 && current != null ? Component.translatable("lormeren.wheel.stop")
				: Component.translatable(holdMode ? "lormeren.wheel.release" : "lormeren.wheel.click");
		graphics.centeredText(this.font, center, centerX, centerY - 4, hovered != null ? 0xFFFFFFFF : 0xFFA4ACBD);
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		// In hold mode, letting go of the emotes key selects whatever is hovered.
		if (holdMode && CosmeticClientMod.getEmotesKey() != null && CosmeticClientMod.getEmotesKey().matches(event)) {
			selectHovered();
			return true;
		}
		return super.keyReleased(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The emotes key is always consumed here. It closes the wheel in click mode, while in hold
		// mode selection waits for the release.
		if (CosmeticClientMod.getEmotesKey() != null && CosmeticClientMod.getEmotesKey().matches(event)) {
			if (!holdMode) this.onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Any button other than the left one closes without selecting; every click is consumed.
		if (event.button() == 0) selectHovered();
		else this.onClose();
		return true;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
