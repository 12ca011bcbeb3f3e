/* Makes the locator search the frame named {IFRAMENAME} or with the id {IFRAMEID}. */
var seeFrame = null;
if ('{IFRAMEID}' !== '') { seeFrame = document.getElementById('{IFRAMEID}'); } else { seeFrame = document.getElementsByName('{IFRAMENAME}')[0]; }
if (seeFrame && seeFrame.contentDocument) {
doc = seeFrame.contentDocument;
} else {
seeFail("Frame not found: {IFRAMENAME}{IFRAMEID}");
}
