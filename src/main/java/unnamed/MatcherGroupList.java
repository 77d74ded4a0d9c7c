/*
 * Read-only list view over the capture groups of the Matcher kept in an ImageLoader's matcher
 * field. Each read goes straight to that Matcher, so the list follows whatever match it currently
 * holds.
 */
package unnamed;

import java.util.regex.Matcher;

public final class MatcherGroupList extends AbstractImmutableList {

    public final ImageLoader matcherHolder;

    public MatcherGroupList(ImageLoader loader) {
        this.matcherHolder = loader;
    }

    @Override
    public final boolean contains(Object o) {
        // Elements are always Strings, so any other type can't be present.
        if (!(o instanceof String)) {
            return false;
        }
        return super.contains((String) o);
    }

    @Override
    public final Object get(int idx) {
        // Group 0 is the whole match, and a group that took no part in the match reads as an empty
        // string instead of null.
        String match = ((Matcher) this.matcherHolder.matcher).group(idx);
        return match == null ? "" : match;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.indexOf((String) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String) obj);
    }

    // 获取匹配的数量
    @Override
    public final int getSize() {
        // groupCount excludes group 0, hence the plus one; for example, the pattern (a)(b) gives a
        // size of 3.
        return ((Matcher) this.matcherHolder.matcher).groupCount() + 1;
    }
}
