package com.miretia.nativev3.printing;

import java.math.BigDecimal;

/** Platform-free state rules for the print workflow. */
public final class PrintFlowPolicy {
    private PrintFlowPolicy() {}

    /**
     * True while the shown state may still change on its own: the status page while queued,
     * printing, paused or unknown, and the device page always. The model page polls only in
     * design_queued, and the prepare page only in slice_queued. Any other pair returns false.
     */
    public static boolean poll(String page, String stage) {
        return ("status".equals(page) && ("print_queued".equals(stage) ||
            "printing".equals(stage) || "paused".equals(stage) || "print_unknown".equals(stage))) ||
            "device".equals(page) || ("model".equals(page) && "design_queued".equals(stage)) ||
            ("prepare".equals(page) && "slice_queued".equals(stage));
    }

    /**
     * Maps a finished action to the page that shows its result. A null or unrecognised action
     * returns fallback unchanged.
     */
    public static String recoveredPage(String action, String currentStage, String fallback) {
        if ("create".equals(action) || "generate".equals(action) || "resize".equals(action) ||
            "use_library".equals(action)) return "model";
        if ("approve".equals(action) || "confirm_model".equals(action) || "slice".equals(action) ||
            "prepare_again".equals(action)) return "prepare";
        if ("start".equals(action) || "pause".equals(action) || "resume".equals(action) ||
            "stop".equals(action)) return "status";
        return fallback;
    }

    /** Creation may continue only for a known id in the draft or design_failed stage. */
    public static boolean mayContinueCreation(String id, String stage) {
        return id != null && !id.isEmpty() &&
            ("draft".equals(stage) || "design_failed".equals(stage));
    }

    /** Parametric edits are allowed from model review onward, not during design work. */
    public static boolean mayResize(String stage) {
        return "model_ready".equals(stage) || "approved".equals(stage) || "ready".equals(stage) ||
            "slice_failed".equals(stage) || "print_failed".equals(stage) ||
            "printed".equals(stage) || "cancelled".equals(stage);
    }

    /** Saved asset ids are 32 lowercase hexadecimal characters. */
    public static boolean savedAsset(String id) {
        return id != null && id.matches("[a-f0-9]{32}");
    }

    /** The next screen owned by a production stage. */
    public static String pageForStage(String stage) {
        // This check must stay ahead of the startsWith("print") test below, because "printed" also
        // starts with "print".
        if ("printed".equals(stage)) return "publish";
        if ("approved".equals(stage) || "slice_queued".equals(stage) ||
            "slice_failed".equals(stage) || "ready".equals(stage)) return "prepare";
        // The prefix covers print_queued, printing, print_failed and print_unknown.
        if (stage != null && (stage.startsWith("print") || "paused".equals(stage) ||
            "cancelled".equals(stage))) return "status";
        return "model";
    }

    /** Name a production task from its title or, as a fallback, its first idea line. */
    public static String workTitle(String title, String prompt) {
        String explicit = title.trim();
        if (!explicit.isEmpty()) return explicit;
        // Splits at the first line break of any kind, and the limit of 2 keeps only the first
        // line.
        String firstLine = prompt.trim().split("\\R", 2)[0];
        // Counts code points, so a surrogate pair is never split. A 30-code-point line becomes its
        // first 22 plus "…".
        int visible = firstLine.codePointCount(0, firstLine.length());
        return visible > 22 ? firstLine.substring(0, firstLine.offsetByCodePoints(0, 22)) + "…" :
            firstLine;
    }

    /** Validate design dimensions with exact decimal bounds; returns an error message or null. */
    public static String dimensionsError(String xText, String yText, String zText) {
        if (!inRange(xText, 20, 220)) return "宽度应在 20–220 毫米之间。";
        // The second width is optional: an empty yText skips its check.
        if (!yText.isEmpty() && !inRange(yText, 20, 220)) return "第二件宽度应在 20–220 毫米之间。";
        if (!inRange(zText, 2, 8)) return "厚度应在 2–8 毫米之间。";
        return null;
    }

    private static boolean inRange(String text, int low, int high) {
        try {
            // Exact decimal, so 220.0 passes and 220.0001 fails. Text that does not parse,
            // including text with surrounding spaces, counts as out of range.
            BigDecimal v = new BigDecimal(text);
            return v.compareTo(BigDecimal.valueOf(low)) >= 0 &&
                v.compareTo(BigDecimal.valueOf(high)) <= 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static String generationTitle(String status) {
        return "running".equals(status) ? "正在生成设计与模型" :
            "queued".equals(status) ? "已加入生成队列" : "等待生成服务更新";
    }
}
