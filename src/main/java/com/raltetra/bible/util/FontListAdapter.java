/*
 * A RecyclerView adapter that shows one row per font item, each row's text drawn in that font, and
 * reports taps to an optional listener. The fonts list is held by reference, not copied, so the
 * caller and the adapter share the same items. A typeface is loaded from the app font manager the
 * first time its row is bound and stored on the item, which later binds and other holders of the
 * list then reuse.
 */
package com.raltetra.bible.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.raltetra.bible.App;

import et.tigrinya.tigrigna.bible.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {

    private final ArrayList<FontStyleView.FontItem> fonts;
    OnFontSelectListener listener;

    public interface OnFontSelectListener {

        /**
         * Gets the tapped row's adapter position and the item at that position.
         */
        void onFontSelected(int index, @Nullable FontStyleView.FontItem font);
    }

    /**
     * Held weakly so the adapter does not keep the context alive; when it has been cleared, rows
     * are inflated from the parent's context.
     */
    private WeakReference<Context> contextRef;

    public FontListAdapter(ArrayList<FontStyleView.FontItem> fonts, Context context) {
        contextRef = new WeakReference<>(context);
        this.fonts = fonts;
    }

    public void setOnFontSelectListener(OnFontSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
        // Custom fonts get a "[SD]" prefix before their sample text; built-in fonts show the
        // sample text alone.
        String name = fonts.get(position).custom ? "[SD]" + (fonts.get(position).sampleText) : (fonts.get(position).sampleText);
        holder.titleView.setText(name);
        // Caches the loaded typeface on the shared item, so each font is loaded at most once while
        // its typeface stays non-null.
        if (fonts.get(position).typeface == null) {
            fonts.get(position).typeface = App.Companion.getInstance().getFontManager().loadTypeface(fonts.get(position).fontName);
        }
        holder.titleView.setTypeface(fonts.get(position).typeface);
    }

    @NonNull
    @Override
    public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = contextRef.get() != null ?
                LayoutInflater.from(contextRef.get()).inflate(R.layout.simplle_adapter, parent, false)
                :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.simplle_adapter, parent, false);
        return new FontViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return (fonts == null) ? 0 : fonts.size();
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public FontViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before a listener is set are ignored.
                    if (listener != null) {
                        // getAdapterPosition() is called twice; both calls must give the same valid
                        // position or get throws.
                        listener.onFontSelected(getAdapterPosition(), fonts.get(getAdapterPosition()));
                    }
                }
            });
            titleView = itemView.findViewById(R.id.title_tv);
        }
    }
}
