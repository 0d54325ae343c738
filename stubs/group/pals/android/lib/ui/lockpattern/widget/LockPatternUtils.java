// Stand-in for the lock pattern library's LockPatternUtils (not served by any registry): the text
// form of a drawn pattern, one digit per cell (row * 3 + column), in drawing order.
package group.pals.android.lib.ui.lockpattern.widget;

import java.util.List;

public final class LockPatternUtils {
    private LockPatternUtils() {
    }

    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder result = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern) {
            result.append((char) ('0' + cell.row * 3 + cell.column));
        }
        return result.toString();
    }
}
