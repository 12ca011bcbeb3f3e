/* Operation: sets the element's property {PROP} to params. */
if (element) {
result = seeSetProp(element, '{PROP}', params);
}
