package welrirex.update;

/**
 * Dependency-free semver-ish comparator. Handles strings such as
 * {@code 1.0.0}, {@code 1.2.3}, {@code 2.0.0-rc1}. Unparseable numeric parts
 * count as zero, so a malformed string still produces a deterministic,
 * never-throwing result.
 */
public final class VersionCompare {

    private VersionCompare() {}

    /** @return negative if {@code a} is older, zero if equal, positive if newer. */
    public static int compare(final String a, final String b) {
        final Parsed pa = parse(a);
        final Parsed pb = parse(b);
        // A missing trailing part counts as 0, so "1.2" equals "1.2.0".
        final int len = Math.max(pa.parts.length, pb.parts.length);
        for (int i = 0; i < len; i++) {
            final int va = i < pa.parts.length ? pa.parts[i] : 0;
            final int vb = i < pb.parts.length ? pb.parts[i] : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        // Same numeric parts — pre-releases sort BEFORE their final release.
        if (pa.prerelease == pb.prerelease) return 0;
        // For example, "2.0.0-rc1" sorts before "2.0.0".
        return pa.prerelease ? -1 : 1;
    }

    /** Convenience helper for "is {@code candidate} strictly newer than {@code current}". */
    public static boolean isNewer(final String candidate, final String current) {
        return compare(candidate, current) > 0;
    }

    private static Parsed parse(final String raw) {
        if (raw == null) return new Parsed(new int[0], false);
        String s = raw.trim();
        // Only one leading v or V is removed.
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        // Only a dash before any '+' marks a pre-release, so "1.0.0+build-5" counts as a final
        // release.
        final boolean prerelease = s.split("\\+", 2)[0].indexOf('-') >= 0;
        // Cut metadata (`+sha.abc`, `-rc1`, anything after a space) off the numeric core before splitting.
        final String core = stripSuffix(s);
        // An empty core gives no parts, which compares equal to "0".
        final String[] tokens = core.isEmpty() ? new String[0] : core.split("\\.");
        final int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = parseIntSafe(tokens[i]);
        }
        return new Parsed(parts, prerelease);
    }

    /**
     * Cuts at whichever of '-', '+' or ' ' comes first.
     */
    private static String stripSuffix(final String s) {
        int dash = s.indexOf('-');
        int plus = s.indexOf('+');
        int space = s.indexOf(' ');
        int cut = -1;
        if (dash >= 0) cut = dash;
        if (plus >= 0) cut = (cut < 0) ? plus : Math.min(cut, plus);
        if (space >= 0) cut = (cut < 0) ? space : Math.min(cut, space);
        return cut < 0 ? s : s.substring(0, cut);
    }

    private static int parseIntSafe(final String token) {
        int end = 0;
        while (end < token.length() && Character.isDigit(token.charAt(end))) end++;
        if (end == 0) return 0;
        try {
            return Integer.parseInt(token.substring(0, end));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private record Parsed(int[] parts, boolean prerelease) {}
}
