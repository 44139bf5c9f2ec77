package com.BravaBex.minecraftSkins.online.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.BravaBex.minecraftSkins.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import ads.BannerAdView;

/**
 * Drives ActivityMapDetail under Robolectric against a local HttpServer, which answers each path
 * from the served map or with 404. Each test opens the screen with an Intent built as ActivityMain
 * builds it, clicks buttons and dialog views, then checks views, started activities, toasts and
 * files in external storage. Background work is awaited with waitFor, which alternates real sleeps
 * with runs of the main looper so that posted callbacks run. The gate latch lets a test hold every
 * response while it looks at the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapDetailTest {

    /**
     * Maps a request path to its body; it is concurrent because the server thread reads it while a
     * test may replace an entry, as the retry test does.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    /** The server answers once this is open: Install holds it until the progress dialog is laid out. */
    private CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which link() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // With the default count of 0 this returns at once; a test that sets a new latch
                // holds every request until countDown.
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, which goes with the 404 for any
            // path not in served.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String link(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A null preview is left out of the Intent, not put as a null extra.
     */
    private ActivityMapDetail open(String mapLink, String preview1, String preview2, String preview3) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMapDetail.class)
                .putExtra(ActivityMapDetail.EXTRA_MAP_LINK, mapLink)
                .putExtra(ActivityMapDetail.EXTRA_DESCRIPTION, "A castle on a hill");
        if (preview1 != null) intent.putExtra(ActivityMapDetail.EXTRA_PREVIEW_1, preview1);
        if (preview2 != null) intent.putExtra(ActivityMapDetail.EXTRA_PREVIEW_2, preview2);
        if (preview3 != null) intent.putExtra(ActivityMapDetail.EXTRA_PREVIEW_3, preview3);
        // setup() creates, starts and resumes the activity and makes it visible, so views are laid
        // out before the test acts.
        return Robolectric.buildActivity(ActivityMapDetail.class, intent).setup().get();
    }

    private ActivityMapDetail open(String mapLink) {
        return open(mapLink, null, null, null);
    }

    /** Runs the main looper until the condition holds, for the work of background threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit: each round gives other threads 20 ms of real time, then runs 20 ms of
        // main-looper tasks, such as the image loader's mainHandler posts.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A PNG of the given width and 2 pixels high; tests tell pages apart only by this width.
     */
    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    private static int imageWidth(View page) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) page).getDrawable();
        // 0 stands for a page that has no drawable yet.
        return drawable == null ? 0 : drawable.getBitmap().getWidth();
    }

    /**
     * Arguments alternate entry name and text, so the count must be even.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void showsDescriptionPreviewPagesAndDots() throws Exception {
        // Only the first and third previews are served; the second is passed as null.
        served.put("/one.png", png(3));
        served.put("/three.png", png(5));
        ActivityMapDetail activity = open(link("/pack.zip"), link("/one.png"), null, link("/three.png"));
        // With the ViewPager's default offscreen limit of 1, page 1 keeps pages 0 and 2 alive as
        // well, so all three exist as children.
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("A castle on a hill", activity.descriptionView.getText().toString());
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals(3, activity.indicator.getChildCount());
        assertEquals(3, activity.viewPager.getChildCount());
        // Widths 3 and 5 tie each page to its own link, so a swapped image would fail.
        waitFor(() -> imageWidth(activity.viewPager.getChildAt(0)) == 3
                && imageWidth(activity.viewPager.getChildAt(2)) == 5);
        // The null preview still counts as a page but never gets a drawable.
        assertNull(((ImageView) activity.viewPager.getChildAt(1)).getDrawable());
    }

    @Test
    public void homeReleasesBannerAndOpensMain() {
        ActivityMapDetail activity = open(link("/pack.zip"));
        RelativeLayout banner = activity.findViewById(R.id.banner_adview);
        // The screen must have put exactly one BannerAdView into banner_adview; after home it must
        // be empty.
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof BannerAdView);

        activity.homeButton.performClick();

        assertEquals(0, banner.getChildCount());
        assertEquals(ActivityMain.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows that the screen both started ActivityMain and called finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishes() {
        ActivityMapDetail activity = open(link("/pack.zip"));
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installUnpacksWorldsAndShowsPlay() throws Exception {
        // Two World1 entries, one in a subfolder, one World2 entry, and "../x", which points above
        // the target folder; the checks below require "../x" to be written neither above nor
        // inside minecraftWorlds.
        byte[] pack = zip("World1/level.dat", "first", "World1/db/000001.ldb", "nested",
                "World2/level.dat", "second", "../x", "climbs out");
        served.put("/pack.zip", pack);
        ActivityMapDetail activity = open(link("/pack.zip"));
        // Closed only after open() and before the click, so the download waits while a second of
        // looper time lays out the progress dialog.
        gate = new CountDownLatch(1);

        activity.installButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gate.countDown();
        waitFor(() -> activity.resultDialog != null && activity.resultDialog.isShowing());

        // Worlds are expected under games/com.mojang/minecraftWorlds in external storage, at the
        // paths the zip gives them.
        File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        assertEquals("first", read(new File(worlds, "World1/level.dat")));
        assertEquals("nested", read(new File(worlds, "World1/db/000001.ldb")));
        assertEquals("second", read(new File(worlds, "World2/level.dat")));
        assertFalse(new File(worlds.getParentFile(), "x").exists());
        assertFalse(new File(worlds, "x").exists());
        // At the end the progress views show 100 % and the byte count, for example "500 B" for a
        // 500-byte pack, and the title has switched to the unpacking text.
        assertEquals("100 %", activity.counterView.getText().toString());
        assertEquals(pack.length + " B", activity.totalView.getText().toString());
        assertEquals(activity.getString(R.string.dialogue_unpack_map), activity.titleView.getText().toString());

        // download_done belongs to the result dialog; clicking it swaps the install button for
        // play.
        activity.resultDialog.findViewById(R.id.download_done).performClick();

        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        assertEquals(View.GONE, activity.installButton.getVisibility());
        // The cache folder must exist and be empty: list() returns null for a missing folder, so
        // this line would throw.
        assertEquals(0, new File(worlds, "cache").list().length);
    }

    @Test
    public void failedDownloadOffersRetryAndClose() throws Exception {
        // /pack.zip is not served yet, so the first attempt gets a 404 and the failure dialog
        // offers try_btn.
        ActivityMapDetail activity = open(link("/pack.zip"));
        activity.installButton.performClick();
        waitFor(() -> activity.resultDialog != null && activity.resultDialog.isShowing());
        AlertDialog firstFailure = activity.resultDialog;
        assertTrue(firstFailure.findViewById(R.id.try_btn).isShown());

        // The retry finds a pack that cannot be unpacked: a world's folder name is taken by a file.
        served.put("/pack.zip", zip("World1", "a file", "World1/level.dat", "first"));
        // Retry closes the failure dialog and shows the progress dialog at once, before the new
        // request runs.
        firstFailure.findViewById(R.id.try_btn).performClick();
        assertFalse(firstFailure.isShowing());
        assertTrue(activity.downloadDialog.isShowing());
        // The second failure brings a new dialog object, so the wait compares dialogs by identity.
        waitFor(() -> activity.resultDialog != firstFailure && activity.resultDialog.isShowing());

        // close_btn on the failure dialog both dismisses it and finishes the screen.
        activity.resultDialog.findViewById(R.id.close_btn).performClick();
        assertFalse(activity.resultDialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingProgressDialogCancelsDownload() {
        ActivityMapDetail activity = open(link("/missing.zip"));
        activity.installButton.performClick();
        assertTrue(activity.downloadDialog.isShowing());

        // Clicked right after install, without running the looper, while the request for a path
        // that is never served is still pending.
        activity.downloadDialog.findViewById(R.id.close_btn).performClick();

        assertFalse(activity.downloadDialog.isShowing());
        assertEquals("Download Failed !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playLaunchesTheGameOnlyWhenInstalled() {
        ActivityMapDetail activity = open(link("/pack.zip"));
        // minecraft_pe holds the package name that play looks for.
        String game = activity.getString(R.string.minecraft_pe);

        activity.playButton.performClick();
        // With the package absent, play shows the minecraft_no_installed toast and starts nothing.
        assertEquals(activity.getString(R.string.minecraft_no_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Registers the package, a launcher activity and a MAIN/LAUNCHER filter, so that a launch
        // for this package resolves to launcher.
        PackageInfo info = new PackageInfo();
        info.packageName = game;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(game, game + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        activity.playButton.performClick();
        assertEquals(launcher, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void formatSizeUsesPowersOf1024() {
        ActivityMapDetail activity = open(link("/pack.zip"));
        // MapDownloadTask is an inner class, so it is created through an activity instance, and
        // formatSize is called on it directly.
        ActivityMapDetail.MapDownloadTask task = activity.new MapDownloadTask(activity, link("/pack.zip"));
        // Zero and negative sizes both give "0".
        assertEquals("0", task.formatSize(0));
        assertEquals("0", task.formatSize(-1));
        // 1536000 / 1024 / 1024 ≈ 1.46, shown as "1.5 MB", so units step by 1024 and one decimal
        // is kept.
        assertEquals("1.5 MB", task.formatSize(1536000));
    }
}
