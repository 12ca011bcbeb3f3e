/* Operation: drags the element by (coordX, coordY) with mouse events. */
if (element) {
var seeB = element.getBoundingClientRect();
var seeSX = seeB.left + seeB.width / 2, seeSY = seeB.top + seeB.height / 2;
var seeSteps = [['mousedown', seeSX, seeSY], ['mousemove', seeSX + coordX, seeSY + coordY], ['mouseup', seeSX + coordX, seeSY + coordY]];
for (var seeI = 0; seeI < seeSteps.length; seeI++) {
var seeEv = doc.createEvent('MouseEvents');
seeEv.initMouseEvent(seeSteps[seeI][0], true, true, seeWin(element), 1, 0, 0, seeSteps[seeI][1], seeSteps[seeI][2], false, false, false, false, 0, null);
element.dispatchEvent(seeEv);
}
result = true;
}
