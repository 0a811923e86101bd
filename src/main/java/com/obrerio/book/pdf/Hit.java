/*
 * Three-valued result with the cases Nothing, Widget and Annotation.
 */
package com.obrerio.book.pdf;

enum Hit	{Nothing, Widget, Annotation}
