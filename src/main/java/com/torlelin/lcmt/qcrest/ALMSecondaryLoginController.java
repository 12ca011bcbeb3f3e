/*
 * Drives the domain and project selection form shown after connecting to ALM. The constructor
 * shows a form with no operations and clears its fields. Each connection state change then refills
 * the view when connected, or clears it otherwise. getFields lists the domains, logs into the
 * chosen one, then lists that domain's projects and logs into the chosen project, giving two
 * selection fields in that order. valueChanged records the user's choice, refetches the fields and
 * stores the current domain and project as model resources. ALMTestManagementTool.doConnect reads
 * those resources on the next connect.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ui.LoginController;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FormOperation;
import com.torlelin.lcmt.model.Suggestion;
import com.torlelin.lcmt.model.FieldOperationResult;
import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.ui.dialogs.FormSpec;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

class ALMSecondaryLoginController implements LoginController {
	public static final String DOMAIN_FIELD_ID = "##domain##";
	public static final String PROJECT_FIELD_ID = "##project##";
	private static final Logger log = Logger.getLogger(ALMSecondaryLoginController.class);

	private final ALMTestManagementTool model;
	private final LoginRequest view;
	/**
	 * Null means the first domain the client lists is taken and logged into on the next getFields.
	 */
	private String selectedDomain;
	/**
	 * Null means the first project of the selected domain is taken and logged into on the next
	 * getFields.
	 */
	private String selectedProject;

	public ALMSecondaryLoginController(
			ALMTestManagementTool model,
			LoginRequest view,
			String selectedDomain,
			String selectedProject) {
		this.model = model;
		this.view = view;
		this.selectedDomain = selectedDomain;
		this.selectedProject = selectedProject;
		// The anonymous spec overrides only the title and operations; the empty operations array
		// gives the form no buttons.
		view.view(new FormSpec() {

			@Override
			public String getFormTitle() {
				return "Default Response Page";
			}

			@Override
			public FormOperation[] getFormOperations() {
				return new FormOperation[0];
			}
		});
		// Starts with null fields so the form stays disabled and collapsed until a CONNECTED state
		// arrives.
		this.view.update(null);
	}

	@Override
	public void connectionStateChanged(
			ConnectionState state,
			String errorMessage) {
		if(state == ConnectionState.CONNECTED) {
			view.update(getFields());
		}
		else {
			view.update(null);
		}
	}

	public LinkedHashMap<FormField, FieldValue>
	getFields() {
		LinkedHashMap<FormField, FieldValue> map =
				new LinkedHashMap<FormField, FieldValue>();
		try {
			// The domain must be resolved first, because the project list is fetched for the
			// domain it returns.
			String domain = putDomains(map);
			putProjects(map, domain);
		} catch (Exception e) {
			log.error("Cannot get domains or projects", e);
		}

		return map;
	}

	private String putProjects(
			LinkedHashMap<FormField, FieldValue> fieldsMap,
			String selectedDomain) {
		Vector<Suggestion> projects =
				new Vector<Suggestion>();
		ProjectsContainer pc =
				model.getClient().getAvailableProjects(selectedDomain);
		for(Project p : pc.getProjects()) {
			Suggestion val =
					new Suggestion(
							p.getName(),
							p,
							p.getName(),
							null);
			// If selectedProject is null, the first project matches and becomes the selection, and
			// only that name matches afterwards. For example, with projects [A, B] and no
			// selection, the code picks A and calls loginProject(A) once, while B is skipped. If
			// the name is not in the list, no login happens and the name is returned unchanged.
			if(selectedProject == null || selectedProject.equals(p.getName())) {
				selectedProject = p.getName();
				model.getClient().loginProject(selectedProject);
			}
			projects.add(val);
		}
		FormField field = FormField.newSelectionField(
				this,
				"Project",
				PROJECT_FIELD_ID,
				true,
				null,
				false,
				projects,
				null,
				true);
		// The field's value is the selected name, not the Suggestion built for that project.
		fieldsMap.put(field, FieldValue.of((Object)selectedProject));
		return selectedProject;
	}

	private String putDomains(
			LinkedHashMap<FormField, FieldValue> fieldsMap) {
		Vector<Suggestion> domains =
				new Vector<Suggestion>();
		DomainsContainer dc =
				model.getClient().getAvailableDomains();
		for(Domain d : dc.getDomains()) {
			Suggestion val =
					new Suggestion(
							d.getName(),
							d,
							d.getName(),
							null);
			// Same rule as for projects: null picks the first listed domain, and otherwise only
			// the domain with the matching name is logged into.
			if(selectedDomain == null || selectedDomain.equals(d.getName())) {
				selectedDomain = d.getName();
				model.getClient().loginDomain(selectedDomain);
			}
			domains.add(val);
		}
		FormField field = FormField.newSelectionField(
				this,
				"Domain",
				DOMAIN_FIELD_ID,
				true,
				null,
				false,
				domains,
				null,
				true);
		fieldsMap.put(field, FieldValue.of((Object)selectedDomain));
		return selectedDomain;
	}

	@Override
	public FieldOperationResult valueChanged(
			FieldOperation opType,
			FormField whichField,
			FieldValue newValue,
			Object whoChanged) {
		if(opType == FieldOperation.SET) {
			// The fieldId is compared by string equality against the two id constants; changes to
			// any other field fall through unchanged.
			switch ((String) whichField.fieldId){
			case DOMAIN_FIELD_ID:
				Suggestion dom =
						(Suggestion)newValue.valueFor(whichField.type);
				selectedDomain = (String) dom.key;
				// Clearing the project makes the following getFields pick and log into the first
				// project of the new domain.
				selectedProject = null;
				view.update(getFields());
				break;
			case PROJECT_FIELD_ID:
				Suggestion proj =
						(Suggestion)newValue.valueFor(whichField.type);
				selectedProject = (String) proj.key;
				view.update(getFields());
				break;
			default: break;
			}
		}
		// Both resources are stored for every operation type, not only SET, so they always mirror
		// the current selection.
		model.putResource(PROJECT_FIELD_ID, selectedProject);
		model.putResource(DOMAIN_FIELD_ID, selectedDomain);
		return new FieldOperationResult(null);
	}

	@Override
	public void operationPerformed(
			String command,
			Object commandData) {
	}

}
