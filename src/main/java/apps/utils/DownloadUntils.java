/*
 * Checks a firmware server over HTTP on new background threads and reports back through Handler
 * messages or stored preferences. isHaveNewFirmWare queries the download server, saves the
 * firmware file to Const.SAVE_FIRMWARE_PATH and posts DOWN_* codes as it goes.
 * sycnL38ASoftwareVersion queries the version server, and parseServerNewFW stores the server's
 * major and minor version in "setting". mIsNeedUpdate compares those values with the
 * current-version keys that ConfigHelper.updateLocalSoftwareVersion fills.
 */
package apps.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUntils {
	private static final String TAG = "DownloadUntils";
	/**检测固件服务器是否有新固件**/
	public static void isHaveNewFirmWare(final Context ct, final Handler mHandler) {
		new Thread(new Runnable() {
			public void run() {
				// DOWN_LOADING is posted before any request, so the handler receives it even when
				// the check ends in DOWN_NOT_NEW.
				mHandler.sendEmptyMessage(Const.DOWN_LOADING);
	
				HttpUtil mHttpUtil=new HttpUtil(ct);
				
				String url =  StringUtil.getDownLoadServerUrl(ct)+"?deviceType=L38A0000&deviceName=L38A0000&version=0";	

				if (!"".equals(url)) {
					Log.d("downloaduntil", "请求地址：" + url);
					// The returned status is not checked here; the body is read from
					// httpResponseResult after the call.
					mHttpUtil.httpGetReq(url);
					String result=mHttpUtil.httpResponseResult;
					try{
						JSONObject json = new JSONObject(result);
						// getJSONObject and getInt throw JSONException when "data" or "result" is
						// missing or has the wrong type, which lands in the catch and posts
						// DOWN_FAILD.
						JSONObject jsonData=json.getJSONObject("data");
						Log.d(TAG, "data:"+jsonData);
						final int rst = json.getInt("result");
						// Any non-zero result posts DOWN_NOT_NEW, not a failure code.
						if (rst == 0 && jsonData != null) {
							// 下载最新固件到sd卡
							String downloadUrl = jsonData.getString("updateurl");
							Log.d("downloaduntil", "downloadUrl:" + downloadUrl);
							if (!TextUtils.isEmpty(downloadUrl)) {
								HttpUtils http = new HttpUtils();
								// DOWN_SUCCESS or DOWN_FAILD for the download is posted from the
								// callbacks below, not directly by this thread.
								http.download(downloadUrl, Const.SAVE_FIRMWARE_PATH,
									false, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
									false, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
									new RequestCallBack<File>() {

										@Override
										public void onStart() {
											Log.d("downloaduntil", "onStart()");
										}

										@Override
										public void onLoading(long total,
												long current, boolean isUploading) {

											Log.d("downloaduntil", "onLoading()");
										}

										@Override
										public void onSuccess(
												ResponseInfo<File> responseInfo) {

											Log.d("downloaduntil", "onSuccess()");
											mHandler.sendEmptyMessage(Const.DOWN_SUCCESS);

										}

										@Override
										public void onFailure(
												HttpException error, String msg) {
											Log.d("downloaduntil", "onFailure()");
											mHandler.sendEmptyMessage(Const.DOWN_FAILD);
										}
									});
							} else {
								mHandler.sendEmptyMessage(Const.DOWN_FAILD);
							}
							
						}else{
							mHandler.sendEmptyMessage(Const.DOWN_NOT_NEW);
						}
					}catch (JSONException e){
						e.printStackTrace();
						mHandler.sendEmptyMessage(Const.DOWN_FAILD);
					}					
				}
			}
		}).start();

	}
	
     /**获取当前设备软件版本，低于服务器版本号，则代表需要升级**/
	public static boolean mIsNeedUpdate(Context context){
	    int curDeviceMainFwVer=(Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
	    int curDeviceMinFwVer=(Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
	   Log.d(TAG, "设备软件版本："+curDeviceMainFwVer+"."+curDeviceMinFwVer);
		
	    int serverMainFwVer=(Integer) ConfigHelper.getSharePref(context, "setting", "SERVER_FW_MAJOR_VER", ConfigHelper.DATA_INT);
	    int servereMinFwVer=(Integer) ConfigHelper.getSharePref(context, "setting", "SERVER_FW_MINOR_VER", ConfigHelper.DATA_INT);
		Log.d(TAG, "服务器软件版本："+serverMainFwVer+"."+servereMinFwVer);
		
		boolean mIsNeedUpdate;
	    // Majors are compared first, and minors only when the majors are equal. Current 1.9
	    // against server 2.0 needs an update, but 2.1 against 2.0 does not. A missing current key
	    // reads as -1, so any stored server version of 0 or more calls for an update.
	    if(curDeviceMainFwVer < serverMainFwVer || (curDeviceMainFwVer == serverMainFwVer && curDeviceMinFwVer < servereMinFwVer)){
	    	mIsNeedUpdate=true;
	    }else{
	    	mIsNeedUpdate=false;
	    }
	    return mIsNeedUpdate;
	}
	
	public static void sycnL38ASoftwareVersion(Context context){
		  final Runnable CheckNewFirmWare =new  Runnable(){
		       @Override
		       public void run(){		    
	            //檢查更新
			   if(PublicData.mIsSupportUpdate){
					Log.d(TAG, "---CheckNewFireWare---");
					String url = StringUtil.getCheckVersionStr(context);
					// A bound id that contains "L38" selects the L38A query; any other id selects
					// the L28W query.
					if(ConfigHelper.GetBind_DN(context).indexOf("L38")!=-1){
						url+="?deviceType=L38A0000&deviceName=L38A0000"+"&version=0";
					}
					else
					{
						url+="?deviceType=L28W0000&deviceName=L28W0000"+"&version=0";
					}
					
				
					Log.d(TAG, "请求地址："+url);
					HttpUtil httpUtil=new HttpUtil(context);
					int respondStatus=httpUtil.httpGetReq(url);
					// Only status 200 reaches the parser; any other status is logged and the
					// stored versions stay unchanged.
					if (respondStatus!=200) {
						Log.d(TAG, "respondStatus为"+respondStatus);
					}else{
						
						String respondBody=httpUtil.httpResponseResult;					 
						parseServerNewFW(context,respondBody);
					}											 
				    			
			  	}
			}
	     
	 };
	 new Thread(CheckNewFirmWare).start();		    
	}
	
	// 解析服务器检查固件结果
		private static void parseServerNewFW(Context context, String rst)  {
			JSONObject jsonObj;

			try {
				// Substring checks reject a body that lacks any of the three keys before parsing,
				// so it is logged rather than thrown.
				if (rst.indexOf("\"result\"") == -1 || rst.indexOf("\"message\"") == -1
						|| rst.indexOf("\"data\"") == -1) {
					Log.d(TAG, "JSON数据异常");
				} else {
					jsonObj = new JSONObject(rst);
					String result = jsonObj.getString("result");
					String msg = jsonObj.getString("message");

					// With org.json, getString also converts a numeric result, so both 0 and "0"
					// match.
					if ("0".equals(result)) {

						String server_newver = jsonObj.getJSONObject("data")
								.getString("version");

						Log.d("TAG", "Check Server FW ver :" + server_newver);
						// The split is on literal dots: "2.15" gives major 2 and minor 15. A bare
						// "2" has only one part and stores nothing, and parts after the second are
						// ignored.
						String[] verlist = server_newver.split("\\.");
						
						if(verlist!=null&&verlist.length>1){
							// Both parts are parsed before either key is written, so a
							// NumberFormatException leaves both stored values unchanged.
							int serverFWMainVer = Integer.parseInt(verlist[0]
							        .trim());
							int serverFWsubVer = Integer.parseInt(verlist[1].trim());
									
							ConfigHelper.setSharePref(context,"setting",
							   "SERVER_FW_MAJOR_VER", serverFWMainVer);
							ConfigHelper.setSharePref(context,"setting",
									    "SERVER_FW_MINOR_VER", serverFWsubVer);
							Log.d(TAG, "同步L38A软件版本成功");		
						}					
						else{
							Log.d(TAG, "verlist为零");		
						}						
					} else {
						try {					
							Log.d(TAG, "服务器响应结果：" + msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {				
				Log.d(TAG, "同步L38A软件版本失败："+e.getMessage());
			} catch (NumberFormatException e) {
				Log.d(TAG, "同步L38A软件版本失败："+e.getMessage());
			}

		}
}
