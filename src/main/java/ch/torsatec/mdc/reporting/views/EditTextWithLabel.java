/*
 * A labelled text field that suggests keywords while the user types, using a fullscreen or a
 * regular layout chosen at construction. Suggestions come from the keyword list for type, loaded
 * by a background LoadBusinessTask and added sorted and without duplicates once it finishes; until
 * then the dropdown is empty. setText and setLabel fill the field and its caption. The nested
 * Tokenizer makes each word separated by a space or newline complete on its own.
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
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcStandardText;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.reporting.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class EditTextWithLabel extends LinearLayout {

    private final MdcStandardText text;
    private final TextView label;

    public EditTextWithLabel(Context context, final String type, boolean fullscreen) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts must provide the text and label ids looked up below.
        li.inflate(fullscreen?R.layout.fullscreen_fld_edittext_with_label:R.layout.fld_edittext_with_label, this, true);
        this.text = (MdcStandardText) findViewById(R.id.text);
        this.label = (TextView) findViewById(R.id.label);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        text.setAdapter(adapter);
        text.setTokenizer(new Tokenizer());
        // Suggestions wait for two typed characters, so "pu" triggers them but "p" does not.
        text.setThreshold(2);
        new LoadBusinessTask(getContext()) {
            @Override
            protected void onPostExecute(BusinessData data) {
                if (data.hasKeywords()) {
                    // Runs on the UI thread after loading; if the business data has no keywords,
                    // the adapter stays empty.
                    TreeSet<String> keywords = new TreeSet<String>(Arrays.asList(data.getKeywordList(data.getKeywordListIndex(type))));
                    adapter.addAll(keywords);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setFocusPrio(int focusPrio) {
        text.setFocusPriority(focusPrio);
    }

    public void setOnTextChangedListener(MdcStandardText.OnTextChangedListener listener) {
        text.setOnTextChangedListener(listener);
    }

    public void setLabel(String text) {
        // Adds a colon; the resource overload sets the string as is.
        label.setText(text+":");
    }
    public void setLabel(int res) {
        label.setText(String.valueOf(getContext().getResources().getString(res)));
    }

    public void setText(String value, boolean readOnly) {
        // The text is replaced only while the field has no app focus, so the user's current edit
        // survives a refresh; the read-only flag is applied either way.
        text.setReadOnly(readOnly);
        if (!text.hasAppFocus())
            text.setText(value);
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


        /**
         * Only space and newline split tokens when scanning back.
         */
        private static boolean isDelimiter(char ch) {
            return ch == ' ' || ch == '\n';
        }

        private static boolean isWhitespace(char ch) {
            return ch == ',' || ch == '.' || ch == ' ' || ch == '?' || ch == '!' || ch == ':' || ch == '-' || ch == '\n';
        }

    }

}
