/*
 * Stand-in for the native project import of the engine (libfc), which can't be had here: a
 * Robolectric shadow of com.bravetro.fclib.io.ProjectImport. It reads the backup archive that
 * ShadowProjectExport writes (project.json plus the project's files), has the ProjectsManager
 * create the project and its frames (or uses the given project id), and writes the background,
 * the layer images under the new frame ids and the audio folder into <projectsDir>/p<id>. It runs
 * on its own thread and reports through the wrapper's native_call_ callbacks; 0 means success.
 */
package fclibstub;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.ProjectImport;
import com.bravetro.fclib.io.ProjectsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(ProjectImport.class)
public class ShadowProjectImport {

    static final class Settings {
        String projectsDir;
        String input;
        long projectId;
        int format;
        ProjectsManager projectsManager;
    }

    static final class Import {
        final Settings settings;
        final ProjectImport wrapper;
        volatile Thread thread;
        volatile boolean stopped;

        Import(Settings settings, ProjectImport wrapper) {
            this.settings = settings;
            this.wrapper = wrapper;
        }
    }

    @RealObject
    private ProjectImport realObject;

    private static Settings settings(long builder) {
        return NativeHandles.get(builder, Settings.class);
    }

    @Implementation
    protected long native_newProjectImport(long builder) {
        Settings settings = settings(builder);
        NativeHandles.remove(builder);
        if (settings == null || settings.projectsDir == null || settings.input == null
                || settings.projectsManager == null) {
            return 0;
        }
        return NativeHandles.put(new Import(settings, realObject));
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected static long native_builder_newBuilder() {
        return NativeHandles.put(new Settings());
    }

    @Implementation
    protected static void native_builder_setProjectsDir(long builder, String dir) {
        settings(builder).projectsDir = dir;
    }

    @Implementation
    protected static void native_builder_setInput(long builder, String input) {
        settings(builder).input = input;
    }

    @Implementation
    protected static void native_builder_setDstProjectId(long builder, long projectId) {
        settings(builder).projectId = projectId;
    }

    @Implementation
    protected static void native_builder_setDstFormat(long builder, int format) {
        settings(builder).format = format;
    }

    @Implementation
    protected static void native_builder_setProjectsManager(long builder, ProjectsManager pm) {
        settings(builder).projectsManager = pm;
    }

    @Implementation
    protected static boolean native_isRunning(long nativeObj) {
        Import anImport = NativeHandles.get(nativeObj, Import.class);
        return anImport != null && anImport.thread != null && anImport.thread.isAlive();
    }

    @Implementation
    protected static boolean native_startImport(long nativeObj) {
        final Import anImport = NativeHandles.get(nativeObj, Import.class);
        if (anImport == null || anImport.thread != null) {
            return false;
        }
        anImport.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = runImport(anImport);
                ShadowProjectExport.call(anImport.wrapper, "native_call_onImportEnd",
                        new Class<?>[]{int.class}, result);
            }
        }, "ProjectImport");
        anImport.thread.start();
        return true;
    }

    @Implementation
    protected static void native_stopImport(long nativeObj) {
        Import anImport = NativeHandles.get(nativeObj, Import.class);
        if (anImport != null) {
            anImport.stopped = true;
        }
    }

    private static int runImport(Import anImport) {
        Settings settings = anImport.settings;
        ProjectsManager projects = settings.projectsManager;
        ShadowProjectExport.call(anImport.wrapper, "native_call_onImportStart", new Class<?>[0]);
        String extension = 1 == settings.format ? ".fci" : ".png";
        try (ZipFile zip = new ZipFile(settings.input)) {
            ZipEntry projectEntry = zip.getEntry("project.json");
            if (projectEntry == null) {
                return Common.ERROR_FILE_SIGNATURE_MISMATCH;
            }
            JSONObject project = new JSONObject(read(zip, projectEntry));
            JSONArray frames = project.getJSONArray("frames");
            long projectId = settings.projectId;
            if (projectId <= 0) {
                projectId = projects.newImportProject(project.optString("title"),
                        project.getInt("width"), project.getInt("height"), project.getInt("fps"),
                        project.optString("layersState", null), project.optString("tracksState", null),
                        frames.length());
                if (projectId <= 0) {
                    return Common.ERROR_PROJECT_ADD_FAILED;
                }
            }
            Map<String, Long> frameIds = new HashMap<>();
            for (int i = 0; i < frames.length(); i++) {
                frameIds.put(Long.toString(frames.getLong(i)), projects.getProjectFrameId(projectId, i));
            }
            File projectDir = new File(settings.projectsDir, "p" + projectId);
            int done = 0;
            int total = zip.size();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                if (anImport.stopped) {
                    return Common.ERROR_USER_CANCELED;
                }
                ZipEntry entry = entries.nextElement();
                String target = target(entry.getName(), frameIds, extension);
                if (target != null) {
                    File file = new File(projectDir, target);
                    file.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                done += 1;
                ShadowProjectExport.call(anImport.wrapper, "native_call_onImportProgress",
                        new Class<?>[]{int.class}, done * 100 / total);
            }
            projects.refreshProjectCover(projectId);
            return Common.ERROR_NO_ERROR;
        } catch (JSONException e) {
            return Common.ERROR_INVALID_DATA;
        } catch (IOException e) {
            return Common.ERROR_INVALID_FILE;
        }
    }

    /**
     * Where an archive entry goes in the project folder: bg and layer images take the target
     * format's extension and layer images the new frame id; entries of unknown frames are skipped.
     */
    private static String target(String name, Map<String, Long> frameIds, String extension) {
        if (name.startsWith("audio/") && name.indexOf('/', 6) < 0 && name.length() > 6) {
            return name;
        }
        if (name.startsWith("bg.")) {
            return "bg" + extension;
        }
        int slash = name.indexOf('/');
        int dot = name.lastIndexOf('.');
        if (name.startsWith("l") && slash > 1 && name.substring(1, slash).matches("\\d+")
                && dot > slash && name.indexOf('/', slash + 1) < 0) {
            Long frameId = frameIds.get(name.substring(slash + 1, dot));
            if (frameId != null && frameId > 0) {
                return name.substring(0, slash + 1) + frameId + extension;
            }
        }
        return null;
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
