/* Operation: the rectangles of all the elements the locator found, as
   {screenWidth, screenHeight, allElements: [{pageWidth, pageHeight, left, top, width, height}]}:
   the visible part's size, then per element the page's size and the element's rectangle. */
var seePositions = { screenWidth: window.innerWidth, screenHeight: window.innerHeight, allElements: [] };
for (var seeI = 0; seeI < elements.length; seeI++) {
var seeB = elements[seeI].getBoundingClientRect();
seePositions.allElements.push({ pageWidth: document.documentElement.scrollWidth, pageHeight: document.documentElement.scrollHeight, left: seeB.left, top: seeB.top, width: seeB.width, height: seeB.height });
}
if (seeNotFound) { succeed = true; errorMessage = ""; }
result = seePositions;
