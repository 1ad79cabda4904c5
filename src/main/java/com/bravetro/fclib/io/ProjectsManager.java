/*
 * Abstract project operations that ProjectImport.Builder hands, as an object, to native import
 * code.
 */
package com.bravetro.fclib.io;

abstract public class ProjectsManager {
    abstract public long newImportProject(
            String projectsDir,
            int width, int height, int fps, String title,
            String filename, int format);
    abstract public long getProjectFrameId(long projectId, int frameIndex);
    abstract public boolean refreshProjectCover(long projectId);
}
