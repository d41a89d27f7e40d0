/*
 * Lists the app's titles in a RecyclerView. A tapped title opens a TitleViewer, or, when the
 * activity was started with chooseTitleAction, is returned as the result and the screen finishes.
 * onCreate loads the shared title data on a background thread with doAsync, then builds the
 * adapter on the UI thread and attaches the click handler. The options menu adds new titles to the
 * front of the shared list and saves them, and onResume pushes the current list back to the
 * adapter.
 */
package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.uiThread

class TitleActivity : BaseActivity() {

    private var toolbar: Toolbar? = null
    var recycler: RecyclerView? = null
    var adapter: TitleAdapter? = null

    var pickMode = false

    private val selectableBookTitles = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        if (App.skin.name == "Night") {
            setTheme(R.style.Fyn_AppThemeDark)

        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_title)

        // pickMode is reset first, then updatePickMode sets it from the launching intent's action.
        pickMode = false
        updatePickMode(intent)

        toolbar = findViewById(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar!!)
        }
        recycler = findViewById(R.id.titleRecycler)

        val loadProgress: View = findViewById(R.id.load_progress)
        // The spinner is shown only while titles are not yet loaded, and the uiThread block hides
        // it in either case.
        if (!App.ensureInitialized().titlesLoaded) {
            loadProgress.visibility = View.VISIBLE
        }

        doAsync {
            // initialize runs off the main thread, and the adapter is created only after it
            // returns.
            App.ensureInitialized().initialize()
            uiThread {
                loadProgress.visibility = View.GONE
                adapter = TitleAdapter(this@TitleActivity, App.ensureInitialized().titles)
                recycler?.apply {
                    layoutManager = LinearLayoutManager(this@TitleActivity,
                            LinearLayoutManager.VERTICAL, false)
                    adapter = this@TitleActivity.adapter
                }
                // pickMode is read at tap time, so an onNewIntent that arrives later changes what
                // the next tap does.
                adapter?.setItemClickListener {
                    if (pickMode) {
                        val intent = Intent()
                        // The tapped item is stored under titleSelectionResult so the calling
                        // activity can read it from the result intent.
                        intent.putExtra(titleSelectionResult, it)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        val intent = Intent(this@TitleActivity, TitleViewer::class.java)
                        intent.putExtra(TitleViewer.getTitleExtraKey(), it)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titles_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * This re-evaluates pick mode when an existing instance receives a new intent; a null intent
     * changes nothing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            updatePickMode(it)
            reloadTitles()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (it.itemId == R.id.add_new_title) {
                showAddTitleDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * adapter stays null until the background load finishes, so an onResume that runs before then
     * does nothing here.
     */
    override fun onResume() {
        super.onResume()
        adapter?.setTitles(App.ensureInitialized().titles)
    }

    private fun addTitle(editable: Editable?) {
        editable?.let {
            // A null or empty input adds nothing. Otherwise the title goes to index 0 so it shows
            // at the top, and it is saved after the adapter is notified.
            if (it.length != 0) {
                val title = Title()
                title.title = it.toString()
                App.ensureInitialized().titles.add(0, title)
                adapter?.notifyDataSetChanged()
                App.ensureInitialized().saveTitle(title, null, true)
            }
        }
    }

    private fun reloadTitles() {
    }

    private fun updatePickMode(intent: Intent) {
        // Any other action, or no action at all, turns pick mode off.
        pickMode = intent.action == chooseTitleAction
        if (pickMode) {
            val toast: Toast = Toast.makeText(this, "select TITLE", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    private fun showAddTitleDialog() {
        alert {
            title = "New Title/Category"
            customView {
                val editableView = editText {
                    hint = "New Category/Title"
                }
                positiveButton("ADD", { addTitle(editableView.text) })
            }
        }.show()
    }

    companion object {
        val titleSelectionResult = "title.selection.result"
        val chooseTitleAction = "com.raltetra.bible.action_choose_title"
    }

}
