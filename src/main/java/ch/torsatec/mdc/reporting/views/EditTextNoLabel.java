/*
 * A free-text field without a label that suggests keywords while the user types. The constructor
 * attaches an empty suggestion adapter and starts a background LoadBusinessTask. When the task
 * completes, the keyword list chosen by type is sorted, de-duplicated and added, so suggestions
 * appear only after loading. The nested Tokenizer splits the text on spaces and newlines so each
 * word is completed on its own.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;

import ch.torsatec.mdc.common.widget.MdcStandardText;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.reporting.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class EditTextNoLabel extends LinearLayout {

    private final MdcStandardText text;

    public EditTextNoLabel(Context context, final String type) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fld_edittext_no_label, this, true);
        this.text = (MdcStandardText) findViewById(R.id.text);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        text.setAdapter(adapter);
        text.setTokenizer(new Tokenizer());
        // Suggestions start after one typed character.
        text.setThreshold(1);
        new LoadBusinessTask(getContext()) {
            @Override
            protected void onPostExecute(BusinessData data) {
                if (data.hasKeywords()) {
                    // TreeSet sorts the keywords and drops duplicates before they reach the
                    // adapter; onPostExecute runs on the UI thread, where the adapter may be
                    // changed.
                    TreeSet<String> keywords = new TreeSet<String>(Arrays.asList(data.getKeywordList(data.getKeywordListIndex(type))));
                    adapter.addAll(keywords);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setOnTextChangedListener(MdcStandardText.OnTextChangedListener listener) {
        text.setOnTextChangedListener(listener);
    }

    public void setFocusPrio(int focusPrio) {
        text.setFocusPriority(focusPrio);
    }

    public void setText(String value, boolean readOnly) {
        text.setReadOnly(readOnly);
        // The read-only flag always applies, but the text is replaced only when the field lacks
        // app focus, so a refresh doesn't overwrite what the user is typing.
        if (!text.hasAppFocus()) {
            text.setText(value);
        }
    }

    static final class Tokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            while (i > 0 && !isDelimiter(text.charAt(i - 1))) {
                i--;
            }

            return i;
        }


        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            final int len = text.length();

            while (i < len) {
                if (isWhitespace(text.charAt(i))) {
                    return i;
                } else {
                    i++;
                }

            }
            return len;
        }


        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            while (i > 0 && isDelimiter(text.charAt(i - 1)) && isWhitespace(text.charAt(i - 1))) {
                i--;
            }

            if (i > 0 && isDelimiter(text.charAt(i - 1))) {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),  Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }


        private static boolean isDelimiter(char ch) {
            return ch == ' ' || ch == '\n';
        }

        private static boolean isWhitespace(char ch) {
            return ch == ',' || ch == '.' || ch == ' ' || ch == '?' || ch == '!' || ch == ':' || ch == '-' || ch == '\n';
        }

    }

}
