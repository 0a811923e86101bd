package com.obrerio.book.pdf;

/**
 * A file item consists of the name of the file as well as its type.
 * Currently only three types are supported, 
 * Type.PARENT the entry for the parent directory.
 * Type.DIR the name of a sub folder.
 * Type.DOC the name of a pdf file.
 */
public class ChoosePDFItem {
  /**
   * The adapter picks the icon by type. The activity decides what a click means by position.
   */
  enum Type {
    PARENT, DIR, DOC
  }

  public final Type type;
  public final String name;

  public ChoosePDFItem(Type type, String name) {
    this.type = type;
    this.name = name;
  }
}
