package com.fenladex.money.ui

import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import org.xml.sax.XMLReader

/**
 * Обрабатывает теги <s>/<strike>, превращая их в StrikethroughSpan.
 */
class StrikethroughTagHandler : Html.TagHandler {

    private class StrikethroughMarker

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        // "strike" matches in any case, but "s" only in lowercase.
        if (!tag.equals("strike", ignoreCase = true) && tag != "s") return
        if (opening) {
            // Both casts assume the output is a SpannableStringBuilder.
            markPosition(output as SpannableStringBuilder, StrikethroughMarker())
        } else {
            applySpanSince(output as SpannableStringBuilder, StrikethroughMarker::class.java, StrikethroughSpan())
        }
    }

    /** Запоминает текущую позицию как SPAN_MARK_MARK-спан нулевой длины. */
    private fun markPosition(output: SpannableStringBuilder, marker: Any) {
        val len = output.length
        // A zero-length SPAN_MARK_MARK span keeps its start while text is appended after it, so it
        // records where the tag opened.
        output.setSpan(marker, len, len, Spannable.SPAN_MARK_MARK)
    }

    /**
     * Находит последний маркер, снимает его и, если текст после него не пуст,
     * ставит span от позиции маркера до конца текста.
     */
    private fun <T : Any?> applySpanSince(output: SpannableStringBuilder, kind: Class<T>, span: Any) {
        val len = output.length
        val obj = findLastSpan(output, kind)
        val where = output.getSpanStart(obj)
        output.removeSpan(obj)
        // An empty pair such as <s></s> only removes the marker and adds no span.
        if (where != len) {
            output.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun <T : Any?> findLastSpan(output: Spanned, kind: Class<T>): Any? {
        val spans = output.getSpans(0, output.length, kind)
        if (spans.isEmpty()) return null
        return spans[spans.size - 1]
    }
}
