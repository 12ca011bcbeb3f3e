/* Runs after the header (os, tagName, value, index, params, exact, coordX, coordY, osVersion)
   and before the locator: resets the state the locator, the operation and the post script share,
   and defines their helpers. The file is joined into one line, so every statement ends with ';'
   and comments are block comments. */
var element = null;
var elements = [];
var result = null;
var succeed = true;
var errorMessage = "";
var seeNotFound = false;
var seeLog = [];
var forceScroll = 'false';
var doc = document;
function seeFail(message) {
succeed = false;
if (!errorMessage) { errorMessage = message; }
}
function seeTagMatches(el) {
if (tagName === null || tagName === '' || tagName === '*' || tagName === 'null') { return true; }
return el.nodeName.toLowerCase() === String(tagName).toLowerCase();
}
function seePick(list) {
elements = [];
for (var i = 0; i < list.length; i++) {
if (list[i] && list[i].nodeType === 1 && seeTagMatches(list[i])) { elements.push(list[i]); }
}
element = (index >= 0 && index < elements.length) ? elements[index] : null;
}
function seeOwnText(el) {
var t = "";
for (var i = 0; i < el.childNodes.length; i++) {
if (el.childNodes[i].nodeType === 3) { t += el.childNodes[i].nodeValue; }
}
return t.replace(/\s+/g, " ").replace(/^\s+|\s+$/g, "");
}
function seeWin(el) {
return (el.ownerDocument && el.ownerDocument.defaultView) ? el.ownerDocument.defaultView : window;
}
function seeVisible(el) {
var r = el.getBoundingClientRect();
if (r.width <= 0 || r.height <= 0) { return false; }
for (var e = el; e && e.nodeType === 1; e = e.parentNode) {
var s = seeWin(e).getComputedStyle(e);
if (s.display === 'none' || s.visibility === 'hidden' || s.visibility === 'collapse' || s.opacity === '0') { return false; }
}
return true;
}
function seeTransformed(el) {
for (var e = el; e && e.nodeType === 1; e = e.parentNode) {
var t = seeWin(e).getComputedStyle(e).transform;
if (t && t !== 'none') { return true; }
}
return false;
}
function seeFire(el, type) {
var ev = doc.createEvent('HTMLEvents');
ev.initEvent(type, true, true);
return el.dispatchEvent(ev);
}
function seeMouse(el, type) {
var r = el.getBoundingClientRect();
var ev = doc.createEvent('MouseEvents');
ev.initMouseEvent(type, true, true, seeWin(el), 1, 0, 0, r.left + r.width / 2, r.top + r.height / 2, false, false, false, false, 0, null);
return el.dispatchEvent(ev);
}
function seeKey(el, type, key, code) {
var ev;
try { ev = new KeyboardEvent(type, { key: key, keyCode: code, which: code, bubbles: true, cancelable: true }); } catch (e) { ev = doc.createEvent('HTMLEvents'); ev.initEvent(type, true, true); }
return el.dispatchEvent(ev);
}
function seeGetProp(el, path) {
var parts = path.split('.');
var v = el;
for (var i = 0; i < parts.length; i++) {
if (v === null || typeof v === 'undefined') { break; }
v = v[parts[i]];
}
if ((v === null || typeof v === 'undefined') && parts.length === 1 && el.getAttribute) { v = el.getAttribute(path); }
if (v === null || typeof v === 'undefined') { return null; }
if (typeof v === 'object' || typeof v === 'function') { return String(v); }
return v;
}
function seeSetProp(el, path, val) {
var parts = path.split('.');
var target = el;
for (var i = 0; i < parts.length - 1; i++) { target = target[parts[i]]; }
var last = parts[parts.length - 1];
if (typeof target[last] === 'boolean') { val = (String(val).toLowerCase() === 'true'); } else if (typeof target[last] === 'number' && !isNaN(Number(val))) { val = Number(val); }
if (parts.length === 1 && !(last in target) && el.setAttribute) { el.setAttribute(last, val); } else { target[last] = val; }
if (parts.length === 1) { seeFire(el, 'input'); seeFire(el, 'change'); }
return seeGetProp(el, path);
}
function seeDescribe(el, frameId, frameName) {
var r = el.getBoundingClientRect();
var n = el.nodeName;
var o = { nN: n, x: r.left, y: r.top, w: r.width, h: r.height };
var cls = el.getAttribute('class');
if (el.id) { o.id = String(el.id); }
if (el.getAttribute('name')) { o.name = el.getAttribute('name'); }
if (cls) { o.cN = cls; }
var text = seeOwnText(el);
if (text) { o.text = (typeof sizeOfString === 'number' && sizeOfString > 0 && text.length > sizeOfString) ? text.substring(0, sizeOfString) : text; }
if (n === 'INPUT' || n === 'TEXTAREA' || n === 'SELECT' || n === 'BUTTON' || n === 'OPTION') {
if (el.value) { o.value = String(el.value); }
o.disabled = String(!!el.disabled);
}
if (n === 'INPUT') {
o.elementType = el.type;
if (el.type === 'checkbox' || el.type === 'radio') { o.checked = String(!!el.checked); }
}
if (n === 'OPTION') { o.selected = String(!!el.selected); o.index = el.index; }
if (n === 'TEXTAREA') { o.cols = el.cols; o.rows = el.rows; }
if (el.getAttribute('placeholder')) { o.placeholder = el.getAttribute('placeholder'); }
if (el.getAttribute('alt')) { o.alt = el.getAttribute('alt'); }
if (n === 'IMG' && el.getAttribute('src')) { o.img = el.getAttribute('src'); }
if (el.getAttribute('href')) { o.anchor = el.getAttribute('href'); }
if (el.ownerDocument.activeElement === el && n !== 'BODY') { o.focused = 'true'; }
o.hid = String(!seeVisible(el));
if (frameId) { o.parentIframeId = frameId; } else if (frameName) { o.parentIframeName = frameName; }
if (typeof experiMoreAttrs !== 'undefined' && experiMoreAttrs.length > 0) {
var more = null;
for (var i = 0; i < experiMoreAttrs.length; i++) {
var a = el.getAttribute(experiMoreAttrs[i]);
if (a !== null) { if (!more) { more = {}; } more[experiMoreAttrs[i]] = a; }
}
if (more) { o.additionalAttributes = more; }
}
return o;
}
