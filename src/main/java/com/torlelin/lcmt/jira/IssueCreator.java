/*
 * Collects field values, keyed by Jira field id or by "name." plus a field's display name, and
 * then creates an issue from them through an IssueRestClient. createIssue fetches the issue type's
 * create metadata and turns each stored value into builder input. Standard fields go in directly,
 * and custom fields go through convertCustomValue according to their schema type. It then creates
 * the issue, re-reads it, and afterwards adds attachments and comments, which the builder path
 * ignores. The fieldValues map is shared state: it must be filled through the setters before
 * createIssueByKey or createIssue is called, and it is kept after creation. Progress and the final
 * outcome go to the IssueSubmitListener instead of being thrown.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptions;
import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptionsBuilder;
import com.atlassian.jira.rest.client.IdentifiableEntity;
import com.atlassian.jira.rest.client.IssueRestClient;
import com.atlassian.jira.rest.client.domain.BasicIssue;
import com.atlassian.jira.rest.client.domain.BasicIssueType;
import com.atlassian.jira.rest.client.domain.BasicProject;
import com.atlassian.jira.rest.client.domain.CimFieldInfo;
import com.atlassian.jira.rest.client.domain.CimIssueType;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.Comment;
import com.atlassian.jira.rest.client.domain.Issue;
import com.atlassian.jira.rest.client.domain.IssueFieldId;
import com.atlassian.jira.rest.client.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.domain.input.IssueInput;
import com.atlassian.jira.rest.client.domain.input.IssueInputBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class IssueCreator {
	/**
	 * Each value is a scalar, a Collection, or a string that later helpers parse. A key missing
	 * from the map is simply not sent.
	 */
	private final Map<String, Object> fieldValues = new HashMap<String, Object>();
	private final IssueRestClient issueClient;

	public IssueCreator(IssueRestClient issueClient) {
		this.issueClient = issueClient;
	}

	public void setFieldValue(String key, Object value) {
		// Null or an empty string clears the key, so a cleared form field is left out of the issue
		// rather than sent empty.
		if (value == null || "".equals(value)) {
			fieldValues.remove(key);
		} else {
			fieldValues.put(key, value);
		}
	}

	public void setFieldCollection(String key, Collection collection) {
		if (collection == null || collection.isEmpty()) {
			fieldValues.remove(key);
		} else {
			fieldValues.put(key, collection);
		}
	}

	public void addFieldValue(String key, Object value) {
		// A missing key or a scalar value is replaced by a new list, which discards the scalar.
		// For example, setFieldValue("labels","a") followed by addFieldValue("labels","b") leaves
		// just [b].
		if (!(fieldValues.get(key) instanceof Collection)) {
			fieldValues.put(key, new LinkedList<Object>());
		}
		((Collection<Object>) fieldValues.get(key)).add(value);
	}

	public void removeFieldValue(String key, Object value) {
		// Does nothing unless the key holds a Collection; a scalar value stays as it is.
		if (fieldValues.get(key) instanceof Collection) {
			((Collection<Object>) fieldValues.get(key)).remove(value);
		}
	}

	public Object getFieldValue(String key) {
		return fieldValues.get(key);
	}

	/**
	 * Finds the project by key and the issue type by name in the create metadata, then calls
	 * createIssue. Any failure, including an unknown project or type, ends in onSubmitted(false,
	 * message).
	 */
	public void createIssueByKey(@Nonnull String projectKey, @Nonnull String issueTypeName,
			IssueSubmitListener submitListener) {
		CimProject cimProject = null;
		CimIssueType cimIssueType = null;
		try {

			GetCreateIssueMetadataOptions option = new GetCreateIssueMetadataOptionsBuilder()
					.withExpandedIssueTypesFields().build();
			findMetaData: for (@SuppressWarnings("deprecation")
			com.atlassian.jira.rest.client.domain.CimProject project : issueClient
					.getCreateIssueMetadata(option, submitListener)) {
				if (project.getKey().equals(projectKey)) {
					cimProject = project;
					for (CimIssueType issueType : project.getIssueTypes()) {
						if (issueTypeName.equals(issueType.getName())) {
							cimIssueType = issueType;
							// The labelled break leaves both loops once the type matches. The
							// plain break below stops the search after the matching project even
							// when that project has no such type.
							break findMetaData;
						}
					}
					break;
				}
			}
			if (cimIssueType == null) {
				throw new RuntimeException("Cannot get field metadata for issue type: " + issueTypeName);
			}
			// Passing the CimIssueType lets createIssue skip a second metadata request.
			createIssue(cimProject, cimIssueType, submitListener);
		} catch (Exception e) {

			submitListener.onSubmitted(false, e.getMessage());

		}
	}

	public void createIssue(BasicProject basicProject, BasicIssueType basicIssueType,
			IssueSubmitListener submitListener) {
		try {
			CimIssueType cimIssueType = null;
			// Only a type that is not already a CimIssueType triggers the metadata request. In
			// that case the type with the same id in the project with the same key supplies the
			// field schemas.
			if (basicIssueType instanceof CimIssueType) {
				cimIssueType = (CimIssueType) basicIssueType;
			} else {
				GetCreateIssueMetadataOptions option = new GetCreateIssueMetadataOptionsBuilder()
						.withExpandedIssueTypesFields().build();
				for (@SuppressWarnings("deprecation")
				com.atlassian.jira.rest.client.domain.CimProject project : issueClient
						.getCreateIssueMetadata(option, submitListener)) {
					if (project.getKey().equals(basicProject.getKey())) {
						for (CimIssueType issueType : project.getIssueTypes()) {
							if (issueType.getId().equals(basicIssueType.getId())) {
								cimIssueType = issueType;
								break;
							}
						}
					}
				}
			}
			if (cimIssueType == null) {
				throw new RuntimeException("Cannot get field metadata for issue type: " + basicIssueType.getName());
			}
			IssueInputBuilder builder = new IssueInputBuilder(basicProject, basicIssueType);
			for (Map.Entry<String, Object> fieldValue : fieldValues.entrySet()) {
				try {
					@SuppressWarnings("deprecation")
					CimFieldInfo fieldInfo = cimIssueType.getFields().get(fieldValue.getKey());
					// Keys are first tried as field ids. A key such as "name.Summary" then falls
					// back to matching a field's display name: ".name" has the same length as the
					// prefix "name.", so substring(5) yields "Summary".
					if (fieldInfo == null && fieldValue.getKey().startsWith("name.")) {
						findField: for (CimFieldInfo info : cimIssueType.getFields().values()) {
							if (info.getName().equals(fieldValue.getKey().substring(".name".length()))) {
								fieldInfo = info;
								break findField;
							}
						}
					}
					// Keys that match no field of this issue type are skipped without any message.
					if (fieldInfo == null) {
						continue;
					}
					String customType = null;
					// Only custom fields carry a type string. Standard fields pass null and are
					// resolved by id in applyCustomField.
					if (fieldInfo.getSchema().isCustom()) {
						customType = fieldInfo.getSchema().getCustom();
					}
					Object value = fieldValue.getValue();
					applyCustomField(builder, fieldInfo.getId(), customType, value);
				} catch (Exception e) {
					submitListener.onProgressMessage("Failed to set field: " + fieldValue.getKey());
				}
			}
			IssueInput issueInput = builder.build();

			// The issue is re-read by key because the create call returns only a BasicIssue, and
			// the post-create steps use the comments and attachments URIs of a full Issue.
			BasicIssue basicIssue = issueClient.createIssue(issueInput, submitListener);
			Issue issue = issueClient.getIssue(basicIssue.getKey(), submitListener);
			submitListener.onIssueCreated(issue);
			// Every stored key is offered again here, but only the attachment and comment ids act.
			// An exception here, such as for a CREATED_FIELD value, reaches the outer catch.
			// onSubmitted then reports false although the issue exists and onIssueCreated has
			// already fired.
			for (Map.Entry<String, Object> fieldValue : fieldValues.entrySet()) {
				applyPostCreateField(issueClient, issue, submitListener, fieldValue.getKey(), fieldValue.getValue());
			}
			submitListener.onSubmitted(true, null);
		} catch (Exception e) {
			submitListener.onSubmitted(false, e.getMessage());
		}
	}

	/**
	 * Resolves name to an IssueFieldId by its id string. Names that are not standard ids,
	 * including "name." keys, are ignored.
	 */
	private void applyPostCreateField(IssueRestClient issueClient, Issue issue, IssueSubmitListener submitListener,
			String name, Object value) {
		IssueFieldId id = null;
		for (IssueFieldId idCandidate : IssueFieldId.values()) {
			if (idCandidate.id.equals(name)) {
				id = idCandidate;
			}
		}
		if (id == null) {
			return;
		}

		switch (id) {
		case CREATED_FIELD:
			throw new IllegalArgumentException("Value of " + id.id + " is set automatically.");

		case ATTACHMENT_FIELD:
			attachFiles(issueClient, issue, submitListener, toFileList(value));
			break;
		case COMMENT_FIELD:
			// The value must be a String; anything else throws ClassCastException.
			issueClient.addComment(submitListener, issue.getCommentsUri(), Comment.valueOf((String) value));
			break;
		default:
			break;

		}
	}

	private void attachFiles(IssueRestClient issueClient, Issue issue, IssueSubmitListener submitListener,
			Collection<File> files) {
		// Each file is opened and closed in its own try-with-resources, so one unreadable file is
		// reported and the others are still attached.
		for (File file : files) {
			try (FileInputStream fileInput = new FileInputStream(file)) {
				issueClient.addAttachment(submitListener, issue.getAttachmentsUri(), fileInput, file.getName());
				submitListener.onProgressMessage(file.getName() + " successfully attached");
			} catch (Exception e) {
				submitListener.onProgressMessage("Failed to attach: " + file.getName());
			}
		}
	}

	private Collection<File> toFileList(Object value) {
		// A string is split into file names with toStringList, so "a.txt;b.txt" gives two Files.
		// Any other value must already be a Collection of File.
		if (value instanceof String) {
			Iterable<String> files = toStringList(value);
			LinkedList<File> fileList = new LinkedList<File>();
			for (String fileName : files) {
				fileList.add(new File(fileName));
			}
			return fileList;
		} else {
			return (Collection<File>) value;
		}
	}

	/**
	 * Maps a standard field to its builder setter and converts strings where the setter needs
	 * lists or ids. Fields without a case, such as attachments and comments, fall to default and
	 * are left to applyPostCreateField.
	 */
	private static void applyFieldValue(@Nonnull IssueInputBuilder builder, @Nonnull IssueFieldId id,
			@Nonnull Object value) {
		IssueFieldId fieldId = id;
		switch (fieldId) {
		case AFFECTS_VERSIONS_FIELD:
			builder.setAffectedVersionsNames(toStringList(value));
			break;
		case ASSIGNEE_FIELD:
			builder.setAssigneeName((String) value);
			break;
		case COMPONENTS_FIELD:
			builder.setComponentsNames(toStringList(value));
			break;
		case DESCRIPTION_FIELD:
			builder.setDescription((String) value);
			break;
		case DUE_DATE_FIELD:
			builder.setDueDate(toDateTime(value));
			break;
		case FIX_VERSIONS_FIELD:
			builder.setFixVersionsNames(toStringList(value));
			break;
		case ISSUE_TYPE_FIELD:
			builder.setIssueTypeId(toLong(value));
			break;
		case PRIORITY_FIELD:
			builder.setPriorityId(toLong(value));
			break;
		case PROJECT_FIELD:
			builder.setProjectKey((String) value);
			break;
		case SUMMARY_FIELD:
			builder.setSummary((String) value);
			break;
		case CREATED_FIELD:
			// CREATED and REPORTER values throw here, and the loop in createIssue turns that into
			// a "Failed to set field" progress message.
			throw new IllegalArgumentException("Value of " + fieldId.id + " is set automatically.");
		case REPORTER_FIELD:
			throw new IllegalArgumentException("Value of " + fieldId.id + " is determined by connected user.");

		case LABELS_FIELD:
			builder.setFieldValue(fieldId.id, toStringList(value));
			break;
		default:
			break;

		}
	}

	private static void applyCustomField(IssueInputBuilder builder, String fieldId, String customType, Object value) {
		// Standard ids take precedence. Only ids outside IssueFieldId need a custom type, and such
		// an id without one throws "Unknown field ID".
		for (IssueFieldId id : IssueFieldId.values()) {
			if (id.id.equals(fieldId)) {
				applyFieldValue(builder, id, value);
				return;
			}
		}
		if (customType != null) {
			// Iterables, but not plain strings, are converted element by element. For a select
			// type, ["a","b"] becomes two wrapped values, each under "value".
			if (value instanceof Iterable) {

				List complexValues = new LinkedList();
				for (Object v : ((Iterable) value)) {
					complexValues.add(convertCustomValue(v, customType));
				}
				builder.setFieldValue(fieldId, complexValues);

			} else {
				builder.setFieldValue(fieldId, convertCustomValue(value, customType));
			}
		} else {
			throw new RuntimeException("Unknown field ID: " + fieldId);
		}
	}

	/**
	 * An IdentifiableEntity with a Long id yields that id, and a string is parsed, so "10" gives
	 * 10 and non-numeric text throws NumberFormatException. Any other value must already be a
	 * Long.
	 */
	public static @Nonnull Long toLong(Object value) {
		if (value instanceof IdentifiableEntity && ((IdentifiableEntity) value).getId() instanceof Long) {
			return (Long) ((IdentifiableEntity) value).getId();
		} else if (value instanceof String) {
			return Long.valueOf((String) value);
		} else
			return (Long) value;
	}

	/**
	 * No conversion happens here; a value that is not a DateTime throws ClassCastException.
	 */
	public static DateTime toDateTime(Object value) {
		return (DateTime) value;
	}

	public static Iterable<String> toStringList(Object value) {
		if (value instanceof String) {
			// A string starting with "[" is read as a JSON array of strings. Other strings are
			// split on semicolons not preceded by a slash, so "a;b/;c" gives "a" and "b/;c", with
			// the slash kept. Non-strings must already be an Iterable of strings.
			if (((String) value).startsWith("[")) {
				// JSON array of strings
				JSONArray array = new JSONArray((String) value);
				List<String> list = new ArrayList<String>(array.length());
				for (int n = 0; n < array.length(); n++) {
					list.add(n, array.getString(n));
				}
				return list;
			} else {
				return Arrays.asList(((String) value).split("(?<!\\/);"));
			}
		} else {
			return (Iterable<String>) value;
		}
	}

	/**
	 * Wraps a value according to its custom field type. Plain types pass through unchanged, and
	 * option types become a value under "value". Version, user and group pickers use "name", and a
	 * project picker uses "id" or "key". Cascading select and date types are rejected, and so is
	 * any type not listed.
	 */
	public static Object convertCustomValue(Object value, String customType) {
		switch (customType) {
		case "com.atlassian.jira.plugin.system.customfieldtypes:number":
		case "com.atlassian.jira.plugin.system.customfieldtypes:textarea":
		case "com.atlassian.jira.plugin.system.customfieldtypes:text":
		case "com.atlassian.jira.plugin.system.customfieldtypes:freetext":
		case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
		case "com.atlassian.jira.plugin.system.customfieldtypes:url":
			return value;

		case "com.atlassian.jira.plugin.system.customfieldtypes:multiselect":
		case "com.atlassian.jira.plugin.system.customfieldtypes:select":
		case "com.atlassian.jira.plugin.system.customfieldtypes:selectlist":
		case "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons":
		case "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes":
			return ComplexIssueInputFieldValue.with("value", value);

		case "com.atlassian.jira.plugin.system.customfieldtypes:multiversion":
		case "com.atlassian.jira.plugin.system.customfieldtypes:singleversionpicker":
		case "com.atlassian.jira.plugin.system.customfieldtypes:version":
		case "com.atlassian.jira.plugin.system.customfieldtypes:versionpicker":
		case "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker":
		case "com.atlassian.jira.plugin.system.customfieldtypes:userpicker":
		case "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker":
		case "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker":
			return ComplexIssueInputFieldValue.with("name", value);

		case "com.atlassian.jira.plugin.system.customfieldtypes:projectpicker":
			if (value instanceof Number) {
				// A numeric project id is sent as a string, so 10000 becomes "10000"; any other
				// value is sent as the project key.
				return ComplexIssueInputFieldValue.with("id", String.valueOf(value));
			} else {
				return ComplexIssueInputFieldValue.with("key", value);
			}
		case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
		case "com.atlassian.jira.plugin.system.customfieldtypes:datepicker":
		case "com.atlassian.jira.plugin.system.customfieldtypes:datetime":
			throw new IllegalArgumentException("Custom Field Type " + customType + " is not supported");

		case "com.pyxis.greenhopper.jira:gh-epic-status":
		case "com.pyxis.greenhopper.jira:gh-epic-color":
		case "com.pyxis.greenhopper.jira:gh-epic-link":
		case "com.pyxis.greenhopper.jira:gh-epic-label":
		case "com.pyxis.greenhopper.jira:gh-global-rank":
		case "com.pyxis.greenhopper.jira:gh-sprint":
			return value;

		default:
			throw new IllegalArgumentException("Unknown Custom Type: " + customType);
		}
	}
}
