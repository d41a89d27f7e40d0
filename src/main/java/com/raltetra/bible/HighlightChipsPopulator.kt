/*
 * Fills the highlight editor for one verse with three things: a chip for its background color, a
 * chip for each existing text highlight, and a row of color circles that add a new highlight from
 * the current selection. It runs inside an Anko async block, builds the views there and posts adds
 * and removals to the UI thread through uiThread. Each close icon removes its highlight from the
 * verse and redraws the preview with applyHighlights. The verse is changed in memory only, and
 * nothing here stores it.
 */
package com.raltetra.bible

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.raltetra.bible.util.applyHighlights
import com.raltetra.bible.util.bindHighlightChip
import com.raltetra.bible.widgets.MultiHighlightTextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import et.tigrinya.tigrigna.bible.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class HighlightChipsPopulator(private val activity: MainActivity, private val verse: Verse, private val group: ChipGroup, private val highlightText: MultiHighlightTextView, private val titleView: TextView, private val text: String, private val layout: LinearLayout): (AnkoAsyncContext<MainActivity>) -> Unit{
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        val lp = ChipGroup.LayoutParams(ChipGroup.LayoutParams.WRAP_CONTENT, ChipGroup.LayoutParams.WRAP_CONTENT)
        // A highlightColor of 0 means no background color, so no chip is shown for it. Closing the
        // chip sets the color back to 0.
        if (verse.highlightColor!=0) {

            val action = Chip(activity)
            action.setCloseIconResource(R.drawable.chip_close_circle)
            action.isCloseIconVisible=true
            action.setOnCloseIconClickListener {
                asyncContext.uiThread {
                    group.removeView(action)
                    verse.highlightColor = 0
                    applyHighlights(highlightText, verse, false, titleView, null, 15f)
                }
            }

            asyncContext.uiThread {
                action.text = "Background"
                action.chipBackgroundColor = ColorStateList.valueOf(verse.highlightColor)
                group.addView(action)
            }
        }

        // Each pass captures its own highlight and chip, so a close icon removes exactly that
        // entry from the verse.
        for (highlight in verse.highlights) {
            val action = Chip(activity)
            action.setCloseIconResource(R.drawable.chip_close_circle)
            action.isCloseIconVisible=true
            action.setOnCloseIconClickListener {
                asyncContext.uiThread {
                    group.removeView(action)
                    verse.highlights.remove(highlight)
                    applyHighlights(highlightText, verse, false, titleView, null, 15f)
                }
            }

            asyncContext.uiThread {
                bindHighlightChip(highlight, action, group, text)
            }
        }




        lp.leftMargin= DpUtils.dpToPx(activity.resources,8f)
        lp.rightMargin= DpUtils.dpToPx(activity.resources,8f)

        // One listener is shared by every color circle. The tapped view supplies the color, so it
        // must be a ColorCircleView.
        val listener = View.OnClickListener { view ->
            if (highlightText.getSelectionEnd() == highlightText.getSelectionStart()) {
                asyncContext.uiThread {
                    activity.showNote(activity.getString(R.string.adv_highlight_selection_note))
                }
                return@OnClickListener
            }
            // A verse holds at most four text highlights. With four present, a fifth tap is
            // refused with a note.
            if (verse.highlights.size >= 4) {
                asyncContext.uiThread {
                    activity.showNote(activity.getString(R.string.adv_highlight_max_allowed_note))
                }
                return@OnClickListener
            }

            // A selection can run backwards, so start and end are ordered. A drag from 20 back to
            // 5 gives 5 to 20.
            val start = Math.min(highlightText.getSelectionStart(), highlightText.getSelectionEnd())
            val end = Math.max(highlightText.getSelectionStart(), highlightText.getSelectionEnd())


            val action = Chip(activity)
            action.setCloseIconResource(R.drawable.chip_close_circle)
            action.isCloseIconVisible=true
            val highlightColor = (view as ColorCircleView).mainColor
            val h = Highlight(start, end, highlightColor)
            // The highlight is stored before its end is clamped below. The list holds this same
            // object, so the clamp also changes the stored entry.
            verse.highlights.add(h)



            action.setOnCloseIconClickListener {
                // This handler removes the highlight from the list right away, and only the view
                // work is posted to the UI thread.
                verse.highlights.remove(h)

                asyncContext.uiThread {
                    group.removeView(action)
                    applyHighlights(highlightText, verse, false, titleView, null, 15f)

                }
            }


            // keep the highlight inside the verse text
            if(h.end>text.length){
                // For example, with text of 40 characters and a selection ending at 45, end
                // becomes 40.
                h.end = text.length
            }
            // This chip is bound directly, without uiThread, because click listeners already run
            // on the UI thread.
            bindHighlightChip(h, action, group, text)


            asyncContext.uiThread {
                applyHighlights(highlightText, verse, false, titleView, null, 15f)
            }


        }

        // highlightColors holds color resource ids, which are resolved to colors here.
        for (circle in activity.highlightColors) {
            val circleView = ColorCircleView(activity, null)
            circleView.setCircle(true)
            circleView.setBackgroundResource(R.drawable.ripple_bg)
            circleView.setColor(ContextCompat.getColor(activity, circle))
            circleView.setOnClickListener(listener)
            circleView.setClickable(true)

            asyncContext.uiThread {
                layout.addView(circleView, lp)
            }
        }



    }
}
