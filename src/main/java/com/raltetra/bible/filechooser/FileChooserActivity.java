/*
 * Lets the user browse the file system one directory at a time and pick a file. Callers build the
 * launch intent with createIntent, which stores a FileChooserConfig under "config". onCreate reads
 * it, sets up the list and calls initDirectory, which picks the start directory and runs
 * refreshFiles. Each listing is filtered, sorted and handed to the adapter, and tapping a
 * directory or the parent row replaces currentDirectory and lists again. Tapping a file returns a
 * FileChooserResult under "result" with RESULT_OK, which getResult reads back.
 */
package com.raltetra.bible.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import et.tigrinya.tigrigna.bible.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileChooserActivity extends AppCompatActivity {
	FileListAdapter adapter;
	ListView lsFile;
	FileChooserConfig config;
	/**
	 * Shared by refreshFiles, the adapter's parent row and the click handler, and each refresh
	 * lists this directory.
	 */
	File currentDirectory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filechooser_activity_filechooser);

		// The toolbar must be installed as the action bar before getSupportActionBar is used, or
		// that call returns null.
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		config = getIntent().getParcelableExtra("config");

		ActionBarHelper.setupActionBar(this, config.title, config.subtitle);

		lsFile = findViewById(R.id.filechooser_lsFile);
		lsFile.setAdapter(adapter = new FileListAdapter()); 
		lsFile.setOnItemClickListener(itemClickListener);

		// Runs last because refreshFiles needs the adapter and the list view assigned above.
		initDirectory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// No result is set here, so the caller sees a cancelled result.
			finish(); // cancel
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initDirectory() {
		if (config.initialDirectory != null) {
			currentDirectory = new File(config.initialDirectory);
		} else {
			{
				currentDirectory = Environment.getExternalStorageDirectory();
			}
		}
		refreshFiles();
	}

	public static Intent createIntent(Context context, FileChooserConfig config) {
		Intent res = new Intent(context, FileChooserActivity.class);
		res.putExtra("config", config);
		return res;
	}

	public static FileChooserResult getResult(Intent data) {
		if (data == null) {
			return null;
		}
		return data.getParcelableExtra("result");
	}

	void refreshFiles() {
		File[] dirlist = currentDirectory.listFiles(new FileFilter() {
			// Compiled lazily once per refresh and reused for every entry through reset.
			Matcher matcher;
			@Override
			public boolean accept(File file) {
				if (config.fileNameFilter == null) {
					return true;
				}
				if (file.isDirectory()) {
					// directory always pass, irrespective of name
					return true;
				}

				if (matcher == null) {
					matcher = Pattern.compile(config.fileNameFilter).matcher("");
				}
				matcher.reset(file.getName());
				return matcher.matches();
			}
		});

		// listFiles returns null when the path is not a readable directory, and the empty array
		// then leaves only the parent row.
		if (dirlist == null) {
			dirlist = new File[0]; // make an empty array, null causes problems
		}

		// sort: directories first, hidden entries last, then by name
		Arrays.sort(dirlist, new Comparator<File>() {
			@Override
			public int compare(File left, File right) {
				// For a.txt, .b and a folder z, the order is z first, then a.txt, then .b.
				if (left.isDirectory() && !right.isDirectory()) {
					return -1;
				}
				if (!left.isDirectory() && right.isDirectory()) {
					return 1;
				}
				String l = left.getName();
				String r = right.getName();
				if (l.startsWith(".") && !r.startsWith(".")) {
					return 1;
				}
				if (!l.startsWith(".") && r.startsWith(".")) {
					return -1;
				}
				return l.compareToIgnoreCase(r);
			}
		});

		adapter.setFiles(dirlist);
		// Scrolls back to the top after a directory change.
		lsFile.setSelection(0);
	}

	class FileListAdapter extends BaseAdapter {
		File[] files;

		public void setFiles(File[] files) {
			this.files = files;
			notifyDataSetChanged();
		}

		@Override public int getCount() {
			int res = files == null ? 0 : files.length;
			return res + 1; // +1 for the parent folder entry at the top
		}

		/**
		 * Position 0 is the parent row and the files are shifted by one, so position 3 returns
		 * files[2].
		 */
		@Override public File getItem(int position) {
			if (files == null) {
				return null;
			}
			if (position == 0) {
				// This is null at the file system root, and the click handler then does nothing.
				return currentDirectory.getParentFile();
			}
			return files[position - 1];
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and the root of simple_list_item_1 is a TextView, so the
			// cast holds.
			TextView res = (TextView) (convertView != null ? convertView : getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
			if (position == 0) {
				// special: up button
				res.setText(R.string.filechooser_parent_folder); 
				res.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_recent_bb, 0, 0, 0);
			} else {
				File fyle = getItem(position);
				res.setText(fyle.getName());
				res.setCompoundDrawablesWithIntrinsicBounds(fyle.isDirectory() ? R.drawable.filechooser_folder : R.drawable.ic_action_file, 0, 0, 0);
			}
			return res;
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			File fyle = adapter.getItem(position);
			if (fyle == null) {
				return;
			}

			if (fyle.isDirectory()) {
				// navigate into the directory (or up to the parent)
				currentDirectory = fyle;
				refreshFiles();
			} else {
				FileChooserResult result = new FileChooserResult();
				result.directoryPath = currentDirectory.getAbsolutePath();
				result.filePath = fyle.getAbsolutePath();

				Intent intent = new Intent();
				intent.putExtra("result", result);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};
}
