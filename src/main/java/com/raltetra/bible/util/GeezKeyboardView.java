/*
 * Builds every key button once in initKeyboard and then drives input through shared state. Each
 * key's touch-down goes through onTouch to onKeyPressed, which chooses a branch by the key's tag.
 * A letter key writes its character and fills the suggestion row with forms computed from the code
 * stored for it in altCodes. pendingSpace then lets the next suggestion replace that just-typed
 * letter. attach binds one EditText at a time, using its touch and focus listeners to show this
 * keyboard in place of the system one, and release undoes both bindings and empties the view.
 */
package com.raltetra.bible.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.raltetra.bible.App;
import com.raltetra.bible.BookItem;

import et.tigrinya.tigrigna.bible.R;

/**
 * Custom on-screen keyboard: a suggestion row (suggestionRow) on top, four key rows below, then
 * controlRow. Every key reports to this view through onTouch, and input goes to the attached
 * EditText.
 */
public class GeezKeyboardView extends LinearLayout implements View.OnTouchListener {

    /**
     * Field that receives all input. It is null until attach gets a view, and attach(null, ...) or
     * release sets it back to null, so every editing branch checks it first.
     */
    EditText targetField;

    /**
     * keyParams give each key weight 1, so a row's spare width is split evenly. rowParams use
     * height 0 with weight 1, so the suggestion row and the four key rows share the keyboard
     * height equally.
     */
    LinearLayout.LayoutParams keyParams, rowParams;
    /**
     * Fixed width of one fifth of the screen for the space key, with no weight. On a 1080 px wide
     * screen that is 216 px, and the weighted keys split what is left.
     */
    private LinearLayout.LayoutParams wideParams;

    /**
     * Maps each key button's view id to the code point it was built from; onKeyPressed adds
     * offsets to this value to fill the suggestion row.
     */
    SparseIntArray altCodes;

    /**
     * Eleven buttons built by buildSuggestionRow. Indices 0 to 9 show forms or digits and carry no
     * tag, and index 10 hides the keyboard.
     */
    LinearLayout suggestionRow;
    LinearLayout controlRow;
    Context context;

    /* Base letters of the key rows; the last two entries are the digit key and '#'. */
    Integer[] geezCodes = {4608, 4616, 4624, 4632, 4640, 4648, 4656, 4664, 4672, 4704, 4712, 4720, 4728, 4736, 4752,
            4760, 4768, 4776, 4792, 4808, 4816, 4824, 4832, 4840, 4848, 4864, 4872, 4896, 4904, 4912, 4920, 4928,
            4936, 4944, 4960, 48, 35};
    // Base letters whose eighth form is not at base + 7
    int baseCodeA = 0x12A8, variantCodeA = 0x12B3;
    int baseCodeB = 0x1240, variantCodeB = 0x124B;
    /**
     * Source of view ids for rows and keys. getUID pre-increments it, so the first id handed out
     * is 100238 and each later one is one higher.
     */
    int uidCounter = 100237;
    int baseCodeC = 0x1308, variantCodeC = 0x1313, baseCodeD = 0x1280, variantCodeD = 0x128B;
    /**
     * Labels and tags of the four control keys, in order: switch to the system keyboard, space,
     * backspace, return. onKeyPressed matches these exact array elements by reference.
     */
    String[] controlLabels = {"\u2328\ufe0e", " _____ ", "\u2190", "\u21a9"};
    Typeface typeface;
    /**
     * Last value computed by getKeyheight.
     */
    private int keyHeight;
    /**
     * Set to 1 after a letter key. A following suggestion key then replaces the character before
     * the cursor instead of adding one after it. Space, backspace, return, the digit key and
     * suggestions reset it to 0.
     */
    private int pendingSpace = 0;

    /**
     * All key views are built here through initKeyboard, so the view has its keys as soon as it is
     * created.
     */
    public GeezKeyboardView(Context context) {
        super(context);

        this.context = context;
        initKeyboard();
    }

    /**
     * Walks the tree depth first, removing touch and click listeners from every group and leaf and
     * then removing each group's children. A non-group view passed in directly is left untouched.
     */
    private void clearListeners(View view) {
        if (view == null || !(view instanceof ViewGroup))
            return;
        view.setOnTouchListener(null);
        view.setOnClickListener(null);
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i) instanceof ViewGroup) {
                clearListeners(((ViewGroup) view).getChildAt(i));
            } else {
                ((ViewGroup) view).getChildAt(i).setOnTouchListener(null);
                ((ViewGroup) view).getChildAt(i).setOnClickListener(null);
            }
        }
        ((ViewGroup) view).removeAllViews();
    }

    private Drawable getKeyBackground() {
        return ContextCompat.getDrawable(getContext(), R.drawable.keyboardbtn);
    }

    /**
     * Builds the buttons only when the row is empty, so a second call adds nothing.
     */
    private void buildSuggestionRow() {
        if (suggestionRow.getChildCount() == 0)
            for (int i = 0; i < 11; i++) {
                Button b = new Button(context);
                b.setTextSize(17f);
                b.setTypeface(typeface);
                b.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                // The last button is the close key; its tag is the one onKeyPressed matches to
                // hide the keyboard.
                if (i == 10) {
                    b.setText("\u25BC");
                    b.setTag("\u21D3");
                }
                b.setBackgroundDrawable(getKeyBackground());
                b.setOnTouchListener(this);
                b.setTypeface(typeface, Typeface.BOLD);
                suggestionRow.addView(b, keyParams);
            }
    }

    /**
     * When an event is given, the field handles it first, for example to move the cursor. Then the
     * system soft keyboard is asked to hide for the field's window.
     */
    public void forwardTouchToField(final EditText field, MotionEvent e) {
        if (e != null)
            field.onTouchEvent(e);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Stores and returns 36% of the display height in portrait and 48% otherwise. For a 2000 px
     * tall portrait display that is (int)(2000 * .36) = 720.
     */
    public int getKeyheight() {
        int h = getResources().getDisplayMetrics().heightPixels;
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            keyHeight = (int) (h * .36f);
        else
            keyHeight = (int) (h * .48f);
        return keyHeight;
    }

    public View getTarget() {
        return targetField;
    }

    public int getUID() {
        return ++uidCounter;
    }

    /**
     * Strips listeners from every key and children from every row, then removes the listeners that
     * attach set on the field and drops the field.
     */
    public void release() {
        clearListeners(this);
        if (null != targetField) {
            targetField.setOnFocusChangeListener(null);
            targetField.setOnTouchListener(null);
            targetField = null;
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initKeyboard() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setPadding(0, 0, 0, 2);
        // A click on the keyboard itself, not on a key, calls the onClosed hook.
        GeezKeyboardView.this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClosed();
            }
        });
        setBackgroundResource(App.skin.getBgRes());
        // The height comes from getKeyheight; onSizeChanged recomputes it on each later size
        // change, such as a rotation.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                getKeyheight()));
        keyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        rowParams.weight = 1f;
        typeface = App.Companion.getInstance().getTypeface(App.Companion.getInstance().getCurrentFontName());

        wideParams = new LinearLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels / 5f),
                ViewGroup.LayoutParams.MATCH_PARENT);
        controlRow = new LinearLayout(context);
        controlRow.setOrientation(HORIZONTAL);
        altCodes = new SparseIntArray();

        suggestionRow = new LinearLayout(context);
        setOrientation(VERTICAL);
        // The suggestion row is added before the key rows so it sits on top in this vertical
        // layout.
        buildSuggestionRow();
        addView(suggestionRow, rowParams);
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setId(getUID());
            for (int ii = 0; ii < 11; ii++) {
                // Each row covers 11 slots. With 37 codes, rows 0 to 2 hold slots 0 to 32 and row
                // 3 holds slots 33 to 36. Slot 37 is past the end, so the four control keys are
                // added to row 3 and the loop breaks.
                int slot = (11 * i) + ii;
                if (slot < geezCodes.length) {
                    Button b = new Button(context);
                    b.setTextSize(17);
                    int id = getUID();
                    b.setId(id);
                    b.setTypeface(typeface, Typeface.BOLD);
                    b.setText(String.valueOf(Character.toChars(geezCodes[slot])));
                    altCodes.put(id, geezCodes[slot]);
                    b.setBackgroundDrawable(getKeyBackground());
                    // Slot 35, the second last code, is the digit key; every other code, '#'
                    // included, is tagged as a letter key.
                    if (slot == geezCodes.length - 2)
                        b.setTag("geeznum");
                    else
                        b.setTag("main");
                    b.setOnTouchListener(this);
                    row.addView(b, keyParams);
                } else {
                    // the remaining slots of the last row hold the control keys
                    for (int iii = 0; iii < controlLabels.length; iii++) {
                        Button b = new Button(context);
                        b.setTextSize(17);
                        b.setTypeface(typeface);
                        b.setId(getUID());
                        b.setText(controlLabels[iii]);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            b.setBackground(getKeyBackground());
                        else
                            b.setBackgroundDrawable(getKeyBackground());
                        b.setTag(controlLabels[iii]);
                        b.setTypeface(typeface);
                        b.setOnTouchListener(this);
                        // The space key gets the fixed wide width, and the other control keys
                        // share by weight.
                        if (iii == 1)
                            row.addView(b, wideParams);
                        else
                            row.addView(b, keyParams);
                    }

                    break;
                }
            }
            addView(row, rowParams);
        }
        addView(controlRow);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Height is set again from the current orientation on every size change. getLayoutParams
        // is not null here because initKeyboard set it.
        getLayoutParams().height = getKeyheight();
        requestLayout();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Keys fire on touch-down rather than on release, so sliding off a key after touching it
        // does not undo the input.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
            onKeyPressed(v);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setPressed(false);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The bounds are in parent coordinates while the event is relative to the key, so left
            // and top are added before the test. Leaving the key only clears its pressed look.
            Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            if (!bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                v.setPressed(false);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            v.setPressed(true);
            onKeyPressed(v);
        }
        // Every event is consumed, so the buttons' own click handling never runs.
        return true;
    }

    /**
     * v must be an EditText, since the cast below fails otherwise. With focusable false the field
     * gets no listeners, and the keyboard is only hidden if the field lacks focus.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attach(View v, String name, boolean focusable) {
        // A null view only detaches the current field.
        if (null == v) {
            if (null != targetField) {
                targetField.setOnFocusChangeListener(null);
                targetField.setOnTouchListener(null);
            }
            this.targetField = null;
            return;
        }
        // A field attached before loses its listeners, so only this field shows the keyboard.
        attach(null, null, false);
        this.targetField = (EditText) v;
        if (null != name)
            this.targetField.setHint(name);
        // Hides the system keyboard for the new field right away.
        forwardTouchToField(targetField, null);
        if (focusable) {
            targetField.setOnTouchListener((mView, e) -> {
                if (e != null)
                    mView.onTouchEvent(e);
                // The field has had the touch already, so only the system keyboard is hidden.
                forwardTouchToField((EditText) mView, null);
                // The keyboard is made visible 300 ms after each touch, posted on this view.
                postDelayed(() -> setVisibility(VISIBLE), 300);
                return true;
            });

            // Gaining focus hides the system keyboard and shows this one; losing focus hides this
            // one.
            targetField.setOnFocusChangeListener((mView, e) -> {
                if (e)//get Focus
                {
                    forwardTouchToField((EditText) mView, null);
                    setVisibility(VISIBLE);
                } else
                    hide();
            });
        }
        if (!this.targetField.isFocused())
            hide();
    }

    /**
     * Chooses a branch by the key's tag. Suggestion keys have no tag, so they fall through to the
     * last branch.
     */
    public void onKeyPressed(View b) {
        // handle key events
        // Tags are compared by reference. This only works because the same string constants and
        // array elements used in setTag are used here.
        if (b.getTag() == "main") {
            if (null != targetField) {
                int pos = targetField.getSelectionStart();
                targetField.getText().insert(pos, (((Button) b).getText().toString()));
            }
            pendingSpace = 1;
            // After a letter, indices 0 to 7 show the key's code plus 0 to 7, and for the four
            // listed bases index 7 shows the matching variant instead. Indices 8 and 9 are hidden,
            // and index 10, the close key, is left alone. For base code c, suggestion 3 reads c +
            // 3.
            for (int i = 0; i < 11; i++) {
                Button child = (Button) suggestionRow.getChildAt(i);

                if (i > 7) {
                    if (i < 10)
                        child.setVisibility(GONE);
                } else {
                    child.setText(String.valueOf(Character.toChars(altCodes.get(b.getId()) + i)));
                    if (i == 7 && (altCodes.get(b.getId()) == baseCodeA)) {

                        child.setText(String.valueOf(Character.toChars(variantCodeA)));
                    }
                    if (i == 7 && (altCodes.get(b.getId()) == baseCodeB)) {

                        child.setText(String.valueOf(Character.toChars(variantCodeB)));
                    }
                    if (i == 7 && (altCodes.get(b.getId()) == baseCodeC)) {

                        child.setText(String.valueOf(Character.toChars(variantCodeC)));
                    }
                    if (i == 7 && (altCodes.get(b.getId()) == baseCodeD)) {

                        child.setText(String.valueOf(Character.toChars(variantCodeD)));
                    }
                }
            }
        } else if (b.getTag() == "geeznum") {
            pendingSpace = 0;
            // Indices 0 to 9 are made visible again, since a letter key hides 8 and 9, and show
            // the digit key's code plus 0 to 9.
            for (int i = 0; i < 10; i++) {
                Button child = (Button) suggestionRow.getChildAt(i);

                child.setVisibility(VISIBLE);
                child.setText(String.valueOf(Character.toChars(altCodes.get(b.getId()) + i)));
            }
        } else if (b.getTag() == controlLabels[1]) // space
        {
            if (null != targetField) {
                int pos = targetField.getSelectionStart();
                targetField.getText().insert(pos, " ");
            }
            pendingSpace = 0;
        } else if (b.getTag() == controlLabels[2]) // backspace
        {
            // TextUtils.isEmpty is true for null, so without a field nothing is deleted.
            if (!TextUtils.isEmpty(null != targetField ? targetField.getText().toString() : null)) {
                int startSelection = targetField.getSelectionStart();
                int endSelection = targetField.getSelectionEnd();
                // Deletes the selection, or else the character before the cursor. Nothing happens
                // when the cursor is at 0.
                if (endSelection > 0) {
                    // With the cursor at 4 and no selection, this removes 3 to 4; with a selection
                    // from 2 to 5, it removes those three characters.
                    targetField.getText().replace(startSelection == endSelection ? startSelection - 1 : startSelection, endSelection, "");
                    pendingSpace = 0;
                }
            }

        } else if (b.getTag() == controlLabels[3]) // return
        {
            if (null != targetField) {
                int pos = targetField.getSelectionStart();
                targetField.getText().insert(pos, "\n");
            }
            pendingSpace = 0;
        } else if (b.getTag() == "\u21D3") {
            hide();
        } else if (b.getTag() == controlLabels[0]) // switch to android
        {
            // Hides this keyboard, focuses the field and asks the system to show its own keyboard
            // for it.
            hide();
            if (null != getTarget())
                getTarget().requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (null != imm)
                imm.showSoftInput(targetField, 0);
        } else {
            // Suggestion keys end up here. If a letter was just typed, the character before the
            // cursor is replaced by the chosen form. Without a field nothing is typed.
            if (null == targetField)
                return;
            CharSequence cs = targetField.getText().toString();
            // After typing a letter the cursor is at 4, say. Picking a form removes 3 to 4 and
            // inserts the form at 3, so the letter is swapped rather than doubled. With
            // pendingSpace 0 the form is simply inserted.
            if (pendingSpace == 1 && cs.length() > 0 && targetField.getSelectionStart() > 0) {
                int startSelection = targetField.getSelectionStart();
                int endSelection = targetField.getSelectionEnd();
                targetField.getText().replace(startSelection - 1, endSelection, "");
            }
            targetField.getText().insert(targetField.getSelectionStart(), ((Button) b).getText().toString());
            pendingSpace = 0;
        }
    }

    /**
     * Sets the background from item and recolors every Button under this view through
     * applyThemeToView, suggestion and control keys included; the typeface stays the same.
     */
    public void applyTheme(BookItem item) {

        setBackgroundResource(item.getBgRes());
        for (int i = 0; i < getChildCount(); i++)
            applyThemeToView(getChildAt(i), item);
    }

    private void applyThemeToView(View v, BookItem item) {
        if (v instanceof Button) {
            ((Button) v).setTextColor(item.getTextColor());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                applyThemeToView(((ViewGroup) v).getChildAt(i), item);
            }
        }
    }

    /**
     * Called when the keyboard background is clicked; it is empty here and subclasses can override
     * it.
     */
    protected void onClosed() {
    }
}
