/*
 * Rewrites an APK's manifest and rebuilds the APK. The APK is expanded into a folder, and the
 * manifest is changed first by text replacement, then through a DOM, and written back. The folder
 * is rebuilt into a new APK and then deleted, with flags choosing which of the four edits run.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.XMLUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManifestEditor {
	private static final Logger _log = Logger.getLogger(ManifestEditor.class);
	
	public static File editManifest(File apk, boolean debuggable, boolean hardwareAccelerated, boolean addPermissions, boolean resetPackage){
		try {
		File folder = InstrumentationUtils.decompileApk(apk, !resetPackage, false, true, false);
		File manifestFile = new File(folder, "AndroidManifest.xml");
	    String content = FileUtils.readFileToString(manifestFile);
	    _log.info("manifest content:\n" + content);

	    if(debuggable){
	    	// Only the exact attribute text with double quotes is matched; if it is absent, a
	    	// warning is logged and that flag changes nothing. debuggable goes from false to true,
	    	// while hardwareAccelerated goes the other way, from true to false.
	    	if (content.indexOf("android:debuggable=\"false\"") < 0) {
	    	    _log.warn("Couldn't find android:debuggable=\"false\"");
	        }
	    	content = content.replace("android:debuggable=\"false\"", "android:debuggable=\"true\"");
	    }
	    
	    if(hardwareAccelerated){
	    	if (content.indexOf("android:hardwareAccelerated=\"true\"") < 0) {
	    	    _log.warn("Couldn't find android:hardwareAccelerated=\"true\"");
	        }
	    	content = content.replace("android:hardwareAccelerated=\"true\"", "android:hardwareAccelerated=\"false\"");
	    }
	    
	    Document doc = XMLUtils.parseDocumentStream(IOUtils.toInputStream(content), false);
	    String oldPackage = null;
	    if(resetPackage){
	    	// Append a suffix to the manifest package
	    	NodeList nodes = doc.getChildNodes();
	    	// Only the document's top-level children are scanned, which reaches the root manifest
	    	// element. Its package gains a 1 suffix, so com.example.app becomes com.example.app1.
	    	for(int i = 0; i < nodes.getLength(); i++){
	    		Node node = nodes.item(i);
	    		if(node.getNodeType() != Node.ELEMENT_NODE){
	    			continue;
	    		}
	    		if(!"manifest".equals(node.getNodeName())){
	    			continue;
	    		}
	    		oldPackage = ((Element)node).getAttribute("package");	    		
	    		((Element)node).setAttribute("package", oldPackage + "1");
	    		break;
	    	}
	    	
	    	
	    	// SmaliPackageRenamer runs only when a manifest element was found, and it receives the
	    	// old package name.
	    	if(oldPackage != null){
	    		SmaliPackageRenamer.renamePackage(folder, oldPackage);
	    	}
	    }
	    if(addPermissions){
	    	InstrumentationUtils.addRequiredPermissions(doc);
	    }
	    FileUtils.write(manifestFile, XMLUtils.documentToString(doc));	    
		
		File output = InstrumentationUtils.buildApk(folder, false);
		delete(folder);
		return output;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	 /**
	  * Deletes depth first, children before their directory. A directory is removed only if it is
	  * empty afterwards, so any child that fails to delete keeps its parents in place.
	  */
	 public static void delete(File f) {
	        if (f.isDirectory()) {
	            if (f.list().length ==0){
	                f.delete();
	            } else {
	                for (String fileInside : f.list()) {
	                    delete(new File(f, fileInside));
	                }
	                if (f.list().length ==0){
	                    f.delete();
	                }

	            }
	        }
	        else f.delete();
	    }

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
