/* Last part of every script: wraps what the script left in result into the JSON envelope that
   JSResult reads. The last statement is an expression, so its value is the script's value. */
var postScriptLoaded = true;
JSON.stringify({ succeed: succeed !== false, errorMessage: errorMessage ? String(errorMessage) : "", result: (typeof result === 'undefined') ? null : result, resultType: typeof result, consoleLog: seeLog ? seeLog.join("\n") : "" });
