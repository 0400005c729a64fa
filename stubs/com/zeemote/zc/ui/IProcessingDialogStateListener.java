// Stand-in for the Zeemote controller SDK: told about progress of a processing state.
package com.zeemote.zc.ui;

public interface IProcessingDialogStateListener {
    void processingDone(ProcessingDialogState state);
    void messageUpdated(ProcessingDialogState state, String message);
}
