package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for the host game's Component, written from the mod's calls; not the real class.
 * Text is a literal or a translation key (resolved through {@link net.minecraft.locale.Language}),
 * with a style and appended siblings.
 */
public interface Component {
    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, key, fallback, new Object[0]);
    }

    Style getStyle();

    /** Walks the text in order, one piece per component with its style merged over {@code style}. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    MutableComponent copy();

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> {
            out.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return out.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(this);
    }

    /** Receives each styled piece of text; a present result stops the walk. */
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
