/* Operation: sets the element's property {PROP} to "{VALUE}"; the result is the new value. */
if (element) {
result = seeSetProp(element, '{PROP}', "{VALUE}");
}
