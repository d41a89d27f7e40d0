/*
 * Shows reading plans as horizontally sized cards in a RecyclerView and turns button taps into
 * plan start, stop and reminder actions. Assigning plans fills each item's completed count from
 * shared preferences and then refreshes the whole list. A plan counts as started when its
 * startTime is above zero, and that test decides the button text, the notice and whether the
 * reminder button is shown. Stopping a plan clears its stored start time, progress and reminder,
 * tells the listener and redraws the card. Starting a plan, or tapping the reminder button, is
 * handed to PlansFragment.showAlarmDialog along with this adapter and the card position.
 */
package com.raltetra.bible.plans

import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.App
import com.raltetra.bible.TextDirectionUtils
import com.raltetra.bible.model.ReadingPlan
import com.raltetra.bible.recievers.ReminderScheduler
import et.tigrinya.tigrigna.bible.R
import java.util.Calendar

class PlanAdapter(val fragment:Fragment): RecyclerView.Adapter<PlanAdapter.PlanViewHolder>() {


    /**
     * Holds the plan items; the setter mutates the items it receives by overwriting their
     * completedCount.
     */
    var plans: ArrayList<ReadingPlan.PlanItem>? = null
        get() = field
        set(value) {
            field = value
            value?.let {
                val prefs = App.ensureInitialized().preferences
                for(plan in it){
                    // The preference key is "complete" followed by the plan's progress key; a
                    // missing key reads as 0.
                    plan.completedCount = prefs.getInt("complete"+ReadingPlan.progressKey(plan.planKey),0)
                }
            }
            notifyDataSetChanged()
        }
    var listener: OnPlanClickListener? = null

    override fun getItemCount() = plans?.size ?: 0

    /**
     * Positions outside 0 until itemCount, including RecyclerView's -1 "no position", give null
     * instead of throwing.
     */
    fun getPlan(pos: Int) = if (pos >= 0 && pos < itemCount) {
        plans?.get(pos)
    } else null

    /**
     * first returns null only when plans is null; with a list and no matching id it throws
     * NoSuchElementException.
     */
    fun findPlanById(id: Int) = plans?.first { it.id == id}


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PlanViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        // Inflating with the parent but without attaching gives the view layoutParams that the
        // sizing below can change.
        val planLayout = inflater.inflate(R.layout.plan_layout, viewGroup, false)
        val params = planLayout.layoutParams
        if(params != null) {
            // plans are half width only for landscape
            val isPortrait = fragment.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            // On a 1080-pixel-wide portrait screen a card is 1080 × 0.85 = 918 px wide; in
            // landscape at 1920 × 1080 it is 921 px wide and 691 px tall.
            val weight = if (isPortrait) .85f else .48f
            val currentWidth = fragment.resources.displayMetrics.widthPixels.toFloat()
            params.width = (currentWidth * weight).toInt()
            if(!isPortrait){
                val currentHeight = fragment.resources.displayMetrics.heightPixels.toFloat()
                params.height = (currentHeight * .64f).toInt()
            }
        }
        return PlanViewHolder(planLayout)
    }

    override fun onBindViewHolder(vholder: PlanViewHolder, pos: Int) {
        val plan = plans?.get(pos)

        // do nothing if no plan exists
        if(plan == null) return

        // update start button
        val started = plan.startTime > 0
        // The reminder button is only visible on started plans, so a reminder can only be changed
        // after a plan has started.
        vholder.startedNoticeView.visibility = if(started)View.VISIBLE else View.GONE
        vholder.startButton.run {
            if(started){
                setTextColor(Color.RED)
                text = "STOP"
                vholder.reminderButton.visibility = View.VISIBLE
            } else {
                setTextColor(App.skin.accentColor)
                text = "START"
                vholder.reminderButton.visibility = View.GONE
            }
        }

        // update the reminder button
        if(plan.reminderTime > 0) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = plan.reminderTime
            // reminderTime is epoch milliseconds, shown as a 12-hour time in the device's default
            // time zone with an AM/PM suffix.
            vholder.reminderButton.text = "${TextDirectionUtils.formatHour(cal[Calendar.HOUR])}:${TextDirectionUtils.formatMinute(cal[Calendar.MINUTE])} ${if (cal[Calendar.AM_PM] == Calendar.AM) "AM" else "PM"}"
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                vholder.reminderButton,
                R.drawable.ic_action_reminder_on,
                0,
                0,
                0
            )

        }else{
            vholder.reminderButton.text = "OFF"
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                vholder.reminderButton,
                R.drawable.ic_action_add_alarm,
                0,
                0,
                0
            )
        }

        // update plan details

        vholder.durationView.text = plan.days.toString()
        vholder.titleView.text = plan.name
        vholder.descriptionView.text = plan.description

        // update completion
        vholder.completedCountView.text = plan.completedCount.toString()

    }

    inner class PlanViewHolder(v: View):RecyclerView.ViewHolder(v) {
        val startButton: TextView = v.findViewById(R.id.start_btn)
        val reminderButton: TextView = v.findViewById(R.id.set_reminder_btn)
        val startedNoticeView: TextView = v.findViewById(R.id.started_notice)
        val durationView = v.findViewById<TextView>(R.id.duration_tv)
        val titleView = v.findViewById<TextView>(R.id.plan_title)
        val descriptionView = v.findViewById<TextView>(R.id.plan_description)
        val completedCountView = v.findViewById<TextView>(R.id.completed_count)
        init {

            startButton.setOnClickListener {
                // adapterPosition is -1 while a layout change is pending; getPlan gives null then.
                getPlan(adapterPosition)?.let {plan->
                    if(plan.startTime > 0){
                        MaterialDialog.Builder(fragment.requireActivity()).run {
                            title(R.string.confirm)
                            content(R.string.stop_rp_notification)
                            // The button labels are swapped, so the "Yes" answer that stops the
                            // plan is wired to the negative callback.
                            positiveText("No")
                            negativeText("Yes")
                            onNegative(object: MaterialDialog.SingleButtonCallback{
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // Setting -1 makes the startTime > 0 test fail, so the rebind
                                    // shows the plan as not started.
                                    plan.startTime = -1
                                    App.ensureInitialized().database.setPlanStartTime(plan.id, -1)
                                    App.ensureInitialized().database.resetProgress(ReadingPlan.progressKey(plan.planKey))
                                    ReminderScheduler.cancelReminder(plan)
                                    // Puts the changed item back at the card's current position
                                    // before the listener and the redraw see it.
                                    plans?.set(adapterPosition, plan)
                                    listener?.onPlanClick(plan)
                                    notifyItemChanged(adapterPosition)
                                }

                            })
                            show()
                        }
                    }else{
                        // For a plan that has not started, the alarm dialog gets this adapter and
                        // position so it can update the card itself.
                        PlansFragment.showAlarmDialog(fragment.requireActivity(), plan, this@PlanAdapter, adapterPosition)
                    }
                }

            }

            reminderButton.setOnClickListener {
                // No null check here, so at position -1 a null plan is passed on to
                // showAlarmDialog.
                val plan = getPlan(adapterPosition)
                PlansFragment.showAlarmDialog(fragment.requireActivity(), plan, this@PlanAdapter, adapterPosition)
            }

        }

    }

    /**
     * Implemented by the host; called with a plan after the user confirms stopping it.
     */
    interface OnPlanClickListener{
        fun onPlanClick(plan: ReadingPlan.PlanItem)
    }
}
