/*
 * Splits a box of width by height, placed at offsetX and offsetY, among ItemStripLayout items
 * stacked along one axis, each taking a share in proportion to its scale. Every call that changes
 * the items, the size or an offset runs relayout, which recomputes all item positions and then
 * tells the listener. hitTest remembers the item it finds so that applyTextParams can style it.
 */
package com.raltetra.bible.util;

import android.graphics.RectF;
import android.text.Layout;

import java.util.ArrayList;
import java.util.List;

public class StackLayout {
    public int offsetX = 0, offsetY = 0;
    public RectF bounds;
    private Orientation orientation;
    private int height, width;
    private ArrayList<ItemStripLayout> items;
    /**
     * Item found by the last hitTest; null after a miss.
     */
    private ItemStripLayout selectedItem;
    private LayoutListener listener;

    public StackLayout() {
        orientation = Orientation.VERTICAL;
        height = 90;
        width = 80;
        items = new ArrayList<>();
    }

    private void layoutItems() {
        // Vertical example with height 90 and scales 1 and 2: the total is 3, so the lengths are
        // 30 and 60, starting at offsetY and offsetY + 30. The int cast truncates, so three items
        // of scale 1 in height 100 get 33 each and 1 pixel stays unused. If all scales are 0 the
        // share is 0/0, which is NaN and casts to 0.
        float totalWeight = sumWeights(this.items);
        // Running position along the stacking axis, starting at the offset for that axis.
        int consumedLength = orientation == Orientation.HORIZONTAL ? offsetX : offsetY;
        for (int i = 0; i < this.items.size(); i++) {
            int newLength;
            if (this.orientation == Orientation.VERTICAL) {
                this.items.get(i).setThickness(this.width);
                this.items.get(i).setLength((int) (this.height * (this.items.get(i).scale / totalWeight)));
                this.items.get(i).startX = offsetX;
                this.items.get(i).setStartY(consumedLength);
                newLength = this.items.get(i).getLength();
            } else {
                this.items.get(i).setThickness((int) (this.width * (this.items.get(i).scale / totalWeight)));
                this.items.get(i).setLength(this.height);
                this.items.get(i).startY = offsetY;
                this.items.get(i).setStartX(consumedLength);
                newLength = this.items.get(i).getThickness();
            }
            consumedLength += newLength;
        }
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onLayoutChanged(this);
        }
    }

    private void relayout() {
        if (this.items == null) {
            return;
        }
        layoutItems();
        notifyListener();
    }

    public ItemStripLayout getItem(int position) {
        return this.items.get(position);
    }

    public int getHeight() {
        return this.height;
    }

    public RectF getBounds() {
        // Built from the offsets and size at the first call and then returned as is; later changes
        // to size or offset do not update it.
        if (this.bounds == null) {
            this.bounds = new RectF(this.offsetX, this.offsetY, offsetX + this.width, offsetY + this.height);
        }
        return this.bounds;
    }

    public void setOffsetX(int offset) {
        this.offsetX = offset;
        relayout();
    }

    public void setOffsetY(int offset) {
        this.offsetY = offset;
        relayout();
    }

    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public void applyTextParams(FontStyleView.FontItem font, boolean bold, boolean italic, boolean underlined, boolean strikeThru, int color, Layout.Alignment alignment) {
        if (selectedItem != null)
            selectedItem.updateSelectedItem(font, bold, italic, underlined, strikeThru, color, alignment);
    }

    public void setHeight(int height) {
        this.height = height;
        relayout();
    }

    public int getWidth() {
        return this.width;
    }

    public void refresh() {
        relayout();
    }

    /**
     * The first text of the first group, or null.
     */
    public TextSticker getFirstText() {
        if (items != null && items.size() > 0 && items.get(0).getItemCount() > 0)
            return items.get(0).getItems().get(0);

        return null;
    }


    public void setWidth(int width) {
        this.width = width;
        relayout();
    }

    public ItemStripLayout hitTest(float x, float y, int tWidth, int tHeight) {
        // Cleared first, so a miss leaves no selection; the first item in list order that contains
        // the point wins.
        selectedItem = null;
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isInside(x, y, tWidth, tHeight)) {
                selectedItem = this.items.get(i);
                break;
            }
        }

        return selectedItem;
    }

    /**
     * Each add splits the space again among all items.
     */
    public void addItem(ItemStripLayout item) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(item);
        relayout();
    }

    private float sumWeights(List<ItemStripLayout> items) {
        float total = 0;
        if (items == null) {
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            total += items.get(i).scale;
        }
        return total;
    }

    enum Orientation {
        VERTICAL,
        HORIZONTAL,
    }

    public interface LayoutListener {
        void onLayoutChanged(StackLayout stackLayout);
    }
}
