/*
 * Launches an external payment or real-name verification plugin app through an implicit Intent and
 * reports a start status code. The startAuth and startPay overloads check their input, fill an
 * Intent built from the Action entry chosen by IndexPlugin, and hand it to startPlugin.
 * startPlugin copies a bundled APK from assets into the cache directory and compares its
 * versionCode with the installed plugin's. It then either starts the plugin for a result or shows
 * a dialog that offers installation through installApk. The static IndexPlugin picks the matching
 * entry in PackageName, ApkName and Action, so it must be set before any start call. Results reach
 * the caller's onActivityResult under REQUESTCODE or REQUESTCODE_AUTH.
 */
package com.evvinia.appayassistex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * @类描述：用于启动通联支付插件类
 */
public class APPayAssistEx {
	// 插件索引，可根据项目需求设置不同值
	public static int IndexPlugin = 0;
	// 是否需要版本检测并安装插件
	private static final boolean isCheckUpdate = true;
	// 插件包名
	private static final String[] PackageName = new String[] {
			"com.evvinia.appayassistex", "com.evvinia.appayassistex.uygur",
			"com.evvinia.appayassistex.pos" };
	// 安装APK名
	private static final String[] ApkName = new String[] { "APPayAssistEx",
			"APPayAssistEx_Uygur", "APPayAssistEx_POS" };
	// 启动通联支付插件的Action
	private static final String[] Action = new String[] {
			"intent.evvinia.appayassistex",
			"intent.evvinia.appayassistex.uygur",
			"intent.evvinia.appayassistex.pos" };
	/**
	 * 生产环境
	 */
	public static final String MODE_PRODUCT = "00";
	/**
	 * 测试环境
	 */
	public static final String MODE_DEBUG = "01";
	/**
	 * 启动支付插件RequestCode，请注意该值区别于其它requestCode
	 */
	public static final int REQUESTCODE = 1356;
	/**
	 * 启动实名验证插件RequestCode，请注意该值区别于其它requestCode
	 */
	public static final int REQUESTCODE_AUTH = 1357;
	/**
	 * 成功
	 */
	public static final String RES_SUCCESS = "evvinia_pay_success";
	/**
	 * 失败
	 */
	public static final String RES_FAIL = "evvinia_pay_fail";
	/**
	 * 绑定银行卡成功
	 */
	public static final String RES_SUCCESS_BIND = "evvinia_bind_success";
	/**
	 * 绑定银行卡失败
	 */
	public static final String RES_FAIL_BIND = "evvinia_bind_fail";
	/**
	 * 查询银行卡成功
	 */
	public static final String RES_SUCCESS_CARDLIST = "evvinia_cardList_success";
	/**
	 * 查询银行卡失败
	 */
	public static final String RES_FAIL_CARDLIST = "evvinia_cardList_fail";
	/**
	 * 实名验证成功
	 */
	public static final String RES_AUTH_SUCCESS = "0";
	/**
	 * 实名验证失败
	 */
	public static final String RES_AUTH_FAIL = "1";
	/**
	 * 实名验证取消
	 */
	public static final String RES_AUTH_CANCEL = "-1";
	/**
	 * 成功
	 */
	public static final byte RESPONSE_SUCCESS = 0x00;
	/**
	 * 失败
	 */
	public static final byte RESPONSE_FAIL = 0x01;
	/**
	 * 取消
	 */
	public static final byte RESPONSE_CANCEL = (byte) 0xFF;
	/**
	 * 支付插件返回码
	 */
	public static final String KEY_PAY_RES = "evvinia_pay_res";
	/**
	 * 实名验证插件返回码
	 */
	public static final String KEY_AUTH_RES = "evvinia_auth_res";
	/**
	 * 启动失败
	 */
	public static final int START_FAIL = -1;
	/**
	 * 启动成功
	 */
	public static final int START_SUCCESS = 0;
	/**
	 * 未安装
	 */
	public static final int NOT_INSTALL = -2;

	/**
	 * @param activity
	 *            调起插件的Activity
	 * @param authData
	 *            实名验证信息
	 * @param mode
	 *            环境：00-→生产，01-→测试
	 * @return 返回启动插件状态
	 */
	public static int startAuth(Activity activity, String authData, String mode) {
		// Delegates with a null hostAddress, so the plugin receives a "hostAddress" extra whose
		// value is null.
		return startAuth (activity, authData ,mode, null);
	}

	/**
	 * @param activity
	 *            调起插件的Activity
	 * @param authData
	 *            实名验证信息
	 * @param mode
	 *            环境：00-→生产，01-→测试
	 * @param hostAddress
	 * 			  调启动插件的主机ip地址
	 * @return 返回启动插件状态
	 */
	public static int startAuth(Activity activity, String authData, String mode, String hostAddress) {
		// 判断空
		if (null == activity || TextUtils.isEmpty(authData)) {
			// Returns before any Intent is built; mode is not checked, so a null or empty mode is
			// passed on to the plugin unchanged.
			return START_FAIL;
		}

		// 调起插件
		Intent intent = new Intent(Action[IndexPlugin]);
		// setFlags replaces any earlier flags rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 设置参数
		intent.putExtra("authData", authData);
		intent.putExtra("mode", mode);
		intent.putExtra("hostAddress",hostAddress);
		// IndexPlugin indexes PackageName, ApkName and Action together, so it must stay within
		// 0–2. With 0 the authority is "com.evvinia.appayassistex.fileProvider".
		String authority = PackageName[IndexPlugin] + ".fileProvider";
		// The authority always comes from the plugin's package name here; callers cannot supply
		// their own provider authority for verification.
		return startPlugin(activity, authority, intent, REQUESTCODE_AUTH);
	}
	
	/**
	 * @param activity
	 *            调起插件的Activity
	 * @param payData
	 *            支付信息，具体协议见《APP版（携云）云快付开发对接说明》
	 * @param mode
	 *            环境：00-→生产，01-→测试
	 * @param hostAddress
	 * 			  调启动插件的主机ip地址
	 * @return 返回启动插件状态
	 */
	public static int startPayForTest(Activity activity, String payData,
			String mode,String hostAddress) {
		// Uses the plugin package's provider authority, the same default that the three-argument
		// startPay uses.
		String authority = PackageName[IndexPlugin] + ".fileProvider";
		return startPay(activity, payData, mode,hostAddress, authority);
	}

	/**
	 * @param activity
	 *            调起插件的Activity
	 * @param payData
	 *            支付信息，具体协议见《APP版（携云）云快付开发对接说明》
	 * @param mode
	 *            环境：00-→生产，01-→测试
	 * @param authority
	 *            androidManifest.xml中对外android:authorities配置为"packageName.fileProvider"。例如"com.evvinia.appayassistex.appkey.fileProvider"
	 * @return 返回启动插件状态
	 */
	public static int startPay(Activity activity, String payData, String mode,
			String authority) {
		// Passes a null hostAddress, matching the shorter startAuth overload.
		return startPay(activity, payData, mode, null, authority);
	}

	/**
	 * @param activity
	 *            调起插件的Activity
	 * @param payData
	 *            支付信息，具体协议见《APP版（携云）云快付开发对接说明》
	 * @param mode
	 *            环境：00-→生产，01-→测试
	 * @return 返回启动插件状态
	 */
	public static int startPay(Activity activity, String payData, String mode) {
		// Builds the default authority; with IndexPlugin 1 it is the uygur package name followed
		// by ".fileProvider".
		String authority = PackageName[IndexPlugin] + ".fileProvider";
		return startPay(activity, payData, mode, authority);
	}

	/**
	 * @param activity
	 *            调起插件的Activity
	 * @param payData
	 *            支付信息，具体协议见《APP版（携云）云快付开发对接说明》
	 * @param mode
	 *            环境：00-→生产，01-→测试
	 *  @param hostAddress
	 * 			  调启动插件的主机ip地址
	 * @param authority
	 *            androidManifest.xml中对外android:authorities配置为"packageName.fileProvider"。
	 *            例如"com.evvinia.appayassistex.appkey.fileProvider"
	 * @return 返回启动插件状态
	 */
	public static int startPay(Activity activity, String payData, String mode, String hostAddress,
				String authority) {
		// 判断空
		if (null == activity || TextUtils.isEmpty(payData)) {
			// An empty payData fails silently; no dialog is shown, unlike a failed launch inside
			// startPlugin.
			return START_FAIL;
		}

		// 调起插件
		Intent intent = new Intent(Action[IndexPlugin]);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 设置参数
		intent.putExtra("payData", payData);
		intent.putExtra("mode", mode);
		intent.putExtra("hostAddress", hostAddress);
		// REQUESTCODE (1356) separates payment results from verification results (1357) in
		// onActivityResult.
		return startPlugin(activity, authority, intent, REQUESTCODE);
	}

	
	/**
	 * 如果外部存储可用，则外部存储缓存目录 否则内部缓存目录。
	 * 
	 * @param context
	 *            上下文
	 * @return 缓存目录
	 */
	public static File getDiskCacheDir(Context context) {

		File cachePath = null;
		// External cache is chosen when storage is mounted or is built in and not removable;
		// otherwise the internal cache is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cachePath = context.getExternalCacheDir();
		} else {
			cachePath = context.getCacheDir();
		}

		return cachePath;
	}
	

	/**
	 * 启动插件
	 * 
	 * @param activity
	 * @param authority
	 *            androidManifest.xml中对外android:authorities配置为"packageName.fileProvider"。
	 *            例如"com.evvinia.appayassistex.appkey.fileProvider"
	 * @param intent
	 * @param requestCode
	 * @return 返回启动插件状态，见APPayAssistEx.START_FAIL<br>
	 *         APPayAssistEx.START_SUCCESS<br>
	 *         APPayAssistEx.NOT_INSTALL<br>
	 */
	private static int startPlugin(final Activity activity,
			final String authority, final Intent intent, final int requestCode) {
		// Every launch path carries the caller's own package name to the plugin under
		// "merchBundleId".
		intent.putExtra("merchBundleId", activity.getPackageName());

		if (isCheckUpdate) {
			// 拷贝插件包到缓存目录
			String apkName = ApkName[IndexPlugin] + ".apk";
			File cacheDir = activity.getCacheDir();
			// A missing cache directory yields a null path, which makes copyApkFromAssets return
			// false and leads to a direct launch.
			String cachePath = cacheDir == null ? null : cacheDir.getAbsolutePath();

	        // With IndexPlugin 0 this gives "<cacheDir>/APPayAssistEx.apk"; the same file is
	        // overwritten on every launch.
	        final String apkCachePath = TextUtils.isEmpty(cachePath) ? null :
	                cachePath + "/" + apkName;

	        // If the asset is missing or cannot be written, the version check is skipped and the
	        // plugin is started directly.
	        if (copyApkFromAssets (activity, apkName, apkCachePath)) {

	            // 设置权限
	            String[] command = {"chmod", "644", apkCachePath};
	            ProcessBuilder processBuilder = new ProcessBuilder (command);
	            try {
	                Process process = processBuilder.start ();
	                // waitFor blocks the calling thread until chmod exits.
	                process.waitFor ();
	                process.destroy ();
	            } catch (IOException | InterruptedException e) {
	                e.printStackTrace ();
	            }

	            // 插件缓存的版本号
	            int apkInStorage = activity.getPackageManager ()
	                    .getPackageArchiveInfo (apkCachePath, PackageManager.GET_ACTIVITIES)
	                    .versionCode;

	            // 检测是否已安装，且版本号是否为最新版
	            try {
	                // getPackageInfo throws NameNotFoundException when the plugin is not
	                // installed; the generic catch below turns that into an install prompt.
	                int appInstalled = activity.getApplicationContext ()
	                        .getPackageManager ()
	                        .getPackageInfo (PackageName[IndexPlugin], 0).versionCode;

	                // Equal or newer versions launch. For example, installed 5 and bundled 5
	                // starts the plugin, while installed 4 and bundled 5 shows the update dialog.
	                if (appInstalled >= apkInStorage) {
	                    // 已安装最新版本，直接调起插件
	                    activity.startActivityForResult (intent, requestCode);
	                    return START_SUCCESS;
	                } else {
	                    // 已安装版本较旧，弹框安装新版本
	                    installApk (activity, authority, "发现新版本通联支付插件，是否安装？", apkCachePath);
	                    // Returns at once while the dialog is still open; installation runs
	                    // separately, and the caller must start the plugin again afterwards.
	                    return NOT_INSTALL;
	                }
	            } catch (Exception e) {
	                // 未安装插件，弹框安装
	                installApk(activity, authority, "尚未安装通联支付插件，是否安装？", apkCachePath);
	            }
	            // Reached only after the not-installed catch, which has already shown the install
	            // dialog.
	            return NOT_INSTALL;
	        } else {
	            try {
	                // Without a version check, a missing plugin surfaces here as an exception from
	                // startActivityForResult, such as ActivityNotFoundException.
	                activity.startActivityForResult (intent, requestCode);
	                return START_SUCCESS;
	            } catch (Exception e) {
	                // The failure is shown to the user and also reported to the caller as
	                // START_FAIL.
	                new AlertDialog.Builder (activity)
	                        .setMessage ("通联支付插件启动失败")
	                        .setPositiveButton ("确定", null)
	                        .show ();
	                return START_FAIL;
	            }
	        }
		} else {
			try {
				// 不检测版本，直接调起插件
				activity.startActivityForResult (intent, requestCode);
				// Same launch-and-alert handling as the copy-failure path above.
				return START_SUCCESS;
			} catch (Exception e) {
				new AlertDialog.Builder (activity)
						.setMessage ("通联支付插件启动失败")
						.setPositiveButton ("确定", null)
						.show ();
				return START_FAIL;
			}
		}
	}

	/**
	 * 弹框安装APP
	 * @param activity
	 * @param authority androidManifest.xml中对外android:authorities配置为"packageName.fileProvider"。例如"com.evvinia.appayassistex.appkey.fileProvider"
	 * @param alertStr 弹出框提示语
	 * @param apkPath APK路径
	 */
	private static void installApk(final Activity activity, final String authority, String alertStr, final String apkPath) {
		// Only the dialog is shown now; the install Intent is built when the user presses the
		// positive button.
		new AlertDialog.Builder (activity)
				.setMessage (alertStr)
				.setPositiveButton ("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent (Intent.ACTION_VIEW);
						File file = new File (apkPath);
						// AndroidN及以上版本通过FileProvider提供文件访问权限
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							// The read grant lets the package installer open the content URI,
							// which it otherwise could not access.
							intent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// The authority must match a provider declared in the manifest, or the
							// URI cannot be produced for this file.
							Uri uriForFile = APFileProvider.getUriForFile (activity,authority,file);
							intent.setDataAndType (uriForFile, "application/vnd.android.package-archive");
						} else {
							// Older versions accept a plain file URI, which relies on the earlier
							// chmod 644 for readability.
							intent.setDataAndType (Uri.fromFile (file), "application/vnd.android.package-archive");
							// NEW_TASK starts the installer in its own task on this branch only.
							intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						activity.startActivity (intent);
					}
				})
				.setNegativeButton ("取消", null)
				.show ();
	}

	/**
	 * 将指定文件从asset拷贝至指定目录
	 * @param context
	 * @param fileName
	 * @param path
	 * @return
	 */
	private static boolean copyApkFromAssets(Context context, String fileName, String path) {
		// An empty path reports failure so startPlugin falls back to a direct launch.
		if(TextUtils.isEmpty(path)){
			return false;
		}
		boolean copyIsFinish = false;
		try (InputStream is = context.getAssets ().open (fileName)) {
			File file = new File (path);
			// The result of createNewFile is ignored; FileOutputStream truncates an existing file,
			// so an earlier copy is replaced.
			file.createNewFile ();
			try (FileOutputStream fos = new FileOutputStream (file)) {
				byte[] temp = new byte[1024];
				int i = 0;
				// read returns -1 at end of stream, ending the loop; data moves in chunks of up to
				// 1024 bytes.
				while ((i = is.read (temp)) > 0) {
					fos.write (temp, 0, i);
				}
			}
			// Set only after both streams complete without an IOException; a missing asset or a
			// write error leaves it false.
			copyIsFinish = true;
		} catch (IOException e) {
			e.printStackTrace ();
		}
		return copyIsFinish;
	}
}
