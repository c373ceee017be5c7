package com.miretia.nativev3.ui;

import java.util.regex.Pattern;

/** Decides which status texts are only read progress ("正在读取…", "加载中…") and stay unshown. */
final class NavigationReadPolicy {
    /**
     * One short line that starts with 正在 or 加载 and ends with an ellipsis. Errors, results and
     * anything with a sentence break are never quiet.
     */
    private static final Pattern QUIET = Pattern.compile("(正在|加载)[^，。！？!?,\\n]{0,30}(…|\\.\\.\\.)");

    private NavigationReadPolicy() {}

    static boolean quiet(CharSequence text) {
        return text != null && QUIET.matcher(text.toString().trim()).matches();
    }
}
