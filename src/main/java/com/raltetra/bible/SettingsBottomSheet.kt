/*
 * Shows the settings layout in a Material bottom sheet that follows the app's light or dark theme,
 * sized to 40% of screen height with transparent backgrounds. The SettingsListener given at
 * construction wires up the inflated view in onCreateView and is told onDismiss when the view is
 * destroyed. A sheet recreated from saved state dismisses itself at once, because a recreated
 * fragment does not receive the constructor's listener.
 */
package com.raltetra.bible

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.yalantis.ucrop.R

import java.util.HashMap

class SettingsBottomSheet(private val viewBindListener: SettingsListener? = null) : com.google.android.material.bottomsheet.BottomSheetDialogFragment() {

    /**
     * Only ever cleared in this class.
     */
    private var viewCache: HashMap<Any, Any>? = null

    interface SettingsListener {
        fun onViewBound(view: View, sheet: SettingsBottomSheet)
        fun onDismiss()
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        dialog?.let { d ->
            d.window?.let { window ->
                val dm = resources.displayMetrics
                // On a screen 2000 pixels tall the sheet gets 800 pixels.
                val height = dm.heightPixels * 0.4
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
                // The sheet frame found by this id gets a transparent background, so the window's
                // own transparency shows through.
                window.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state means the system recreated the fragment, so the sheet is closed instead of
        // being shown without its listener.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflater is wrapped in the theme matching the current light or dark setting, so the
        // sheet follows it rather than the dialog's default theme.
        val themedInflater = LayoutInflater.from(ContextThemeWrapper(activity,
            if(App.settings.isLightTheme) et.tigrinya.tigrigna.bible.R.style.AppTheme else et.tigrinya.tigrigna.bible.R.style.Fyn_AppThemeDark))

        val view = themedInflater.inflate(et.tigrinya.tigrigna.bible.R.layout.settings_bs, container, false)

        dialog?.let { d ->
            d.window?.let { dw ->
                dw.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // The listener binds the view only when a dialog exists.
            viewBindListener?.onViewBound(view, this)
            d.setTitle(et.tigrinya.tigrigna.bible.R.string.action_settings)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener hears about dismissal when the view is torn down, whichever way the sheet
        // closed.
        viewBindListener?.onDismiss()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }
}
