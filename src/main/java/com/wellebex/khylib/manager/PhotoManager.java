/*
 * Launches camera, gallery, QR-scan and signature-pad flows for a host Activity and turns their
 * results into file paths or compressed Base64 image data. initInstance stores the Activity in a
 * static field that every method uses, so it must run first. Launches use request codes 9990 for
 * the camera, 9991 for the gallery and 9992 for the QR scanner. getResultByData and
 * getImageResultByData switch on the same codes, so they take the requestCode, resultCode and
 * Intent delivered to the Activity. The camera path is shared state: photoSelectDialog and
 * takePicture set imagePath and fileName, and getResultByData later rebuilds the photo path from
 * fileName.
 */
package com.wellebex.khylib.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.wellebex.khylib.R;
import com.wellebex.khylib.picture.activity.CameraActivity;
import com.wellebex.khylib.picture.activity.CardCameraActivity;
import com.wellebex.khylib.picture.write.WritePadDialog;
import com.wellebex.khylib.picture.write.WritePadResult;
import com.wellebex.khylib.qrcode.CaptureActivity;
import com.wellebex.khylib.utils.FileUtils;
import com.wellebex.khylib.utils.ImagePathUtil;
import com.wellebex.khylib.utils.ImageUtil;
import com.wellebex.khylib.utils.WriteLogFile;
import com.wellebex.khylib.view.NormalDialog;

import java.io.File;

/**
 * <p>
 * 照片管理器
 */

@SuppressWarnings("ConstantConditions")
public class PhotoManager {

	public static PhotoManager instance;
	@SuppressLint("StaticFieldLeak")
	public static Activity activity;

	/**
	 * Creates the manager only once but replaces the stored Activity on every call, so the latest
	 * caller's Activity serves all later launches and dialogs.
	 */
	public static PhotoManager initInstance(Activity activity) {
		if (instance == null)
			instance = new PhotoManager();
		PhotoManager.activity = activity;
		return instance;
	}

	/**
	 * Empty means no path has been chosen yet; once set it is kept until the camera button
	 * overwrites it, and takePicture() reuses it in the meantime.
	 */
	public String imagePath = "";
	public String fileName;
	public int pictureType = 0;//图片类型，2时显示手写签名

	/**
	 * 获取拍照或相册图片的Base64压缩数据
	 * 1.拍照
	 * 2.相册
	 *
	 * @param requestCode 请求码
	 * @param resultCode  结果码
	 * @param data        结果数据
	 * @param maxWidth    图片返回的最大宽度
	 * @return 错误的返回-1
	 */
	public String getImageResultByData(int requestCode, int resultCode, Intent data, int maxWidth, int maxHeight, int quality) {
		// Stays -1 for any other request code, an empty path, a missing or zero-length file, a
		// name without .jpg, or an exception while compressing.
		String result = "-1";
		if (requestCode == 9990 || requestCode == 9991) {
			String path = getResultByData(requestCode, resultCode, data);
			if (!"".equals(path)) {
				try {
					File file = new File(path);
					// The .jpg test ignores case and matches anywhere in the name, e.g. PHOTO.JPG
					// and a.jpg.png both pass.
					if (file.exists() && file.length() > 0L && file.getName().toLowerCase().indexOf(".jpg") > -1) {
						result = ImageUtil.compressToBase64(file, maxWidth, maxHeight, quality);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Only the camera photo is deleted, even when compression failed; a gallery
					// file is left in place.
					if (requestCode == 9990)//删除拍照的图片
						FileUtils.deleteFileByPath(path);
				}
			}
		}
		return result;
	}

	/**
	 * 获取选择图片的路径
	 * 1.拍照
	 * 2.相册
	 * 3.二维码
	 *
	 * @param requestCode 请求码
	 * @param resultCode  结果码
	 * @param data        结果数据
	 * @return 出错时返回空字符串
	 */
	public String getResultByData(int requestCode, int resultCode, Intent data) {
		String path = "";
		if (requestCode == 9990 || requestCode == 9991) {
			try {
				if (requestCode == 9991)//系统相册
				{
					// With no Intent there is no Uri to resolve, so an empty path is returned.
					if (data == null)
						return "";
					Uri uri = data.getData();
					path = ImagePathUtil.getImageAbsolutePath(activity, uri);
				} else//拍照
				{
					// The camera wrote to a file this class named, so the path is rebuilt from
					// fileName rather than read from data; it matches only while fileName and the
					// storage directory are unchanged since takePicture.
					path = FileUtils.getStorageDirectory(activity.getApplicationContext()) + "/img/"
							+ fileName + ".jpg";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (requestCode == 9992) {
			if (data != null)
				path = data.getStringExtra("result");
		}
		return path;
	}

	/**
	 * 拍照
	 */
	public int takePicture() {
		// With no path yet, builds storageDir/img/<fileName>.jpg, e.g. fileName id_front gives
		// .../img/id_front.jpg.
		if ("".equals(imagePath)) {
			String directory = FileUtils.getStorageDirectory(activity.getApplicationContext());
			directory += "/img/";
			imagePath = directory + fileName + ".jpg";
		}
		return takePicture(imagePath, pictureType);
	}

	/**
	 * 拍照
	 *
	 * @param pictureType 1:使用自定义相机，其他:使用系统相机
	 */
	public int takePicture(String picPathName, int pictureType) {
		// From Android 10 on, the camera permission is checked first; a denial shows the
		// permission dialog and returns -1 without starting any camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			int permissionStatus = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
			//需要向用户说明时提示
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
				Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
			}
			if (permissionStatus == PackageManager.PERMISSION_DENIED) { //未授权
				showCameraPermissionDialog("takePic1");
				return -1;
			}
		} else {
			// Below Android 10 the custom camera is not used and the system camera is launched.
			pictureType = 0;
		}
		Intent intent;
		// Removing any earlier file here means a cancelled capture leaves no file, so
		// getImageResultByData returns -1 instead of reading an old image.
		FileUtils.deleteFileByPath(picPathName);
		// Recorded so getResultByData can rebuild this path when the result arrives.
		fileName = FileUtils.getFileNameByPath(picPathName);
		if (pictureType == 1) //自定义相机
		{
			intent = new Intent();
			intent.putExtra("dirAndFile", picPathName);
			intent.setClass(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? CameraActivity.class : CardCameraActivity.class);
		} else {                                               //系统相机
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(picPathName);
			file.getParentFile().mkdirs();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0
//            真实路径转换成共享路径
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".cfmmc.fileprovider", file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
			} else {
				Uri uri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}
		}
		activity.startActivityForResult(intent, 9990);
		// Both camera kinds report back under 9990.
		return 9990;
	}

	/**
	 * 拍照或者相册
	 *
	 * @param baseName    文件名（不含扩展名）
	 * @param pictureType 图片类型，2时可手写签名
	 */
	public void photoSelectDialog(String baseName, int pictureType) {
		// baseName has no extension. The camera button joins it as directory + name + ".jpg"
		// into imagePath, which takePicture() then uses.
		final String directory = FileUtils.getStorageDirectory(activity.getApplicationContext()) + "/img/";
		String saveFileName = baseName + ".jpg";
		fileName = baseName;
		this.pictureType = pictureType;
		LayoutInflater inflater = activity.getLayoutInflater();
		@SuppressLint("InflateParams") final View v = inflater.inflate(R.layout.photo_select_dialog, null);
		v.bringToFront();
		final Dialog menuDlg = new Dialog(activity,
				R.style.transparentFrameWindowStyle);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuDlg.setContentView(v, lp);
		Window dialogWind = menuDlg.getWindow();
		dialogWind.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams p = dialogWind.getAttributes();
		p.x = 0;
		p.y = activity.getWindowManager().getDefaultDisplay().getHeight();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		menuDlg.onWindowAttributesChanged(p);
		menuDlg.setCanceledOnTouchOutside(true);
		Button btnCamera = v.findViewById(R.id.btn_Camera);    //拍照
		Button btnGallery = v.findViewById(R.id.btn_Gallery); //相册
		Button btnWrite = v.findViewById(R.id.btn_write);       //手写签名
		Button btnCancel = v.findViewById(R.id.btn_Cancel);     //取消
		View line = v.findViewById(R.id.photo_line);
		// Only type 2 shows the signature button; it hands writePadResult to the pad, so
		// setWritePadResult must be called before this dialog opens or the pad receives null.
		if (pictureType == 2) {//手签的手写
			btnGallery.setBackgroundResource(R.drawable.photo_zhijiao_selector);
			line.setVisibility(View.VISIBLE);
			btnWrite.setVisibility(View.VISIBLE);
			btnWrite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuDlg.dismiss();
					WritePadDialog writePadDialog = new WritePadDialog(activity);
					writePadDialog.setWritePadResult(writePadResult);
					writePadDialog.show();
				}
			});
		}
		// Showing is skipped for a finishing Activity, so no window is attached to an Activity
		// that is going away.
		if (!activity.isFinishing() && !menuDlg.isShowing()) {
			menuDlg.show();
		}
		// Listeners are attached after show(); clicks are handled later on the same UI thread, so
		// they are in place before any tap.
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDlg.dismiss();
				// Setting imagePath here makes the no-argument takePicture use this name instead
				// of an older path.
				imagePath = directory + saveFileName;
				takePicture();
			}
		});
		btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDlg.dismiss();
				libPicture();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDlg.dismiss();
			}
		});
	}

	/**
	 * 选择相册
	 */
	public int libPicture() {
		// Android 13 (API 33) and later use the system photo picker; older versions fall back to
		// ACTION_PICK on the external images collection, and both report under 9991.
		Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
		//在API 33以下，设置数据源为系统相册
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		}
		activity.startActivityForResult(intent, 9991);
		return 9991;
	}

	/**
	 * 二维码
	 */
	public int qrCode() {
		// Camera permission is checked from Android 6, when runtime permissions began; a denial
		// shows the explanation dialog and returns -1 instead of opening the scanner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionStatus = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
			boolean shouldOpenSetting = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
			//需要向用户说明时提示
			if (shouldOpenSetting) {
				Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
			}
			if (permissionStatus == PackageManager.PERMISSION_DENIED) { //未授权
				showCameraPermissionDialog("qrCode");
				return -1;
			}
		}
		Intent intent = new Intent(activity, CaptureActivity.class);
		activity.startActivityForResult(intent, 9992);
		return 9992;
	}

	public WritePadResult writePadResult;

	//手写签名
	public void setWritePadResult(WritePadResult writePadResult) {
		this.writePadResult = writePadResult;
	}

	/**
	 * Only qrCode and takePic1 lead to a permission request from the OK button, under codes 7704
	 * and 7700, which reach the Activity's permission callback; takePic0 and takePic2 just log and
	 * toast, and picLib shows the dialog without requesting anything.
	 */
	public final void showCameraPermissionDialog(final String action) {
		NormalDialog.Builder builder = new NormalDialog.Builder(activity);
		String msg = "";
		String des = "";
		// An action matching no case leaves msg and des empty but still shows the dialog.
		switch (action) {
			case "qrCode":
				msg = "camera";
				des = "相机";
				break;
			case "takePic1":
				msg = "camera";
				des = "相机";
				break;
			case "takePic0":
			case "takePic2":
				WriteLogFile.witeLog("无法申请安卓10以下的公共目录");
				Toast.makeText(activity, "请选择安卓10以上设备开户", Toast.LENGTH_LONG).show();
				return;
			case "picLib":
				msg = "lib";
				des = "相册";
				break;
		}
		builder.setMsg(msg);
		builder.setDes(des);
		builder.setOk("知 道 了");
		builder.setType(5);
		builder.setOkListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (action) {
					case "qrCode":
						//开启权限申请
						ActivityCompat.requestPermissions(activity, new String[]{
								Manifest.permission.CAMERA}, 7704);
						break;
					case "takePic1":
						//开启权限申请
						ActivityCompat.requestPermissions(activity, new String[]{
								Manifest.permission.CAMERA}, 7700);
						break;
				}
			}
		});
		builder.create().show();
	}
}
