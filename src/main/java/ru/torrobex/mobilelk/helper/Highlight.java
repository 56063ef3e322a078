/*
 * Returns the text with each non-overlapping match of the search string set in bold. Matching
 * ignores case and ignores accents in the text; the query itself is only lowercased. An empty or
 * null search, or no match, returns the original text unchanged.
 */
package ru.torrobex.mobilelk.helper;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.text.Normalizer;

public class Highlight {

    public static CharSequence highlight(String search, String originalText) {
        // Decomposing the text and dropping combining marks lets a plain letter in the query match
        // an accented one; originalText must therefore be non-null.
        String normalizeStr = Normalizer.normalize(originalText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        if (search == null || search.isEmpty())
            return originalText;

        final String query = search.toLowerCase();
        int start = normalizeStr.indexOf(query);

        if (start < 0) {
            return originalText;
        }

        final Spannable spannable = new SpannableString(originalText);
        while (start >= 0) {
            // Match positions come from the normalised string but are applied to the original, so
            // both ends are clamped to its length.
            int spanStart = Math.min(start, originalText.length());
            int spanEnd = Math.min(start + query.length(), originalText.length());

            spannable.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The search resumes at the end of the last match, so matches never overlap.
            start = normalizeStr.indexOf(query, spanEnd);
        }

        return spannable;
    }
}
