/*
 * Backs a Swing table that lists the image elements of one zone, optionally narrowed and reordered
 * by a text filter, and keeps the table's selection in step with ProjectModel. ModelListener
 * callbacks supply the current zone and reset the active row. The table's ListSelectionModel
 * reports clicks through valueChanged, which forwards them to ProjectModel.selectObjects. Rows are
 * rebuilt from the zone on each call rather than cached, and currentObjIndex is a row index into
 * that filtered view. Methods that move rows or set the selection themselves raise
 * disableSelectNotification around the update, so the resulting selection events are not forwarded
 * again.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ObjectContainer;
import com.torlelin.image.TemplateImageApi;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ProgressListener;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model listing the objects of the current zone.
 */
public class ObjectsTableModel extends AbstractTableModel
	implements CurrentObjectAccess, ModelListener,ListSelectionListener
{
	/**
	 * Shared immutable empty result of getCurrentlySelectedObjectContainers; callers must not add
	 * to it.
	 */
	@SuppressWarnings("unchecked")
	public final static Set<ObjectContainer> NO_OBJECT_CONTAINERS = Collections.EMPTY_SET;

	private static final long serialVersionUID = 7472787778711904723L;

	/**
	 * Created on the first getInstance call; the private constructor keeps every caller on this
	 * one instance.
	 */
	private static ObjectsTableModel instance = null;
	/**
	 * Header labels from the message bundle. Their count sets getColumnCount, while getValueAt and
	 * getColumnClass only give values for columns 0 to 2.
	 */
	private static String[] columns = MessageBundle.getStringArray("objectsTable.ColumnNames[]");;
	/**
	 * Row of the active object in the filtered view, or -1 when nothing is active.
	 */
	private int currentObjIndex =-1;
	
	/**
	 * Stays null until setSelectionModel is called; next, prev, up, down, clearSelection and
	 * replaceCurrentObj rely on it being set.
	 */
	private ListSelectionModel selectionModel = null;
	/**
	 * Null or empty means no filtering.
	 */
	private String filterString = null;
	
	/**
	 * While true, valueChanged ignores events, so selection changes made by this model itself are
	 * not echoed to ProjectModel.
	 */
	private boolean disableSelectNotification = false;
	
	private ObjectsTableModel() {
	}

	public static ObjectsTableModel getInstance() {
		if (instance == null) {
			instance = new ObjectsTableModel();
		}
		return instance;
	}
	
	public int getColumnCount() {
		return columns.length;
	}

	public int getRowCount() {
		// Without a zone the table is empty.
		if(currentZone==null)
			return 0;
		
		ArrayList<ImageElement> objects = getFilterObjects();
		// Filtering an already filtered list returns the same elements in the same order, so the
		// second pass leaves the count unchanged.
		return filterObjects(objects).size();
	}
	
	/**
	 * Builds the view in three case-insensitive tiers: names starting with the filter, then names
	 * containing it, then elements whose template originator name contains it. Elements matching
	 * none are dropped. Each tier removes its matches from the passed list, so an element appears
	 * at most once. The loops run over copies so that removal is allowed. For filter "btn",
	 * "BtnOk" falls in the first tier and "okBtn" in the second.
	 */
	private ArrayList<ImageElement> filterObjects(ArrayList<ImageElement> objects) {
		if(filterString==null || filterString.isEmpty())
			return objects;
		
		ArrayList<ImageElement> filtered = new ArrayList<ImageElement>();
		for (ImageElement imageElement : new ArrayList<ImageElement>(objects)) {
			if(imageElement.getName().toLowerCase().startsWith(filterString.toLowerCase())) {
				filtered.add(imageElement);
				objects.remove(imageElement);
			}
		}
		for (ImageElement imageElement : new ArrayList<ImageElement>(objects)) {
			if(imageElement.getName().toLowerCase().contains(filterString.toLowerCase())) {
				filtered.add(imageElement);
				objects.remove(imageElement);
			}
		}
		for (ImageElement imageElement : new ArrayList<ImageElement>(objects)) {
			for (TemplateImageApi template : imageElement.getPatterns()) {
				if(template.getOriginator().name().toLowerCase().contains(filterString.toLowerCase())) {
					filtered.add(imageElement);
					objects.remove(imageElement);
					break;
				}
			}
		}
		
		return filtered;
	}
	
	/**
	 * Callers must make sure currentZone is set.
	 */
	private ArrayList<ImageElement> getFilterObjects() {
		return filterObjects(currentZone.getAllObjects());
	}

	public String getColumnName(int indx) {
		return columns[indx];
	}

	/**
	 * Linear search of the filtered rows by equals; returns -1 for null or for an object the
	 * filter hides.
	 */
	public int getObjectIndex(ImageElement obj) {
		if (obj == null) {
			return -1;
		}
		ArrayList<ImageElement> objects = getFilterObjects();
		for(int i=0;i<objects.size();i++){
			if(objects.get(i).equals(obj)){
				return i;
			}
		}
		return -1;
	}

	public Object getValueAt(int row, int column) {
		if(currentZone==null)
			return null;
		
		ArrayList<ImageElement> objects = getFilterObjects();
		
		objects = filterObjects(objects);
		
		ImageElement elem = objects.get(row);

		// Column 0 shows the name, column 1 the element itself, and column 2 a preview.
		if (column == 0)
			return elem.getName();
		if (column == 1) {
			return elem;
		}

		if (column == 2) {
			// Elements with images show a rendering. Others get one line per enabled setting, as
			// label, then method=value, so an element with nothing enabled shows an empty string.
			if (elem.getImageCount() > 0)
				return elem.render((Color) null);
			else {
				StringBuffer sb = new StringBuffer();
				if (elem.isTextEnabled()) {
					// Text is listed only when it is enabled and non-empty, whereas each platform
					// line appears whenever its flag is set.
					if (elem.getText() != null && !elem.getText().isEmpty()) {
						sb.append(MessageBundle.getString("objectsTable.textColumn")
								+ elem.getText() + "\n");
					}
				}
				if (elem.isNativeEnabled()) {
					sb.append(MessageBundle.getString("objectsTable.nativeColumn")
							+ elem.getNativeMethod() + "=" + elem.getAndroidValue()
							+ "\n");
				}
				if (elem.isIosEnabled()) {
					sb.append(MessageBundle.getString("objectsTable.nativeIosColumn")
							+ elem.getIosNativeMethod() + "=" + elem.getIosValue()
							+ "\n");
				}
				if (elem.isBbEnabled()) {
					sb.append(MessageBundle.getString("objectsTable.nativeBbColumn")
							+ elem.getBbNativeMethod() + "=" + elem.getBbValue()
							+ "\n");
				}
				if (elem.isWpEnabled()) {
					sb.append(MessageBundle.getString("objectsTable.nativeWpColumn")
							+ elem.getWpMethod() + "=" + elem.getWpValue()
							+ "\n");
				}
				if (elem.isWebEnabled()) {
					sb.append(MessageBundle.getString("objectsTable.webColumn")
							+ elem.getWebMethod() + "=" + elem.getWebValue()
							+ "\n");
				}
				return sb.toString();

			}
		}

		return null;
	}

	public void setValueAt(Object aValue, int row, int column) {
		// Only non-empty names for column 0 are applied, and a row past the end is ignored.
		if(column==0 && aValue!=null && !aValue.toString().isEmpty()){
			ArrayList<ImageElement> objects = filterObjects(getFilterObjects());
			if(objects.size()<=row)
				return;
			ImageElement img = objects.get(row);
			// On a successful rename the zone is flagged as changed, ProjectModel is told, and the
			// element is queued for saving.
			if(img.rename(aValue.toString(), true,false)){
				currentZone.setChanged(true);
				ProjectModel.getInstance().zoneChanged(currentZone);
				ZoneManager.getInstance().checkDefaultName(img);
				ZoneManager.getInstance().markForSave(img);
			}
		}
		// The row is repainted even when nothing was renamed.
		fireTableRowsUpdated(row, row);
		
	}

	public Class<?> getColumnClass(int column) {
		if (column == 0)
			return String.class;
		if (column == 1)
			return ImageObject.class;
		if (column == 2)
			return Object.class;
		return null;
	}

	/**
	 * Zone whose elements are listed; null until currentZoneChanged supplies one.
	 */
	private Zone currentZone;

	/**
	 * Switching zones drops the active row. Notifications stay suppressed while the table reloads,
	 * so the reset selection is not sent to ProjectModel.
	 */
	private void setObjects(Zone zone) {
		this.currentZone=zone;
		currentObjIndex = -1;
		disableSelectNotification=true;
		fireTableDataChanged(); 
		disableSelectNotification = false;
	}

	/**
	 * True when the element equals one of the zone's top-level containers.
	 */
	public boolean isObjEditable(ImageElement imageElement) {
		for (ObjectContainer checkObj : this.currentZone.getElements()) {
			if (imageElement.equals(checkObj)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Because every cell reports as read-only, a JTable never opens an editor, so setValueAt runs
	 * only when called directly.
	 */
	public boolean isCellEditable(int row, int indx) {
		return false;
	}


	/**
	 * Maps the active row to its container; here zone.indexOf is used as a position in
	 * getElements.
	 */
	public ObjectContainer getCurrentObjectContainer() {
		if (currentObjIndex == -1 || currentZone == null) {
			return null;
		}
		ImageElement img = filterObjects(getFilterObjects()).get(currentObjIndex);
		
		int index = currentZone.indexOf(img);
		return currentZone.getElements().get(index);
	}

	/**
	 * Collect all ObjectContainer instances that correspond the currently selected ImageObject instances
	 * in the JTable.
	 * @return set of ObjectContainer instances or an empty set if there are no objects selected
	 */
	public Set<ObjectContainer> getCurrentlySelectedObjectContainers() {
		if ((currentObjIndex == -1) || (currentZone == null)) {
			return NO_OBJECT_CONTAINERS;
		}
		
		// Only rows between the lowest and highest selected index are scanned, with unselected
		// gaps skipped. Rows that map to the same container collapse into one set entry.
		int minSelectionIndex = selectionModel.getMinSelectionIndex();
		int maxSelectionIndex = selectionModel.getMaxSelectionIndex();
		if (minSelectionIndex == -1) {
			return NO_OBJECT_CONTAINERS;
		}

		final Set<ObjectContainer> objectContainers = new HashSet<>();
		final ArrayList<ImageElement> filterObjects = getFilterObjects();
		for (int i = minSelectionIndex; i <= maxSelectionIndex; i++) {
			if (! selectionModel.isSelectedIndex(i)) {
				continue;
			}
			final ImageElement selectedObj = filterObjects.get(i);
			
			if (selectedObj == null){
				continue;
			}
			
			final int objectIndex = currentZone.indexOf(selectedObj);
			// Rows whose object is not found in the zone are skipped.
			if (objectIndex <= -1) {
				continue;
			}
			
			// The object index found can be used to locate the corresponding object container:
			final ObjectContainer objectContainer = currentZone.getElements().get(objectIndex);
			objectContainers.add(objectContainer);
		}
		
		return objectContainers;
	}
	
	
	/**
	 * Reads from the filtered rows, so the result matches what the table shows.
	 */
	public ImageElement getCurrentObj() {
		if(currentObjIndex==-1)
			return null;
		return getFilterObjects().get(currentObjIndex);
	}

	
	/**
	 * Puts obj at the active object's position in the zone's element list and reselects the same
	 * row. The active object must be a top-level element, or indexOf gives -1 and the insert
	 * throws.
	 */
	public void replaceCurrentObj(ImageElement obj) {
		int index = this.currentZone.getElements().indexOf(getCurrentObj());
		this.currentZone.getElements().remove(getCurrentObj());
		this.currentZone.getElements().add(index,obj);
		fireTableDataChanged();
		if(selectionModel!=null)
			selectionModel.setSelectionInterval(currentObjIndex, currentObjIndex);
	}
	
	/**
	 * Out-of-range indices are ignored. Only the active row and ProjectModel change here; the
	 * table's selection is left as it is.
	 */
	public void setSelection(int index) {
		if(index<0)
			return;
		if(index>=getFilterObjects().size())
			return;
		this.currentObjIndex=index;
		ProjectModel.getInstance().selectObjects(getFilterObjects().get(currentObjIndex));
	}
	
	/**
	 * Follows the lead row. A lead past the last row, as after rows disappear, clears the
	 * selection. ProjectModel is told only when the lead differs from the active row.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if(disableSelectNotification)
			return;
		ListSelectionModel src = (ListSelectionModel) e.getSource();
		int lead = src.getLeadSelectionIndex();

		if (lead == -1) {
			return;
		}
		if(lead>=getFilterObjects().size()){
			src.clearSelection();
			return;
		}
		if (lead != currentObjIndex) {
			currentObjIndex = lead;
			ProjectModel.getInstance().selectObjects(
					calculateSelectedObjects(getFilterObjects(), e));
		}

	}

	/**
	 * Collects every selected row between the lowest and highest selected index. The active row
	 * goes first, so ProjectModel sees the active object at index 0.
	 */
	private ImageObject[] calculateSelectedObjects(ArrayList<ImageElement> list,
			ListSelectionEvent e) {
		ListSelectionModel src = (ListSelectionModel) e.getSource();

		LinkedList<ImageObject> selected = new LinkedList<ImageObject>();
		// All currently selected rows are collected.
		for (int i = src.getMinSelectionIndex(); i <= src.getMaxSelectionIndex(); i++) {
			if (!src.isSelectedIndex(i)) {
				continue;
			}
			ImageObject selectedObj = (ImageObject) list
					.get(i);
			if (selectedObj == null) {
				continue;
			}
			if (currentObjIndex == i) { // it is the active selection so it
										// should be the first in the array
				selected.addFirst(selectedObj);
			} else {
				selected.addLast(selectedObj);
			}
		}
		return selected.toArray(new ImageObject[selected.size()]);
	}
	
	private boolean isFilter() {
		return (filterString!=null && !filterString.isEmpty());
	}

	/**
	 * Reordering is offered only without a filter, because filtered rows no longer follow zone
	 * order. Without a filter the unfiltered list matches the rows, so getAllObjects can be
	 * indexed by the row directly.
	 */
	public boolean hasUp() {
		if(currentObjIndex<0 || isFilter())
			return false;
		
		ImageElement img = currentZone
				.getAllObjects().get(currentObjIndex);
		int indx = currentZone.indexOf(img);
		
		// A container at element position 0 cannot move up.
		return indx>0;
	}

	public boolean hasDown() {
		if(currentObjIndex<0 || isFilter())
			return false;
		
		ImageElement img = currentZone
				.getAllObjects().get(currentObjIndex);
		int indx = currentZone.indexOf(img);
		
		// The last element position cannot move down.
		return indx<currentZone.getElements().size()-1;
	}


	/**
	 * Moves the active object's whole container one element position earlier and requires hasUp.
	 * Afterwards currentObjIndex and the selection cover the container's rows at their new place,
	 * with notifications suppressed; ProjectModel is then told about obj directly.
	 */
	public void up() {
		final ImageElement obj = currentZone
				.getAllObjects().get(currentObjIndex);
		int prevIndex = currentZone.indexOf(obj);
		ObjectContainer cont = currentZone.getElements().remove(prevIndex);
		List<ImageElement> nestedObjects = cont.getObjects();
		ImageElement last = nestedObjects.get(nestedObjects.size()-1);
		
		int lastIndex= currentZone.lastIndexOf(last);
		
		currentZone.getElements().add(prevIndex-1, cont);
		currentObjIndex = currentZone.lastIndexOf(obj);
		
		currentZone.setChanged(true);
		ProjectModel.getInstance().zoneChanged(currentZone);
		disableSelectNotification = true;
		fireTableRowsUpdated(currentObjIndex,lastIndex);
		
		// start and end are the rows of the container's first and last objects, so a container
		// with several objects stays selected as a block.
		int start = currentZone.lastIndexOf(cont.getObjects().get(0));
		int end = currentZone.lastIndexOf(nestedObjects.get(nestedObjects.size()-1));
		selectionModel.setSelectionInterval(start, end);
		disableSelectNotification = false;
		ProjectModel.getInstance().selectObjects(obj);
	}


	/**
	 * Mirror of up: it reinserts the container one position later and reselects its rows; requires
	 * hasDown.
	 */
	public void down() {
		final ImageElement obj = currentZone
				.getAllObjects().get(currentObjIndex);
		int prevIndex = currentZone.indexOf(obj);
		ObjectContainer cont = currentZone.getElements().remove(prevIndex);
		List<ImageElement> nestedObjects = cont.getObjects();
		ImageElement first = cont.getObjects().get(0);
		currentZone.getElements().add(prevIndex+1, cont);
		
		int firstIndex = currentZone.lastIndexOf(first);
		currentObjIndex = currentZone.lastIndexOf(obj);
		currentZone.setChanged(true);
		disableSelectNotification = true;
		ProjectModel.getInstance().zoneChanged(currentZone);
		fireTableRowsUpdated(firstIndex,currentObjIndex);

		int start = currentZone.lastIndexOf(cont.getObjects().get(0));
		int end = currentZone.lastIndexOf(nestedObjects.get(nestedObjects.size()-1));
		selectionModel.setSelectionInterval(start, end);
		disableSelectNotification = false;
		ProjectModel.getInstance().selectObjects(obj);
	}

	/**
	 * Stepping needs at least two rows.
	 */
	public boolean canSelect() {
		return getFilterObjects().size()>1;
	}
	
	/**
	 * Wraps around: with 3 rows, next from row 2 goes to row 0, and prev from row 0 goes to row 2.
	 * Notifications are suppressed, so ProjectModel is not told of the new row here.
	 */
	public void next() {
		if(currentObjIndex < getFilterObjects().size() - 1){
			currentObjIndex++;
		}
		else
			currentObjIndex = 0;
		disableSelectNotification = true;
		selectionModel.setSelectionInterval(currentObjIndex, currentObjIndex);
		disableSelectNotification = false;
	}

	public void prev() {
		if(currentObjIndex > 0){
			currentObjIndex--;
		}
		else
			currentObjIndex = getFilterObjects().size() - 1;
		disableSelectNotification = true;
		selectionModel.setSelectionInterval(currentObjIndex, currentObjIndex);
		disableSelectNotification = false;
	}

	/**
	 * Changing the filter reloads every row; currentObjIndex follows the current object into the
	 * new rows, or becomes -1 if it is no longer shown.
	 */
	public void updateFilter(String filterImages) {
		ImageElement current = getCurrentObj();
		this.filterString = filterImages;
		currentObjIndex = getObjectIndex(current);
		fireTableDataChanged(); 
	}

	@Override
	public void projectChange(ProjectSettings project,ProgressListener listener) {
	
		// A new project invalidates the active row.
		currentObjIndex = -1;
	}

	/**
	 * Scene changes need no work here; zoneChanged, testChanged and zoneSaveAll are likewise
	 * empty.
	 */
	@Override
	public void sceneChanged(SceneInfo selector) {

	}

	@Override
	public void currentZoneChanged(Zone zone) {
		setObjects(zone);
	}

	@Override
	public void objectSelectionChanged(ImageElement[] objects) {
		// A null or empty selection clears the active row; non-empty selections are ignored here.
		if(objects==null || objects.length==0){
			
			currentObjIndex = -1;
			
		}
		
	}

	@Override
	public void zoneChanged(Zone zone) {

	}

	public void setSelectionModel(ListSelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}
	
	@Override
	public boolean closeProject(boolean calledByUser) {
		// Returns true whatever calledByUser is.
		return true;
	}

	public void clearSelection() {
		// Requires setSelectionModel to have been called.
		selectionModel.clearSelection();
	}

	@Override
	public void testChanged(String test) {
		
	}

	@Override
	public void zoneSaveAll() {
		
	}


}
