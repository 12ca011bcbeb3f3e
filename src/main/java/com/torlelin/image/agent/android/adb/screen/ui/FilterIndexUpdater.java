/*
 * Moves or re-checks the dialog's current position in the filtered element list and refreshes the
 * navigation controls. A null direction only clamps the current index. False steps forward and
 * true steps backward, and both wrap around at the ends. The element at the resulting index then
 * becomes the dump's selected node, and the position is shown one-based.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

class FilterIndexUpdater implements Runnable {

    final Boolean backward;
    final PropertiesDialog dialog;

    FilterIndexUpdater(PropertiesDialog dialog, Boolean backward) {
        this.dialog = dialog;
        this.backward = backward;
    }

    public void run() {

        // A null or empty list, or one whose first slot is null, counts as no result: both buttons
        // are disabled and the counter shows a dash.
        if (dialog.filteredElements == null || dialog.filteredElements.length == 0
                || dialog.filteredElements[0] == null) {
            dialog.filterNextButton.setEnabled(false);
            dialog.filterPrevButton.setEnabled(false);
            dialog.filterIndexChooser.setText("");
            dialog.filterCountLabel.setText("/ -");
        } else {
            dialog.filterNextButton.setEnabled(true);
            dialog.filterPrevButton.setEnabled(true);

            if (backward == null) {
                // Makes sure currentIndex does not exceed boundary
                if (dialog.filterCurrentIndex > dialog.filteredElements.length - 1) {
                    dialog.filterCurrentIndex = 0;
                }
            }

            if (backward != null) {
                if (!backward) { // forward
                    dialog.filterCurrentIndex++;
                    // Filtered elements array has 0 based index
                    if (dialog.filterCurrentIndex > dialog.filteredElements.length - 1) {
                        // Example: with 3 elements, stepping forward from index 2 gives 3, which
                        // wraps to 0.
                        dialog.filterCurrentIndex = 0;
                    }
                } else if (backward) { // Backward
                    dialog.filterCurrentIndex--;
                    if (dialog.filterCurrentIndex < 0) {
                        // Stepping back from 0 gives -1, which wraps to the last index, e.g. 2 for
                        // 3 elements.
                        dialog.filterCurrentIndex = dialog.filteredElements.length - 1;
                    }
                }
            }
            // Index 0 is shown as 1 of N.
            dialog.filterIndexChooser.setText("" + (dialog.filterCurrentIndex + 1));
            dialog.filterCountLabel.setText("/  " + dialog.filteredElements.length);

            dialog.dump.setSelectedNode(dialog.filteredElements[dialog.filterCurrentIndex]);
        }
    }
}
