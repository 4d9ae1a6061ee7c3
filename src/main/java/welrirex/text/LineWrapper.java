package welrirex.text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Pixel-budget text wrapper that breaks on the last space. Approximates
 * Minecraft's font width table — close enough for chat purposes.
 */
public final class LineWrapper {

    /** Vanilla chat panel width in pixels. */
    public static final int DEFAULT_CHAT_WIDTH = 320;

    private LineWrapper() {}

    /**
     * Wraps {@code line} such that every produced {@link Component} fits within
     * {@code budgetPx} pixels (at least 16). Greedy break-on-last-space. Style runs are
     * preserved across wraps — the returned components carry the original
     * segment styling and never bleed.
     */
    public static List<Component> wrap(final Component line, final int budgetPx) {
        // Budgets below 16 px are raised to 16, so a zero or negative width still wraps.
        final int budget = Math.max(16, budgetPx);
        final List<StyledChar> chars = new ArrayList<>();
        flatten(line, Style.empty(), chars);
        // Nothing to measure (for example only non-text components), so the input is returned
        // unchanged as the single line.
        if (chars.isEmpty()) return List.of(line);

        final List<Component> out = new ArrayList<>();
        for (final List<StyledChar> lineChars : greedyWrap(chars, budget)) {
            out.add(rebuild(lineChars));
        }
        return out.isEmpty() ? List.of(line) : out;
    }

    /** Plain-text width calculation, treating every character as non-bold. */
    public static int plainWidth(final String text) {
        if (text == null || text.isEmpty()) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i), false);
        }
        return width;
    }

    // ---------------------------------------------------------------- internals

    /** One character paired with its inherited style. */
    private record StyledChar(char c, Style style) {}

    /**
     * Walks the tree depth-first in render order. A node's own style is merged over the style it
     * inherits. Non-text nodes add no characters, but their children are still visited.
     */
    private static void flatten(final Component comp, final Style inherited, final List<StyledChar> out) {
        final Style effective = inherited.merge(comp.style());
        if (comp instanceof TextComponent text) {
            final String content = text.content();
            for (int i = 0; i < content.length(); i++) {
                out.add(new StyledChar(content.charAt(i), effective));
            }
        }
        for (final Component child : comp.children()) {
            flatten(child, effective, out);
        }
    }

    private static List<List<StyledChar>> greedyWrap(final List<StyledChar> chars, final int budget) {
        final List<List<StyledChar>> lines = new ArrayList<>();
        List<StyledChar> line = new ArrayList<>();
        int lineWidth = 0;
        int lastSpace = -1;

        for (final StyledChar sc : chars) {
            // Only an explicit TRUE counts as bold; NOT_SET and FALSE are measured as normal.
            final boolean bold = sc.style.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE;
            final int w = advance(sc.c, bold);
            // The non-empty check means a character wider than the whole budget still goes onto a
            // line by itself, so every produced line holds at least one character.
            if (lineWidth + w > budget && !line.isEmpty()) {
                if (lastSpace >= 0) {
                    // The space at lastSpace is dropped: it ends up in neither the head nor the
                    // tail. If that space was the line's first character, the head is empty and
                    // renders as an empty component.
                    final List<StyledChar> head = new ArrayList<>(line.subList(0, lastSpace));
                    final List<StyledChar> tail = new ArrayList<>(line.subList(lastSpace + 1, line.size()));
                    lines.add(head);
                    line = tail;
                    // The carried-over word is re-measured, because its width is only part of
                    // lineWidth.
                    lineWidth = width(tail);
                    lastSpace = -1;
                } else {
                    // No space on this line, so the word is split at the character that overflows.
                    lines.add(line);
                    line = new ArrayList<>();
                    lineWidth = 0;
                }
            }
            // Records the index before adding, so lastSpace is this space's position in line.
            if (sc.c == ' ') lastSpace = line.size();
            line.add(sc);
            lineWidth += w;
        }
        lines.add(line);
        return lines;
    }

    /**
     * Consecutive characters with equal styles form one child. The parent builder stays unstyled,
     * so no style leaks from one run into the next.
     */
    private static Component rebuild(final List<StyledChar> chars) {
        if (chars.isEmpty()) return Component.empty();
        final TextComponent.Builder builder = Component.text();
        final StringBuilder run = new StringBuilder();
        Style current = chars.get(0).style;
        for (final StyledChar sc : chars) {
            if (!sc.style.equals(current)) {
                builder.append(Component.text(run.toString(), current));
                run.setLength(0);
                current = sc.style;
            }
            run.append(sc.c);
        }
        builder.append(Component.text(run.toString(), current));
        return builder.build();
    }

    private static int width(final List<StyledChar> chars) {
        int total = 0;
        for (final StyledChar sc : chars) {
            final boolean bold = sc.style.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE;
            total += advance(sc.c, bold);
        }
        return total;
    }

    /**
     * Pixels advanced by one character: glyph width plus one spacing pixel,
     * plus one more pixel when bold.
     */
    static int advance(final char c, final boolean bold) {
        // For example, 'i' takes 1 + 1 = 2 px, and a bold 'a' takes 5 + 1 + 1 = 7 px.
        return printedLength(c) + 1 + (bold ? 1 : 0);
    }

    /**
     * Approximate Minecraft font pixel widths. {@code printedLength} is the rendered
     * pixel width without spacing or bold padding.
     */
    private static int printedLength(final char c) {
        return switch (c) {
            case ' ' -> 3;
            case 'i', '.', ',', ':', ';', '|', '\'', '!' -> 1;
            case 'l', '`' -> 2;
            case '"', '(', ')', '[', ']', '{', '}', '<', '>', 'I', 'f', 'k', 't' -> 4;
            case '@', '~' -> 6;
            case '\u2580', '\u2584', '\u2588', '\u2589', '\u258a', '\u258b', '\u258c',
                    '\u258d', '\u258e', '\u258f', '\u25a0', '\u25a1' -> 8;
            default -> 5;
        };
    }
}
