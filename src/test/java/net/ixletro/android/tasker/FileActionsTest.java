/*
 * Runs action lists through ExecuteService the way the program starts tasks, then checks results
 * on disk, in task-local variables, in started activities and in the per-action statuses of the
 * run log. Each run builds a temporary task, ends the previous service, starts a new one and waits
 * until the task finishes and the log stops growing. Files live in a JUnit temporary folder, while
 * CryptKeys holds keys by name outside any one task.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// File, encryption and image actions run from tasks started as the program starts them, on files
// in a temporary folder.
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

    /**
     * The folder and everything made in it are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by run() and by the passphrase test; run() ends the previous service before starting
     * another, and stop() ends the last.
     */
    private ServiceController<ExecuteService> service;
    /**
     * The task of the most recent run, whose variables local() reads.
     */
    private ProfileTask task;

    @After
    public void stop() throws InterruptedException {
        // Runs even when a test fails, so no service from one test keeps running into the next.
        Actions.end(service);
    }

    // runs the actions as one task to its end; the run log's status of each action that ran
    private List<String> run(Param... actions) throws Exception {
        // A fresh task per call, so variables from an earlier run are absent.
        task = SceneManager.newTempTask();
        task.setName("Files");
        for (Param p : actions)
            task.getParams().add(p);
        Actions.end(service);
        // startTask only asks the application to start ExecuteService; Robolectric records that
        // request, and the next line takes its intent to build the service by hand.
        ExecuteService.startTask(app, task, 0, -1, null, null, null);
        final Intent intent = shadowOf(app).getNextStartedService();
        // create then startCommand(0, 1) runs the service's start path with that intent, as the
        // system would.
        service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        // Idling runs work the service posted to the main looper; the task is then waited on for
        // at most 10 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        final long end = System.currentTimeMillis() + 10000;
        while (!task.isFinished() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(task.isFinished());
        // the loop logs an action's status just after a failure has stopped the task
        final File log = new File(app.getFilesDir(), RunLog.FILE_NAME);
        // size starts at -1, takes the current length, and after each 200 ms sleep is compared
        // with the length again, so the loop exits only once the log is unchanged across a full
        // sleep.
        for (long size = -1; size != log.length(); Thread.sleep(200))
            size = log.length();
        final List<String> status = new ArrayList<>();
        // The whole log is read, so a later run in the same test returns earlier runs' statuses
        // first, which is why some tests look only at the tail or at a later index; each status is
        // the last space-separated word of its line.
        for (String line : Files.readAllLines(log.toPath()))
            status.add(line.substring(line.lastIndexOf(' ') + 1));
        return status;
    }

    private String local(String name) {
        // null when the variable was never set, as the %after check relies on.
        return task.getLocalVars().getString(name);
    }

    /**
     * Decodes as UTF-8, matching how the tests write their text.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static Bitmap decode(String path) throws Exception {
        // try-with-resources closes the stream even when decoding throws.
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void writeAppendsAndReadGivesFileLineAndParagraph() throws Exception {
        final String f = new File(tmp.getRoot(), "notes.txt").getPath();
        final List<String> status = run(act(547, "%word", "two"), act(410, f, "one", false, true),
            act(410, f, "%word\n\nthree", true, false), act(417, f, "%all"), act(415, f, "2", "%line"),
            act(416, f, "2", "%para"), act(415, f, "9", "%none"), act(547, "%after", "x"));
        assertEquals("one\ntwo\n\nthree", read(new File(f)));
        assertEquals("one\ntwo\n\nthree", local("%all"));
        assertEquals("two", local("%line"));
        assertEquals("three", local("%para"));
        // a line past the end fails and stops the task
        assertEquals(Arrays.asList("OK", "OK", "OK", "OK", "OK", "OK", "Err"), status);
        assertNull(local("%after"));
    }

    @Test
    public void dirsAreMadeFilesCopiedMovedListedAndDeleted() throws Exception {
        final File root = tmp.getRoot();
        final File src = new File(root, "src");
        src.mkdir();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, ".hidden").toPath(), "h".getBytes(StandardCharsets.UTF_8));
        // Neither level of this path exists yet; the first action makes both.
        final String out = root + "/out/deep";
        // Only the last of nine statuses fails, for root/nothing, which never exists.
        final List<String> status = run(act(409, out, true, false), act(404, src + "/a.txt", out, false),
            act(405, src.getPath(), root + "/copy", false), act(400, out + "/a.txt", root + "/moved.txt", false),
            act(412, root + "/copy", "*", false, "%plain"), act(412, root + "/copy", "*", true, "%all"),
            act(406, root + "/moved.txt", 2, false), act(408, root + "/out", true, false),
            act(408, root.getPath() + "/nothing", false, false));
        assertEquals(Arrays.asList("OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "Err"), status);
        assertEquals("alpha", read(new File(root, "copy/a.txt")));
        assertEquals("h", read(new File(root, "copy/.hidden")));
        assertTrue(new File(src, "a.txt").exists());
        assertFalse(new File(root, "moved.txt").exists());
        assertFalse(new File(root, "out").exists());
        // dot files are listed only when asked for
        assertEquals(root + "/copy/a.txt", local("%plain1"));
        assertNull(local("%plain2"));
        // With dot files included, .hidden comes first and takes index 1; each listed path goes in
        // the given name with 1, 2 appended.
        assertEquals(root + "/copy/.hidden", local("%all1"));
        assertEquals(root + "/copy/a.txt", local("%all2"));
    }

    @Test
    public void zipHoldsTheDirAndUnzipRestoresIt() throws Exception {
        final File dir = tmp.newFolder("pack");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        // Both steps must succeed, the zip beside the folder must be gone afterwards, and b.txt
        // must still read "beta".
        final List<String> status = run(act(420, dir.getPath(), true, 9), act(422, dir + ".zip", true));
        assertEquals(Arrays.asList("OK", "OK"), status);
        assertEquals("beta", read(new File(dir, "sub/b.txt")));
        assertFalse(new File(dir + ".zip").exists());
    }

    @Test
    public void unzipRefusesEntriesOutsideItsFolder() throws Exception {
        final File zip = new File(tmp.newFolder("in"), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level out of the folder the archive unpacks into.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.closeEntry();
        }
        // The action must fail, and no file may appear one level up, in the temporary root.
        assertEquals(Arrays.asList("Err"), run(act(422, zip.getPath(), false)));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void viewAndBrowseStartTheirActivities() throws Exception {
        final File f = tmp.newFile("page.html");
        // Both actions succeed; the checks then pop the started activities off the application's
        // shadow.
        assertEquals(Arrays.asList("OK", "OK"), run(act(102, f.getPath(), ""), act(900, tmp.getRoot().getPath(), "", false)));
        // the latest first
        assertEquals(FileSelect.createIntent(app, tmp.getRoot().getPath(), FileKind.File, null, false, false).getComponent(),
            shadowOf(app).getNextStartedActivity().getComponent());
        // The view intent carries the file's path as data and "text/html" as its type, though the
        // action's second argument is empty.
        final Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(f.getPath(), view.getData().getPath());
        assertEquals("text/html", view.getType());
    }

    @Test
    public void encryptedFilesAndDirsDecryptOnlyWithTheirKey() throws Exception {
        final File dir = tmp.newFolder("secret");
        final File f = new File(dir, "one.bin");
        // The bytes include 0 and 0xff, so the round trip also covers values outside printable
        // text.
        final byte[] data = {0, 1, 2, (byte) 0xff, 10};
        Files.write(f.toPath(), data);
        Files.write(new File(dir, "two.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        // set, encrypt the file leaving the key, then the dir (forgetting it): decrypt fails without a key
        List<String> status = run(act(423, "k", "pass"), act(434, f.getPath(), "k", false, true),
            act(428, dir.getPath(), "k", false, false), act(435, f + ".enc", "k", false));
        // The fourth action, a decrypt without the key, fails; the file and the folder's text file
        // now exist only in their .enc form.
        assertEquals(Arrays.asList("OK", "OK", "OK", "Err"), status);
        assertFalse(f.exists());
        assertFalse(new File(dir, "two.txt").exists());
        assertFalse(read(new File(dir, "two.txt.enc")).contains("second"));
        // another passphrase's key can't decrypt; the right one can, and clear forgets it
        status = run(act(423, "k", "wrong"), act(435, f + ".enc", "k", true));
        // The log still begins with the first run's four statuses, so only its last entry belongs
        // to this run's failed decrypt.
        assertEquals("Err", status.get(status.size() - 1));
        status = run(act(437, "k"), act(423, "k", "pass"), act(435, f + ".enc", "k", true), act(429, dir.getPath(), "k", false),
            act(434, f.getPath(), "k", false, false));
        // This run has five actions after the earlier entries, so only the tail is checked; the
        // last fails and f keeps its original decrypted bytes.
        assertEquals(Arrays.asList("OK", "OK", "OK", "OK", "Err"), status.subList(status.size() - 5, status.size()));
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
        assertEquals("second", read(new File(dir, "two.txt")));
        assertFalse(new File(dir, "two.txt.enc").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageIsLoadedEditedAndSaved() throws Exception {
        // 4x2: left half red, right half blue
        final Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // Columns 0 and 1 are red and 2 and 3 blue, in both rows.
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 2; y++)
                b.setPixel(x, y, x < 2 ? Color.RED : Color.BLUE);
        final File in = tmp.newFile("in.png");
        try (FileOutputStream out = new FileOutputStream(in)) {
            // PNG keeps the pixel colours exact for the comparisons below.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The load action takes its source as an Attribute holding a path, not as a plain
        // argument.
        final Attribute source = new Attribute();
        source.setPath(in.getPath());
        final Param load = act(188);
        load.setArg(0, source);
        final String flipped = new File(tmp.getRoot(), "flipped.png").getPath();
        final String turned = new File(tmp.getRoot(), "turned.png").getPath();
        final String grey = new File(tmp.getRoot(), "grey.png").getPath();
        // The image is saved three times; the last action repeats the second action's edit after
        // the image is gone and must fail.
        final List<String> status = run(load, act(190, 0), act(187, flipped, 100, false),
            act(191, 1, 1), act(187, turned, 100, false), act(189, 0, 0, 0, 50), act(193, 4, 2),
            act(185, 1, 200), act(187, grey, 100, true), act(190, 0));
        // the image is gone once saved with its delete flag
        assertEquals(status.toString(), "Err", status.get(status.size() - 1));
        Bitmap r = decode(flipped);
        // The first save has left and right swapped: blue at (0,0), red at (3,1).
        assertEquals(Color.BLUE, r.getPixel(0, 0));
        assertEquals(Color.RED, r.getPixel(3, 1));
        r = decode(turned);
        // The second save is 2 wide and 4 high, blue at top left (0,0) and red at bottom right
        // (1,3).
        assertEquals(2, r.getWidth());
        assertEquals(4, r.getHeight());
        assertEquals(Color.BLUE, r.getPixel(0, 0));
        assertEquals(Color.RED, r.getPixel(1, 3));
        // the top half of the turned image (blue), stretched back to 4x2 and greyed
        r = decode(grey);
        assertEquals(4, r.getWidth());
        // Integer division gives 255 * 11 / 100 = 2805 / 100 = 28, so the expected pixel is
        // rgb(28, 28, 28).
        final int g = (255 * 11) / 100;
        assertEquals(Color.rgb(g, g, g), r.getPixel(2, 1));
    }

    @Test
    public void enteredPassphraseBecomesTheKey() throws Exception {
        final File f = tmp.newFile("doc.txt");
        Files.write(f.toPath(), "doc".getBytes(StandardCharsets.UTF_8));
        // Built by hand instead of through run(), since the task stops to wait for a typed
        // passphrase and run() only waits for the end.
        task = SceneManager.newTempTask();
        task.setName("Key");
        task.getParams().add(act(436, "Passphrase?", "typed"));
        task.getParams().add(act(434, f.getPath(), "typed", false, false));
        Actions.end(service);
        ExecuteService.startTask(app, task, 0, -1, null, null, null);
        // Same start path as run(), with the recorded intent passed straight in.
        service = Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final long end = System.currentTimeMillis() + 20000;
        // Idling the main looper lets the service put up the "Enter Key" scene; the loop stops
        // when that scene is visible or after 20 seconds.
        while ((SceneWindow.get("Enter Key") == null || !SceneWindow.get("Enter Key").getScene().isVisible())
            && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        final SceneWindow window = SceneWindow.get("Enter Key");
        final Scene scene = window.getScene();
        // The task must still be waiting for input while the window is up.
        assertFalse("parked", task.isFinished());
        ((EditTextElement) scene.getElementByName("TextEdit1")).getEditText().setText("secret");
        // The text goes into TextEdit1 before Accept is clicked, so "secret" is the accepted
        // value.
        scene.getElementByName("Accept").getView().performClick();
        // Keeps idling the main looper while waiting, as the loop above did, until the task ends
        // or the same deadline passes.
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // encrypted with the key the passphrase gives, which is then forgotten
        assertFalse(CryptKeys.hasKey("typed"));
        // Setting the key again from "secret" must decrypt the file to the Base64 of "doc",
        // proving the typed text derived the key.
        CryptKeys.set("typed", "secret", null);
        assertEquals(android.util.Base64.encodeToString("doc".getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP),
            CryptKeys.decrypt("typed", read(new File(f + ".enc"))));
        // Removes the key so it does not stay in CryptKeys for later tests.
        CryptKeys.clear("typed");
        // the window map outlives the test
        window.close(true);
    }

    @Test
    public void rootActionsReportWhatSuAnswers() throws Exception {
        // a folder is made where su runs as root; no su, or no root, fails the action
        final File dir = new File(tmp.getRoot(), "made");
        final List<String> status = run(act(409, dir.getPath(), false, true));
        // Either outcome passes, the expected status following whether the folder exists
        // afterwards; the next run reads index 1 because the log still starts with this run's
        // status.
        assertEquals(Arrays.asList(dir.isDirectory() ? "OK" : "Err"), status);
        // no /system here: su (or its absence) refuses the remount
        assertEquals("Err", run(act(124, 0, true)).get(1));
    }
}
