/*
 * Saves an ImageZone as an XML domain file. It backs up the existing file, moves the zone to a new
 * file if its name changed, and writes a domain element with flags, bounds and name, adding each
 * child image object inline and each nested zone as an include of its project-relative path. Being
 * static synchronized, concurrent saves run one at a time.
 */
package com.torlelin.image;

import org.apache.commons.io.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.commands.UpdaterHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomainXmlWriter {

	public static synchronized void write(ImageZone zone) {
		if (zone.hasUnsavedChanges() && zone.getFile() != null && zone.getFile().exists()) {
			try {
				// Unsaved changes on an existing file first copy it to name.bkp beside it; a copy
				// failure is only printed and the save goes on.
				FileUtils.copyFile(zone.getFile(), new File(zone.getFile().getParentFile(),  zone.getFile().getName()+".bkp"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Kept before rename replaces the zone's file, so the old file can be deleted once the new
		// one is written.
		File origFile = zone.getFile();
		String oldName = zone.getOldName();
				
		if (zone.isNameChanged()) {
			zone.setFile(null);
			zone.rename(zone.getBaseName(), true, true);
		} 

		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			Element rootElement = doc.createElement("domain");
			doc.appendChild(rootElement);
			rootElement.setAttribute("fullWindow", Boolean.toString(zone.isFullWindow()));
			if (!zone.isFullWindow()) {
				rootElement.setAttribute("synchOffsetX", Integer.toString(zone.getBounds().x));
				rootElement.setAttribute("synchOffsetY", Integer.toString(zone.getBounds().y));
				rootElement.setAttribute("width", Integer.toString(zone.getBounds().width));
				rootElement.setAttribute("height", Integer.toString(zone.getBounds().height));
			}
			if (zone.getBaseName() != null) {
				rootElement.setAttribute("name", zone.getBaseName());
			}
			
			rootElement.setAttribute("fixed", Boolean.toString(zone.isFixed()));
			
			
			for ( ObjectContainer o : zone.getElements() ) {
				// Any element that is not an ImageObject is cast to ImageZone, so a zone may hold
				// only these two kinds.
				if ( o instanceof ImageObject ) {
					((ImageObject)o).appendXml(rootElement, doc, zone.getFile().getParentFile());
				} else {
					Element e = doc.createElement("include");
					e.setAttribute("file", ProjectModel.getInstance().getProject().getRelativePath(((ImageZone)o).getFile()));
					rootElement.appendChild(e);
				}
			} 
			
			DOMSource source = new DOMSource(doc);
			try (Writer fw = new OutputStreamWriter(new FileOutputStream(zone.getFile()), "UTF-8")){
				StreamResult result = new StreamResult(fw);
				Transformer transf = TransformerFactory.newInstance().newTransformer();
				transf.setOutputProperty(OutputKeys.INDENT, "yes");
				transf.transform(source, result);
			}
			
			// Cleared only after a complete write; any failure is rethrown unchecked and leaves
			// the flag set.
			zone.setChanged(false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		if (zone.isNameChanged()) {
			// Reached only after a successful write, so a failed save keeps the old file; the
			// updater then gets the old and new names.
			origFile.delete();
			zone.setNameChanged(false);
			UpdaterHolder.getUpdater().updateZoneName(oldName, zone.getBaseName());
		}
	}
}
