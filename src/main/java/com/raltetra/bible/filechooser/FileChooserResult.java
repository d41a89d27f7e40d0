/*
 * Carries the chosen file's absolute path and the listed directory's path back from the file
 * chooser as a Parcelable intent extra.
 */
package com.raltetra.bible.filechooser;

import android.os.Parcel;
import android.os.Parcelable;

public class FileChooserResult implements Parcelable {
	public String directoryPath;
	public String filePath;

	public FileChooserResult() {
	}


	public static final Parcelable.Creator<FileChooserResult> CREATOR = new Parcelable.Creator<FileChooserResult>() {
		@Override
		public FileChooserResult createFromParcel(Parcel source) {
			FileChooserResult res = new FileChooserResult();
			// Reads in the same order that writeToParcel writes, directory path first.
			res.directoryPath = source.readString();
			res.filePath = source.readString();
			return res;
		}

		@Override
		public FileChooserResult[] newArray(int size) {
			return new FileChooserResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(directoryPath);
		dest.writeString(filePath);
	}
}
