/*
 * Shows a grid, or optionally a list, of photo thumbnails drawn from bundled assets. Tapping a
 * thumbnail opens a content activity at that position, and a long press opens a context menu to
 * set the photo as wallpaper or share it. Setting a wallpaper first checks the storage write
 * permission. It then copies the asset into the public Pictures folder, finds or adds its
 * MediaStore row and offers it to a chooser, falling back to WallpaperManager when no chooser
 * target exists. The wallpaperChangePending flag links setAsWallpaper to the wallpaper-change
 * receiver, which is registered in onCreate and unregistered in onDestroy. The thumbnail size and
 * column count computed in onCreate are read later by each view holder.
 */
package net.mivorio.dev657924.app648290;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answers the base activity's hooks (analytics label, toolbar, parent reachability, layout)
 * through the overrides below and handles the context-menu actions itself.
 */
public class Gallery100900 extends MivorioActivity
{
    /** Class to hold a reference to the ActivityHelper class for this activity. */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /** The resource id of the app's label, looked up in onCreate. */
    int appLabelResId = -1;
    /** Flag to indicate pending wallpaper change. */
    private boolean wallpaperChangePending = false;
    /** Broadcast receiver to detect changes to the device's wallpaper. */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /** The adapter for this {@link RecyclerView}. */
    PhotoGridAdapter photoAdapter;
    /**
     * Chosen in onCreate from layoutType: a GridLayoutManager for 1, a LinearLayoutManager
     * otherwise.
     */
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int pendingIndex = -1;

    /** Photo set should include an option to allow setting photos as wallpapers. */
    private boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
    /** Photo set should include an option to allow sharing photos. */
    private boolean canShare = true;

    /** Edge length of a thumbnail in pixels. */
    private int thumbnailSize = 0;
    /** Number of grid columns. */
    private int columnCount = 0;
    /** 0 = list layout, 1 = grid layout. */
    private int layoutType = 1;

    /** Used to track photo when requesting a permission. */
    private int selectedPhotoIndex;
    /** Used to track permission request code when requesting a permission. */
    int pendingPermissionRequestCode;

    /**
     * Copy a photo asset to a more permanent location
     */
    private Uri copyPhotoToStorage(int photoIndex, boolean forWallpaper)
    {
        // Works out a target name from the asset path, then builds a unique file in Pictures/Rain
        // Sounds, copies the asset bytes into it and asks the media scanner to index it. For
        // example, a wallpaper copy of "…/sunset.jpg" becomes wallpaper.jpg, or wallpaper1.jpg if
        // that already exists.
        Uri newFileUri = null;
        String srcFileName = getPhotoFilePath(photoIndex);

        // getPhotoFilePath returns an empty string when the array has no file name at this index,
        // so nothing is copied.
        if(srcFileName != "")
        {
            Uri srcFileUri = Uri.parse(srcFileName);

            if(srcFileUri != null)
            {
                // For "Gallery100900/…/sunset.jpg" the last segment is "sunset.jpg". The last dot
                // is at 6, so the extension keeps its dot: ".jpg".
                String fileName = srcFileUri.getLastPathSegment();
                int dotPos = fileName.lastIndexOf(".");
                String imageName = fileName;
                String fileExt = fileName.substring(dotPos);

                // Wallpaper copies all share the base name "wallpaper", so repeated sets give
                // wallpaper.jpg, wallpaper1.jpg and so on. Other copies keep the asset's own base
                // name.
                if(forWallpaper)
                {
                    imageName = "wallpaper";
                    if(fileName == null || "".equals(fileName))
                    {
                        fileExt = ".jpg";
                    }
                    else
                    {
                        dotPos = fileName.lastIndexOf(".");
                        fileExt = fileName.substring(dotPos);
                    }
                }
                else
                {
                    if(fileName == null || "".equals(fileName))
                    {
                        imageName = "image";
                        fileExt = ".jpg";
                    }
                }

                File path = null;
                // From API 8 the public Pictures directory comes from the platform. Earlier builds
                // assemble the same path by hand from the storage root, and both end in the "Rain
                // Sounds" folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Rain Sounds");
                }
                else
                {
                    path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Rain Sounds");
                }
                // Make sure the path directory exists.
                if(!path.exists())
                {
                    path.mkdirs(); //create folders where write files
                }
                String newFileBase = "";
                String newFileUrl = null;
                File newFile = null;

                newFileBase = path.getAbsolutePath();
                if (newFileBase != null)
                {
                    newFileUrl = buildUniqueFileUrl (newFileBase, imageName, fileExt);
                }
                if (newFileUrl != null)
                {
                    newFileUri = Uri.parse(newFileUrl);
                    if(newFileUri != null)
                    {
                        newFile = new File(newFileUri.getPath());
                    }
                }
                if(newFile != null)
                {
                    try
                    {
                        // Opening the asset as a file descriptor throws IOException if it can't be
                        // opened that way, and the catch below handles it.
                        copyAssetToFile(getResources().getAssets().openFd(srcFileName), newFile);
                        // The scan broadcast is asynchronous, so setAsWallpaper cannot rely on the
                        // MediaStore row being there yet and inserts one itself when its query
                        // finds none.
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri);
                        sendBroadcast(mediaScanIntent);
                    }
                    catch (IOException e)
                    {
                        // No partial file is left, so the caller's exists check sees the failure.
                        newFile.delete();
                        e.printStackTrace();
                    }

                }
            }
        }
        // Null when the photo has no asset path or no target file was built. Otherwise this is the
        // intended file's URI even if the copy failed, which leaves no file, so callers check that
        // the file exists.
        return newFileUri;
    }

    /**
     * Appends a number to the end of a filename to create a unique filename.
     */
    private static String buildUniqueFileUrl(String fileBaseUrl, String fileName, String fileExtension)
    {
        int index = 0;
        String uniqueName = fileName + fileExtension;
        File testfile = new File(fileBaseUrl, uniqueName);

        while (testfile.exists())
        {
            index++;
            uniqueName = fileName + index + fileExtension;
            testfile = new File(fileBaseUrl, uniqueName);
        }
        // An absolute base path starts with "/", so the result has three slashes after "file:",
        // which Uri.parse reads as a file path.
        return ("file://" + fileBaseUrl + File.separator + uniqueName);
    }

    /**
     * Copy an asset to a file.
     */
    private static void copyAssetToFile(AssetFileDescriptor srcFileDescriptor, File dstFile) throws IOException
    {
        InputStream inStream = null;
        OutputStream outStream = null;

        try
        {
            // Copies in 8 KB blocks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[8192];
            inStream = new BufferedInputStream(srcFileDescriptor.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(dstFile));

            int n;
            while ((n = inStream.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, n);
            }
        }

        catch (IOException e)
        {
            e.printStackTrace();
            // Rethrown after logging so that copyPhotoToStorage deletes the partial file.
            throw e;
        }
        finally
        {
            // Closing the buffered output flushes its last block, so a close failure also means an
            // incomplete copy and is rethrown.
            try
            {
                if (inStream != null)
                {
                    inStream.close();
                }
                if (outStream != null)
                {
                    outStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context-menu items carry the photo's adapter position as their item id and the action as
        // their group id: 1 for wallpaper, 3 for share. onCreateContextMenu below builds them this
        // way.
        boolean returnValue = true;

        switch (item.getItemId())
        {
            // Item id -1 is not a photo position, so the base class handles it.
            case -1:
                returnValue = super.onContextItemSelected(item);
                break;
            default:
                switch (item.getGroupId())
                {
                    case 1:
                    {
                        if (canSetWallpaper)
                        {
                            final String message;
                            final int photoIndex = item.getItemId();
                            // The code and index are stored first because the permission flow may
                            // finish later, in the dialog listener or in
                            // onRequestPermissionsResult.
                            pendingPermissionRequestCode = 2;
                            selectedPhotoIndex = photoIndex;
                            // The copy goes to shared external storage, which needs
                            // WRITE_EXTERNAL_STORAGE to be granted.
                            if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                // When the user has already refused once, a dialog explains the
                                // request. OK asks again, while Cancel or a dismissal leaves
                                // things as they are.
                                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                {
                                    message = getString(R.string.file_save_permission_request);
                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                                    {
                                        public final void onClick (DialogInterface dialog, int button)
                                        {
                                            switch (button)
                                            {
                                                case DialogInterface.BUTTON_NEUTRAL:
                                                    break;
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Gallery100900.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    };
                                    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                                }
                                else
                                {
                                    // The literal 2 is the same code stored in
                                    // pendingPermissionRequestCode, so the result is routed to the
                                    // wallpaper case.
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                }
                            }
                            else
                            {
                                // Permission is already granted, so the wallpaper flow runs
                                // straight away.
                                setAsWallpaper(photoIndex);
                            }
                        }
                        break;
                    }
                    // This class adds no menu items in group 2, so this case takes no action.
                    case 2:
                    {
                        break;
                    }
                    case 3:
                    {
                        if (canShare)
                        {
                            Intent shareIntent = null;
                            final int photoIndex = item.getItemId();
                            if(canShare)
                            {
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                // The type is always image/jpeg, whatever the asset's extension.
                                shareIntent.setType("image/jpeg");
                                String srcFilePath = getPhotoFilePath(photoIndex);
                                if(srcFilePath != "")
                                {
                                    // The stream URI is the asset path appended to the app's
                                    // FileAssetProvider authority, so the photo is shared without
                                    // being copied to storage first.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev657924.app648290.provider.FileAssetProvider/" + srcFilePath));
                                    shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                                }
                                else
                                {
                                    // With no asset path for this index, nothing is launched.
                                    shareIntent = null;
                                }
                            }
                            if(shareIntent != null)
                            {
                                startActivity (shareIntent);
                            }
                        }
                        break;
                    }
                    // Groups other than 1, 2 and 3 go to the base class.
                    default:
                    {
                        returnValue = super.onContextItemSelected(item);
                        break;
                    }
                }
                break;
        }
        return returnValue;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Returns the class names listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Returns the asset path of the photo at the given index, or an empty string. */
    private String getPhotoFilePath(int index)
    {
        // Full-size photos come from the photo_files array, while the grid's thumbnails come from
        // photo_index_files; position i in the grid uses entry i here. The index must be within
        // the array, and an empty entry yields "".
        String photoFilePath = "";

        String[] photoFiles = getResources().getStringArray(R.array.Gallery100900_photo_files);

        if(photoFiles[index] != "")
        {
            // For an entry "a.jpg" this gives "Gallery100900/gallery_648290_657924_100900/a.jpg",
            // the same folder the adapter loads thumbnails from.
            photoFilePath = "Gallery100900/gallery_648290_657924_100900/" + photoFiles[index];
        }
        return photoFilePath;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before the rest of setup. onDestroy unregisters it, so the pair spans the
        // whole activity lifetime.
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        // -1 marks the label as not yet looked up.
        if (appLabelResId == -1)
        {
            appLabelResId = AppLabel.getLabelResId(this);
        }

        setToolbarTitle(R.string.Gallery100900_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // When the layout has no recycler, no adapter is built, but ads still load below.
        if(recyclerView != null)
        {
            WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // Three thumbnails fit across the shorter screen side, then the column count is
            // rounded up and the size recomputed to fill the width. At 1080×1920: min(360,
            // 640)=360, 1080/360=3 columns, size 360. At 1920×1080: 360, 1920/360=5, 5<5.33 gives
            // 6 columns, size 1920/6=320.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            if(columnCount < ((double) display.getWidth() / thumbnailSize))
            {
                columnCount++;
            }
            thumbnailSize = display.getWidth() / columnCount;

            // Items never change the recycler's own size, so it can skip remeasuring when the data
            // changes.
            recyclerView.setHasFixedSize(true);
            switch (layoutType)
            {
                case 0:
                {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1:
                {
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                }
                default:
                {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            recyclerView.setLayoutManager(layoutManager);
            photoAdapter = new PhotoGridAdapter(this);
            if(layoutType == 1)
            {
                // Spacing is added only between grid cells; the list layout has none.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(photoAdapter);
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the registration made in onCreate for the same receiver instance.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Code 2 is the storage request sent before setting a wallpaper.
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Resumes with the photo saved in onContextItemSelected before the request.
                    setAsWallpaper(selectedPhotoIndex);
                }
                else
                {
                    // Denied, so no copy or wallpaper change is attempted.
                    return;
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Adds a photo copied to shared storage to the media store. Before Android 10 the row points at
     * the file's path; from Android 10 the media store takes no _data, so the row is named and then
     * given the photo's bytes. Null when the row can't be made or filled.
     */
    static Uri insertIntoMediaStore(ContentResolver resolver, File file)
    {
        // Returns the new row's content URI, used below as the image the chooser receives.
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri))
        {
            // Files.copy needs API 26, which holds here because this branch only runs from Android
            // 10.
            java.nio.file.Files.copy(file.toPath(), out);
            return uri;
        }
        catch (IOException e)
        {
            // Null makes setAsWallpaper show the failure toast instead of opening a chooser.
            return null;
        }
    }

    /**
     * Chooses between setting the wallpaper directly from the asset stream and offering a
     * MediaStore copy to an ACTION_ATTACH_DATA chooser. When no activity handles the chooser, it
     * falls back to IntentFallbackHelper, or else to the direct path. Callers must already hold
     * storage permission for the copy path.
     */
    private void setAsWallpaper(int index)
    {
        Uri imageFileUri = null;
        if(canSetWallpaper)
        {
            // Older devices without chooser support set the wallpaper directly from the asset.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !IntentFallbackHelper.hasChooserSupport())
            {
                String srcFilePath = getPhotoFilePath(index);
                if(srcFilePath != "")
                {
                    try
                    {
                        InputStream file;
                        // Raised before setStream so the broadcast it triggers finds the flag and
                        // shows the success toast.
                        wallpaperChangePending = true;
                        file = getResources().getAssets().open(srcFilePath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try
                        {
                            manager.setStream(file);
                        }
                        finally
                        {
                            file.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // Lowered again so that a later, unrelated wallpaper change shows no
                        // success toast.
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                if(canSetWallpaper)
                {
                    String srcFilePath = getPhotoFilePath(index);
                    if(srcFilePath != "")
                    {
                        // canSetWallpaper is true here, so the copy is named "wallpaper",
                        // "wallpaper1" and so on.
                        Uri copiedFileUri = copyPhotoToStorage(index, canSetWallpaper);
                        Cursor cursor;
                        File file = new File(copiedFileUri.getPath());
                        String filePath = file.getAbsolutePath();
                        // Looks for a MediaStore row whose file path matches the copy, for example
                        // one added by an earlier scan. Its _ID gives a content URI for that
                        // image.
                        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                        if (cursor != null && cursor.moveToFirst())
                        {
                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageFileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                        }
                        else
                        {
                            // A failed copy leaves no file, so no row is inserted and the failure
                            // toast below is shown.
                            if (file.exists())
                            {
                                imageFileUri = insertIntoMediaStore(getContentResolver(), file);
                            }
                        }
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                        if (imageFileUri != null)
                        {
                            // ACTION_ATTACH_DATA with an image URI lets the user pick an app that
                            // sets images as wallpaper or attaches them elsewhere.
                            Intent setAsWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsWallpaperIntent.setDataAndType(imageFileUri, "image/*");
                            setAsWallpaperIntent.putExtra("mimeType", "image/*");
                            Intent chooserIntent = Intent.createChooser(setAsWallpaperIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chosen app start in its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try
                            {
                                startActivity(chooserIntent);
                            }
                            catch (ActivityNotFoundException anf)
                            {
                                if(IntentFallbackHelper.hasFallback())
                                {
                                    IntentFallbackHelper.launchFallback(this);
                                }
                                else
                                {
                                    try
                                    {
                                        // Same direct WallpaperManager path as on older devices,
                                        // reading the original asset rather than the copy.
                                        if(srcFilePath != "")
                                        {
                                            try
                                            {
                                                InputStream stream;
                                                wallpaperChangePending = true;
                                                stream = getResources().getAssets().open(srcFilePath);
                                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                                try
                                                {
                                                    manager.setStream(stream);
                                                }
                                                finally
                                                {
                                                    stream.close();
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                wallpaperChangePending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    }
                                    catch (NullPointerException npe)
                                    {

                                    }
                                }
                            }
                        }
                        else
                        {
                            // The copy or its MediaStore entry failed, so there is no image to offer.
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds one thumbnail per entry of photo_index_files. Bitmaps come from BitmapCache, which is
     * handed a ThumbnailLoadTask for each view.
     */
    public final class PhotoGridAdapter extends RecyclerView.Adapter
    {
        private BitmapCache imageCache = null;

        int photoNamesArrayId = R.array.Gallery100900_photo_index_files;
        /**
         * These initializers run during construction and use the outer activity's resources, so
         * the adapter can only be built once the activity exists, as onCreate does.
         */
        Resources resources = getResources();
        String[] photoFileNames = resources.getStringArray(photoNamesArrayId);

        private final LayoutInflater inflater;

        private Context context;

        public PhotoGridAdapter(Context context)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

            this.imageCache = BitmapCache.getInstance(context);
        }

        @Override
        public final int getItemCount()
        {
            // The count follows the thumbnail array. Positions are also used as indexes into
            // photo_files for wallpaper and share, so the two arrays must line up.
            return photoFileNames.length;
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            ImageView thumbnailView = null;

            public PhotoViewHolder(View itemView)
            {
                super(itemView);
                itemView.setOnClickListener(this);
                // Without either action there is nothing to show, so no context menu is
                // registered.
                if(canSetWallpaper || canShare)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
                if(thumbnailView != null)
                {
                    // Each thumbnail is a square thumbnailSize pixels wide, so columnCount cells
                    // fill the screen width.
                    thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v)
            {
                // The position is taken at click time so that it matches the current adapter data.
                int position = getAdapterPosition();
                Class contentActivityClass = null;
                try
                {
                    contentActivityClass = Class.forName("net.mivorio.dev657924.app648290.Gallery100900_Content");
                    Intent contentIntent = new Intent(Gallery100900.this, contentActivityClass);
                    contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The content activity receives the tapped position under "index_position".
                    // CLEAR_TOP reuses an existing instance of it in the task instead of stacking
                    // another.
                    contentIntent.putExtra("index_position", position);
                    ActivityLauncher.launch(Gallery100900.this, contentIntent);
                }
                catch(ClassNotFoundException cnfe)
                {
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
            {
                // For the third thumbnail (position 2) this adds items (group 1, id 2) and (group
                // 3, id 2), which onContextItemSelected maps back to photo 2.
                int position = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if(canSetWallpaper)
                {
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if(canShare)
                {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;
            if(photoViewHolder != null && photoViewHolder.thumbnailView != null)
            {
                // Same asset folder as getPhotoFilePath, but named from the thumbnail array.
                String assetFileName = "Gallery100900/gallery_648290_657924_100900/" + photoFileNames[position];
                ThumbnailLoadTask task = new ThumbnailLoadTask(photoViewHolder.thumbnailView, assetFileName);
                // The tag records which asset this view is waiting for. A drawable the cache
                // returns at once is shown immediately and the tag is cleared.
                photoViewHolder.thumbnailView.setTag(assetFileName);
                BitmapDrawable bitmapDrawable = imageCache.loadBitmap(assetFileName, task);
                if(bitmapDrawable != null)
                {
                    photoViewHolder.thumbnailView.setImageDrawable(bitmapDrawable);
                    photoViewHolder.thumbnailView.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because the RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            PhotoViewHolder viewHolder = new PhotoViewHolder(view);
            return viewHolder;
        }
    }

    /**
     * Listens for ACTION_WALLPAPER_CHANGED and, as an inner class, reads the activity's pending
     * flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // The flag is cleared after the toast, so each direct set produces at most one success
            // message.
            if (wallpaperChangePending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }
}
