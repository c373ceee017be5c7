/*
 * Shows a searchable catalogue of the lessons in KnowledgeCourses.ALL and a detail view for one
 * lesson, all in one fragment. render() rebuilds the whole view tree each time, and lessonId picks
 * the view: -1 means the catalogue, any other value is a lesson index. Progress lives in a
 * per-user SharedPreferences file. Keys "done_<id>" mark lessons whose quiz was answered
 * correctly, and "last_lesson" holds where to resume. The lesson index, the search text and the
 * scroll offset are saved in instance state and read back in onCreateView. Both back paths leave a
 * lesson for the catalogue before they leave the fragment.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import java.util.Locale;

/** Native Knowledge Center: searchable, in-process AI literacy lessons with local progress. */
public final class KnowledgeCenterFragment extends Fragment implements NativeBackGuard {
    /**
     * Set in onCreateView by casting getActivity(), so this fragment must be attached to a
     * MainActivity.
     */
    private MainActivity host;
    /**
     * shell is created once and kept across renders because onCreateView returns it. content and
     * scroll are replaced on every render().
     */
    private LinearLayout shell, content;
    private ScrollView scroll;
    private Ui ui;
    private SharedPreferences progress;
    /**
     * restoreY is a one-shot scroll offset from saved state; render() applies it once and then
     * clears it to 0.
     */
    private int lessonId = -1, restoreY;
    private String query = "";

    /**
     * Sets a boolean argument flag on the new instance; this class never reads that flag back.
     */
    public static KnowledgeCenterFragment create() {
        KnowledgeCenterFragment fragment = new KnowledgeCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("_system_native", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        // With no captured session the progress file is the shared "guest" one, so signed-out
        // progress is kept apart from every uid's file.
        String uid = host.runtime().sessions.capture() == null
                ? "guest"
                : host.runtime().sessions.capture().stamp.uid;
        progress = host.getSharedPreferences("ai_knowledge_v1_" + uid, Context.MODE_PRIVATE);
        if (saved != null) {
            lessonId = saved.getInt("lesson", -1);
            query = saved.getString("query", "");
            restoreY = saved.getInt("scroll", 0);
        }
        // A saved index that no longer fits the course list falls back to the catalogue. For
        // example, a saved 12 with only 10 lessons gives -1, so ALL[lessonId] in render() cannot
        // go out of bounds.
        if (lessonId < -1 || lessonId >= KnowledgeCourses.ALL.length) {
            lessonId = -1;
        }
        render();
        return shell;
    }

    private void render() {
        // shell is cleared and refilled instead of replaced, so the root view already handed to
        // the framework keeps showing the current screen.
        if (shell == null) shell = ui.col();
        shell.removeAllViews();
        shell.setBackgroundColor(0xFF111111);
        ui.add(shell, ui.pageHeader(
                lessonId < 0 ? "知识中心" : "学习课程",
                this::back), 52);
        content = ui.col();
        content.setPadding(
                ui.d(16),
                ui.d(12),
                ui.d(16),
                ui.d(28));
        scroll = ui.scroll(content);
        // A height of 0 with weight 1 lets the scroll area fill whatever space is left below the
        // header.
        shell.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (lessonId < 0) catalogue();
        else lesson(KnowledgeCourses.ALL[lessonId]);
        // The offset is copied and cleared before posting, so later renders do not jump back to
        // it. It is posted so the scroll runs after the new content's layout pass.
        if (restoreY > 0) {
            int y = restoreY;
            restoreY = 0;
            scroll.post(() -> scroll.scrollTo(0, y));
        }
    }

    /**
     * Returns false on the catalogue so the caller handles back itself; inside a lesson it
     * consumes back and shows the catalogue.
     */
    @Override
    public boolean onNativeBack() {
        if (lessonId < 0) return false;
        lessonId = -1;
        render();
        return true;
    }

    /**
     * Back action for the page header. It goes from a lesson to the catalogue, and from the
     * catalogue it pops the fragment back stack.
     */
    private void back() {
        if (lessonId >= 0) {
            lessonId = -1;
            render();
        } else {
            host.getFragmentManager().popBackStack();
        }
    }

    private void catalogue() {
        heading(content, "从零认识AI", 26);
        paragraph(content, "从算力和芯片开始，逐步看懂设备、模型与实际应用。图文课程已内置，打开即可学习。");
        // Counts finished lessons by reading each lesson's done flag. The progress bar and the
        // start button label both use this count.
        int done = 0;
        for (KnowledgeCourses.Lesson item : KnowledgeCourses.ALL) {
            if (progress.getBoolean("done_" + item.id, false)) done++;
        }
        TextView progressText = ui.text("已学 " + done + " / " + KnowledgeCourses.ALL.length + " 课",
                13, 0xFF909090, false);
        ui.add(content, progressText, ViewGroup.LayoutParams.WRAP_CONTENT);
        ProgressBar progressBar = new ProgressBar(host, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(KnowledgeCourses.ALL.length);
        progressBar.setProgress(done);
        progressBar.setContentDescription(progressText.getText());
        ui.add(content, progressBar, 12);
        boolean complete = done == KnowledgeCourses.ALL.length;
        // When every lesson is done the button restarts at index 0. Otherwise it resumes at the
        // first unfinished lesson from last_lesson onward.
        int startId = complete ? 0
                : nextUnfinishedLesson(progress.getInt("last_lesson", 0));
        String label = complete ? "从头复习" : done == 0 ? "开始学习" : "继续学习";
        ui.gap(content, 12);
        ui.add(content, ui.button(label, true, () -> open(startId)), ViewGroup.LayoutParams.WRAP_CONTENT);

        ui.gap(content, 16);
        EditText search = ui.field("搜索课程", false, false);
        search.setContentDescription("搜索知识课程");
        search.setSingleLine(true);
        // The stored query is set before the TextWatcher is attached, so restoring it does not
        // trigger a second courses() pass.
        search.setText(query);
        ui.add(content, search, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 12);

        final LinearLayout list = ui.col();
        ui.add(content, list, ViewGroup.LayoutParams.WRAP_CONTENT);
        courses(list);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every edit stores the text in query and refilters the same list container in
                // place, leaving the search field and its focus untouched.
                query = text.toString();
                courses(list);
            }
            @Override public void afterTextChanged(Editable text) {}
        });
    }

    /**
     * Searches forward from preferredId, wrapping around, for a lesson without a done flag.
     * preferredId is first clamped into range, so 99 with 10 lessons starts at 9. Example: with 5
     * lessons, a start of 3 and lessons 3 and 4 done, the candidates are 3, 4, 0, and 0 is
     * returned. If all lessons are done it returns the clamped start.
     */
    private int nextUnfinishedLesson(int preferredId) {
        int total = KnowledgeCourses.ALL.length;
        int start = Math.max(0, Math.min(total - 1, preferredId));
        for (int offset = 0; offset < total; offset++) {
            int candidate = (start + offset) % total;
            if (!progress.getBoolean("done_" + KnowledgeCourses.ALL[candidate].id, false)) {
                return candidate;
            }
        }
        return start;
    }

    /**
     * Rebuilds the filtered card list, grouped in KnowledgeCourses.SECTIONS order. A lesson whose
     * section is not in SECTIONS is never listed.
     */
    private void courses(LinearLayout list) {
        list.removeAllViews();
        // An empty or blank query gives an empty needle, and contains("") is true, so every lesson
        // matches. Locale.ROOT keeps lowercasing the same whatever the device language.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (String section : KnowledgeCourses.SECTIONS) {
            boolean headed = false;
            for (KnowledgeCourses.Lesson item : KnowledgeCourses.ALL) {
                String searchText = item.title + item.summary + item.body + item.example;
                if (!section.equals(item.section)
                        || !searchText.toLowerCase(Locale.ROOT).contains(needle)) continue;
                // A section heading is added only before that section's first matching lesson, so
                // sections with no matches disappear entirely.
                if (!headed) {
                    ui.gap(list, 12);
                    heading(list, section, 16);
                    headed = true;
                }
                visible++;
                LinearLayout card = ui.col();
                card.setPadding(ui.d(14), ui.d(14), ui.d(14), ui.d(14));
                ui.touch(card, 0xFF181818, 10);
                String state = progress.getBoolean("done_" + item.id, false) ? "  已学" : "";
                heading(card, item.title + state, 17);
                ui.add(card, ui.text(item.summary, 13,
                        0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
                card.setContentDescription(item.title + "，" + item.summary + state);
                // open() is given item.id and uses it as an index into ALL, so the code relies on
                // each lesson's id equalling its position in the array.
                card.setOnClickListener(v -> open(item.id));
                ui.add(list, card, ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.gap(list, 8);
            }
        }
        // visible counts cards across all sections. Zero means the search matched nothing, and a
        // centered hint takes the list's place.
        if (visible == 0) {
            TextView empty = ui.text("没有找到相关课程，试试其他关键词",
                    15, 0xFF909090, false);
            empty.setPadding(0, ui.d(32), 0, ui.d(32));
            empty.setGravity(Gravity.CENTER);
            ui.add(list, empty, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Hides the keyboard because the search field may still have focus. It clears the query so
     * returning to the catalogue shows every lesson, records the lesson as the resume point, and
     * redraws.
     */
    private void open(int id) {
        NativeMessageUi.dismissKeyboard(host);
        query = "";
        lessonId = id;
        progress.edit().putInt("last_lesson", id).apply();
        render();
        scroll.scrollTo(0, 0);
    }

    /**
     * Builds the lesson page top to bottom: section label, title, summary, diagram, body, example,
     * quiz, source, and navigation.
     */
    private void lesson(KnowledgeCourses.Lesson item) {
        ui.add(content, ui.text(item.section, 13, 0xFFFF6A00, true), ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 8);
        heading(content, item.title, 25);
        paragraph(content, item.summary);

        LinearLayout diagram = ui.card();
        heading(diagram, "图解", 14);
        CircuitPicture picture = new CircuitPicture(host);
        picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ui.add(diagram, picture, 90);
        // The diagram string is split on '|' into stacked boxes with an arrow between each pair.
        // For example, "A|B|C" gives A, arrow, B, arrow, C, with no arrow after the last box.
        String[] rows = item.diagram.split("\\|");
        for (int index = 0; index < rows.length; index++) {
            TextView node = ui.text(rows[index], 15, 0xFFD6D6D6, true);
            node.setGravity(Gravity.CENTER);
            node.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
            node.setBackground(ui.bg(0xFF242424, 6, false));
            ui.add(diagram, node, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (index + 1 < rows.length) {
                TextView arrow = ui.text("↓", 19, 0xFFFF6A00, false);
                arrow.setGravity(Gravity.CENTER);
                ui.add(diagram, arrow, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        ui.add(content, diagram, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 16);

        // Each newline-separated line of the body becomes its own selectable paragraph.
        for (String sentence : item.body.split("\\n")) paragraph(content, sentence);
        LinearLayout example = ui.card();
        heading(example, "举个例子", 16);
        paragraph(example, item.example);
        ui.add(content, example, ViewGroup.LayoutParams.WRAP_CONTENT);

        ui.gap(content, 20);
        heading(content, "检验一下", 17);
        paragraph(content, item.question);
        final TextView answer = ui.text("", 14, 0xFF909090, false);
        // A polite live region makes screen readers announce the feedback text once recordAnswer
        // sets it.
        answer.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        final TextView status = ui.text("", 14, 0xFFFF6A00, true);
        // Each option's index is copied into a final local so its button's lambda reports its own
        // choice to recordAnswer.
        for (int option = 0; option < item.options.length; option++) {
            final int selected = option;
            ui.add(content, ui.button(item.options[option], false,
                    () -> recordAnswer(selected, item, answer, status)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ui.gap(content, 12);
        ui.add(content, answer, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A lesson finished earlier shows its completed status as soon as it opens, before any
        // answer is given.
        status.setText(progress.getBoolean("done_" + item.id, false) ? "本课已学完" : "");
        ui.add(content, status, ViewGroup.LayoutParams.WRAP_CONTENT);

        ui.gap(content, 20);
        // A negative source index means the lesson has no reference link and a fixed note is shown
        // instead. Otherwise source[0] is the link label and source[1] the address.
        if (item.source >= 0) {
            final String[] source = KnowledgeCourses.SOURCES[item.source];
            ui.add(content, ui.link("资料来源 · " + source[0], () -> {
                try {
                    Uri uri = Uri.parse(source[1]);
                    // Only https addresses with a host are opened. Anything else is routed through
                    // the same exception as a missing browser, so the user sees the same toast.
                    if (!"https".equals(uri.getScheme()) || uri.getHost() == null) {
                        throw new ActivityNotFoundException("Unsupported source address");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                    // Open only in an exported activity of another app, never in this one.
                    for (ResolveInfo match
                            : host.getPackageManager().queryIntentActivities(intent, 0)) {
                        ActivityInfo activity = match.activityInfo;
                        if (activity == null || !activity.exported
                                || host.getPackageName().equals(activity.packageName)) continue;
                        // The chosen activity is set explicitly on a copy of the intent, so the
                        // system starts that component rather than resolving the intent again.
                        startActivity(new Intent(intent)
                                .setClassName(activity.packageName, activity.name));
                        return;
                    }
                    throw new ActivityNotFoundException("No external browser");
                } catch (ActivityNotFoundException | SecurityException error) {
                    Toast.makeText(host, "暂时无法打开浏览器", Toast.LENGTH_SHORT).show();
                }
            }), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            paragraph(content, "本课案例与流程由示例团队整理，用于学习。具体操作请结合所用设备、软件与正式服务说明。");
        }
        // The next-lesson button is left out on the last lesson. It also depends on id being the
        // array index.
        if (item.id + 1 < KnowledgeCourses.ALL.length) {
            ui.add(content, ui.button("下一课 · " + KnowledgeCourses.ALL[item.id + 1].title,
                    true, () -> open(item.id + 1)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ui.add(content, ui.link("返回全部课程", () -> {
            lessonId = -1;
            render();
        }), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Always shows the lesson's explanation, prefixed by a correct or retry phrase. Only a correct
     * choice writes progress. A wrong choice never clears an earlier done flag.
     */
    private void recordAnswer(
            int selected,
            KnowledgeCourses.Lesson item,
            TextView answer,
            TextView status) {
        if (selected == item.correct) {
            progress.edit()
                    .putBoolean("done_" + item.id, true)
                    .putInt("last_lesson", Math.min(item.id + 1, KnowledgeCourses.ALL.length - 1))
                    .apply();
            // Nothing is re-rendered here. The catalogue count and card markers pick up the new
            // flag the next time render() runs.
            answer.setText("回答正确。" + item.answer);
            status.setText("本课已学完");
        } else {
            answer.setText("再想一想。" + item.answer);
        }
    }

    /**
     * Marks the text as an accessibility heading so screen readers can jump between sections. It
     * also adds an 8-unit gap below.
     */
    private void heading(LinearLayout parent, String text, int size) {
        TextView view = ui.text(text, size, 0xFFD6D6D6, true);
        ViewCompat.setAccessibilityHeading(view, true);
        ui.add(parent, view, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(parent, 8);
    }

    /**
     * Body text is selectable and spaced with 5 extra scaled units between lines. It adds a
     * 12-unit gap after itself.
     */
    private void paragraph(LinearLayout parent, String text) {
        TextView view = ui.text(text, 15, 0xFF909090, false);
        view.setTextIsSelectable(true);
        view.setLineSpacing(ui.d(5), 1);
        ui.add(parent, view, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(parent, 12);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("lesson", lessonId);
        outState.putString("query", query);
        // scroll is null if the state is saved before any view was created, so 0 is stored then.
        outState.putInt("scroll", scroll == null ? 0 : scroll.getScrollY());
        super.onSaveInstanceState(outState);
    }

    /**
     * A decorative chip drawing placed above every lesson diagram; it is excluded from
     * accessibility where it is added.
     */
    private static final class CircuitPicture extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CircuitPicture(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Lengths are given in a 300 by 90 design box and scaled by the tighter axis so the
            // drawing keeps its shape. For example, a 600 by 90 view gives min(2, 1) = 1.
            float scale = Math.min(getWidth() / 300f, getHeight() / 90f);
            float center = getWidth() / 2f;
            float middle = getHeight() / 2f;
            paint.setColor(0xFFFF871B);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            RectF chip = new RectF(center - 28f * scale, middle - 27f * scale,
                    center + 28f * scale, middle + 27f * scale);
            canvas.drawRoundRect(chip, 8f * scale, 8f * scale, paint);
            // Draws five pins on each side, 8 units apart, running from 42 units out to the chip's
            // edge.
            for (int pin = -2; pin <= 2; pin++) {
                float y = middle + pin * 8 * scale;
                canvas.drawLine(center - 42f * scale, y, chip.left, y, paint);
                canvas.drawLine(chip.right, y, center + 42f * scale, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // A 3 by 3 grid of filled 6-unit squares, spaced 12 units apart and centered on the
            // chip.
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    float x = center + (column - 1) * 12 * scale;
                    float y = middle + (row - 1) * 12 * scale;
                    canvas.drawRoundRect(new RectF(x - 3f * scale, y - 3f * scale,
                            x + 3f * scale, y + 3f * scale), scale, scale, paint);
                }
            }
            paint.setColor(0xFF706357);
            paint.setStyle(Paint.Style.STROKE);
            // Draws two device outlines, 80 units left and right of center. Each is joined by a
            // line that runs from 44 units out to the device's inner edge, 60 units from center.
            for (int side : new int[]{-1, 1}) {
                float x = center + side * 80 * scale;
                RectF device = new RectF(x - 20f * scale, middle - 14f * scale,
                        x + 20f * scale, middle + 14f * scale);
                canvas.drawRoundRect(device, 5f * scale, 5f * scale, paint);
                canvas.drawLine(center + side * 44 * scale, middle,
                        x - side * 20 * scale, middle, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
