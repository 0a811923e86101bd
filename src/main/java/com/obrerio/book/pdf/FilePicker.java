/*
 * Abstract picker that hands the choice of a file to a FilePickerSupport and receives the chosen
 * Uri through onPick.
 */
package com.obrerio.book.pdf;

import android.net.Uri;

public abstract class FilePicker {
	public interface FilePickerSupport {
		void performPickFor(FilePicker picker);
	}

	private final FilePickerSupport	support;

	FilePicker(FilePickerSupport support) {
		this.support = support;
	}

	void pick() {
		support.performPickFor(this);
	}

	abstract void onPick(Uri uri);
}
