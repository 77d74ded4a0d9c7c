package unnamed;

import java.util.List;

public final class StringUtils {
    /** The element fromEnd places from the end of the list: 1 is the last one. */
    public static Object getFromEnd(List<?> list, int fromEnd) {
        return list.get(list.size() - fromEnd);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
