package com.raltetra.bible.filechooser;

import android.os.Parcel;
import android.os.Parcelable;

public class FileChooserConfig implements Parcelable {
	public enum Mode {
		Open, Save;
	}

	public FileChooserConfig() {
	}

	public static final Parcelable.Creator<FileChooserConfig> CREATOR = new Parcelable.Creator<FileChooserConfig>() {
		@Override
		public FileChooserConfig createFromParcel(Parcel source) {
			FileChooserConfig res = new FileChooserConfig();

			// Read order must match writeToParcel: mode ordinal, filter, title, subtitle, initial
			// directory.
			int modeInt = source.readInt();
			if (modeInt < 0 && modeInt >= Mode.values().length) {
				res.mode = Mode.Open; // default
			} else {
				res.mode = Mode.values()[modeInt];
			}

			res.fileNameFilter = source.readString();
			res.title = source.readString();
			res.subtitle = source.readString();
			res.initialDirectory = source.readString();

			return res;
		}

		@Override
		public FileChooserConfig[] newArray(int size) {
			return new FileChooserConfig[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The mode is stored by its position in Mode, so reordering the enum values changes how
		// parcelled configs read back; mode must be set before parcelling.
		dest.writeInt(mode.ordinal());
		dest.writeString(fileNameFilter);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(initialDirectory);
	}

	/**
	 * Either Open or Save. 
	 */
	public Mode mode;

	/**
	 * Regex that file names must match.
	 * Null accepts all files.
	 */
	public String fileNameFilter;

	/**
	 * Action bar title. If null, the action bar is hidden.
	 */
	public String title;

	/**
	 * Action bar subtitle.
	 */
	public String subtitle;

	/**
	 * Optional starting directory. Null means the external storage directory.
	 */
	public String initialDirectory;


}
