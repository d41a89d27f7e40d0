// Stand-in for thoughtbot's expandable-recyclerview library: the groups and which of them are
// expanded, by index, mapped to and from positions in the flat list.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableList {
    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    private int visibleRows(int groupIndex) {
        return expandedGroupIndexes[groupIndex] ? groups.get(groupIndex).getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += visibleRows(i);
        }
        return count;
    }

    public ExpandableListPosition getUnflattenedPosition(int flatPos) {
        int remaining = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            if (remaining == 0) {
                return new ExpandableListPosition(ExpandableListPosition.GROUP, i, -1);
            }
            int rows = visibleRows(i);
            if (remaining < rows) {
                return new ExpandableListPosition(ExpandableListPosition.CHILD, i, remaining - 1);
            }
            remaining -= rows;
        }
        // The library throws a plain RuntimeException here; this stub throws
        // IllegalArgumentException, naming the position.
        throw new IllegalArgumentException("Unknown position " + flatPos);
    }
}
