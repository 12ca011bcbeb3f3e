/*
 * Loads a saved report archive in the background. It records the file as current and in the open
 * button's list, unzips it into a sibling temp folder, parses report.xml into DeviceRow objects
 * with their screenshots, and replaces the table rows. The temp folder is deleted whether parsing
 * succeeds or fails. A parse failure stores a message that done() shows after disposing the
 * dialog. Element names, image file names and the rectangle format mirror what SaveReportWorker
 * writes.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.UnsupportedDevice;
import com.torlelin.image.sync.RollMode;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MainWindow;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ReportOpenWorker extends SwingWorker<Void, Void> {

  private final MainWindow dialog;
  private final File reportZip;
  final ManualReportManager manager;
  private String errorMessage=null;
 
  public ReportOpenWorker(ManualReportManager manager, File reportZip, MainWindow dialog){
	  this.manager=manager;
	  this.dialog=dialog;
	  this.reportZip=reportZip;
  }

  // Parser factory that refuses DOCTYPE declarations and external entities
  private static DocumentBuilderFactory newSecureFactory() throws ParserConfigurationException {
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	  factory.setXIncludeAware(false);
	  factory.setExpandEntityReferences(false);
	  return factory;
  }

  @Override
  protected Void doInBackground() {

		manager.setCurrentFile(reportZip);
		
		manager.reportPanel.getPanel().getToolBar().getOpenButton().addToList(new ReportFile(reportZip.getAbsolutePath()));

		// Temp folder name is the file name without its extension (dots removed)
		String path = reportZip.getName();
		// E.g. "run.v2.zip" splits into run, v2 and zip and becomes "runv2", so the folder is
		// "temp runv2"; a name with no dot is used whole.
		String[] parts = path.split("\\.");
		if (parts.length > 1) {
			path = "";
			for (int i = 0; i < parts.length - 1; i++) {
				path = path + parts[i];
			}
		}
		File reportSnapShots = new File(reportZip.getParentFile(), "temp " + path);
		reportSnapShots.mkdirs();

		try {
			FileUtils.unzip(reportZip, reportSnapShots, true);
		} catch (Exception e) {
			throw new RuntimeException("Can't unzip report file",e);
		}

		// Cleared before parsing, so a failed parse leaves the table empty.
		manager.tableModel.clearTable();

		DeviceRow[] dRows=null;
		ArrayList<DeviceRow> rows = new ArrayList<DeviceRow>();
		try {

			File xmlFile = new File(reportSnapShots.getAbsolutePath(), "report.xml");
			File imgFolder = new File(reportSnapShots.getAbsolutePath(), "images");

			Document doc = null;
			try {
				doc = newSecureFactory().newDocumentBuilder().parse(xmlFile);
			} catch (Exception e1) {
				// Only the invalid "&#8" character reference is repaired and parsed again; any
				// other parse failure leaves doc null and the next line fails into the outer
				// catch.
				if (e1.getMessage() != null && e1.getMessage().contains("Character reference \"&#8\" is an invalid XML character")) {
					FileUtils.replaceInFile(xmlFile, "&#8;", "");
					doc = newSecureFactory().newDocumentBuilder().parse(xmlFile);
				}
			}

		
			// Only the first steps element is read; its element children are counted first so that
			// the row array has one slot per step.
			NodeList steps = doc.getElementsByTagName("steps").item(0).getChildNodes();
			int size = 0;
			for (int i = 0; i < steps.getLength(); i++) {
				if (steps.item(i).getNodeType() == Node.ELEMENT_NODE) {
					size++;
				}
			}
			dRows = new DeviceRow[size];

			for (int i = 0; i < steps.getLength(); i++) {
				if (steps.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element step = (Element) steps.item(i);
					// Each value comes from the first matching descendant; a missing element or
					// non-numeric text throws into the outer catch.
					int index = Integer.parseInt(((Element) step.getElementsByTagName("index").item(0)).getTextContent());
					int id = Integer.parseInt(((Element) step.getElementsByTagName("id").item(0)).getTextContent());
					String desc = ((Element) step.getElementsByTagName("description").item(0)).getTextContent();
					String time = ((Element) step.getElementsByTagName("time").item(0)).getTextContent();
					LogicalActionEvent le = new LogicalActionEvent(id, desc);
					DeviceRow deviceRow = new DeviceRow(le);
					deviceRow.time = time;
					Element devicesElement = (Element) step.getElementsByTagName("devices").item(0);
					if (devicesElement != null) {
						NodeList devices = devicesElement.getElementsByTagName("device");
						for (int j = 0; j < devices.getLength(); j++) {
							if (devices.item(j).getNodeType() == Node.ELEMENT_NODE) {
								Element device = (Element) devices.item(j);
								String clazz = device.getAttribute("class");
								String multiplier = null;
								if (AnalyzedCommandEvent.class.getName().equals(clazz)) {
									multiplier = device.getElementsByTagName("multiplierRole").item(0).getTextContent();
								}
								// The serial is the device element's first child, the text node
								// that SaveReportWorker sets before appending any sub-elements.
								String udid = device.getChildNodes().item(0).getTextContent();
								BufferedImage img = null;
								Rectangle rectangle = null;
								// The image is loaded only when a screenShot marker exists; a read
								// failure is logged and leaves the image null instead of failing
								// the whole report.
								if (device.getElementsByTagName("screenShot").getLength() > 0) {
									ManualReportManager._log.debug(" Loading: img." + id + "." + udid + ".PNG");
									try {
										img = ImageIO.read(new File(imgFolder.getAbsolutePath(), "img." + id + "." + udid + ".PNG"));
									} catch (Exception e) {
										ManualReportManager._log.error("Cannot read img file: img." + id + "." + udid + ".PNG. img will be null", e);
									}
									if (device.getElementsByTagName("rectangle").getLength() > 0) {
										String textcontent = ((Element) device.getElementsByTagName("rectangle").item(0)).getTextContent();
										// The text is x,y,width,height, so "10,20,300,40" gives a
										// Rectangle at (10,20) of size 300x40.
										rectangle = new Rectangle(Integer.parseInt(textcontent.split(",")[0]), Integer.parseInt(textcontent.split(",")[1]),
												Integer.parseInt(textcontent.split(",")[2]), Integer.parseInt(textcontent.split(",")[3]));
									}
								}
								deviceRow.devices.put(udid, new ScreenImage(img, rectangle));
								// Saving writes the class attribute only for changed images, so
								// only those entries get busy cleared and the roll mode restored
								// from the saved multiplierRole name.
								if (AnalyzedCommandEvent.class.getName().equals(clazz)) {
									deviceRow.devices.get(udid).busy = false;
									deviceRow.devices.get(udid).rollMode = RollMode.valueOf(multiplier);

								}
								// Serials found neither among connected devices nor in
								// reportsByDevice get an UnsupportedDevice placeholder registered.
								Device d = DeviceManager.getInstance().findDeviceByUdid(udid);
								if (d == null) {
									d = manager.reportsByDevice.get(udid);
								}
								if (d == null) {
									manager.reportsByDevice.put(udid, new UnsupportedDevice(udid));
								}
							}
						}
					}
					// Rows land at their saved index, not in element order; an index outside 0 to
					// size-1 throws into the outer catch.
					dRows[index] = deviceRow;
				}
			}

		} catch (Exception e) {
			errorMessage="Unable to open report file: "+ e.getMessage();
			return null;
		} finally {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(reportSnapShots);
			} catch (IOException e) {
				ManualReportManager._log.error("Can't delete temp directory", e);
			}
			
		}
		
		for (DeviceRow dr : dRows) {
			rows.add(dr);
		}
		// Reached only after a successful parse, since the catch returns early.
		manager.tableModel.setRowsData(rows);
		
		
		return null;
  }
  

  @Override
  protected void done() {
	dialog.dispose();
    super.done();
    if (errorMessage!=null){
    	ReporterFacade.reportError(errorMessage, "Open Report");
    }
  }

  

}
