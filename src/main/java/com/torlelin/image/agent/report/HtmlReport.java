/*
 * Collects test steps as maps and turns them into a browsable HTML execution report and a matching
 * report.xml inside a chosen output directory. Callers set the output directory and the header
 * fields, pass each step to addStep, which numbers and timestamps it, and then call generateReport
 * once at the end. generateReport copies bundled images, scripts and stylesheets from the
 * classpath. It then walks the step list in insertion order, adding one DOM element per step and
 * filling one of six HTML fragment templates, chosen by whether the step has an image, result text
 * or a log path and by compact mode. The failure queries scan the same list for the first step
 * whose status is Boolean false.
 */
package com.torlelin.image.agent.report;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.commands.Parameter;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.licenseutil.LicenseUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HtmlReport implements Reporter
{
    /**
     * Shared logger for report generation progress and for text-file write failures.
     */
    private static Logger _log = Logger.getLogger(HtmlReport.class);
    
    /**
     * Root directory for index.html, report.xml, the StepText files and the images, js and css
     * subfolders; setOutputDir should run before generateReport.
     */
    private File outputDir;
    
    /**
     * Step maps in the order addStep received them; their position and the "step" number both
     * follow insertion order.
     */
    private ArrayList<Map<String,Object>> steps = new ArrayList<Map<String,Object>>();

    private  String title = null;
    private  String projectPath = null;
    private String testName = null;
    /**
     * Only time of day is kept, so a step's dtime looks like "14:03:22"; the formatter is used
     * only inside the synchronized addStep.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private boolean compactMode = false;
    /**
     * Running counter behind the "step" key; because every addStep call increments it and appends
     * once, it equals steps.size().
     */
    int stepCount = 0;
    private String devices = null;
    /**
     * Captured when the reporter is constructed, not when the first step arrives.
     */
    private long startTime = System.currentTimeMillis();

    @Override
    public long getStartTime() { return startTime; }
    
    /**
     * Stamps the step with the current time unless the caller already supplied "dtime", then gives
     * it the next 1-based number as a String and stores the map itself, so later changes to it by
     * the caller still show in the report. The number is returned so callers can refer to the
     * step.
     */
    @Override
    public synchronized int addStep(Map<String,Object> step, DeviceGenericInfo dgi, Date startTime, List<Parameter> parentParameters )
    {
	if(!step.containsKey("dtime")){
	    step.put("dtime",timeFormat.format(new Date()));
	}
	stepCount++;
	// Stored as a String, which getFailedStepName relies on when it casts this value back.
	step.put("step",String.valueOf(stepCount));
	steps.add(step);
	
	
	return stepCount;
    }
    
    /**
     * Builds the whole report in one pass and returns the output directory path. Any exception,
     * including a step without "status", is logged through ErrorReporter and rethrown as a
     * RuntimeException, so a failed report can leave partly written files behind.
     */
    @Override
    public synchronized String generateReport()
    {
	Object msg = null;
	try{
	    _log.info("Generate report: create static files");
	    
	    // The report pages refer to images, js and css by relative paths, so these folders must
	    // sit beside index.html.
	    File image_dir = new File(outputDir,"images");
	    image_dir.mkdirs();
	    

	    
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/index.html"), new File(image_dir,"index.html"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-blank.gif"), new File(image_dir,"lightbox-blank.gif"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-btn-close.gif"), new File(image_dir,"lightbox-btn-close.gif"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-btn-next.gif"), new File(image_dir,"lightbox-btn-next.gif"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-btn-prev.gif"), new File(image_dir,"lightbox-btn-prev.gif"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-ico-loading.gif"), new File(image_dir,"lightbox-ico-loading.gif"));
	    // Either resource is saved under the same name logo.jpg, because the header template
	    // always points at images/logo.jpg.
	    if(ProductConfig.silk)FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/mf_logo.jpg"), new File(image_dir,"logo.jpg"));
	    else FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/logo.jpg"), new File(image_dir,"logo.jpg"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/main_bg.jpg"), new File(image_dir,"main_bg.jpg"));	
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/steps_fail.jpg"), new File(image_dir,"steps_fail.jpg"));	
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/steps_pass.jpg"), new File(image_dir,"steps_pass.jpg"));	
	    
	    
	    File js_dir = new File(outputDir,"js");
	    js_dir.mkdirs();
	    
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/index.html"), new File(js_dir,"index.html"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/ie6pngfix.js"), new File(js_dir,"ie6pngfix.js"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/jquery.js"), new File(js_dir,"jquery.js"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/jquery.lightbox-0.5.min.js"), new File(js_dir,"jquery.lightbox-0.5.min.js"));
	    
	    File css_dir = new File(outputDir,"css");
	    css_dir.mkdirs();
	    
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/index.html"), new File(css_dir,"index.html"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/iehacks.css"), new File(css_dir,"iehacks.css"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/jquery.lightbox-0.5.css"), new File(css_dir,"jquery.lightbox-0.5.css"));
	    FileUtils.saveInputStreamToFile(HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/style.css"), new File(css_dir,"style.css"));
	    
	    
	    // The XML mirrors the HTML: a "reports" root holding title, project, user and machine
	    // name, followed by one "report" element per step.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document document = builder.newDocument();
	    Element root = document.createElement("reports");
	    document.appendChild(root);
	    Element el = document.createElement("title");
	    el.setTextContent(title);
	    root.appendChild(el);
	    
	    el = document.createElement("project");
	    el.setTextContent(projectPath);
	    root.appendChild(el);
	    
	    el = document.createElement("user");
	    el.setTextContent(System.getProperty("user.name"));
	    root.appendChild(el);
	    
	    el = document.createElement("machine_name");
	    try {
		// A failed host-name lookup does not stop the report; the machine name is written as "N/A"
		// instead.
		el.setTextContent(InetAddress.getLocalHost().getHostName());
	    } catch (UnknownHostException e) {
		el.setTextContent("N/A");
	    }
	    
	    root.appendChild(el);
	    
	    
	    StringBuffer buf = new StringBuffer();
	    _log.debug("HTML apend header");
	    // Header values are HTML-escaped before substitution, and Windows-style backslashes in the
	    // project path become forward slashes, so "C:\work\proj" is shown as "C:/work/proj".
	    buf.append(
		    headerTemplate
		    .replace("${TITLE}", escapeForHtml(title))
		    .replace("${PROJECT}", projectPath==null?"":escapeForHtml(projectPath.replace('\\', '/')))
		    .replace("${USER}",escapeForHtml(System.getProperty("user.name")))
		    .replace("${TNAME}", testName==null?"":escapeForHtml(testName))
		    .replace("${DEV}", devices==null?"":escapeForHtml(devices)));
	
	    
	    
	    // Each step is added to the XML before the "report" flag is checked, so steps hidden from
	    // the HTML still appear in report.xml.
	    for(Map<String, Object> map: this.steps)
	    {
		Element elem = document.createElement("report");
		root.appendChild(elem);
		
		
		File out_file = null;
		String bgColor = null;
		String step_string = "";
		File report_file = null;
		if(map.containsKey("outFile"))
		{
		    // The screenshot is copied into images only if it exists, but the XML element and the
		    // HTML image reference are written either way.
		    out_file = new File(map.get("outFile").toString());
		    if(out_file.exists())
		    {
			FileUtils.copyFile(out_file, new File(image_dir,out_file.getName()));
		    }
		    
		    el = document.createElement("imageFile");
		    el.setTextContent(out_file.getName());
		    elem.appendChild(el);
		    
		}
		
		// A scenario index of 2 gives the prefix "(#2) "; the value must be an Integer because of
		// the cast.
		if(map.containsKey("scenarioIndex"))step_string="(#"+((Integer)map.get("scenarioIndex")).toString()+") ";
		
		if(map.containsKey("text"))
		{
		    el = document.createElement("text");
		    el.setTextContent(String.valueOf(map.get("text")));
		    elem.appendChild(el);
		}
		
		
		if(map.containsKey("found"))
		{
		    el = document.createElement("found");
		    el.setTextContent(map.get("found").toString().toLowerCase());
		    elem.appendChild(el);
		}
		
		el = document.createElement("line");
		// A missing logLine becomes the text "null" through String.valueOf; the escaped value is
		// reused for the XML, the HTML and the csv check below.
		String line = escapeForHtml(String.valueOf(map.get("logLine")));
		String step =String.valueOf(map.get("step"));
		// The separator is appended here, so a time of "14:03:22" appears in the templates as
		// "14:03:22:   " right before the command.
		String dtime =String.valueOf(map.get("dtime")+":   ");
		el.setTextContent(line);
		elem.appendChild(el);
		
		el = document.createElement("status");
		// Every step must carry a status; a Boolean true or the String "true" both lower-case to
		// "true" and select the pass style, and any other value selects fail.
		String status = map.get("status").toString().toLowerCase();
		el.setTextContent(status);
		
		String template=null;
		if(status.equals("true")) template="pass";
		else template = "fail";
		
		elem.appendChild(el);
		

		if (map.containsKey("report"))
		{
			// The "report" value must be a Boolean; only an explicit false skips the HTML
			// fragment, while a missing key keeps the step.
			boolean shouldBeInReport = (Boolean) map.get("report");
			if (!shouldBeInReport)
			{
				continue;
			}
		}
		
		// Here "text" must be a String for the cast, unlike the String.valueOf used for the XML
		// element above.
		String ref_file =(String) map.get("text");
		String text = null;
		File txt_file = null;
		if (ref_file != null && !ref_file.isEmpty())
		{
			String ext = ".txt";
			// escapeForHtml leaves single spaces as plain spaces, so this phrase still matches
			// after escaping and its output is saved as a csv file.
			if (line != null && line.equalsIgnoreCase("collect monitors information"))
			{
				ext = ".csv";
			}
			// The file name follows the step number, so step "7" gives StepText7.txt or
			// StepText7.csv in the output directory.
			txt_file = new File(outputDir, "StepText" + step + ext);

			// The full text always goes to its own file; a write failure is only logged and the
			// report carries on.
			writeTextFile(txt_file, String.valueOf(map.get("text")));
			
			// For "a\nb" this yields "a<br>\nb", which has a <br>, so the block below turns it
			// into a link labelled "a..." pointing at the StepText file; one-line text is shown
			// inline.
			text = StringEscapeUtils.escapeHtml3(ref_file).replaceAll("\\r\\n", "<br>\n").replaceAll("\\n", "<br>\n");

			// If there are multiple lines, only show the first one as a link to the full text file.
			if (text.indexOf("<br>") >= 0)
			{
				text = "<a href=\""+txt_file.getName() +"\">"+text.split("<br>")[0]+"...</a><br>";
			}
		}
		
		ref_file =(String) map.get("path");
		if(ref_file!=null && !ref_file.isEmpty()){
		  text ="<a href=\""+"file:///"+StringEscapeUtils.escapeHtml4(ref_file) +"\">Device Log</a><br>";
		}
		
		
		
		// With an image, compact mode uses the link templates, where the command text links to the
		// screenshot, and otherwise the image templates, which show it inline inside a lightbox
		// anchor.
		if(out_file!=null){
		    if(this.compactMode == true)
		    {
			
			// Each dimension is capped on its own: a width of 1024 gives width="800", while 640 or
			// a missing key leaves the attribute empty so the image keeps its natural size.
			int width=0;
			int hight=0;
			String widthS="";
			String hightS="";
			if (map.containsKey("img.width")){
			  // The size values are parsed from their string form, so a non-numeric value throws
			  // NumberFormatException and aborts the whole report.
			  width= Integer.parseInt(map.get("img.width").toString());
			}
			if( map.containsKey("img.hight"))
			{
				hight= Integer.parseInt(map.get("img.hight").toString());
			}
			if(width>800)
			{
				widthS="width=\""+"800"+"\"";
			}
			if(hight>600)
			{
				hightS="hight=\""+"600"+"\"";
			}
			
			if(text!=null)
		    	{
				// The step prefix is blanked for the "End Test" line, in manual mode, and for
				// scenario index 0.
				buf.append(
				    linkResultTemplate
				    	.replace("${STATUS}", template)
				    	.replace("${LINE}",line)
				    	.replace("${IMG}", "images/"+out_file.getName())
				    	.replace("${INDEX}", step)
				    	.replace("${WIDTH}", widthS)
				    	.replace("${HIGHT}", hightS)
				    	.replace("${STEP}", (line.equals("End Test")||ProductConfig.manualMode||step_string.equals("(#0) "))?"":step_string)
				    	.replace("${TIME}", dtime)
				    	.replace("${TEXT}", text));
					
		    	}
			else
			{
				
				buf.append(linkStepTemplate
			    .replace("${STATUS}", template)
			    .replace("${LINE}",line)
			    .replace("${IMG}", "images/"+out_file.getName())
			    .replace("${INDEX}", step)
			    .replace("${WIDTH}", widthS)
				.replace("${HIGHT}", hightS)
			    .replace("${STEP}", (line.equals("End Test")||ProductConfig.manualMode||step_string.equals("(#0) "))?"":step_string)
			    .replace("${TIME}", dtime));
			} 

		    }
		    else{
			// Same size capping as the compact branch, repeated here for the inline image
			// templates.
			int width=0;
			int hight=0;
			String widthS="";
			String hightS="";
			if (map.containsKey("img.width")){
			  width= Integer.parseInt(map.get("img.width").toString());
			}
			if( map.containsKey("img.hight"))
			{
				hight= Integer.parseInt(map.get("img.hight").toString());
			}
			if(width>800)
			{
				widthS="width=\""+"800"+"\"";
			}
			if(hight>600)
			{
				hightS="hight=\""+"600"+"\"";
			}
		    
			if(text!=null){
			    buf.append(imageResultTemplate
				    .replace("${STATUS}", template)
				    .replace("${LINE}",line)
				    .replace("${IMG}", "images/"+out_file.getName())
				    .replace("${INDEX}",step)
				    .replace("${WIDTH}", widthS)
					.replace("${HIGHT}", hightS)
				    .replace("${STEP}", (line.equals("End Test")||ProductConfig.manualMode||step_string.equals("(#0) "))?"":step_string)
				    .replace("${TIME}", dtime)
				    .replace("${TEXT}", text));
			}
			else{
			    buf.append(imageStepTemplate
			     .replace("${STATUS}", template)
			     .replace("${LINE}",line)
			     .replace("${IMG}", "images/"+out_file.getName())
			     .replace("${INDEX}",step)
			     .replace("${WIDTH}", widthS)
				 .replace("${HIGHT}", hightS)
			     .replace("${STEP}", (line.equals("End Test")||ProductConfig.manualMode||step_string.equals("(#0) "))?"":step_string)
			     .replace("${TIME}", dtime));
			}
		    }
		}
		else
		{
		    // Without an image, the step is rendered as a text block, with or without a Result
		    // section.
		    if(text!=null){
			buf.append(textResultTemplate
				.replace("${STATUS}", template)
				.replace("${LINE}",line)
				.replace("${TIME}",dtime)
				.replace("${STEP}", (line.equals("End Test")||ProductConfig.manualMode||step_string.equals("(#0) "))?"":step_string)
				.replace("${INDEX}",step)
				.replace("${TEXT}", text));
		    }
		    else{
			buf.append(plainStepTemplate
				.replace("${STATUS}", template)
				.replace("${LINE}",line)
				.replace("${TIME}", dtime)
				.replace("${STEP}", (line.equals("End Test")||ProductConfig.manualMode||step_string.equals("(#0) "))?"":step_string)
				.replace("${INDEX}",step));
		    }
		}
		
	    }
	    
	    // The footer closes the wrapper and main-body divs that the header leaves open.
	    buf.append(footerTemplate);
	    
	    // Opened with append set to false, so a fresh index.html replaces any earlier report in
	    // the same directory.
	    try (FileWriter writer = new FileWriter(new File(this.outputDir, "index.html"), false))
	    {
		writer.write(buf.toString());
	    }
	    
	    DOMSource source = new DOMSource(document);
	    // Unlike index.html, report.xml is written explicitly as UTF-8 and indented by the
	    // identity transformer.
	    try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(outputDir,"report.xml")), "UTF-8"))
	    {
		StreamResult result = new StreamResult(writer);
		
		Transformer trasformer = TransformerFactory.newInstance().newTransformer();
		trasformer.setOutputProperty(OutputKeys.INDENT, "yes");
		trasformer.transform(source, result);
	    }
	}catch(Exception e){
	    ErrorReporter.getInstance().logException(e);
	    throw new RuntimeException(e);
	}
	
	// The caller gets the directory path, not the path of index.html.
	return outputDir.getPath();
    }

    @Override
    public File getOutputDir() {
        return outputDir;
    }

    /**
     * Creates the directory right away if it is missing, so later file writes find it in place;
     * the mkdirs result is not checked.
     */
    @Override
    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
        
        if(!this.outputDir.exists()){
		this.outputDir.mkdirs();
	    }
    }

    @Override
    public  void setApplicationTitle(String title)
    {
        this.title = title;
    }
    
    @Override
    public  void setProjectPath(String projectPath)
    {
        this.projectPath = projectPath;
    }
    
    @Override
    public void setCompactMode(boolean compactMode)
    {
	this.compactMode = compactMode;
    }

    /**
     * Fixed at class load from ProductConfig.silk and inserted as plain text into the header.
     */
    static String url=(ProductConfig.silk)?"www.kestrel.example":"www.altura.example";
	
    /**
     * Built once by a static initializer, so the ProductConfig flags read here keep the values
     * they had when the class loaded. In manual mode the Tested Application and Project Path rows
     * are dropped and Devices takes the place of Test Name; the ${...} markers are filled by
     * generateReport.
     */
    static	String headerTemplate = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">"+LicenseUtils.lineSeparator+
	"	  <head>"+LicenseUtils.lineSeparator+
	"    <title>"+(ProductConfig.silk?"Kestrel ":"Altura ")+ProductConfig.pname+" Report</title>"+LicenseUtils.lineSeparator+
	"    <meta name=\"robots\" content=\"index, follow\" />"+LicenseUtils.lineSeparator+
	"    <meta http-equiv=\"Content-Type\"" + LicenseUtils.lineSeparator +
	"    content=\"text/html; charset=iso-8859-1\" />"+LicenseUtils.lineSeparator+
	"    <meta name=\"author\" content=\"RapidxHTML\" />"+LicenseUtils.lineSeparator+
	"    <link href=\"css/style.css\" rel=\"stylesheet\" type=\"text/css\" />"+LicenseUtils.lineSeparator+
	"    <!--[if lte IE 7]><link href=\"css/iehacks.css\" rel=\"stylesheet\" type=\"text/css\" /><![endif]-->"+LicenseUtils.lineSeparator+
	"    <script type=\"text/javascript\" src=\"js/jquery.js\"></script>"+LicenseUtils.lineSeparator+
	"    <!--[if IE 6]>"+LicenseUtils.lineSeparator+
	"  <script type=\"text/javascript\" src=\"js/ie6pngfix.js\"></script>"+LicenseUtils.lineSeparator+
	"  <script type=\"text/javascript\">"+LicenseUtils.lineSeparator+
	"    DD_belatedPNG.fix('img, ul, ol, li, div, p, a, h1, h2, h3, h4, h5, h6, span, input');"+LicenseUtils.lineSeparator+
	"  </script>"+LicenseUtils.lineSeparator+
	"  <![endif]-->"+LicenseUtils.lineSeparator+
	"    <script type=\"text/javascript\""+LicenseUtils.lineSeparator+
	"    src=\"js/jquery.lightbox-0.5.min.js\"></script>"+LicenseUtils.lineSeparator+
	"    <link rel=\"stylesheet\" type=\"text/css\""+LicenseUtils.lineSeparator+
	"    href=\"css/jquery.lightbox-0.5.css\" media=\"screen\" />"+LicenseUtils.lineSeparator+
	"    <script type=\"text/javascript\">$(function() {"+LicenseUtils.lineSeparator+
	"    $('a[@rel*=lightbox]').lightBox(); });</script>"+LicenseUtils.lineSeparator+
	"  </head>"+LicenseUtils.lineSeparator+
	"  <body>"+LicenseUtils.lineSeparator+
	"    <!-- wrapper -->"+LicenseUtils.lineSeparator+
	"    <div class=\"rapidxwpr\">"+LicenseUtils.lineSeparator+
	"      <!-- header -->"+LicenseUtils.lineSeparator+
	"      <div id=\"header\">"+LicenseUtils.lineSeparator+
	"        <!-- logo -->"+LicenseUtils.lineSeparator+
	"        <div class=\"logo\">"+LicenseUtils.lineSeparator+
	"          <a href=\"index.html\">"+LicenseUtils.lineSeparator+
	"            <img src=\"images/logo.jpg\" alt=\"Home\" title=\"Home\" />"+LicenseUtils.lineSeparator+
	"          </a>"+LicenseUtils.lineSeparator+
	"        </div>"+LicenseUtils.lineSeparator+
	"        <!-- / logo -->"+LicenseUtils.lineSeparator+
	"        <!-- website url -->"+LicenseUtils.lineSeparator+
	"        <div class=\"website_url\">"+ url +"</div>"+LicenseUtils.lineSeparator+
	"        <!-- / website url -->"+LicenseUtils.lineSeparator+
	"      </div>"+LicenseUtils.lineSeparator+
	"      <!-- / header -->"+LicenseUtils.lineSeparator+
	"      <!-- main body -->"+LicenseUtils.lineSeparator+
	"      <div id=\"middle\">"+LicenseUtils.lineSeparator+
	"        <!-- user options -->"+LicenseUtils.lineSeparator+
	"        <!-- / user options -->"+LicenseUtils.lineSeparator+
	"        <!-- main -->"+LicenseUtils.lineSeparator+
	"        <div class=\"main\">"+LicenseUtils.lineSeparator+
	"          <h1>Execution Report</h1>"+LicenseUtils.lineSeparator+
	"          <div class=\"main_content\">"+LicenseUtils.lineSeparator+
	(ProductConfig.manualMode?"": "            <p>"+LicenseUtils.lineSeparator+
	"            <span class=\"title\">Tested Application: </span>${TITLE}</p>"+LicenseUtils.lineSeparator+
	"            <p>"+LicenseUtils.lineSeparator+
	"            <span class=\"title\">Project Path: </span>${PROJECT}</p>")+LicenseUtils.lineSeparator+
	"            <p>"+LicenseUtils.lineSeparator+
	"            <span class=\"title\">User: </span>${USER}</p>"+LicenseUtils.lineSeparator+
	"            <p>"+LicenseUtils.lineSeparator+
	    (ProductConfig.manualMode?"            <span class=\"title\">Devices: </span>${DEV}</p>"+LicenseUtils.lineSeparator+"            <p>"+LicenseUtils.lineSeparator:"            <span class=\"title\">Test Name: </span>${TNAME}</p>")+LicenseUtils.lineSeparator+
	"            <!--div class=\"summary\">"+LicenseUtils.lineSeparator +
	"            <span class=\"title\">Summary:</span>85% success / 7 Test"+LicenseUtils.lineSeparator+
	"            Steps Failed</div-->"+LicenseUtils.lineSeparator+
	"          </div>"+LicenseUtils.lineSeparator+
	"        </div>"+LicenseUtils.lineSeparator;
    
    /**
     * Closes the elements opened by headerTemplate; it has no placeholders and is appended as is.
     */
    static	String footerTemplate ="      </div>"+LicenseUtils.lineSeparator+
	"<!-- / main body -->"+LicenseUtils.lineSeparator+
	"</div>"+LicenseUtils.lineSeparator+
	"<!-- / wrapper -->"+LicenseUtils.lineSeparator+
	"</body>"+LicenseUtils.lineSeparator+
	"</html>"+LicenseUtils.lineSeparator;
    
    
    
    /**
     * Inline screenshot step with no result text; the image is wrapped in a rel="lightbox" link
     * that the header's jQuery script picks up.
     */
    static	String imageStepTemplate = "<!-- steps -->"+LicenseUtils.lineSeparator+
	"<div class=\"steps\">"+LicenseUtils.lineSeparator+
	"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseUtils.lineSeparator+
	"  <div class=\"step_details\">"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">Command Description</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">${STEP}${TIME}Command:</span>${LINE}"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator +
	"  <p>"+LicenseUtils.lineSeparator+
	"    <a href=\"${IMG}\" rel=\"lightbox\">"+LicenseUtils.lineSeparator+
	"      <img ${WIDTH} ${HIGHT} src=\"${IMG}\" alt=\"\" />"+LicenseUtils.lineSeparator+
	"    </a>"+LicenseUtils.lineSeparator+
	"  </p></div>"+LicenseUtils.lineSeparator+
	"</div>"+LicenseUtils.lineSeparator+
	"<!-- / steps -->"+LicenseUtils.lineSeparator;

    /**
     * Same as imageStepTemplate, with a Result section holding the prepared ${TEXT} before the
     * image.
     */
    static	String imageResultTemplate = "<!-- steps -->"+LicenseUtils.lineSeparator+
	"<div class=\"steps\">"+LicenseUtils.lineSeparator+
	"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseUtils.lineSeparator+
	"  <div class=\"step_details\">"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">Command Description</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">${STEP}${TIME}Command:</span>${LINE}"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">Result:</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  ${TEXT}"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator +
	"  <p>"+LicenseUtils.lineSeparator+
	"    <a href=\"${IMG}\" rel=\"lightbox\">"+LicenseUtils.lineSeparator+
	"      <img ${WIDTH} ${HIGHT} src=\"${IMG}\" alt=\"\" />"+LicenseUtils.lineSeparator+
	"    </a>"+LicenseUtils.lineSeparator+
	"  </p></div>"+LicenseUtils.lineSeparator+
	"</div>"+LicenseUtils.lineSeparator+
	"<!-- / steps -->"+LicenseUtils.lineSeparator;
    
    /**
     * Compact variant: the command text itself links to the screenshot and no image is shown
     * inline.
     */
    static	String linkStepTemplate = "<!-- steps -->"+LicenseUtils.lineSeparator+
	"<div class=\"steps\">"+LicenseUtils.lineSeparator+
	"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseUtils.lineSeparator+
	"  <div class=\"step_details\">"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">Command Description</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">${STEP}${TIME}Command:</span><a href=\"${IMG}\">${LINE}</a>" +LicenseUtils.lineSeparator+
	"  </div>"+LicenseUtils.lineSeparator+
	"</div>"+LicenseUtils.lineSeparator+
	"<!-- / steps -->"+LicenseUtils.lineSeparator;

    /**
     * Compact variant with a Result section; ${TEXT} is inserted unescaped because it was already
     * escaped or built as a link.
     */
    static	String linkResultTemplate = "<!-- steps -->"+LicenseUtils.lineSeparator+
	"<div class=\"steps\">"+LicenseUtils.lineSeparator+
	"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseUtils.lineSeparator+
	"  <div class=\"step_details\">"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">Command Description</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">${STEP}${TIME}Command:</span><a href=\"${IMG}\">${LINE}</a>" +LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">Result:</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  ${TEXT}"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  </div>"+LicenseUtils.lineSeparator+
	"</div>"+LicenseUtils.lineSeparator+
	"<!-- / steps -->"+LicenseUtils.lineSeparator;

    
    /**
     * Used for steps with neither image nor result text; the command sits inside the title span
     * and no "Command:" label is shown.
     */
    static	String plainStepTemplate = "<!-- steps -->"+LicenseUtils.lineSeparator+
	"<div class=\"steps\">"+LicenseUtils.lineSeparator+
	"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseUtils.lineSeparator+
	"  <div class=\"step_details\">"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">${STEP}${TIME}${LINE}</span>" +LicenseUtils.lineSeparator+
	"  <br/>"+LicenseUtils.lineSeparator+
	"  </div>"+LicenseUtils.lineSeparator+
	"</div>"+LicenseUtils.lineSeparator+
	"<!-- / steps -->"+LicenseUtils.lineSeparator;
    
    /**
     * Text-only step with a Result section for the prepared ${TEXT} markup.
     */
    static	String textResultTemplate = "<!-- steps -->"+LicenseUtils.lineSeparator+
	"<div class=\"steps\">"+LicenseUtils.lineSeparator+
	"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseUtils.lineSeparator+
	"  <div class=\"step_details\">"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">${STEP}${TIME}${LINE}</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  <span class=\"title\">Result:</span>"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  ${TEXT}"+LicenseUtils.lineSeparator+
	"  <br />"+LicenseUtils.lineSeparator+
	"  </div>"+LicenseUtils.lineSeparator+
	"</div>"+LicenseUtils.lineSeparator+
	"<!-- / steps -->"+LicenseUtils.lineSeparator;

    
    
    /**
     * Escapes markup characters, turns newlines into <br/>, writes chars at 160 and above as
     * numeric references, so 'é' becomes "&#233;", and passes null through as "". Runs of spaces
     * alternate between a plain space and &nbsp;, so "a   b" becomes "a &nbsp; b" and the browser
     * keeps the spacing.
     */
    public static String escapeForHtml(String str) {
	if(str==null) return "";
	// Values prefixed with "html:" are passed through without escaping
	if(str.startsWith("html:")) return str.substring("html:".length());

	StringBuffer buf = new StringBuffer(str.length());
	int c;
	// True when the previous character was a plain space, which makes the next space an &nbsp;.
	boolean space =false;


	for (int i=0,len=str.length();i<len;i++) {
	    char ch = str.charAt(i);

	    if( ch == ' ') {
		if(space) {
		    space = false;
		    buf.append("&nbsp;");
		} else {
		    space=true;
		    buf.append(' ');
		}
		continue;
	    }else {
		space = false;
	    }

	    if( ch=='"' ) {
		buf.append("&quot;");
	    } else if (ch=='&') {
		buf.append("&amp;");
	    } else if (ch=='<') {
		buf.append("&lt;");
	    } else if (ch=='>') {
		buf.append("&gt;");
	    } else if (ch=='\n') {
		buf.append("<br/>");
	    } else if ((c=0xffff&ch)<160) {
		buf.append(ch);
	    } else {
		buf.append("&#");
		buf.append(new Integer(c).toString());
		buf.append(';');
	    }
	}

	return buf.toString();
    }

    public String getTestName() {
        return testName;
    }

    @Override
    public void setTestName(String testName) {
        this.testName = testName;
    }

    @Override
    public void setDevices(String devices)
    {
	this.devices=devices;
    }
    
    /**
     * Overwrites the file with the text in the platform default encoding; an IOException is logged
     * and swallowed so that generateReport keeps going.
     */
    private void writeTextFile(File file, String text)
    {
	try (BufferedWriter out = new BufferedWriter(new FileWriter(file)))
	{
	    out.write(text);
	}
	catch (IOException e)
	{
	    _log.error("Failed to write to file " + file, e);
	}
    }

    /**
     * This reporter keeps no overall status, summary, notes or id; these setters accept the value
     * and drop it.
     */
    @Override
    public void setStatus(boolean status)
    {
    }

    @Override
    public void setSummary(String summary)
    {
    }

    @Override
    public void setNotes(String notes)
    {
    }
    
    @Override
    public void setId(String id)
    {
	
    }

    /**
     * No total time is measured here; callers always get -1.0.
     */
    @Override
    public double getTotalTime()
    {
	return -1.0;
    }

    /**
     * Returns the live list rather than a copy, so callers see later steps and can change what
     * generateReport will render.
     */
    @Override
    public List<Map<String, Object>> getSteps()
    {
        return steps;
    }

    /**
     * Finds the first step whose status is a Boolean false and returns "step:logLine", for example
     * "3:Tap login"; a String "false" status is not counted, and null means no failure was found.
     */
    @Override
    public String getFailedStepName() {
    	for (int stepIndex=0; stepIndex < steps.size(); stepIndex++) {
    		Map<String, Object> step = steps.get(stepIndex);
    		
    		if (step.containsKey("status")) {
    			if ((step.get("status") instanceof Boolean) && (false == (Boolean)step.get("status"))) {
    				String stepId = null;
    				// A non-String value here throws ClassCastException, which is caught so a
    				// placeholder can be used instead.
    				try {
    					stepId = (String) step.get("step");
    				} catch(Exception e) {
    					_log.debug("getFailedStepName: could not obtain step propery from step map");
    				}
    				
    				String logLine = null;
    				try {
    					logLine = (String) step.get("logLine");
    				} catch(Exception e) {
    					_log.debug("getFailedStepName: could not obtain logLine propery from step map");
    				}
    				
    				if (null == stepId) {
    					stepId = "Unknown step number";
    				}
    				
    				if (null == logLine) {
    					logLine = "Unknown step name";
    				}
    				
    				return stepId + ":" + logLine;
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Uses the same first-failed-step rule as getFailedStepName and returns that step's
     * "errorMessage", a placeholder if it is absent or not a String, or null when no step failed.
     */
    @Override
    public String getFailedErrorMessage() {
    	for (int stepIndex=0; stepIndex < steps.size(); stepIndex++) {
    		Map<String, Object> step = steps.get(stepIndex);
    		
    		if (step.containsKey("status")) {
    			if ((step.get("status") instanceof Boolean) && (false == (Boolean)step.get("status"))) {
    				String errorMessage = null;
    				try {
    					errorMessage = (String) step.get("errorMessage");
    				} catch(Exception e) {
    					_log.debug("getFailedStepName: could not obtain errorMessage propery from step map");
    				}
    				
    				if (null == errorMessage) {
    					errorMessage = "Unknown error message";
    				}
    				
    				return errorMessage;
    			}
    		}
    	}
    	
    	return null;
    }
}
