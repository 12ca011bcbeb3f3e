/*
 * Keeps the project's zones in one list with name and file indexes, loads them from the project
 * directory, queues pattern saves and deletes, and writes changed zones back. Object edits go to
 * the zone selected in the attached ZoneView, mark that zone changed and notify ProjectModel;
 * saveAll commits the queued pattern changes before writing each changed zone. getInstance gives a
 * shared instance and create gives separate ones, both starting with a NullZoneView.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.DomainXmlWriter;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageZone;
import com.torlelin.image.ObjectContainer;
import com.torlelin.image.TemplateImageApi;
import com.torlelin.image.ZoneProvider;
import com.torlelin.imagestudio.commands.ExecutionListener;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagestudio.commands.UpdaterHolder;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ReporterFacade;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class ZoneManager implements ZoneProvider, ExecutionListener, ModelListener {
	public static ArrayList<ObjectContainer> sharedElements = new ArrayList<ObjectContainer>();

	public ZoneView getView() {
		return view;
	}

	public void setView(ZoneView view) {
		this.view = view;
	}

	public int getSize() {
		return view.getSize();
	}

	private static final long serialVersionUID = -8861951331948316396L;
	private static ZoneManager instance = null;
	/**
	 * Zones in display order; after loading, the remembered zone sits at index 0. zonesByName and
	 * zonesByFile index the same zones and must be updated together with it.
	 */
	private ArrayList<ImageZone> zones = new ArrayList<ImageZone>();
	private HashMap<File, ImageZone> zonesByFile = new HashMap<File, ImageZone>();
	private HashMap<String, ImageZone> zonesByName = new HashMap<String, ImageZone>();

    /**
     * Pattern saves and deletes waiting for commitPendingChanges, which runs them all and empties
     * the set.
     */
    private HashSet<ChangeRecord> pendingChanges = new HashSet<ChangeRecord>();
	/**
	 * When false, setSelectedItem never forwards a zone to ProjectModel; removeSelectedZone still
	 * sets the current zone directly.
	 */
	private boolean selectionEnabled = true;

	private ZoneView view = null;

	/**
	 * Zone picked during loading (the default-named zone or the project's last zone), not the
	 * view's live selection, which getSelectedZone reads.
	 */
	private ImageZone selectedZone = null;

	private ZoneManager(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
	}

	/**
	 * The first call builds the instance with a NullZoneView and loads no zones.
	 */
	public static ZoneManager getInstance() {
		if (instance == null) {
			instance = new ZoneManager(true);
			instance.setView(new NullZoneView());
		}
		return instance;
	}

	/**
	 * Builds an independent manager, not the shared instance, and loads the project's zones at
	 * once without progress reporting.
	 */
	public static ZoneManager create(ProjectSettings project, boolean selectionEnabled) {
		ZoneManager zoneManager = new ZoneManager(selectionEnabled);
		zoneManager.setView(new NullZoneView());
		zoneManager.loadZones(null,project);
		return zoneManager;
	}

	/**
	 * Collects the XML files under directory that ImageZone recognizes as zone files into a new
	 * list.
	 */
	public static List<File> listXmlFiles(File directory) {
		List<File> list = new ArrayList<File>();
		FileUtils.collectFiles(directory, new ValidZoneFileFilter(), list);
		return list;
	}


	/**
	 * Reads the view's current item, not the selectedZone field; the cast assumes the view holds
	 * only ImageZone items, and the result is null with NullZoneView.
	 */
	public ImageZone getSelectedZone() {
		return  (ImageZone) view.getSelectedItem();
	}

	/**
	 * Needs a selected zone; the zone is marked changed and ProjectModel notified so listeners see
	 * the edit.
	 */
	public void removeObject(ObjectContainer objContainer) {
        this.getSelectedZone().getElements().remove(objContainer);
        this.getSelectedZone().setChanged(true);
        ProjectModel.getInstance().zoneChanged(this.getSelectedZone());
	}

	/**
	 * Only an ImageZone is forwarded to ProjectModel.setCurrentZone, and only when selection is
	 * enabled; null and other objects are dropped.
	 */
	public void setSelectedItem(Object anItem) {
		if (anItem != null && anItem instanceof ImageZone)
			if (selectionEnabled)
				ProjectModel.getInstance().setCurrentZone((ImageZone) anItem);
	}

	/**
	 * Renames only the first object in the selected zone whose id matches, queues it for save,
	 * marks the zone changed and refreshes the table; returns false, changing nothing, when no id
	 * matches.
	 */
	public boolean renameObject(int id, String newName) {
		for (ImageElement objContainer : this.getSelectedZone().getAllObjects()) {
			if (objContainer.getId() == id) {
				objContainer.rename(newName, true, true);
				markForSave(objContainer);
				this.getSelectedZone().setChanged(true);
				ProjectModel.getInstance().zoneChanged(this.getSelectedZone());
				UpdaterHolder.getUpdater().fireTableDataChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike renameObject, scans every zone and removes each match rather than stopping at the
	 * first.
	 */
	public void removeObjectById(int id) {

        for (ImageZone zone : zones) {
            // Removal goes through getElements while iteration runs over getAllObjects; this only
            // works if the two are separate lists.
            for (ImageElement objContainer : zone.getAllObjects()) {
                if (objContainer.getId() == id) {
                    zone.getElements().remove(objContainer);
                    zone.setChanged(true);
                    ProjectModel.getInstance().zoneChanged(zone);
                }
            }
        }
	}

	/**
	 * The replaced object is the table's current object; its first pending record, save or delete,
	 * is dropped so commitPendingChanges skips it, and the replacement is queued for save instead.
	 */
	public void replaceObject(ImageElement newObject) {
        ImageElement oldObject = ObjectsTableModel.getInstance().getCurrentObj();
        ChangeRecord record = null;
        for (ChangeRecord c : pendingChanges) {
            if (oldObject.equals(c.element))  {
                record = c;
                break;
            }
        }
        if (record != null)
            pendingChanges.remove(record);
		ObjectsTableModel.getInstance().replaceCurrentObj(newObject);
        markForSave(newObject);
        this.getSelectedZone().setChanged(true);
        ProjectModel.getInstance().zoneChanged(this.getSelectedZone());
        UpdaterHolder.getUpdater().fireTableDataChanged();
	}

    public String getNextObjectName() {
        return generateObjectName(this.getSelectedZone().getName());
    }

    /**
     * Tries the localized base name followed by 0, 1, 2 and so on, returning the first unused one
     * in the named zone; with base Object and objects Object0 and Object1 it returns Object2. The
     * zone name must be one getZoneByName knows.
     */
    public String generateObjectName(String zoneName) {
        ArrayList<ImageElement> objs = this.getZoneByName(zoneName).getAllObjects();
        int i=0;
        while (true) {
            String currentName = MessageBundle.getString("defaultElement.ObjectName") + i;
            boolean match = false;
            for (ImageElement obj : objs) {
                if (currentName.equals(obj.getName())) {
                    // A match bumps the suffix and restarts the scan from the first object, since
                    // the new name may clash with an earlier one.
                    i++;
                    match = true;
                    break;
                }
            }
            if (!match) {
                return currentName;
            }
        }
    }

    public void addObjectByZoneName(String name, ImageObject object) {
        addObjectToZone(getZoneByName(name), object);
    }

    public void addObject(ImageElement newObject) {
        addObjectToZone(this.getSelectedZone(), newObject);
    }

    @Override
    public ImageZone findZoneContaining(ImageElement searched) {
        for (ImageZone imageZone : zones) {
            for (ImageElement imageObject : imageZone.getAllObjects()) {
                if (searched.equals(imageObject)) {
                    return imageZone;
                }
            }
        }
        return null;
    }

    /**
     * Null or blank names get a generated name, which is built from the selected zone's objects
     * rather than zone's. The object is queued for save before it joins the zone's elements.
     */
    public void addObjectToZone(Zone zone, ImageElement newObject) {
        if (newObject.getName() == null) {
            newObject.rename(getNextObjectName(), true, false);
        } else if (newObject.getName().trim().equals("")) {
            newObject.rename(getNextObjectName(), true, false);
        }
        markForSave(newObject);
        checkDefaultName(newObject);
        zone.getElements().add(newObject);

        zone.setChanged(true);
        ProjectModel.getInstance().zoneChanged(zone);
    }

    public void checkDefaultName(ImageElement newObject) {
        try {
            if (newObject.getName() != null && newObject.getName().startsWith(MessageBundle.getString("defaultElementName"))) {
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    public String createThumbnail(BufferedImage savedSub) {
        return null;
    }

    /**
     * A Delete record deletes every pattern of its element, any other kind saves them; HashSet
     * order is unspecified, and the set is emptied afterwards so each record runs once.
     */
    public void commitPendingChanges() {
        for (ChangeRecord change : pendingChanges) {
            if (change.action == ChangeKind.Delete) {
                for (TemplateImageApi subTemplate : change.element.getPatterns()) {
                    subTemplate.delete();
                }
            } else {
                for (TemplateImageApi subTemplate : change.element.getPatterns()) {
                    subTemplate.save();
                }
            }
        }
        pendingChanges.clear();
    }

    /**
     * Indexes the zone by name only, so a zone with the same name replaces the earlier map entry,
     * then adds it to the view and asks for it to be selected.
     */
    public void addZone(ImageZone newZone) {
        zones.add(newZone);
        zonesByName.put(newZone.getName(), newZone);
        view.addElement(newZone);
        setSelectedItem(newZone);
    }

    /**
     * Selection passes to the zone remembered at load time, or to none when that is the zone just
     * removed.
     */
    public void removeSelectedZone() {
        ImageZone deletedZone = (ImageZone) view.getSelectedItem();
        zonesByName.remove(deletedZone.getName());
        // values() is a live view of the map, so this removes the first file entry that maps to
        // the deleted zone.
        zonesByFile.values().remove(deletedZone);
        zones.remove(deletedZone);
        view.removeElement(view.getSelectedItem());
        if (selectedZone == deletedZone) {
            selectedZone = null;
        }
        ProjectModel.getInstance().setCurrentZone(selectedZone);
    }

	@Override
	public String[] getZoneNames() {
        String[] names = new String[zones.size()];
        for (int i = 0; i < zones.size(); i++) {
            names[i] = zones.get(i).getName();
        }
        return names;
    }

	/**
	 * Unlicensed use lists only zone names, and loadMode only the Native label. Otherwise the list
	 * is the repository marker (unless manualMode), the zone names, then Dynamic, Native, Web for
	 * web commands, and Text. For getText everything before Native is cut, so zones A and B with a
	 * web command give Native, Web, Text.
	 */
	public List<String> listZoneChoices(ScriptCommand command) {
		List<String> result = new ArrayList<String>();

        if (!LicenseUtils.getLicenseHolder().isLicensed()) {
            for (ImageZone z : zones) {
                result.add(z.getName());
            }
        } else if (ProductConfig.loadMode) {
			result.add(MessageBundle.getString("zoneName.Native"));
		} else {
			if (!ProductConfig.manualMode) {
				result.add("-- Repository --");
			}
			for (int i = 1; i <= zones.size(); i++) {
				ImageZone zone = zones.get(i - 1);
				result.add(zone.getName());
			}
			result.add(MessageBundle.getString("zoneName.Dynamic"));
			result.add(MessageBundle.getString("zoneName.Native"));
			if (command.isWeb()){
				result.add(MessageBundle.getString("zoneName.Web"));
			}
			result.add(MessageBundle.getString("zoneName.Text"));
			if (command.getMethod().equals("getText")) {
				result = removeUntil(result, MessageBundle.getString("zoneName.Native"));
			}
		}
        return result;
    }

    /**
     * Same choices as listZoneChoices without the Text label, so a getText command that is not web
     * is left with only Native.
     */
    public List<String> listZoneChoicesNoText(ScriptCommand command) {
        List<String> result = new ArrayList<String>();

        if (!LicenseUtils.getLicenseHolder().isLicensed()) {
            for (ImageZone z : zones) {
                result.add(z.getName());
            }
        } else if (ProductConfig.loadMode) {
            result.add(MessageBundle.getString("zoneName.Native"));
        } else {
            if (!ProductConfig.manualMode) {
                result.add("-- Repository --");
            }
            for (int i = 1; i <= zones.size(); i++) {
                ImageZone zone = zones.get(i - 1);
                result.add(zone.getName());
            }
            result.add(MessageBundle.getString("zoneName.Dynamic"));
            result.add(MessageBundle.getString("zoneName.Native"));
            if (command.isWeb()){
                result.add(MessageBundle.getString("zoneName.Web"));
            }
            if (command.getMethod().equals("getText")) {
                result = removeUntil(result, MessageBundle.getString("zoneName.Native"));
            }
        }
        return result;
    }

	@Override
	public ImageZone getZoneByName(String name) {
		return zonesByName.get(name);
	}

	/**
	 * Removes items from the front in place until target is first and returns the same list; if
	 * target is absent the list ends up empty.
	 */
	private static <T> List<T> removeUntil(List<T> list, T target) {
        while(!list.isEmpty()) {
            if (list.get(0).equals(target)){
                return list;
            }
            list.remove(0);
        }
        return list;
    }

	/**
	 * Files whose ImageZone.load returns null are skipped. The view receives zones in load order,
	 * while the zones list gets the remembered zone moved to the front at the end.
	 */
	private void loadZones(ProgressListener progressListener, ProjectSettings project) {
		File baseDir = project.getBaseDirectory();
		File[] files = baseDir.listFiles(new ProjectFileFilter(this));
        // listFiles gives null when the directory is missing or unreadable; an empty array keeps
        // the loop and progress bounds valid.
        if (files == null) {
            Log4jConfig.getLogger(this).warn("It looks like the project directory doesn't exist.");
            files = new File[0];
        }
        if (progressListener != null) {
            progressListener.setMinMaxBounds(0, files.length);
        }
        int i = 0;
        for (File file : files) {
            if (progressListener != null) {
                progressListener.setProgressStat(i);
            }
            if (ImageZone.isDomainFile(file)) {
                ImageZone imageZone = ImageZone.load(file, null, zonesByFile);
                if (imageZone == null) {
                    continue;
                }
                zones.add(imageZone);
                view.addElement(imageZone);
                // The default-named zone is chosen only if nothing is chosen yet, and a zone
                // matching ProjectModel's saved last zone overrides it. With Default and Login
                // loaded and last zone Login, Login wins in either order.
                if (MessageBundle.getString("zoneName.Default").equals(imageZone.getName()) && selectedZone == null) {
                    selectedZone = imageZone;
                }
                if (imageZone != null && ( ProjectModel.getInstance().getProject().getLastZone() != null) && ProjectModel.getInstance().getProject().getLastZone().equals(imageZone.getName())) {
                    selectedZone = imageZone;
                }
                zonesByName.put(imageZone.getName(), imageZone);
                zonesByFile.put(file, imageZone);
            }
            i++;
        }
        // The chosen zone goes to ProjectModel first, then moves to the front so getZoneNames and
        // the choice lists start with it.
        setSelectedItem(selectedZone);
        if (selectedZone != null) {
            zones.remove(selectedZone);
            zones.add(0, selectedZone);
        }
	}

	public void markForSave(ImageElement newObject) {
        pendingChanges.add(new ChangeRecord(newObject, ChangeKind.Save));
	}
	public void markForDelete(ImageElement oldObject) {
        pendingChanges.add(new ChangeRecord(oldObject, ChangeKind.Delete));
	}
	@Override
	public void projectChange(ProjectSettings project, ProgressListener progressListener) {
		reloadProject(progressListener);
		if (zones.size() > 0){
			view.myFireContentsChanged(this, 0, zones.size() - 1);
		}
	}

	/**
	 * Shallow copy: the list may be changed freely, but the zones in it are the live objects.
	 */
	public ArrayList<Zone> getZonesCopy() {
		return (ArrayList<Zone>) zones.clone();
	}
	/**
	 * Clears the extra value of every pattern on each ImageObject element in all zones; other
	 * container types are left alone.
	 */
	public void clearImageLinks() {
        for (ImageZone zone : zones) {
            for (ObjectContainer object : zone.getElements()) {
                if (object instanceof ImageObject) {
                    for (TemplateImageApi t : ((ImageObject) object).getPatterns()) {
                        t.setExtra(null);
                    }
                }
            }
        }
    }

	/**
	 * Everything loadZones fills is emptied first, so it can pick a fresh selection; pending
	 * changes are kept.
	 */
	public void reloadProject(ProgressListener progressListener) {
		view.removeAllElements();
		zones.clear();
		selectedZone = null;
		zonesByFile.clear();
        zonesByName.clear();
        loadZones(progressListener, ProjectModel.getInstance().getProject());
    }

	public ImageZone getZoneByFile(File selectedFile) {
		return zonesByFile.get(selectedFile);
	}

    @Override
    public void sceneChanged(SceneInfo sceneInfo) {
    }

    /**
     * Merges the field names of all zones, dropping duplicates and keeping the order in which each
     * name was first seen, zone by zone.
     */
    public String[] getAllFieldNames() {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        for (Zone zone : getZonesCopy()) {
            for (String fieldName : zone.getFieldNames()) {
                result.add(fieldName);
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public void currentZoneChanged(Zone currentZone) {
        view.uiSelectionUpdate(currentZone);
    }

    @Override
    public void objectSelectionChanged(ImageElement[] selectedObjects) {
    }

    @Override
    public void zoneChanged(Zone currentZone) {

    }

    public int countChangedZones() {
        int dirtyZoneCount = 0;
        for (ImageZone zone : zones) {
            if (zone.isChanged()){
                dirtyZoneCount++;
            }
        }
        return dirtyZoneCount;
    }

    /**
     * Joins the names of changed zones in list order with a comma and space, e.g. A, C; empty when
     * none changed.
     */
    public String getChangedZoneNames() {
        StringBuffer zoneNames = new StringBuffer();
        boolean firstTime = true;
        for (ImageZone zone : zones) {
            if (zone.isChanged()){
                if (!firstTime) {
                    zoneNames.append(", ");
                }
                zoneNames.append(zone.getName());
                firstTime = false;
            }
        }
        return zoneNames.toString();
    }

    @Override
    public List getZones() {
        return getZonesCopy();
    }

    /**
     * Pattern files are committed before any zone XML is written; each zone whose changed flag is
     * set is then passed to DomainXmlWriter.
     */
    public void saveAll() {
        commitPendingChanges();
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).isChanged()){
                ImageZone zone = zones.get(i);
                DomainXmlWriter.write(zone);
            }
        }
    }

    @Override
	public Zone getCurrentZone() {
		return getSelectedZone();
	}

    public boolean isZoneNameAvailable(String name) {
        for (ImageZone zone : zones) {
            if (name.equals(zone.getName())){
                return false;
            }
        }
        return true;
    }

    /**
     * With changed zones, autoYes saves without asking; otherwise yes saves, no goes on unsaved,
     * and any other answer returns false and leaves the project open. Saving goes through the
     * shared instance from getInstance.
     */
    @Override
    public boolean closeProject(boolean autoYes) {
        if (countChangedZones() > 0) {
            if (autoYes) {
                ZoneManager.getInstance().saveAll();
            } else {
                int option = ReporterFacade.getInstance().countEntries(
                        MessageBundle.getString("zoneManager.Dialog.message"),
                        MessageBundle.getString("zoneManager.Dialog.title"));
                if (option == JOptionPane.YES_OPTION) {
                    ZoneManager.getInstance().saveAll();
                } else if (option != JOptionPane.NO_OPTION) {
                    return false;
                }
            }
        }

        // The selected zone is stored as the project's last zone, unless onlyMode is set, so the
        // next load selects it again.
        if(!ProductConfig.onlyMode && getSelectedZone() != null){
            ProjectModel.getInstance().getProject().setLastZone(getSelectedZone().getName());
        }

        ProjectModel.getInstance().getProject().saveProperties();

        // Fresh empty collections replace the zones, both indexes and pending changes; the view's
        // items are not cleared here.
        zones = new ArrayList<ImageZone>();
        zonesByFile = new HashMap<File, ImageZone>();
        zonesByName = new HashMap<String, ImageZone>();
        pendingChanges = new HashSet<ChangeRecord>();
        selectedZone = null;
        return true;
    }

	@Override
	public boolean executionAboutToStart() {
		if (countChangedZones() > 0) {
			saveAll();
			ProjectModel.getInstance().zoneSaveAll();
		}
		return true;
	}

    @Override
    public void aboutToExecuteStep(int running) {
    }

    @Override
    public void executionEnded() {
    }

	@Override
	public void stepExecuted(int originalStepIndex, Map<String, Object> results) {
	}

	@Override
    public void pause() {
    }

	@Override
	public void zoneSaveAll() {
	}

	@Override
	public void continuePause() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void testChanged(String name) {

	}

}
