/*
 * Renders HTML report pages from Velocity templates into outputDir. The constructor sets up the
 * engine to look for templates on templatePath first and then on the classpath, and creates one
 * context that every write method shares. Each write method loads its template, puts its model
 * objects into that shared context, deletes any existing target file, and merges the template into
 * a new file. Because the context is never reset, a value put by one call stays visible to later
 * templates until it is overwritten. IOExceptions escape unchecked through sneakyThrow.
 */
package com.torlelin.report;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.report.HtmlGraphData;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.report.model.MultiDeviceReport;
import com.torlelin.report.model.Report;
import com.torlelin.report.model.SummaryReportInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class ReportWriter {
	/**
	 * Configured and initialised only by init(), so it must run before any getTemplate call; the
	 * constructor does this.
	 */
	VelocityEngine velocityEngine = new VelocityEngine();
	/**
	 * Shared by all write methods, so keys such as "report" or "graphData" carry over between
	 * calls.
	 */
	private VelocityContext velocityContext;
	private String outputDir;
    private String templatePath;
    public static final String MONITOR_CSV_FILE_NAME = "monitor.csv";
    
	public ReportWriter(String templatePath,String outputDir){
		this.templatePath = templatePath;
		this.outputDir = outputDir;
		init();
	}

	public void init(){
		velocityEngine.setProperty("file.resource.loader.path", templatePath);
		// A template missing from templatePath is read from the copy bundled in com/torlelin/report/templates.
		velocityEngine.setProperty("resource.loader", "file,class");
		// Templates not found on the file path are resolved under the
		// com/torlelin/report/templates/ classpath prefix. For example, "summary.vm" is loaded as
		// com/torlelin/report/templates/summary.vm.
		velocityEngine.setProperty("class.resource.loader.instance", new ClasspathResourceLoader() {
			@Override
			public InputStream getResourceStream(String name) {
				return super.getResourceStream("com/torlelin/report/templates/" + name);
			}
		});
		// Velocity's log goes to velocity.log next to the path returned by
		// StudioConfiguration.getConfigurationFile().
		velocityEngine.setProperty("runtime.log", new File(StudioConfiguration
				.getConfigurationFile() + File.separator + "velocity.log").getAbsolutePath());

		try {
			// A failed init is only printed here, and the constructor still returns normally.
			velocityEngine.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/* lets make a Context and put data into it */
		velocityContext = new VelocityContext();
		// The Class objects are exposed so templates can call their static helpers, for example
		// $StringUtils.isEmpty($x).
		velocityContext.put("StringUtils", StringUtils.class);
		velocityContext.put("StringEscapeUtils", StringEscapeUtils.class);
	}
	

	public void writeSummaryIndex(String txSummaryFile, List<SummaryReportInfo> reports, HtmlGraphData graphData, String templateName){
        Template t = velocityEngine.getTemplate(templateName);
        // Null arguments are simply not put, so a txSummaryFile or graphData left from an earlier
        // call on this writer still reaches the template.
        if (txSummaryFile != null) {
        	velocityContext.put("txSummaryFile", txSummaryFile);
        }
        velocityContext.put("reports", reports);
        if (graphData != null) {
            velocityContext.put("graphData", graphData);
        }
        // The product flags are read from ProductConfig at render time, not at construction.
        velocityContext.put("isSilk", new Boolean(ProductConfig.silk));
        velocityContext.put("isManual", new Boolean(ProductConfig.manualMode));
     	File reportFile = new File(outputDir + File.separator + "index.html");
     	if (reportFile.exists()){
     		reportFile.delete();
     	}
    	FileWriter writer;
		try {
			writer = new FileWriter(reportFile);
	     	t.merge( velocityContext, writer );
	     	writer.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	public void writeReports(String templateName, Report ... reports){
		// A null file name makes writeReportPages fall back to index.html.
		writeReportPages(templateName, null, reports);
	}

    public void writeReportPages(String templateName, String fileName, Report ... reports){
		Template t = velocityEngine.getTemplate(templateName);
		String reportFileName = "index.html";

		if (fileName != null) {
			reportFileName = fileName;
		}

		// Each report is exposed to the template as "report", and monitorCsvFile is set to the
		// fixed name monitor.csv.
		for (Report report : reports) {
			
		
			velocityContext.put("report", report);
			velocityContext.put("monitorCsvFile", MONITOR_CSV_FILE_NAME);

	     	File reportFile = new File(outputDir + File.separator + reportFileName);
	     	if (reportFile.exists()){
	     		reportFile.delete();
	     	}
	    	FileWriter writer;
			try {
				writer = new FileWriter(reportFile);
		     	t.merge( velocityContext, writer );
		     	writer.close();
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
	     	
		}
	}	
	
	public void writeMultiDeviceReports(List<MultiDeviceReport> reports, String templateName){
		Template t = velocityEngine.getTemplate(templateName);

		for (MultiDeviceReport report : reports) {
			
		
			velocityContext.put("report", report);
	     	
	     	File reportFile = new File(outputDir + File.separator + "index.html");
	     	if (reportFile.exists()){
	     		reportFile.delete();
	     	}
	    	FileWriter writer;
			try {
				writer = new FileWriter(reportFile);
		     	t.merge( velocityContext, writer );
		     	writer.close();
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
	     	
		}

	}

	public void writeSummaryAndReports(List<Report> reports,
			String templateSummaryName, String templateReportName){
		
		Template t  = velocityEngine.getTemplate(templateSummaryName);
		
		velocityContext.put("reports", reports);

		File reportFile = new File(outputDir + File.separator + "summary_report.html");
     	if (reportFile.exists()){
     		reportFile.delete();
     	}
    	FileWriter writer;
		try {
			writer = new FileWriter(reportFile);
	     	t.merge( velocityContext, writer );
	     	writer.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		
		// The same template variable is reused for the per-report template once
		// summary_report.html has been written.
		t = velocityEngine.getTemplate(templateReportName);

		for (Report report : reports) {
			
			velocityContext.put("report", report);
	     	
	     	// The per-report file name is the report title plus .html, so a report titled Login is
	     	// written to outputDir/Login.html.
	     	reportFile = new File(outputDir + File.separator + report.getTitle() + ".html");
	     	if (reportFile.exists()){
	     		reportFile.delete();
	     	}
	 		try {
				writer = new FileWriter(reportFile);
		     	t.merge( velocityContext, writer );
		     	writer.close();
	 		} catch (IOException e) {
				throw sneakyThrow(e);
	 		}
	     	
		}

	}
	
	/**
	 * @return the outputDir
	 */
	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * @param outputDir the outputDir to set
	 */
	public void setOutputDir(String outputDir) {
		// Paths are built from outputDir on every call, so a new value takes effect on the next
		// write.
		this.outputDir = outputDir;
	}

	/**
	 * Rethrows the given exception unchanged, without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so a checked IOException propagates even though
		// no throws clause declares it. The RuntimeException return type only lets callers write
		// "throw sneakyThrow(e)"; the method never returns.
		throw (T) thrown;
	}

}
