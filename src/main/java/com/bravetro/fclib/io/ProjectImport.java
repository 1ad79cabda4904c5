/*
 * Sets up and runs a native project import. Builder collects a projects directory, an input file,
 * a destination project id, a format and a ProjectsManager. The private constructor hands each of
 * these to a native builder and then creates the native import object. Start, stop and running
 * checks go straight to that handle. Native code reports back through three private methods, each
 * forwarding to the optional ImportListener. The native object is freed in finalize.
 */
package com.bravetro.fclib.io;

public class ProjectImport {
    public interface ImportListener {
        void onImportStart();

        void onImportProgress(int progress);

        void onImportEnd(int result);
    }
    /**
     * The setters only assign and nothing is validated. A Builder with no setter calls leaves the
     * strings and projectsManager null and projectId and format at 0, and those values reach
     * native code as they are.
     */
    public static class Builder {
        public String projectsDir;
        public String inputFile;
        public long projectId;
        public int format;
        public ProjectsManager projectsManager;

        public Builder() {
        }

        public void setProjectsDir(String projectsDir) {
            this.projectsDir = projectsDir;
        }

        public void setInput(String inputFile) {
            this.inputFile = inputFile;
        }

        public void setProjectId(long projectId) {
            this.projectId = projectId;
        }

        public void setFormat(int format) {
            this.format = format;
        }

        public void setProjectsManager(ProjectsManager pm) {
            this.projectsManager = pm;
        }

        /**
         * Returns null if native creation fails. The exception is only printed, so callers must
         * check for null.
         */
        public ProjectImport build() {
            ProjectImport projectImport = null;

            try {
                projectImport = new ProjectImport(this);
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            return projectImport;
        }
    }
    private long mNativeObj;
    private ImportListener mImportListener;

    /**
     * Runs the native builder calls in this order, then native_newProjectImport consumes the
     * builder. A zero handle is turned into an InstantiationException.
     */
    private ProjectImport(Builder b) throws InstantiationException {
        long builder = native_builder_newBuilder();
        native_builder_setProjectsDir(builder, b.projectsDir);
        native_builder_setInput(builder, b.inputFile);
        native_builder_setDstProjectId(builder, b.projectId);
        native_builder_setDstFormat(builder, b.format);
        // Passes the Java ProjectsManager object itself, not values read from it.
        native_builder_setProjectsManager(builder, b.projectsManager);

        mNativeObj = native_newProjectImport(builder);
        if (0 == mNativeObj) {
            throw new InstantiationException("Failed to create native object!");
        }
    }

    public void setImportListener(ImportListener importListener) {
        mImportListener = importListener;
    }

    public boolean isRunning() {
        return native_isRunning(mNativeObj);
    }

    public boolean startImport() {
        return native_startImport(mNativeObj);
    }

    public void stopImport() {
        native_stopImport(mNativeObj);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            finalizer(mNativeObj);
        }
        finally {
            super.finalize();
        }
    }

    /**
     * An instance method, unlike the other natives, so native code receives this wrapper for the
     * callbacks below.
     */
    private native long native_newProjectImport(long builder);

    private static native void finalizer(long nativeObj);
    private static native long native_builder_newBuilder();
    private static native void native_builder_setProjectsDir(long builder, String dir);
    private static native void native_builder_setInput(long builder, String input);
    private static native void native_builder_setDstProjectId(long builder,
                                                               long projectId);
    private static native void native_builder_setDstFormat(long builder, int format);

    private static native void native_builder_setProjectsManager(long builder,
                                                                  ProjectsManager pm);
    private static native boolean native_isRunning(long nativeObj);
    private static native boolean native_startImport(long nativeObj);
    private static native void native_stopImport(long nativeObj);

    // Called from native code
    private void native_call_onImportStart() {
        // With no listener set, import events are dropped.
        if (null != mImportListener) {
            mImportListener.onImportStart();
        }
    }

    // Called from native code
    private void native_call_onImportProgress(int progress) {
        if (null != mImportListener) {
            mImportListener.onImportProgress(progress);
        }
    }

    // Called from native code
    private void native_call_onImportEnd(int result) {
        if (null != mImportListener) {
            mImportListener.onImportEnd(result);
        }
    }
}
