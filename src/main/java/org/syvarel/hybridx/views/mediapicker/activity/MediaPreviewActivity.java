/*
 * Shows a swipeable preview of the list held in ItemRegistry, starting at the "imagePosition"
 * extra, with a position label such as "3/10". In multi-select mode a select control toggles the
 * current item in the shared SelectionManager and the done label follows the count. In
 * single-select mode the done action toggles the current item itself. Images can be cropped, with
 * the crop inserted in front of the original, videos open in an outside player, and tapping a page
 * toggles full screen. Done returns RESULT_OK and back returns RESULT_CANCELED, leaving the
 * selection in SelectionManager for the picker.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Locale;

import org.syvarel.hybridx.ColorRes;
import org.syvarel.hybridx.GlobalConfig;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.ImagePreviewAdapter;
import org.syvarel.hybridx.LayoutRes;
import org.syvarel.hybridx.MediaItem;
import org.syvarel.hybridx.PlaceholderIds;
import org.syvarel.hybridx.SelectedImages;
import org.syvarel.hybridx.SelectionManager;
import org.syvarel.hybridx.StringRes;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.mediapicker.view.HackyViewPager;

public class MediaPreviewActivity extends Activity {
    private TextView positionText;
    private TextView doneText;
    private HackyViewPager pager;
    private LinearLayout selectButton;
    private ImageView selectIcon;
    private LinearLayout cropButton;
    private ImagePreviewAdapter previewAdapter;
    private View topBar;
    private View bottomBar;
    /**
     * The list taken from ItemRegistry. The pager adapter and the position label both use it, and
     * a successful crop inserts into it.
     */
    private List<org.syvarel.hybridx.MediaItem> items;
    private int initialPosition = 0;
    private int previewMode = 1;
    /**
     * Toggled by page taps. While it is true, the top and bottom bars stay hidden.
     */
    private boolean fullScreen = false;
    private View backView;

    private void updateDoneState() {
        int max = 0;
        // With single selection, done is always enabled. Otherwise it mirrors count over max, and counts
        // above max leave the control as it was.
        if (GlobalConfig.getInstance().isSingleSelect()) {
            doneText.setEnabled(true);
            doneText.setText(getString(org.syvarel.hybridx.StringRes.NO_SELECTION));
        } else {
            max = SelectionManager.getInstance().getMaxCount();
            int selected = SelectionManager.getInstance().getCount();
            if (selected == 0) {
                doneText.setEnabled(false);
                doneText.setText(getString(org.syvarel.hybridx.StringRes.NO_SELECTION));
            } else if (selected <= max) {
                doneText.setEnabled(true);
                doneText.setText(String.format(getString(StringRes.SELECTED_COUNT_FORMAT), selected, max));
            }
        }

    }

    /**
     * Crops the page now shown. The result arrives in onActivityResult under request code 2012.
     */
    private void onCropClick(View view) {
        org.syvarel.hybridx.MediaItem currentMediaItem = items.get(pager.getCurrentItem());
        if (currentMediaItem.getType() == org.syvarel.hybridx.MediaItem.MediaType.IMAGE) {
            CropImage.activity(currentMediaItem.getUri())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setRequestedSize(400, 400)
                    .start(MediaPreviewActivity.this, 2012);
        } else if (currentMediaItem.getType() == MediaItem.MediaType.VIDEO) {
            // Videos are not cropped.
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2012) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                if (result != null && result.getUri() != null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.getUri());
                    sendBroadcast(intent);
                    // The crop is inserted at the current index, pushing the original one place
                    // right, and the pager stays at that index to show it. For example, on page 2
                    // of 5, index 1 becomes the crop and the label reads 2/6.
                    int currentPosition = pager.getCurrentItem();
                    org.syvarel.hybridx.MediaItem image = items.get(currentPosition);
                    // The new item gets the crop URI plus only the bucket id and name of the
                    // original. It is also added to the SelectedImages list.
                    org.syvarel.hybridx.MediaItem newItem = new org.syvarel.hybridx.MediaItem();
                    newItem.setUri(result.getUri());
                    newItem.setBucketId(image.getBucketId());
                    newItem.setBucketName(image.getBucketName());
                    SelectedImages.getInstance().getImages().add(newItem);
                    items.add(currentPosition, newItem);
                    previewAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(currentPosition, false);
                    if (GlobalConfig.getInstance().isSingleSelect()) {
                        positionText.setText(String.format(Locale.US, "%d/%d", currentPosition + 1, items.size()));
                    } else {
                        positionText.setText(String.format(Locale.US, "%d/%d", currentPosition + 1, items.size()));
                        updateSelectIcon(newItem);
                        updateDoneState();
                    }

                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE || resultCode == Activity.RESULT_CANCELED) {
                // An error or a cancelled crop deletes any file at the result URI.
                if (result != null && result.getUri() != null) {
                    org.syvarel.hybridx.FileUtil.deleteUri(this, result.getUri());

                }
            }
        }

    }

    private void updateCropVisibility(org.syvarel.hybridx.MediaItem mediaItem) {
        if (mediaItem.getType() == org.syvarel.hybridx.MediaItem.MediaType.VIDEO) {
            cropButton.setVisibility(View.GONE);
        } else {
            cropButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Full screen hides the bar whatever the item is.
     */
    private void updateBottomBarVisibility(org.syvarel.hybridx.MediaItem mediaItem) {
        if (fullScreen) {
            bottomBar.setVisibility(View.GONE);
            return;
        }

        // Outside full screen, single selection hides the bottom bar for videos only.
        if (GlobalConfig.getInstance().isSingleSelect() && mediaItem.getType() == org.syvarel.hybridx.MediaItem.MediaType.VIDEO) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.ACTIVITY_MEDIA_PREVIEW);
        topBar = findViewById(IdRes.TOP_BAR);
        topBar.setBackgroundResource(ColorRes.TOP_BAR_BACKGROUND);
        backView = findViewById(IdRes.BACK_BUTTON);
        backView.setOnClickListener(view -> onBackClick(view));
        positionText = findViewById(IdRes.TITLE_TEXT);
        doneText = findViewById(IdRes.CONFIRM_TEXT);
        doneText.setOnClickListener(view -> onDoneClick(view));
        pager = findViewById(IdRes.PAGER);

        // Each page change updates the label and the crop, select and bottom-bar controls for the
        // new item.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                positionText.setText(String.format(Locale.US, "%d/%d", position + 1, items.size()));
                org.syvarel.hybridx.MediaItem item = items.get(position);
                updateCropVisibility(item);
                updateSelectIcon(item);
                updateBottomBarVisibility(item);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        bottomBar = findViewById(IdRes.BOTTOM_BAR);

        cropButton = findViewById(IdRes.CROP_BUTTON);
        cropButton.setOnClickListener(view -> onCropClick(view));
        selectButton = findViewById(IdRes.SELECT_BUTTON);
        selectButton.setOnClickListener(view -> onSelectClick(view));
        selectIcon = findViewById(IdRes.SELECT_ICON);
        // items must be non-empty and must hold initialPosition, since items.get(initialPosition)
        // runs below with no range check.
        items = org.syvarel.hybridx.ItemRegistry.getInstance().getItems();
        initialPosition = getIntent().getIntExtra("imagePosition", 0);
        previewMode = getIntent().getIntExtra("imagePreModel", 1);
        positionText.setText(String.format(Locale.US, "%d/%d", initialPosition + 1, items.size()));
        previewAdapter = new org.syvarel.hybridx.ImagePreviewAdapter(this, items);
        previewAdapter.setListener(new org.syvarel.hybridx.ImagePreviewAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The top bar follows fullScreen directly. The bottom bar also depends on the item
                // and on single-select mode.
                fullScreen = !fullScreen;
                topBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
                updateBottomBarVisibility(items.get(position));
            }

            @Override
            public void onPlayClick(View view, int position) {
                // Builds a MediaStore video content URI from the current page's id, not the tapped
                // position. It grants read and write access to each activity that can handle the
                // intent, then starts it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String type = "video/*";
                MediaItem curMediaItem = items.get(pager.getCurrentItem());
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + curMediaItem.getId());
                intent.setDataAndType(uri, type);
                List<ResolveInfo> targets = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo target : targets) {
                    String packageName = target.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivity(intent);
            }
        });
        pager.setAdapter(previewAdapter);
        // The calls below set up the controls for the starting item. At position 0 the pager is
        // already on that page, so no onPageSelected call arrives.
        pager.setCurrentItem(initialPosition);
        org.syvarel.hybridx.MediaItem item = items.get(initialPosition);
        updateDoneState();
        updateCropVisibility(item);
        updateSelectIcon(item);
        updateBottomBarVisibility(item);
    }

    private void onSelectClick(View view) {
        org.syvarel.hybridx.MediaItem item = items.get(pager.getCurrentItem());
        // A false toggle result is reported as the limit being reached, using the max count from
        // SelectionManager.
        if (SelectionManager.getInstance().toggle(item)) {
            updateSelectIcon(items.get(pager.getCurrentItem()));
            updateDoneState();
        } else {
            showToast(String.format(getString(StringRes.MAX_REACHED_MESSAGE), SelectionManager.getInstance().getMaxCount()));
        }
    }

    private void updateSelectIcon(org.syvarel.hybridx.MediaItem item) {
        // Single-select mode hides the select control. Selection then happens through onDoneClick.
        if (GlobalConfig.getInstance().isSingleSelect()) {
            selectButton.setVisibility(View.GONE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
            if (SelectionManager.getInstance().isSelected(item)) {
                selectIcon.setImageDrawable(getResources().getDrawable(org.syvarel.hybridx.PlaceholderIds.ICON_CHECKED));
            } else {
                selectIcon.setImageDrawable(getResources().getDrawable(PlaceholderIds.ICON_UNCHECKED));
            }
        }


    }

    private void onDoneClick(View view) {
        Intent result = new Intent();
        if (GlobalConfig.getInstance().isSingleSelect()) {
            if (items != null && items.size() > 0) {
                // With single selection, done toggles the current item into SelectionManager, which the
                // picker reads on RESULT_OK. The toggle outcome is only logged.
                boolean preSuccess = SelectionManager.getInstance().toggle(items.get(pager.getCurrentItem()));
                Log.d("MediaPreviewActivity", "SingleSelectionModel pre :addSuccess =" + preSuccess);
            }
        }
        // The result carries no data. On RESULT_OK the picker reads SelectionManager.
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void onBackClick(View view) {
        // RESULT_CANCELED makes the picker reload its folders rather than finish.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
