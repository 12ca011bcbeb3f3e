/* Operation: clicks the element. */
if (element) {
if (element.focus) { element.focus(); }
element.click();
result = true;
}
