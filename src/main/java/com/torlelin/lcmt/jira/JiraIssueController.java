/*
 * Builds a Jira create-issue form from the server's metadata for a chosen project and issue type,
 * and keeps the user's edits in an IssueCreator session that is later submitted. setProject and
 * setIssueType rebuild the full field map, which FieldsUpdater hands to the view on the Swing
 * event queue. valueChanged turns form edits into session values, storing selections by display
 * name and priorities by id, and loadFields turns them back when the form is rebuilt. On Submit,
 * manual mode can first attach a PDF report and a device log, whose files IssueCallback deletes if
 * submission fails.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.AddressableEntity;
import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptionsBuilder;
import com.atlassian.jira.rest.client.IdentifiableEntity;
import com.atlassian.jira.rest.client.JiraRestClient;
import com.atlassian.jira.rest.client.NamedEntity;
import com.atlassian.jira.rest.client.domain.BasicPriority;
import com.atlassian.jira.rest.client.domain.CimFieldInfo;
import com.atlassian.jira.rest.client.domain.CimIssueType;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.CustomFieldOption;
import com.atlassian.jira.rest.client.domain.IssueFieldId;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldSize;
import com.torlelin.lcmt.model.FieldType;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.forms.model.FormListener;
import com.torlelin.lcmt.model.FieldOperationResult;
import com.torlelin.lcmt.model.Suggestion;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;
import com.torlelin.lcmt.ui.field.FileDropPanel;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.TempFileManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import imagestudio.ImageStudioApp;

import java.awt.Image;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;

public class JiraIssueController implements FormListener {

	private static final String SUBMIT = "Submit";
	private static final String CANCEL = "Cancel";
	private static final String CLEAR = "Clear";

	/**
	 * Field ids of the two selectors that are not Jira fields; valueChanged recognises them by
	 * reference and handles them itself instead of storing them in the session.
	 */
	private static final Object PROJECT_FIELD = "projects";
	private static final Object ISSUE_TYPE_FIELD = "issueTypes";

	/**
	 * Session keys for the two manual-mode checkboxes; they live in the same IssueCreator session
	 * as real fields and are read back on Submit.
	 */
	private static final String ATTACH_DEV_LOG = "attachDevLog";
	private static final String ATTACH_REPORT = "attachReport";

	final JiraConnector host;
	final LoginRequest view;
	private final JerseyJiraRestClient jiraSession;

	/**
	 * Built once in the constructor and reused in every rebuilt field map, so the project selector
	 * survives issue-type changes.
	 */
	private final FormField projectOption;

	private CimProject project;
	CimIssueType issueType;
	/**
	 * Holds the values being edited; Clear replaces it with a fresh helper from the host, and
	 * IssueCallback reads it to drop generated attachments.
	 */
	IssueCreator issueSession;

	/**
	 * Upload limit in bytes; it stays Long.MAX_VALUE when the server query fails, so the size
	 * comparisons in valueChanged and Submit then never reject a file.
	 */
	private long fileSizeLimit = Long.MAX_VALUE;
	private static final Logger log = Logger.getLogger(JiraIssueController.class);
	/**
	 * Set only in manual mode, which is also the only mode that builds the attachment checkboxes
	 * leading to its use.
	 */
	private Device device;

	public JiraIssueController(JiraConnector host, LoginRequest connectionView) {
		device = ProductConfig.isManualMode() ? ImageStudioApp.instance.getMainWindow().getActiveTab().getDevice() : null;
		this.host = host;
		this.jiraSession = host.getJiraClient();
		this.view = connectionView;
		connectionView.view(new ViewEventHandler(this));
		this.issueSession = host.getIssueHelper();

		// projectOption must exist before setProject, because setIssueType puts it at the head of
		// every field map; an empty project list aborts construction with IllegalStateException.
		projectOption = buildProjectOption(jiraSession);
		if (projectOption.options.isEmpty()) {
			throw new IllegalStateException("No projects found on this JIRA server.");
		}
		// The first project becomes the initial selection, which in turn loads its first
		// non-subtask issue type.
		setProject((CimProject) projectOption.options.firstElement().value);
		// A failed limit query is logged but does not stop construction.
		try {
			fileSizeLimit = getFileSizeLimit();
		} catch (Exception e) {
			log.error("Could not get file size limit from server. Files exceeding size limit will not be attached.");
		}
	}

	/**
	 * Appends one form field per usable field of the issue type, each paired with the value
	 * already stored in the session, so a rebuilt form shows earlier edits; in manual mode two
	 * attachment checkboxes follow.
	 */
	private void loadFields(LinkedHashMap<FormField, FieldValue> formFields, CimIssueType issueType) {
		for (Map.Entry<String, CimFieldInfo> entry : issueType.getFields().entrySet()) {
			final CimFieldInfo fieldInfo = entry.getValue();
			// A custom type counts as supported only if convertCustomValue accepts an empty string
			// for it; an IllegalArgumentException drops the field.
			if (fieldInfo.getSchema().isCustom()) { // filter-out unsupported field types
				try { // known custom types
					IssueCreator.convertCustomValue("", fieldInfo.getSchema().getCustom());
				} catch (IllegalArgumentException e) {
					log.warn("Skipping field " + fieldInfo.getName(), e);
					continue;
				}
			}

			if ("issuetype".equals(fieldInfo.getSchema().getType()) || "project".equals(fieldInfo.getSchema().getType())) {
				continue; // these have their own fields
			} else if ("reporter".equals(fieldInfo.getSchema().getSystem())) {
				continue;
			} else if ("issuelinks".equals(fieldInfo.getSchema().getSystem())) {
				log.warn("Skipping field " + fieldInfo.getName() + " Because REST API does not allow to link issues.");
				continue;
			}

			// Defaults to a medium text field with a small label unless the checks below pick
			// another type.
			FieldType type = FieldType.STRING;
			FieldSize size = FieldSize.MEDIUM;
			FieldSize labelSize = FieldSize.SMALL;
			final Vector<Suggestion> opts = new Vector<>();
			// Each allowed value becomes a Suggestion. The label comes from a name, an option
			// value or toString. The key comes from the self URI, then an id, then the value
			// itself. AddressableEntity is tested before IdentifiableEntity, so an entity that is
			// both is keyed by its URI.
			if (null != fieldInfo.getAllowedValues()) {
				for (Object value : fieldInfo.getAllowedValues()) {
					String val = null;
					Object key = null;
					if (value instanceof NamedEntity) {
						val = ((NamedEntity) value).getName();
					} else if (value instanceof CustomFieldOption) {
						val = ((CustomFieldOption) value).getValue();
					} else {
						val = value.toString();
					}
					if (value instanceof AddressableEntity) {
						key = ((AddressableEntity) value).getSelf().toString();
					} else if (value instanceof IdentifiableEntity) {
						key = ((IdentifiableEntity) value).getId();
					} else if (value instanceof CustomFieldOption) {
						key = ((CustomFieldOption) value).getId();
					} else {
						key = value;
					}
					opts.add(new Suggestion(key, value, val, null));
				}
			}
			// Any allowed values make a selection field, multi when the schema type is array. An
			// array without allowed values becomes a tag field unless its id is customfield_10007,
			// which stays text. The checks below then override: items of attachment force
			// ATTACHMENTS, and summary and description force sized text. Example: schema type
			// array, items attachment and no allowed values goes TAGS, then ATTACHMENTS.
			if (!opts.isEmpty()) {
				type = null != fieldInfo.getSchema() && "array".equals(fieldInfo.getSchema().getType())
						? FieldType.MULTI_SELECTION
						: FieldType.SINGLE_SELECTION;
			} else if (null != fieldInfo.getSchema() && "array".equals(fieldInfo.getSchema().getType())
					&& !"customfield_10007".equals(fieldInfo.getId())) {
				type = FieldType.TAGS;
			}

			if (null != fieldInfo.getSchema() && "attachment".equals(fieldInfo.getSchema().getItems())) {
				type = FieldType.ATTACHMENTS;
			}

			if (null != fieldInfo.getSchema() && "summary".equals(fieldInfo.getSchema().getSystem())) {
				type = FieldType.STRING;
				size = FieldSize.LARGE;
				labelSize = FieldSize.SMALL;
			}

			if (null != fieldInfo.getSchema() && "description".equals(fieldInfo.getSchema().getSystem())) {
				type = FieldType.STRING;
				size = FieldSize.EXTRA_LARGE;
				labelSize = FieldSize.LARGE;
			}

			if (null == fieldInfo.getName()) {
				continue; // skip fields that have no name
			}

			FormField ff;
			FieldValue value = null;
			// Each case reads the stored session value with a cast matching the field type; a
			// failed cast is logged and leaves value null.
			switch (type) {
			case ATTACHMENTS:
				ff = FormField.newAttachmentsField(this, fieldInfo.getName(), fieldInfo.getId(), fieldInfo.isRequired(), null,
						null, true);
				try {
					value = FieldValue.ofFileCollection((Collection<File>) issueSession.getFieldValue(fieldInfo.getId()));
				} catch (Exception e) {
					log.warn("Failed to set field value", e);
				}
				break;
			case CHECKBOX:
				ff = FormField.newCheckbox(this, fieldInfo.getId(), null, fieldInfo.getName(), fieldInfo.isRequired(), true);
				try {
					value = FieldValue.ofBoolean((boolean) issueSession.getFieldValue(fieldInfo.getId()));
				} catch (Exception e) {
					log.warn("Failed to set field value", e);
				}
				break;
			// Single selections get no value here and rely on the fallback below; multi selections
			// read a stored collection.
			case MULTI_SELECTION:
			case SINGLE_SELECTION:
				ff = FormField.newSelectionField(this, fieldInfo.getName(), fieldInfo.getId(), fieldInfo.isRequired(), null,
						type == FieldType.MULTI_SELECTION, opts, null, true);
				if (type == FieldType.MULTI_SELECTION) {
					try {
						value = FieldValue.ofCollection((Collection<?>) issueSession.getFieldValue(fieldInfo.getId()));
					} catch (Exception e) { // field does not have multi-selection
						log.warn("Failed to set field value", e);
					}
				}
				break;
			case TAGS:
				ff = FormField.newTagsField(this, fieldInfo.getName(), fieldInfo.getId(), fieldInfo.isRequired(), null, null,
						null, null, true);
				try {
					value = FieldValue.ofCollection((Collection<?>) issueSession.getFieldValue(fieldInfo.getId()));
				} catch (Exception e) { // field does not have multi-selection
					log.warn("Failed to set field value", e);
				}
				break;
			case STRING:
				ff = FormField.newSizedTextField(this, fieldInfo.getName(), fieldInfo.getId(), fieldInfo.isRequired(),
						null, null, null, null, size, labelSize, true);
				try {
					value = FieldValue.ofString((String) issueSession.getFieldValue(fieldInfo.getId()));
				} catch (Exception e) {
					log.warn("Failed to set field value", e);
				}
				break;
			// Any type without a case aborts the whole load.
			default:
				throw new RuntimeException("Unsupported field type: " + type);
			}
			// selection fields fall back to the plain stored value
			if (value == null && (type == FieldType.MULTI_SELECTION || type == FieldType.SINGLE_SELECTION)) {
				try {
					final Object fieldValue = issueSession.getFieldValue(fieldInfo.getId());
					value = FieldValue.of(fieldValue);
					// Priority is stored as an id but shown by name. An id stored earlier by
					// valueChanged is matched to the allowed priority with that id and replaced by
					// its name. With no stored id, 3L is first written to the session and then
					// looked up the same way.
					if (fieldInfo.getId().equals(IssueFieldId.PRIORITY_FIELD.id)) {
						if (fieldValue == null) {
							Long defaultValue = 3L;
							issueSession.setFieldValue(fieldInfo.getId(), defaultValue);
							value = FieldValue.of(defaultValue);
						}
						for (BasicPriority bp : (Iterable<BasicPriority>) (Iterable) fieldInfo.getAllowedValues()) {
							if (bp.getId().equals(value.valueFor(type))) {
								value = FieldValue.of(bp.getName());
							}
						}
					}
				} catch (Exception e) {
					log.warn("Failed to set field value", e);
				}
			}
			// Fields with nothing stored still get an entry, with an empty value.
			if (value == null) {
				value = FieldValue.empty();
			}
			formFields.put(ff, value);
		}

		// device log and report attachments
		if(ProductConfig.isManualMode()) {
			FormField ff;
			FieldValue value = null;
			try {
				ff = FormField.newCheckbox(this, ATTACH_DEV_LOG, "Collects the device log from the current device (" + device.getFullName() +
						")", "Attach Device Log", false, true);
				Boolean savedValue = (Boolean)issueSession.getFieldValue(ATTACH_DEV_LOG);
				if(savedValue == null){
					savedValue = true;
					issueSession.setFieldValue(ATTACH_DEV_LOG, savedValue);
				}
				value = FieldValue.ofBoolean(savedValue);
				if(value == null) {
					value = FieldValue.ofBoolean(true);
				}
				formFields.put(ff, value);
			}catch (Exception e) {
				log.warn("Failed to set field value", e);
			}

			try {
				ff = FormField.newCheckbox(this, ATTACH_REPORT,"Creates a PDF report of the current tab report table", "Attach Report", false, true);
				Boolean savedValue = (Boolean)issueSession.getFieldValue(ATTACH_REPORT);
				if(savedValue == null){
					savedValue = true;
					issueSession.setFieldValue(ATTACH_REPORT, savedValue);
				}
				value = FieldValue.ofBoolean(savedValue);
				if(value == null) {
					value = FieldValue.ofBoolean(true);
				}
				formFields.put(ff, value);
			}catch (Exception e) {
				log.warn("Failed to set field value", e);
			}
		}
	}

	/**
	 * Builds the issue-type selector for a project, skipping subtask types. Each entry is keyed by
	 * type id and carries the CimIssueType as its value, which setProject and valueChanged read
	 * back.
	 */
	private FormField buildIssueTypeOption(CimProject project) {
		final Vector<Suggestion> issueTypes = new Vector<>();
		for (CimIssueType issueType : project.getIssueTypes()) {
			if (issueType.isSubtask()) {
				log.warn("Skipping issue type " + issueType.getName() + " Because it's a sub task (not supported yet).");
				continue; // subtasks not supported yet
			}
			// Required fields with unsupported custom types are only logged; the issue type is
			// still offered.
			for (Map.Entry<String, CimFieldInfo> entry : issueType.getFields().entrySet()) {
				final CimFieldInfo fieldInfo = entry.getValue();
				if (fieldInfo.getSchema().isCustom()) { // filter-out unsupported field types
					try {
						IssueCreator.convertCustomValue("", fieldInfo.getSchema().getCustom());
					} catch (IllegalArgumentException e) {
						if(fieldInfo.isRequired()) {
							log.warn("Skipping issue type " + issueType.getName() + " with required unsupported field type: " +
									fieldInfo.getName());
						}
					}
				}
			}

			ImageIcon avatar = null;
			try {
				// Icons come through the host's resource cache and are scaled to 16x16; any
				// failure leaves the entry without an icon.
				final Image iconResource = (Image) host.getCachedResource(issueType.getIconUri());
				avatar = new ImageIcon(ImageUtils.resizeImage(iconResource, 16, 16));
			} catch (Exception e) {
				log.warn("Cannot get image for project's icon", e);
			}
			issueTypes.add(new Suggestion(issueType.getId(), issueType, issueType.getName(), avatar));
		}
		return FormField.newSelectionField(this, "Issue Type", ISSUE_TYPE_FIELD, true, "Some issue types are unavailable due to incompatible field configuration and/or workflow associations.",
				false, issueTypes, null, true);
	}

	/**
	 * Lists the projects cached by the host under its session key, each keyed by project key,
	 * labelled by name and carrying the CimProject itself.
	 */
	private FormField buildProjectOption(JiraRestClient jiraSession) {
		new GetCreateIssueMetadataOptionsBuilder().withExpandedIssueTypesFields().build();

		final Vector<Suggestion> items = new Vector<>();
		for (CimProject project : (Iterable<CimProject>) host.getCachedResource(host.getSessionKey())) {
			ImageIcon avatar = null;
			try {
				// The 16x16 avatar URI is looked up in the cache and the image is still scaled to
				// 16x16; a failure only drops the icon.
				final Image x16Y16AvatarImage = (Image) host.getCachedResource(project.getAvatarUris().get("16x16"));
				avatar = new ImageIcon(ImageUtils.resizeImage(x16Y16AvatarImage, 16, 16));
			} catch (Exception e) {
				log.warn("Cannot get image for project's icon", e);
			}
			items.add(new Suggestion(project.getKey(), project, project.getName(), avatar));
		}
		return FormField.newSelectionField(this, "Project", PROJECT_FIELD, true, "Please select a Project to see associated Issue Types.", false,
				items, null, true);
	}

	@Override
	public FieldOperationResult valueChanged(FieldOperation operation, FormField field, FieldValue value, Object userData) {
		log.debug(operation + " " + field + ": " + value.valueFor(field.type));
		CimFieldInfo fieldInfo = issueType.getFields().get(field.fieldId);
		if (operation == FieldOperation.SET) {
			try {
				// Changing project or issue type rebuilds the whole form instead of storing a
				// value.
				if (field.fieldId == PROJECT_FIELD)
					setProject((CimProject) ((Suggestion) value.valueFor(field.type)).value);
				else if (field.fieldId == ISSUE_TYPE_FIELD)
					setIssueType((CimIssueType) ((Suggestion) value.valueFor(field.type)).value);
				else {
					Object valueFor = value.valueFor(field.type);
					if (field.type == FieldType.SINGLE_SELECTION) {
						// Selections are stored by display name, not by key; a cleared one is null.
						valueFor = valueFor == null ? null : ((Suggestion) valueFor).displayName;
					} else if (field.type == FieldType.MULTI_SELECTION) {
						// Multi selections are stored as a set of display names, so duplicate
						// names collapse into one entry.
						Set<Suggestion> v = (Set<Suggestion>) valueFor;
						HashSet<String> names = new HashSet<>(v.size());
						for (Suggestion s : v) {
							names.add(s.displayName);
						}
						valueFor = names;
					}
					// Priority names are turned back into the priority id before storing, and
					// loadFields reverses this on rebuild; a name matching no allowed priority is
					// stored as the name.
					if (field.fieldId.equals(IssueFieldId.PRIORITY_FIELD.id)) {
						for (BasicPriority bp : (Iterable<BasicPriority>) (Iterable) fieldInfo.getAllowedValues()) {
							if (bp.getName().equals(valueFor)) {
								valueFor = bp.getId();
							}
						}
					}
					issueSession.setFieldValue((String) field.fieldId, valueFor);
				}
			} catch (Exception e) {
				log.error( "", e);
			}
		} else if (operation == FieldOperation.ADD) {
			// An added or removed item may arrive wrapped in a collection. Only its first element
			// is used, so an empty collection throws NoSuchElementException.
			Object item = value.valueFor(field.type);
			if (item instanceof Collection) {
				item = ((Collection<?>) item).iterator().next();
			}
			// Oversized attachments are reported, and the RuntimeException stops the add, so the
			// file never reaches the session. Example: with a 10 MB limit, an 11 MB file is
			// rejected.
			if (field.fieldId.equals(IssueFieldId.ATTACHMENT_FIELD.id) && ((File) item).length() > fileSizeLimit) {
				String message = "File " + ((File) item).getName() + " exceeds size limit (" + FileDropPanel.humanReadableByteCount(fileSizeLimit, false) + ")";
				ReporterFacade.reportError(message, "Failed to attach file");
				throw new RuntimeException(message);
			}

			issueSession.addFieldValue((String) field.fieldId, item);
		} else if (operation == FieldOperation.REMOVE) {
			Object item = value.valueFor(field.type);
			if (item instanceof Collection) {
				item = ((Collection<?>) item).iterator().next();
			}
			issueSession.removeFieldValue((String) field.fieldId, item);

		} else if (operation == FieldOperation.COMPLETE) {
			try {
				// fieldInfo belongs to the current issue type; summary and description get no
				// suggestions.
				if (null != fieldInfo.getSchema() && ("summary".equals(fieldInfo.getSchema().getSystem()) || "description".equals(fieldInfo.getSchema().getSystem()))) {
					return new FieldOperationResult(null); // no autocomplete for summary/description
				}

				// Suggestions come from the server's JQL autocomplete endpoint, queried with the
				// field's display name and the typed fragment. Each result's value and displayName
				// become a Suggestion without a key.
				final String fragment = value.string;
				final URI uri = UriBuilder.fromUri(jiraSession.getBaseUri())
						.replacePath(jiraSession.getBasePath() + "/rest/api/1.0/jql/autocomplete")
						.queryParam("fieldName", fieldInfo.getName()).queryParam("fieldValue", fragment).build();

				String jsonResultsString = jiraSession.getClient().resource(uri).get(String.class);

				Gson gson = new Gson();
				JsonObject jsonResults = gson.fromJson(jsonResultsString, JsonObject.class);

				List<Suggestion> results = new LinkedList<>();

				for (JsonElement suggestion : jsonResults.getAsJsonArray("results")) {
					Suggestion e = new Suggestion(null, suggestion.getAsJsonObject().get("value").getAsString(),
							suggestion.getAsJsonObject().get("displayName").getAsString(), null);
					results.add(e);

				}
				return new FieldOperationResult(results);
			} catch (Exception ex) {
				log.warn("Autocomplete for " + field.fieldName + " Failed", ex);
			}
		}
		return new FieldOperationResult(null);
	}

	@Override
	public void operationPerformed(String operation, Object userData) {
		switch (operation) {
			case SUBMIT: {
				view.setProcessing("Processing...", -1);
				try {

					// The checkbox is honoured only when its stored value is a Boolean true;
					// anything else, including no value, skips the report.
					if(issueSession.getFieldValue(ATTACH_REPORT) instanceof Boolean && (boolean) issueSession.getFieldValue(ATTACH_REPORT)) {
						view.setProcessing("Creating PDF Report...", -1);
						// The temp name replaces every character that is not a letter or digit
						// with an underscore, so a device named "Dev 1 (A)" gives report_Dev_1__A_
						// with a .pdf suffix. The file is then deleted so the generated report can
						// be renamed onto that path.
						reportFile = TempFileManager.getInstance().findOrCreateTempFile("report_" + device.getFullName().replaceAll("[^a-zA-Z0-9]", "_"),
								".pdf", null, true);
						reportFile.delete();
						ManualReportManager.getInstance().selectDevice(device);
						ManualReportManager.getInstance().generateReport(false, true).renameTo(reportFile);
						// An oversized report throws and is caught and reported below, so it is
						// not attached.
						if (reportFile.length() > fileSizeLimit) {
							throw new RuntimeException("Report exceeds file size limit");
						}
						issueSession.addFieldValue(IssueFieldId.ATTACHMENT_FIELD.id, reportFile);
					}
				} catch(IndexOutOfBoundsException e) {
					log.warn("Report is empty, skipping", e);
					ReporterFacade.getInstance().reportMessage("Skipping PDF Report; Report table is empty");
				} catch (Exception e) {
					log.warn("Failed to create report", e);
					ReporterFacade.reportError(e.getMessage(), "Failed to create Report");
				}
				// The device log gets its own try, so a report failure does not block it, and
				// neither failure blocks submission.
				try {
					if(issueSession.getFieldValue(ATTACH_DEV_LOG) instanceof Boolean && (boolean) issueSession.getFieldValue(ATTACH_DEV_LOG)) {
						view.setProcessing("Collecting Device Log...", -1);
						deviceLog = TempFileManager.getInstance().findOrCreateTempFile("device_log_" +
								device.getFullName().replaceAll("[^a-zA-Z0-9]", "_"), ".log", null, true);
						deviceLog.delete();
						if(!device.hasApp(deviceLog.getAbsolutePath())) {
							throw new RuntimeException("Failed to save device log");
						}
						// Like the report, the log is attached only within the size limit.
						// reportFile and deviceLog stay set so IssueCallback can remove and delete
						// them if submission fails.
						if (deviceLog.length() > fileSizeLimit) {
							throw new RuntimeException("Device log exceeds file size limit");
						}
						issueSession.addFieldValue(IssueFieldId.ATTACHMENT_FIELD.id, deviceLog);
					}
				}catch (Exception e) {
					log.warn("Failed to get device log", e);
					ReporterFacade.reportError(e.getMessage(), "Failed to get Device Log");
				}
				view.setProcessing("Submitting Issue...", -1);
				// The outcome is delivered to an IssueCallback, which closes the view on creation
				// or restores the form on failure.
				issueSession.createIssue(project, issueType, new IssueCallback(this));
				break;
			}
			case CANCEL: {
				view.terminate();
				break;
			}
			// Replaces the session with a fresh helper from the host and rebuilds the current
			// issue type's form, so every field shows its empty or default value.
			case CLEAR: {
				host.createIssueHelper();
				issueSession = host.getIssueHelper();
				setIssueType(issueType);
			}
		}
	}

	/**
	 * Generated attachment files of the current submission; IssueCallback deletes and clears them
	 * when submission fails.
	 */
	File reportFile = null;
	File deviceLog = null;

	/**
	 * Makes the project current and loads its first offered issue type. If all its issue types are
	 * subtasks, firstElement throws NoSuchElementException. The method calls setIssueType while
	 * holding the same lock.
	 */
	synchronized void setProject(CimProject project) {
		view.setProcessing("Loading...", -1);
		this.project = project;
		setIssueType((CimIssueType) buildIssueTypeOption(this.project).options.firstElement().value);
	}

	/**
	 * Rebuilds the form in insertion order: the project selector, the issue-type selector, then
	 * the loaded fields, with the selectors showing the current names. Loading runs on the calling
	 * thread; only the view update is queued on the Swing event thread.
	 */
	synchronized void setIssueType(CimIssueType issueType) {
		this.issueType = issueType;
		LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<>();
		fields.put(projectOption, FieldValue.of(project.getName()));
		fields.put(buildIssueTypeOption(project), FieldValue.of(this.issueType.getName()));
		loadFields(fields, this.issueType);
		SwingUtilities.invokeLater(new FieldsUpdater(this, fields));
	}

	/*
		Returns the limit in bytes
	 */
	private long getFileSizeLimit() {
		// Reads uploadLimit from the attachment meta endpoint. A missing key or a body that is not
		// a JSON object throws, and the constructor catches it.
		URI uri = UriBuilder.fromUri(jiraSession.getBaseUri())
				.replacePath(jiraSession.getBasePath() + "/rest/api/2/attachment/meta/").build();

		String jsonResultsString = jiraSession.getClient().resource(uri).get(String.class);

		JsonParser parser = new JsonParser();
		JsonObject obj = (JsonObject)parser.parse(jsonResultsString);
		return obj.get("uploadLimit").getAsLong();
	}
}
