/*
 * A small stand-in for INameableAdapter of the MaterialScrollBar library
 * (com.turingtechnologies.materialscrollbar), written for this project (not the library's code).
 */
package com.turingtechnologies.materialscrollbar;

/**
 * Implemented by a RecyclerView adapter whose rows can be named by a character, shown by an
 * {@link AlphabetIndicator} while the scroll bar is dragged.
 */
public interface INameableAdapter {
    Character getCharacterForElement(int element);
}
