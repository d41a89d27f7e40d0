package com.raltetra.bible.expand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import et.tigrinya.tigrigna.bible.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for concordance.
 */
public class ConcordanceAdapter extends ExpandableRecyclerViewAdapter<GroupViewHolder, VerseViewHolder> {

    private OnVerseClickListener listener;

    public ConcordanceAdapter(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    // creates the holder for a verse row
    @Override
    public VerseViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Not attached here; the parent's layout params are still applied to the row.
        View verseView = inflater.inflate(R.layout.expandable_list_item, parent, false);
        VerseViewHolder holder = new VerseViewHolder(verseView);
        // The listener is copied when the holder is created, so set it on the adapter before rows
        // are created or existing rows keep the old one.
        holder.setClickListener(listener);
        return holder;
    }

    // creates the holder for a book group row
    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View groupView = inflater.inflate(R.layout.expandable_list_item_group, parent, false);
        return new GroupViewHolder(groupView);
    }

    /** @param listener an implementation of {@link OnVerseClickListener}*/
    public void setOnVerseClickListener(OnVerseClickListener listener) {
        this.listener = listener;
    }

    // binds a verse row
    @Override
    public void onBindChildViewHolder(VerseViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // Every group must be a BookGroup; any other ExpandableGroup throws ClassCastException
        // here.
        VerseInfo verseInfo = ((BookGroup) group).getItems().get(childIndex);
        holder.bind(verseInfo);
    }

    // binds a book group row
    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.bind(group);
    }

    /** Shows these groups instead of the current ones, all collapsed; null shows none. */
    public void setItems(List<? extends ExpandableGroup> groups) {
        expandableList.groups = groups == null ? new ArrayList<ExpandableGroup>() : groups;
        expandableList.expandedGroupIndexes = new boolean[expandableList.groups.size()];
        notifyDataSetChanged();
    }

    public interface OnVerseClickListener {
        void onItemClick(Object item);
    }

}
