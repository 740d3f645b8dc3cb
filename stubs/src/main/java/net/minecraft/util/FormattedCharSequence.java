package net.minecraft.util;

import net.minecraft.network.chat.Component;

/** Stand-in for the host game's FormattedCharSequence, written from the mod's calls; not the real class. */
public record FormattedCharSequence(Component text) {
}
