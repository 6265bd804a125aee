/*
 * Turns plain-text release notes into styled views appended to an existing LinearLayout column.
 * render clears the column, reflow splits the text into bullet, heading, paragraph and gap blocks,
 * and each block goes to its own view builder; bullets and paragraphs pass their text through
 * styled, which turns paired `**` markers into bold spans. When a limit is given, render counts
 * what it leaves out and can end with a clickable "and N more" row.
 */
package com.raltarex.blackbird.updater

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Renders release notes as styled native views inside an existing column.
 *  - `**bold**` markers become real spans;
 *  - every view wraps; content past the limit gets an explicit "and N more" row
 *    that hands off to the caller's full-changelog action.
 */
object ChangelogRenderer {

    /** Render into [box]. [limit]>0 caps the number of bullets shown; later bullets
     *  and paragraphs are counted instead, and [onOverflow] backs the "and N more" row. */
    fun render(
        box: LinearLayout,
        notes: String,
        palette: UpdatePalette,
        limit: Int = 0,
        onOverflow: (() -> Unit)? = null,
    ) {
        box.removeAllViews()
        val ctx = box.context
        // Only bullets count toward the limit, but once it is reached later paragraphs are dropped
        // as well, while headings and gaps are always shown; with limit 2 and blocks Bullet,
        // Bullet, Paragraph, Bullet, two bullets appear and dropped ends at 2.
        var shown = 0
        var dropped = 0
        for (block in reflow(notes)) when (block) {
            is Block.Bullet ->
                if (limit <= 0 || shown < limit) { shown++; box.addView(bullet(ctx, block.text, palette)) } else dropped++
            is Block.Heading -> box.addView(heading(ctx, block.text, palette))
            is Block.Paragraph ->
                if (limit <= 0 || shown < limit) box.addView(paragraph(ctx, block.text, palette)) else dropped++
            Block.Gap -> box.addView(spacer(ctx, 8))
        }
        // With no onOverflow callback, anything dropped is left out without a row saying so.
        if (dropped > 0 && onOverflow != null)
            box.addView(overflowRow(ctx, dropped, palette, onOverflow))
        if (box.childCount == 0)
            box.addView(paragraph(ctx, "This release contains internal improvements.", palette))
    }

    private sealed interface Block {
        data class Bullet(val text: String) : Block
        data class Heading(val text: String) : Block
        data class Paragraph(val text: String) : Block
        object Gap : Block
    }

    /** Splits the notes into blocks line by line; blank lines become gaps. */
    private fun reflow(notes: String): List<Block> {
        val out = mutableListOf<Block>()
        val buf = StringBuilder()
        var bufIsBullet = false
        // Closes the open block; text that is blank after trimming is discarded instead of
        // becoming an empty block.
        fun flush() {
            if (buf.isEmpty()) return
            val t = buf.toString().trim()
            buf.clear()
            if (t.isNotEmpty()) out += if (bufIsBullet) Block.Bullet(t) else Block.Paragraph(t)
        }
        // Trimming the whole text first keeps leading and trailing blank lines from becoming gaps;
        // blank lines inside still add one Gap each, so two blank lines give two gaps.
        for (raw in notes.trim().lines()) {
            val s = raw.trim()
            when {
                s.isEmpty() -> { flush(); out += Block.Gap }
                // The marker must be followed by a space, so a line such as "**New** login" is not
                // a bullet and stays a paragraph with a bold span.
                s.startsWith("- ") || s.startsWith("• ") || s.startsWith("* ") -> {
                    flush(); bufIsBullet = true; buf.append(s.drop(2).trim())
                }
                // All leading hashes are removed, so "## Fixes" becomes the heading "Fixes".
                s.startsWith("#") -> { flush(); out += Block.Heading(s.trimStart('#').trim()) }
                // A short line ending in a colon is a heading only when no block is open;
                // otherwise it falls through and is joined to that block.
                s.endsWith(":") && s.length < 60 && buf.isEmpty() ->
                    out += Block.Heading(s)
                else -> {
                    // An unmarked line that opens a new block makes that block a paragraph.
                    if (buf.isEmpty()) bufIsBullet = false
                    if (buf.isNotEmpty()) buf.append(' ')
                    buf.append(s)
                }
            }
        }
        flush()
        return out
    }

    /**
     * Text after an unpaired `**` is kept literally, markers included; "a **b** c" gives "a b c"
     * with a bold span over "b" only, from index 2 to 3.
     */
    private fun styled(text: String): CharSequence {
        val b = SpannableStringBuilder()
        var i = 0
        while (i < text.length) {
            val open = text.indexOf("**", i)
            if (open < 0) { b.append(text.substring(i)); break }
            val close = text.indexOf("**", open + 2)
            if (close < 0) { b.append(text.substring(i)); break }
            b.append(text, i, open)
            val start = b.length
            b.append(text, open + 2, close)
            b.setSpan(StyleSpan(Typeface.BOLD), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = close + 2
        }
        return b
    }

    /**
     * The 6dp dot is pushed down 9dp to line up with the first line of text.
     */
    private fun bullet(ctx: Context, text: String, p: UpdatePalette): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
        }
        row.addView(View(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(p.accent) }
        }, LinearLayout.LayoutParams(dp(ctx, 6), dp(ctx, 6)).apply {
            topMargin = dp(ctx, 9)
            marginEnd = dp(ctx, 14)
        })
        row.addView(TextView(ctx).apply {
            this.text = styled(text)
            textSize = 14.5f
            setLineSpacing(dp(ctx, 4).toFloat(), 1.0f)
            setTextColor(p.onSurface)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    /**
     * Heading text is not passed through styled, so any `**` markers in it show as typed.
     */
    private fun heading(ctx: Context, text: String, p: UpdatePalette): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(p.accent)
            setPadding(0, dp(ctx, 10), 0, dp(ctx, 4))
        }

    private fun paragraph(ctx: Context, text: String, p: UpdatePalette): TextView =
        TextView(ctx).apply {
            this.text = styled(text)
            textSize = 14.5f
            setLineSpacing(dp(ctx, 4).toFloat(), 1.0f)
            setTextColor(p.onSurfaceDim)
            setPadding(0, dp(ctx, 2), 0, dp(ctx, 6))
        }

    private fun overflowRow(ctx: Context, dropped: Int, p: UpdatePalette, onClick: () -> Unit): TextView =
        TextView(ctx).apply {
            // Picks singular wording when exactly one block was dropped.
            text = if (dropped == 1) "and 1 more — view the full changelog"
                   else "and $dropped more — view the full changelog"
            textSize = 13.5f
            setTextColor(p.accent)
            gravity = Gravity.START
            setPadding(0, dp(ctx, 10), 0, dp(ctx, 4))
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    private fun spacer(ctx: Context, h: Int): View = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, h),
        )
    }

    /**
     * Converts dp to pixels, truncating toward zero, so 6dp at density 2.75 is 16.5 and becomes
     * 16px.
     */
    private fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
}
