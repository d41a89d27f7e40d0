/*
 * Fills a caller-supplied map with BookItem skin presets, each stored under the same string passed
 * as its name, so writing an existing key replaces that entry. Colors arrive in three forms:
 * literals parsed with Color.parseColor (eight-digit forms put alpha first), Color constants, or
 * resource IDs; cursorCol stays an unparsed string. Arguments left out fall back to BookItem's own
 * defaults.
 */
package com.raltetra.bible.util

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.raltetra.bible.BackgroundSource
import com.raltetra.bible.BookItem
import et.tigrinya.tigrigna.bible.R

class SkinPresets
{
    companion object
    {
        // Every parseColor call runs eagerly, so a malformed literal throws
        // IllegalArgumentException partway, leaving the presets already written in the map. The
        // Context is used only by the Night preset, to resolve a color resource. Vintage is the
        // only preset with BackgroundSource.RESOURCE; the rest pass COLOR or take the default.
        fun addSkins(skins : HashMap<String, BookItem>, context: Context)
        {
            // Standard
            skins ["Vintage"] = BookItem("Vintage", bg= Color.parseColor("#aa1d05"), bgSrc= BackgroundSource.RESOURCE,
                bgRes=R.drawable.vintage, bar1= R.drawable.wood,
                cursorCol= "#7c4f01")
            // Amber and Amber2 share bg and cursor; Amber2 omits bgSrc, taking BookItem's default,
            // and also sets bar1 to its background color resource and boxFg to black.
            skins ["Amber"] = BookItem("Amber", bg= Color.parseColor("#aa1d05"), bgSrc= BackgroundSource.COLOR,
                bgRes= R.color.md_amber_50
                , cursorCol= "#ae2003")
            skins ["Amber2"] = BookItem("Amber2", bg= Color.parseColor("#aa1d05"), bgRes= R.color.md_amber_50,
                bar1= R.color.md_amber_50, boxFg= Color.BLACK, cursorCol= "#ae2003")

            // Shared value: Lime's floating background and Lime2's main bg.
            val limeAcc = Color.parseColor("#8AF8F681")

            skins ["Lime"] = BookItem("Lime", bg= Color.parseColor("#1B5E20"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_lime_theme, cursorCol= "#FF2B5000",
                bar1= R.drawable.green_bar, floatBg= limeAcc)
            // Lime2 reuses its bgRes as bar1, as Amber2, Teal2 and Blue2 also do, where Lime, Teal
            // and Blue use bar drawables.
            skins ["Lime2"] = BookItem("Lime2", cursorCol= "#FF2C4601", bg=limeAcc,
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_lime_theme, fg= Color.BLACK, boxFg=Color.BLACK,
                bar1= R.color.md_lime_theme, floatBg=Color.parseColor("#8AC7F18C"))


            // Teal
            skins ["Teal"] = BookItem("Teal", bg= Color.parseColor("#019063"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_teal_theme, cursorCol= "#FF103F31",
                bar1= R.drawable.teal_bar, floatBg= Color.parseColor("#ABA2E4DA"))
            // Teal2, Blue2, Coffee and Night are the only presets passing animate=false; Teal2 and
            // Blue2 also share the same boxTitleFg literal and LTGRAY fg.
            skins ["Teal2"] = BookItem("Teal2", cursorCol= "#FFFAC31C", bgSrc= BackgroundSource.COLOR, bg= Color.parseColor("#019063"),
            bgRes= R.color.md_teal_1000, fg= Color.LTGRAY, bar1= R.color.md_teal_1000,
                floatBg=Color.parseColor("#6D68AA73"), boxTitleFg= Color.parseColor("#FFF9A342"), animate= false)

            // Light Blue
            skins ["Blue"] = BookItem("Blue", bg= Color.parseColor("#056d99"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_blue_theme, cursorCol= "#024564",
                bar1= R.drawable.blue_bar, floatBg= Color.parseColor("#8A96DDE4"))
            skins ["Blue2"] = BookItem("Blue2", cursorCol= "#FFAAE2FC", bgSrc= BackgroundSource.COLOR, bg= Color.parseColor("#056d99"),
                bgRes= R.color.md_light_blue_1900, fg= Color.LTGRAY, bar1= R.color.md_light_blue_1900,
                floatBg=Color.parseColor("#8A447D96"), boxTitleFg= Color.parseColor("#FFF9A342"), animate= false)

            // Pink
            skins ["Pink"] = BookItem("Pink", bg= Color.parseColor("#FFbE5aa4"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_pink_theme, cursorCol= "#FFA0545F",
                bar1= R.color.md_pink_theme, floatBg= Color.parseColor("#8AF1C6CC"), boxFg=Color.BLACK)

            // Coffee
            skins ["Coffee"] = BookItem("Coffee", bg= Color.parseColor("#FFB47D73"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_coffee_bar, cursorCol= "#FFFAC09C",
                bar1= R.color.md_coffee_bar, floatBg= Color.parseColor("#AB8B604A"), boxTitleFg= Color.parseColor("#FFFEE66E"),
                fg= Color.WHITE, animate= false)


            // White & Grey
            skins ["White"] = BookItem("White", bg= Color.parseColor("#d34102"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_white_100,  cursorCol= "#FF7E0A0A", boxFg= Color.BLACK,
                bar1= R.color.md_white_100)
            // White, Grey, Antique and Gold share one bg literal; Grey alone among them sets fg.
            skins ["Grey"] = BookItem("Grey", bg= Color.parseColor("#d34102"), fg= Color.parseColor("#FF292929"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_grey_theme, cursorCol= "#000000", boxFg=Color.BLACK,
                bar1= R.color.md_grey_theme, floatBg= Color.parseColor("#8AFFFFF1"))

            // Antique
            skins ["Antique"] = BookItem("Antique", bg= Color.parseColor("#d34102"),
                cursorCol= "#aa6d02",
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_white_100,
                bar1= R.drawable.wood)

            // Gold is the only preset that sets boxBg. Night, after it, is the only one that sets
            // boxTitle (as an unparsed string), boxTitleBg and floatFg.
            skins ["Gold"] = BookItem("Gold", bg= Color.parseColor("#d34102"), cursorCol= "#FF942F01",
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.gold_theme, boxFg= Color.parseColor("#FF584D3C"),
                bar1= R.color.gold_theme, boxBg= Color.parseColor("#58878786"))

            // Night
            skins ["Night"] = BookItem("Night", fg= ContextCompat.getColor(context, R.color.md_grey_300), bg= Color.parseColor("#edddc814"),
                bgSrc= BackgroundSource.COLOR, bgRes= R.color.md_grey_850,  cursorCol= "#dda814", floatBg= Color.parseColor("#FF474747"),
                bar1= R.drawable.black_bar, floatFg= Color.GRAY, boxTitle= "#afff8800", boxTitleFg= Color.parseColor("#F57F17"),
                boxTitleBg= Color.GRAY, animate= false)
        }
    }
}
