/*
 * Builds a font styling panel in code. It has a font name label that opens a font list dialog,
 * stroke and fill color buttons, a stroke width seek bar, and a row of bold, italic and underline
 * switches and alignment buttons. setStyle copies a TextSticker's values into these controls. User
 * edits go back out through actionListener along two paths: stroke color and width are written
 * into the same sticker and reported with onStyleChanged, while font, switches, fill color and
 * alignment are read from the controls and reported with onFontStyleChanged. The constructor chain
 * runs initViews, which creates every view, so the controls exist before any setter is called.
 */
package com.raltetra.bible.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;

import com.raltetra.bible.App;
import com.raltetra.bible.widgets.ColorPickerButton;

import yuku.ambilwarna.AmbilWarnaDialog;

import et.tigrinya.tigrigna.bible.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class FontStyleView extends ActionLinearLayout implements AdapterView.OnItemSelectedListener {
    /**
     * Filled from the font manager and shared by reference with fontAdapter, so a typeface the
     * adapter loads is visible here too.
     */
    private ArrayList<FontItem> fonts;
    private MaterialDialog fontDialog;
    /**
     * The sticker being edited; while it is null, stroke color and stroke width edits change
     * nothing.
     */
    private TextSticker style;
    private ColorDrawable fillDrawable;
    /**
     * Kept apart from the sticker and sent as the color argument of onFontStyleChanged; it starts
     * white and setStyle overwrites it with the sticker's text color.
     */
    private int fillColor = android.graphics.Color.WHITE;
    private ColorDrawable strokeDrawable;

    private TextView strokeLabel;
    private ColorPickerButton fillColorButton;
    private ColorPickerButton strokeColorButton;
    private SwitchCompat boldSwitch;
    private SwitchCompat italicSwitch;
    private SwitchCompat underlineSwitch;
    private TextView fontNameView;
    /**
     * Fixed view ids for the three switches; they differ from the alignment button ids, so
     * resolveAlignment leaves the alignment alone when a switch is clicked.
     */
    private int boldId = 1034353, italicId = 103439912, underlineId = 10390289;
    private LinearLayout styleRow;
    private AppCompatSeekBar strokeSeekBar;
    /**
     * Set by setStyle and by alignment button clicks, and read whenever onFontStyleChanged fires.
     */
    private Layout.Alignment alignment;
    private ImageButton centerAlignButton;
    private ImageButton rightAlignButton;
    private ImageButton leftAlignButton;
    private ImageButton emphasizeButton;
    private FontDataSource fontSource;
    private FontListAdapter fontAdapter;
    /**
     * Position of selectedFont in fonts; indexOfFont can set it to -1 when no item matches.
     */
    private int selectedIndex = 0;
    private FontItem selectedFont;

    public FontStyleView(Context context) {
        // Passes null attributes and style 0 down the constructor chain, which ends in initViews.
        this(context, (AttributeSet) null);
    }

    public static class FontItem implements Serializable {
        public String fontName;
        // Not serializable; loaded again from fontName where it is null.
        public transient Typeface typeface;
        public boolean custom = false;
        public File fontFile;
        public String sampleText = "sample";
        /**
         * Computed once, when FontItem is first initialized, so the App instance and its font
         * manager must already exist by then.
         */
        public static FontItem DEFAULT_FONT = App.Companion.getInstance().getFontManager().getFont(App.Companion.getInstance().getFontManager().getDefaultFontName());
    }

    // Font file names and their display names.
    private static final class Fonts {
        private static ArrayList<String> english_font_names = new ArrayList<>(Arrays.asList("Default Bold", "Default", "A0ADDISABEBAUNICODE_3.TTF", "A0TESFAUNICODE_3.TTF", "Addis.ttf", "Dire_Dawa.ttf", "fantuwua.ttf", "goffer.ttf", "hiwua.ttf", "jiret.ttf", "tint.ttf", "Transformers Movie.ttf", "washrab.ttf", "NYALA.TTF", "wookianos.ttf", "yebse.ttf", "yigezubisratgothic.ttf", "zelan.ttf", "Bleeding_Cowboys.ttf", "Brush Script.ttf", "garto16.ttf", "LOKICOLA.TTF", "Organo.ttf", "WildBasic_free.otf", "City of Light.ttf"));
        private static ArrayList<String> tigrigna_font_names =  new ArrayList<>(Arrays.asList("Default Bold", "Default", "\u12a0\u12f2\u1235 \u12a0\u1260\u1263", "\u1270\u1235\u134b", "\u12a0\u12f2\u1235", "\u12f5\u122c \u12f3\u12cb", "\u134b\u1295\u1275\u12cb", "\u130e\u1348\u122d", "\u1205\u12cb", "\u1305\u1228\u1275", "\u1325\u1295\u1275", "Transformers Movie.ttf", "\u12cb\u123d\u122b", "\u1292\u12eb\u120b", "\u12cd\u1245\u12eb\u1296", "\u12e8\u1265\u1235", "\u12ed\u1308\u12d9 \u1265\u1235\u122b\u1275", "\u12d8\u120b\u1295", "Bleeding_Cowboys.ttf", "Brush Script.ttf", "garto16.ttf", "LOKICOLA.TTF", "Organo.ttf", "WildBasic_free.otf", "City of Light.ttf"));
    }

    public FontStyleView(@NonNull Context context,
                          AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontStyleView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void showFontDialog() {
        // A new dialog is built on each open and stored, so the font selection listener dismisses
        // the one that is currently showing.
        fontDialog = buildFontDialog();
        fontDialog.show();
    }

    private void showStrokePicker() {
        // The picker opens on the sticker's stroke color, or on black when no sticker is set,
        // which matches the stroke button's starting color.
        new AmbilWarnaDialog(getContext(), style != null ? style.strokeColor : Color.BLACK, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // With no sticker, a picked color is dropped and the stroke button keeps its old
                // color.
                if (style != null) {
                    style.strokeColor = color;
                    strokeDrawable.setColor(style.strokeColor);
                    strokeColorButton.setImageDrawable(strokeDrawable);
                    notifyStyleChanged(null);
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    /**
     * Leaves exactly one of the three buttons selected: ALIGN_NORMAL marks the left button,
     * ALIGN_OPPOSITE the right, ALIGN_CENTER the center.
     */
    private void updateAlignmentButtons() {
        switch (alignment) {
            case ALIGN_CENTER:
                centerAlignButton.setSelected(true);
                rightAlignButton.setSelected(false);
                leftAlignButton.setSelected(false);
                break;
            case ALIGN_NORMAL:
                centerAlignButton.setSelected(false);
                rightAlignButton.setSelected(false);
                leftAlignButton.setSelected(true);
                break;
            case ALIGN_OPPOSITE:
                centerAlignButton.setSelected(false);
                rightAlignButton.setSelected(true);
                leftAlignButton.setSelected(false);
                break;
        }
    }

    public ImageButton getEmphasizeButton() {
        return emphasizeButton;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fontSource.getItem(position);
        throw null;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Unlike the stroke picker, this works with no sticker, because the color lives in fillColor
     * and goes out through onFontStyleChanged.
     */
    private void showFillPicker() {
        new AmbilWarnaDialog(getContext(), fillColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                fillColor = color;
                fillDrawable.setColor(fillColor);
                fillColorButton.setImageDrawable(fillDrawable);
                // A null source makes resolveAlignment return the current alignment unchanged.
                notifyActionChanged(null);
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }
        }).show();
    }

    /**
     * The list of names uses "Error" for null entries, but the rows the user sees come from
     * fontAdapter; picking a row goes through the adapter's listener, which also closes the
     * dialog.
     */
    private MaterialDialog buildFontDialog() {
        CharSequence[] fontNameList = new CharSequence[fonts.size()];
        for (int i = 0; i < fonts.size(); i++) {
            FontItem font = fonts.get(i);
            if (font == null) {
                fontNameList[i] = "Error";
                continue;
            }
            fontNameList[i] = font.fontName;
        }

        // OK only closes the dialog; a font takes effect as soon as its row is tapped.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext()).items(fontNameList)
                .adapter(fontAdapter, new LinearLayoutManager(getContext()))
                .alwaysCallSingleChoiceCallback()
                .positiveText("OK")
                .negativeText("CANCEL")
                .onPositive((dialog, which) -> dialog.dismiss());

        return builder.build();
    }

    /**
     * Appends every value of the font manager's map in the map's iteration order; fonts must
     * already exist, and the raw casts assume each value is a FontItem.
     */
    private void loadFonts(){
        Iterator iterator = App.Companion.getInstance().getFontManager().getFontMap().entrySet().iterator();
        while (iterator.hasNext())
            ((ArrayList) fonts).add(((Map.Entry) iterator.next()).getValue());
    }

    /**
     * A null source returns the stored alignment as is. A source whose id matches one of the three
     * alignment buttons changes the alignment and refreshes the buttons; any other id, such as
     * bold's 1034353, falls through and returns the current value.
     */
    private Layout.Alignment resolveAlignment(@Nullable View sourceIfAny) {
        if (sourceIfAny == null) {
            return alignment;
        }
        // View ids assigned to the alignment buttons in initViews.
        switch (sourceIfAny.getId()) {
            case 803187179:
                alignment = Layout.Alignment.ALIGN_CENTER;
                updateAlignmentButtons();
                break;
            case 820390289:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                updateAlignmentButtons();
                break;
            case 920399639:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                updateAlignmentButtons();
                break;
        }
        return alignment;
    }

    /**
     * The source is ignored; the listener receives the same sticker object that was just changed
     * in place.
     */
    private void notifyStyleChanged(View source) {
        if (actionListener != null) {
            actionListener.onStyleChanged(style);
        }
    }

    /**
     * Reads the switch states when it is called; strike-through is always reported as false.
     */
    private void notifyActionChanged(View source) {
        if (actionListener != null) {
            actionListener.onFontStyleChanged(selectedFont,
                    boldSwitch.isChecked(),
                    italicSwitch.isChecked(),
                    underlineSwitch.isChecked(),
                    false,
                    fillColor,
                    resolveAlignment(source)
            );
        }
    }

    @SuppressLint("SetTextI18n")
    public void setFont(FontItem font) {
        if (font == null) {
            return;
        }
        fontNameView.setText(font.fontName + " \u25BC");
    }

    /**
     * Matches by typeface reference, not by name, and returns -1 for a null or empty list, a null
     * font, or no match; when both typefaces are still null they count as equal, so the first item
     * with a null typeface is returned.
     */
    private int indexOfFont(FontItem font) {
        if (fonts == null || fonts.size() == 0 || font == null) {
            return -1;
        }
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).typeface == font.typeface) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null sticker is stored and the method returns at once, leaving every control showing its
     * previous values.
     */
    public void setStyle(@Nullable TextSticker style) {
        this.style = style;
        if (style == null) {
            return;
        }
        // Updates the field and the swatch drawable in one step, so a later fill-only report sends
        // the sticker's text color.
        fillDrawable.setColor(fillColor = this.style.textColor);
        this.selectedFont = this.style.font;
        fillColorButton.setImageDrawable(fillDrawable);


        strokeDrawable.setColor(this.style.strokeColor);
        strokeColorButton.setImageDrawable(strokeDrawable);
        // strokeWidth maps to the 0 to 100 seek bar; 0.25 becomes 25, values past 1.0 are clamped
        // by the bar.
        strokeSeekBar.setProgress((int) (this.style.strokeWidth * 100));

        // A sticker with no font falls back to the first loaded font.
        if (this.selectedFont == null && fonts != null && fonts.size() > 0) {
            this.selectedFont = fonts.get(0);
        }

        this.selectedIndex = indexOfFont(this.selectedFont);
        fontNameView.setText(this.selectedFont.fontName + "  \u25BC");
        fontNameView.setTypeface(selectedFont.typeface);
        // setChecked does not run the switches' click listener, so loading a sticker does not fire
        // onFontStyleChanged.
        boldSwitch.setChecked(style.bold);
        italicSwitch.setChecked(style.italic);
        underlineSwitch.setChecked(style.underline);
        alignment = style.alignment;
        updateAlignmentButtons();
    }

    public void hideStyleRow() {
        if (styleRow != null) {
            styleRow.setVisibility(GONE);
        }
    }

    /**
     * Shows or hides only the stroke and fill controls; the font label and the style row are left
     * as they are.
     */
    public void setControlsVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        fillColorButton.setVisibility(visibility);
        strokeColorButton.setVisibility(visibility);
        strokeSeekBar.setVisibility(visibility);
        strokeLabel.setVisibility(visibility);
    }

    private void initViews(final Context context) {
        // The list is created and filled before the adapter is made, because the adapter keeps
        // this same list reference.
        fonts = new ArrayList<>();
        loadFonts();
        fontAdapter = new FontListAdapter(fonts, context);

        fontAdapter.setOnFontSelectListener(new FontListAdapter.OnFontSelectListener() {
            @Override
            public void onFontSelected(int index, @Nullable FontItem font) {
                // -1 is RecyclerView.NO_POSITION, which comes from a tap on a row that no longer
                // has a position.
                if (index != -1) {
                    selectedIndex = index;
                    // Reads the item from fonts by index, not from the font argument; both come
                    // from the same shared list.
                    selectedFont = fonts.get(index);
                    fontNameView.setText(selectedFont.fontName + " \u25BC");
                    fontNameView.setTypeface(selectedFont.typeface);
                    // The reference is cleared after dismissing, so a later tap does not dismiss a
                    // dialog that is already closed.
                    if (fontDialog != null) {
                        fontDialog.dismiss();
                        fontDialog = null;
                    }
                    notifyActionChanged(null);
                }
            }
        });

        // Children stack in the order they are added: title, then the row of font label and color
        // buttons, then the stroke label, then the seek bar, then the style row.
        this.setOrientation(VERTICAL);

        fontNameView = new TextView(context);
        fontNameView.setTextSize(17);
        fontNameView.setClickable(true);
        fontNameView.setPadding(
                ActionLinearLayout.dpToPx(5, getResources()),
                ActionLinearLayout.dpToPx(8, getResources()),
                ActionLinearLayout.dpToPx(5, getResources()),
                ActionLinearLayout.dpToPx(8, getResources())
        );
        fontNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });

        TextView fontTitle = new TextView(context);
        fontTitle.setText("Font");
        fontTitle.getPaint().setFakeBoldText(true);
        ActionLinearLayout.dpToPx(3, getResources());

        strokeLabel = new TextView(getContext());
        strokeLabel.setText("Stroke size");

        addView(fontTitle);

        // Shared by all seven style-row children; weight 1 splits spare width equally among them.
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        parentParams.gravity = Gravity.CENTER_VERTICAL;
        parentParams.weight = 1;


        parentParams.rightMargin = ActionLinearLayout.dpToPx(4, getResources());

        // vHeight (2 dp) pads the color buttons and sets the picker's bottom margin; padding (4
        // dp) is used for margins.
        int vHeight = ActionLinearLayout.dpToPx(2, getResources());
        int padding = ActionLinearLayout.dpToPx(4, getResources());

        // Width 0 with weight 1 gives the font label all the row width left over after the two
        // fixed-size color buttons.
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerParams.weight = 1;
        pickerParams.topMargin = padding;
        pickerParams.bottomMargin = vHeight;


        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.bottomMargin = padding;

        // Each color button is a fixed 48 by 40 dp, centered vertically and set 4 dp from its left
        // neighbor.
        LinearLayout.LayoutParams colorButtonParams = new LinearLayout.LayoutParams(
                DrawingView.dpToPx(48, context.getResources()),
                DrawingView.dpToPx(40, context.getResources())
        );

        colorButtonParams.gravity = Gravity.CENTER_VERTICAL;
        colorButtonParams.leftMargin = padding;

        fillColorButton = new ColorPickerButton(getContext());
        fillColorButton.setPadding(vHeight, vHeight, vHeight, vHeight);
        fillColorButton.setBackgroundColor(Color.DKGRAY);
        fillColorButton.setTitle("COLOR");
        // Starts with fillColor, which is white until setStyle changes it.
        fillDrawable = new ColorDrawable(fillColor);
        fillColorButton.setImageDrawable(fillDrawable);
        fillColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFillPicker();
            }
        });


        strokeColorButton = new ColorPickerButton(getContext());
        strokeDrawable = new ColorDrawable(Color.BLACK);
        strokeColorButton.setTitle("STROKE");
        strokeColorButton.setPadding(vHeight, vHeight, vHeight, vHeight);
        strokeColorButton.setBackgroundColor(Color.DKGRAY);
        strokeColorButton.setImageDrawable(strokeDrawable);
        strokeColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showStrokePicker();
            }
        });



        // A maximum of 100 makes progress / 100 run from 0.0 to 1.0; for example, progress 37
        // gives a stroke width of 0.37.
        strokeSeekBar = new AppCompatSeekBar(getContext());
        strokeSeekBar.setMax(100);
        // setSplitTrack exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            strokeSeekBar.setSplitTrack(true);
        }
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (style != null) {
                    style.strokeWidth = (float) progress / 100;
                    notifyStyleChanged(seekBar);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //second toolbar row
        styleRow = new LinearLayout(context);
        styleRow.setOrientation(LinearLayout.HORIZONTAL);

        // One listener serves the switches and the alignment buttons; resolveAlignment tells them
        // apart by view id.
        OnClickListener styleChangeListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActionChanged(v);
            }
        };
        boldSwitch = new SwitchCompat(context);
        boldSwitch.setTextOff("B");
        boldSwitch.setTextOn("B");
        boldSwitch.setText("B");
        boldSwitch.setId(boldId);
        boldSwitch.setOnClickListener(styleChangeListner);

        styleRow.addView(boldSwitch, parentParams);


        italicSwitch = new SwitchCompat(context);
        italicSwitch.setTextOff("I");
        italicSwitch.setTextOn("I");
        italicSwitch.setId(italicId);
        italicSwitch.setOnClickListener(styleChangeListner);
        italicSwitch.setText("I");


        styleRow.addView(italicSwitch, parentParams);

        underlineSwitch = new SwitchCompat(context);
        underlineSwitch.setTextOff("U");
        underlineSwitch.setTextOn("U");
        underlineSwitch.setId(underlineId);
        underlineSwitch.setOnClickListener(styleChangeListner);
        underlineSwitch.setText("U");

        styleRow.addView(underlineSwitch, parentParams);

        leftAlignButton = new ImageButton(getContext().getApplicationContext());
        leftAlignButton.setImageResource(R.drawable.ic_action_align_left);
        leftAlignButton.setOnClickListener(styleChangeListner);
        leftAlignButton.setBackgroundResource(R.drawable.selectable_button);
        // This id and the other two alignment ids must equal the case labels in resolveAlignment,
        // or clicks will not change the alignment.
        leftAlignButton.setId(820390289);
        styleRow.addView(leftAlignButton, parentParams);

        centerAlignButton = new ImageButton(getContext().getApplicationContext());
        centerAlignButton.setImageResource(R.drawable.ic_action_align_center);
        centerAlignButton.setOnClickListener(styleChangeListner);
        centerAlignButton.setBackgroundResource(R.drawable.selectable_button);
        centerAlignButton.setId(803187179);
        styleRow.addView(centerAlignButton, parentParams);

        rightAlignButton = new ImageButton(getContext().getApplicationContext());
        rightAlignButton.setImageResource(R.drawable.ic_action_align_right);
        rightAlignButton.setOnClickListener(styleChangeListner);
        rightAlignButton.setBackgroundResource(R.drawable.selectable_button);
        rightAlignButton.setId(920399639);
        styleRow.addView(rightAlignButton, parentParams);

        // No click listener is set here; callers reach the button through getEmphasizeButton.
        emphasizeButton = new ImageButton(getContext().getApplicationContext());
        emphasizeButton.setImageResource(R.drawable.ic_action_emphasize);
        emphasizeButton.setContentDescription("Experimental feature to emphasize on word or phrase");
        emphasizeButton.setBackgroundResource(R.drawable.selectable_button);

        styleRow.addView(emphasizeButton, parentParams);

        LinearLayout.LayoutParams matchWidthRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        //first toolbar row

        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);


        rowLayout.addView(fontNameView, pickerParams);
        rowLayout.addView(strokeColorButton, colorButtonParams);
        rowLayout.addView(fillColorButton, colorButtonParams);

        addView(rowLayout);

        addView(strokeLabel);
        LinearLayout.LayoutParams strokeSeekBarHolderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ActionLinearLayout.dpToPx(36, getResources())
        );

        strokeSeekBarHolderParams.gravity = Gravity.CENTER_VERTICAL;
        addView(strokeSeekBar, strokeSeekBarHolderParams);

        addView(styleRow, matchWidthRowParams);


        setPadding(
                ActionLinearLayout.dpToPx(6, getResources()),
                ActionLinearLayout.dpToPx(6, getResources()),
                ActionLinearLayout.dpToPx(6, getResources()),
                ActionLinearLayout.dpToPx(6, getResources())
        );

        // Requires at least one loaded font, since selectedIndex is 0 here and get throws on an
        // empty list.
        fontNameView.setText(fonts.get(selectedIndex).fontName + " \u25BC");

        buildFontDialog();

    }


}
