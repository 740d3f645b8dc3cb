package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.joml.Matrix3x2fStack;

/**
 * Stand-in for the host game's GuiGraphicsExtractor, written from the mod's calls; not the real class.
 * Records each call in {@link #calls} and paints fills and text (6 pixels a character, 9 high) through
 * the current pose into an ARGB frame image of the GUI's size. The newest frame is
 * {@link #currentFrame()}, which {@link net.minecraft.client.Screenshot} writes.
 */
public class GuiGraphicsExtractor {
    private static volatile BufferedImage currentFrame;

    public final GuiRenderState guiRenderState = new GuiRenderState();
    public final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    /** One line per call, e.g. {@code fill 0 0 10 10 ff20242c}. */
    public final List<String> calls = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final BufferedImage frame;
    private final Graphics2D canvas;

    /** Starts a new, fully transparent frame of {@code width} by {@code height} GUI pixels. */
    public GuiGraphicsExtractor(int width, int height) {
        frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        canvas = frame.createGraphics();
        canvas.setComposite(AlphaComposite.SrcOver);
        canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        canvas.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
        currentFrame = frame;
    }

    /** The image of the newest frame, or null before the first. */
    public static BufferedImage currentFrame() {
        return currentFrame;
    }

    public int guiWidth() {
        return frame.getWidth();
    }

    public int guiHeight() {
        return frame.getHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        calls.add("fill " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + Integer.toHexString(argb));
        paint(argb);
        canvas.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        calls.add("text " + x + " " + y + " " + Integer.toHexString(argb) + " " + text);
        drawString(text, x, y, argb, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    /** Each styled piece keeps its own colour; the alpha comes from {@code argb}. */
    public void centeredText(Font font, Component text, int x, int y, int argb) {
        int left = x - font.width(text) / 2;
        calls.add("text " + left + " " + y + " " + Integer.toHexString(argb) + " " + text.getString());
        int[] cursor = {left};
        text.visit((Style style, String piece) -> {
            int color = style.color() == null ? argb : (argb & 0xFF000000) | style.color();
            drawString(piece, cursor[0], y, color, true);
            cursor[0] += font.width(piece);
            return Optional.empty();
        }, Style.EMPTY);
    }

    /** The shadow is the colour at a quarter brightness, one pixel right and down. */
    private void drawString(String text, int x, int y, int argb, boolean shadow) {
        if (shadow) drawString(text, x + 1, y + 1, (argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2, false);
        paint(argb);
        int column = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            canvas.drawString(Character.toString(text.codePointAt(i)), x + column++ * 6, y + 8);
        }
    }

    private void paint(int argb) {
        canvas.setColor(new Color(argb, true));
        canvas.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
    }
}
