/* Locator: the element that has the focus. */
seePick([doc.activeElement]);
