package com.raltetra.bible.layouts

import com.raltetra.bible.util.TextSticker

/**
 * Where the verse picture's stickers (verse text, reference, bible name) stand on each background.
 * Every background uses the default places; ids without their own layout (-1 for a picked image or
 * a colour) get the default.
 */
class LayoutRegistry private constructor() {
    private val layouts = HashMap<Int, TextLayout>()

    fun getLayout(resId: Int): TextLayout = layouts[resId] ?: DEFAULT

    /** Places, in percent of the picture, given in the order of the stickers. */
    class TextLayout(private vararg val slots: Slot) {
        fun applyTo(stickers: ArrayList<TextSticker>?) {
            if (stickers == null) return
            for (i in 0 until minOf(slots.size, stickers.size)) {
                stickers[i].posX = slots[i].posX
                stickers[i].posY = slots[i].posY
                stickers[i].widthPercent = slots[i].widthPercent
            }
        }
    }

    class Slot(val posX: Float, val posY: Float, val widthPercent: Float)

    companion object {
        private val DEFAULT = TextLayout(Slot(10f, 15f, 80f), Slot(0f, 86f, 100f), Slot(1f, 94f, 98f))
        private var instance: LayoutRegistry? = null

        fun getInstance(): LayoutRegistry = instance ?: LayoutRegistry().also { instance = it }
    }
}
