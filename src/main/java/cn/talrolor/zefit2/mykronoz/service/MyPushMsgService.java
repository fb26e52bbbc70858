/*
 * Runs in the background and forwards phone events to a Bluetooth LE wearable as short byte
 * commands, sending them through a bound BluetoothLeService. An incoming call, a missed call, a
 * new unread SMS or an app-notification broadcast each records a pending order code with
 * setSendIndex. The code is sent at once if the link is up; otherwise isNeedConnect is set and the
 * broadcast that follows service discovery sends it. Per-app notification counters are static,
 * raised on add broadcasts, zeroed on delete broadcasts and summed by refreshMsgCount before a
 * count packet is built. A one-second timer sends the clock on the hour and half hour, expires
 * pending order codes after 8 s and restarts the sync service when the link has been quiet. A long
 * SMS on one device model goes out as two packets, the second sent when the device acknowledges
 * the first.
 */
package cn.talrolor.zefit2.mykronoz.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HeateRateGattAttributes;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.Contact.ContactUtils;
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPushMsgService extends Service {
	/**
	 * Set by sendOrderToDevice when an SMS body needs a second packet; parseBytesArray sends that
	 * packet on the matching acknowledgement and clears the flag so later acknowledgements send
	 * nothing more.
	 */
	public static boolean isTwoPackage = false;
	private static int misCallnum = 0;
	private static int unReadsmsNum = 0;
	private static int subversion = 0;
	/**
	 * Pending order code passed to sendOrderToDevice once the link is ready; NO_RESPOND (-3) means
	 * nothing is pending and makes sendOrderToDevice fall to its default branch, which sends
	 * nothing.
	 */
	private static int sendOrderIndex = -3;
	/**
	 * Last call state seen by MyCallListener; a change from 1 (ringing) to 0 (idle) is treated as
	 * a missed call.
	 */
	private static int lastetState = 0;
	/**
	 * Per-app counters, raised by each matching add broadcast and reset to 0 by the matching
	 * delete broadcast; being static they outlive a single service instance within the process.
	 */
	private static int gmailCount = 0;
	private static int outlookcount = 0;
	private static int qqmailCount = 0;
	/**
	 * Category totals built by refreshMsgCount from the per-app counters; they are recomputed only
	 * on an add broadcast, so a delete is reflected at the next add.
	 */
	private static int mailMsgCount = 0;
	private static int androidCalCount = 0;
	private static int gCalCount = 0;
	private static int calMsgCount = 0;
	private static int facebCount = 0;
	private static int twitterCount = 0;
	private static int weixiCount = 0;
	private static int qqLiteCount = 0;
	private static int qqCount = 0;
	private static int  instCount = 0;
	private static int skype1Count = 0;
	private static int skype2Count = 0;
	private static int lineCount = 0;
	private static int whatAppCount = 0;
	private static int socMsgCount = 0;
	private static boolean showDebugToast = false;

	/**
	 * Time of the last auto-sync check; onCreate sets it 70 s in the past so the first check can
	 * come about 20 s after start (90 − 70).
	 */
	private static long  lastSyncCheckTimeStamp = 0;
	/**
	 * Time of the last accepted call-state callback, used to drop callbacks that arrive less than
	 * 500 ms apart.
	 */
	private static long  lastCallstateTimeStamp = 0;

	private static final int NO_RESPOND = -3;// 无对应操作
	private static final String TAG = "MyPushMsgService";
	/**
	 * Seconds of BLE silence, and seconds between checks, before the timer considers restarting
	 * the sync service.
	 */
	private static final int AUTOSYN_INTERVAL= 90; //sec


	/**
	 * UTF-8 byte length of the SMS body being sent; shared between sendOrderToDevice and
	 * parseBytesArray so the second packet can be built later.
	 */
	int contentLen = 0;

	/**
	 * Number and contact name of the latest ringing call, saved when ringing starts and read later
	 * for the incoming-call and missed-call packets.
	 */
	private String gLastCallNo = "";
	private String gLastName = "";
	private static String smsTime;
	private static String smsName;
	private static String smsText;
	private static String smsNO;
	private static String CallingName;
	private static String callingNO;

	private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver();
	private MyCallListener customPhoneListener;
	/**
	 * Created along with the service, so posted runnables run on the thread that created it.
	 */
	private Handler mhander = new Handler();

	/**
	 * One SMS as read from the inbox; the packet counts become 2 when name or body exceed 57 bytes
	 * in the default charset.
	 */
	class Msginfo {
		public String name;
		public String phoneNo;
		public String content;
		public long recvTimeMs;

		public int nameindex = 1;
		public int namePacketCount = 1;// 包数量
		public int contentindex = 1;
		public int contentPacketCount = 1;// 包数量
	}

	/**
	 * Holds a missed call's name and number with packet bookkeeping.
	 */
	class UnAnsCall {
		public String name="";
		public String callNo ="";
		public int namePacketCount = 1;// 包数量
		public int nameIndex = 1;
	}

	private BluetoothLeService mBluetoothLeService;

	private TelephonyManager tm;

	// 配置属性
	private String mDeviceAddress = "";
	/**
	 * Lets the first IDLE state report pass without sending a hide-icon order.
	 */
	private boolean isFirstEntry = true;

	/**
	 * Message that the SMS packet builders read; replaced by the SMS observer whenever a new
	 * unread message appears.
	 */
	private Msginfo curMsg = new Msginfo();

	private int sendOrderType = 0;
	/**
	 * When false, replies from the device are logged and not parsed; every send path sets it back
	 * to true.
	 */
	private boolean Needresponse = true;


	private BluetoothGattCharacteristic mNotifyCharacteristic;

	// 配置属性
	private int isEnablesms = 0;
	private int isEnableCall = 0;
	private int isEnableMiscall = 0;
	private int isEnableemail = 0;
	private int isEnableschedule = 0;
	private int isEnablesocial = 0;

	/**
	 * Marks that an order is waiting for the connection; the services-discovered broadcast clears
	 * it and sends sendOrderIndex.
	 */
	private boolean isNeedConnect = false;
	private boolean mConnected = false;
	private int orderType = 1;
	/**
	 * Time of the last setSendIndex call; the timer clears sendOrderIndex once this is more than 8
	 * s old.
	 */
	private long recentSetTime = 0;

	/**
	 * Started, not bound: returning null means clients cannot bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sums the per-app counters into mail, calendar and social totals used by the count packets
	 * for orders 9, 10 and 11.
	 */
	private void refreshMsgCount()
	{
		mailMsgCount = gmailCount+outlookcount+qqmailCount;
		calMsgCount = androidCalCount+gCalCount;
		socMsgCount = qqLiteCount + qqCount + facebCount +twitterCount+lineCount +whatAppCount+weixiCount +skype1Count + skype2Count+instCount;
	}

	/**
	 * Returns true only for a non-empty string whose characters all lie in 0x00–0x7F or
	 * U+00C0–U+017F; null and "" give false, and a string with any CJK character gives false.
	 */
	private boolean isAlphaNum(String address)
	{
		boolean rv = false;
		if ( address ==null){
			return false;
		}
		// The letter, digit and whitespace classes already fall inside 0x00–0x7F, so the two
		// ranges decide the result.
		Pattern p = Pattern.compile("^[\u00c0-\u017f\\x00-\\x7FA-Z0-9a-z\\s]+$");         //正则表达式
		Matcher m = p.matcher(address);  //操作的字符串
		rv = m.matches();          //进行正则匹配
		return rv;
	}

	/**
	 * Loads the call, missed-call and SMS switches as 1 or 0; if reading or unboxing any of them
	 * throws, all three fall back to 1 (enabled).
	 */
	private void getPhoneStatus()
	{

			int call,miscall,sms;

			try {
				call = (Boolean) ConfigHelper.getSharePref(
						getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY",4)?1:0;
				miscall = (Boolean) ConfigHelper.getSharePref(
						getApplicationContext(), "setting", "NOTI_MISCALLSW_ITEM_KEY",4)?1:0;
				sms = (Boolean) ConfigHelper.getSharePref(
						getApplicationContext(), "setting", "NOTI_SMSSW_ITEM_KEY",4)?1:0;

				isEnableCall = call;
				isEnableMiscall =miscall;
				isEnablesms = sms;
				Log.d(TAG, "isEnableCall,isEnableMiscall:"+isEnableCall+","+isEnableMiscall);
			}
			catch(Exception e){
				miscall = 1;
				sms = 1;
				call = 1;
				isEnableMiscall =miscall; // 暂定默认都接打开
				isEnablesms = sms;
				isEnableCall = call;
			}
	}

	/**
	 * Looks for the first characteristic whose UUID equals the heart-rate measurement constant and
	 * moves notifications onto it; returns without change if the list is null or no such
	 * characteristic exists.
	 */
	@SuppressLint("NewApi")
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		BluetoothGattCharacteristic gattCharacteristic_rate = null;

		// The inner break leaves only the characteristic loop, so the outer loop checks the result
		// and stops too.
		for (BluetoothGattService gattService : gattServices) {

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String uuid = gattCharacteristic.getUuid().toString();
				if (!TextUtils.isEmpty(uuid)) {
					if (uuid.equals(HeateRateGattAttributes.HEART_RATE_MEASUREMENT)) { // 心率数据
						gattCharacteristic_rate = gattCharacteristic;
						break;
					}
				}
			}
			if (gattCharacteristic_rate != null)
				break;
		}
		if (gattCharacteristic_rate == null)
			return;

		final int charaProp = gattCharacteristic_rate.getProperties();
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			// Notification on the previously chosen characteristic is switched off before the new
			// one is switched on, so only one stays enabled.
			if (mNotifyCharacteristic != null) {
				mBluetoothLeService.setCharacteristicNotification(
						mNotifyCharacteristic, false);
				mNotifyCharacteristic = null;
			}
		}
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			mNotifyCharacteristic = gattCharacteristic_rate;
			mBluetoothLeService.setCharacteristicNotification(
					gattCharacteristic_rate, true);
		}
		return;
	}

	/**
	 * Handles a device reply; only a 6-byte reply whose fourth byte is 0xb6, the command byte of
	 * the SMS packets, with the listed other bytes, can trigger the second SMS packet.
	 */
	private void parseBytesArray(byte[] bytes) {
		Log.e(TAG, ">>>>>>>>>>>>bytes.length=" + bytes.length + "/bytes[3]="
				+ NumberUtils.bytes2HexString(bytes));
		if (bytes.length == 6 && bytes[0] == (byte) 0x6e && bytes[1] == 0x01
				&& bytes[2] == 0x01 && bytes[3] == (byte) 0xb6
				&& bytes[4] == 0x00) {
			Log.e(TAG, "++++++++++++++++++isTwoPackage=" + isTwoPackage);
			// The second packet is built from contentLen and curMsg as they stand now, so both
			// must still describe the message whose first packet was acknowledged.
			if (isTwoPackage) {
				// the first packet was acknowledged, now send the second one
				byte[] bytees = secondPackageBytes(contentLen);
				orderType = -1;
				isTwoPackage = false;
				if (bytees != null) {
					mBluetoothLeService.sendDataToPedometer(bytees);
					Logger.w("MyPushMsgService",
							"要发送的命令是=" + NumberUtils.bytes2HexString(bytees));
				}
			}
		}

	}

	/**
	 * Reads the stored major firmware version; the cast throws if the stored value is not an
	 * Integer.
	 */
	private int getMajorVer() {
		return (Integer) ConfigHelper.getSharePref(MyPushMsgService.this,
				"setting", "CURRENT_VER_MAJOR_ITEM",2 );
	}


	/**
	 * Builds the packet for one order code and writes it to the device; returns without sending
	 * while sport data is syncing or when the LE service is not bound, and unknown codes
	 * (including -3) build nothing.
	 */
	public void sendOrderToDevice(int orderType) {
		byte[] bytes = null;
		if ( (PublicData.isSynningSportData) ){
			return;
		}
		Logger.d(TAG, "sendrorderData" + orderType);
		if (mBluetoothLeService != null) {
			int mNum = 0;
			switch (orderType) {
				case 5: //sms
					mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());

					// The two-packet SMS format is used only for the device model named
					// NAME_ZEFIT2PULSE; other models get a 7-byte unread-count packet.
					if(PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2PULSE) && curMsg != null)
					{
						try {
							// Stored in the field because parseBytesArray needs the same length
							// when the acknowledgement arrives.
							contentLen = curMsg.content.getBytes("utf-8").length;
							Log.e(TAG, "contentLen=" + contentLen);
							// A body under 40 bytes fits the first packet; for example 25 bytes
							// gives one packet built by firstPackageBytes and sent by the common
							// code below.
							if (contentLen < 40) {
								isTwoPackage = false;
								bytes = firstPackageBytes(contentLen);
								break;
							} else {
								// For a longer body, e.g. 100 bytes, the first packet carries 39
								// bytes and is sent here; the method then returns, and the other
								// 61 bytes are sent from parseBytesArray after the device
								// acknowledges.
								isTwoPackage = true;
								bytes = firstPackageBytes(contentLen);
								if (bytes != null) {
									mBluetoothLeService.sendDataToPedometer(bytes);
									Logger.w(
											"MyPushMsgService",
											"要发送的命令是="
													+ NumberUtils.bytes2HexString(bytes));
								}
								// Sleeps on the calling thread, which may be the main thread when
								// called from a receiver or observer.
								Thread.sleep(500);
								 return;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Reached only after an encoding exception, in which case bytes may still
						// be null and the common code below sends nothing.
						Log.e(TAG,
								"要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
					}
					else
					{
						// Count packet: byte 4 selects the category for this order and byte 5
						// carries the count truncated to one byte.
						bytes = new byte[7];
						bytes[0] = 0x6e;
						bytes[1] = (byte) 0x01;
						bytes[2] = (byte) 0xb3;
						bytes[3] = (byte) 0x01;
						bytes[4] = 8;
						bytes[5] = (byte)mNum;
						bytes[6] = -113;
					}
					break;

				case 2: // missed call
					mNum = ContactUtils.UpdateUnAnsweredCalls(getApplicationContext());

					// For the NAME_ZEFIT2PULSE model the missed call is sent as the caller's name,
					// or the number when no name was found, rather than as a count.
					if(PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2PULSE))
					{
						String sendName="";
						if ( (gLastName!=null) && (gLastName.length()!=0) && (!gLastName.equals("")) )
							sendName = gLastName;
						else
							sendName = gLastCallNo;

						Log.i(TAG, "===>>gLastName: "+gLastName);
						Log.i(TAG, "===>>sendName: "+sendName);
						// Length is measured in the default charset and capped at 40; bytes[3]
						// holds that length and the text starts at index 4 of the 44-byte array.
						int len = sendName.getBytes().length;
						if ( len > 40 )
							len= 40;

						bytes = new byte[3+1+40];
						bytes[0] = 0x6e;
						bytes[1] = (byte) 0x01;
						bytes[2] = (byte) 0xba;
						bytes[3] = (byte) len;

						System.arraycopy(sendName.getBytes(), 0, bytes,
								4,len);

						bytes[bytes.length - 1] = -113;
					}
					else
					{
						bytes = new byte[7];
						bytes[0] = 0x6e;
						bytes[1] = (byte) 0x01;
						bytes[2] = (byte) 0xb3;
						bytes[3] = (byte) 0x01;
						bytes[4] = 2;
						// Only the low byte of the count is sent, so a count of 300 goes out as
						// 44.
						bytes[5] = (byte) (mNum&0x00ff);
						bytes[6] = -113;
					}

					break;

				case 9: //email
					bytes = new byte[7];
					bytes[0] = 0x6e;
					bytes[1] = (byte) 0x01;
					bytes[2] = (byte) 0xb3;
					bytes[3] = (byte) 0x01;
					bytes[4] = 1;
					bytes[5] = (byte) (mailMsgCount&0x00ff);
					bytes[6] = -113;
					break;
				case 10: //cal
					bytes = new byte[7];
					bytes[0] = 0x6e;
					bytes[1] = (byte) 0x01;
					bytes[2] = (byte) 0xb3;
					bytes[3] = (byte) 0x01;
					bytes[4] = 4;
					bytes[5] = (byte)calMsgCount  ;
					bytes[6] = -113;
					break;

				case 11: // SOC
					bytes = new byte[7];
					bytes[0] = 0x6e;
					bytes[1] = (byte) 0x01;
					bytes[2] = (byte) 0xb3;
					bytes[3] = (byte) 0x01;
					bytes[4] = 32;
					bytes[5] = (byte) (socMsgCount&0x00ff);
					bytes[6] = -113;
					break;

				// Sent when a call is answered or ends so the device stops showing the call.
				case 12: // hide callingIcon
					bytes = new byte[7];
					bytes[0] = 0x6e;
					bytes[1] = (byte) 0x01;
					bytes[2] = (byte) 0xb3;
					bytes[3] = (byte) 0x02;
					bytes[4] = 64;
					bytes[5] = 0;
					bytes[6] = -113;
					break;

				case 13: // sync time
					bytes = syncTimeToDevice();
					break;

				// 56-byte packet with the name, or the number if no name was found, copied from
				// index 3; the placeholder number "00000000000" is not copied, leaving that area
				// zero.
				case 0: // incoming call
					bytes = new byte[56];
					bytes[0] = 0x6e;
					bytes[1] = (byte) 0x01;
					bytes[2] = (byte) 0xb2;
					bytes[bytes.length - 1] = -113;
					if (gLastName.length() == 0) {
						if (!gLastCallNo.equals("00000000000"))
							System.arraycopy(gLastCallNo.getBytes(), 0, bytes,
									0 + 3, gLastCallNo.getBytes().length);

					} else {
						byte[] tt = null;
						try {
							tt = gLastName.getBytes("utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// A UTF-8 name under 52 bytes is copied whole; a longer one is cut to 52
						// bytes, filling indices 3 to 54 and leaving index 55 for the final byte.
						if (tt.length < (60 - 8)) {
							System.arraycopy(tt, 0, bytes, 0 + 3, tt.length);

						} else {
							System.arraycopy(tt, 0, bytes, 0 + 3, 52);

						}
					}
					break;
				default:
					break;

			}
			// Shared send step for every order except the first packet of a two-packet SMS, which
			// is sent inside case 5.
			if (bytes != null) {
				mBluetoothLeService.sendDataToPedometer(bytes);
				Logger.w("MyPushMsgService",
						"要发送的命令是=" + NumberUtils.bytes2HexString(bytes)+ " "+orderType);
			}
		}
	}


	/**
	 * Builds the 85-byte first SMS packet: sender name (or number if the name is empty) in bytes
	 * 4–43, body length in byte 44, up to 39 body bytes from index 45, and a fixed final byte.
	 */
	private byte[] firstPackageBytes(int contenLen) {
		byte[] bytes;
		// For one packet the length is at most 39; for two packets it is capped at 120, so a
		// 100-byte body stores 100 in byte 44 and a 150-byte body stores 120.
		if (!isTwoPackage) {
			if (contenLen > 39) {
				contenLen = 39;
			}
		} else {
			if (contenLen > 120) {
				contenLen = 120;
			}
		}
		bytes = new byte[3 + 1 + 40 + 1 + 39 + 1];

		try {
			String sendName="";
			// Uses the contact name when one was found and otherwise falls back to the phone
			// number.
			if ( (curMsg.name!=null) && (curMsg.name.length()>0) )
				sendName = curMsg.name;
			else
				sendName = curMsg.phoneNo;

			int len = sendName.getBytes("utf-8").length;
			if ( len >40)
				len = 40;

			bytes[0] = 0x6e;
			bytes[1] = (byte) 0x01;
			bytes[2] = (byte) 0xb6;
			// Byte 3 differs between a first-of-two packet and a single packet.
			if (isTwoPackage) {
				bytes[3] = (byte) 0x01;
			} else {
				bytes[3] = -127;
			}
			bytes[44] = (byte) contenLen;

			System.arraycopy(sendName.getBytes(), 0, bytes, 0 + 3 + 1,
					len);
			// page content
			if (isTwoPackage) {
				// The length byte keeps the full size, but only the first 39 body bytes are copied
				// here; the rest go in the second packet.
				if (contenLen > 39 ) {
					contenLen = 39;
				}
			}

			System.arraycopy(curMsg.content.getBytes("utf-8"), 0, bytes, 45, contenLen);
			bytes[bytes.length - 1] = -113;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * Builds the 85-byte second SMS packet with body bytes from offset 39; for 100 bytes that is
	 * 61 bytes, and for 150 bytes it is capped at 80, bytes 39 to 118.
	 */
	private byte[] secondPackageBytes(int contentLen1) {
		byte[] bytee;
		int contenLen2;
		if (contentLen1 - 39 <= 80) {
			contenLen2 = contentLen1 - 39;
		} else {
			contenLen2 = 80;
		}
		Log.e(TAG, "contenLen2=" + contenLen2);
		bytee = new byte[3 + 1 + 80 + 1];
		try {
			bytee[0] = 0x6e;
			bytee[1] = (byte) 0x01;
			bytee[2] = (byte) 0xb6;
			bytee[3] = (byte) 0x82;
			// Body bytes go to indices 4 onward, and the last index holds the fixed final byte.
			System.arraycopy(curMsg.content.getBytes("utf-8"), 39, bytee, 0 + 3
					+ 1, contenLen2);

			bytee[bytee.length - 1] = -113;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return bytee;
	}

	/**
	 * Holds the LE service reference between bind and disconnect; every send path depends on it
	 * being non-null.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ mBluetoothLeService);
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "Service DISCONNECT...");
		}
	};

	/**
	 * Handles GATT connection events, device replies and app-notification add and delete
	 * broadcasts.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While a manual sport sync runs, every broadcast is ignored; during auto sync they
			// are still handled.
			if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode)  //not during manual sync, support during auto sync
				return;
			final String action = intent.getAction();
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
				mConnected = true;
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.d(TAG, "DisConnected......................");
				mConnected = false;
				// After a disconnect the stored MAC is read again and a reconnect is requested
				// unless the LE service already reports a connection.
				mDeviceAddress = (String) ConfigHelper.getSharePref(
						getApplicationContext(), "setting", "MAC_KEY",1);
				if (mBluetoothLeService.isConnected) {
					Log.d(TAG, "already connected ...");
				} else {
					Log.d(TAG, "need connected ...");
					mBluetoothLeService.connect(mDeviceAddress);
				}

			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.d(TAG, "DISCOVERD......................");

				Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);

				// Sends the order queued before connecting; if more than 8 s passed the timer has
				// reset the index to -3 and nothing is sent.
				if (isNeedConnect) {
					isNeedConnect = false;
					sendOrderToDevice(sendOrderIndex);

				}
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {

				if (!Needresponse) {
					Log.d(TAG, "--Not Need Response");
				} else {
					byte[] bytes = intent
							.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");// 接收回复内容
					parseBytesArray(bytes);
				}

			}
			else if (intent.getAction().equals("com.appscomm.new_notification_l28w")) {
				// The event string is matched by package-name substring in a fixed order, and the
				// first match raises one counter and selects order 9 (mail), 10 (calendar) or 11
				// (social).
				String event = intent.getStringExtra("event");
				if(event!=null){
					Log.d("new-test3", "get event :"+event);

					if(event.toLowerCase().contains("com.google.android.gm")){
						gmailCount++;
						setSendIndex(9);
					}
					else if(event.contains("com.outlook.Z7")){
						// This check does not lowercase the event because its substring has an
						// uppercase letter.
						outlookcount++;
						setSendIndex(9);
					}
					else if(event.toLowerCase().contains("com.tencent.androidqqmail")){
						qqmailCount++;
						setSendIndex(9);
					}
					else if(event.toLowerCase().contains("com.android.calendar")
							|| event.toLowerCase().contains("com.bbk.calendar")
							|| event.toLowerCase().contains("com.htc.calendar")

									){
						androidCalCount++;
						setSendIndex(10);
					}
					else if(event.toLowerCase().contains("com.google.android.calendar")){
						gCalCount++;
						setSendIndex(10);
					}


					else if(event.toLowerCase().contains("com.tencent.qqlite")){
						qqLiteCount++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("com.tencent.mobileqq")){
						qqCount++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("com.facebook.katana")
							|| event.toLowerCase().contains("com.facebook.orca")
							){
						facebCount++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("com.twitter.android")){
						twitterCount++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("com.whatsapp")){
						whatAppCount++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("com.tencent.mm")){
						weixiCount++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("jp.naver.line.android")){
						lineCount++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("com.skype.android.verizon")){
						skype1Count++;
						setSendIndex(11);
					}
					else if(event.toLowerCase().contains("com.skype.polaris")
							|| event.toLowerCase().contains("com.skype.rover")
							){
						skype2Count++;
						setSendIndex(11);
					}

					else if(event.toLowerCase().contains("com.instagram.android")){
						instCount++;
						setSendIndex(11);
					}
					// True only when a setSendIndex call happened within the last ~8 s, since the
					// timer otherwise sets the index to -3; an event that matches no package can
					// still pass here if a recent index is set.
					if ((sendOrderIndex>(NO_RESPOND+1)) ) {
						sendOrderType = 3;
						refreshMsgCount();
						Log.d("new-test3", "add noti:  :"+event+":sendindex :"+sendOrderIndex);

						boolean is_email_push = false;
						boolean is_soc_push = false;
						boolean is_cal_push = false;

						// If any switch cannot be read, the exception is swallowed and the unread
						// switches stay false, so that category is not pushed.
						try {
							is_email_push =  (Boolean) ConfigHelper.getSharePref(
											getApplicationContext(), "setting", "NOTI_EMAILSW_ITEM_KEY",4);

							is_soc_push =  (Boolean) ConfigHelper.getSharePref(
									getApplicationContext(), "setting", "NOTI_SOCSW_ITEM_KEY",4);

							is_cal_push =  (Boolean) ConfigHelper.getSharePref(
									getApplicationContext(), "setting", "NOTI_CALSW_ITEM_KEY",4);
						} catch (Exception e) {}

						// Pushes only when the switch for the selected category is on.
						if ( ((sendOrderIndex==9) && (is_email_push))||
							 ((sendOrderIndex==10) && (is_cal_push))||
							 ((sendOrderIndex==11) && (is_soc_push))

						){
							isNeedConnect = true;
							Needresponse = true;
							mDeviceAddress = (String) ConfigHelper.getSharePref(
									getApplicationContext(), "setting", "MAC_KEY",1);
							// Clears the LE service's time-sync flag before this send or connect.
							mBluetoothLeService.NeedSynTime = false;
							mDeviceAddress = (String) ConfigHelper.getSharePref(
									getApplicationContext(), "setting", "MAC_KEY",1);
							if (mBluetoothLeService.isConnected) {
								Log.d(TAG, "already connected ...");
								sendOrderToDevice(sendOrderIndex);

							} else {
								Log.d(TAG, "need connected ...");
								mBluetoothLeService.connect(mDeviceAddress);
							}
						}
					}
				}
			}
			else if (intent.getAction().equals("com.appscomm.del_notification_l28w")) {
				String event = intent.getStringExtra("event");
				if(event!=null){

					// A removed notification zeroes the whole counter for that app, not just one;
					// nothing is sent to the device here.
					if(event.toLowerCase().contains("com.google.android.gm")){
						gmailCount = 0;
					}
					else if(event.contains("com.outlook.Z7")){
						outlookcount=0;
					}
					else if(event.toLowerCase().contains("com.tencent.androidqqmail")){
						qqmailCount=0;
					}
					else if(event.toLowerCase().contains("com.android.calendar")
							|| event.toLowerCase().contains("com.bbk.calendar")
							|| event.toLowerCase().contains("com.htc.calendar")

							){
						androidCalCount = 0;
					}
					else if(event.toLowerCase().contains("com.google.android.calendar")){
						gCalCount=0;
					}


					else if(event.toLowerCase().contains("com.tencent.qqlite")){
						qqLiteCount=0;
					}

					else if(event.toLowerCase().contains("com.tencent.mobileqq")){
						qqCount=0;
					}

					else if(event.toLowerCase().contains("com.facebook.katana")
							|| event.toLowerCase().contains("com.facebook.orca")
							){
						facebCount=0;
					}

					else if(event.toLowerCase().contains("com.twitter.android")){
						twitterCount=0;
					}

					else if(event.toLowerCase().contains("com.whatsapp")){
						whatAppCount=0;
					}

					else if(event.toLowerCase().contains("com.tencent.mm")){
						weixiCount=0;
					}

					else if(event.toLowerCase().contains("jp.naver.line.android")){
						lineCount=0;
					}

					else if(event.toLowerCase().contains("com.skype.android.verizon")){
						skype1Count=0;
					}
					else if(event.toLowerCase().contains("com.skype.polaris")
							|| event.toLowerCase().contains("com.skype.rover")
							){
						skype2Count=0;
					}

					else if(event.toLowerCase().contains("com.instagram.android")){
						instCount=0;
					}

					// Only logs; the totals are recomputed at the next add broadcast.
					if ((sendOrderIndex>(NO_RESPOND+1)) ) {

						Log.d("new-test3", "add noti:  :"+event+":sendindex :"+sendOrderIndex);

						Log.d("new-test3", "remove noti: "+event);

					}
				}
			}
		}
	};

	/**
	 * Setup order matters: switches are loaded, the SMS observer registered, the LE service bound
	 * and its receiver registered, and the unread-SMS baseline taken before the call listener and
	 * timer start.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "MyNotiPushService  Create.............");

		lastSyncCheckTimeStamp =  System.currentTimeMillis()-70000; //70 sec ago

		getPhoneStatus();
		registerObserver();
		bindLeService();

		// Baseline for the SMS observer, which pushes only when the unread count rises above it.
		unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
		Log.e("", "未读短信==="+unReadsmsNum);
		// 通过tm对电话动态监听--监听设备状态
		tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		customPhoneListener = new MyCallListener(this);
		// Call-state changes are delivered to MyCallListener.onCallStateChanged.
		tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		initReceiver();
		timer1 = new Timer();
		// Runs every second after a one-second delay, on the Timer's own thread.
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				int h = calendar.get(Calendar.HOUR_OF_DAY);
				int hour = calendar.get(Calendar.HOUR);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);

				// SYNC TIME in 00 , 30 minute
				if( ((minute==0) || (minute==30)) && (second==0))
				{
					// Matching needs the tick to land exactly on second 0 of minute 0 or 30.
					Log.e(TAG,"h:"+h+"/hour:"+hour+"/minute:"+minute+"/second:"+second);
					sendOrderToDevice(13);
				}

				// Expires a pending order code 8 s after it was set.
				if ((System.currentTimeMillis() - recentSetTime) > 8000) {
					sendOrderIndex = NO_RESPOND;
				}

				// Checked only when no BLE command has been sent for 90 s, at least 90 s have
				// passed since the last check, and no sport sync is running.
				if (Math.abs(System.currentTimeMillis() - BluetoothLeService.lastSendCommandTime)>(1000*(AUTOSYN_INTERVAL)) &&
						Math.abs(System.currentTimeMillis() - lastSyncCheckTimeStamp)/1000 > AUTOSYN_INTERVAL &&
						!PublicData.isSynningSportData){
					lastSyncCheckTimeStamp = System.currentTimeMillis();
					// Auto sync needs both the always-on setting and a non-empty bound device id.
					boolean isAwaysOn = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2,"setting"
							,"ALWAYS_ON_KEY",4);
					String addr = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting",
							"CURRENT_BIND_ID_ITEM", 1);
					boolean isBinded = false;

					if ((addr != null) && (!"".equals(addr)))
						isBinded = true;
					else
						isBinded = false;
					Log.d(TAG, "isBinded:"+isBinded);
					if ((isAwaysOn&&isBinded))  //start auto sync Service.
					{
						TimeZone timeZone = TimeZone.getDefault();
						boolean isWorke =  isWorked(MyPushMsgService.this ,"cn.talrolor.zefit2.mykronoz.service.SynBlueToothDataService"  );
						// The sync service is stopped, the thread sleeps 500 ms and the service is
						// started again, but only if it is not already running and the sports
						// screen is not syncing.
						if (  (!isWorke)&& (!TabSportsNewActivity.isSyncing) )
						{
							Log.d(TAG, "start new SynBlueData Service");
							Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
							Log.d(TAG, "Stop  SynBlueData Service");
							stopService(intent);
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Log.d(TAG, "Start  SynBlueData Service");
							startService(intent);
						}
					}
					else
					{
						Log.d(TAG, "isBinded:"+isBinded+"  "+"isAwaysOn:"+isAwaysOn);
					}
				}
			}
		}, 1000, 1000);
	}

	/**
	 * Builds the 11-byte time packet: year as low byte then high byte, month converted from
	 * Calendar's 0-based value to 1–12, then day, hour (0–23), minute and second.
	 */
	private byte[] syncTimeToDevice() {
		Calendar calendar = Calendar.getInstance();
		int y = calendar.get(Calendar.YEAR);
		int mo = 1 + calendar.get(Calendar.MONTH);
		int d = calendar.get(Calendar.DATE);
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int mi = calendar.get(Calendar.MINUTE);
		int s = calendar.get(Calendar.SECOND);
		byte[] timeBytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x15,
				(byte) y, (byte) (y >> 8), (byte) mo, (byte) d, (byte) h,
				(byte) mi, (byte) s, (byte) 0x8f};
		return timeBytes;
	}

	/**
	 * Records the order code together with the time, which the timer uses to expire it after 8 s.
	 */
	private void setSendIndex(int indx)
	{
		recentSetTime  = System.currentTimeMillis();
		sendOrderIndex = indx;
	}
	/**
	 * Queues order 12 when the call switch is on; any exception, including a missing LE service,
	 * is swallowed and nothing is sent.
	 */
	private void hideCallingICON() {
		// 挂断来电
		try {
			boolean is_callpush = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY", 4);
			if (!is_callpush) {
				Log.d(TAG, "call notification disable" );
				return;
			}

		// Either sends now on a live link or connects and lets the services-discovered broadcast
		// send order 12.
		isNeedConnect = true;
		Needresponse = true;

		String mDeviceAddress = (String) ConfigHelper.getSharePref(
				getApplicationContext(), "setting", "MAC_KEY",1);
		mBluetoothLeService.NeedSynTime = false;
		setSendIndex(12);
		if (mBluetoothLeService.isConnected) {
			Log.d(TAG, "already connected ...");
			sendOrderToDevice(sendOrderIndex);

		} else {
			Log.d(TAG, "need connected ...");
			mBluetoothLeService.connect(mDeviceAddress);
		}
			} catch (Exception e) {
			}
	}

	/**
	 * Turns call-state changes into device orders: ringing sends order 0, a ring ending in idle
	 * sends order 2 after 1 s, and idle or off-hook sends order 12.
	 */
	class MyCallListener extends PhoneStateListener {
		private Context context;
		private static final String TAG = "MyCallListener";
		private String lastCallNo;
		public MyCallListener(Context context) {
			super();
			this.context = context;
		}

		@Override
		public void onCallStateChanged(final int state, String incomingNumber) {
			String name = "";
			// Any callback within 500 ms of the previous accepted one is dropped before
			// lastetState is updated.
			if ( Math.abs(System.currentTimeMillis() - lastCallstateTimeStamp)<500 ){
				Log.d(TAG, "state change interval too fast, Skip...");
				return;
			}

			lastCallstateTimeStamp = System.currentTimeMillis();
			Log.v(TAG, "<<==CallListener call state changed : "
					+ incomingNumber);

			// The debounce timestamp is already updated when a manual-sync return happens here.
			if ( (PublicData.isSynningSportData) && (!SynBlueToothDataService.isInAutoSynMode))  //not during manual sync, support during auto sync
				return;

			getPhoneStatus();
			Log.d(TAG, "<<==state:" + state + "  " + lastCallNo);
			// Ringing (1) followed directly by idle (0) counts as missed; answered calls pass
			// through off-hook first and so do not match.
			if ((lastetState == 1) && (state == 0)) {
				try {
					name = getContactNameByNumber(context, lastCallNo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (showDebugToast)
				Toast.makeText(context, "：未接号码:" + lastCallNo + "   " + name, Toast.LENGTH_SHORT).show();
				lastetState = state;
				if (isEnableMiscall == 1) {
					// The missed-call order is posted 1 s later; it uses gLastName and gLastCallNo
					// saved while ringing, not the name looked up just above.
					mhander.postDelayed(new Runnable() {
						@Override
						public void run() {
							isNeedConnect = true;
							Needresponse = true;
							mDeviceAddress = (String) ConfigHelper
									.getSharePref(getApplicationContext(),
											"setting", "MAC_KEY",1);
							mBluetoothLeService.NeedSynTime = false;
							setSendIndex(2);// 未接电话
							if (mBluetoothLeService.isConnected) {
								Log.d(TAG, "already connected ...");
								sendOrderToDevice(sendOrderIndex);

							} else {
								Log.d(TAG, "need connected ...");
								mBluetoothLeService.connect(mDeviceAddress);
							}

						}
					}, 1000);
				}
			}
			lastetState = state;
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// The first IDLE report, such as one delivered when listening starts, only
					// clears isFirstEntry; later IDLE reports send the hide-icon order.
					if (isFirstEntry) {
						isFirstEntry = false;
					} else {
						hideCallingICON();
					}
					Log.d(TAG, "call notification     IDLE" );
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					try {
						lastCallNo = incomingNumber;
					} catch (Exception e) {
						lastCallNo = "00000000000";
					}
					name="";
					try {
						name = getContactNameByNumber(context, lastCallNo);

					} catch (Exception e) {

						e.printStackTrace();
					}

					// Null, two-or-fewer-character or non-numeric numbers (an optional leading +
					// allowed) are replaced with the 11-character placeholder, e.g. "ab1" becomes
					// "00000000000".
					if ((lastCallNo == null) || (lastCallNo.length()<=2) || (!lastCallNo.matches("\\+?[0-9]+")))
					{
						lastCallNo = "00000000000";
					}
					// After the replacement above lastCallNo has at least three characters, so
					// this check does not stop the push.
					if ( (lastCallNo == null) || (lastCallNo.length()<=2) )
						break;
					{

						// Read without a try; if the value cannot be cast or unboxed, the
						// exception leaves this callback.
						boolean is_callpush = (Boolean) ConfigHelper.getSharePref(
								context, "setting", "NOTI_CALLSW_ITEM_KEY", 4);
						if (!is_callpush) {
							Log.d(TAG, "call notification disable" );
							break;
						}
						Log.d(TAG, "incoming call" + incomingNumber + " , now connect bluetooth device.." );
						gLastCallNo = lastCallNo;
						if ((name==null) || (name.length()<=0)) {
							name="";
						} else {
							gLastName = name;
							Log.d(TAG, "incoming name is " + gLastName);
						}
						// gLastName is set to "" when no contact matched, so the incoming-call
						// packet then carries the number.
						gLastName = name;
						isNeedConnect = true;
						Needresponse = true;
						String mDeviceAddress = (String) ConfigHelper.getSharePref(
								context, "setting", "MAC_KEY",1);
						mBluetoothLeService.NeedSynTime = false;
						setSendIndex(0);
						if (mBluetoothLeService.isConnected) {
							Log.d(TAG, "already connected ...");
							sendOrderToDevice(sendOrderIndex);

						} else {
							Log.d(TAG, "need connected ...");
							// Connecting is skipped when no MAC is stored, leaving the order to
							// expire after 8 s.
							if ( (mDeviceAddress!=null) && (!"".equals(mDeviceAddress)) )
							mBluetoothLeService.connect(mDeviceAddress);
						}
					}
					Log.d(TAG, "<<==RINGING");
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.d(TAG, "call notification    OOFHOK" );
					hideCallingICON();
					Log.d(TAG, "<<==OFFHOOK");
					break;
			}
		}
	};

	/**
	 * Looks up the display name for a number through the contacts phone filter URI and returns the
	 * first row's name; no row, a null name or any error gives null.
	 */
	private String getContactNameByNumber(Context activity, String number) throws Exception {
		try{
			Uri myUri = Uri
					.parse("content://com.android.contacts/data/phones/filter/" + number);
			Cursor cursor = activity.getContentResolver().query(
					myUri,
					new String[] { android.provider.ContactsContract.Data.DISPLAY_NAME },
					null, null, null);

			if (cursor != null
					&& cursor.moveToFirst()) {
				String name = cursor.getString(0);
				Log.i("MyPushMsgService", name);

				if (name != null) {
					cursor.close();
					return name;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Started in onCreate and cancelled in onDestroy.
	 */
	private Timer timer1 = null;

	/**
	 * Two uppercase hex digits per byte with a leading zero where needed, e.g. {0x6e, -113} gives
	 * "6E8F"; null gives "".
	 */
	private String bytes2HexString(byte[] b) {
		String ret = "";
		if (b != null) {
			for (int i = 0; i < b.length; i++) {
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}

				ret += hex.toUpperCase();
			}
		}
		return ret;
	}

	/**
	 * Compares the argument with the class names of up to 30 running services, so it must be a
	 * fully qualified class name.
	 */
	public static boolean isWorked(Context contenxt ,String packageName) {//调用服务名称
		ActivityManager am = (ActivityManager) contenxt.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> infos = am
				.getRunningServices(30);
		for (int i = 0; i < infos.size(); i++) {
			ActivityManager.RunningServiceInfo serviceInfo = infos.get(i);
			String serviceName = serviceInfo.service.getClassName();
			if (serviceName.equals(packageName)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Inbox URI queried by getSmsFromPhone.
	 */
	private Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private void registerObserver() {
		ContentResolver contentResolver = getContentResolver();
		contentResolver.registerContentObserver(Uri.parse("content://sms"), true, mSmsMmsObserver);
	}

	/**
	 * Pushes a new SMS when the unread SMS/MMS count rises, using the previous count in
	 * unReadsmsNum as the baseline.
	 */
	private class SmsMmsContentObserver extends ContentObserver {

		public SmsMmsContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Manual sport sync suppresses SMS pushes, and since the baseline is not updated here,
			// a rise is still noticed at the next change.
			if ( (PublicData.isSynningSportData) && (!SynBlueToothDataService.isInAutoSynMode) )  //not during manual sync, support during auto sync
				return;
			getPhoneStatus();
			if (isEnablesms!=0)
			{
				int num = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
				// Only a changed count is acted on; e.g. baseline 2 and count 3 sends order 5,
				// while count 1 just lowers the baseline.
				if ( num != unReadsmsNum )
				{
					if ( (num>0) && (num >unReadsmsNum))
					{
						// Reads the newest unread inbox message from the last 30 s for the SMS
						// packet builders.
						curMsg = getSmsFromPhone();

						if (showDebugToast)
							Toast.makeText(getApplicationContext(),"  新短信数：" + num+","+curMsg.content, Toast.LENGTH_LONG).show();
						sendOrderType = 2;
						setSendIndex(5);
						if (mBluetoothLeService != null) {
							isNeedConnect = true;
							Needresponse = true;
							String mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY",1);
							mBluetoothLeService.NeedSynTime = false;
							if (mBluetoothLeService.isConnected) {
								Log.d(TAG, "already connected ...");
								sendOrderToDevice(sendOrderIndex);

							} else {
								Log.d(TAG, "need connected ...");
								mBluetoothLeService.NeedSynTime = false;
								mBluetoothLeService.connect(mDeviceAddress);
							}
						}
					}
					else if ( num < unReadsmsNum ){
						if (showDebugToast)
							Toast.makeText(getApplicationContext(),"未读短信数：" + num, Toast.LENGTH_SHORT).show();
					}
					// 更新未读信息数目
					Log.e(TAG, "------未读短信---" + num+","+unReadsmsNum);

					// The baseline follows every change, up or down, so each new message is pushed
					// once.
					unReadsmsNum = num;
					super.onChange(selfChange);
				}
			}
		}
	}

	/**
	 * Has an empty body; the receiver is registered in bindLeService.
	 */
	private void initReceiver() {
	}

	private void unReceiver() {
	}

	/**
	 * Binds BluetoothLeService with auto-create and registers mGattUpdateReceiver for its GATT
	 * actions plus the notification add and delete actions.
	 */
	public void bindLeService() {
		Intent gattServiceIntent = new Intent(getApplicationContext(),
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, this.BIND_AUTO_CREATE);

		IntentFilter qIntent = BluetoothLeService.makeGattUpdateIntentFilter();
		qIntent.addAction("com.appscomm.new_notification_l28w");
		qIntent.addAction("com.appscomm.del_notification_l28w");
		registerReceiver(mGattUpdateReceiver, qIntent);
	}
	/**
	 * Returns the newest unread received SMS from the last 30 s with its sender's contact name, or
	 * null when none is found or any query step throws.
	 */
	public Msginfo getSmsFromPhone() {
		Msginfo mSmsMsg=null;
		try{
			mSmsMsg = new Msginfo();
			ContentResolver cr = getContentResolver();
			String[] projection = new String[] { "address", "person", "body", "date" };
			// type = 1 selects received messages and read = 0 unread ones; rows are newest first,
			// so only the first row is used.
			String where = " type = 1 and read = 0 and  date >  " + (System.currentTimeMillis() - 30*1000);
			Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
			if (cur == null) {
				return null;
			}
			if (cur.moveToNext()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String number = cur.getString(cur.getColumnIndex("address"));//手机号码
				// Replaced by the lookup result, which can be null when the sender is not a
				// contact.
				String name = "1";
				try {
					name = getContactNameByNumber(getApplicationContext(), number);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				String body = cur.getString(cur.getColumnIndex("body"));//短信内容
				String time = sdf.format(new Date(cur.getLong(cur.getColumnIndex("date"))));

				mSmsMsg.name	= name;
				mSmsMsg.phoneNo = number;
				mSmsMsg.content = body;
				mSmsMsg.recvTimeMs = cur.getLong(cur.getColumnIndex("date"));
				mSmsMsg.contentindex =1 ;
				mSmsMsg.nameindex = 1;
				// Packet counts are set to 2 when the name or body exceeds 57 bytes in the default
				// charset.
				if(name==null){
					mSmsMsg.namePacketCount = 1;
				}else if ((name.getBytes().length) > 57) {
					mSmsMsg.namePacketCount = 2;
				} else {
					mSmsMsg.namePacketCount = 1;
				}

				if(body==null){
					mSmsMsg.contentPacketCount = 1;
				}else if ((body.getBytes().length) > 57) {
					mSmsMsg.contentPacketCount = 2;
				} else {
					mSmsMsg.contentPacketCount = 1;
				}
			} else {
				mSmsMsg = null;
			}
		}catch(Exception e){
			mSmsMsg =null;
		}
		return mSmsMsg;
	}
	/**
	 * Stops the timer and unregisters the SMS observer; unReceiver has an empty body.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		timer1.cancel();
		unregisterObserver();
		unReceiver();
	}
	private void unregisterObserver() {
		getContentResolver().unregisterContentObserver(mSmsMmsObserver);
	}

}
