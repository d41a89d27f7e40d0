// Stand-in for thoughtbot's expandable-recyclerview library: told when a group row is tapped.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    boolean onGroupClick(int flatPos);
}
