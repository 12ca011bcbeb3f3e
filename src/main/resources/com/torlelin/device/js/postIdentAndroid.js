/* Runs once before everything (with element "" and no locator) to reset the shared state, and
   again after the locator to check that it found an element. Defines seelogger, whose lines go
   to the result's consoleLog. */
var succeed;
var errorMessage;
var seeLog;
var seeNotFound;
function seelogger(value) {
if (!seeLog) { seeLog = []; }
seeLog.push(String(value));
}
if (element === "") {
succeed = true;
errorMessage = "";
seeLog = [];
seeNotFound = false;
} else if (element === null || typeof element === 'undefined') {
succeed = false;
if (!errorMessage) { errorMessage = "Element not found"; seeNotFound = true; }
}
