/*
 * Builds a shareable image of the selected verse: a DrawingView shows a background picture with
 * text stickers for the verse, its label and the Bible name, which the user can restyle, resize
 * and re-emphasize before saving or sharing. onCreate wires every control once, then setVerseText
 * rebuilds all stickers from App.instance.selectedVerse and the shared selectionPoint that
 * showEmphasisDialog sets. The horizontal image strip drives selectImage: position 0 starts the
 * pick, crop and onActivityResult chain, position 1 opens a colour picker, and later positions set
 * a drawable or file background. Saving and sharing both go through DrawingView.saveImage, and
 * sharing wraps the resulting file in a FileProvider content URI.
 */
package com.raltetra.bible

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.layouts.LayoutRegistry
import com.raltetra.bible.util.ActionLinearLayout
import com.raltetra.bible.util.ColorUtils
import com.raltetra.bible.util.DrawingView
import com.raltetra.bible.util.FontStyleView
import com.raltetra.bible.util.StackLayout
import com.raltetra.bible.util.ItemStripLayout
import com.raltetra.bible.util.TextSticker
import com.yalantis.ucrop.UCrop
import et.tigrinya.tigrigna.bible.R
import kotlinx.android.synthetic.main.activity_image_creater.imageRecycler
import yuku.ambilwarna.AmbilWarnaDialog
import java.io.File
import java.util.ArrayList

/**
 * Needs App.instance.selectedVerse to be set before launch; without it the screen only offers a
 * dialog that finishes it.
 */
class ImageCreaterActivity : BaseActivity() {
    /**
     * The setter is private but the getter is public, so ResetDialogListener can reach the view.
     * It is assigned in onCreate and is null before that, hence the safe calls throughout.
     */
    var drawingView: DrawingView? = null
        private set
    /**
     * Created in code in onCreate and added to the editing tools container; its style controls
     * report to the listener defined there.
     */
    var fontStyleView: FontStyleView? = null
        private set
    /**
     * Order matters: index 0 is the gallery entry and index 1 the colour entry, matching the
     * positions selectImage branches on. Built-in drawables and any entries parsed from online.xml
     * follow.
     */
    private var images: ArrayList<ImageData>? = null
    private var imageAdapter: ImageAdapter? = null
    private var editingToolsContainer: LinearLayout? = null

    /**
     * Created lazily by showEmphasisDialog and reused by every later call.
     */
    private var editText: EditText? = null

    /**
     * Request code for the gallery chooser; onActivityResult matches it before starting the crop.
     */
    private val REQ_PICK: Int = 847

    // start/end of the emphasized part of the verse text
    private val selectionPoint = Point()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_creater)

        drawingView = findViewById<View>(R.id.drawingView) as DrawingView

        // mkdir makes only the final .BibleImg folder named in the companion object.
        if (!imageDir.exists()) {
            imageDir.mkdir()
        }
        val verse = App.instance.selectedVerse
        // Without a selected verse nothing can be drawn, so the dialog's Close finishes the
        // activity and the rest of the setup is skipped.
        if (verse == null) {
            MaterialDialog.Builder(this).also { builder ->
                builder.content("Unexpected Error...\n Please try again.")
                builder.positiveText("Close")
                builder.onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        this@ImageCreaterActivity.finish()
                    }
                })
                builder.show()
            }
            return
        }
        // Cleaning strips formatting, removes every occurrence of the verse-number string (not
        // only a leading one) and trims edge spaces. setVerseText repeats these exact steps.
        var text = verse.getVerse()
        val verseNum = verse.getVerseNum()
        text = text.removeYesFormating()
        text = text.replace(verseNum, "")
        text = trimSpaces(text)
        LayoutRegistry.getInstance()
        // Builds the initial stickers before any of the listeners below exist.
        setVerseText(verse)

        val size_seekbar = findViewById<View>(R.id.size_seekbar) as AppCompatSeekBar
        // When the user taps a sticker, the style panel and size slider are synced to it; a null
        // sticker still reaches setStyle.
        drawingView?.setOnTextSelctedListner(object : DrawingView.TextSelectListener {
            override fun onTextSelected(sticker: TextSticker?) {
                fontStyleView?.setStyle(sticker)
                if (sticker != null) {
                    // Setting progress here calls onProgressChanged with fromUser false, which the
                    // size listener ignores, so syncing the slider does not resize the text.
                    size_seekbar.progress = sticker.textHeight
                }
            }
        })
        editingToolsContainer = findViewById(R.id.editing_tools_container)

        val editModeSwitch = findViewById<View>(R.id.edit_mode_switch) as SwitchCompat
        editModeSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                setEditMode(isChecked)
            }
        })

        // Default background. Editing starts off and is turned on by the edit mode switch through
        // setEditMode.
        drawingView?.setImageResource(R.drawable.header_ten)
        drawingView?.setEditable(false)

        size_seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    drawingView?.setTextHeight(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        val onActionListener: ActionLinearLayout.OnActionListener = object : ActionLinearLayout.OnActionListener {
            override fun onFontStyleChanged(
                fontItem: FontStyleView.FontItem?, isBold: Boolean, isItalic: Boolean,
                isUnderline: Boolean, isStrike: Boolean, color: Int,
                alignment: Layout.Alignment?
            ) {
                // The toast is only a warning; setTextStyle is still called when nothing is
                // selected.
                if (drawingView?.getSelectedText() == null) {
                    val toast = Toast.makeText(
                        this@ImageCreaterActivity, "Click on the text first",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
                drawingView?.setTextStyle(fontItem, isBold, isItalic, isUnderline, isStrike, color, alignment)
            }

            // A style change made on the sticker itself only needs a redraw.
            override fun onStyleChanged(sticker: TextSticker?) {
                drawingView?.invalidate()
            }
        }

        this.fontStyleView = FontStyleView(this)
        fontStyleView?.setOnActionListner(onActionListener)
        editingToolsContainer?.addView(fontStyleView)
        // The lambda captures the text cleaned above, so the dialog's indices refer to text that
        // setVerseText rebuilds with the same cleaning steps.
        fontStyleView?.emphasizeButton?.setOnClickListener { showEmphasisDialog(text, verse) }

        imageRecycler.setLayoutManager(
            LinearLayoutManager(
                this,
                RecyclerView.HORIZONTAL, false
            )
        )
        imageRecycler.setHasFixedSize(true)
        // Built-in backgrounds; they follow the two action entries, so their list positions start
        // at 2.
        val imageArray = intArrayOf(
            R.drawable.nav_header,R.drawable.header_eight,
            R.drawable.header_nine,R.drawable.header_ten,
            R.drawable.header_seven,R.drawable.header_six,
            R.drawable.header_five, R.drawable.header,
            R.drawable.header_two,R.drawable.header_three,
            R.drawable.header_four
        )
        images = ArrayList<ImageData>()

        // The two action tiles. selectImage tests positions 0 and 1 rather than their content, so
        // they must stay first and in this order.
        val galImage = ImageData("Image Color", null, true, true)
        galImage.imageResId = R.drawable.gallery_pick
        val colorImage = ImageData("Pick Color", null, true, true)
        colorImage.imageResId = R.drawable.color_pallate
        images!!.add(galImage)
        images!!.add(colorImage)

        for (i in imageArray) {
            val imageData = ImageData("sample", null, true, true)
            imageData.imageResId = i
            images!!.add(imageData)
        }
        // Backgrounds parsed from online.xml, when the file exists, are appended after the
        // built-in ones.
        val onlineFile = File(filesDir, "online.xml")
        if (onlineFile.exists()) ImageListParser.parseImages(onlineFile, images!!)
        imageAdapter = ImageAdapter(this, images)
        // Item clicks pass the adapter position, which is used as an index into images.
        imageAdapter!!.setOnItemClick { selectImage(it) }
        imageRecycler.setAdapter(imageAdapter)

        val save = findViewById<View>(R.id.save_image)
        val reset = findViewById<View>(R.id.reset)
        val share = findViewById<View>(R.id.share_image)
        val shareFacebook = findViewById<View>(R.id.share_facebook)

        // Reset asks for confirmation and then rebuilds the stickers from the same verse with the
        // current selectionPoint, so any emphasis is kept.
        reset.setOnClickListener(ResetClickListener(this, verse))
        save.setOnClickListener { requestStoragePermissionAndSave() }
        share.setOnClickListener { shareImage() }
        shareFacebook.setOnClickListener { shareToFacebook() }
        // Drops any selection left from setup, then applies the default font with bold on and
        // italic, underline and strike off.
        drawingView?.clearSelection()

        // White and a null alignment are passed as the initial colour and alignment.
        drawingView?.setTextStyle(App.instance.fontManager.getFont(App.instance.fontManager.defaultFontName), true, false, false, false, Color.WHITE, null)
    }

    /**
     * Saves only after the storage permission is granted. A plain denial opens a dialog whose
     * GRANT asks again through PermissionRetryListener, while a permanent denial only shows a
     * toast.
     */
    private fun requestStoragePermissionAndSave() {
        val request = this.askPermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), { saveToGallery() }).runtimePermission()
        request.onDenied(object : com.github.florent37.runtimepermission.callbacks.DeniedCallback {
            override fun onDenied(result: com.github.florent37.runtimepermission.PermissionResult) {
                MaterialDialog.Builder(this@ImageCreaterActivity).also { builder ->
                    builder.title("Permission Required")
                    builder.content("This app needs permission to write on external storage to save images with verse. Grant us this permission?")
                    builder.positiveText("GRANT")
                    builder.onPositive(PermissionRetryListener(result))
                    builder.negativeText("STILL DENY")
                    builder.onNegative(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            Toast.makeText(this@ImageCreaterActivity, "Permission Error", Toast.LENGTH_SHORT).show()
                        }
                    })
                    builder.show()
                }
            }
        })
        request.onForeverDenied(object : com.github.florent37.runtimepermission.callbacks.ForeverDeniedCallback {
            override fun onForeverDenied(result: com.github.florent37.runtimepermission.PermissionResult) {
                Toast.makeText(this@ImageCreaterActivity, "Permission Error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun saveToGallery() {
        showSavingToast()
        // A null result from saveImage is reported as a failed save; the false argument differs
        // from the true used by both share paths.
        if (drawingView?.saveImage(false) == null) {
            Toast.makeText(this, "ERROR! Image not Saved.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Successfully Saved.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSavingToast(): Toast {
        val toast = Toast.makeText(this, "Saving...", Toast.LENGTH_SHORT)
        toast.show()
        return toast
    }

    override fun onDestroy() {
        // Releases the drawing view's resources before the activity is torn down.
        drawingView?.recycle()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        imageAdapter?.setListener(null)
    }

    /**
     * Lets the user mark the part of the verse to emphasize. The chosen range lands in
     * selectionPoint, and setVerseText rebuilds the stickers from it.
     */
    private fun showEmphasisDialog(text: String, verse: Verse) {
        if (this.editText == null){
            // Built on the application context with the skin's text colour and kept in the field
            // for reuse.
            this.editText = EditText(App.instance)
            this.editText!!.setTextIsSelectable(true)
            this.editText!!.setTextColor(App.skin.textColor)
            this.editText!!.setTextSize(17f)
        }

        this.editText!!.setText(text)
        // preselect the middle word of the verse
        val words = text.split(" ")
        val middle = words[words.size / 2]
        val middleStart = text.indexOf(" $middle ")
        if (middleStart >= 0) {
            this.editText!!.setSelection(middleStart, middleStart + " $middle ".length)
        }

        MaterialDialog.Builder(this).also { builder ->
            builder.title(getString(R.string.emphasis_notice))
            builder.theme(App.skin.dialogTheme)
            builder.customView(this.editText!!, true)
            builder.positiveText("Emphasize selected")
            builder.onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    // Stores the EditText selection as x = start and y = end; setVerseText trims
                    // the spaces the range includes.
                    selectionPoint.set(editText!!.selectionStart, editText!!.selectionEnd)
                    setVerseText(verse)
                }
            })
            builder.negativeText("Don't Emphasize")
            builder.onNegative(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    // Clearing the range makes setVerseText draw the whole verse as one sticker.
                    selectionPoint.set(0, 0)
                    setVerseText(verse)
                }
            })
            builder.neutralText("Cancel")
            builder.onNeutral(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                   // Cancel clears the range without rebuilding. The current stickers stay until
                   // the next rebuild, which then draws plain text.
                   selectionPoint.set(0,0)
                }
            })
            builder.show()
        }
    }

    /**
     * pos indexes images; 0 and 1 are the action entries added first in onCreate.
     */
    private fun selectImage(pos: Int) {
        if (pos == 0) {
            pickImage()
        } else if (pos == 1) {
            // The picker starts from the first colour of the current colour mode, or from black
            // when none is set.
            val oldColors = drawingView?.getColorMode()
            val color = if (oldColors != null) oldColors[0] else Color.BLACK
            AmbilWarnaDialog(
                this,
                color,
                false,
                object : AmbilWarnaDialog.OnAmbilWarnaListener {
                    override fun onOk(dialog: AmbilWarnaDialog?, i: Int) {
                        // The chosen colour is paired with ColorUtils.shade of it at 0.4f, and
                        // both are passed as the colour mode.
                        val colors = intArrayOf(i, ColorUtils.shade(i, 0.4f))
                        drawingView?.setColorMode(colors)
                    }

                    override fun onCancel(dialog: AmbilWarnaDialog?) {}
                }
            )
                .show()
        } else {
            // Entries past index 1 are backgrounds; if the list is missing, the call ends here.
            val data = images?.get(pos) ?: return
            if (data.isResource) {
                drawingView?.setImageResource(data.imageResId)
                // The registry layout for the chosen drawable is applied to the stickers only when
                // no emphasis layout set is active, so an emphasized verse keeps its StackLayout.
                if (drawingView!!.getLayoutSet() == null){
                    val layout = LayoutRegistry.getInstance().getLayout(data.imageResId)
                    layout.applyTo(drawingView?.getTextDrawData())
                }
            } else {
                // File-backed entries load by file URI; a null file leaves the background
                // unchanged.
                val imgFile = data.file
                if (imgFile != null) drawingView?.setImageURI(Uri.fromFile(imgFile))
            }
        }
    }

    /**
     * Opens the system chooser for a gallery image, passing an empty permission list. The result
     * returns to onActivityResult with REQ_PICK, which hands the URI to startCrop. Denials are
     * handled as in the save path, using StoragePermissionRetryListener and NoOpDialogListener.
     */
    private fun pickImage() {
        val request = this.askPermission(arrayOf<String>(), {
            val intent = Intent.createChooser(
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                "PICK IMAGE"
            )
            startActivityForResult(intent, this.REQ_PICK)
        }).runtimePermission()
        request.onDenied(object : com.github.florent37.runtimepermission.callbacks.DeniedCallback {
            override fun onDenied(result: com.github.florent37.runtimepermission.PermissionResult) {
                MaterialDialog.Builder(this@ImageCreaterActivity).also { builder ->
                    builder.title("Permission Required")
                    builder.content("This app needs permission to read/write on external storage to store important data like configurations, bible translations and other files that are important for this app to function as expected. Grant us this permission?")
                    builder.positiveText("GRANT")
                    builder.onPositive(StoragePermissionRetryListener(result))
                    builder.negativeText("STILL DENY")
                    builder.onNegative(NoOpDialogListener)
                    builder.show()
                }
            }
        })
        request.onForeverDenied(object : com.github.florent37.runtimepermission.callbacks.ForeverDeniedCallback {
            override fun onForeverDenied(result: com.github.florent37.runtimepermission.PermissionResult) {
                Toast.makeText(this@ImageCreaterActivity, "Permission Denied", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * saveImage(true) yields a File that FileProvider turns into a content URI. The authority
     * packageName plus ".fileprovider" must match a provider declared for the app, and the
     * read-grant flag lets the receiving app open the URI.
     */
    private fun shareImage() {
        showSavingToast()
        val imageuri = drawingView?.saveImage(true)
        if (imageuri == null){
            Toast.makeText(this,"Permission Error", Toast.LENGTH_SHORT).show()
            return
        }
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_dynamic_link))
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, packageName + ".fileprovider", imageuri))
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, "Share verse Image"))
    }

    private fun shareToFacebook() {
        showSavingToast()
        // Toast.show returns Unit, so when saving fails the elvis branch shows the toast and run {
        // return } leaves the method.
        val imageuri = drawingView?.saveImage(true) ?:
        Toast.makeText(this,"Permission Error", Toast.LENGTH_SHORT).show()
            .run { return }
        // The intent is pinned to that package only when it is installed. If starting it still
        // throws ActivityNotFoundException, a generic chooser is offered instead.
        if (isPackageInstalled("com.facebook.katana")) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.setPackage("com.facebook.katana")
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_dynamic_link))
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, packageName + ".fileprovider", imageuri))
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivity(shareIntent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, "Facebook is not installed", Toast.LENGTH_SHORT).show()
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, packageName + ".fileprovider", imageuri))
                startActivity(Intent.createChooser(intent, "Share verse Image"))
            }
        } else {
            Toast.makeText(this, "Facebook is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A package counts as installed when getPackageInfo finds it; NameNotFoundException maps to
     * false.
     */
    private fun isPackageInstalled(packagename: String): Boolean {
        val pm = applicationContext.packageManager
        intent.setComponent(null)
        return try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Shows or hides the style tools and toggles editing together; leaving edit mode also drops
     * the sticker selection.
     */
    private fun setEditMode(enabled: Boolean) {
        editingToolsContainer?.setVisibility(if (enabled) View.VISIBLE else View.GONE)
        val view = drawingView
        if (view != null) {
            view.setEditable(enabled)
            if (!enabled) {
                view.clearSelection()
            }
        }
    }

    /**
     * Returns the text up to the emphasis start, or null when the emphasis starts at 0 and is not
     * in the middle. For example, range (10,18) gives characters 0 to 9.
     */
    private fun textBefore(point: Point, text: String?, inMiddle: Boolean): String? {
        var result: String? = null
        if ((inMiddle || point.x > 0) && text != null) {
            result = text.substring(0, point.x)
        }
        return result
    }

    /**
     * Returns the text from the emphasis end onward, or null when the emphasis reaches the end and
     * is not in the middle. In a 30-character text, (0,18) gives characters 18 to 29 and (10,30)
     * gives null.
     */
    private fun textAfter(point: Point, text: String?, inMiddle: Boolean): String? {
        if (!inMiddle && point.y >= text!!.length) {
            return null
        }
        return text?.substring(point.y)
    }

    /**
     * Maps text length to a height value: up to 40 characters gives 35, up to 60 gives 45,
     * anything longer gives 55, and null gives 10. A 50-character verse gets 45.
     */
    fun calculateTextHeight(text: String?): Int {
        if (text != null) {
            return if (text.length <= 40) 35 else if (text.length <= 60) 45 else 55
        }
        return 10
    }

    /**
     * Rebuilds every sticker. It clears the old ones and the layout set, adds the verse as one
     * sticker or as an emphasized strip, then adds the verse label and Bible name, and loads
     * missing typefaces. Without a layout set, it applies the registry layout for the current
     * background.
     */
    fun setVerseText(verse: Verse) {
        var text = verse.getVerse()
        val verseNum = verse.getVerseNum()
        text = text.removeYesFormating()
        text = text.replace(verseNum, "")
        text = trimSpaces(text)
        drawingView!!.getTextDrawData().clear()
        drawingView!!.setLayoutSet(null)
        // A range covering the whole text counts as no emphasis, just like (0,0).
        if (!selectionPoint.equals(0, 0) && !selectionPoint.equals(0, text.length)) {
            val layoutSet = StackLayout()
            val group = ItemStripLayout()
            // emphasized part has text on both sides
            val inMiddle = selectionPoint.x > 0 && selectionPoint.y < text.length
            val emphasized = trimSpaces(text.substring(selectionPoint.x, selectionPoint.y))
            val before = textBefore(selectionPoint, text, inMiddle)?.let { trimSpaces(it) }
            val after = textAfter(selectionPoint, text, inMiddle)?.let { trimSpaces(it) }
            val beforeLength = before?.length
            val emphasizedLength = emphasized.length
            val afterLength = after?.length
            // The body and emphasis fonts are looked up with keys that pickRandom chooses from the
            // font map separately, so they may be the same font.
            val font = App.instance.fontManager.fontMap[pickRandom(App.instance.fontManager.fontMap.keys)]
            val emphasisFont = App.instance.fontManager.fontMap[pickRandom(App.instance.fontManager.fontMap.keys)]
            // The loop makes three stickers in the middle case and two otherwise.
            val lastIndex = if (inMiddle) 2 else 1
            for (i in 0..lastIndex) {
                val sticker = TextSticker()
                sticker.textColor = Color.WHITE
                sticker.font = font
                sticker.lineSpacing = 0.3f
                if (inMiddle) {
                    when (i) {
                        0 -> {
                            sticker.text = before
                            sticker.sizeWeight = 1.0f
                        }
                        // Emphasized text gets twice the size weight of the others, its own font
                        // and a yellow colour.
                        1 -> {
                            sticker.text = emphasized
                            sticker.sizeWeight = 2.0f
                            sticker.font = emphasisFont
                            sticker.textColor = ContextCompat.getColor(this, R.color.md_yellow_600)
                        }
                        else -> {
                            sticker.text = after
                            sticker.sizeWeight = 1.0f
                        }
                    }
                } else if (i != 0) {
                    if (after.isNullOrEmpty()) {
                        sticker.text = emphasized
                        sticker.sizeWeight = 2.0f
                        sticker.font = emphasisFont
                        sticker.textColor = ContextCompat.getColor(this, R.color.md_yellow_600)
                    } else {
                        sticker.text = after
                        sticker.sizeWeight = 1.0f
                    }
                } else if (before.isNullOrEmpty()) {
                    sticker.text = emphasized
                    sticker.sizeWeight = 2.0f
                    sticker.font = emphasisFont
                    sticker.textColor = ContextCompat.getColor(this, R.color.md_yellow_600)
                } else {
                    sticker.text = before
                    sticker.sizeWeight = 1.0f
                }
                // Later assignments take effect, so lineSpacing ends at 0.3 and shadowDy at 1.
                sticker.lineSpacing = 0.0f
                sticker.shadowDy = 2
                sticker.shadowDx = 1
                sticker.shadowDy = 1
                sticker.shadowRadius = 2.0f
                sticker.lineSpacing = 0.3f
                sticker.widthPercent = 90.0f
                // Positions stay at 0 inside the strip; the block's size and offsets are set on
                // layoutSet below.
                sticker.posX = 0.0f
                sticker.posY = 0.0f
                sticker.italic = true
                sticker.textHeight = 60
                sticker.autoFit = true
                val fontItem = sticker.font
                // Loads the typeface on demand for fonts that have none yet.
                if (fontItem.typeface == null) {
                    fontItem.typeface = App.instance.fontManager.loadTypeface(sticker.font.fontName)
                }
                group.addItem(sticker)
            }
            // Uses the same numbers as the single sticker in the else branch: width 80, x 10, y 15
            // and the length-based height.
            layoutSet.setHeight(calculateTextHeight(text))
            layoutSet.setWidth(80)
            layoutSet.setOffsetY(15)
            layoutSet.setOffsetX(10)
            layoutSet.addItem(group)
            drawingView?.setLayoutSet(layoutSet)
        } else {
            // No emphasis: the whole verse becomes one white sticker. No layout set exists, so the
            // registry layout is applied at the end.
            val sticker = TextSticker()
            sticker.shadowDy = 2
            sticker.shadowDx = 1
            sticker.shadowDy = 1
            sticker.shadowRadius = 2.0f
            sticker.lineSpacing = 0.2f
            sticker.widthPercent = 80.0f
            sticker.posX = 10.0f
            sticker.posY = 15.0f
            sticker.italic = true
            sticker.textHeight = calculateTextHeight(text)
            sticker.autoFit = true
            sticker.textColor = Color.WHITE
            sticker.text = text
            sticker.font = App.instance.fontManager.fontMap[pickRandom(App.instance.fontManager.fontMap.keys)]
            val fontItem = sticker.font
            if (fontItem.typeface == null) {
                fontItem.typeface = App.instance.fontManager.loadTypeface(sticker.font.fontName)
            }
            drawingView!!.addText(sticker)
        }
        // Verse label spanning the full width near the bottom (y 86, height 6); shadowDy ends at 0
        // because of the later assignment.
        val textCenter = TextSticker()
        textCenter.text = DpUtils.verseLabel(verse)
        textCenter.lineSpacing = 0.2f
        textCenter.shadowColor = Color.BLACK
        textCenter.shadowDx = 1
        textCenter.shadowDy = 1
        textCenter.shadowRadius = 7.0f
        textCenter.italic = true
        textCenter.textColor = Color.WHITE
        textCenter.posX = 0.0f
        textCenter.posY = 86.0f
        textCenter.widthPercent = 100.0f
        textCenter.textHeight = 6
        textCenter.strokeColor = Color.TRANSPARENT
        textCenter.shadowDy = 0
        textCenter.font = App.instance.fontManager.getFont(App.instance.fontManager.defaultFontName)
        // Bible name from the registered Bible's metadata, falling back to the raw name, drawn at
        // y 94 against the opposite edge.
        val textSub = TextSticker()
        textSub.text = App.instance.findBible(verse.getBibleName())?.metadata?.name ?:
            verse.getBibleName()
        textSub.lineSpacing = 0.0f
        textSub.shadowRadius = 4.0f
        textSub.posX = 1.0f
        textSub.posY = 94.0f
        textSub.alignment = Layout.Alignment.ALIGN_OPPOSITE
        textSub.textColor = Color.WHITE
        textSub.strokeColor = Color.BLACK
        textSub.shadowDy = 1
        textSub.widthPercent = 98.0f
        textSub.textHeight = 4
        textSub.font = App.instance.fontManager.getFont(App.instance.fontManager.defaultFontName)
        val view = drawingView
        if (view != null) {
            view.addText(textCenter)
            view.addText(textSub)
            // Runs after all stickers are added, so the two labels are covered too.
            applyFontFallbacks(view.getTextDrawData())
            // Applied only when no emphasis layout set exists, and only after every sticker is
            // present.
            if (drawingView!!.getLayoutSet() == null){
                LayoutRegistry.getInstance().getLayout(view.getImageResId()).applyTo(view.getTextDrawData())
            }
        }
    }

    /**
     * Loads a typeface for each sticker whose font has none. Stickers without a font are skipped,
     * and a null list does nothing.
     */
    private fun applyFontFallbacks(stickers: ArrayList<TextSticker>?) {
        if (stickers == null) return
        for (sticker in stickers) {
            val styleInfo = sticker.font
            if (styleInfo != null && styleInfo.typeface == null) {
                styleInfo.typeface = App.instance.fontManager.loadTypeface(sticker.font.fontName)
            }
        }
    }

    /**
     * Crops to a 5:4 aspect ratio, capped at 1400 by 864 pixels with quality 80, into a fixed
     * cache file that each crop overwrites. The result arrives under UCrop.REQUEST_CROP.
     */
    fun startCrop(sourceUri: Uri) {
        val dest = Uri.fromFile(File(cacheDir, "picked_cropped.jpg"))

        val options = UCrop.Options()
        options.setCompressionQuality(80)
        options.withAspectRatio(5f, 4f)

        options.withMaxResultSize(1400, 864)

        UCrop.of(sourceUri, dest)
            .withOptions(options)
            .start(this)
    }

    /**
     * Handles both steps of one chain: a picked image (REQ_PICK) goes to startCrop, and a finished
     * crop becomes the background. Results that are not OK are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                drawingView?.also {
                    it.setImageURI(
                        if (intent != null) UCrop.getOutput(
                            intent
                        ) else null
                    )
                }
            }
        } else if (requestCode == this.REQ_PICK && resultCode == RESULT_OK && intent != null) {
            val imgUri = intent.data
            if (imgUri != null) {
                startCrop(imgUri)
            }
        }
    }

    companion object {
        /**
         * The .BibleImg folder under the app's external pictures directory. It is built when the
         * companion is first used, so App.instance must be ready by then.
         */
        private val imageDir = File(App.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ".BibleImg")

        /**
         * Strips only leading and trailing space characters, not tabs or line breaks. "  ab "
         * becomes "ab", and a string of only spaces becomes empty.
         */
        fun trimSpaces(txt: String): String{
            var textUpdated : String = txt
            while (textUpdated.startsWith(" ")) {
                textUpdated = textUpdated.substring(1)
            }
            while (textUpdated.endsWith(" ")) {
                textUpdated = textUpdated.substring(0, textUpdated.length - 1)
            }
            return textUpdated
        }
    }

}
