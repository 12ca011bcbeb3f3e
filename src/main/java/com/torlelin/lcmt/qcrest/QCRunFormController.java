/*
 * Drives a Swing form for one test run. It fills Status, Comments and an attach-report checkbox
 * from the run's fields, and caches the user's edits as they arrive through valueChanged. On Ok it
 * writes the changed status and comments through QCRestClient and can attach a generated report.
 * These steps run in that order and a failure stops the rest, after which the form reloads with
 * the cached edits so the input survives. Cancel closes the view without sending anything.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.image.report.ManualReportManager;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.lcmt.forms.model.FormListener;
import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldSize;
import com.torlelin.lcmt.model.FieldType;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FieldOperationResult;
import com.torlelin.lcmt.model.Suggestion;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;
import com.torlelin.lcmt.qcrest.QCRestClient.Fields;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class QCRunFormController implements FormListener {
    private static final Logger log = Logger.getLogger(QCRunFormController.class);
    /**
     * Sets the order of the suggestions offered for the Status field.
     */
    public static final Vector<Suggestion> STATUS_OPTIONS = new Vector<Suggestion>(){{
        add( new Suggestion(QCRunStatus.FAILED));
        add( new Suggestion(QCRunStatus.NO_RESOULT));
        add( new Suggestion(QCRunStatus.BLOCKED));
        add( new Suggestion(QCRunStatus.N_A));
        add( new Suggestion(QCRunStatus.PASSED));
    }};
    private static final String SUBMIT = "Ok";
    private static final String CANCEL = "Cancel";
    /**
     * Declared as an Object so that valueChanged can compare field ids by identity, as it does for
     * the enum constants.
     */
    private static final Object ATTACH_REPORT_FIELD_ID = "AttachReportID";
    /**
     * Null until the user edits the field, which lets loadFormContent fall back to the run's
     * stored value and lets submit skip unchanged fields.
     */
    private String selectedStatus = null;
    private String comments = null;
    private boolean attach = true;

    private final QCRestClient client;
    final LoginRequest view;
    private final Entity run;

    public QCRunFormController(Entity run, QCRestClient client, LoginRequest view) {
        this.run = run;
        this.client = client;
        this.view = view;
        // The view is configured with the run's first "id" value before the fields are loaded.
        final QCRunFormConfiguration conf = new QCRunFormConfiguration(this, run.getFields().get("id").get(0));
        view.view(conf);
        loadFormContent();
    }

    /**
     * Prefers the cached edits over the run's stored values. Comments lose the first
     * "<html><body>" and every "</body></html>", so "<html><body>done</body></html>" shows as
     * "done". Any failure, such as a run without a status or comments field, shows an error dialog
     * and closes the view.
     */
    private void loadFormContent() {
        // Show Some Working
        view.setProcessing("Loading", -1);
        try {
            String _comments = comments;
            if (_comments == null) {
                _comments = run.getFields().get(Fields.COMMENTS_FIELD.toString()).get(0).replaceFirst("<html><body>", "").replace("</body></html>", "");
            }
            String _status = selectedStatus;
            if (_status == null) _status = run.getFields().get(Fields.STATUS_FIELD.toString()).get(0);

            final LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<FormField, FieldValue>();
            fields.put(FormField.newSelectionField(
                        QCRunFormController.this, "Status: ", Fields.STATUS_FIELD, false, null,
                        false, STATUS_OPTIONS, null, true
                    ),
                    FieldValue.of(_status)
                );
            fields.put(FormField.newSizedTextField(
                            QCRunFormController.this, "Comments:", Fields.COMMENTS_FIELD, false, null,
                            null, null, null, FieldSize.LARGE, FieldSize.LARGE, true
                    ),
                    FieldValue.ofString(_comments)
                );
            fields.put(FormField.newCheckbox(
                            QCRunFormController.this, ATTACH_REPORT_FIELD_ID, null,
                            "Attach PDF Report", false, true
                    ),
                    FieldValue.ofBoolean(attach)
                );
            // The field map is handed to the view on the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                     // Update Form Content
                    view.setFields(fields);
                }
            });
        } catch (final Exception e) {
            log.error("", e);
            new MessageDialog().showError("Failed to load form content", "Error");
            view.terminate();
        }
    }

    @Override
    public FieldOperationResult valueChanged(FieldOperation operation, FormField field, FieldValue value, Object extra) {
        // ADD, REMOVE and SET all overwrite the cached value for the field, and other operations
        // change nothing; null is returned in every case.
        switch (operation) {
            case ADD:
            case REMOVE:
            case SET:
                if (field.fieldId == Fields.STATUS_FIELD){
                    // The selection value is the Suggestion whose value is the chosen status
                    // string.
                    selectedStatus = (String) ((Suggestion) value.valueFor(FieldType.SINGLE_SELECTION)).value;
                } else if (field.fieldId == Fields.COMMENTS_FIELD) {
                    comments = value.string;
                } else if (field.fieldId == ATTACH_REPORT_FIELD_ID) {
                    attach = value.checked;
                }
                break;
        }
        return null;
    }

    @Override
    public void operationPerformed(String action, Object extra) {
        // Actions are matched against the button labels "Ok" and "Cancel".
        switch (action) {
            case SUBMIT: {
                // Show Some Working
                view.setProcessing("Processing...", -1);
                // Try To Update
                try {
                    // Each step logs and reports its own error and then rethrows, so the outer
                    // catch skips the steps that follow.
                    if (selectedStatus != null) {
                        try{
                            client.updateField(run, Fields.STATUS_FIELD.toString(), selectedStatus);
                        } catch (final Exception e) {
                            log.error("Failed to update status", e);
                            ReporterFacade.reportError("Failed to update status:\n" + e.getMessage(), "Update Status Failed");
                            throw e;
                        }
                    }
                    if (comments != null) {
                        try {
                            client.updateField(run, Fields.COMMENTS_FIELD.toString(), comments);
                        } catch (final Exception e) {
                            log.error("Failed to update comments", e);
                            ReporterFacade.reportError("Failed to update comments:\n" + e.getMessage(), "Update Comments Failed");
                            throw e;
                        }
                    }
                    if (attach) {
                        try {
                            // Generate Report
                            File report = ManualReportManager.getInstance().generateReport(false, true);
                            // A report that is null or not on disk counts as a failure.
                            if (report != null && report.exists()) {
                                // make sure it is compressed
                                try {
                                    // A report whose name does not end in .pdf is treated as a
                                    // directory and zipped into a file inside it, and that zip is
                                    // attached instead.
                                    if (!report.getName().endsWith(".pdf")) {
                                        File compressedReport = new File(report, "st_manual_html_report.zip");
                                        FileUtils.zip(report, compressedReport);
                                        report = compressedReport;
                                    }
                                } catch (final IOException ioe) {
                                    throw new Exception("Failed to compress report:\n" + ioe.getMessage());
                                }
                            } else {
                                throw new Exception("Failed to create PDF report");
                            }

                            // Attach
                            if (!client.attach(run, report)) {
                                throw new Exception("Failed to attach report.");
                            }
                        }catch (final Exception e){
                            log.error("Failed to update comments", e);
                            ReporterFacade.reportError(e.getMessage(), "Attach Report Failed");
                            throw e;
                        }
                    }
                    // Reached only when every requested step succeeded; the dialog shows the run's
                    // first id value.
                    MessageDialog.showInfo("Successfully updated test run: " + run.getFields().getFirst("id"));
                    view.terminate();
                } catch (Exception e) {
                    // Reloading keeps selectedStatus, comments and attach, so the user can retry
                    // without entering them again.
                    loadFormContent();
                }
                break;
            }
            case CANCEL: {
                view.terminate();
                break;
            }
        }
    }

}
