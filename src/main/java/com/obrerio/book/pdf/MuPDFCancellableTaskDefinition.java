/*
 * Binds a cancellable task to a MuPDFCore Cookie created per instance: doCancel aborts it,
 * doCleanup destroys it once and nulls it, and the varargs doInBackground passes it to the
 * subclass's implementation.
 */
package com.obrerio.book.pdf;

public abstract class MuPDFCancellableTaskDefinition<Params, Result> implements CancellableTaskDefinition<Params, Result> {
	private MuPDFCore.Cookie cookie;

	public MuPDFCancellableTaskDefinition(MuPDFCore core) {
		this.cookie = core.new Cookie();
	}

	public void doCancel() {
		if (cookie != null) cookie.abort();
	}

	public void doCleanup() {
		if (cookie != null) {
			cookie.destroy();
			cookie = null;
		}
	}

	public abstract Result doInBackground(MuPDFCore.Cookie cookie, Params... params);

	public final Result doInBackground(Params... params) {
		return doInBackground(cookie, params);
	}
}
