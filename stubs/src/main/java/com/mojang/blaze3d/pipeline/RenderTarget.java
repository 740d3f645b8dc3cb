package com.mojang.blaze3d.pipeline;

/**
 * Stand-in for the host game's RenderTarget (the main frame buffer); not the real class. The stand-in
 * frame image itself is kept by the GUI graphics; this only names the target a screenshot reads.
 */
public class RenderTarget {
}
