/*
 * Builds the dialogs for picking a Bible version. showVersionList opens a themed list right away
 * and fills it from a background load, posting the bibles and the current position back to the
 * main thread. showVersionPicker builds a single-choice list on the calling thread from the app's
 * bibles plus those from loadYesComBibles. Both can put a null entry first to mean "no version"
 * and look for the entry whose name equals currentTag. Both pass the picked Bible, possibly null,
 * to a BibleSelectionListener. The list dialog's neutral button starts a file chooser whose result
 * comes back under fileRequestCode.
 */
package com.raltetra.bible.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.raltetra.bible.App;
import com.raltetra.bible.Bible;
import com.raltetra.bible.VerseLoader;
import com.raltetra.bible.filechooser.FileChooserActivity;
import com.raltetra.bible.filechooser.FileChooserConfig;
import com.raltetra.bible.util.BibleListAdapter;
import com.raltetra.bible.util.BibleListBuilder;

import et.tigrinya.tigrigna.bible.R;

import java.util.ArrayList;
import java.util.List;

public class VersionDialogs {

    /**
     * Shows the version list dialog; the bibles are loaded in the background.
     */
    public static void showVersionList(Activity activity, boolean withNull, String currentTag, BibleSelectionListener listener) {

        VersionConfig.useLatest();

        int color = VerseLoader.lightenColor(App.skin, 15);

        BibleListAdapter adapter = new BibleListAdapter(activity);

        int theme = App.skin.isLight() ? R.style.AppTheme : R.style.Fyn_AppThemeDark;

        // Wrapping the activity in the skin's light or dark theme makes the dialog's widgets match
        // the skin.
        Context context = new ContextThemeWrapper(activity, theme);
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context)
                .adapter(adapter, new LinearLayoutManager(activity))
                .backgroundColor(color)
                .dismissListener(dialog -> adapter.clearListener())
                .positiveText(R.string.download_more_bibles)
                .neutralText(R.string.add_version_from_file)
                .positiveColor(App.skin.getAccentColor())
                .negativeColor(App.skin.getAccentColor())
                .neutralColor(App.skin.getButtonColor())
                .negativeText("SEND")
                .onPositive((dialog, which) -> {
                    activity.startActivity(VersionsActivity.createIntent());
                })
                .onNeutral((dialog, which) -> {
                    openFileChooser(activity);
                });
        // The dialog is built rather than shown here, so the show hook and the adapter listener
        // can be attached first.
        final MaterialDialog dialog = dialogBuilder.build();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // the negative button toggles edit mode instead of closing the dialog
                ((MaterialDialog)dialogInterface).getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { adapter.setEditMode(!adapter.getEditMode()); }
                });
            }
        });
        // Attached after build because the lambda needs the built dialog to dismiss it once a
        // Bible is picked.
        adapter.setChangeListener(bible -> {
            listener.onBibleSelected(bible);
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        // The dialog appears with an empty adapter; the list fills only when the background task
        // posts its result.
        dialog.show();

        BackgroundExecutor.execute(() -> {
            // With a null placeholder at index 0, the search starts at 1 so the placeholder is
            // skipped.
            int firstBible = withNull ? 1 : 0;
            ArrayList<Bible> bibles = BibleListBuilder.loadBibles(false);
            if (withNull) {
                bibles.add(0, null);
            }
            int pos = 0;
            // With withNull and no currentTag, the search is skipped and position 0, the "none"
            // entry, is selected. If nothing matches, pos also stays 0, which is the first Bible
            // when withNull is false.
            if (!withNull || currentTag != null) {
                for (int i = firstBible; i < bibles.size(); i++) {
                    if (bibles.get(i) != null && bibles.get(i).getName().equals(currentTag)) {
                        pos = i;
                        break;
                    }
                }
            }
            // The lambda needs an effectively final copy of the position.
            int finalPos = pos;
            // The adapter is touched only on the main thread, after the loaded list is complete.
            MainThread.post(() -> {
                adapter.setBibles(bibles);
                adapter.setSelectedPosition(finalPos);
            });
        });

    }

    public interface BibleSelectionListener {
        void onBibleSelected(Bible bible);
    }

    /**
     * Shows the versions as a single choice list.
     */
    public static void showVersionPicker(Activity activity, boolean withNull, String currentTag, BibleSelectionListener listener) {
        int firstBible = withNull ? 1 : 0;
        // The list is copied so that adding the extra bibles and the placeholder leaves the app's
        // own list unchanged.
        List<Bible> bibles = new ArrayList<>(App.Companion.getInstance().getBibles());
        bibles.addAll(BibleListBuilder.loadYesComBibles());
        if (withNull) {
            bibles.add(0, null);
        }
        int pos = 0;
        if (!withNull || currentTag != null) {
            // Unlike showVersionList, a missing match gives -1, which is passed on as the
            // preselected index, so no item is marked.
            pos = -1;
            for (int i = firstBible; i < bibles.size(); i++) {
                if (bibles.get(i) != null && bibles.get(i).getName().equals(currentTag)) {
                    pos = i;
                    break;
                }
            }
        }
        CharSequence[] chooserEntries = new CharSequence[bibles.size()];
        for (int i = 0; i < bibles.size(); i++) {
            Bible bible = bibles.get(i);
            // The null slot is shown as the "none" string, so labels line up index for index with
            // bibles.
            chooserEntries[i] = bible == null ? activity.getString(R.string.split_version_none) : bible.getName();
        }

        // The skin's item colour is used only if it names a colour resource; any other resource
        // type falls back to amber.
        final int color = activity.getResources().getResourceTypeName(App.skin.getItemColorRes()).equals("color") ? App.skin.getItemColorRes() : R.color.md_amber_50;

        MaterialDialog.Builder builder;
        builder = new MaterialDialog.Builder(activity)
                .items(chooserEntries)
                .backgroundColorRes(color)
                .itemsColor(App.skin.getAccentColor())
                .itemsCallbackSingleChoice(pos, (dialog, view, which, text) -> {
                    // With alwaysCallSingleChoiceCallback the callback runs on every tap, so the
                    // pick is delivered and the dialog closed at once. which indexes bibles
                    // directly because the labels were built in the same order.
                    if (which != -1) {
                        Bible b = bibles.get(which);
                        listener.onBibleSelected(b);
                        dialog.dismiss();
                    }
                    return true;
                })
                .alwaysCallSingleChoiceCallback();

        builder.positiveText(R.string.download_more_bibles)
                .positiveColor(App.skin.getButtonColor())
                .onPositive((dialog, which) -> {
                    activity.startActivity(VersionsActivity.createIntent());
                })
                .show();
    }

    /**
     * Request code given to startActivityForResult, so the calling activity can recognise the
     * chosen file in its result.
     */
    static public int fileRequestCode = 678;
    static void openFileChooser(Activity activity) {
        String state = Environment.getExternalStorageState();
        // Read-only media is accepted as well, since the chooser only opens files.
        if(!(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity)
                    .content("No SD Card found.")
                    .positiveText("OK");
            dialogBuilder.show();
            return;
        }
        FileChooserConfig config = new FileChooserConfig();
        config.mode = FileChooserConfig.Mode.Open;
        config.initialDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        config.title = "Choose Bible File";
        // Accepts names ending in .zbl, .yes or .yes.gz. The (?i:) group makes only the extension
        // case-insensitive, so "Genesis.YES.GZ" matches.
        config.fileNameFilter = ".*\\.(?i:zbl|yes|yes\\.gz)";
        // The intent is built with the application context, but started from the activity so the
        // result returns to it.
        Intent intent = FileChooserActivity.createIntent(App.Companion.getInstance(), config);
        activity.startActivityForResult(intent, fileRequestCode);
    }

}
