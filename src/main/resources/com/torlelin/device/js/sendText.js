/* Operation: puts the text params into the element in place of its content; a new line ends the
   entry with the Enter key, which submits the element's form. */
if (element) {
var seeText = String(params);
var seeEnter = element.nodeName !== 'TEXTAREA' && seeText.indexOf("\n") >= 0;
if (seeEnter) { seeText = seeText.replace(/\n/g, ""); }
if (element.focus) { element.focus(); }
if ('value' in element) { element.value = seeText; } else { element.textContent = seeText; }
seeFire(element, 'input');
seeFire(element, 'change');
if (seeEnter) {
seeKey(element, 'keydown', 'Enter', 13);
seeKey(element, 'keyup', 'Enter', 13);
if (element.form) { if (element.form.requestSubmit) { element.form.requestSubmit(); } else { element.form.submit(); } }
}
result = true;
}
