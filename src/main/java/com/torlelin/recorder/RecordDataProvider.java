/*
 * Holds a recording state built in code, so the controller can use it the same way as a state
 * chosen in the selection dialog.
 */
package com.torlelin.recorder;

class RecordDataProvider implements RecordDataSource {
  final RecordingState recordData;
  final RecordingController controller;

  RecordDataProvider(RecordingController controller, RecordingState state) {
    this.controller = controller;
    recordData = state;
  }

  @Override public RecordingState getRecordData() {
    return recordData;
  }
}
