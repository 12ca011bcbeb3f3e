/* Locator: the elements the XPath in value selects; element is the one at index. */
try {
var seeSnap = doc.evaluate(value, doc, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);
var seeList = [];
for (var seeI = 0; seeI < seeSnap.snapshotLength; seeI++) { seeList.push(seeSnap.snapshotItem(seeI)); }
seePick(seeList);
} catch (seeErr) {
element = null;
seeFail("Invalid XPath expression: " + value);
}
