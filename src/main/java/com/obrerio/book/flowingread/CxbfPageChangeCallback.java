/*
 * Callback with a single method that tells a listener the current page has changed, without
 * passing the page.
 */
package com.obrerio.book.flowingread;

public interface CxbfPageChangeCallback {
	void currentPageChanged();
}
