/*
 * Draws a list of text items, and an optional layout set of grouped texts, over a background
 * image, and lets the user select, drag, rotate and resize them by touch. The background comes
 * from a resource, a Uri or a generated gradient. onDraw renders the items into an off-screen
 * bitmap and copies it over the image. Touches go to a GestureDetector: onDown either grabs a
 * handle of the current selection or hit-tests for a new one through selectAt, and onScroll then
 * moves, rotates or resizes according to the handle flags. Positions and sizes are kept as
 * percentages of the canvas, so saveImage can redraw the same scene onto a copy of the background
 * at its own resolution and write a JPEG. Items with autoFit get a recomputed font size from
 * fitTextToHeight, queued through redrawHandler while drawing on screen and run at once during
 * export.
 */
package com.raltetra.bible.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import et.tigrinya.tigrigna.bible.R;

public class DrawingView extends AppCompatImageView {
    /**
     * The two gradient colours last given to setColorMode; argb[0] starts the gradient and argb[1]
     * ends it.
     */
    private int[] colorMode;
    /**
     * Bitmap shown as the image and used by saveImage as the base of the export; the setters
     * recycle it before replacing it.
     */
    private Bitmap backgroundBitmap;
    private TextSelectListener textSelectListener;
    private ArrayList<TextSticker> textItems;
    private StackLayout layoutSet;
    /**
     * Group returned by layoutSet.hitTest for the last touch inside the layout set; hitItemIndex
     * indexes into it.
     */
    private ItemStripLayout hitGroup;
    private boolean editable = false;
    private Paint shapePaint;
    /**
     * Hit area of the rotate handle, rebuilt by drawSelectionBox on every draw of a selected item
     * and mapped to view coordinates by drawText.
     */
    private RectF rotateRect = new RectF();
    /**
     * Position of the dragged selection in percent of view width and height; selectAt seeds it
     * from the item or set offset and onScroll moves it.
     */
    private float dragX, dragY;
    private Drawable scaleHandle, rotateHandle, handleCircle;
    /**
     * Handle flags set by selectHandleAt; at most one of these and scalingHeight is true at a
     * time, and onScroll picks its action from them.
     */
    private boolean rotating, scalingWidth;
    private RectF scaleXRect = new RectF();
    /**
     * -1 whenever the background did not come from a resource.
     */
    private int imageResId = -1;
    /**
     * While true, onDraw makes a fresh canvas bitmap before drawing.
     */
    private boolean dirty;
    /**
     * Off-screen bitmap the view's size that drawAll paints into; onDraw copies it over the image.
     */
    private Bitmap canvasBitmap;
    // index of the selected text item; 2000 means the layout set is selected
    private int selectedIndex = -1;
    private Paint borderPaint = new Paint();
    private TextPaint textPaint;
    private Drawable scaleYHandle;
    /**
     * Applied with setImageMatrix on size changes and by the pinch listener, which scales it about
     * the view centre.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Smallest font size in percent of view height; isBelowMinSize sets it when a requested size
     * is too small.
     */
    private float minFontSize = 0;
    /**
     * Minimum text size in sp; converted to pixels through spToPx, so the user's font scale
     * applies.
     */
    private float minSizeDp = 8;

    private RectF scaleYRect = new RectF();
    private boolean scalingHeight = false;
    // the part of a width or height drag, in percent, not yet applied as a whole step
    private float scaleRest;

    private RectF backgroundRect = new RectF();
    /**
     * Canvas bound to canvasBitmap; releaseBitmap drops it so the next onDraw builds a new one.
     */
    private Canvas canvas;
    private GestureDetector gestureDetector;
/**
 * Index of the touched item inside hitGroup, -1 when no item in a group is touched.
 */
private int hitItemIndex = -1;
    private Paint hintPaint = new Paint();

    private boolean tinyMode;

    @SuppressLint("HandlerLeak")
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101) {
                // A message without an item has nothing to fit and is dropped.
                if (msg.obj == null) return;
                fitTextToHeight((TextSticker) msg.obj, msg.arg1, msg.arg2, false);
            } else
                super.handleMessage(msg);
        }
    };
    /**
     * Last touch position, allocated on first use and reused afterwards.
     */
    private Point touchPoint;

    public int[] getColorMode() {
        return colorMode;
    }

    public int getImageResId() {
        return imageResId;
    }

    public StackLayout getLayoutSet() {
        return this.layoutSet;
    }

    public RectF getRotateRect() {
        return rotateRect;
    }

    public RectF getScaleXRect() {
        return scaleXRect;
    }

    /**
     * With the layout set selected, its first text stands for the selection; otherwise the item at
     * selectedIndex, or null when the index is -1 or past the end of the list.
     */
    public TextSticker getSelectedText() {
        if (layoutSet != null && this.selectedIndex == 2000)
            return layoutSet.getFirstText();
        else if (this.selectedIndex < 0 || this.textItems == null || this.selectedIndex >= this.textItems.size())
            return null;
        else
            return this.textItems.get(this.selectedIndex);
    }

    /**
     * File Uri of the last saveImage output; null before any save.
     */
    public Uri getTempUri() {
        return tempUri;
    }

    private Uri tempUri;

    /**
     * Returns the live list, so changes made by the caller show on the next draw.
     */
    public ArrayList<TextSticker> getTextDrawData() {
        return this.textItems;
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public DrawingView(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.canvas == null || dirty || canvasBitmap == null) createCanvasBitmap();
        drawAll(this.canvas, false);
        if (canvasBitmap != null)
            canvas.drawBitmap(canvasBitmap, 0, 0, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            setImageMatrix(imageMatrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editable) return super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            rotating = false;
            scalingWidth = false;
        }
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    /**
     * Acts on a single text item only: selectedIndex must be a valid index into textItems, so with
     * nothing selected the call does nothing. The setters below that change one style field use
     * the same guard.
     */
    public void setBold(boolean yes) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.bold = yes;
            invalidateText(text);
        }
    }

    /**
     * Replaces the background with a 1300x900 gradient bitmap running from argb[0] to argb[1];
     * argb needs at least two entries. Clearing imageResId and imageUri keeps the same-source
     * checks in setImageResource and setImageURI from skipping a later reload of the earlier
     * source.
     */
    public void setColorMode(int[] argb) {
        colorMode = argb;
        imageResId = -1;
        imageUri = null;
        releaseBitmap();
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        backgroundBitmap = Bitmap.createBitmap(1300, 900, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(backgroundBitmap);
        Paint p = new Paint();
        LinearGradient shader = new LinearGradient(0, 0, 1440, 900, argb[0], argb[1], Shader.TileMode.CLAMP);
        p.setShader(shader);
        c.drawRect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), p);
        // Detaches the temporary canvas from the bitmap before the bitmap is handed to the view.
        c.setBitmap(null);
        c.setMatrix(null);
        setImageBitmap(backgroundBitmap);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The size is truncated to a whole percent. borderWidth is strokeWidth divided by the font
     * size in pixels: on an 800 px tall view, fontSize 5 gives 40 px, so strokeWidth 2 gives
     * borderWidth 0.05.
     */
    public void setFontSizeForActiveText(float fontsize) {
        if (selectedIndex == -1) return;
        if (textItems == null || textItems.size() <= selectedIndex) return;
        if (selectedIndex >= textItems.size()) return;
        TextSticker text = textItems.get(selectedIndex);
        if (text == null) return;
        text.fontSize = (int) fontsize;
        text.borderWidth = text.strokeWidth / percentOf(text.fontSize, getHeight());
        invalidateText(text);
    }

    @Override
    public void setImageResource(int resId) {
        if (imageResId == resId && resId != 0) return;
        if (resId == 0) {
            releaseBitmap();
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        backgroundBitmap = decodeResourceBitmap(resId, false);
        setImageBitmap(backgroundBitmap);
        imageResId = resId;
        imageUri = null;
    }

    private Uri imageUri;

    @Override
    public void setImageURI(Uri uri) {
        if (uri == null || imageUri == uri) return;

        releaseBitmap();
        backgroundBitmap = decodeUri(uri, false);
        setImageBitmap(backgroundBitmap);
        imageUri = uri;
        imageResId = -1;
    }

    /**
     * Only affects the sample size chosen by later decodes.
     */
    public void setIsTyniMode(boolean tinyMode) {
        this.tinyMode = tinyMode;
    }

    public void setItalics(boolean yes) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.italic = yes;
            invalidateText(text);
        }
    }

    /**
     * A non-null set becomes the selection (index 2000) and is refreshed and redrawn 250 ms later;
     * the delayed task re-reads the field because the set may have been cleared meanwhile. Passing
     * null redraws but leaves selectedIndex as it was.
     */
    public void setLayoutSet(StackLayout layoutSet) {
        this.layoutSet = layoutSet;
        invalidate();
        if (this.layoutSet == null) return;
        this.selectedIndex = 2000;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DrawingView.this.layoutSet != null) DrawingView.this.layoutSet.refresh();
                invalidate();
            }
        }, 250);
    }

    public void setOnTextSelctedListner(TextSelectListener textSelectListener) {
        this.textSelectListener = textSelectListener;
    }

    public void setShadowColor(int color) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.shadowColor = color;
            invalidateText(text);
        }
    }

    public void setShadowRaduis(int radius) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.shadowRadius = radius;
            invalidateText(text);
        }
    }

    public void setShadowX(int shadowX) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.shadowDx = shadowX;
            invalidateText(text);
        }
    }

    public void setShadowY(int shadowY) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.shadowDy = shadowY;
            invalidateText(text);
        }
    }

    public void setStrikeThru(boolean yes) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.strikeThru = yes;
            invalidateText(text);
        }
    }

    public void setStrokeColor(int color) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.strokeColor = color;
            invalidateText(text);
        }
    }

    /**
     * Same borderWidth derivation as setFontSizeForActiveText, now from the new stroke width.
     */
    public void setStrokeSize(int value) {
        if (selectedIndex != -1 && textItems.size() > selectedIndex) {
            if (selectedIndex >= textItems.size()) return;
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.strokeWidth = value;
            text.borderWidth = text.strokeWidth / percentOf(text.fontSize, getHeight());

            invalidateText(text);
        }
    }

    public void setTextColor(int textColor) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.textColor = textColor;
            invalidateText(text);
        }
    }

    /**
     * The list is kept by reference and selectedIndex is left unchanged.
     */
    public void setTextDrawData(ArrayList<TextSticker> data) {
        this.textItems = data;
        invalidate();
    }

    /**
     * For a text, heightPercent is a height percentage and autoFit switches on auto-fitting to it.
     */
    public void setTextHeight(int heightPercent) {
        // The set takes the value directly; a single text only stores the target, and the next
        // draw sees autoFit and refits the font through needsFitting and redrawHandler.
        if (selectedIndex == 2000 && layoutSet != null) {
            layoutSet.setHeight(heightPercent);
        } else {
            TextSticker text = getSelectedText();
            if (text != null) {
                text.heightPercent = heightPercent;
                text.autoFit = true;
            }
        }
        invalidate();
    }

    /**
     * fontSize is in percent of view height; a value whose pixel size is under minSizeDp sp is
     * replaced by minFontSize, which isBelowMinSize has just recomputed.
     */
    public void setTextSize(float fontSize) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            if (isBelowMinSize(fontSize))
                text.fontSize = minFontSize;
            else
                text.fontSize = fontSize;
            invalidateText(text);
        }
    }

    /**
     * Changing the text keeps the font size; an autoFit item is refitted on the following draws
     * when the new text no longer matches its target height.
     */
    public void setTextTxt(String txt) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.text = txt;
            invalidateText(text);
        }
    }

    public void setUnderLine(boolean yes) {
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.underline = yes;
            invalidateText(text);
        }
    }

    /**
     * Dropping the canvas makes the next onDraw create a new one bound to a fresh bitmap.
     */
    private void releaseBitmap() {
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (this.canvas != null) {
            this.canvas.setMatrix(null);
            this.canvas = null;
        }
    }

    /**
     * Runs from each constructor. The handle drawables are loaded once here and reused for every
     * selection box.
     */
    private void initViews() {
        setPadding(0, 0, 0, 0);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        setBackgroundDrawable(null);
        buildColorTable();
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textItems = new ArrayList<TextSticker>();
        hintPaint.setTextSize(dpToPx(10, getResources()));
        hintPaint.setColor(Color.YELLOW);
        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // make canvas
        dirty = true;
        rotateHandle = getResources().getDrawable(R.drawable.ic_action_rotate);
        handleCircle = getResources().getDrawable(R.drawable.circle_drawable);
        scaleHandle = getResources().getDrawable(R.drawable.ic_action_scale);
        scaleYHandle = getResources().getDrawable(R.drawable.ic_action_scale_y);

        gestureDetector = new GestureDetector(getContext().getApplicationContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // A touch on a handle of the current selection keeps that selection and only sets
                // the drag mode; any other touch hit-tests for a new selection. Returning true
                // keeps the move events of this gesture coming to the view.
                if (touchPoint == null) touchPoint = new Point();
                touchPoint.x = (int) event.getX();
                touchPoint.y = (int) event.getY();
                if (DrawingView.this.selectedIndex != -1 && selectHandleAt(touchPoint.x, touchPoint.y))
                    return true;

                return selectAt(event);
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent current, float distanceX, float distanceY) {
                // distanceX is the previous minus the current x, so subtracting its share of the
                // view width moves dragX with the finger: a 20 px move right on a 1000 px view
                // gives distanceX -20 and dragX grows by 2.
                if (selectedIndex == -1) return false;
                if (!rotating && !scalingWidth && !scalingHeight) {
                    dragX -= ((distanceX / getWidth())) * 100;
                    dragY -= ((distanceY / getHeight()) * 100);
                    setTextPosition(dragX, dragY);
                    invalidateText(getSelectedText());
                    return true;
                } else if (rotating && !scalingWidth && !scalingHeight) {
                    rotateSelected(current);
                    return true;
                } else if (!rotating && scalingWidth && !scalingHeight) {
                    // Moving right gives a negative distance, which adjustWidth subtracts, so the
                    // item widens.
                    adjustWidth(((distanceX / getWidth())) * 100);
                    invalidateText(getSelectedText());
                    return true;
                } else if (!rotating && !scalingWidth && scalingHeight) {
                    // Likewise moving down makes the item taller.
                    adjustHeight(((distanceY / getHeight())) * 100);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {

            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent current, float velocityX, float velocityY) {
                return false;
            }
        });
        new ScaleGestureDetector(getContext().getApplicationContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Scales the image matrix about the view centre by the pinch factor of this step,
            // compounding with earlier steps.
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                imageMatrix.postScale(scaleFactor, scaleFactor, getWidth() / 2, getHeight() / 2);
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    /**
     * Builds cumulative sizes: entry i is the pixel value of minFontSize plus 0.1 times
     * (i+1)(i+2)/2 sp, truncated; with minFontSize 0 the first entries come from 0.1, 0.3 and 0.6
     * sp. The final slot is left at 0.
     */
    private void buildColorTable() {
        float fsp = minFontSize;
        int colors[] = new int[1000];
        float step = 0.1f;
        for (int i = 0; i < colors.length - 1; i++) {
            fsp += (i + 1) * step;
            float px = spToPx(fsp, getResources());
            colors[i] = (int) px;

        }
    }

    /**
     * Compares the pixel size of the requested percent with minSizeDp in pixels. On a view 800 px
     * tall with a 2x scale, 8 sp is 16 px; fontSize 1 gives 8 px, so minFontSize becomes 16 / 800
     * * 100 = 2 and true is returned.
     */
    private boolean isBelowMinSize(float fontSize) {
        if (percentOf(fontSize, getHeight()) < spToPx(minSizeDp, getResources())) {
            minFontSize = (spToPx(minSizeDp, getResources()) / getHeight()) * 100;
            return true;
        }
        return false;
    }

    /**
     * A new bitmap is made each time; an existing Canvas is rebound to it rather than recreated.
     */
    private void createCanvasBitmap() {

        if (getHeight() == 0 || getWidth() == 0) {
            canvasBitmap = null;
        } else {
            canvasBitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);

            if (canvas == null)
                canvas = new Canvas(canvasBitmap);
            else
                this.canvas.setBitmap(canvasBitmap);
        }
    }

    public static float spToPx(float sp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * Does not redraw; the old selection box stays on screen until the next invalidate.
     */
    public boolean clearSelection() {
        this.selectedIndex = -1;
        return true;
    }

    /**
     * px is a width change in percent. For single texts, widthPercent is held within 2..98 percent of
     * the canvas width.
     */
    private void adjustWidth(float px) {
        // For the set, fractions of a percent pile up in scaleRest and only whole steps reach
        // setWidth: three drags of -0.4 leave scaleRest at 0.4, 0.8, then 1.2, and the third adds
        // 1 to the width and keeps 0.2.
        if (selectedIndex == 2000) {
            scaleRest -= px;
            layoutSet.setWidth(layoutSet.getWidth() + (int) scaleRest);
            scaleRest -= (int) scaleRest;
            return;
        } else if (getSelectedText() == null) return;
        // A single text takes the fractional change directly, with no remainder.
        getSelectedText().widthPercent -= px;
        getSelectedText().widthPercent = getSelectedText().widthPercent < 2 ? 2 : getSelectedText().widthPercent;
        getSelectedText().widthPercent = getSelectedText().widthPercent > 98 ? 98 : getSelectedText().widthPercent;
    }

    /**
     * Clamps heightPercent (target height) to 2..98 and sets autoFit so drawText keeps the font
     * fitted to that height.
     */
    private void adjustHeight(float px) {
        // scaleRest is shared with adjustWidth, so a leftover fraction from one carries into the
        // other.
        scaleRest -= px;
        if (selectedIndex == 2000) {
            layoutSet.setHeight(layoutSet.getHeight() + (int) scaleRest);
            scaleRest -= (int) scaleRest;
            invalidate();
            return;
        } else if (getSelectedText() == null) return;
        TextSticker text = getSelectedText();
        // Only whole percents are added; the clamp to 2..98 below follows.
        text.heightPercent = text.heightPercent + (int) scaleRest;
        scaleRest -= (int) scaleRest;
        getSelectedText().autoFit = true;
        getSelectedText().heightPercent = getSelectedText().heightPercent < 2 ? 2 : getSelectedText().heightPercent;
        getSelectedText().heightPercent = getSelectedText().heightPercent > 98 ? 98 : getSelectedText().heightPercent;
        // Dropping the pending fit for this item coalesces a fast drag into one refit 16 ms after
        // the last move.
        redrawHandler.removeMessages(101, getSelectedText());
        Message msg = redrawHandler.obtainMessage(101, getWidth(), getHeight(), getSelectedText());
        redrawHandler.sendMessageDelayed(msg, 16);
    }


    /**
     * Handles are tested in the order rotate, width, height, and the first containing the point
     * wins; rotation is not offered for the layout set. The rects come from the last draw and
     * start empty, and an empty RectF contains no point.
     */
    private boolean selectHandleAt(float x, float y) {
        if (rotateRect.contains(x, y) && selectedIndex != 2000) {
            rotating = true;
            scalingWidth = scalingHeight = false;
            return true;
        } else if (scaleXRect.contains(x, y)) {
            scalingWidth = true;
            rotating = scalingHeight = false;
            return true;
        } else if (scaleYRect.contains(x, y)) {
            scalingHeight = true;
            scalingWidth = rotating = false;
            return true;
        } else {
            scalingHeight = scalingWidth = rotating = false;
            return false;
        }
    }

    /**
     * The first matching branch wins, with gradientFill checked before fillStyle; each effect also
     * removes the shadow layer, and other fill styles leave the paint as applyPaintStyle set it.
     * Gradients span the width of the text measured as one line from x 0, and the pattern bitmap
     * is decoded on each call.
     */
    public static void applyTextEffects(Context context, TextSticker text, TextPaint textPaint) {

        if (text.gradientFill && text.gradientColors != null) {
            textPaint.setMaskFilter(null);
            float x = textPaint.measureText(text.text);
            PaintEffects.applyGradient(textPaint, 0, (int) x, text.gradientColors);
            textPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        } else if (text.fillStyle == TextSticker.FillStyle.PATTERN) {
            textPaint.setMaskFilter(null);
            Bitmap pattern = BitmapFactory.decodeResource(context.getResources(), text.patternResId);
            PaintEffects.applyBitmapShader(textPaint, pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            textPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        } else if (text.fillStyle == TextSticker.FillStyle.EMBOSE) {
            textPaint.setShader(null);
            PaintEffects.applyEmbossFilter(textPaint);
            textPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        } else if (text.fillStyle == TextSticker.FillStyle.RAINBOW) {
            textPaint.setMaskFilter(null);
            float x = textPaint.measureText(text.text);
            PaintEffects.applyDefaultGradient(textPaint, 0, (int) x);
            textPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }

    /**
     * Set offsets are truncated to whole percents; single items keep the fraction. onScroll only
     * calls this with a selection.
     */
    private void setTextPosition(float x, float y) {
        if (selectedIndex == 2000 && layoutSet != null) {
            layoutSet.setOffsetX((int) x);
            layoutSet.setOffsetY((int) y);
        } else {
            textItems.get(selectedIndex).posX = x;
            textItems.get(selectedIndex).posY = y;
        }
    }

    /**
     * The angle runs from the centre of the item's last drawn bounds to the finger. y is flipped
     * so atan2 works in maths orientation, and the result is negated for the canvas: a touch 100
     * px right and 100 px below the centre gives angleOf 315 and angle -315, a 45 degree clockwise
     * turn. A touch level with or directly above or below the centre leaves the angle unchanged.
     */
    private void rotateSelected(MotionEvent event) {
        if (event == null) return;
        if (getSelectedText() == null) return;
        Point center = new Point((int) getSelectedText().bounds.centerX(), (int) getSelectedText().bounds.centerY());
        float xd = (event.getX() - center.x);
        float yd = (center.y - event.getY());
        if (xd != 0 && yd != 0) {
            getSelectedText().angle = (int) (angleOf(xd, yd) * -1);
            invalidateText(getSelectedText());
        }
        if (touchPoint == null) touchPoint = new Point();
        touchPoint.x = (int) event.getX();
        touchPoint.y = (int) event.getY();
    }

    /**
     * The result is truncated to whole pixels.
     */
    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Returns 1 when the image fits, else the larger rounded ratio: a 4000x3000 image for 1080x720
     * gives round(3.7)=4 and round(4.17)=4, so 4.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the larger ratio as inSampleSize value
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * The argument is ignored; the whole view is redrawn.
     */
    private void invalidateText(TextSticker text) {
        invalidate();
    }

    public boolean isTinyMode() {
        return tinyMode;
    }

    /**
     * Example: percentOf(5, 800) is 40.
     */
    public float percentOf(float percentage, int total) {
        return total * (percentage / 100);
    }

    /**
     * Finds the largest whole font size (in px) whose wrapped layout still fits in item.heightPercent
     * percent of h, then stores it as a percentage of h. For example, h=1000 and heightPercent=20 give
     * areaHeight 200; if size 41 first exceeds it, fontSize becomes 40 and item.fontSize 4.0. When
     * heightPercent is 0 the loop never runs and fontSize stays 0. With post=false the view is
     * invalidated to show the result; the export path passes true.
     */
    private void fitTextToHeight(TextSticker item, int w, int h, boolean post) {
        // Shares textPaint with drawText and leaves its text size at the result; the search starts
        // from size 0 and builds one StaticLayout per pixel step.
        TextPaint textPaint = this.textPaint;
        textPaint.setTextSize(0);
        if (item.font != null)
            textPaint.setTypeface(item.font.typeface);

        float areaHeight = percentOf(item.heightPercent, h);

        float fontSize = 0;
        int textWidth = (int) (item.widthPercent / 100f * w);
        StaticLayout layout;
        // grow the font until the layout is taller than the area
        while (0 < areaHeight) {
            layout = new StaticLayout(item.text, textPaint, textWidth,
                    item.alignment, 1.0f, 0.0f, false);

            int textHeight = layout.getHeight();
            if (textHeight > areaHeight) {
                // Steps back to the last size whose layout still fitted.
                fontSize--;
                break;
            }

            fontSize++;
            textPaint.setTextSize(fontSize);
        }
        textPaint.setTextSize(fontSize);
        // Stores the size as a percent of h, the unit drawText expects.
        float bottom = (fontSize / h) * 100f;
        item.fontSize = bottom;
        if (!post)
            invalidate();
    }

    /**
     * With the set selected, every value goes to the set. For a single text a changed colour turns
     * gradientFill off so the plain colour shows; passing the current colour keeps the gradient,
     * and a null alignment keeps the current one.
     */
    public void setTextStyle(FontStyleView.FontItem font, boolean bold, boolean italic, boolean underline, boolean strikeThru,
                             int color, Layout.Alignment alignment) {
        if (selectedIndex == 2000) {
            if (layoutSet != null) {
                layoutSet.applyTextParams(font, bold, italic, underline, strikeThru, color, alignment);
                invalidate();
            }
            return;
        }
        if (selectedIndex != -1 && textItems != null && textItems.size() > selectedIndex) {
            TextSticker text = textItems.get(selectedIndex);
            if (text == null) return;
            text.font = font;
            text.bold = bold;
            text.italic = italic;
            text.underline = underline;
            text.strikeThru = strikeThru;
            if (text.textColor != color) {
                text.textColor = color;
                text.gradientFill = false;
            }
            if (alignment != null)
                text.alignment = alignment;
            invalidate();
        }
    }

    /**
     * atan2 gives -180..180 degrees, so negatives are moved into 0..360: (1, 1) gives 45 and (1,
     * -1) gives 315.
     */
    double angleOf(float p1x, float p1y) {
        // radians to degrees
        double angle = Math.atan2(p1y, p1x) * 57.29577951308232;
        if (angle < 0)
            angle += 360;
        else if (angle > 360)
            angle %= 360;

        return angle;
    }

    /**
     * Single items are drawn first and the layout set's groups on top of them, so set texts cover
     * overlapping singles.
     */
    private void drawAll(Canvas canvas, boolean forExport) {
        if (canvas == null) return;
        canvas.translate(0, 0);
        for (int i = 0; textItems != null && i < textItems.size(); i++) {
            drawText(textItems.get(i), canvas, i == selectedIndex, false);
        }
        if (layoutSet != null && layoutSet.getItemCount() > 0) {
            ItemStripLayout group;
            for (int i = 0; i < layoutSet.getItemCount(); i++) {
                group = layoutSet.getItem(i);
                for (int j = 0; j < group.getItemCount(); j++) {
                    // j is compared with hitItemIndex, the index inside the touched group, so the
                    // same index in every group gets a box.
                    drawText(group.getItems().get(j), canvas, j == hitItemIndex, forExport);
                }
            }
            layoutSet.getBounds();
            // Set bounds come from offset and size in percent: offsetX 10 and width 50 on a 1000
            // px canvas give left 100 and right 600; selectAt hit-tests against these.
            layoutSet.bounds.left = percentOf(layoutSet.offsetX, canvas.getWidth());
            layoutSet.bounds.top = percentOf(layoutSet.offsetY, canvas.getHeight());
            layoutSet.bounds.right = percentOf(layoutSet.offsetX + layoutSet.getWidth(), canvas.getWidth());
            layoutSet.bounds.bottom = percentOf(layoutSet.offsetY + layoutSet.getHeight(), canvas.getHeight());
            if (selectedIndex == 2000) {
                canvas.getMatrix().mapRect(layoutSet.bounds);
                drawSelectionBox(canvas, layoutSet.bounds, Color.GREEN, true);
            }
        }
    }

    /**
     * Item geometry is in percent of the canvas: fontSize of height, posX/Y of width/height,
     * widthPercent of wrap width. For example, fontSize 5 on an 800 px tall canvas draws 40 px text.
     * When strokeWidth is over 0, a stroke (outline) pass is drawn first, and then the fill pass
     * with its shadow layer removed.
     */
    private void drawText(TextSticker item, Canvas canvas, boolean drawBox, boolean forEport) {
        // The paint is shared, so every style field is set again for each item. An item drawn for
        // export refits at once at this canvas's size before drawing.
        if (item == null || canvas == null) return;
        TextPaint textPaint = this.textPaint;
        if (!isInEditMode() && item.font != null)
            textPaint.setTypeface(item.font.typeface);
        textPaint.setFakeBoldText(item.bold);
        textPaint.setUnderlineText(item.underline);
        if (item.italic)
            textPaint.setTextSkewX(-0.25f);
        else
            textPaint.setTextSkewX(0);

        textPaint.setStrikeThruText(item.strikeThru);
        float fontSize = percentOf(item.fontSize, canvas.getHeight());
        textPaint.setTextSize(fontSize);

        applyPaintStyle(item, textPaint, true, canvas);

        textPaint.measureText(item.text);

        float bx = percentOf(item.posX, canvas.getWidth());
        float by = percentOf(item.posY, canvas.getHeight());
        canvas.translate(0, 0);
        if (item.autoFit && forEport)
            fitTextToHeight(item, canvas.getWidth(), canvas.getHeight(), forEport);
        else if (item.autoFit && needsFitting(item, canvas)) {
            Message msg = redrawHandler.obtainMessage(101, canvas.getWidth(), canvas.getHeight(), item);

            redrawHandler.sendMessageDelayed(msg, 16);
        }


        applyPaintStyle(item, textPaint, true, canvas);

        String tempString = item.text;

        Matrix matrix = new Matrix();
        android.graphics.Rect range = new android.graphics.Rect();

        textPaint.getTextBounds(tempString, 0, tempString.length(), range);

        RectF rrect = new RectF();
        boolean shadowDrawn = false;
        // The outline pass goes first so the fill drawn afterwards covers the inner half of the
        // stroke; its background box is drawn before it so it sits behind the text.
        if (item.strokeWidth > 0) {
            applyPaintStyle(item, this.textPaint, true, canvas);
            int textWidth = (int) (item.widthPercent / 100f * canvas.getWidth());
            StaticLayout layout = new StaticLayout(item.text, this.textPaint, textWidth,
                    item.alignment, 1.0f, 0.0f, false);

            rrect.left = bx;
            rrect.top = by;
            rrect.right = bx + layout.getWidth();
            rrect.bottom = by + layout.getHeight();
            // Bounds are set here too, and replaced by the fill pass's bounds at the end.
            item.bounds = rrect;
            canvas.save();

            if (item.angle != 0) {
                canvas.rotate(item.angle, rrect.centerX(), rrect.centerY());
            }
            canvas.getMatrix().mapRect(rrect);
            drawTextBackground(canvas, item, rrect, (int) (canvas.getWidth() - layout.getWidth()));
            canvas.translate(bx, by);
            layout.draw(canvas);
            canvas.restore();
            shadowDrawn = true;
        }
        applyPaintStyle(item, this.textPaint, false, canvas);

        // The outline pass already carried the shadow, so the fill pass drops it to avoid a double
        // shadow.
        if (shadowDrawn) this.textPaint.clearShadowLayer();

        // Effects must come after applyPaintStyle, which clears the shader and mask filter.
        applyTextEffects(getContext(), item, textPaint);

        int textWidth = (int) (item.widthPercent / 100f * canvas.getWidth());
        StaticLayout layout = new StaticLayout(item.text, textPaint, textWidth,
                item.alignment, 1.0f, 0.0f, false);

        rrect.left = bx;
        rrect.top = by;
        rrect.right = bx + layout.getWidth();
        rrect.bottom = by + layout.getHeight();

        canvas.save();

        if (item.angle != 0) {
            canvas.rotate(item.angle, rrect.centerX(), rrect.centerY());
        }
        // The box is drawn inside the rotated canvas, so it turns with the text.
        if (drawBox) {
            if (selectedIndex == 2000)
                rrect.inset(3, 3);
            drawSelectionBox(canvas, rrect, selectedIndex == 2000 ? Color.YELLOW : Color.GREEN, selectedIndex != 2000);
        }
        // Without an outline pass the background box is drawn here, still behind the text.
        if (shadowDrawn == false)
            drawTextBackground(canvas, item, rrect, (int) (canvas.getWidth() - layout.getWidth()));
        // The selected item's handle rects are mapped through its rotation so hit testing happens
        // in view coordinates.
        canvas.getMatrix().mapRect(rrect);
        if (drawBox) {
            canvas.getMatrix().mapRect(rotateRect);
            canvas.getMatrix().mapRect(scaleXRect);
            canvas.getMatrix().mapRect(scaleYRect);
        }
        canvas.translate(bx, by);
        layout.draw(canvas);
        // The number of wrapped lines is recorded on the item after the final layout.
        item.setLineCount(layout.getLineCount());
        canvas.restore();
        // mapRect of a rotated rectangle gives its axis-aligned bounding box, so hit tests on a
        // rotated item use that larger box.
        item.bounds = rrect;
    }

    /**
     * True when the item's current layout height is under 90% or over 105% of its target height
     * (heightPercent of the canvas). Items whose target or current height is at most 1% of the
     * canvas height are skipped, which stops the refit loop on empty or collapsed text.
     */
    private boolean needsFitting(TextSticker item, Canvas canvas) {
        // Example: on a canvas 1000 px tall with heightPercent 20 the target is 200 px, and the
        // text counts as fitted while its layout is 180 to 210 px. The layout uses textPaint as
        // the caller left it.
        int textWidth = (int) (item.widthPercent / 100f * canvas.getWidth());
        StaticLayout layout = new StaticLayout(item.text, textPaint, textWidth,
                item.alignment, 1.0f, 0.0f, false);
        float desiredHeight = (canvas.getHeight() * item.heightPercent) / 100f;
        float min = percentOf(1, canvas.getHeight());
        return ((desiredHeight) > min) && (layout.getHeight() > min) && (layout.getHeight() < desiredHeight * 0.9f
                || layout.getHeight() > desiredHeight * 1.05f);
    }

    /**
     * The box grows sideways by the shadow's radius and vertically by its offset, both in pixels;
     * a radius of 95 dp or more turns it into a band 200 dp past both canvas edges. A circle uses
     * half the longer side as radius, and other shapes draw nothing.
     */
    private void drawTextBackground(Canvas canvas, TextSticker item, RectF rrect, int spareWidth) {
        if (item.shadow != null) {
            this.shapePaint.setColor(item.shadow.getColor());
            backgroundRect = new RectF(rrect);
            //offset
            backgroundRect.left -= item.shadow.getRadiusPx(getContext());
            backgroundRect.right += item.shadow.getRadiusPx(getContext());
            backgroundRect.top -= item.shadow.getOffsetPx(getContext());
            backgroundRect.bottom += item.shadow.getOffsetPx(getContext());
            if (item.shadow.getRadiusDp() >= 95) {
                backgroundRect.left = -dpToPx(200, getResources());
                backgroundRect.right = canvas.getWidth() + dpToPx(200, getResources());
            }
            if (item.shadow.shape == TextSticker.Shape.RECTANGLE) {
                canvas.drawRect(backgroundRect, shapePaint);
            } else if (item.shadow.shape == TextSticker.Shape.CIRCLE) {
                canvas.drawCircle(backgroundRect.centerX(), backgroundRect.centerY(), (Math.max(backgroundRect.width(), backgroundRect.height()) / 2), shapePaint);
            }
        }
    }


    /**
     * border=true sets up the outline pass: stroke width is strokeWidth (0 to 1 from the stroke
     * bar) times a tenth of the text size, e.g. 1.0 at 40 px gives 4 px. Shadow radius and
     * offsets are percentages of the text size taken from shadowRadius, shadowDx and shadowDy.
     */
    private void applyPaintStyle(TextSticker item, Paint textPaint, boolean border, Canvas canvas) {
        // Shadow example: shadowRadius 10 on 40 px text gives a 4 px blur, and shadowDx 5 a 2 px
        // shift.
        if (border) {
            textPaint.setShader(null);
            textPaint.setMaskFilter(null);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setTextSize(percentOf(item.fontSize, canvas.getHeight()));
            textPaint.setStrokeWidth((item.strokeWidth * 10 / 100f) * textPaint.getTextSize());
            textPaint.setShadowLayer(item.shadowRadius / 100f * textPaint.getTextSize(),
                    item.shadowDx / 100f * textPaint.getTextSize(), item.shadowDy / 100f * textPaint.getTextSize(), item.shadowColor);
            textPaint.setColor(item.strokeColor);
        } else {
            textPaint.setShader(null);
            textPaint.setMaskFilter(null);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setShadowLayer(item.shadowRadius / 100f * textPaint.getTextSize(),
                    item.shadowDx / 100f * textPaint.getTextSize(), item.shadowDy / 100f * textPaint.getTextSize(), item.shadowColor);
            // The fill pass paints in textColor; the outline pass above used strokeColor.
            textPaint.setColor(item.textColor);
            textPaint.setTextSize(percentOf(item.fontSize, canvas.getHeight()));
        }
    }

    /**
     * Handles are 20 dp squares on a circle backdrop: rotate outside the bottom-right corner,
     * width outside the top-right, height 3 dp below the middle of the bottom edge. After drawing,
     * each hit rect is widened 8 dp per side, giving a 36 dp target. The rects are in current
     * canvas coordinates; drawText maps them to the view.
     */
    private void drawSelectionBox(Canvas canvas, RectF rrect, int color, boolean ctrlVisible) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(color);
        canvas.drawRect(rrect, borderPaint);

        if (!ctrlVisible) return;
        int padding = dpToPx(8, getResources());
        if (rotateHandle != null) {
            rotateRect = new RectF(rrect.right, rrect.bottom, rrect.right + dpToPx(20, getResources()), rrect.bottom + dpToPx(20, getResources()));
            rotateHandle.setBounds((int) rotateRect.left, (int) rotateRect.top, (int) rotateRect.right, (int) rotateRect.bottom);
            handleCircle.setBounds(rotateHandle.getBounds());
            handleCircle.draw(canvas);
            rotateHandle.draw(canvas);

            rotateRect.inset(-padding, -padding);
        }
        if (scaleHandle != null) {
            scaleXRect = new RectF(rrect.right, rrect.top - dpToPx(20, getResources()), rrect.right + dpToPx(20, getResources()), rrect.top);
            scaleHandle.setBounds((int) scaleXRect.left, (int) scaleXRect.top, (int) scaleXRect.right, (int) scaleXRect.bottom);

            handleCircle.setBounds(scaleHandle.getBounds());
            handleCircle.draw(canvas);

            scaleHandle.draw(canvas);
            scaleXRect.inset(-padding, -padding);

        }
        if (scaleYHandle != null) {
            scaleYRect = new RectF(rrect.left + (rrect.width() / 2f), rrect.bottom + dpToPx(3, getResources()), rrect.left +
                    (rrect.width() / 2f) + dpToPx(20, getResources()), rrect.bottom + dpToPx(23, getResources()));
            scaleYHandle.setBounds((int) scaleYRect.left, (int) scaleYRect.top, (int) scaleYRect.right, (int) scaleYRect.bottom);
            handleCircle.setBounds(scaleYHandle.getBounds());
            handleCircle.draw(canvas);

            scaleYHandle.draw(canvas);
            scaleYRect.inset(-padding, -padding);
        }
    }

    /**
     * The layout set takes priority when the touch is inside its last drawn bounds, and the call
     * then returns true even if no group is hit.
     */
    private boolean selectAt(MotionEvent event) {
        if (event == null) return false;
        float x = event.getX(), y = event.getY();
        hitItemIndex = -1;
        if (layoutSet != null && layoutSet.getBounds().contains(x, y)) {
            this.selectedIndex = 2000;
            hitGroup = layoutSet.hitTest(x, y, getWidth(), getHeight());
            if (hitGroup != null) {
                hitItemIndex = hitGroup.selectAt(x, y);
                dragX = layoutSet.offsetX;
                dragY = layoutSet.offsetY;
                if (textSelectListener != null)
                    textSelectListener.onTextSelected(hitGroup.getItem(hitItemIndex));
            }
            invalidate();
            return true;
        }
        int hit = -1;
        // The loop keeps the last match, which is the item drawn last and so shown on top.
        for (int i = 0; i < textItems.size(); i++) {
            if (textItems.get(i).bounds != null && textItems.get(i).bounds.contains(x, y)) {
                hit = i;
            }
        }
        TextSticker item = null;
        if (hit != -1) {
            this.selectedIndex = hit;
            item = getSelectedText();
            dragX = item.posX;
            dragY = item.posY;
            if (textSelectListener != null) textSelectListener.onTextSelected(item);
        } else {
            // A miss clears the selection and tells the listener with null.
            this.selectedIndex = hit;
            if (textSelectListener != null) textSelectListener.onTextSelected(null);
        }
        hitItemIndex = -1;
        invalidateText(item);
        return item != null;

    }

    /**
     * setImageResource(0) releases the background and the drawing canvas; the handle drawables are
     * then detached from any callback.
     */
    public void recycle() {
        setImageResource(0);
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
            if (this.canvas != null) {
                this.canvas.setBitmap(null);
                this.canvas = null;
            }
        }
        if (backgroundBitmap != null) backgroundBitmap.recycle();
        backgroundBitmap = null;
        if (rotateHandle != null) {
            rotateHandle.setCallback(null);
            rotateHandle.unscheduleSelf(null);
        }
        if (scaleHandle != null) {
            scaleHandle.setCallback(null);
            scaleHandle.unscheduleSelf(null);
        }
        if (scaleYHandle != null) {
            scaleYHandle.setCallback(null);
            scaleYHandle.unscheduleSelf(null);
        }
    }

    /**
     * The new item becomes the selection and the listener is told at once.
     */
    public void addText(TextSticker sticker) {
        if (sticker == null) return;
        if (textItems == null)
            textItems = new ArrayList<>();
        textItems.add(sticker);
        this.selectedIndex = textItems.size() - 1;
        if (textSelectListener != null) textSelectListener.onTextSelected(sticker);
        invalidateText(sticker);
    }

    /**
     * Receives null when a touch selects nothing.
     */
    public interface TextSelectListener {
        void onTextSelected(TextSticker item);
    }

    /**
     * Exports the background with every text item drawn at full resolution and no selection box or
     * handles: selection and hitItemIndex are cleared for the draw and restored after. Returns null
     * when external storage is wanted but write permission is missing. An in-memory save always
     * overwrites the same TextImage.jpg in the app files dir.
     */
    public File saveImage(boolean inMemory) {
        // Needs a background bitmap. The mutable RGB_565 copy drops alpha, and the export has the
        // background's size, not the view's; percent geometry scales the items to it.
        Bitmap finalBitmap = backgroundBitmap.copy(Bitmap.Config.RGB_565, true);
        int si = this.selectedIndex;
        int hi = this.hitItemIndex;
        this.selectedIndex = -1;
        hitItemIndex = -1;
        Canvas canvas = new Canvas(finalBitmap);
        // forExport=true makes autoFit items refit synchronously instead of posting to
        // redrawHandler, so the export reflects the fitted size at this canvas's dimensions.
        drawAll(canvas, true);
        this.selectedIndex = si;
        hitItemIndex = hi;
        // External files get a unique name from the current time in milliseconds.
        String fileName = (System.currentTimeMillis()) + ".jpg";
        boolean hasExternalAccess = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasExternalAccess && !inMemory) return null;
        File path;
        if (inMemory) {
            path = new File(getContext().getFilesDir(), "BibleImages");
            fileName = "TextImage.jpg";
        } else if (hasExternalAccess)
            path = new File(Environment.getExternalStorageDirectory() + File.separator + "BibleImages");
        else
            return null;
        if (!path.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.mkdir();
        }
        File outputFile = new File(path, fileName);
        // An existing file of the same name is removed before writing.
        if (outputFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }

        // Set before writing, so it names the file even when the write fails.
        tempUri = Uri.fromFile(outputFile);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            // JPEG at quality 100; the media scanner is asked to index the path before the stream
            // is closed.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{outputFile.getPath()}, null, null);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("Amharic Tools", " " + e);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    // The close failure is rethrown unchecked so saveImage need not declare
                    // IOException.
                    throw rethrow(e);
                }
            }
        }
        // The copy is recycled here; the returned File is the only result.
        finalBitmap.recycle();
        canvas.setMatrix(null);
        return outputFile;
    }

    /**
     * Reads the image twice: first only its bounds, then the pixels. The target is 1080x720 for
     * output or displays at least 900 px wide, else a square of the display width, and tiny mode
     * overrides both with 72x56 dp. Outside tiny mode the sample size stays 1 and the full image
     * is decoded; a missing or unreadable Uri returns null.
     */
    private Bitmap decodeUri(Uri selectedImage, boolean out) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height, width;
        if (out || size.x >= 900) {
            width = 1080;
            height = 720;
        } else {
            width = size.x;
            height = size.x;

        }
        if (isTinyMode()) {
            width = dpToPx(72, getResources());
            height = dpToPx(56,getResources());
        }
        Log.e("Bitmap diamen", "h: " + height + " w: " + width);
        Bitmap bmp = null;
        try {
            try (InputStream bounds = getContext().getContentResolver().openInputStream(selectedImage)) {
                BitmapFactory.decodeStream(bounds, null, options);
            }
            if (options.outWidth > width || options.outHeight > height) {
                options.inSampleSize = isTinyMode() ? calculateSampleSize(options, width, height) : 1;
            }
            options.inJustDecodeBounds = false;
            if (out) options.inMutable = true;
            try (InputStream stream = getContext().getContentResolver().openInputStream(selectedImage)) {
                bmp = BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Unlike decodeUri, 1080x720 needs both output and a display at least 640 px wide. The result
     * is always mutable RGB_565, and only tiny mode samples it down.
     */
    private Bitmap decodeResourceBitmap(int resId, boolean out) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height, width;
        if (out && size.x >= 640) {
            width = 1080;
            height = 720;
        } else {
            width = size.x;
            height = size.x;

        }
        if (isTinyMode()) {
            width = dpToPx(72, getResources());
            height = dpToPx(56,getResources());
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        options.inSampleSize = tinyMode ? calculateSampleSize(options, width, height) : 1;
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(getResources(), resId, options);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as is; the RuntimeException
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
