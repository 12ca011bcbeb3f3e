<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>$report.testName</title>
</head>
<body>
<h1>$report.testName</h1>
<h2>Parameters</h2>
<table>
#foreach( $parameter in $report.parameters.entrySet() )
<tr><td>$parameter.key</td><td>$parameter.value</td></tr>
#end
</table>
<h2>Steps</h2>
<table>
<tr><th>Step</th><th>Command</th><th>Result</th></tr>
#foreach( $step in $report.steps )
<tr><td>$step.stepNumber</td><td>$step.commandName</td><td>$step.result</td></tr>
#end
</table>
</body>
</html>
