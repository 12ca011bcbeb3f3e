/* Operation: selects the option whose text or value is params in the select element (or in the
   select of the option element); the result is the selected option's text. */
if (element) {
var seeSelect = element.nodeName === 'OPTION' ? element.parentNode : element;
while (seeSelect && seeSelect.nodeName !== 'SELECT') { seeSelect = seeSelect.parentNode; }
if (!seeSelect) {
seeFail("The element is not a select element");
} else {
var seeOption = null;
for (var seeI = 0; seeI < seeSelect.options.length; seeI++) {
var seeO = seeSelect.options[seeI];
if (element.nodeName === 'OPTION' ? seeO === element : (seeO.text.replace(/^\s+|\s+$/g, "") === params || seeO.value === params)) { seeOption = seeO; break; }
}
if (!seeOption) {
seeFail("No option '" + params + "' in the select element");
} else {
seeOption.selected = true;
seeSelect.selectedIndex = seeOption.index;
seeFire(seeSelect, 'input');
seeFire(seeSelect, 'change');
result = seeOption.text;
}
}
}
