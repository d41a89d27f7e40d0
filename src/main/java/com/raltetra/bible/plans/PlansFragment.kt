package com.raltetra.bible.plans

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.ReadingPlanActivity
import com.raltetra.bible.model.ReadingPlan
import com.raltetra.bible.recievers.ReminderScheduler
import et.tigrinya.tigrigna.bible.R
import java.util.Calendar

/**
 * The plan cards, and the readings of the chosen started plan, checked when read; a long press
 * opens a reading in the reading screen.
 */
class PlansFragment : Fragment(), PlanAdapter.OnPlanClickListener {
    private lateinit var adapter: PlanAdapter
    private lateinit var readingsView: ListView
    private var shownPlan: ReadingPlan? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_plans, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = PlanAdapter(this)
        adapter.listener = this
        adapter.plans = App.ensureInitialized().database.plans
        view.findViewById<RecyclerView>(R.id.plans_rv).let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = adapter
        }
        readingsView = view.findViewById(R.id.readings_lv)
        readingsView.setOnItemClickListener { _, _, position, _ ->
            val plan = shownPlan ?: return@setOnItemClickListener
            App.instance.database.setReadingRead(ReadingPlan.progressKey(plan.item.planKey), position, readingsView.isItemChecked(position))
        }
        readingsView.setOnItemLongClickListener { _, _, position, _ ->
            shownPlan?.let { openReading(it.readings.flatten()[position]) }
            true
        }
        val plans = adapter.plans!!
        val id = requireActivity().intent.getIntExtra(ReadingPlanActivity.EXTRA_PLAN_ID, -1)
        (plans.firstOrNull { it.id == id } ?: plans.firstOrNull { it.startTime > 0 })?.let { onPlanClick(it) }
    }

    /** Shows the readings of a started plan, from today's on, and clears them for a stopped one. */
    override fun onPlanClick(plan: ReadingPlan.PlanItem) {
        shownPlan = if (plan.startTime > 0) loadPlan(plan.id, adapter.plans!!) else null
        val readings = shownPlan?.readings ?: emptyList()
        readingsView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice,
                readings.flatMapIndexed { day, list -> list.map { getString(R.string.plan_day, day + 1, it) } })
        val read = shownPlan?.let { getReadVerses(it).read } ?: emptySet<Int>()
        read.forEach { readingsView.setItemChecked(it, true) }
        val today = ((System.currentTimeMillis() - plan.startTime) / DateUtils.DAY_IN_MILLIS).toInt()
        readingsView.setSelection(readings.take(today).sumOf { it.size })
    }

    /** Opens a reading such as "Genesis 1" at its chapter in the reading screen. */
    private fun openReading(reading: String) {
        val name = reading.substringBeforeLast(' ')
        val chapter = reading.substringAfterLast(' ').toIntOrNull() ?: 1
        for (part in App.instance.position.bible?.parts ?: return) {
            val book = part.books.indexOfFirst { it.name == name }
            if (book >= 0) {
                val bundle = Bundle()
                bundle.putIntArray(MainActivity.positionKey(), intArrayOf(part.position, book, chapter))
                startActivity(MainActivity.newIntent(requireContext()).putExtra(MainActivity.openVerseKey(), true)
                        .putExtra("bundle", bundle))
                return
            }
        }
    }

    companion object {
        /**
         * Asks for the daily reminder time; a plan that has not started starts with it. The reminder
         * is then scheduled and the card redrawn.
         */
        fun showAlarmDialog(activity: FragmentActivity, plan: ReadingPlan.PlanItem?, adapter: PlanAdapter, position: Int) {
            plan ?: return
            val time = Calendar.getInstance()
            if (plan.reminderTime > 0) time.timeInMillis = plan.reminderTime
            TimePickerDialog(activity, { _, hour, minute ->
                val database = App.instance.database
                time.timeInMillis = System.currentTimeMillis()
                time.set(Calendar.HOUR_OF_DAY, hour)
                time.set(Calendar.MINUTE, minute)
                time.set(Calendar.SECOND, 0)
                time.set(Calendar.MILLISECOND, 0)
                if (plan.startTime <= 0) {
                    plan.startTime = System.currentTimeMillis()
                    database.setPlanStartTime(plan.id, plan.startTime)
                    plan.nextDate = time.timeInMillis
                    database.setNextDate(plan.id, plan.nextDate)
                }
                plan.reminderTime = time.timeInMillis
                database.setReminderTime(plan, plan.reminderTime)
                ReminderScheduler.scheduleReminder(plan)
                adapter.notifyItemChanged(position)
                adapter.listener?.onPlanClick(plan)
            }, time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE], false).show()
        }

        /** The plan of [planId] among [plans] with its readings from the plan file; null if either is missing. */
        fun loadPlan(planId: Int, plans: List<ReadingPlan.PlanItem>): ReadingPlan? {
            val item = plans.firstOrNull { it.id == planId } ?: return null
            val file = ReadingPlan.readPlanFile(App.instance)
            for (i in 0 until file.length()) {
                val plan = file.getJSONObject(i)
                if (plan.getString("key") != item.planKey) continue
                val days = plan.getJSONArray("days")
                return ReadingPlan(item, List(days.length()) { d -> days.getJSONArray(d).let { day -> List(day.length()) { day.getString(it) } } })
            }
            return null
        }

        fun getReadVerses(plan: ReadingPlan) =
                ReadingPlan.ReadVerses(App.instance.database.getReadReadings(ReadingPlan.progressKey(plan.item.planKey)))

        /** The number of readings over all days. */
        fun totalVerses(plan: ReadingPlan) = plan.readings.sumOf { it.size }
    }
}
