/* Locator: the element of tag tagName whose rectangle is "x,y,width,height" in value, as the web
   dump gave it (relative to the visible part of the page, frame content included); the innermost one
   wins, and when none matches, the element at the rectangle's centre. */
var seeR = String(value).split(',');
var seeX = parseFloat(seeR[0]), seeY = parseFloat(seeR[1]), seeW = parseFloat(seeR[2]), seeH = parseFloat(seeR[3]);
var seeFindAt = function (d, offX, offY) {
var all = d.getElementsByTagName((tagName && tagName !== 'null') ? tagName : '*');
var found = null;
for (var i = 0; i < all.length; i++) {
var b = all[i].getBoundingClientRect();
if (Math.abs(b.left + offX - seeX) < 1.5 && Math.abs(b.top + offY - seeY) < 1.5 && Math.abs(b.width - seeW) < 1.5 && Math.abs(b.height - seeH) < 1.5) { found = all[i]; }
}
var frames = d.querySelectorAll('iframe, frame');
for (var j = 0; !found && j < frames.length; j++) {
var inner = null;
try { inner = frames[j].contentDocument; } catch (e) { inner = null; }
if (inner) { var fb = frames[j].getBoundingClientRect(); found = seeFindAt(inner, offX + fb.left + frames[j].clientLeft, offY + fb.top + frames[j].clientTop); }
}
return found;
};
var seeFound = seeFindAt(doc, 0, 0);
if (!seeFound) { seeFound = doc.elementFromPoint(seeX + seeW / 2, seeY + seeH / 2); }
elements = seeFound ? [seeFound] : [];
element = seeFound;
