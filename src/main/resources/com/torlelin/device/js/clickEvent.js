/* Operation: clicks the element with the mouse events a tap at its centre sends. */
if (element) {
seeMouse(element, 'mousedown');
if (element.focus) { element.focus(); }
seeMouse(element, 'mouseup');
if (element.click) { element.click(); } else { seeMouse(element, 'click'); }
result = true;
}
