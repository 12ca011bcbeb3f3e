/* Locator: the elements the CSS selector in value matches; element is the one at index. */
try {
seePick(doc.querySelectorAll(value));
} catch (seeErr) {
element = null;
seeFail("Invalid CSS selector: " + value);
}
