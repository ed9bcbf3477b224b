package com.evvinia.appayassistex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <ul>
 * USE:
 * <li> 1.startPay() </li>
 * <li> 2.Overwrite Activity#onActivityResult(int, int, Intent) </li>
 * <li> 3.Query the result of the payment in the Bundle of {@link Intent}, keys and values below </li>
 * </ul>
 *
 */
public class APPayAssistEx {

	//当前使用的插件
	public static int IndexPlugin = 0;
	//是否检查插件更新
	private static final boolean isCheckUpdate = true;
	//所有的包名
	private static final String PackageName[] = {"com.evvinia.appayassistex","com.evvinia.appayassistex.uygur","com.evvinia.appayassistex.pos"};
	//所有apk的名字
	private static final String ApkName[] = {"APPayAssistEx","APPayAssistEx_Uygur","APPayAssistEx_POS"};
	//所有Action
	private static final String Action[] = {"intent.evvinia.appayassistex","intent.evvinia.appayassistex","intent.evvinia.appayassistex.pos"};

    /** 产品模式 */
    public static final String MODE_PRODUCT = "00";

    /** 测试模式 */
    public static final String MODE_DEBUG = "01";
    /** 支付的requestCode */
    public static final int REQUESTCODE = 1356;
    /** 鉴权的requestCode */
    public static final int REQUESTCODE_AUTH = 1357;

    /** 支付成功 */
    public static final String RES_SUCCESS = "evvinia_pay_success";
    /** 支付失败 */
    public static final String RES_FAIL = "evvinia_pay_fail";

    /** 绑卡成功 */
    public static final String RES_SUCCESS_BIND = "evvinia_bind_success";
    /** 绑卡失败 */
    public static final String RES_FAIL_BIND = "evvinia_bind_fail";

    /** 绑卡列表查询成功 */
    public static final String RES_SUCCESS_CARDLIST = "evvinia_cardList_success";
    /** 绑卡列表查询失败 */
    public static final String RES_FAIL_CARDLIST = "evvinia_cardList_fail";

    /** 鉴权成功 */
    public static final String RES_AUTH_SUCCESS = "0";
    /** 鉴权失败 */
    public static final String RES_AUTH_FAIL = "1";
	/** 鉴权取消 */
	public static final String RES_AUTH_CANCEL = "-1";

	/** 成功 */
	public static final byte RESPONSE_SUCCESS = 0x00;
	/** 失败 */
	public static final byte RESPONSE_FAIL = 0x01;
	/** 取消 */
	public static final byte RESPONSE_CANCEL = -0x01;

	/** pay return the key in result */
	public static final String KEY_PAY_RES = "evvinia_pay_res";
	/** auth return the key in result */
	public static final String KEY_AUTH_RES = "evvinia_auth_res";
	
	/**
	 * {@link #startPlugin(Activity, Intent, int)} 返回值
	 * 失败返回
	 * {@value}
	 */
	public static final int START_FAIL = -1;
	/**
	 * {@link #startPlugin(Activity, Intent, int)} 返回值
	 * 成功返回
	 * {@value}
	 */
	public static final int START_SUCCESS = 0;
	/**
	 * {@link #startPlugin(Activity, Intent, int)} 返回值
	 * 插件尚未安装返回
	 * {@value}
	 */
	public static final int NOT_INSTALL = -2;

    /**
     * 鉴权方法
     *
     * @param activity
     *            启动鉴权的调用方
     * @param authData
     *            鉴权串
     *@param mode
     *            测试：{@value #MODE_DEBUG}；产品：{@value #MODE_PRODUCT}
     *@return
     * @get {@value #START_FAIL}/{@value #START_SUCCESS}/{@value #NOT_INSTALL}
     */
    public static int startAuth(Activity activity, String authData, String mode) {
        return startAuth(activity, authData, mode, null);
    }

    /**
     * 鉴权方法
     *
     * @param activity
     *            启动鉴权的调用方
     * @param authData
     *            鉴权串
     * @param mode
     *            测试：{@value #MODE_DEBUG}；产品：{@value #MODE_PRODUCT}
     * @param hostAddress
     *            测试地址，如:192.168.199.27:9080/（servlet路径）
     * @return
     * @get {@value #START_FAIL}/{@value #START_SUCCESS}/{@value #NOT_INSTALL}
     */
    public static int startAuth(Activity activity, String authData, String mode, String hostAddress) {
        if(null == activity || TextUtils.isEmpty(authData))
            return START_FAIL;

        // 配置信息
        Intent intent = new Intent(Action[IndexPlugin]);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("authData", authData);
        intent.putExtra("mode", mode);
        intent.putExtra("hostAddress", hostAddress);
        return startPlugin(activity, intent, REQUESTCODE_AUTH);
    }

    /**
	 * 支付方法
	 *
	 * @param activity
	 *            启动支付的调用方
	 * @param payData
	 *            支付串
	 *@param mode
	 *            测试：{@value #MODE_DEBUG}；产品：{@value #MODE_PRODUCT}
	 *@return
	 * @get {@value #START_FAIL}/{@value #START_SUCCESS}/{@value #NOT_INSTALL}
	 */
	public static int startPay(Activity activity, String payData, String mode) {
		return startPay(activity, payData, mode, null);
	}

	/**
	 * 支付方法
	 *
	 * @param activity
	 *            启动支付的调用方
	 * @param payData
	 *            支付串
	 * @param mode
	 *            测试：{@value #MODE_DEBUG}；产品：{@value #MODE_PRODUCT}
	 * @param hostAddress
	 *            测试地址，如:192.168.199.27:9080/（servlet路径）
	 * @return
	 * @get {@value #START_FAIL}/{@value #START_SUCCESS}/{@value #NOT_INSTALL}
	 */
	public static int startPay(Activity activity, String payData, String mode, String hostAddress) {
		if(null == activity || TextUtils.isEmpty(payData))
			return START_FAIL;

		// 配置信息
		Intent intent = new Intent(Action[IndexPlugin]);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("payData", payData);
		intent.putExtra("mode", mode);
		intent.putExtra("hostAddress", hostAddress);
		return startPlugin(activity, intent, REQUESTCODE);
	}

	private static int startPlugin(Activity activity, final Intent intent, final int requestCode){
		intent.putExtra("merchBundleId", activity.getPackageName());

		String apkName = ApkName[IndexPlugin] + ".apk";
		final String apkCachePath = activity.getCacheDir().getAbsolutePath() + "/" + apkName;

		if(copyApkFromAssets(activity, apkName, apkCachePath)) {

			String[] command = {"chmod", "644", apkCachePath};
			ProcessBuilder builder = new ProcessBuilder(command);
			try {
				Process process = builder.start();
				process.waitFor();
				process.destroy();
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}

			int apkInStorage = activity.getPackageManager()
					.getPackageArchiveInfo(apkCachePath, PackageManager.GET_ACTIVITIES).versionCode;

			int apkInstalled = 0;
			try {
				apkInstalled = activity.getApplicationContext().getPackageManager()
						.getPackageInfo(PackageName[IndexPlugin], 0).versionCode;
				if (apkInstalled >= apkInStorage) {
					// 启动插件
					activity.startActivityForResult(intent, requestCode);
					return START_SUCCESS;
				} else {
					installApk(activity,"发现新版本通联支付插件，是否安装？",apkCachePath);
					return NOT_INSTALL;
				}
			} catch (Exception e) {
				installApk(activity,"尚未安装通联支付插件，是否安装？",apkCachePath);
				return NOT_INSTALL;
			}
		}else{
			try{
				// 启动插件
				activity.startActivityForResult(intent, requestCode);
				return START_SUCCESS;
			}catch (Exception e2){
				new AlertDialog.Builder(activity).setMessage("通联支付插件启动失败").setPositiveButton("确定", null).show();
				return START_FAIL;
			}
		}
	}

	private static void installApk(final Activity activity, String alertStr, final String apkPath){

		new AlertDialog.Builder(activity).setMessage(alertStr).setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				File apkFile = new File(apkPath);
				//Android7.0中APP间不能直接通过file类型Uri共享资源，需要使用FileProvider转换，否则会抛异常
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = APFileProvider.getUriForFile(activity, PackageName[IndexPlugin] + ".fileProvider", apkFile);
					intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				}else {
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				activity.startActivity(intent);
			}
		}).setNegativeButton("取消",null).show();
	}
	
	
	/*
	 * 从assets目录中复制单个文件
	 *
	 * @param context Context
	 * @param fileName String  assets中的文件名
	 * @param path String  复制后路径
	 */
	private static boolean copyApkFromAssets(Context context, String fileName, String path) {
	
		boolean copyIsFinish = false;
		try (InputStream is = context.getAssets().open(fileName)) {
			  File file = new File(path);
			  file.createNewFile();
			  try (FileOutputStream fos = new FileOutputStream(file)) {
				  byte[] temp = new byte[1024];
				  
				  int i = 0;
				  while ((i = is.read(temp)) > 0) {
					      fos.write(temp, 0, i);
				  }
			  }
			  copyIsFinish = true;
			 
		} catch (IOException e) {
		 e.printStackTrace();
		}
		
		return copyIsFinish;
	
	}

}
