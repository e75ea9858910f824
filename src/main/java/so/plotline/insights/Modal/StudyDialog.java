/*
 * Shows one question at a time in body, keeping the answers gathered so far and the index of the
 * current question. Each answer is appended, the index advanced and the body rebuilt; when the
 * index reaches the list's size, the answers are posted and the dialog either shows the thank-you
 * text or dismisses itself. The dismiss listener clears Plotline's study-shown flag however the
 * dialog closes.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Network.NetworkClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * Asks a study's questions one at a time: its options as buttons, or a text field when it has none.
 * The answers go to the server after the last one; closing frees the study-shown flag.
 */
public class StudyDialog extends Dialog {
    private final String studyId;
    private final List<JSONObject> questions;
    private final boolean showThankYouScreen;
    private final String thankYouText;
    private final LinearLayout body;
    private final JSONArray answers = new JSONArray();
    /**
     * Position in questions; equal to its size once every question is answered.
     */
    private int index;

    private StudyDialog(Activity activity, String studyId, List<JSONObject> questions, boolean showThankYouScreen, String thankYouText, boolean hidePlotline) {
        super(activity);
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouText = thankYouText;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) DisplayUtils.dpToPx(16);
        root.setPadding(padding, padding, padding, padding);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body);
        if (!hidePlotline) {
            TextView footer = new TextView(activity);
            footer.setText(R.string.plotline_footer);
            footer.setTextSize(10);
            root.addView(footer);
        }
        setContentView(root);
        // Runs on any close, whether a back press, an outside tap or the automatic close after the
        // last answer.
        setOnDismissListener(dialog -> Plotline.getInstance().setStudyShown(false));
        showQuestion();
    }

    /**
     * Questions arrive as a raw List and are used as JSONObjects; the Boolean flags are unboxed
     * when the constructor is called, so neither may be null.
     */
    public static StudyDialog create(Activity activity, String studyId, List questions, Boolean showThankYouScreen, String thankYouText, Boolean hidePlotline) {
        return new StudyDialog(activity, studyId, questions, showThankYouScreen, thankYouText, hidePlotline);
    }

    private void showQuestion() {
        body.removeAllViews();
        // With an empty question list this branch runs at once and sends an empty answer array.
        if (index == questions.size()) {
            NetworkClient.sendStudyAnswers(studyId, answers);
            // On the thank-you screen the dialog stays open until the user closes it.
            if (showThankYouScreen) {
                addText(thankYouText);
            } else {
                dismiss();
            }
            return;
        }
        JSONObject question = questions.get(index);
        addText(question.optString("question"));
        JSONArray options = question.optJSONArray("options");
        // Each option becomes a button whose text is also the recorded answer, e.g. a "Yes" button
        // records "Yes".
        if (options != null && options.length() > 0) {
            for (int i = 0; i < options.length(); i++) {
                String option = options.optString(i);
                // option is a new variable on each pass, so every button captures its own text.
                addButton(option, () -> answer(question, option));
            }
        } else {
            EditText input = new EditText(getContext());
            body.addView(input);
            // The field is read when Next is pressed, so an empty field records an empty answer.
            addButton(getContext().getString(R.string.plotline_next), () -> answer(question, input.getText().toString()));
        }
    }

    private void answer(JSONObject question, String answer) {
        try {
            // Each answer pairs the question's id with the chosen text; a question without an id
            // records an empty string for it.
            answers.put(new JSONObject().put("questionId", question.optString("id")).put("answer", answer));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        index++;
        // Rebuilding the body after the index moves shows the next question, or the end screen
        // after the last one.
        showQuestion();
    }

    private void addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        body.addView(view);
    }

    private void addButton(String text, Runnable onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> onClick.run());
        body.addView(button);
    }
}
