/* Locator: the element at the page point (coordX, coordY). */
seePick([doc.elementFromPoint(coordX, coordY)]);
