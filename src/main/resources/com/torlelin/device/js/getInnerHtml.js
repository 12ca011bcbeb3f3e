/* Operation: the element's HTML; for the document, the whole page's. */
if (element) {
result = (element.nodeType === 9) ? element.documentElement.outerHTML : element.outerHTML;
}
