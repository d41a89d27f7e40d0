package com.raltetra.bible.util;

import android.text.Layout;

import java.util.ArrayList;
import java.util.List;

/**
 * An item strip lays out a strip of items (stickers) inside the picture
 * frame. A vertical strip stacks its items from top to bottom, a horizontal
 * strip places them from left to right.<br>
 * <p>
 * Positions and sizes of the strip are percentages of the frame.
 */

public class ItemStripLayout implements TextSticker.LineCountListener {

    public interface LayoutListener {
        void onLayoutChanged( ItemStripLayout strip );
    }

    public enum Orientation { VERTICAL, HORIZONTAL };

    private Orientation orientation = Orientation.VERTICAL;

    // The point on the frame where the start of the strip is placed.
    public int startX, startY;

    // The extent of the strip along y.
    private int length = 90;

    // The extent of the strip along x.
    private int thickness = 80;

    // An overall scaling factor of the strip.
    public float scale = 1;

    private LayoutListener listener;
    private ArrayList<TextSticker> items;

    private int selectedIndex = -1;

    private boolean isValidIndex( int index ){

        if( items == null ) return false;
        if( index < 0 || index >= items.size() ) return false;
        return true;
    }

    public void updateSelectedItem(FontStyleView.FontItem font, boolean bold, boolean italic, boolean underline, boolean strikeThru, int color, Layout.Alignment alignment){

        if( isValidIndex( selectedIndex )){

            var selected = items.get( selectedIndex );
            selected.font = font;
            selected.bold = bold;
            selected.italic = italic;
            selected.underline = underline;
            selected.strikeThru = strikeThru;
            selected.textColor = color;

            if( alignment != null)
                selected.alignment = alignment;
        }
    }

    public ArrayList<TextSticker> getItems() {
        return items;
    }

    public int getThickness(){ return this.thickness; }

    public int getItemCount() { return this.items == null ? 0 : items.size(); }

    public void setStartY(int startY) {
        this.startY = startY;
        relayout();
    }

    // Splits the strip among the items by their weights and places them
    // one after another from the start of the strip.
    private void layoutItems(){

        float thicknessTotalWeight = sumWeights(this.items);
        float lengthTotalWeight = sumScaledWeights(this.items);

        int offset = this.orientation == Orientation.HORIZONTAL ? this.startX : this.startY;

        for( int i = 0; i < items.size(); ++i ){

            var item = items.get( i );

            if( this.orientation == Orientation.VERTICAL ) {

                // Example: length 90 with weights 1 and 2 gives heights 30 and 60.
                item.heightPercent = (int) (this.length * (item.getLineCount() * item.sizeWeight / lengthTotalWeight));

                item.posY = offset;
                item.posX = startX;

                item.widthPercent = this.thickness;
                offset += item.heightPercent;
            }
            else {

                item.widthPercent = (int) (thickness * (item.sizeWeight / thicknessTotalWeight));

                item.posX = offset;
                item.posY = startY;

                item.heightPercent = length;
                // Each item starts where the previous one ends along x.
                offset = (int) (item.posX + item.widthPercent);
            }
        }
    }

    public void setLength(int length) {

        this.length = length;
        relayout();
    }

    public void setThickness(int thickness) {

        this.thickness = thickness;
        relayout();
    }

    public void setStartX(int startX) {

        this.startX = startX;
        relayout();
    }

    /**
     * Re-lays out after any position, size or fill change and then notifies the listener; nothing
     * happens until an item is added.
     */
    public void relayout(){

        if( items == null ) return;

        layoutItems();

        if( listener != null )
            listener.onLayoutChanged(this );
    }

    @Override
    public void onLineCountChanged( int count, TextSticker child ) {

        relayout();
    }

    /**
     * x and y are in pixels; the strip bounds are percentages, converted with the frame width and
     * height.
     */
    public boolean isInside( float x, float y, int width, int height ) {

        return  ( x >= percentOf(  startX, width ) && x <= percentOf( startX + thickness, width )) &&
                ( y >= percentOf( startY, height ) && y  <= percentOf(startY + length, height));
    }


    public void addItem(TextSticker item) {

        if( items == null )
            this.items = new ArrayList<>();

        items.add( item );
        relayout();
    }

    private float sumScaledWeights(ArrayList<TextSticker> items ){  // relative weight of items in the strip

        if( items == null )
            return 0;

        float total = 0;

        for( int i = 0; i < items.size(); ++i ) {

            var item = items.get( i );
            total += item.getLineCount() * item.sizeWeight;
        }

        return total;
    }

    private float sumWeights(List<TextSticker> items ){

        if( items == null )
            return 0;

        float total = 0;

        for( int i = 0; i < items.size(); ++i )
            total += items.get( i ).sizeWeight;

        return total;
    }

    public int getLength() {
        return this.length;
    }

    public TextSticker getItem( int index ){

        if( items == null || index < 0 || index >= items.size() )
            return null;

        return items.get( index );
    }

    // Selects the item containing the point; returns its index or -1
    public int selectAt(float x, float y){

        // The selection is cleared even when no item is hit; items must be non-null here.
        selectedIndex = -1;

        for( int i = 0; i < items.size(); ++i ){

            var item = items.get( i );

            if( item.bounds.contains( x, y )) {

                selectedIndex = i;
                break;
            }
        }

        return selectedIndex;
    }

    public static float percentOf( float percent, float size ){

        // Example: percentOf(25, 800) is 200.
        return (size * percent ) / 100f;
    }
}
