/* Operation: the element at the page point (Px, Py), declared before this script, as a web dump
   entry; empty when there is none. */
var seeAt = document.elementFromPoint(Px, Py);
result = seeAt ? JSON.stringify(seeDescribe(seeAt, null, null)) : "";
