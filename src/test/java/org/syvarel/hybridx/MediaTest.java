/*
 * Tests a page's media jobs under Robolectric: picking, cropping, camera capture and upload.
 * FakeMediaStore, registered under MediaStore's authority, holds three images and one video in
 * static rows backed by files in a temporary folder. setUp fills it, grants storage and camera
 * permissions, makes AsyncTasks run their work inline, and opens a RemoteActivity whose "HybridX"
 * bridge is called as the page would call it. Each flow posts a message and takes the intent
 * started for a result. It builds the next activity from that intent, clicks through, and hands
 * each result back up the chain with deliver. The page's answer is read from the last evaluated
 * script with reply.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivity;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPreviewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Media jobs of a page: pick (images, a video, cancel, crop), capture and upload, with images and
 * a video in a MediaStore that stands for the device's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * A fresh folder per test holds the media files; it is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's MediaStore: rows of images and videos, each backed by a file. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test see the same rows;
         * setUp clears them before each test.
         */
        static final List<Map<String, Object>> rows = new ArrayList<>();
        /**
         * Must be set before add is called, since each row's file path is built from it.
         */
        static File dir;

        /**
         * The id is the 1-based position at insert time: the fourth row gets 4. Mime type follows
         * the extension, and images go to bucket 10 "Camera", videos to bucket 11 "Movies".
         */
        static Map<String, Object> add(String kind, String name, long dateTaken, long duration) {
            Map<String, Object> row = new HashMap<>();
            row.put("kind", kind);
            row.put("_id", (long) rows.size() + 1);
            row.put("_data", new File(dir, name).getPath());
            row.put("mime_type", name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg");
            row.put("bucket_id", kind.equals("video") ? 11 : 10);
            row.put("bucket_display_name", kind.equals("video") ? "Movies" : "Camera");
            row.put("datetaken", dateTaken);
            row.put("duration", duration);
            rows.add(row);
            return row;
        }

        /**
         * Matches the uri's last segment against each id; a table uri ends in "media", so it
         * matches none and gives null.
         */
        static Map<String, Object> row(Uri uri) {
            for (Map<String, Object> r : rows) {
                if (uri.getLastPathSegment().equals(String.valueOf(r.get("_id")))) {
                    return r;
                }
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns are exactly the requested projection; a column the row lacks comes back
            // null.
            MatrixCursor cursor = new MatrixCursor(projection);
            String kind = uri.getPathSegments().get(1);
            // Only the media tables are kept: a thumbnails query finds nothing.
            for (Map<String, Object> r : rows) {
                if (r.get("kind").equals(kind) && uri.getPathSegments().get(2).equals("media")
                        && (uri.getPathSegments().size() < 4 || r == row(uri))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = r.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The display name becomes the file name and decides the mime type; the row is dated
            // now with no duration. Its id appended to the table uri gives the new item's uri,
            // e.g. the fifth row gives .../images/media/5.
            Map<String, Object> r = add(uri.getPathSegments().get(1), values.getAsString("_display_name"), System.currentTimeMillis(), 0);
            return ContentUris.withAppendedId(uri, (Long) r.get("_id"));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            Map<String, Object> r = row(uri);
            try {
                File file = new File((String) r.get("_data"));
                // Makes sure a just-inserted row has a file to open; an existing file is kept as
                // it is.
                file.createNewFile();
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
                // The media framework reads a video's length from the file it is handed, and
                // refuses a file it cannot read.
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(pfd.getFileDescriptor()),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(r.get("duration")));
                // A test sets this flag on a row so the metadata retriever fails for that row's
                // file.
                if (r.containsKey("unreadable")) {
                    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(pfd.getFileDescriptor()),
                            new IllegalArgumentException("setDataSource failed"));
                }
                return pfd;
            } catch (Exception e) {
                // An unknown uri gives a null row, and the NullPointerException lands here
                // together with any I/O failure.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes only the row; its file stays in the folder.
            return rows.remove(row(uri)) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The remote page each test starts from; bridge is its "HybridX" interface, whose messages
     * take a name and one JSON argument.
     */
    private RemoteActivity page;
    private WebBridge bridge;
    /**
     * The intent that opened the picker, kept so deliverToPage can return the picker's result to
     * the page.
     */
    private ShadowActivity.IntentForResult pick;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore.dir = folder.getRoot();
        FakeMediaStore.rows.clear();
        // Dates spaced a second apart make the newest-first order a.png, b.png, c.jpg, then the
        // video. Ids are 1 to 3 for the images and 4 for the video.
        long now = System.currentTimeMillis();
        image("a.png", 800, 600, Color.RED, now - 1000);
        image("b.png", 640, 480, Color.GREEN, now - 2000);
        image("c.jpg", 300, 200, Color.BLUE, now - 3000);
        // The graphics runtime sets up its JNI constants on the first call that needs them, through a
        // JNIEnv that it keeps in one global: two threads that make that call at once (Glide's decode
        // threads in the picker's grid) can leave one using the other's JNIEnv, and the JVM then aborts.
        // A descriptor decode here, before any such thread starts, sets them up on this thread.
        try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), "a.png"))) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        // The video file is empty; its 2500 ms length comes from the metadata openFile registers,
        // not from the file.
        new FileOutputStream(new File(folder.getRoot(), "clip.mp4")).close();
        FakeMediaStore.add("video", "clip.mp4", now - 4000, 2500);
        // Registering under MediaStore's authority sends the code's content-resolver calls for
        // media uris to the fake.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so no flow stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // AsyncTask background work runs at once on the calling thread, so the tests do not wait
        // on a task pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page = Robolectric.buildActivity(RemoteActivity.class,
                new Intent(app, RemoteActivity.class).putExtra("uri", "http://localhost/page.html")).setup().get();
        // Cast to WebBridge: this page's interface takes two-argument messages, unlike the H5
        // page's Bridge.
        bridge = (WebBridge) shadowOf(webView()).getJavascriptInterface("HybridX");
    }

    /**
     * Writes a real encoded file of the given size, so decoding it later yields w by h; the row is
     * added after the file exists.
     */
    private static void image(String name, int w, int h, int color, long dateTaken) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(new File(FakeMediaStore.dir, name))) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        FakeMediaStore.add("images", name, dateTaken, 0);
    }

    private WebView webView() {
        return page.findViewById(IdRes.WEB_VIEW);
    }

    private static void idle() {
        // Runs main-looper work due within 50 ms of the paused clock, short delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The page's callback call: "fn(ok,data)". */
    private String reply(String fn) {
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        int start = js.indexOf(fn + "(") + fn.length() + 1;
        // For a script "picked(true,[...]);picked=undefined" this returns "true,[...]". It only
        // works when the callback is the last script evaluated.
        return js.substring(start, js.indexOf(");" + fn + "=undefined"));
    }

    private ShadowActivity.IntentForResult started(Activity activity) {
        // Idling first lets the posted start run; the result is null when nothing was started.
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Opens the picker the page asked for and waits for its grid. */
    private MediaPickActivity openPicker(String args) throws InterruptedException {
        bridge.postAsyncMessage("pick", args);
        pick = started(page);
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, pick.intent).setup().get();
        RecyclerView grid = picker.findViewById(IdRes.RECYCLER_VIEW);
        // The loader fills the grid from its own thread, so the wait gives it real time.
        for (int i = 0; i < 100 && (grid.getAdapter().getItemCount() == 0 || grid.getChildCount() == 0); i++) {
            Thread.sleep(50);
            idle();
        }
        return picker;
    }

    private static View cell(Activity picker, int position) {
        RecyclerView grid = picker.findViewById(IdRes.RECYCLER_VIEW);
        // The position must be laid out; one off screen has no view holder.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What an activity ended with goes back to the one that started it, as Android does. */
    private static void deliver(ShadowActivity.IntentForResult open, Activity from, Activity to) {
        // The sender must have finished, or its result is not final.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(open.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private void deliverToPage(Activity picker) {
        // Only valid after openPicker, which sets pick.
        deliver(pick, picker, page);
    }

    @Test
    public void pickTwoImagesGivesTheirSizesAndThumbnails() throws Exception {
        MediaPickActivity picker = openPicker("{\"mime\":\"image/*\",\"multi\":true,\"level\":1,\"callback\":\"picked\"}");
        RecyclerView grid = picker.findViewById(IdRes.RECYCLER_VIEW);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The grid shows each image once the loader has it (the placeholder until then).
        android.widget.ImageView last = cell(picker, 2).findViewById(R.id.hx_grid_image);
        android.graphics.drawable.Drawable placeholder = last.getDrawable();
        // Waits up to 100 rounds of 20 ms for the last cell's drawable to change from the
        // placeholder.
        for (int i = 0; i < 100 && last.getDrawable() == placeholder; i++) {
            Thread.sleep(20);
            idle();
        }
        RecordingWebView.png(picker.getWindow().getDecorView(), "media-picker");
        // Cells 0 and 1 are the two newest images, a.png and b.png, hence 800x600 and 640x480
        // below.
        cell(picker, 0).findViewById(R.id.hx_grid_check).performClick();
        cell(picker, 1).findViewById(R.id.hx_grid_check).performClick();
        picker.findViewById(IdRes.CONFIRM_TEXT).performClick();
        deliverToPage(picker);

        String reply = reply("picked");
        assertTrue(reply, reply.startsWith("true,"));
        // substring(5) drops the leading "true,".
        JSONArray list = new JSONArray(reply.substring(5));
        assertEquals(2, list.length());
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            JSONObject item = list.getJSONObject(i);
            sizes.add(item.getInt("width") + "x" + item.getInt("height"));
            assertTrue(item.getLong("length") > 0);
            assertTrue(item.getString("thumbnail").startsWith("data:image/jpeg;base64,"));
            assertTrue(item.getString("preview").startsWith("data:image/jpeg;base64,"));
        }
        // Only the pair of sizes is checked, not their order.
        assertTrue(sizes.toString(), sizes.contains("800x600") && sizes.contains("640x480"));
    }

    @Test
    public void pickVideoGivesItsDuration() throws Exception {
        MediaPickActivity picker = openPicker("{\"mime\":\"video/*\",\"multi\":false,\"callback\":\"picked\"}");
        // In single-pick video mode a tapped cell opens the preview instead of returning at once.
        cell(picker, 0).performClick();
        ShadowActivity.IntentForResult open = started(picker);
        assertEquals(MediaPreviewActivity.class.getName(), open.intent.getComponent().getClassName());
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open.intent).setup().get();
        preview.findViewById(IdRes.CONFIRM_TEXT).performClick();
        deliver(open, preview, picker);
        deliverToPage(picker);

        JSONArray list = new JSONArray(reply("picked").substring(5));
        assertEquals(1, list.length());
        // The 2500 ms from the metadata arrives as 3 seconds, so the half second is not cut off.
        assertEquals(3, list.getJSONObject(0).getInt("duration"));
    }

    @Test
    public void pickOfAnUnreadableVideoStillAnswersThePage() throws Exception {
        // Row 3 is the video, the fourth row added.
        FakeMediaStore.rows.get(3).put("unreadable", true);
        MediaPickActivity picker = openPicker("{\"mime\":\"video/*\",\"multi\":false,\"callback\":\"picked\"}");
        cell(picker, 0).performClick();
        ShadowActivity.IntentForResult open = started(picker);
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open.intent).setup().get();
        preview.findViewById(IdRes.CONFIRM_TEXT).performClick();
        deliver(open, preview, picker);
        deliverToPage(picker);

        JSONArray list = new JSONArray(reply("picked").substring(5));
        // The reply still comes back, with duration 0 when the length cannot be read.
        assertEquals(0, list.getJSONObject(0).getInt("duration"));
    }

    @Test
    public void videoLengthInTheGridIgnoresAHalfHourZoneOffset() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // This zone is five and a half hours from UTC, so formatting the length as a clock time
        // would show 30 in the minutes. The default zone is JVM-wide, which is why it is restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            MediaPickActivity picker = openPicker("{\"mime\":\"video/*\",\"multi\":false,\"callback\":\"picked\"}");
            android.widget.TextView length = cell(picker, 0).findViewById(R.id.hx_grid_duration);
            // Here 2500 ms shows as whole seconds, 00:02.
            assertEquals("00:02", length.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSelectedImageTheScanAlsoFoundShowsOnceInItsFolder() {
        // Two separate objects share one uri and bucket: the grouping must count them as a single
        // item.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        MediaItem scanned = new MediaItem();
        MediaItem selected = new MediaItem();
        for (MediaItem item : new MediaItem[]{scanned, selected}) {
            item.setUri(uri);
            item.setBucketId(10);
            item.setBucketName("Camera");
        }
        // SelectedImages is a shared singleton, so it is cleared in finally to keep it from
        // reaching other tests.
        SelectedImages.getInstance().getImages().add(selected);
        try {
            for (MediaAlbum folder : ImageFolders.groupImages(page, new ArrayList<>(Arrays.asList(scanned)))) {
                assertEquals(folder.getTitle(), 1, folder.getThumbnails().size());
            }
        } finally {
            SelectedImages.getInstance().clearImages();
        }
    }

    @Test
    public void cancelledPickGivesFalse() throws Exception {
        MediaPickActivity picker = openPicker("{\"mime\":\"image/*\",\"multi\":true,\"callback\":\"picked\"}");
        // The albums: "all" and the camera's folder, chosen from the popup.
        android.widget.TextView folder = picker.findViewById(IdRes.FOLDER_TEXT);
        folder.performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView albums = (RecyclerView) popup.getContentView();
        assertEquals(2, albums.getAdapter().getItemCount());
        // The popup's list has not been laid out in this test; a manual 320x300 measure and layout
        // gives its rows view holders to click.
        albums.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 320, 300);
        albums.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(!popup.isShowing());
        assertEquals("Camera", folder.getText().toString());
        // Back ends the picker cancelled; the page's reply is "false," with no data.
        picker.findViewById(IdRes.BACK_BUTTON).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        deliverToPage(picker);
        assertEquals("false,", reply("picked"));
    }

    @Test
    public void cropGivesTheCroppedSize() throws Exception {
        MediaPickActivity picker = openPicker("{\"mime\":\"image/*\",\"multi\":false,\"edit\":true,\"callback\":\"picked\"}");
        // Newest first: the 800x600 image; the crop window starts 10% in from each side (640x480),
        // and the cut is scaled to fit in 400x400.
        cell(picker, 0).performClick();
        ShadowActivity.IntentForResult open = started(picker);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, open.intent).setup().get();
        crop.findViewById(R.id.hx_crop_done).performClick();
        deliver(open, crop, picker);
        deliverToPage(picker);

        // 640x480 scaled to fit 400x400 uses a factor of 400/640 = 0.625, giving 400x300.
        JSONObject item = new JSONArray(reply("picked").substring(5)).getJSONObject(0);
        assertEquals(400, item.getInt("width"));
        assertEquals(300, item.getInt("height"));
    }

    @Test
    public void unknownMimeTypeOpensNothing() {
        bridge.postAsyncMessage("pick", "{\"mime\":\"text/plain\",\"callback\":\"picked\"}");
        // text/plain opens no activity; the user is only shown a toast.
        assertNull(started(page));
        assertEquals(page.getString(R.string.capture_unknown_mime_tips), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The H5 page used by the capture tests; captureOnH5Page sets it.
     */
    private HybridActivity host;

    /** An H5 page asks for a photo; the camera app is started with the uri it must write to. */
    private ShadowActivity.IntentForResult captureOnH5Page() {
        Application app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(HybridActivity.class,
                new Intent(app, HybridActivity.class).putExtra("uri", "index.html")).setup().get();
        Bridge h5 = (Bridge) shadowOf(h5View()).getJavascriptInterface("HybridX");
        // The result of a page-module capture comes back as a native-page-result event carrying
        // requestCode 7.
        h5.postAsyncMessage("page", "capture", "{\"mime\":\"image/*\",\"level\":2,\"requestCode\":7}");
        ShadowActivity.IntentForResult camera = started(host);
        // The camera intent carries an EXTRA_OUTPUT uri; a row for it already exists in the fake
        // store.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        return camera;
    }

    private WebView h5View() {
        // The WebView is found by type, searching the whole window.
        return find(host.getWindow().getDecorView(), HybridView.class).getWebView();
    }

    @Test
    public void captureOnH5PageReturnsTheTakenImage() throws Exception {
        ShadowActivity.IntentForResult camera = captureOnH5Page();
        // The camera app writes its photo to the output uri it was given.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        // Writing goes through FakeMediaStore.openFile, which creates the file behind the output
        // uri.
        try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera returns no data intent, so the activity must read the photo from the output
        // uri.
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        String js = shadowOf(h5View()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'native-page-result'") && js.contains("e.requestCode=7;e.resultCode=-1;"));
        // e.data is a JSON string literal holding a JSON array; JSONTokener removes the quoting
        // before the array is parsed.
        String data = js.substring(js.indexOf("e.data=") + 7, js.indexOf(";return"));
        JSONObject item = new JSONArray((String) new org.json.JSONTokener(data).nextValue()).getJSONObject(0);
        // The reported path is the output uri itself.
        assertEquals(output.toString(), item.getString("path"));
        assertEquals(1200, item.getInt("width"));
        assertEquals(900, item.getInt("height"));
    }

    @Test
    public void cancelledCaptureLeavesNoEmptyPhoto() {
        ShadowActivity.IntentForResult camera = captureOnH5Page();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(FakeMediaStore.row(output));
        // Cancelling deletes the pre-inserted row, so no empty photo remains; resultCode 0 is
        // RESULT_CANCELED.
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FakeMediaStore.row(output));
        assertTrue(shadowOf(h5View()).getLastEvaluatedJavascript().contains("e.requestCode=7;e.resultCode=0;"));
    }

    @Test
    public void uploadReportsProgressAndTheServersReply() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"id\":42}"));
        server.start(0);
        // Id 2 is b.png.
        String path = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2).toString();
        bridge.postAsyncMessage("upload", new JSONObject().put("callback", "uploaded").put("progress", "sent")
                .put("params", new JSONObject().put("url", server.url("/upload").toString()).put("path", path)
                        .put("key", "photo").put("headers", new JSONObject().put("X-Token", "t1"))
                        .put("params", new JSONObject().put("name", "b"))).toString());
        // Running only two main-looper tasks, instead of idling, leaves the progress call as the
        // last evaluated script before the reply arrives.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        long size = new File(folder.getRoot(), "b.png").length();
        // Progress is reported as sent and total bytes; both equal the file's length once it is
        // all sent.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("sent(" + size + "," + size + ")"));
        idle();
        // The server's body reaches the page base64-encoded without line breaks and wrapped in
        // single quotes.
        assertEquals("true,'" + android.util.Base64.encodeToString("{\"id\":42}".getBytes(), android.util.Base64.NO_WRAP) + "'",
                reply("uploaded"));

        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        assertEquals("t1", request.getHeader("X-Token"));
        // The body is multipart: "name" as a form field, and the file under the key "photo" with
        // its own file name.
        assertTrue(body.contains("name=\"name\"") && body.contains("name=\"photo\"; filename=\"b.png\""));
        server.shutdown();
    }

    @Test
    public void uploadAnsweredWithCreatedReportsSuccess() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 201 answer counts as success as well as a 200.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":43}"));
        server.start(0);
        String path = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2).toString();
        bridge.postAsyncMessage("upload", new JSONObject().put("callback", "uploaded")
                .put("params", new JSONObject().put("url", server.url("/upload").toString()).put("path", path)).toString());
        idle();
        assertTrue(reply("uploaded"), reply("uploaded").startsWith("true,"));
        server.shutdown();
    }

    @Test
    public void mediaTasksWhoseScreenIsGoneReportFailure() {
        List<Boolean> results = new ArrayList<>();
        MediaTaskCallback callback = new MediaTaskCallback() {
            @Override
            public void onResult(int requestId, boolean success, String msg, String result) {
                results.add(success);
            }

            @Override
            public void onProgress(long current, long total) {
            }
        };
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // Given no screen, both tasks must report failure through the callback instead of
        // throwing; with inline execution the results arrive in call order.
        new MediaInfoTask(null, callback, 1).execute(uri);
        new ImageOptimizeTask(null, callback, 1, 2).execute(uri);
        idle();
        assertEquals(Arrays.asList(false, false), results);
    }

    /**
     * Depth-first search that returns the first match in child order, or null when nothing
     * matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
