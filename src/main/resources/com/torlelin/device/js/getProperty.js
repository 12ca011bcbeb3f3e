/* Operation: the value of the element's property {PROP}, or of its attribute of that name. */
if (element) {
result = seeGetProp(element, '{PROP}');
}
