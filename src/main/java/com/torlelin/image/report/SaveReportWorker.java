/*
 * Writes the current table rows to a report archive in the background. It builds report.xml, with
 * user, application and one step per row, in a temp folder beside the target and saves each
 * changed screenshot as an image file. It then zips the folder into the target, adds the archive
 * to the open button's list and deletes the folder. A message from either stage is kept in
 * errorMessage, which done() shows after disposing the dialog.
 */
package com.torlelin.image.report;

import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MainWindow;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SaveReportWorker extends SwingWorker<Void, Void> {

  private final ReportSaveRequest request;
  private MainWindow dialog;
  final ManualReportManager manager;
  private String errorMessage=null;
 
  public SaveReportWorker(ManualReportManager manager, ReportSaveRequest request, MainWindow dialog){
	  this.manager=manager;
	  this.request=request;
	  this.dialog=dialog;
  }

  @Override
  protected Void doInBackground() {
	ManualReportManager._log.debug("Save Report");
	
	// Drops the last four characters of the target name, e.g. "run.zip" gives the folder "temp
	// run".
	File tmpFile = new File(request.target.getParentFile(), "temp "
			+ request.target.getName().substring(0, request.target.getName().length() - 4));
	try {
		File xmlFile = new File(tmpFile.getAbsolutePath(), "report.xml");
		tmpFile.mkdirs();
		xmlFile.createNewFile();
		File imgFolder = new File(tmpFile.getAbsolutePath(), "images");
		imgFolder.mkdirs();
		Document doc;
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("test");
		doc.appendChild(root);
		Element uElement = doc.createElement("user");
		uElement.setTextContent(request.user);
		root.appendChild(uElement);

		Element appElement = doc.createElement("application");
		appElement.setTextContent(request.application);
		root.appendChild(appElement);

		Element steps = doc.createElement("steps");
		root.appendChild(steps);
		// Counts from 0 in table order; ReportOpenWorker uses these values as array positions when
		// loading.
		int index = 0;
		for (DeviceRow r : manager.tableModel.getRowsData()) {

			Element step = doc.createElement("step");
			steps.appendChild(step);

			Element indexElement = doc.createElement("index");
			indexElement.setTextContent(String.valueOf(index++));
			step.appendChild(indexElement);
			
			Element idElement = doc.createElement("id");
			idElement.setTextContent(String.valueOf(r.eventId));
			step.appendChild(idElement);

			Element timeElement = doc.createElement("time");
			timeElement.setTextContent(r.time);
			step.appendChild(timeElement);
			
			Element descElement = doc.createElement("description");
			descElement.setTextContent(r.getDescription());
			step.appendChild(descElement);
			if (r.devices != null) {
				Element devicesElement = doc.createElement("devices");
				step.appendChild(devicesElement);
				for (Map.Entry<String, ScreenImage> entry : r.devices.entrySet()) {
					// Entries with a null image are left out entirely.
					if (entry.getValue() == null) {
						continue;
					}
					Element deviceElement = doc.createElement("device");
					// The serial is set as text before any child is appended, so it stays the
					// first child node, which ReportOpenWorker reads back.
					deviceElement.setTextContent(entry.getKey());

					devicesElement.appendChild(deviceElement);
					if (entry.getValue() != null) {
						// Only changed images get a class attribute, an image file and a
						// rectangle; an unchanged one is written as a bare serial.
						if (entry.getValue().imageChanged) {
						
							deviceElement.setAttribute("class", entry.getValue().getClass().getName());
							
							// The roll mode is stored by enum name, which the loader passes to
							// RollMode.valueOf.
							if (deviceElement.getAttribute("class").equals(AnalyzedCommandEvent.class.getName())) {
								AnalyzedCommandEvent val = (AnalyzedCommandEvent) entry.getValue();
								Element multiplierElement = doc.createElement("multiplierRole");
								multiplierElement.setTextContent(val.rollMode.name());
								deviceElement.appendChild(multiplierElement);	
							}
							
							File f = new File(imgFolder.getAbsolutePath(),
									"img." + r.eventId + "." + entry.getKey() + ".PNG");
							entry.getValue().save(f,false);
							// The marker is added only if save produced the file, because the
							// loader reads the image only when the marker is present.
							if (f.exists()){
								Element screenshotElement= doc.createElement("screenShot");
								screenshotElement.setTextContent("yes");
								deviceElement.appendChild(screenshotElement);
							}
							
							
							Rectangle rectangle = entry.getValue().getRectangle();
							if (rectangle != null) {
								Element rectanguleEl = doc.createElement("rectangle");
								rectanguleEl.setTextContent(
										rectangle.x + "," + rectangle.y + "," + rectangle.width + "," + rectangle.height);
								deviceElement.appendChild(rectanguleEl);
							}
						}
					}
				}
			}
		}

		DOMSource domSource = new DOMSource(doc);
		try (OutputStreamWriter fileOutputStream = new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8")) {
			StreamResult streamResult = new StreamResult(fileOutputStream);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(domSource, streamResult);
		}
	} catch (Exception e1) {
		// A failure building or writing the XML still falls through to the zip stage below.
		errorMessage="Failed to save all the files for the report";
		ManualReportManager._log.debug(errorMessage);
	}

	// Runs even after an XML failure; a zip failure replaces any earlier message, and the temp
	// folder is deleted only after zipping and the list update have succeeded.
	try{
		FileUtils.zip(tmpFile, request.target);
		manager.reportPanel.getPanel().getToolBar().getOpenButton().addToList(new ReportFile(request.target.getAbsolutePath()));
		org.apache.commons.io.FileUtils.deleteDirectory(tmpFile);
	} catch (IOException e) {
		errorMessage="Failed to zip the report";
		ManualReportManager._log.debug(errorMessage);
	}
	return null;
  }
  

  @Override
  protected void done() {
	dialog.dispose();
    super.done();
    if (errorMessage!=null){
    	ReporterFacade.reportError(errorMessage, "Save Report");
    }
  }

  

}
