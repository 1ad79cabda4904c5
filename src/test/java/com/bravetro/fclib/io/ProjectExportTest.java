/*
 * Exports a project as a backup and imports that backup as a new project. It checks that files and
 * settings survive and that frames get the ids the projects manager hands out. The frame and audio
 * files hold short text instead of images, so the content checks show the bytes are carried over
 * unchanged. The import asks a stub ProjectsManager for the new project's id and frame ids and
 * records what it was asked to create. Export and import each end through a listener, and latches
 * hold the test until both have reported.
 */
package com.bravetro.fclib.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravetro.fclib.layers.LayersManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProjectExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void backupImportsAsNewProjectWithNewFrameIds() throws Exception {
        File projects = folder.newFolder("projects");
        File source = new File(projects, "p1");
        // write creates the parent folders, so these nested paths need no mkdirs first.
        write(new File(source, "bg.fci"), "background");
        write(new File(source, "l1/10.fci"), "first");
        write(new File(source, "l1/11.fci"), "second");
        // A file under audio/ is expected to arrive unchanged under the same relative path.
        write(new File(source, "audio/voice.m4a"), "audio");
        LayersManager layers = new LayersManager();
        layers.addLayer(0, "Layer", true);
        final String layersState = layers.saveState();

        ProjectExport.Builder exportBuilder = new ProjectExport.Builder();
        exportBuilder.setProjectRoot(source.getAbsolutePath(), 1, 1);
        exportBuilder.setFramesCursor(new Frames(10, 11));
        exportBuilder.setLayersState(layersState);
        exportBuilder.setOutputSize(320, 240);
        exportBuilder.setFps(12);
        // The title set here is the name that the import later passes to newImportProject.
        exportBuilder.setTitle("Walk");
        exportBuilder.setOutput(folder.getRoot().getAbsolutePath(), "Walk", ProjectExport.OUTPUT_FORMAT_BACKUP);
        final String[] backup = new String[1];
        final CountDownLatch exported = new CountDownLatch(1);
        ProjectExport export = exportBuilder.build();
        export.setExportListener(new ProjectExport.ExportListener() {
            public void onExportStart() {}
            public void onExportProgress(int progress) {}
            public void onExportEnd(int result, String filename) {
                // backup[0] stays null on a failed export, so the path check below fails then.
                backup[0] = result == 0 ? filename : null;
                exported.countDown();
            }
        });
        assertTrue(export.startExport());
        assertTrue(exported.await(10, TimeUnit.SECONDS));
        assertEquals(new File(folder.getRoot(), "Walk.fc").getAbsolutePath(), backup[0]);

        // Seven slots, one for each newImportProject argument, in parameter order.
        final Object[] created = new Object[7];
        ProjectImport.Builder importBuilder = new ProjectImport.Builder();
        importBuilder.setInput(backup[0]);
        importBuilder.setProjectsDir(projects.getAbsolutePath());
        importBuilder.setFormat(0);
        importBuilder.setProjectsManager(new ProjectsManager() {
            public long newImportProject(String name, int width, int height, int fps,
                                         String layers, String tracks, int frameCount) {
                Object[] values = {name, width, height, fps, layers, tracks, frameCount};
                System.arraycopy(values, 0, created, 0, values.length);
                // The returned project id 2 is why the imported files are expected under p2.
                return 2;
            }
            public long getProjectFrameId(long projectId, int frameIndex) {
                // Frames at index 0 and 1 get ids 20 and 21, replacing the source ids 10 and 11.
                return 20 + frameIndex;
            }
            public boolean refreshProjectCover(long projectId) {
                return true;
            }
        });
        final int[] imported = {Integer.MIN_VALUE};
        final CountDownLatch done = new CountDownLatch(1);
        ProjectImport projectImport = importBuilder.build();
        projectImport.setImportListener(new ProjectImport.ImportListener() {
            public void onImportStart() {}
            public void onImportProgress(int progress) {}
            public void onImportEnd(int result) {
                imported[0] = result;
                done.countDown();
            }
        });
        assertTrue(projectImport.startImport());
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(0, imported[0]);
        // Name, size and fps come from the export settings, and the layers state comes back
        // unchanged. Tracks is null because no tracks state was set, and the count 2 matches the
        // two ids of the export cursor.
        assertArrayEquals(new Object[]{"Walk", 320, 240, 12, layersState, null, 2}, created);
        File target = new File(projects, "p2");
        // .fci files are expected back under a .png name with the same bytes.
        assertEquals("background", read(new File(target, "bg.png")));
        assertEquals("first", read(new File(target, "l1/20.png")));
        assertEquals("second", read(new File(target, "l1/21.png")));
        assertEquals("audio", read(new File(target, "audio/voice.m4a")));
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A frames cursor over fixed frame ids; MovieExportTest uses it too. */
    static final class Frames extends FramesCursor {
        private final long[] ids;
        /**
         * Starts before the first id, so the cursor gives no frame id until a move returns true.
         */
        private int position = -1;

        Frames(long... ids) {
            this.ids = ids;
        }

        public int count() { return ids.length; }
        public boolean moveToFirst() { return moveToPosition(0); }
        /**
         * Moving past the last id returns false, which ends a loop over the cursor.
         */
        public boolean moveToNext() { return moveToPosition(position + 1); }
        public boolean moveToPosition(int p) {
            // The position is stored even when it is out of range; getFrameId is valid only after
            // a move that returned true, and otherwise ids[position] throws.
            position = p;
            return p >= 0 && p < ids.length;
        }
        public long getFrameId() { return ids[position]; }
        public void close() {}
    }
}
