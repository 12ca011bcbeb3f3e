/* Locator for counting and listing: every element whose own text is value (exact) or contains it
   (exact false); buttons and inputs are matched by their value too. */
var seeAll = doc.getElementsByTagName('*');
var seeList = [];
var seeWanted = String(value).replace(/\s+/g, " ").replace(/^\s+|\s+$/g, "");
for (var seeI = 0; seeI < seeAll.length; seeI++) {
var seeEl = seeAll[seeI];
if (seeEl.nodeName === 'SCRIPT' || seeEl.nodeName === 'STYLE') { continue; }
var seeT = seeOwnText(seeEl);
if (!seeT && (seeEl.nodeName === 'INPUT' || seeEl.nodeName === 'BUTTON') && (seeEl.type === 'button' || seeEl.type === 'submit' || seeEl.type === 'reset')) { seeT = String(seeEl.value); }
if (exact ? seeT === seeWanted : (seeT && seeT.indexOf(seeWanted) >= 0)) { seeList.push(seeEl); }
}
seePick(seeList);
