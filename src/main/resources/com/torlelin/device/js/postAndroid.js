/* Last part of every script run in an Android web view, inside the function the header opens:
   returns the JSON envelope that JSResult reads. */
var postScriptLoaded = true;
return JSON.stringify({ succeed: succeed !== false, errorMessage: errorMessage ? String(errorMessage) : "", result: (typeof result === 'undefined') ? null : result, resultType: typeof result, consoleLog: seeLog ? seeLog.join("\n") : "" });
