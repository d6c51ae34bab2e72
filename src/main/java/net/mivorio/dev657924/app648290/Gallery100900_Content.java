/*
 * Shows a swipeable gallery of photos whose file names, titles and captions come from string-array
 * resources. Users can toggle captions, share the current photo, or set it as wallpaper. The pager
 * adapter builds one viewer fragment per file entry and keeps weak references to them, so a
 * caption change can reach pages that already exist. Page-change callbacks re-apply the caption
 * flag as pages come into view. Setting a wallpaper first checks storage permission, then either
 * streams the asset into WallpaperManager or copies it to public Pictures storage, finds its
 * MediaStore entry and offers a "set as" chooser.
 */
package net.mivorio.dev657924.app648290;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery100900_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Request code used by the rationale dialog; setAsWallpaper sets it to 2, which matches the
	 * literal case 2 that onRequestPermissionsResult handles.
	 */
	private int storagePermissionRequestCode;

	/**
	 * Shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	int defaultIndex = -1;
	/**
	 * While true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean restorePositionFromIntent = true;
	private boolean wallpaperEnabled;
	private boolean shareEnabled;
	private boolean captionsEnabledByDefault;

	/**
	 * Set just before a direct WallpaperManager write and cleared on failure, so the receiver
	 * toasts only for wallpaper changes this activity started itself.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Caption state applied to every page; saved and restored under the "CaptionState" key.
	 */
	private boolean captionsVisible;

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

	private BitmapCache imageCache = null;

	public Gallery100900_Content() {
		super();
		// When false, both the options menu and the context menu drop their wallpaper entries.
		wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
		shareEnabled = true;
		captionsEnabledByDefault = true;
		captionsVisible = captionsEnabledByDefault;
	}

	private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_WALLPAPER_CHANGED arrives for any wallpaper change; the flag filters out
			// changes not made through the direct stream path, and clearing it means one toast per
			// write.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}}
	private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

	    if (menu != null) {
	    	if (captionsEnabledByDefault == false) {
				menu.removeItem(R.id.captions);
	    	}
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
	    }
	    
		// The share item is added in code rather than inflated, using R.id.share so that
		// onOptionsItemSelected handles it.
		if (shareEnabled) {
	        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) { 
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didAction = true;
		
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				setAsWallpaper();
				break;
				
			case R.id.share:
				startActivity(createShareIntent(pager.getCurrentItem()));
				break;
			
			case R.id.captions:
				// Flips the caption state.
				captionsVisible = captionsVisible == true ? false : true;
				int positionIndex = pager.getCurrentItem();
				PhotoViewerFragment fragment;

				// The visible page gets true as the third argument and other live pages get false.
				// Pages not created yet pick up captionsVisible later through getItem.
				refreshFragment(positionIndex, captionsVisible, true);
				
				for (int index = 0; index < pagerAdapter.getCount(); index += 1 ) {
					if (index != positionIndex) {
				        // The weak reference may have been cleared by destroyItem or by garbage
				        // collection, so a null fragment is skipped.
				        WeakReference<Fragment> wr = pagerAdapter.fragmentRefs.get(index);
						fragment = (PhotoViewerFragment) (wr != null ? wr.get() : null);

						if (fragment != null) {
							fragment.showCaptions(captionsVisible, false);
						}
					}
				}
				break;
			
			default:
				didAction = super.onOptionsItemSelected(item);
		}
		
		return didAction;
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean didAction;
		int position = pager.getCurrentItem();
		
		if (position != -1) {
			didAction = true;
			int groupId = item.getGroupId();
			// Group ids match those given in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is consumed without any action.
			switch (groupId) {

				case 1:
					if (wallpaperEnabled) {
						setAsWallpaper();
					}
					break;

				case 2:
					break;

				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(position);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				default:
				didAction = super.onContextItemSelected(item);
			}
		} else {
			didAction = super.onContextItemSelected(item);
		}
		
		return didAction;
	}	

	private void setAsWallpaper() {


		storagePermissionRequestCode = 2;
// If permission is already granted, the wallpaper is applied at once. Otherwise a request is made,
// and onRequestPermissionsResult calls applyWallpaper if the user grants it.
if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Build dialog explaining why permission is needed
				String message = getString(R.string.file_save_permission_request);

				// The dialog only decides whether to ask; choosing cancel drops the wallpaper
				// request entirely.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery100900_Content.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										storagePermissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, dialogClickListener)
						.setNegativeButton(android.R.string.cancel, dialogClickListener)
						.create().show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}

		} else {
			applyWallpaper(pager.getCurrentItem());
		}
	}

	private void applyWallpaper(int position) {
		if (wallpaperEnabled) {
			// Below Gingerbread, and without chooser support, the asset is streamed straight into
			// WallpaperManager. Every other case copies it to storage and hands it to a chooser.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !IntentFallbackHelper.hasChooserSupport()) {
				String photoFileName = getPhotoPath(position);
				if (photoFileName != "") {
					InputStream whichPhoto;

					try {
						// The flag is set before setStream so that the resulting broadcast
						// produces the success toast.
						wallpaperPending = true;
						whichPhoto = getResources().getAssets().open(photoFileName);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						try {
							manager.setStream(whichPhoto);
						} finally {
							// The asset stream is closed whether or not setStream throws.
							whichPhoto.close();
						}
					} catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else if (wallpaperEnabled) {
				String photoUrlString = getPhotoPath(position);
				if (photoUrlString != "") {
					// Copies the asset into the public Pictures folder under a "wallpaper" name,
					// so other apps can open it through MediaStore.
					Uri photoUri = exportPhotoToPictures(position, wallpaperEnabled);
					File photoFile = new File(photoUri.getPath());
					String photoFilePath = photoFile.getAbsolutePath();
					Uri photoMediaStoreUri = null;

					// Looks for an existing MediaStore row whose DATA column equals the exported
					// file's absolute path. For example, row _ID 42 becomes EXTERNAL_CONTENT_URI
					// with "/42" appended.
					Cursor c = getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.ImageColumns._ID },
							MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[] { photoFilePath }, null);
					if (c != null && c.moveToFirst()) {
						int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
						photoMediaStoreUri = Uri
								.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									String.valueOf(id)
								);
					} 
					else if (photoFile.exists()) {
						// If no row matched but the file was written, a new MediaStore entry is
						// created for it.
						photoMediaStoreUri = Gallery100900.insertIntoMediaStore(getContentResolver(), photoFile);
					}
					if (c != null) {
						c.close();
					}

					if (photoMediaStoreUri != null) {
						// ATTACH_DATA with an image type lets the user pick any app that can use
						// the image, such as a launcher's "set as wallpaper" screen.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(photoMediaStoreUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException e) {
							// No activity handles the chooser: fall back to setting the wallpaper directly
							if (IntentFallbackHelper.hasFallback()) {
								// If no app can take the chooser, the helper's fallback is tried
								// first. Failing that, the asset is streamed into
								// WallpaperManager, as on the old-platform path.
								IntentFallbackHelper.launchFallback(this);
							} else {
								try {
									if (photoUrlString != "") {
										InputStream whichPhoto;

										try {
											wallpaperPending = true;
											whichPhoto = getResources().getAssets().open(photoUrlString);
											WallpaperManager manager = WallpaperManager.getInstance(this);
											try {
												manager.setStream(whichPhoto);
											} finally {
												whichPhoto.close();
											}
										} catch (IOException ex) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException ex2) {}
							}
						}
					} else {
						// The export or its MediaStore entry failed, so there is no image to offer.
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	private Uri exportPhotoToPictures(int position, boolean setAsWallpaper) {
		String fileToCopy = getPhotoPath(position);
		if (fileToCopy == "") {
			return null;
		}
		
		Uri fileCopyUrl = Uri.parse(fileToCopy);
		if (fileCopyUrl == null) {
			return null;
		}

		File destFile = null;
		Uri destUrl = null;

		String fileName = fileCopyUrl.getLastPathSegment();
		String filePrefix = fileName;
		// The extension keeps its dot, so "a.png" gives ".png".
		String fileExtension = filePrefix.substring(fileName.lastIndexOf("."));
		if (setAsWallpaper == true) {
			filePrefix = "wallpaper";
			if (fileName != null && fileName.equals("") == false) {
				fileExtension = fileName.substring(fileName.lastIndexOf("."));
			} else {
				filePrefix = "wallpaper";
				fileExtension = ".jpg";
			}
		} else {
			if (fileName == null || fileName.equals("")) {
				filePrefix = "image";
				fileExtension = ".jpg";
			}
		}
		
		File path;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Froyo and later use the platform's public Pictures directory; older releases build
			// the same path by hand from the storage root.
			path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Rain Sounds");
		} else {
			String dirPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Rain Sounds";
			path = new File(dirPath);
		}
		
		if (path.exists() == false) {
			path.mkdirs();
		}

		String destDirectoryName = path.getAbsolutePath();
		
		if (destDirectoryName != null) {
			String destFileName = uniqueFilePath(destDirectoryName, filePrefix, fileExtension);
			
			if (destFileName != null) {
				destUrl = Uri.parse(destFileName);
				
				if (destUrl != null) {
					destFile = new File(destUrl.getPath());
				}
			}
		}

		if (destFile != null) {
			try {
				// openFd throws an IOException for assets stored compressed, and that failure
				// lands in the catch below.
				AssetFileDescriptor afd = getResources().getAssets().openFd(fileToCopy);
				copyStream(afd, destFile);
				
				// The scan lets MediaStore index the copy, which the DATA lookup in applyWallpaper
				// depends on.
				Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScannerIntent.setData(destUrl);
				sendBroadcast(mediaScannerIntent );
			} catch (IOException e) {
				// No partial file is left, so the caller's exists check sees the failure.
				destFile.delete();
				e.printStackTrace();
			}
		}
		return destUrl;
	}
	
	/**
	 * Maps a pager position to its asset path under the gallery folder. For example, entry "a.jpg"
	 * at position 0 gives "Gallery100900/gallery_648290_657924_100900/a.jpg". Returns "" when the
	 * position is out of range or the entry is empty.
	 */
	private String getPhotoPath(int position) {
		String result = "";

		Resources resources = getResources();

		String[] photoFiles = resources.getStringArray(R.array.Gallery100900_photo_files);

		if (position >= 0 && position < photoFiles.length) {
			String photoFile = photoFiles[position];
			if (photoFile != "") {
				result = "Gallery100900/gallery_648290_657924_100900/" + photoFile;
			}
		}
		
		return result;
	}
	
    /**
     * Copies through an 8 KB buffer. Errors are logged and rethrown, and closing the buffered
     * output stream in finally flushes any remaining bytes to the file.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File destFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        
        try  {
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));

            int bytesWritten = 0;
            byte[] buffer = new byte[1024 * 8];

            while((bytesWritten = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesWritten);
            }
        } catch (IOException ex) {
        	ex.printStackTrace();
        	throw ex;
        } finally {
        	try {
        		if (inputStream != null) { inputStream.close(); }
        		if (outputStream != null) { outputStream.close(); }
			} catch (IOException ex2) {
				ex2.printStackTrace();
				throw ex2;
			}
        }
    }

    private static String uniqueFilePath(String directoryName, String fileNamePrefix, String fileNameSuffix) {
    	int idx = 0;

    	String fileName = fileNamePrefix + fileNameSuffix;
		File destFile = new File(directoryName, fileName);

		while (destFile.exists()) {
    		idx++;
    		fileName = fileNamePrefix + idx + fileNameSuffix;
    		destFile = new File(directoryName, fileName);
		}

		return  "file://" + directoryName + File.separator + fileName;
    }

	/**
	 * Builds an ACTION_SEND chooser whose stream is a content URI for the app's FileAssetProvider
	 * authority followed by the asset path. Returns null when sharing is off or the position has
	 * no path.
	 */
	private Intent createShareIntent(int position) {
		Intent intent = null;
		
		if (shareEnabled) {
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");

				String photoPath;
				photoPath = getPhotoPath(position);

				if (photoPath != "") {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev657924.app648290.provider.FileAssetProvider/" + photoPath ));
				} else {
					intent = null;
				}
			}
			if (intent != null) {
				intent = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery100900_activity_title);

        // A saved state wins over the default; a missing key reads as true.
        if (savedInstanceState != null) {
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
        	captionsVisible = captionsEnabledByDefault;
        }

		// This cache is handed to every fragment that getItem creates.
		imageCache = BitmapCache.getInstance(this);

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperSetReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager)findViewById(R.id.pager);
		// Converts 20 dp to pixels for the gap between pages; at density 2.0 this gives 40 px.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		pager.setPageMargin(margin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (restorePositionFromIntent) {
			Bundle extras = getIntent().getExtras();
			// A value of -1, whether missing or explicit, leaves the pager on its first page; any
			// other index is jumped to without animation.
			int index = extras != null ? extras.getInt("index_position", -1) : -1;
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperSetReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the caption state so onCreate and onRestoreInstanceState can read it back after
		// recreation.
		if (outState != null) {
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The caption state is restored before super runs, so fragment restoration done by super
		// already sees it.
		if (savedInstanceState != null) {
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Group ids 1 and 3 are the keys that onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe, both the current page and the next one get the caption state, so the
		// incoming page matches. refreshFragment ignores index count, the position past the last
		// page.
		refreshFragment(position, captionsVisible, false);
		refreshFragment(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.currentPageView = null;
		// Only the current page is refreshed here; neighbours are refreshed as scrolling reaches
		// them.
		refreshFragment(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, using the "material" key.
		return activityHelper.isParentReachable(this, "material");	
	}
	
	/**
	 * The page count comes from the photo-files array, and getItem reads the same index from the
	 * titles and captions arrays. The titles and captions arrays therefore need at least as many
	 * entries as the files array. fragmentRefs maps positions to fragments without keeping them
	 * alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
	    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

	    public PhotoPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources resources = getResources();

			if (resources != null ) {
				String[] photoPaths = resources.getStringArray(R.array.Gallery100900_photo_files);

				String[] photoTitles = resources.getStringArray(R.array.Gallery100900_photo_titles);

				String[] photoCaptions = resources.getStringArray(R.array.Gallery100900_photo_captions);

				if (photoPaths != null && photoTitles != null && photoCaptions != null) {
					// Each fragment receives the current caption state and the shared bitmap cache
					// when it is created.
					fragment = PhotoViewerFragment.newInstance("Gallery100900/gallery_648290_657924_100900/" + photoPaths[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
				}
			}

			return fragment;
	    }

		@Override
		public int getCount() {
			Resources resources = getResources();
			String[] photoPaths = resources.getStringArray(R.array.Gallery100900_photo_files);
			return photoPaths.length;
		}

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // Returns the fragment the adapter already holds for the position, or one made by
	        // getItem. Any older weak reference is cleared and replaced.
	        Object obj = super.instantiateItem(container, position);
	        if (obj != null) {
	            PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
	            WeakReference<Fragment> wr = fragmentRefs.get(position);
	            if (wr != null ) {
	                wr.clear();
	            }
	            wr = new WeakReference<Fragment>(fragment);
	            fragmentRefs.put(position, wr);
	        }
	        return obj;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // The map entry stays in place but is emptied, so later lookups find a reference whose
	        // get returns null.
	        super.destroyItem(container, position, object);
	        WeakReference<Fragment> wr = fragmentRefs.get(position);
	        if (wr != null) {
	            wr.clear();
	        }
	    }
	}

	/**
	 * Uses instantiateItem, so a page the adapter does not hold yet is created before its captions
	 * are set. Indexes outside 0 to count-1 are ignored.
	 */
	private void refreshFragment(int index, boolean visible, boolean updateInternalState) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
			if (fragment != null) {
				fragment.showCaptions(visible, updateInternalState);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Both request paths use code 2; only a grant in the first result slot applies the
		// wallpaper.
		switch (requestCode) {
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					applyWallpaper(pager.getCurrentItem());
				}
				return;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
