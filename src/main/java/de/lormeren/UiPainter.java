package de.lormeren;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;

/** Small drawing helpers for the mod's screens: rounded panels, soft shadows and pixel glyphs. */
final class UiPainter {
	private UiPainter() {
	}

	/** Screen pixels per GUI pixel; a screen sets it in init. Rounded corners are drawn in screen pixels. */
	static int guiScale = 1;

	/** A plus, 8 by 8: the mark of an empty slot. */
	static final String[] glyphEight = {
			"...##...",
			"...##...",
			"...##...",
			"########",
			"########",
			"...##...",
			"...##...",
			"...##...",
	};

	/** A padlock, 5 wide: the mark of a locked item. */
	static final String[] glyphFive = {
			".###.",
			"#...#",
			"#...#",
			"#####",
			"##.##",
			"##.##",
			"#####",
	};

	static void fillRoundRect(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int radius, int color) {
		drawRounded(graphics, x1, y1, x2, y2, radius, color, color);
	}

	/** A rounded panel of {@code fill} inside a one-pixel rim of {@code outline}. */
	static void fillAndOutline(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int radius, int fill,
			int outline) {
		drawRounded(graphics, x1, y1, x2, y2, radius, fill, outline);
	}

	/** A soft glow of {@code size} pixels around the rectangle, fading outward from {@code color}'s alpha. */
	static void drawShadow(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int radius, int size,
			int color) {
		for (int i = 1; i <= size; i++) {
			int ring = ARGB.color(ARGB.alpha(color) * (size + 1 - i) / (size + 1), color);
			drawRounded(graphics, x1 - i, y1 - i, x2 + i, y2 + i, radius + i, 0, ring);
		}
	}

	/**
	 * Rows of {@code #} (drawn) and {@code .} (left out), one GUI pixel a cell, centred on
	 * {@code (centerX, centerY)}.
	 */
	static void drawPixelGlyphCentered(GuiGraphicsExtractor graphics, String[] rows, int centerX, int centerY, int color) {
		int left = centerX - rows[0].length() / 2;
		int top = centerY - rows.length / 2;
		for (int row = 0; row < rows.length; row++) {
			String cells = rows[row];
			// Each run of # is one fill.
			for (int start = cells.indexOf('#'); start >= 0; start = cells.indexOf('#', start)) {
				int end = cells.indexOf('.', start);
				if (end < 0) end = cells.length();
				graphics.fill(left + start, top + row, left + end, top + row + 1, color);
				start = end;
			}
		}
	}

	/** The text cut to fit {@code maxWidth}, ending in an ellipsis when cut. */
	static String ellipsize(Font font, String text, int maxWidth) {
		if (font.width(text) <= maxWidth) return text;
		String cut = text;
		while (!cut.isEmpty() && font.width(cut + "…") > maxWidth) {
			cut = cut.substring(0, cut.length() - 1);
		}
		return cut + "…";
	}

	/**
	 * A rounded rectangle in screen pixels: a rim one GUI pixel wide of {@code outline} around
	 * {@code fill}. Fully transparent colours are skipped.
	 */
	private static void drawRounded(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int radius, int fill,
			int outline) {
		int scale = guiScale;
		int left = x1 * scale, top = y1 * scale, right = x2 * scale, bottom = y2 * scale;
		// At least one GUI pixel, so the rim rows are part of the corners.
		int r = Math.max(scale, Math.min(radius * scale, Math.min(right - left, bottom - top) / 2));
		graphics.pose().pushMatrix();
		graphics.pose().scale(1.0F / scale, 1.0F / scale);
		// The corner rows one by one, from the top and bottom edges inward; the rows between share
		// one inset and are filled at once.
		for (int row = 0; row < r; row++) {
			// The inner edge is the same curve, one GUI pixel in.
			int innerInset = scale + inset(row - scale, r - scale);
			drawRow(graphics, left, right, top + row, top + row + 1, inset(row, r), innerInset, row < scale, fill, outline);
			drawRow(graphics, left, right, bottom - row - 1, bottom - row, inset(row, r), innerInset, row < scale, fill,
					outline);
		}
		drawRow(graphics, left, right, top + r, bottom - r, 0, scale, false, fill, outline);
		graphics.pose().popMatrix();
	}

	/** How far row {@code row} of a corner of radius {@code r} sits in from the side. */
	private static int inset(int row, int r) {
		float dy = r - row - 0.5F;
		return r - Math.round((float) Math.sqrt(Math.max(0.0F, r * r - dy * dy)));
	}

	private static void drawRow(GuiGraphicsExtractor graphics, int left, int right, int top, int bottom, int outerInset,
			int innerInset, boolean rim, int fill, int outline) {
		if (top >= bottom) return;
		// The rim is at least one GUI pixel wide, also where the curve is steep.
		int inner = Math.max(innerInset, outerInset + guiScale);
		if (rim || left + inner >= right - inner) {
			if (ARGB.alpha(outline) != 0) graphics.fill(left + outerInset, top, right - outerInset, bottom, outline);
			return;
		}
		if (ARGB.alpha(outline) != 0) {
			graphics.fill(left + outerInset, top, left + inner, bottom, outline);
			graphics.fill(right - inner, top, right - outerInset, bottom, outline);
		}
		if (ARGB.alpha(fill) != 0) graphics.fill(left + inner, top, right - inner, bottom, fill);
	}
}
