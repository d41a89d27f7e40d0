/*
 * Holds one book row of the expandable list, showing the group's title and child count and turning
 * an arrow when the expandable-list library reports that the group expanded or collapsed.
 */
package com.raltetra.bible.expand;

import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import et.tigrinya.tigrigna.bible.R;

public class GroupViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

    private TextView bookNameView;
    private TextView childrenCountView;
    private ImageView arrowView;

    public GroupViewHolder(View itemView) {
        super(itemView);
        bookNameView = itemView.findViewById(R.id.list_item_genre_name);
        childrenCountView = itemView.findViewById(R.id.list_item_children_count);
        arrowView = itemView.findViewById(R.id.list_item_genre_arrow);
    }

    private void expandArrow() {
        // Turns from 180 to 360 degrees around the arrow's centre (pivot 0.5, 0.5 of its own size)
        // over 300 ms, and fill-after keeps the arrow at its final angle.
        RotateAnimation rotate =
                new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrowView.setAnimation(rotate);
    }

    private void collapseArrow() {
        // The reverse turn, from 360 back to 180, so alternating expand and collapse calls swing
        // the arrow back and forth.
        RotateAnimation rotate =
                new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrowView.setAnimation(rotate);
    }

    // called when the group is expanded
    @Override
    public void expand() {
        expandArrow();
    }

    // called when the group is collapsed
    @Override
    public void collapse() {
        collapseArrow();
    }

    public void bind(ExpandableGroup group){
        bookNameView.setText(group.getTitle());
        // Concatenating with an empty string makes the count text, because passing the int
        // directly would make setText treat it as a string resource ID.
        childrenCountView.setText("" + group.getItemCount());
    }
}
