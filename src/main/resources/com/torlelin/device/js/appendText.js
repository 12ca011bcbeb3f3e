/* Operation: adds the text params to the end of the element's content. */
if (element) {
if (element.focus) { element.focus(); }
if ('value' in element) { element.value = element.value + params; } else { element.textContent = element.textContent + params; }
seeFire(element, 'input');
seeFire(element, 'change');
result = true;
}
