package org.syvarel.hybridx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.syvarel.hybridx.update.UpdateActivity;

public class UpdateHelper {
  private static File installedBundle;

  /**
   * Returns the check's parameters with the version pair to use, either the package's metadata codes
   * or a stored patch's codes. Returns null when the app key or secret is empty, or when either metadata code is missing or
   * below 1.
   */
  static public UpdateParams buildUpdateParams(Context context, String server,String appKey ,String appSecret) {
    if (TextUtils.isEmpty(appKey)
        || TextUtils.isEmpty(appSecret)) {
      return null;
    }
    int mainCode = -1;
    int subCode = -1;

    ApplicationInfo appInfo = null;
    try {
      appInfo = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    if (null != appInfo && null != appInfo.metaData) {
      // getInt gives 0 for a missing key, which fails the check below.
      mainCode = appInfo.metaData.getInt("main-version-code");
      subCode = appInfo.metaData.getInt("sub-version-code");
    }

    if (mainCode < 1 || subCode < 1) {
      return null;
    }

    int patchMainCode = -1;
    int patchSubCode = -1;
    int updateType =1; //1表示安装包 2 表示补丁包
    SharedPreferences mSharedPreferences =
        context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE);
    if (mSharedPreferences != null) {
      String mainCodeStr = mSharedPreferences.getString("hbridx_update_share_data_maincode", "");
      String subCodeStr = mSharedPreferences.getString("hbridx_update_share_data_subcode", "");

      // A patch is used only if its main code equals the package's and its sub code is not lower.
      // E.g. package 3/5 with stored 3/7 uses 3/7; stored 4/7 or 3/4 falls back.
      if (!TextUtils.isEmpty(mainCodeStr) && !TextUtils.isEmpty(subCodeStr)) {
        try {
          patchMainCode = Integer.parseInt(mainCodeStr);
          patchSubCode = Integer.parseInt(subCodeStr);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        if(patchMainCode == mainCode && patchSubCode >= subCode){
          updateType = 2; //使用补丁包，使用本地资源
        }
      }
    }

    if(updateType == 2){
      Log.w("UpdateHelper", "native path  , mainCode =" + patchMainCode+",subCode = "+patchSubCode);
      SharedPreferences.Editor editor = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).edit();
      editor.putBoolean("hbridx_update_share_data_status", true);
      editor.apply();
      mainCode = patchMainCode;
      subCode = patchSubCode;
    }else{
      Log.w("UpdateHelper", "package path  , mainCode =" + mainCode+",subCode = "+subCode);
      // Clears the stored patch codes, so later calls keep using package codes until new ones are
      // saved.
      SharedPreferences.Editor editor = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).edit();
      editor.putBoolean("hbridx_update_share_data_status", false);
      editor.putString("hbridx_update_share_data_maincode", "");
      editor.putString("hbridx_update_share_data_subcode",  "");
      editor.apply();
    }

    UpdateParams params = new UpdateParams();
    params.setServer(server);
    params.setAppKey(appKey);
    params.setAppSecret(appSecret);

    params.setMainCode(mainCode);
    params.setSubCode(subCode);
    return params;
  }

  static public void startUpdateActivity(Context context, UpdateParams params, int status,
      UpdateInfo updateInfo, UpdateInfo patchUpdateInfo) {
    Intent intent = new Intent(context, UpdateActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("params", params);
    intent.putExtra("checkStatus", status);
    intent.putExtra("mainV", updateInfo);
    intent.putExtra("subV", patchUpdateInfo);
    context.startActivity(intent);
    if (context instanceof Activity) {
      ((Activity) context).overridePendingTransition(IdResources.enterAnim, IdResources.exitAnim);
    }
    // Turns off further update prompts once the update screen is launched.
    AppConfig.getInstance().setUpdateEnabled(false);
  }

  /**
   * The folder of the installed H5 bundle (a patch that UpdateActivity applied).
   */
  static public File getBundleDir(Context context) {
    return new File(context.getFilesDir(), "hybridx" + File.separator + "www");
  }

  /**
   * Records the codes of the applied patch and turns the installed bundle on.
   */
  static public void savePatch(Context context, int mainCode, int subCode) {
    context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).edit()
        .putString("hbridx_update_share_data_maincode", String.valueOf(mainCode))
        .putString("hbridx_update_share_data_subcode", String.valueOf(subCode))
        .putBoolean("hbridx_update_share_data_status", true)
        .apply();
  }

  /**
   * The folder of an H5 bundle installed otherwise (a hot update), which the bundled pages load
   * from while no patch is in use; null for the app's assets.
   */
  static public void setInstalledBundle(File dir) {
    installedBundle = dir;
  }

  /**
   * A bundled page's url ("file:///android_asset/www/...") points into the patch's bundle while a
   * patch is in use, else into the installed bundle if there is one; any other url stays as it is.
   */
  static public String pageUrl(Context context, String url) {
    String assetRoot = "file:///android_asset/www/";
    if (url == null || !url.startsWith(assetRoot)) {
      return url;
    }
    File bundle = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE)
        .getBoolean("hbridx_update_share_data_status", false) ? getBundleDir(context) : installedBundle;
    if (bundle == null || !new File(bundle, "index.html").isFile()) {
      return url;
    }
    return Uri.fromFile(bundle) + "/" + url.substring(assetRoot.length());
  }

  /**
   * True only for non-empty strings that java.net.URL parses with a known protocol; reachability
   * is not checked.
   */
  static public boolean isValidUrl(String url) {
    boolean result = false;
    if (null != url && url.length() > 0) {
      try {
        new URL(url);
        result = true;
      } catch (MalformedURLException e) {
        Log.d("UpdateHelper", "isValidURL: e ="+e);
      }
    }
    return result;
  }
}
