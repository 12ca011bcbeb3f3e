/*
 * Turns the node selected in a scene's screen dump into an image object and files it in the
 * project. extract() fills the object's locator fields through a web helper or one per-platform
 * helper, each of which also returns a suggested name. It may then replace the native locator with
 * an xpath, and it cuts a template image from the node's bounds clipped to the screenshot. Finally
 * it shows an import dialog. Depending on the user's choice there, the object is added as a new
 * element to a chosen zone or merged into an existing element of the current zone.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.imagestudio.ImageRegionDetector;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.ObjectsTableModel;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.recorder.CommandRecorder;
import com.torlelin.recorder.ScreenMetrics;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.MessageBundle;

import imagestudio.ImageStudioApp;
import imagestudio.ImportDialog;
import imagestudio.panels.PropertiesDialog;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.apache.log4j.Logger;

public class ElementExtractor {
	/**
	 * Property names looked up on web nodes. extractWeb takes the first matching property returned
	 * to choose the web method and value.
	 */
	public static final NameFilter SEARCH_ATTRIBUTES = NameFilter.of("text", "id", "name");

	private final static Logger _log = Logger.getLogger(ElementExtractor.class);

	/**
	 * Source of the screenshot, dump, originator and image path, read again on each extract call.
	 */
	private ExtractionScene scene;

	
	
	public ElementExtractor(ExtractionScene scene) {
		super();
		this.scene = scene;
	}

	public void extract() {

		// Without a selected node there is nothing to extract, so no dialog is shown.
		UiNode selectedNode = scene.getDump().getSelectedNode();
		if (selectedNode==null) {
			return;
		}
		
		ImageObject imageObject = new ImageObject();
		String objectName = null;
		
		// Web nodes get only web locator fields and skip both the per-platform helpers and the
		// xpath step below.
		if (selectedNode.isWeb()) {
			objectName = extractWeb(selectedNode, imageObject);
		}

		
		else {
			switch (scene.getOriginator()) {
			case IPHONE:
				objectName = extractIPhone(selectedNode, imageObject);
				break;
			case WINDOWS_PHONE:
				objectName = extractWindowsPhone(selectedNode, imageObject);
				break;
			case BB:
				objectName = extractBlackBerry(selectedNode, imageObject);
				break;
			case ANDROID:
				objectName = extractAndroid(selectedNode, imageObject);
				break;
			default:
				// For an unmatched originator no native fields are set and objectName stays null,
				// but the xpath step below still runs.
				_log.error("Unkonwn Originator "+scene.getOriginator().name());
			}
			
			DeviceType deviceType = scene.getOriginator().getDeviceType();


			// When the originator has a device type and its native method is not already xpath, a
			// computed xpath replaces the method the helper chose. If the locator lookup throws,
			// the error is logged and the helper's method is kept.
			if (deviceType != null && !"xpath".equalsIgnoreCase(imageObject.getNativeMethodFor(deviceType))) {
				try{
					ElementLocator elementLocator = ElementLocator.fromElement(scene.getDump().getRoot(), selectedNode);
					String xpath = elementLocator==null?null:elementLocator.getXpath();
					if (xpath != null) {
						imageObject.setNativeMethodFor("xpath", deviceType);
						imageObject.setValueFor(xpath, deviceType);
					}
				}catch (Exception e){
					_log.error("There was an error while trying to find an xpath of the extracted element",e);
				}
			}
		}

		TemplateImage templateImage = new TemplateImage();
		int  x=selectedNode.getVisibleBounds().x; 
		int  y= selectedNode.getVisibleBounds().y;
		
		// The visible bounds are clipped to the screenshot. For example, x = -5 with width 50 on a
		// 40-pixel-wide image gives x = 0, right = 45 clipped to 40, and width 40. Bounds lying
		// wholly outside the image give a zero or negative width or height.
		if (x<0) x=0;
		if (y<0) y=0;
		
		int  right=selectedNode.getVisibleBounds().x + selectedNode.getVisibleBounds().width; 
		int  bottom= selectedNode.getVisibleBounds().y + selectedNode.getVisibleBounds().height;
		
		if (right>scene.getImage().getWidth()) right=scene.getImage().getWidth();
		if (bottom>scene.getImage().getHeight()) bottom=scene.getImage().getHeight();
		
		int width = right-x;
		int height = bottom-y;
		Rectangle roi = new Rectangle(x,y,width,height);
		// The timeout and delay values for the detector always come from Android metrics, whatever
		// the originator.
		ScreenMetrics metrics = ScreenMetrics.forDevice(DeviceKind.ANDROID,-1, -1);

		ImageRegionDetector imageRegionDetector = new ImageRegionDetector(
				scene.getImage(), new Rectangle(x,y,width,height),
				metrics.getTimeout(), metrics.getDelayShort(), metrics.getDelayMedium(),
				metrics.getDelayLong());

		// The detected region replaces the clipped bounds only if its area is strictly smaller and
		// above 25 pixels. A 5x5 result is rejected and a 5x6 result is accepted.
		if(imageRegionDetector.findRegion(true) == true)
		{
			Rectangle newRoi = imageRegionDetector.getRegion();
			if(newRoi.width*newRoi.height < roi.width*roi.height && newRoi.width*newRoi.height > 25)
			{
				roi = newRoi;
			}
		}
		BufferedImage image = scene.getImage();
		
		// Rectangle.intersects returns false for a zero or negative width or height, so off-screen
		// bounds lead to the else branch instead of a failing getSubimage call.
		if(roi.intersects(new Rectangle(image.getWidth(), image.getHeight()))){
			templateImage.setImage(ImageUtils.cloneImage(scene.getImage()).getSubimage(roi.x, roi.y,
					roi.width, roi.height));	
			templateImage.setFilterType(AdvanceSimilarityMatcher.getInstance());
			templateImage.setOriginatorFilePath(scene.getImagePath());
			templateImage.setOriginatorInfo(scene.getOriginator(), scene.getImage().getWidth(), 
					scene.getImage().getHeight());
			templateImage.setOriginatorX(roi.x);
			templateImage.setOriginatorY(roi.y);

			imageObject.addImage(templateImage);
		}else{
			// With images disabled, the merge branch below skips the pattern check and adds no
			// template.
			imageObject.setImagesEnabled(false);
		}
		if (objectName != null) {
			// The suggested name is made unique against the images of the current zone, not the
			// zone picked later in the dialog.
			String uniqueName = CommandRecorder.uniqueName(ProjectModel.getInstance().getCurrentZone().getImages(), objectName);

			imageObject.rename(uniqueName, true, true);
		}

		ImportDialog dialog = new ImportDialog(ImageStudioApp.getInstance().getMainFrame(),
				true, false, null);

		dialog.setLocationRelativeTo(ImageStudioApp.getInstance().getMainFrame());
		dialog.setTitle(MessageBundle.getString("scenesPanel.ImportDialog.title"));
		// The dialog's result is read as soon as setVisible returns.
		dialog.setVisible(true);

		// On cancel, the extracted object and its template are dropped without being stored
		// anywhere.
		if (dialog.isCancel()) {
			return;
		}

		if (dialog.isCreateNew()) {
			Zone zone = dialog.getCurrentZone();

			// The properties dialog edits the new object before it is added. If it is cancelled,
			// nothing is added.
			PropertiesDialog propertiesDialog = new PropertiesDialog(
					ImageStudioApp.getInstance().getMainFrame(), imageObject, zone);
			propertiesDialog.setTitle(MessageBundle
					.getString("scenesPanel.PropertiesDialog.title"));
			propertiesDialog.setLocationRelativeTo(ImageStudioApp.getInstance()
					.getMainFrame());
			propertiesDialog.setVisible(true);

			if (!propertiesDialog.isCancel()) {

				System.out.println("Dialog object was update");
				propertiesDialog.update(imageObject);

				templateImage.setFile(null);

				ZoneManager.getInstance().addObjectToZone(zone,
						imageObject);

				ObjectsTableModel.getInstance().fireTableDataChanged();
			}
		} else {
			if (!dialog.isCancel()) {
				List<ImageObject> selectedElements = dialog.getSelectedElements();
				// Only the first selected element receives the merged data. An empty selection
				// leaves everything unchanged.
				if (selectedElements.size() > 0) {
					ImageObject target = selectedElements.get(0);
					
					// The template is added to the existing target only when one was cut from the
					// screenshot and the target's own patterns do not already match inside it, to
					// avoid duplicate patterns.
					if (imageObject.isImagesEnabled()) {
						ImageScanner imageScanner = new ImageScanner(templateImage.getImage(), new Rectangle(0, 0, templateImage.getImage().getWidth(), templateImage.getImage().getHeight()));
						ImageZone.processZones(target.getPatterns(), imageScanner, new Point(0, 0), null, true, false);
						boolean found = (imageScanner.findNthRegion(target.getName(), 0) != null);
						if (!found) {
							target.addImage(templateImage);
							templateImage.save();
						}
					}
					
					// Locator fields are copied only for the scene's platform. The target's fields
					// for other platforms are kept.
					if (scene.getOriginator() == DeviceKind.ANDROID) {
						target.setNativeEnabled(imageObject.isNativeEnabled());
						target.setNativeClass(imageObject.getNativeClass());
						target.setNativeId(imageObject.getNativeId());
						target.setNativeMethod(imageObject.getNativeMethod());
						target.setNativeText(imageObject.getNativeText());
						target.setAndroidValue(imageObject.getAndroidValue());
					} else if (scene.getOriginator() == DeviceKind.WINDOWS_PHONE) {
						target.setWpEnabled(imageObject.isWpEnabled());
						target.setWpClass(imageObject.getWpClass());
						target.setWpContent(imageObject.getWpContent());
						target.setWpName(imageObject.getWpName());
						target.setWpText(imageObject.getWpText());
						target.setWpValue(imageObject.getWpValue());
					}
					else {
						// Every originator other than ANDROID and WINDOWS_PHONE takes this iOS
						// branch, and it enables iOS on the target even if extraction did not.
						target.setIosEnabled(true);
						target.setIosAccessibilityLabel(imageObject.getIosAccessibilityLabel());
						target.setIosAccessibilityIdentifier(imageObject.getIosAccessibilityIdentifier());
						target.setIosClass(imageObject.getIosClass());
						target.setIosPlaceholder(imageObject.getIosPlaceholder());
						target.setIosScript(imageObject.getIosScript());
						target.setIosText(imageObject.getIosText());
						target.setIosValue(imageObject.getIosValue());
						target.setIosNativeMethod(imageObject.getIosNativeMethod());
					}
					
					// The merge marks and announces the current zone as changed, because the
					// target was taken from the dialog's list rather than from a zone chosen here.
					Zone zone = ProjectModel.getInstance().getCurrentZone();
					zone.setChanged(true);
					ProjectModel.getInstance().zoneChanged(zone);
					ObjectsTableModel.getInstance().fireTableDataChanged();
				}
			}
		}
	}
	
	/**
	 * Takes the first property returned for SEARCH_ATTRIBUTES that is text, id or name, and makes
	 * it the web method and value. Its trimmed value becomes the suggested name. Returns null when
	 * the node has none of these properties, and web stays disabled in that case.
	 */
	public String extractWeb(UiNode selectedNode, ImageObject imageObject) {
		String objectName = null;
		for (NodeProperty property: selectedNode.getProperties(SEARCH_ATTRIBUTES)) {
			if ("text".equals(property.getType())) {
				imageObject.setWebMethod("text");
			} else if ("id".equals(property.getType())) {
				imageObject.setWebMethod("id");
			} else if ("name".equals(property.getType())) {
				imageObject.setWebMethod("name");
			}
			else {
				continue;
			}
			if (objectName == null) {
				objectName = property.getValue().trim();
			}
			imageObject.setWebValue(property.getValue());				
			imageObject.setWebEnabled(true);
			break;
		}
		
		// Every text, id and name property is stored as a web identifier, not just the chosen one.
		// Only text values are trimmed.
		for (NodeProperty p: selectedNode.getProperties(SEARCH_ATTRIBUTES)) {
			if ("text".equals(p.getType())) {
				imageObject.putWebIdentifier(p.getType(),p.getValue().trim());
			}
			else {
				imageObject.putWebIdentifier(p.getType(),p.getValue());
			}
		}
		
		return objectName;

	}
	
	/**
	 * Stores each of the five iOS properties found and returns the value of the first property
	 * returned as the suggested name, whatever its type. iOS is always enabled on the object.
	 */
	public String extractIPhone(UiNode selectedNode, ImageObject imageObject) {
		String objectName = null;
		boolean text = false;
		boolean className = false;
		boolean accessibilityLabel = false;
		boolean accessibilityIdentifier = false;
		boolean placeholder = false;
		
		for (NodeProperty property: selectedNode.getProperties(NameFilter.of("text", "class", "accessibilityLabel", "accessibilityIdentifier", "placeholder"))) {
			if ("text".equals(property.getType())) {
				imageObject.setIosText(property.getValue());
				text = true;
			} else if ("class".equals(property.getType())) {
				imageObject.setIosClass(property.getValue());
				className = true;
			} else if ("accessibilityLabel".equals(property.getType())) {
				imageObject.setIosAccessibilityLabel(property.getValue());
				accessibilityLabel = true;
			} else if ("accessibilityIdentifier".equals(property.getType())) {
				imageObject.setIosAccessibilityIdentifier(property.getValue());
				accessibilityIdentifier = true;
			} else if ("placeholder".equals(property.getType())) {
				imageObject.setIosPlaceholder(property.getValue());
				placeholder = true;
			}

			
			if (objectName == null) {
				objectName = property.getValue();
			}
			
		}
		
		// The native method is chosen by a fixed priority: placeholder, then text, then
		// accessibilityLabel, then accessibilityIdentifier, then class. A node with both text and
		// accessibilityLabel therefore gets "text".
		if (placeholder) {
			imageObject.setIosNativeMethod("placeholder");
		}
		else if (text) {
			imageObject.setIosNativeMethod("text");
		}
		else if (accessibilityLabel) {
			imageObject.setIosNativeMethod("accessibilityLabel");
		}
		else if (accessibilityIdentifier) {
			imageObject.setIosNativeMethod("accessibilityIdentifier");
		}
		else {
			if (!className) {
				// shouldn't get here
				_log.error("Assuming by default that the property is 'class'");
			}
			// class is the fallback even when no class property was seen. That case is logged as
			// an error.
			imageObject.setIosNativeMethod("class");
		}
		imageObject.setIosEnabled(true);
		
		return objectName;
	}
	
	
	/**
	 * Scans every property of the node. Both text and label fill the BlackBerry text, and the last
	 * one seen wins. The method is "text" if either appeared, otherwise "class".
	 */
	public String extractBlackBerry(UiNode selectedNode, ImageObject imageObject) {
		String objectName = null;
		boolean text=false;
		for (NodeProperty property : selectedNode.getProperties(NameFilter.ANY)) {
			if ("text".equals(property.getType()) || "label".equals(property.getType())) {
				imageObject.setBbText(property.getValue());
				text=true;
			}
			else if ("class".equals(property.getType())) {
				imageObject.setBbClass(property.getValue());
			}
			
			// NameFilter.ANY is used here, so the suggested name is the value of the first
			// property of any kind, not necessarily text.
			if (objectName == null) 
				objectName = property.getValue();
		}
		if (text) 
			imageObject.setBbNativeMethod("text");
		else 
			imageObject.setBbNativeMethod("class");
		
		imageObject.setBbEnabled(true);
		
		return objectName;
	}
	
	/**
	 * Stores the Windows Phone text, content, name and class. The method priority is name, then
	 * text, then content, then class, and class is also used when none of them was found.
	 */
	public String extractWindowsPhone(UiNode selectedNode, ImageObject imageObject) {
		String objectName = null;
		boolean className=false;
		boolean name = false;
		boolean text = false;
		boolean content=false;
		
		for (NodeProperty property : selectedNode.getProperties(NameFilter.ANY)) {
			if ("text".equals(property.getType())) {
				imageObject.setWpText(property.getValue());
				text=true;
			}
			else if ("content".equals(property.getType())) {
				imageObject.setWpContent(property.getValue());
				content=true;
			}
			else if ("name".equals(property.getType())) {
				imageObject.setWpName(property.getValue());
				name=true;
			}
			else if ("class".equals(property.getType())) {
				imageObject.setWpClass(property.getValue());
				className=true;
			}
			

			// As in extractBlackBerry, the suggested name is the first property's value of any
			// kind.
			if (objectName == null) 
				objectName = property.getValue();
		}
		if (name) {
			imageObject.setWpMethod("name");
		}
		else if (text)
			imageObject.setWpMethod("text");
		else if (content)
			imageObject.setWpMethod("content");
		else if (className)
			imageObject.setWpMethod("class");
		else 
			imageObject.setWpMethod("class");
		
		imageObject.setWpEnabled(true);
		return objectName;
	}
	
	/**
	 * Reads id, text and class directly and always enables native lookup. The method is "text" for
	 * non-empty text, otherwise "id" if an id exists, otherwise "class". The returned name follows
	 * the same choice and is null in the class case.
	 */
	public String extractAndroid(UiNode selectedNode, ImageObject imageObject) {
		String objectName = null;
		String id = selectedNode.getPropertyValue("id");
		if (id != null) {
			// The id "NO_ID", in any letter case, is treated as no id, so the method falls through
			// to class.
			if (id.equalsIgnoreCase("NO_ID")) {
				id = null;
			}
		}
		String text = selectedNode.getPropertyValue("text");

		String className = selectedNode.getPropertyValue("class");
		imageObject.setNativeText(text);
		imageObject.setNativeId(id);
		imageObject.setNativeClass(className); 
		imageObject.setNativeEnabled(true);

		if (text != null && !text.isEmpty()) {
			imageObject.setNativeMethod("text");
			if (objectName == null) {
				objectName = text;
			}
		} else if (id != null) {
			imageObject.setNativeMethod("id");
			if (objectName == null) {
				objectName = id;
			}
		} else {
			// default
			imageObject.setNativeMethod("class");				
		}
		
		return objectName;
	}
	
	

}
