/*
 * Runs a media picker screen. Settings are read from GlobalConfig and storage access is confirmed,
 * then a background loader fills the folder and item lists, and a four-column grid shows the items
 * of the chosen folder. The adapter's select callback toggles items in the shared
 * SelectionManager. Its click callback opens MediaPreviewActivity or, for an image in
 * single-select preview mode, the cropper. Items reach the preview screen through ItemRegistry,
 * and its result either finishes this screen or reloads the folders. Chosen content URIs return to
 * the caller under "selected-media-uris", and the back, confirm and crop exits clear
 * SelectionManager.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.FolderPopup;
import org.syvarel.hybridx.GlobalConfig;
import org.syvarel.hybridx.ImageListCallback;
import org.syvarel.hybridx.ItemRegistry;
import org.syvarel.hybridx.LayoutRes;
import org.syvarel.hybridx.SelectedImages;
import org.syvarel.hybridx.SelectionManager;
import org.syvarel.hybridx.StringRes;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.imagecropper.CropImage;

public class MediaPickActivity extends Activity implements org.syvarel.hybridx.MediaGridAdapter.OnItemActionListener {
    private TextView titleText;
    private TextView confirmText;
    private TextView timeText;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private TextView folderText;
    private View backButton;
    private RelativeLayout folderAnchor;
    private TextView confirmButton;
    private org.syvarel.hybridx.MediaGridAdapter mediaAdapter;
    private org.syvarel.hybridx.FolderPopup folderPopup;
    private ProgressDialog progressDialog;

    private List<org.syvarel.hybridx.MediaItem> mediaList;
    private List<org.syvarel.hybridx.MediaAlbum> folderList;
    private String title;
    private boolean imageEnabled;
    private boolean videoEnabled;
    private int maxCount;
    private boolean timeVisible;
    /**
     * Index into folderList of the folder being shown. It survives reloads so updateFolders can
     * restore the same folder, and it falls back to 0 when a reload returns fewer folders: index 4
     * with 3 folders becomes 0.
     */
    private int curFolderPosition = 0;
    private Handler handler = new Handler();
    /**
     * Fades the date label out. updateTimeLabel removes and reposts it on every scroll event, so
     * it runs 1500 ms after the last one.
     */
    private Runnable hideTimeRunnable =() -> hideTimeView();


    /**
     * Needs readConfig to have run first, because the title and the confirm controls depend on the
     * values it reads.
     */
    private void initViews() {
        // This dialog is cancelled in updateFolders, so it stays up until a loader reports back,
        // or when a storage permission denial closes the picker.
        progressDialog = ProgressDialog.show(this, null, getString(org.syvarel.hybridx.StringRes.LOADING_MESSAGE));
        backButton = this.findViewById(org.syvarel.hybridx.IdRes.BACK_BUTTON);
        titleText = this.findViewById(org.syvarel.hybridx.IdRes.TITLE_TEXT);
        // With no configured title, images only and videos only get their own titles. Every other
        // combination, including both flags set, shows the title for images and videos.
        if (TextUtils.isEmpty(this.title)) {
            if (imageEnabled && !videoEnabled) {
                titleText.setText(getString(org.syvarel.hybridx.StringRes.TITLE_IMAGES));
            } else if (!imageEnabled && videoEnabled) {
                titleText.setText(getString(org.syvarel.hybridx.StringRes.TITLE_VIDEOS));
            } else {
                titleText.setText(getString(org.syvarel.hybridx.StringRes.TITLE_MEDIA));
            }
        } else {
            titleText.setText(this.title);
        }

        confirmText = this.findViewById(org.syvarel.hybridx.IdRes.CONFIRM_TEXT);
        timeText = this.findViewById(org.syvarel.hybridx.IdRes.TIME_TEXT);
        folderAnchor = this.findViewById(org.syvarel.hybridx.IdRes.BOTTOM_BAR);
        folderText = this.findViewById(org.syvarel.hybridx.IdRes.FOLDER_TEXT);
        confirmButton = this.findViewById(org.syvarel.hybridx.IdRes.CONFIRM_BUTTON);
        recyclerView = this.findViewById(org.syvarel.hybridx.IdRes.RECYCLER_VIEW);
        // Four columns, so the cache of 60 off-screen views holds 15 full rows.
        gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(60);
        mediaList = new ArrayList<>();
        mediaAdapter = new org.syvarel.hybridx.MediaGridAdapter(this, mediaList);
        mediaAdapter.setOnItemActionListener(this);
        recyclerView.setAdapter(mediaAdapter);
        folderList = new ArrayList<>();
        folderPopup = new FolderPopup(this, folderList);
        folderPopup.setAnimationStyle(org.syvarel.hybridx.StyleIds.popupAnimation);
        // Folder taps go through onFolderSelected. Dismissing the popup, including the dismiss
        // call in that method, restores the window alpha through onPopupDismissed.
        folderPopup.getAdapter().setOnItemClickListener((view, position) -> onFolderSelected(view, position));
        folderPopup.setOnDismissListener(() -> onPopupDismissed());

        // Single selection hides both confirm controls.
        if (GlobalConfig.getInstance().isSingleSelect()) {
            confirmText.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmText.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    private void onPopupDismissed() {
        setWindowAlpha(1);
    }

    /**
     * timeVisible stops repeated scroll events from restarting the fade-in while the label is
     * already shown; hideTimeView resets it.
     */
    private void showTimeView() {
        if (!timeVisible) {
            timeVisible = true;
            ObjectAnimator alpha = ObjectAnimator.ofFloat(timeText, "alpha", 0f, 1f);
            alpha.setDuration(300).start();
        }
    }

    /**
     * Request code 2 is the one onRequestPermissionsResult checks. When access is already held,
     * loading starts at once.
     */
    private void requestPermissions() {
        if (!org.syvarel.hybridx.PermissionUtil.hasMediaPermissions(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            loadMedia();
        }
    }

    private void loadMedia() {
        // Images and videos, or neither flag, uses MediaLoadTask; videos only uses VideoListTask;
        // images only uses ImageListTask. Every branch reports to a FolderLoadListener.
        Runnable loader = null;
        if (imageEnabled && videoEnabled) {
            loader = new org.syvarel.hybridx.MediaLoadTask(this, new FolderLoadListener());
        }
        if (!imageEnabled && videoEnabled) {
            loader = new org.syvarel.hybridx.VideoListTask(this, new FolderLoadListener());
        }
        if (imageEnabled && !videoEnabled) {
            loader = new org.syvarel.hybridx.ImageListTask(this, new FolderLoadListener());
        }
        if (null == loader) {
            loader = new org.syvarel.hybridx.MediaLoadTask(this, new FolderLoadListener());
        }
        // The loader runs on TaskExecutor, and its folders come back through FolderLoadListener.
        org.syvarel.hybridx.TaskExecutor.getInstance().execute(loader);
    }

    /**
     * Receives loader results and uses runOnUiThread to apply them on the UI thread, since the
     * update touches views and the lists the adapters hold.
     */
    class FolderLoadListener implements ImageListCallback {
        @Override
        public void onImagesLoaded(List<org.syvarel.hybridx.MediaAlbum> items) {
            runOnUiThread(() -> updateFolders(items));
        }

        /**
         * An empty result leaves the lists and labels as they were, but the dialog is still
         * cancelled so the screen does not stay blocked.
         */
        private void updateFolders(List<org.syvarel.hybridx.MediaAlbum> folders) {
            if (!folders.isEmpty()) {
                folderList.clear();
                folderList.addAll(folders);
                if (curFolderPosition >= folderList.size()) {
                    curFolderPosition = 0;
                    Log.e("curFolderListPosition", ", error =" + curFolderPosition);
                }
                // The popup highlight, the folder label and the grid all follow curFolderPosition,
                // so a reload keeps showing the folder chosen before it.
                folderPopup.getAdapter().setSelectedIndex(curFolderPosition);
                folderPopup.getAdapter().notifyDataSetChanged();
                org.syvarel.hybridx.MediaAlbum first = folderList.get(curFolderPosition);
                String name = first.getTitle();
                if (!TextUtils.isEmpty(name)) {
                    folderText.setText(name);
                }
                mediaList.clear();
                mediaList.addAll(first.getThumbnails());
                mediaAdapter.notifyDataSetChanged();
                updateConfirmState();
            }
            progressDialog.cancel();
        }
    }

    /**
     * Called first in onCreate. maxCount is also passed to SelectionManager, and the preview
     * screen reads it back through getMaxCount.
     */
    private void readConfig() {
        this.title = GlobalConfig.getInstance().getTitle();
        this.imageEnabled = GlobalConfig.getInstance().isImageEnabled();
        this.videoEnabled = GlobalConfig.getInstance().isVideoEnabled();
        this.maxCount = GlobalConfig.getInstance().getMaxCount();
        org.syvarel.hybridx.SelectionManager.getInstance().setMaxCount(maxCount);
    }

    private void bindListeners() {
        backButton.setOnClickListener(view -> onBackClick(view));
        confirmText.setOnClickListener(view -> onConfirmClick(view));
        folderText.setOnClickListener(view -> showFolderPopup(view));
        confirmButton.setOnClickListener(view -> onPreviewClick(view));
        // Both scroll state changes and scroll offsets refresh the date label, so it shows up as
        // soon as the grid starts moving.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                super.onScrollStateChanged(rv, state);
                updateTimeLabel();
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                updateTimeLabel();
            }
        });
    }

    /**
     * The popup drops down from the bottom bar, not from the tapped label, and the window stays
     * dimmed to 0.7 alpha until it is dismissed.
     */
    private void showFolderPopup(View anchor) {
        if (folderPopup != null) {
            setWindowAlpha(0);
            folderPopup.showAsDropDown(folderAnchor, 0, 0);
        }
    }

    /**
     * Cancelling clears SelectionManager so the next session starts empty.
     */
    private void onBackClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        org.syvarel.hybridx.SelectionManager.getInstance().clear();
        finish();
    }

    private void onConfirmClick(View view) {
        returnSelectedMedia();
    }

    private void onPreviewClick(View view) {
        // Preview mode 2 shows only a copy of the current selection. No imagePosition is sent, so
        // the preview opens at its first item. When nothing is selected, a toast is shown instead.
        if (org.syvarel.hybridx.SelectionManager.getInstance().getCount() > 0) {
            List<org.syvarel.hybridx.MediaItem> selectedImages = new ArrayList<>(org.syvarel.hybridx.SelectionManager.getInstance().getSelected());
            if (selectedImages.size() > 0) {
                ItemRegistry.getInstance().setItems(selectedImages);
                Intent intent = new Intent(this, org.syvarel.hybridx.views.mediapicker.activity.MediaPreviewActivity.class);
                intent.putExtra("imagePreModel", 2);
                try {
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            showToast(getString(org.syvarel.hybridx.StringRes.SELECT_ONE_FIRST));
        }
    }

    /**
     * Positions beyond folderList are ignored. Switching folders does not touch SelectionManager,
     * so items chosen in other folders stay selected.
     */
    private void onFolderSelected(View value, int position) {
        if (folderList == null || folderList.size() <= position) {
            return;
        }
        curFolderPosition = position;
        org.syvarel.hybridx.MediaAlbum folder = folderList.get(position);
        String name = folder.getTitle();
        if (!TextUtils.isEmpty(name)) {
            folderText.setText(name);
        }
        mediaList.clear();
        mediaList.addAll(folder.getThumbnails());
        mediaAdapter.notifyDataSetChanged();
        folderPopup.dismiss();
    }

    /**
     * The URIs are read from SelectionManager into the result before clear runs. The crop path in
     * onActivityResult uses the same extra key.
     */
    private void returnSelectedMedia() {
        ArrayList<Uri> uris = new ArrayList<>(org.syvarel.hybridx.SelectionManager.getInstance().getSelectedUris());
        Intent data = new Intent();
        data.putParcelableArrayListExtra("selected-media-uris", uris);
        setResult(Activity.RESULT_OK, data);
        org.syvarel.hybridx.SelectionManager.getInstance().clear();
        finish();
    }

    /**
     * Shows the date of the first visible cell in timeText. When getItem returns null, the label
     * and the hide timer are left alone.
     */
    private void updateTimeLabel() {
        int first = gridLayoutManager.findFirstVisibleItemPosition();
        org.syvarel.hybridx.MediaItem item = mediaAdapter.getItem(first);
        if (item != null) {
            if (timeText.getVisibility() != View.VISIBLE) {
                timeText.setVisibility(View.VISIBLE);
            }
            String label = org.syvarel.hybridx.TimeUtils.formatRelativeDate(item.getDateTaken());
            timeText.setText(label);
            showTimeView();
            handler.removeCallbacks(hideTimeRunnable);
            handler.postDelayed(hideTimeRunnable, 1500);
        }
    }

    private void hideTimeView() {
        if (timeVisible) {
            timeVisible = false;
            ObjectAnimator alpha = ObjectAnimator.ofFloat(timeText, "alpha", 1f, 0f);
            alpha.setDuration(300).start();
        }
    }

    @Override
    public void onItemSelected(View view, int position) {
        org.syvarel.hybridx.MediaItem item = mediaAdapter.getItem(position);
        if (item != null) {
            // A false toggle result is reported as the limit being reached, using maxCount. The
            // confirm controls are refreshed either way.
            if (SelectionManager.getInstance().toggle(item)) {
                mediaAdapter.notifyItemChanged(position);
            } else {
                showToast(String.format(getString(StringRes.MAX_REACHED_MESSAGE), maxCount));
            }
        }
        updateConfirmState();
    }

    /**
     * Counts above maxCount leave both controls unchanged. For example, maxCount 9 with 3 selected
     * enables both and passes 3 and 9 to the count format.
     */
    private void updateConfirmState() {
        int selected = SelectionManager.getInstance().getCount();
        if (selected == 0) {
            confirmText.setEnabled(false);
            confirmText.setText(getString(StringRes.NO_SELECTION));
            confirmButton.setEnabled(false);
        } else if (selected <= maxCount) {
            confirmText.setEnabled(true);
            confirmText.setText(String.format(getString(StringRes.SELECTED_COUNT_FORMAT), selected, maxCount));
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions outside mediaList give no item and are ignored.
        org.syvarel.hybridx.MediaItem item = mediaList != null && position < mediaList.size() ? mediaList.get(position) : null;
        if (item == null) {
            return;
        }
        // Videos always go to the preview in mode 1 with the whole folder and the tapped position.
        // Images do the same unless the single-select crop path below applies.
        if (item.getType() == org.syvarel.hybridx.MediaItem.MediaType.VIDEO) {
            ItemRegistry.getInstance().setItems(mediaList);
            Intent intent = new Intent(this, org.syvarel.hybridx.views.mediapicker.activity.MediaPreviewActivity.class);
            intent.putExtra("imagePosition", position);
            intent.putExtra("imagePreModel", 1);
            try {
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (item.getType() == org.syvarel.hybridx.MediaItem.MediaType.IMAGE) {
            // With single selection and preview enabled, a tapped image goes straight to a 400×400
            // rectangular crop instead of the preview. Its result returns under request code 2012.
            if (GlobalConfig.getInstance().isSingleSelect() && GlobalConfig.getInstance().isPreviewEnabled()) {
                CropImage.activity(item.getUri())
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setRequestedSize(400, 400)
                        .start(MediaPickActivity.this, 2012);
                return;
            }
            ItemRegistry.getInstance().setItems(mediaList);
            Intent intent = new Intent(this, org.syvarel.hybridx.views.mediapicker.activity.MediaPreviewActivity.class);
            intent.putExtra("imagePosition", position);
            intent.putExtra("imagePreModel", 1);
            try {
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the preview. RESULT_OK returns the selection, and any other result reloads
        // the folders, which restores curFolderPosition.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                returnSelectedMedia();
            } else {
                loadMedia();
            }
        } else if (requestCode == 2012) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                if (result != null && result.getUri() != null) {
                    // The cropped file is announced to the media scanner, then returned as the
                    // only URI under the usual key.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.getUri());
                    sendBroadcast(intent);
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(result.getUri());
                    Intent resultIntent = new Intent();
                    resultIntent.putParcelableArrayListExtra("selected-media-uris", uris);
                    setResult(Activity.RESULT_OK, resultIntent);
                    org.syvarel.hybridx.SelectionManager.getInstance().clear();
                    finish();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                if (result != null && result.getUri() != null) {
                    org.syvarel.hybridx.FileUtil.deleteUri(this, result.getUri());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the same result and clears the selection the same way as the back button, then
        // leaves the finishing to the platform's back handling.
        setResult(Activity.RESULT_CANCELED);
        org.syvarel.hybridx.SelectionManager.getInstance().clear();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.ACTIVITY_MEDIA_PICK);
        readConfig();
        initViews();
        bindListeners();
        // Every picker session starts with an empty selection and no leftover images in
        // SelectedImages, cleared before the loader that reads them starts.
        org.syvarel.hybridx.SelectionManager.getInstance().clear();
        SelectedImages.getInstance().clearImages();
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            GlobalConfig.getInstance().getImageLoader().clearCache();
        } catch (Exception e) {
            Log.e("MediaPickActivity", "", e);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result, for the read permission, decides. Denial cancels the
        // loading dialog and closes the picker without setting a result.
        if (requestCode == 2 && grantResults.length >= 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadMedia();
            } else {
                showToast(getString(org.syvarel.hybridx.StringRes.PERMISSION_DENIED));
                progressDialog.cancel();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the cells and the confirm controls after returning from the preview, where the
        // selection in SelectionManager may have changed.
        super.onResume();
        mediaAdapter.notifyDataSetChanged();
        updateConfirmState();
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Type 0 dims the window to 0.7 alpha and type 1 restores 1.0. Any other value reapplies the
     * current parameters unchanged.
     */
    private void setWindowAlpha(int type) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        switch (type) {
            case 1:
                params.alpha = 1f;
                break;
            case 0:
                params.alpha = 0.7f;
                break;
            default:
                break;
        }
        getWindow().setAttributes(params);
    }
}
