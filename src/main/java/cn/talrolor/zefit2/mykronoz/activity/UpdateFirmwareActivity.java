/*
 * Runs a firmware update for a Bluetooth LE device through BluetoothLeService, driven by numeric
 * messages to mHandler and by GATT broadcasts caught in mGattUpdateReceiver. On creation it binds
 * the service, deletes any saved firmware file and asks DownloadUntils for a new one; after a
 * download, readHexFile turns each Intel HEX record into a framed hex packet in mHexStrList and
 * appends a jump frame. The update sends a reset command, then an erase command five seconds
 * later, and then one packet per device acknowledgement, with sendOrderIndex naming the packet in
 * flight. Disconnects, timeouts and unexpected replies lead to a reconnect, a resend, a query of
 * the device's packet count, or failure after set limits. The statics PublicData.mIsUpdate and
 * BluetoothLeService.isUpdateFirmware hold the update state outside this screen, and
 * destoryBroadcast clears it and unbinds when the update ends or the activity is destroyed.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.CRC16;
import apps.utils.ConfigHelper;
import apps.utils.Const;
import apps.utils.DownloadUntils;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

//固件升级功能activity
public class UpdateFirmwareActivity extends Activity {
	private static final String TAG = "UpdateFirmware";

	private Context mContext;
	/**
	 * Read only by initUpdateStatus: -1 shows layout_update_not_new, and 3 shows the same progress
	 * layout as 0.
	 */
	private int mUpdateStatus = -1; // 0:正在升级. 1:升级完成，2:升级失败 3:有新固件
	/**
	 * Parsed only while empty, so a repeated download message does not append a second copy; after
	 * a parse the last element is mJump2APPStr.
	 */
	private List<String> mHexStrList = new ArrayList<String>();// 解析升级文件，将转换好的命令存在List<>中
	/**
	 * Stays -1 during the reset/erase phase; the first 0x80 0x1f 0x00 reply raises it to 0 so
	 * packet 0 is sent, and each later such reply moves to the next packet. A count reply from the
	 * device can only lower it.
	 */
	private int sendOrderIndex = -1; // 当前发送到手环的命令序号
	private boolean mIsBind = false;
	/**
	 * Command code for sendOrderToDevice(int); it is set to 1 for reset and then to 2 before
	 * sendEraseRunnable is posted, because the runnable reads the field when it runs. A count
	 * query later sets it to 4.
	 */
	private int orderType = 1;

	private Timer timer1 = null;

	/**
	 * Created on the main thread, so every message, from any sender, is handled on the UI thread
	 * and may touch views. Codes: 0 no-new panel, 3 downloaded, 4 download or link failure, 5
	 * progress, 6 finished, 7 failed, 8 start.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mUpdateStatus = -1;
				initUpdateStatus();
				break;

			case 3:
				Log.e(TAG, "下载固件成功");
				// 下载固件成功
				readHexFile();
				break;

			case 4:
				Log.d(TAG, "下载固件失败");
				// 下载固件失败
				PublicData.mIsUpdate = false;
				mUpdateStatus = 2;
				initUpdateStatus();

				break;

			case 5:
				Log.d(TAG, "正在升级");
				// 正在升级
				mUpdateStatus = 0;
				initUpdateStatus();
				// Progress is the packet index against a maximum of mHexStrList.size() set in
				// readHexFile, e.g. index 150 of 300 packets shows half.
				mUpdateProgressBar.setProgress(sendOrderIndex);
				break;

			case 6:
				PublicData.mIsUpdate = false;
				// 升级完成
				mUpdateStatus = 1;
				initUpdateStatus();
				// 关闭广播停止更新
				isUpdateFirmwareSuccess = false;
				destoryBroadcast();
				break;

			case 7:

				PublicData.mIsUpdate = false;
				// 升级失败
				mUpdateStatus = 2;
				initUpdateStatus();
				// 关闭广播停止更新
				destoryBroadcast();
				break;

			case 8:
				Log.d(TAG, "开始升级");
				// 开始升级
				mUpdateStatus = 0;
				initUpdateStatus();

				// Sent by readHexFile once the packet list is built. The reset goes out at once,
				// and removeCallbacks keeps only one erase pending if a start is triggered again
				// within the five seconds.
				PublicData.mIsUpdate = true;
				sendOrderIndex = -1;
				orderType = 1;
				sendOrderToDevice(orderType);
				orderType = 2;
				mHandler.removeCallbacks(sendEraseRunnable);
				mHandler.postDelayed(sendEraseRunnable, 5000);
				break;
			}
		}
	};

	private String mDeviceAddress;
	private RelativeLayout layout_update;
	private RelativeLayout layout_update_success;
	private RelativeLayout layout_update_faild;
	private RelativeLayout layout_update_not_new;
	private ProgressBar mUpdateProgressBar;
	private TextView title;
	private ImageView iv_upgrade;
	private TextView tv_update_tip;
	private Button bt_update_success;
	private Button bt_update_faild;
	private ImageView iv_help;

	private PowerManager.WakeLock mWakeLock;

	private String mHightAddress = "";

	private String mAdressByte = "";
	/**
	 * Each packet is mPackHead, a one-byte length, mOrderContent, a three-byte address in reversed
	 * byte order, the record data and a CRC16 in reversed byte order, all as hex text; the length
	 * counts only the order, address and data bytes.
	 */
	private String mOrderContent = "10";
	private String mPackHead = "80";
	private String mContentLenth = "20";
	private String mContent = "";
	private String mCheckSum;
	/**
	 * Fixed frames sent unchanged: mResetStr for command type 1, mEraseStr for type 2, and
	 * mJump2APPStr for type 3 and as the final entry of mHexStrList.
	 */
	private String mResetStr = "6e01ee018f";
	private String mEraseStr = "80011564a3";

	private String mJump2APPStr = "80011c4d32";

	/**
	 * Becomes true at the first type 04 record and stays true for the rest of the parse, so every
	 * later record takes mHightAddress as its high address byte.
	 */
	private boolean mIsGetAdress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Tag");
		this.setContentView(R.layout.updatefireware);
		mContext = UpdateFirmwareActivity.this;
		bindLeService(); // 开启service
		findView();
		checkUpdate(); // 检查更新并进行更新下载
		init();

	}

	/**
	 * 测试
	 */
	public void init() {
		// Sets the static update flag on BluetoothLeService, which destoryBroadcast clears again;
		// the rest builds one packet from a fixed sample record and only logs it, and the fields
		// it writes are overwritten per line in readHexFile.
		BluetoothLeService.isUpdateFirmware = true;
		Log.e(TAG, "test()");
		String aStr = ":20002000543E5E02CB0E4B0E4B0DEB0D4E0E4E0DEE0C2F4E2F8B0F9302342F4B2F8E3F9086";
		
		// Record type digits of the HEX line; for this sample they are 00, so the address 2000
		// becomes 002000.
		String mCurAdressByte = aStr.substring(7, 9);

		mAdressByte = aStr.substring(3, 7);
		if (mCurAdressByte.equals("00") && mIsGetAdress == false) {
			mAdressByte = "00" + mAdressByte;
			mIsGetAdress = false;

		} else if (mCurAdressByte.equals("04") || mIsGetAdress) {// 获取高八位地址

			mAdressByte = "02" + mAdressByte;
			mIsGetAdress = true;
		}

		// 低字节存放在初始地址，高字节存放在下一个地址。
		mAdressByte = NumberUtils.bytes2HexString(NumberUtils
				.byteArrayReverse(NumberUtils.hexStringToBytes(mAdressByte)));
		mContent = aStr.substring(9, aStr.length() - 2);
		// Byte count of order, address and data: for the sample, 2 + 6 + 64 hex digits give 36
		// bytes, written as 24.
		int contentLenth = (mOrderContent + mAdressByte + mContent).length() / 2;
		mContentLenth = Integer.toHexString(contentLenth);
		if (mContentLenth.length() == 1) {
			mContentLenth = "0" + mContentLenth;
		}
		byte[] crcB = NumberUtils.hexStringToBytes(mOrderContent + mAdressByte
				+ mContent);
		int crc = CRC16.getCRC(crcB);
		mCheckSum = Integer.toHexString(crc);
		// Pads the CRC to four hex digits so it converts to exactly two bytes before reversal;
		// e.g. 0x3a7 becomes 03a7 and is then sent as a7 03.
		if (mCheckSum.length() == 3) {
			mCheckSum = "0" + mCheckSum;
		} else if (mCheckSum.length() == 2) {
			mCheckSum = "00" + mCheckSum;
		} else if (mCheckSum.length() == 1) {
			mCheckSum = "000" + mCheckSum;
		}

		mCheckSum = NumberUtils.bytes2HexString(NumberUtils
				.byteArrayReverse(NumberUtils.hexStringToBytes(mCheckSum)));
		String str = mPackHead + mContentLenth + mOrderContent + mAdressByte
				+ mContent + mCheckSum;
		
		Log.e(TAG, "+++++++++++++++++++str::"+str);
	}

	/**
	 * 点击确定后退出
	 */
	private void onclick() {
		finish();
	}

	private void findView() {
		ClickListener mMyClickListener = new ClickListener();
		layout_update = (RelativeLayout) findViewById(R.id.layout_update);
		layout_update_success = (RelativeLayout) findViewById(R.id.layout_update_success);
		layout_update_faild = (RelativeLayout) findViewById(R.id.layout_update_faild);
		layout_update_not_new = (RelativeLayout) findViewById(R.id.layout_update_not_new);

		mUpdateProgressBar = (ProgressBar) findViewById(R.id.pb_update_progress);

		title = (TextView) findViewById(R.id.title);
		tv_update_tip = (TextView) findViewById(R.id.tv_update_tip);
		iv_upgrade = (ImageView) findViewById(R.id.iv_upgrade);
		iv_help = (ImageView) findViewById(R.id.iv_help);
		bt_update_success = (Button) findViewById(R.id.bt_update_success);
		bt_update_faild = (Button) findViewById(R.id.bt_update_faild);
	
		String fwf = getResources().getString(
				R.string.update_firmware_hint3);
		String info = String.format(fwf, "");

		title.setText(R.string.update);
		tv_update_tip.setText(info);
		bt_update_success.setOnClickListener(mMyClickListener);
		bt_update_faild.setOnClickListener(mMyClickListener);
		iv_help.setOnClickListener(mMyClickListener);
		mDeviceAddress = (String) ConfigHelper.getSharePref(mContext,
				"setting", "MAC_KEY",
				1); // MAC地址
	}

	/**
	 * 解析Hex文件并转换
	 */
	public void readHexFile() {

		try {
			Log.e(TAG, "size+++++:" + mHexStrList.size());
			// Parses only when the list is empty; if it already holds packets, nothing is sent
			// from here, so no second start is triggered.
			if (mHexStrList.size() == 0) {
				mHexStrList.clear();
				File file = new File(Const.SAVE_FIRMWARE_PATH);
				Log.e(TAG, "******路径:" + Const.SAVE_FIRMWARE_PATH);
				if (file.exists()) {
					Log.e(TAG, "++++++++++++++++++++++++++");
					FileInputStream fis = new FileInputStream(file);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(fis));

					int aa = 1;
					String lineTemp = null;
					while ((lineTemp = reader.readLine()) != null) {
						if (lineTemp != "" && lineTemp != null
								&& lineTemp.length() > 0) {

							// Intel HEX layout: digits 3-6 are the 16-bit address, 7-8 the record
							// type, then data up to the final two-digit checksum; a line shorter
							// than nine characters throws and ends in message 4.
							String mCurAdressByte = lineTemp
									.substring(7, 9);

							mAdressByte = lineTemp.substring(3, 7);
							if (mCurAdressByte.equals("00") && mIsGetAdress == false) {
								mAdressByte = "00" + mAdressByte;
								mIsGetAdress = false;

							} else if (mCurAdressByte.equals("04")
									|| mIsGetAdress) {// 获取高八位地址
								if (mCurAdressByte.equals("04")) {
									// For a line such as :020000040002F8, digits 11-12 give 02,
									// which then prefixes each following address, so address 1000
									// becomes 021000 and is sent as 00 10 02.
									mHightAddress = lineTemp.substring(11, 13);
								}

								mAdressByte = mHightAddress + mAdressByte;
								mIsGetAdress = true;
							}

							
							// 低字节存放在初始地址，高字节存放在下一个地址。
							mAdressByte = NumberUtils
									.bytes2HexString(NumberUtils
											.byteArrayReverse(NumberUtils
													.hexStringToBytes(mAdressByte)));

							// Keeps only the data digits, dropping the record's own checksum; the
							// CRC computed below takes its place.
							mContent = lineTemp.substring(9,
									lineTemp.length() - 2);
							int contentLenth = (mOrderContent + mAdressByte + mContent)
									.length() / 2;
							mContentLenth = Integer.toHexString(contentLenth);
							if (mContentLenth.length() == 1) {
								mContentLenth = "0" + mContentLenth;
							}
							byte[] crcB = NumberUtils.hexStringToBytes(mOrderContent
									+ mAdressByte + mContent);
							int crc = CRC16.getCRC(crcB);
							mCheckSum = Integer.toHexString(crc);
							if(aa>447 && aa<452){
								Log.e(TAG, "mCheckSum:"+mCheckSum+"  mCheckSum.length:"+mCheckSum.length()+"  mContent:"+mContent+" checkSum:"+crc);
							}
							if (mCheckSum.length() == 3) {
								mCheckSum = "0" + mCheckSum;
							} else if (mCheckSum.length() == 2) {
								mCheckSum = "00" + mCheckSum;
							} else if(mCheckSum.length() == 1){
								mCheckSum = "000" + mCheckSum;
							}
							
							mCheckSum = NumberUtils.bytes2HexString(NumberUtils
									.byteArrayReverse(NumberUtils.hexStringToBytes(mCheckSum)));
							String str = mPackHead + mContentLenth + mOrderContent
									+ mAdressByte + mContent + mCheckSum;
							// Before any 04 record every line is kept; after it, lines with five
							// or fewer data digits are dropped, which removes the four-digit 04
							// records themselves and empty records.
							if (mContent.length() > 5 || !mIsGetAdress) {

								mHexStrList.add(str);

							}

							aa++;
						}

					}
					reader.close();
					fis.close();
					
					Log.e(TAG,"mHexStrList.size="+mHexStrList.size());
					// 将跳转命令加到mHexStrList末尾
					mHexStrList.add(mHexStrList.size(), mJump2APPStr);
					Log.e(TAG,"mHexStrList.size22="+mHexStrList.size());
					// When run from message 3 on the main thread, message 8 is handled only after
					// this method returns, so setMax below runs before any progress is shown.
					mHandler.sendEmptyMessage(8);

					mUpdateProgressBar.setMax(mHexStrList.size());
					return;
				} else {
					
					Log.e(TAG,"==========================不存在");
					// 文件不存在时的 业务逻辑 处理
					mHandler.sendEmptyMessage(4);
				}

			}
		} catch (Exception e) {
			// Any parse or file error, including a short line, is reported as a failed download.
			mHandler.sendEmptyMessage(4);
		}

	}

	/**
	 * 发送控制命令
	 * 
	 * @param flag
	 */
	private void sendOrderToDevice(int flag) {

		// With no bound service the command cannot go out and the failure layout is shown through
		// message 4; this also happens if called before onServiceConnected.
		if (mBluetoothLeService != null) {
			byte[] sendData = null;
			switch (flag) {

			case 1: // 复位命令
				sendData = NumberUtils.hexStringToBytes(mResetStr);
				break;

			case 2: // 擦除命令
				sendData = NumberUtils.hexStringToBytes(mEraseStr);
				break;

			case 3:
				sendData = NumberUtils.hexStringToBytes(mJump2APPStr);
				break;

			// Answered by the six-byte 0x80 0x20 frame handled in parseBytesArray.
			case 4: // 获取设备接受的数据条数
				sendData = NumberUtils.hexStringToBytes("80012092c5");
				break;

			case 5:

				sendData = NumberUtils.hexStringToBytes("800121b3d5");
				break;
			}

			mBluetoothLeService.sendDataToPedometer(sendData);
			Log.e(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(sendData)
					+ "  " + flag);
			Logger.write("要发送的命令是<" + NumberUtils.bytes2HexString(sendData)
					+ ">");

		} else {
			mHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * 发送转换为HEX的正文命令到设备上
	 */

	private void sendOrderToDevice() {
		// Sends the packet at sendOrderIndex; callers raise, lower or keep the index first, and
		// nothing is sent unless PublicData.mIsUpdate is true.
		if (mBluetoothLeService != null) {
			if (PublicData.mIsUpdate) {
				if (sendOrderIndex < mHexStrList.size()) {
					byte[] sendData = NumberUtils
							.hexStringToBytes(mHexStrList.get(sendOrderIndex));

					Log.d(TAG,
							"要发送的命令是="
									+ NumberUtils.bytes2HexString(sendData)
									+ "       " + sendOrderIndex);
					Logger.write("要发送的命令是="
							+ NumberUtils.bytes2HexString(sendData) + "=="
							+ "[" + sendOrderIndex + "]" + "==");

					mBluetoothLeService.sendDataToPedometer(sendData);
					// The last entry is the jump frame, so once it is sent the next reply of any
					// kind is treated as success by parseBytesArray.
					if (sendOrderIndex == (mHexStrList.size() - 1)) {
						isUpdateFirmwareSuccess = true;
					}

				} else {

					// An index past the end means no packet is left to send, which is reported as
					// failure.
					PublicData.mIsUpdate = false;
					mHandler.sendEmptyMessage(7);
				}

			}

		} else {
			Log.e(TAG, "--空");
		}
	}

	private boolean isUpdateFirmwareSuccess = false;
	/**
	 * Counts GATT timeouts; more than five during an update end it with message 7.
	 */
	private int reqCount = 0;
	/**
	 * Replies that match no known frame; reset by each acknowledgement and by service discovery.
	 */
	private int errCount = 0;
	/**
	 * Disconnects since the last service discovery; more than four end the update.
	 */
	private int total = 0;
	private boolean mConnected = false;

	/**
	 * Registered with the highest priority in bindLeService and unregistered in destoryBroadcast;
	 * each action moves the update forward, retries it or ends it.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		// Reconnects and retries happen only while the adapter is on; with it off, a disconnect or
		// timeout ends the update with message 7.
		boolean bluetoothIsAvailable() {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			int state = mBluetoothAdapter.getState();
			if (state == BluetoothAdapter.STATE_ON) {
				return true;
			} else {

				return false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.e(TAG, "BroadcastReceiver.action=" + action);

			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e(TAG, "===ACTION_GATT_CONNECTED===");
				mConnected = true;
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "蓝牙断开");

				if (bluetoothIsAvailable()) {

					total++;

					PublicData.mIsUpdate = false;
					mConnected = false;
					Log.d(TAG, "<<====蓝牙断开次数total:" + total);
					// The fifth disconnect without a service discovery in between sends message 4.
					// Before that the service reconnects to the stored address, and if no packet
					// has been sent yet the command held in orderType is sent again.
					if (total > 4) { // 蓝牙断开超过4次，提示固件升级失败
						mHandler.sendEmptyMessage(4);
					} else {
						if (mBluetoothLeService != null) {
							Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
							BluetoothLeService.NeedSynTime = true;
							boolean result1 = mBluetoothLeService
									.connect(mDeviceAddress);
							Log.d(TAG, "<<===>>result1:" + result1
									+ " orderType=" + sendOrderIndex);

							if (sendOrderIndex == -1) {
								sendOrderToDevice(orderType);
							}
						} else {

							mHandler.sendEmptyMessage(7);							
						}

					}
				} else {
					mHandler.sendEmptyMessage(7);
				}

			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// A fresh connection clears the disconnect and error counts.
				total = 0;
				errCount = 0;

				BluetoothLeService.SendTimeOut = true;

				mConnected = true;
				Log.e(TAG, ":::ACTION_GATT_SERVICES_DISCOVERED:::");
				Log.e(TAG, ":::sendOrderIndex:::" + sendOrderIndex);
				if (!PublicData.mIsUpdate) {
					Log.e(TAG, "PublicData.mIsUpdate=" + PublicData.mIsUpdate);

				} else {

					// Resuming mid-transfer asks the device for its packet count so sending
					// restarts where it stopped; with no packet sent yet the reset and erase
					// sequence starts over.
					if (sendOrderIndex != -1) {
						// 查询设备已接收的数据条数
						orderType = 4;
						sendOrderToDevice(orderType);
					} else {

						// 开始进入固件升级
						Log.e(TAG, ":::开始进入固件升级:::");

						PublicData.mIsUpdate = true;
						orderType = 1;
						sendOrderToDevice(orderType);
						orderType = 2;
						mHandler.removeCallbacks(sendEraseRunnable);
						mHandler.postDelayed(sendEraseRunnable, 5000);

					}
				}

			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				mConnected = true;
				byte[] data = intent
						.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Log.d(TAG, "<<==data length is " + data.length);
				parseBytesArray(data);
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {

				if (bluetoothIsAvailable()) {

					reqCount++;
					Logger.w(TAG, "<<====11111111111111111蓝牙超时次数reqCount:"+reqCount);
					// Timeouts at packet index 0 or during reset/erase are counted but trigger no
					// query here.
					if (reqCount>5 && PublicData.mIsUpdate) {
						PublicData.mIsUpdate = false;
						mHandler.sendEmptyMessage(7);
					} else {
						if (sendOrderIndex > 0) {
							Log.e(TAG, "++++++++++++++time::::::");
							
							orderType = 4;
							sendOrderToDevice(orderType);
						}
					}
				} else {
					mHandler.sendEmptyMessage(7);
				}

			} else if ("cn.l38a.appscomm.pedometer.service.FROM_PUSHSERVICE_EXTRA_DATA"
					.equals(action)) {
				mConnected = true;
				intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.FROM_PUSHSERVICE_EXTRA_DATA");
			}

		}
	};

	/**
	 * 解析获取的数据
	 * 
	 * @param btArray
	 */

	boolean aa = false;
	boolean mIsReciverSuccess = false;

	private void parseBytesArray(final byte[] btArray) {
		Log.e(TAG, "+获取到的数据+：" + NumberUtils.bytes2HexString(btArray));
		// Checked first, so once the final jump frame has gone out, whatever the device answers
		// ends the update as a success and updates the stored software version.
		if (isUpdateFirmwareSuccess) {
			PublicData.mIsUpdate = false;
			mHandler.sendEmptyMessage(6);
			Log.d(TAG, "升级成功...!");
			ConfigHelper.updateLocalSoftwareVersion(this);
		} else {
			// A 0x6e 0x01 frame with 0x15 in byte 3 and 0x00 in byte 4. With packets underway it
			// resends the current one; otherwise it starts reset and erase only when the firmware
			// is parsed and no update is running.
			if (btArray != null && btArray.length > 5 && btArray[0] == 0x6e
					&& btArray[1] == 0x01 && btArray[3] == 0x15
					&& btArray[4] == 0x00) {
				if (sendOrderIndex != -1) {

					// 继续发送
					Log.e(TAG, "aa:::继续发送:::  " + sendOrderIndex);
					PublicData.mIsUpdate = true;
					mHandler.sendEmptyMessage(5);
					sendOrderToDevice();

				} else if (!PublicData.mIsUpdate && mHexStrList.size() > 0) {
					// 开始进入固件升级 unless it was started already or the firmware is not read yet
					Log.e(TAG, ":::开始进入固件升级:::33");
					PublicData.mIsUpdate = true;
					orderType = 1;
					sendOrderToDevice(orderType);
					orderType = 2;
					mHandler.removeCallbacks(sendEraseRunnable);
					mHandler.postDelayed(sendEraseRunnable, 5000);
				}

			} else if (btArray[0] == (byte) 0x80 && btArray[1] == 0x1f
					&& btArray[2] == 0x00) {
				if (timer1 != null) {
					timer1.cancel();
					timer1 = null;
				}

				// Acknowledgement of the last packet: the index moves on and the error count
				// resets; stepping past the end sends message 6.
				sendOrderIndex++;

				errCount = 0;

				if (sendOrderIndex < mHexStrList.size()) {
					PublicData.mIsUpdate = true;
					mIsReciverSuccess = true;
					mHandler.sendEmptyMessage(5);
					Log.e(TAG, "继续发送：22");
					sendOrderToDevice();
				} else {
					PublicData.mIsUpdate = false;
					mHandler.sendEmptyMessage(6);
					Log.d(TAG, "................return1");
				}
			} else if (btArray.length == 6 && btArray[0] == (byte) 0x80
					&& btArray[1] == 0x20) {
				// Bytes 2-5 of the reply give the device's count, passed to byteReverseToInt in
				// that order.
				int mCount = NumberUtils.byteReverseToInt(new byte[] {
						btArray[2], btArray[3], btArray[4], btArray[5] });
				Log.e(TAG, "设备已接送数据条数:" + mCount + "   sendOrderIndex:"
						+ sendOrderIndex);
				if (timer1 != null) {
					timer1.cancel();
					timer1 = null;
				}
				// The index is only ever lowered, so packets the device lacks are sent again; e.g.
				// index 120 with a count of 117 resumes at packet 117, while a count of 130 leaves
				// it at 120.
				if (mCount < sendOrderIndex) {
					sendOrderIndex = mCount;
				}
				if (sendOrderIndex < mHexStrList.size()) {
					PublicData.mIsUpdate = true;
					sendOrderToDevice();
				} else {
					PublicData.mIsUpdate = false;
					Log.d(TAG, "................return2");
				}
			} else {
				// Up to ten unrecognised replies are answered by restarting reset/erase when no
				// packet is out yet, or by resending the current packet; the eleventh ends the
				// update.
				errCount++;
				Log.e(TAG, "revice error data times::"+errCount);
				if (errCount > 10) {
					Log.e(TAG, "++失败++");
					mHandler.sendEmptyMessage(7);
				} else {
					if (sendOrderIndex == -1) {
						firstSendToDevice();
					} else {
						// 重新发送当前命令
						Log.e(TAG, "重新发送：11");
						PublicData.mIsUpdate = true;
						sendOrderToDevice();
					}
				}
			}
		}
	}

	// 复位五秒后发送擦除命令
	private final Runnable sendEraseRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads orderType when it runs, not when posted, so a change made during the
			// five-second delay changes the command sent.
			sendOrderToDevice(orderType);
		}
	};

	// 开始进入固件升级
	private void firstSendToDevice() {
		// Same reset-then-erase sequence as message 8 and the receiver; removeCallbacks keeps at
		// most one erase pending.
		Log.e(TAG, ":::firstSendToDevice:::开始进入固件升级:::");

		PublicData.mIsUpdate = true;
		orderType = 1;
		sendOrderToDevice(orderType);
		orderType = 2;
		mHandler.removeCallbacks(sendEraseRunnable);
		mHandler.postDelayed(sendEraseRunnable, 5000);
	}

	// 创建ble服务监听给服务赋值
	private BluetoothLeService mBluetoothLeService;

	/**
	 * 请求service连接
	 */
	public void bindLeService() {
		// Marks the binding so destoryBroadcast unbinds and unregisters once; clearing
		// isUpdateFirmwareSuccess keeps a stale success from ending a new update.
		mIsBind = true;
		BluetoothLeService.opentime = 300;
		isUpdateFirmwareSuccess = false;
		Intent gattServiceIntent = new Intent(mContext,
				BluetoothLeService.class);
		// Binding completes later in onServiceConnected, so mBluetoothLeService is null until
		// then.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		IntentFilter mIntentFilter = BluetoothLeService
				.makeGattUpdateIntentFilter();
		mIntentFilter
				.addAction("cn.l38a.appscomm.pedometer.service.FROM_PUSHSERVICE_EXTRA_DATA");
		// Highest priority, so for ordered broadcasts this receiver runs before others registered
		// for the same actions.
		mIntentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mGattUpdateReceiver, mIntentFilter);
	}

	/**
	 * 服务连接监听器，当断开后赋空值
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// mDeviceAddress is read in findView, which onCreate calls right after binding starts;
			// this callback arrives on the main thread after onCreate returns, so the address is
			// set by then.
			mBluetoothLeService.connect(mDeviceAddress);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

			// With the reference gone, both send methods take their no-service branch instead of
			// calling it.
			mBluetoothLeService = null;

		}
	};

	/**
	 * 删除旧的升级文件并检测新固件
	 */
	public void checkUpdate() {
		Log.e(TAG, "+++++++++++++++++==");
		// 如果升级文件已存在则先删除
		File file = new File(Const.SAVE_FIRMWARE_PATH);
		// Deleting first keeps an older file from being parsed if no new one is written.
		if (file.exists()) {
			Log.i(TAG, "----路径存在升级文件...");
			file.delete();
			if (!file.exists()) {
				Log.i(TAG, "----不存在...");
			}
		}
		Log.d(TAG, "检测下载固件");
		// mHandler is passed so results can come back as the messages handled above.
		DownloadUntils.isHaveNewFirmWare(mContext, mHandler);
	}

	public void initUpdateStatus() {
		// Shows exactly one of the four panels for -1, 0, 1, 2 or 3; any other value leaves the
		// panels as they are.
		if (mUpdateStatus == 0) {
			layout_update.setVisibility(View.VISIBLE);
			layout_update_success.setVisibility(View.GONE);
			layout_update_faild.setVisibility(View.GONE);
			layout_update_not_new.setVisibility(View.GONE);
		} else if (mUpdateStatus == 1) {
			layout_update.setVisibility(View.GONE);
			layout_update_success.setVisibility(View.VISIBLE);
			layout_update_faild.setVisibility(View.GONE);
			layout_update_not_new.setVisibility(View.GONE);
		} else if (mUpdateStatus == 2) {
			layout_update.setVisibility(View.GONE);
			layout_update_success.setVisibility(View.GONE);
			layout_update_faild.setVisibility(View.VISIBLE);
			layout_update_not_new.setVisibility(View.GONE);
		} else if (mUpdateStatus == 3) {
			layout_update.setVisibility(View.VISIBLE);
			layout_update_success.setVisibility(View.GONE);
			layout_update_faild.setVisibility(View.GONE);
			layout_update_not_new.setVisibility(View.GONE);

		} else if (mUpdateStatus == -1) {
			layout_update.setVisibility(View.GONE);
			layout_update_success.setVisibility(View.GONE);
			layout_update_faild.setVisibility(View.GONE);
			layout_update_not_new.setVisibility(View.VISIBLE);
		}
	}

	// " ----------------------------------------- "
	// ..::监听模块::..
	// " ----------------------------------------- "
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Both result buttons close the screen.
			switch (v.getId()) {
			case R.id.bt_update_success:
				onclick();
				break;
			case R.id.bt_update_faild:
				onclick();
				break;

			// Opens the help screen with the bound extra set to true.
			case R.id.iv_help:
				Intent intent = new Intent(UpdateFirmwareActivity.this,
						UpdateFirmware.class);
				intent.putExtra("bound", true);
				startActivity(intent);
				break;

			}
		}
	}

	@Override
	public void onResume() {
		// The dim wake lock is held only while this screen is in front, keeping the screen on
		// during a long transfer; onPause releases it so acquire and release stay paired.
		mWakeLock.acquire();
		Log.e(TAG, ":::onResume:::");
		super.onResume();
	}

	@Override
	public void onPause() {
		mWakeLock.release();
		Log.e(TAG, ":::onPause():::");
		super.onPause();
	}

	private void destoryBroadcast() {

		// Resets the shared update state and counters so a later update starts again from the
		// reset phase.
		BluetoothLeService.isUpdateFirmware = false;
		sendOrderIndex = -1;
		PublicData.mIsUpdate = false;
		total = 0;
		errCount = 0;

		if (timer1 != null) {
			timer1.cancel();
			timer1 = null;
		}

		// mIsBind makes the unbind and unregister run once, since this method runs from messages 6
		// and 7 and again from onDestroy; a second unregisterReceiver would throw.
		if (mIsBind) {

			this.unbindService(mServiceConnection);
			this.unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, ":::onDestroy():::");
		destoryBroadcast();
		super.onDestroy();
	}

	public void btn_return_clicked(View view) {
		// Uses the same confirmation as the back key.
		showWaringDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key asks for confirmation instead of closing; other keys are reported as not
		// handled.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 按下返回键时
			showWaringDialog();
			result = true;
			break;
		}
		return result;
	}

	private void showWaringDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.waring);
		builder.setMessage(R.string.exit_updata_firmware_prompt);
		// Confirming closes the screen with a slide animation; cancel only dismisses the dialog.
		builder.setPositiveButton(R.string.determine,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateFirmwareActivity.this.finish();
						// 切换动画
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_right_out);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();

	}

}
