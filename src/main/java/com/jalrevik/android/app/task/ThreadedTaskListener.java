/*
 * Leaves both TaskListener callbacks abstract and adds only a dialog-visibility flag, which stays
 * false until setDialogVisible changes it.
 */
package com.jalrevik.android.app.task;

public abstract class ThreadedTaskListener implements ThreadedTask.TaskListener {

    private boolean isDialogVisible;

    public boolean isDialogVisible() {
		return isDialogVisible;
	}
    
	public void setDialogVisible(boolean isDialogVisible) {
		this.isDialogVisible = isDialogVisible;
	}
}
