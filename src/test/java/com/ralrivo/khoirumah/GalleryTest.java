/*
 * Launches Gallery182778 on a 360 by 640 dp xxhdpi screen and checks the thumbnail grid, the
 * detail screen, and the long-press menu with its wallpaper and share flows. It also checks
 * ColumnGridLayoutManager's column count. A media provider registered under MediaStore's authority
 * records the paths the app inserts. AsyncTasks run inline, and the shared thumbnail cache is
 * emptied before each test so thumbnails are decoded afresh.
 */
package com.ralrivo.khoirumah;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GalleryTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The action Robolectric records when an activity requests permissions.
     */
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Expected RGB of each photo's top-left pixel, by grid position 0 to 3.
     */
    private static final int[] COLOURS = { 0xC62828, 0x1565C0, 0x2E7D32, 0xF9A825 };

    private Application app;
    private Gallery182778 gallery;
    private RecyclerView recycler;

    /**
     * The media provider of a device with legacy storage, as this app targets: it takes the file
     * path (_data) of a new image and finds rows by it.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Paths of inserted rows; a row's id is its index plus 1.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
            // args[0] is the path being looked up: a known path gives one row with its id, and an
            // unknown one gives an empty cursor.
            int index = paths.indexOf(args[0]);
            if (index >= 0) cursor.addRow(new Object[] { index + 1 });
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // The first insert returns id 1, which is what query reports for that path at index 0.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private LegacyMediaProvider media;

    @Before
    public void open() {
        // Registered under MediaStore's authority, so the app's inserts and queries on image URIs
        // come here.
        media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The loader is a process-wide singleton, so thumbnails cached by an earlier test would
        // skip decoding; getInstance never reads its context, so null works.
        ThumbnailLoader.getInstance(null).cache.evictAll();
        app = RuntimeEnvironment.getApplication();
        gallery = Robolectric.buildActivity(Gallery182778.class).setup().get();
        recycler = gallery.findViewById(R.id.recycler);
        // Runs posted work, such as the thumbnails' onPostExecute, so the views are filled.
        Services.idle();
    }

    private static void assertColour(int expected, ImageView view) {
        int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
        // Alpha is masked off, and the remaining RGB value is compared within the given delta.
        assertEquals(expected, pixel & 0xFFFFFF, 0x030303);
    }

    private ContextMenu contextMenu(int position) {
        ContextMenu menu = new ContextMenuBuilder(gallery);
        // The row view fills the menu as it would on a long press.
        recycler.getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4 KiB at a time until end of stream, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private Intent chooserTarget(String chooserAction) {
        // Pops the next started activity, so each call consumes one.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real request in EXTRA_INTENT.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(chooserAction, target.getAction());
        return target;
    }

    @Test
    public void opensWithToolbarThumbnailsAndAdArea() {
        assertEquals("Gallery", gallery.getSupportActionBar().getTitle());
        // The top-level screen shows no up arrow.
        assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] entries = gallery.getResources().getStringArray(R.array.Gallery182778_photo_index_files);
        // One grid cell per entry in the index array; all must be laid out at this screen size.
        assertEquals(entries.length, recycler.getChildCount());
        for (int i = 0; i < entries.length; i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // 360 px is a third of the 1080 px screen width (360 dp times xxhdpi's factor of 3).
            assertEquals(360, thumbnail.getLayoutParams().width);
            assertEquals(360, thumbnail.getLayoutParams().height);
            assertColour(COLOURS[i], thumbnail);
        }
        // The ad area stays hidden.
        assertEquals(View.GONE, gallery.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void thumbnailIsSetOnlyWhileTheViewWaitsForIt() {
        ThumbnailLoader loader = ThumbnailLoader.getInstance(gallery);
        loader.cache.evictAll();
        String path = "Gallery182778/gallery_3/photo_2.jpg";
        ImageView view = new ImageView(gallery);
        view.setTag(path);
        // Not cached yet, so load starts the task and returns null; the tag names the same path.
        assertNull(loader.load(path, new ThumbnailTask(view, path)));
        // Retagging before idling makes onPostExecute see another file, so the view stays empty.
        view.setTag("Gallery182778/gallery_3/photo_3.jpg");
        Services.idle();
        assertNull(view.getDrawable());
        // doInBackground cached the thumbnail anyway, so the second load returns it at once.
        assertNotNull(loader.load(path, new ThumbnailTask(view, path)));
    }

    @Test
    public void tapOpensDetailScreenWithUpBackToGallery() {
        recycler.getChildAt(1).performClick();
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery182778_Content.class.getName(), detail.getComponent().getClassName());
        // Cell 1 passes index_position 1; the default of -1 would show the extra is missing.
        assertEquals(1, detail.getIntExtra("index_position", -1));

        Gallery182778_Content content = Robolectric.buildActivity(Gallery182778_Content.class, detail).setup().get();
        // The detail screen shows the same photo as thumbnail 1.
        assertColour(COLOURS[1], content.findViewById(R.id.photo));
        assertEquals("Gallery", content.getSupportActionBar().getTitle());
        assertTrue((content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(content).getNextStartedActivity();
        assertEquals(Gallery182778.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the existing gallery rather than stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void longPressOffersWallpaperAndShare() {
        ContextMenuBuilder menu = (ContextMenuBuilder) contextMenu(2);
        assertEquals("Photo", menu.getHeaderTitle().toString());
        assertEquals(2, menu.size());
        // Wallpaper is in group 1, and Share is in group 3 with item id 2.
        assertEquals(1, menu.getItem(0).getGroupId());
        assertEquals("Set as wallpaper", menu.getItem(0).getTitle().toString());
        assertEquals(3, menu.getItem(1).getGroupId());
        assertEquals("Share", menu.getItem(1).getTitle().toString());
        assertEquals(2, menu.getItem(1).getItemId());
    }

    @Test
    public void setAsWallpaperCopiesPhotoAndOffersIt() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // Item 0 of cell 0 is Set as wallpaper, and it reports the selection as handled.
        assertTrue(gallery.onContextItemSelected(contextMenu(0).getItem(0)));

        Intent attach = chooserTarget(Intent.ACTION_ATTACH_DATA);
        // The id 1 from the media provider's first insert becomes the intent's data.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Yanbu'a Jilid 1,2,3,4/wallpaper.jpg");
        // Exactly one row is inserted, for the copy's absolute path.
        assertEquals(List.of(copy.getAbsolutePath()), media.paths);
        // Cell 0 maps to photo_1.jpg, and the copy matches the asset byte for byte.
        assertArrayEquals(read(gallery.getAssets().open("Gallery182778/gallery_3/photo_1.jpg")),
                Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void wallpaperWaitsForThePermission() {
        MenuItem wallpaper = contextMenu(1).getItem(0);
        gallery.onContextItemSelected(wallpaper);
        // Without the grant the gallery requests the permission with code 2, which Robolectric
        // records as an activity start with the request action.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertEquals(PERMISSION_REQUEST, shadowOf(gallery).getNextStartedActivity().getAction());

        // When the permission is denied, no chooser follows.
        gallery.onRequestPermissionsResult(2, new String[] { WRITE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(gallery).getNextStartedActivity());
        // The grant is also set on the app, so a later check of the permission passes too.
        shadowOf(app).grantPermissions(WRITE);
        gallery.onRequestPermissionsResult(2, new String[] { WRITE }, new int[] { PackageManager.PERMISSION_GRANTED });
        chooserTarget(Intent.ACTION_ATTACH_DATA);
    }

    @Test
    public void rationaleDialogAsksForThePermissionAgain() {
        // When a rationale should be shown, a dialog appears instead of a request.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        gallery.onContextItemSelected(contextMenu(1).getItem(0));
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale instanceof AlertDialog);
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button is clicked, idling lets the dialog's handler request the
        // permission with code 2.
        Services.idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withoutAnAppForThePhotoTheStoreIsTriedThenFailureShown() {
        shadowOf(app).grantPermissions(WRITE);
        // With checkActivities, an intent that no installed activity handles throws
        // ActivityNotFoundException; the expected toast is the one showChooserInstall shows when
        // the store search cannot open.
        shadowOf(app).checkActivities(true);
        gallery.onContextItemSelected(contextMenu(0).getItem(0));
        assertEquals("Failed to set wallpaper", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void successToastOnlyAfterTheAppsOwnRequest() {
        // A wallpaper change the app did not ask for shows no toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Services.idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // Sets the private flag as if the app had just asked for the wallpaper; two changes then
        // give one toast, so the first change clears it.
        ReflectionHelpers.setField(gallery, "wallpaperPending", true);
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Services.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheAssetThroughTheProvider() throws Exception {
        // Item 1 of cell 3 is Share.
        assertTrue(gallery.onContextItemSelected(contextMenu(3).getItem(1)));

        Intent send = chooserTarget(Intent.ACTION_SEND);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Cell 3 maps to photo_4.jpg, named by its asset path under FileAssetProvider's authority.
        assertEquals("content://com.ralrivo.khoirumah.provider.FileAssetProvider/Gallery182778/gallery_3/photo_4.jpg",
                stream.toString());
        // The type comes from the file's extension through the provider's getType.
        assertEquals("image/jpeg", gallery.getContentResolver().getType(stream));
        // The bytes read through openAssetFile equal the asset's.
        assertArrayEquals(read(gallery.getAssets().open("Gallery182778/gallery_3/photo_4.jpg")),
                read(gallery.getContentResolver().openInputStream(stream)));
    }

    private int spanCountAtWidth(int width) {
        // A plain activity hosts the view, so the span count depends only on the width given here.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        RecyclerView view = new RecyclerView(host);
        // Created with a span count of 3.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(host, 3);
        view.setLayoutManager(manager);
        // The width is in pixels; the height is fixed at 500.
        frame.addView(view, new FrameLayout.LayoutParams(width, 500));
        // Lets layout run, so the manager has set its span count before it is read.
        Services.idle();
        return manager.getSpanCount();
    }

    @Test
    public void columnGridFollowsScreenWidthInPortrait() {
        // In portrait, 1000 px keeps 3 columns and 1500 px gives 4.
        assertEquals(3, spanCountAtWidth(1000));
        assertEquals(4, spanCountAtWidth(1500));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void columnGridKeepsItsSpanInLandscape() {
        // In landscape, 1500 px keeps 3 columns, where portrait gave 4.
        assertEquals(3, spanCountAtWidth(1500));
    }
}
