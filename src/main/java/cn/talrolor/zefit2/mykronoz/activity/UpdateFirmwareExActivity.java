/*
 * Drives a firmware update of a paired Bluetooth device from a fragment screen. When mHandler gets
 * message 3, the fragment binds UpdateFirmwareService, registers mGattUpdateReceiver and converts
 * the saved firmware file into the mHexStrList packets. Whichever finishes last, reading the file
 * or service discovery, calls startUpdateFirmware, which sends frame 1 and, five seconds later,
 * frame 2. Each device reply arrives as a broadcast and goes to parseBytesArray, which advances
 * sendOrderIndex and calls sendContentBytes for the next packet, then asks for the received count
 * and shows success or failure. Three once-a-second timers watch for stalled replies and slow
 * discovery, and onDestroy undoes what init and bindLeService set up.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.talrolor.zefit2.mykronoz.service.MyPushMsgService;
import cn.talrolor.zefit2.mykronoz.service.UpdateFirmwareService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateFirmwareExActivity extends Fragment {

    private View rootView;
    private Context mContext;
    private Button bt_update_success;
    private Button bt_update_faild;

    private RelativeLayout layout_update;
    private RelativeLayout layout_update_success;
    private RelativeLayout layout_update_faild;

    private ImageView iv_upgrade;
    private ImageView iv_help;
    private TextView tv_update_tip;
    private TextView title;

    private ProgressBar mUpdateProgressBar;
    /**
     * Selects which of the three layouts initUpdateStatus shows: 0 the progress layout, 1 the
     * success layout, 2 the failure layout; messages 6, 4 and 7 set it.
     */
    private int mUpdateStatus = 0;

    /**
     * Upper address byte taken from the last line whose type field is "04"; readHexFile prefixes
     * it to the addresses of later lines.
     */
    private String mHightAddress = "";
    /**
     * Address of the line being converted, built as six hex characters and then byte-reversed; the
     * conversion step in readHexFile traces an example.
     */
    private String mAdressByte = "";


    /**
     * mOrderContent, mPackHead, mContentLenth, mContent and mCheckSum are scratch parts of one
     * packet, overwritten for every line in readHexFile; mOrderContent counts toward the length
     * and the CRC, while mPackHead is only prepended.
     */
    private String mOrderContent = "10";
    private String mPackHead = "80";
    private String mContentLenth = "20";
    private String mContent = "";
    private String mCheckSum;

    /**
     * One hex-string packet for each kept file line, in file order; sendOrderIndex indexes it, and
     * its size is both the progress bar maximum and the count the device must report for success.
     */
    private List<String> mHexStrList = new ArrayList<>();

    /**
     * Index of the packet being sent; -1 means no packet has gone out yet, which parseBytesArray
     * and the discovery handler use to tell the start phase from the transfer phase. An 80 1f 00
     * reply moves it forward by one.
     */
    private int sendOrderIndex = -1;

    /**
     * Fixed frames that sendOrderToDevice sends for orderType 1, 2 and 3 respectively.
     */
    private String mResetStr = "6e01ee018f";
    private String mEraseStr = "80011564a3";
    private String mJump2APPStr = "80011c4d32";

    /**
     * Becomes true at the first "04" line; from then on every line gets mHightAddress as its upper
     * byte, and lines with short content are no longer kept.
     */
    private boolean mIsGetAdress = false;

    private String mDeviceAddress;

    /**
     * Set in bindLeService so that onDestroy unbinds and unregisters only when those were done.
     */
    private boolean mIsBind = false;
    /**
     * Frame selector passed to sendOrderToDevice; startUpdateFirmware leaves it at 2 so that the
     * delayed sendEraseRunnable sends that frame.
     */
    private int orderType = 1;

    private static final String TAG = "UpdateFirmwareExActivity";

    private Timer timer1 = null;
    private Timer timer2 = null;
    private Timer timer3 = null;
    /**
     * Set once startUpdateFirmware has run; it lets parseBytesArray resend frame 2 for an unknown
     * 0x80 reply before the first packet, and it makes a plain disconnect count as failure.
     */
    private boolean isStartUpdateFlag = false;
    // 是否正在发送正文
    private boolean isSendContenting = false;
    // 倒计数3秒
    private int sendTimeCount = 0;
    // 测试
    private boolean isTestFlag = false;

    // 两次返回的间隔时间
    private long responseInterval = 0;

    /**
     * Seconds spent between a connect broadcast and service discovery, counted by timer3 while
     * waitDiscovered is set.
     */
    private long waitDiscoveredTimeCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and everything built with it are created once; a later onCreateView returns the
        // cached rootView, so the timers, the receiver setup and the firmware check are not
        // repeated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.updatefireware, container, false);
            mContext = getActivity();
            findView();
            init();
            checkUpdate();
        }
        return rootView;
    }

    /**
     * Forces a fresh connection in the middle of a transfer. It acts only while connected, and
     * clearing mConnected keeps timer1 and the broadcast handlers from starting it again until a
     * new connect arrives; isReconnectBroadcast tells the discovery handler to resume at the
     * current sendOrderIndex instead of restarting.
     */
    private void reconnectBroadcast() {
        if (mConnected) {
            mUpdateFirmwareService.disconnect();
            mUpdateFirmwareService.connect(mDeviceAddress);
            mConnected = false;
            isReconnectBroadcast = true;
        }
    }

    private void init() {
        // The MAC stored under MAC_KEY is read before the service is bound, because
        // onServiceConnected and every reconnect connect to it.
        mDeviceAddress = (String) ConfigHelper.getSharePref(mContext, "setting", "MAC_KEY", 1);
        Log.i(TAG, "mac : " + mDeviceAddress);
        timer1 = new Timer();
        // timer1 ticks each second, after a one-second delay, while a packet is outstanding.
        // sendContentBytes zeroes sendTimeCount on every send, so three ticks with no new send (0,
        // 1, 2, 3) mean no reply came and a reconnect is forced. isSendContenting is cleared first
        // so the reconnect is not repeated on later ticks.
        timer1.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isSendContenting) {
                    sendTimeCount++;
                    if (sendTimeCount >= 3) {
                        Log.i(TAG, "超过3秒没有响应，重新断开再连上...");
                        isSendContenting = false;
                        reconnectBroadcast();
                    }
                }
            }
        }, 1000, 1000);

        timer2 = new Timer();
        // timer2 counts seconds since the last sendContentBytes call, which zeroes
        // responseInterval, while sending is in progress. At 10 it posts message 7, which shows
        // the failure layout and clears isSendContenting so that the count stops.
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isSendContenting) {
                    responseInterval++;
                    if (responseInterval >= 10) {
                        Log.i(TAG, "两次响应的间隔大于等于10秒,退出");
                        mHandler.sendEmptyMessage(7);
                    }
                }
            }
        }, 1000, 1000);

        // 如果一直没有发现蓝牙，就重连
        timer3 = new Timer();
        // Counting starts when the connect broadcast sets waitDiscovered. After five ticks without
        // a services-discovered broadcast, which would reset both fields, the timer reconnects and
        // stops waiting until the next connect broadcast.
        timer3.schedule(new TimerTask() {
            @Override
            public void run() {
                if (waitDiscovered) {
                    waitDiscoveredTimeCount++;
                    if (waitDiscoveredTimeCount >= 5) {
                        Log.i(TAG, "connect状态到discover状态时间大于等于5秒,重连");
                        mUpdateFirmwareService.disconnect();
                        mUpdateFirmwareService.connect(mDeviceAddress);
                        waitDiscoveredTimeCount = 0;
                        waitDiscovered = false;
                    }
                }
            }
        }, 1000, 1000);

        // 关闭推送服务
        mContext.stopService(new Intent(mContext, MyPushMsgService.class));
    }

    /**
     * Looks up all views from rootView and routes both result buttons and the help icon to one
     * ClickListener; it runs before init and checkUpdate because the handler later writes to these
     * views.
     */
    private void findView() {
        ClickListener mMyClickListener = new ClickListener();
        layout_update = (RelativeLayout) rootView.findViewById(R.id.layout_update);
        layout_update_success = (RelativeLayout) rootView.findViewById(R.id.layout_update_success);
        layout_update_faild = (RelativeLayout) rootView.findViewById(R.id.layout_update_faild);

        mUpdateProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_update_progress);
        title = (TextView) rootView.findViewById(R.id.title);
        tv_update_tip = (TextView) rootView.findViewById(R.id.tv_update_tip);
        iv_upgrade = (ImageView) rootView.findViewById(R.id.iv_upgrade);
        iv_help = (ImageView) rootView.findViewById(R.id.iv_help);
        bt_update_success = (Button) rootView.findViewById(R.id.bt_update_success);
        bt_update_faild = (Button) rootView.findViewById(R.id.bt_update_faild);
        // The hint resource is formatted with an empty string as its single argument.
        String hint = String.format(getResources().getString(R.string.update_firmware_hint3), "");
        title.setText(R.string.update);
        tv_update_tip.setText(hint);
        bt_update_success.setOnClickListener(mMyClickListener);
        bt_update_faild.setOnClickListener(mMyClickListener);
        iv_help.setOnClickListener(mMyClickListener);
    }

    /**
     * Both the success button and the failure button leave this screen by starting MainActivity
     * with an empty dateType extra.
     */
    private void onclick() {

        Intent mIntent = new Intent(getActivity(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", "");
        mIntent.putExtras(bundle);
        startActivity(mIntent);
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_update_success:
                    onclick();
                    break;
                case R.id.bt_update_faild:
                    onclick();
                    break;
                case R.id.iv_help:
                    // The help icon opens UpdateFirmware with the boolean extra bound set to true.
                    Intent intent = new Intent(getActivity(), UpdateFirmware.class);
                    intent.putExtra("bound", true);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Maps orderType to a fixed frame: 1 mResetStr, 2 mEraseStr, 3 mJump2APPStr, and 4 and 5
     * literal frames. Order 4 is sent after the last packet and is answered by the 80 20 count
     * reply. Nothing is sent or logged while the service is unbound.
     */
    private void sendOrderToDevice(int orderType) {
        if (mUpdateFirmwareService != null) {
            byte[] bytes = null;
            switch (orderType) {
                case 1:
                    bytes = NumberUtils.hexStringToBytes(mResetStr);
                    break;
                case 2:
                    bytes = NumberUtils.hexStringToBytes(mEraseStr);
                    break;
                case 3:
                    bytes = NumberUtils.hexStringToBytes(mJump2APPStr);
                    break;
                case 4:
                    bytes = NumberUtils.hexStringToBytes("80012092c5");
                    break;
                case 5:
                    bytes = NumberUtils.hexStringToBytes("800121b3d5");
                    break;
            }
            mUpdateFirmwareService.sendDataToPedometer(bytes);
            Log.e(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes) + "  " + orderType);
            Logger.write("要发送的命令是<" + NumberUtils.bytes2HexString(bytes) + ">");
        }
    }

    /**
     * Blocks the calling thread for two seconds when sendOrderIndex is a positive multiple of
     * 1000, for example 1000 or 2000. isTestFlag flips after each delay, so two calls in a row at
     * the same index sleep only once.
     */
    private void test() {
        // 测试延时两秒，可以模拟丢包的现象
        if (sendOrderIndex > 0 && sendOrderIndex % 1000 == 0 && !isTestFlag) {
            Log.i(TAG, "当前第" + sendOrderIndex + "包,延时2秒制造超时...");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isTestFlag = true;
        } else {
            isTestFlag = false;
        }
    }

    /**
     * Stops all three watchdog timers and sets them to null, so a second call, such as the one
     * from onDestroy after the transfer has ended, does nothing.
     */
    private void cancleTimer() {
        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }
        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
        if (timer3 != null) {
            timer3.cancel();
            timer3 = null;
        }
    }

    /**
     * Sends mHexStrList[sendOrderIndex] and restarts both watchdog counts; the caller must set
     * sendOrderIndex first. Once the index reaches the list size, for example 512 for a 512-packet
     * list, the timers stop and order 4 asks how many packets the device stored. An unbound
     * service posts failure message 7. A cleared PublicData.mIsUpdate only logs, so callers set
     * that flag before calling.
     */
    private void sendContentBytes() {
        Log.i(TAG, "mUpdateFirmwareService = " + (mUpdateFirmwareService != null) + "  misupdate : " + PublicData.mIsUpdate);
        if (mUpdateFirmwareService != null) {
            if (PublicData.mIsUpdate) {
                if (sendOrderIndex < mHexStrList.size()) {
                    isSendContenting = true;
                    responseInterval = 0;
                    Log.i(TAG, "共" + mHexStrList.size() + "包，现在发送第" + sendOrderIndex + "条数据:" + mHexStrList.get(sendOrderIndex));
                    byte[] bytes = NumberUtils.hexStringToBytes(mHexStrList.get(sendOrderIndex));
                    mUpdateFirmwareService.sendDataToPedometer(bytes);
                    // 无论发送何种数据，都得重新计数
                    sendTimeCount = 0;
                } else {
                    isSendContenting = false;
                    // The timers are cancelled here so that neither timer1's reconnect nor
                    // timer2's ten-second failure can interrupt the final count query.
                    cancleTimer();
                    Log.i(TAG, "发送完数据了，现在准备获取设备已经获得的总包数...");
                    sendOrderToDevice(4);
                }
            } else {
                Log.i(TAG, "mIsUpdate is flase");
            }
        } else {
            Log.i(TAG, "服务挂了..................");
            isSendContenting = false;
            mHandler.sendEmptyMessage(7);
        }
    }

    /**
     * Begins the sequence. The index goes back to -1 so that replies are read as start-phase
     * replies, frame 1 goes out at once, and frame 2 follows after five seconds through
     * sendEraseRunnable. Any pending earlier run is removed first, so only one frame 2 is
     * scheduled.
     */
    private void startUpdateFirmware() {
        Log.i(TAG, "发送开始升级命令...");
        PublicData.mIsUpdate = true;
        sendOrderIndex = -1;
        orderType = 1;
        sendOrderToDevice(orderType);

        orderType = 2;
        mHandler.removeCallbacks(sendEraseRunnable);
        mHandler.postDelayed(sendEraseRunnable, 5000);
        isStartUpdateFlag = true;
    }

    // 复位五秒后发送擦除命令
    private final Runnable sendEraseRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "发送擦除应用命令...");
            sendOrderToDevice(orderType);
        }
    };

    /**
     * Set by the connect broadcast and cleared either by service discovery or by timer3's
     * reconnect.
     */
    private boolean waitDiscovered = false;

    /**
     * Once the count reply matches, later unknown replies are ignored instead of being counted as
     * errors.
     */
    private boolean isUpdateSuccess = false;

    /**
     * Unknown replies since the last good acknowledgement or discovery; the eleventh one posts
     * failure message 7.
     */
    private int errCount = 0;

    /**
     * Classifies one device reply by its length and leading bytes, in this order: a 6e 01 reply
     * whose bytes 3 and 4 are 15 00, the 80 1f 00 packet acknowledgement, the six-byte 80 20 count
     * reply, the 80 ff reply, and anything else. Each branch that continues the transfer sets
     * PublicData.mIsUpdate first, because sendContentBytes sends nothing while it is false.
     */
    private void parseBytesArray(byte[] bytes) {
        Log.e(TAG, "---------------获取到的数据 : " + NumberUtils.bytes2HexString(bytes));
        if (bytes != null && bytes.length > 5 && bytes[0] == 0x6e && bytes[1] == 0x01 && bytes[3] == 0x15 && bytes[4] == 0x00) {
            // When packets are already under way, this reply resumes at the current index without
            // advancing it; before any packet, it starts the update.
            if (sendOrderIndex != -1) {
                Log.e(TAG, "同步时间成功,继续发送 : " + sendOrderIndex);
                PublicData.mIsUpdate = true;
                // 更新进度条
                mHandler.sendEmptyMessage(5);
                // 发送正文
                sendContentBytes();
            } else {
                Log.e(TAG, "同步时间成功,开始进入固件升级...");
                startUpdateFirmware();
            }
        }
        // 设备应答成功，发送下一包正文
        else if (bytes.length == 3 && bytes[0] == (byte) 0x80 && bytes[1] == (byte) 0x1f && bytes[2] == (byte) 0x00) {
            // The first acknowledgement turns index -1 into 0, so packet 0 goes out next; each
            // later acknowledgement moves forward one packet.
            sendOrderIndex++;
            errCount = 0;
            mHandler.sendEmptyMessage(5);
            PublicData.mIsUpdate = true;
            sendContentBytes();
        }
        // 解析成功一共多少包
        else if (bytes.length == 6 && bytes[0] == (byte) 0x80 && bytes[1] == (byte) 0x20) {
            // 设备返回的包数
            int mCount = NumberUtils.byteReverseToInt(new byte[]{bytes[2], bytes[3], bytes[4], bytes[5]});
            Log.e(TAG, "设备已接送数据条数:" + mCount + "   mHexStrList.size():" + mHexStrList.size() + " sendOrderIndex : " + sendOrderIndex);

            // Success needs the device count to equal the packet count exactly, for example 512
            // reported for 512 packets; frame 3 is then sent and message 6 shows success. Any
            // other count, higher or lower, posts message 7.
            if (mCount == mHexStrList.size()) {
                PublicData.mIsUpdate = false;
                //升级成功
                sendOrderToDevice(3);
                isUpdateSuccess = true;
                isSendContenting = false;
                // 发送升级成功信息
                mHandler.sendEmptyMessage(6);
                Log.i(TAG, "升级成功...");

            } else {
                //升级失败
                isSendContenting = false;
                // 发送升级失败信息
                mHandler.sendEmptyMessage(7);
            }
        }
        else if (bytes.length == 2 && bytes[0] == (byte) 0x80 && bytes[1] == (byte) 0xff) {
            // A two-byte 80 ff reply also counts as success, but unlike the count path it sends no
            // frame 3 and leaves isUpdateSuccess unset.
            isSendContenting = false;
            // 发送升级成功信息
            mHandler.sendEmptyMessage(6);
        } else {
            if (!isUpdateSuccess) {
                errCount++;
                Log.i(TAG, "失败次数:" + errCount);
                if (errCount > 10) {
                    Log.e(TAG, "失败了10次，发送失败...");
                    mHandler.sendEmptyMessage(7);
                } else {
                    // Before the first packet, an unknown reply that starts with 0x80 and arrives
                    // after startUpdateFirmware resends frame 2.
                    if (isStartUpdateFlag && sendOrderIndex == -1 && bytes[0] == (byte) 0x80) {
                        orderType = 2;
                        sendOrderToDevice(orderType);
                        isStartUpdateFlag = true;
                    } else {
                        // An index of -1 is moved to 0 here, so a retry before the first
                        // acknowledgement sends packet 0.
                        int startIndex = sendOrderIndex;
                        startIndex = startIndex == -1 ? 0 : startIndex;
                        sendOrderIndex = startIndex;
                        PublicData.mIsUpdate = true;
                        // 从发送错误的数据那里开始发送
                        sendContentBytes();
                    }

                }
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared on service disconnect or in onDestroy; every send
     * checks it for null.
     */
    private UpdateFirmwareService mUpdateFirmwareService;

    /**
     * Binding starts the service connection, whose onServiceConnected connects to mDeviceAddress.
     * The receiver is registered in the same call so that the connect broadcasts that follow are
     * caught.
     */
    public void bindLeService() {
        Log.i(TAG, "准备绑定UpdateFirmwareService服务...");
        mIsBind = true;
        Intent gattServiceIntent = new Intent(mContext, UpdateFirmwareService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, getActivity().BIND_AUTO_CREATE);
        IntentFilter filter = UpdateFirmwareService.makeGattUpdateIntentFilter();
        // 设置最高优先级
        filter.setPriority(Integer.MAX_VALUE);
        mContext.registerReceiver(mGattUpdateReceiver, filter);
    }


    /**
     * mHandler is passed along so that results can come back as messages; message 3 binds the
     * service and reads the firmware file.
     */
    public void checkUpdate() {
        Log.d(TAG, "检测下载固件");
        DownloadUntils.isHaveNewFirmWare(mContext, mHandler);
    }

    /**
     * Shows exactly one of the three layouts for mUpdateStatus 0, 1 or 2; any other value leaves
     * the visibility unchanged.
     */
    public void initUpdateStatus() {
        if (mUpdateStatus == 0) {
            layout_update.setVisibility(View.VISIBLE);
            layout_update_success.setVisibility(View.GONE);
            layout_update_faild.setVisibility(View.GONE);
        } else if (mUpdateStatus == 1) {
            layout_update.setVisibility(View.GONE);
            layout_update_success.setVisibility(View.VISIBLE);
            layout_update_faild.setVisibility(View.GONE);
        } else if (mUpdateStatus == 2) {
            layout_update.setVisibility(View.GONE);
            layout_update_success.setVisibility(View.GONE);
            layout_update_faild.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Timer threads and the reply parser change the UI only by posting message numbers here: 3
     * binds and reads, 4 fails, 5 updates progress, 6 succeeds, 7 fails and also stops send
     * tracking, and 8 means the file is ready.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    Log.i(TAG, "下载固件成功");
                    //绑定服务
                    bindLeService();
                    //读取固件文件
                    readHexFile();

                    break;
                case 6:
                    PublicData.mIsUpdate = false;
                    isSendContenting = false;
                    // 设置成功标志
                    mUpdateStatus = 1;
                    // 初始化状态
                    initUpdateStatus();
                    // Only the success path updates the stored local software version.
                    ConfigHelper.updateLocalSoftwareVersion(mContext);
                    break;
                case 4:
                    PublicData.mIsUpdate = false;
                    //设置失败标志
                    mUpdateStatus = 2;
                    //初始化状态
                    initUpdateStatus();
                    break;
                case 5:
                    //更新进度条
                    mUpdateProgressBar.setProgress(sendOrderIndex);
                    break;
                case 8:
                    // 固件读取完毕，已连接时开始升级
                    PublicData.mIsUpdate = true;
                    // If the link is not up yet, the services-discovered broadcast starts the
                    // update instead, because this case leaves mIsUpdate true and the index at -1.
                    if (mConnected) {
                        startUpdateFirmware();
                    }
                    break;
                case 7:
                    PublicData.mIsUpdate = false;
                    // 升级句退出
                    isSendContenting = false;
                    //设置失败标志
                    mUpdateStatus = 2;
                    //初始化状态
                    initUpdateStatus();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True from a connect, discovery or data broadcast until a timeout, a disconnect or a forced
     * reconnect; reconnectBroadcast and message 8 depend on it.
     */
    private boolean mConnected = false;
    /**
     * Timeout broadcasts since the last discovery.
     */
    private int reqCount = 0;
    /**
     * Disconnect broadcasts since the last discovery; onDestroy also zeroes it.
     */
    private int total = 0;


    /**
     * Set while a forced reconnect is pending. Discovery then resumes the current packet. Timeouts
     * or disconnects beyond the second post failure message 4, and earlier ones call
     * reconnectBroadcast again.
     */
    private boolean isReconnectBroadcast = false;

    /**
     * Broadcast actions from UpdateFirmwareService drive the link state; a data broadcast carries
     * the reply bytes under EXTRA_DATA, and they go straight to parseBytesArray.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e(TAG, "----------------------蓝牙消息 : " + action + "----------------------");
            if ("cn.appscomm.pedometer.update.ACTION_GATT_CONNECTED".equals(action)) {
                //链接上了
                Log.e(TAG, "蓝牙连接上了...");
                mConnected = true;
                waitDiscovered = true;
            } else if ("cn.appscomm.pedometer.update.ACTION_GATT_TIMEOUT".equals(action)) {
                mConnected = false;
                reqCount++;
                Logger.w(TAG, "蓝牙超时了, 次数为 : " + reqCount);
                // While a forced reconnect is pending, the third timeout since discovery fails the
                // update; outside a reconnect, a timeout fails the update only while a packet is
                // outstanding.
                if (isReconnectBroadcast) {
                    if (reqCount > 2) {
                        mHandler.sendEmptyMessage(4);
                    } else {
                        reconnectBroadcast();
                    }
                } else {
                    if (isSendContenting) {
                        mHandler.sendEmptyMessage(4);
                    }
                }
                // 超时次数过多，升级失败
                if (reqCount > 10 && PublicData.mIsUpdate) {
                    PublicData.mIsUpdate = false;
                    mHandler.sendEmptyMessage(7);
                }

            } else if ("cn.appscomm.pedometer.update.ACTION_GATT_DISCONNECTED".equals(action)) {
                total++;
                // A disconnect clears mIsUpdate, so sendContentBytes sends nothing until the
                // discovery handler sets the flag again.
                PublicData.mIsUpdate = false;
                mConnected = false;
                Log.d(TAG, "蓝牙断开了，次数 : " + total);
                if (isReconnectBroadcast) {
                    if (total > 2) {
                        // 升级句退出
                        mHandler.sendEmptyMessage(4);
                    } else {
                        reconnectBroadcast();
                    }
                } else {
                    // Outside a forced reconnect, a disconnect during sending or at any point
                    // after startUpdateFirmware fails at once with message 4.
                    if (isSendContenting || isStartUpdateFlag) {
                        mHandler.sendEmptyMessage(4);
                    }
                }
            } else if ("cn.appscomm.pedometer.update.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.i(TAG, "发现蓝牙了..." + isReconnectBroadcast + "  " + PublicData.mIsUpdate);
                // Discovery resets every failure counter, so limits such as the eleventh timeout
                // or the eleventh unknown reply count only within one connection.
                total = 0;
                errCount = 0;
                // 清空超时信息
                reqCount = 0;
                UpdateFirmwareService.SendTimeOut = true;
                mConnected = true;
                waitDiscoveredTimeCount = 0;
                waitDiscovered = false;
                //如果是重新连接上，继续发送正文数据
                if (isReconnectBroadcast) {
                    Log.i(TAG, "重新连上,继续发送数据....!!!");
                    isReconnectBroadcast = false;
                    PublicData.mIsUpdate = true;
                    sendContentBytes();
                } else {
                    // 开始升级
                    if (PublicData.mIsUpdate && sendOrderIndex == -1) {
                        // Only a connection made while the file has been read and no packet has
                        // been sent starts here; once packets have begun, a reconnect without
                        // isReconnectBroadcast does not resume the transfer.
                        Log.i(TAG, "连接上蓝牙，开始升级...");
                        startUpdateFirmware();
                    }
                }
            } else if ("cn.appscomm.pedometer.update.ACTION_DATA_AVAILABLE".equals(action)) {
                mConnected = true;
                byte[] bytes = intent.getByteArrayExtra("cn.appscomm.pedometer.update.EXTRA_DATA");
                parseBytesArray(bytes);
            }
        }
    };

    // 连接到服务后连接设备
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "BluetoothLeService服务开启成功...,准备连接... " + mDeviceAddress);
            // The service connects only after the binder arrives, so init must already have loaded
            // mDeviceAddress.
            mUpdateFirmwareService = ((UpdateFirmwareService.LocalBinder) iBinder).getService();
            // 连接
            mUpdateFirmwareService.connect(UpdateFirmwareExActivity.this.mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mUpdateFirmwareService = null;
        }
    };

    //读取文件，切割数据
    public void readHexFile() {
        // Converts each non-empty line of the saved firmware file into one packet: mPackHead, a
        // one-byte length, mOrderContent, a reversed three-byte address, the line's content, and a
        // byte-reversed CRC16 over the order, address and content. It runs on the main thread from
        // message 3. A missing file or any exception posts failure message 4.
        try {

            Log.e(TAG, "size+++++:" + mHexStrList.size());
            // 防止重复读取
            if (mHexStrList.size() == 0) {
                mHexStrList.clear();
                File file = new File(Const.SAVE_FIRMWARE_PATH);
                Log.e(TAG, "******路径:" + Const.SAVE_FIRMWARE_PATH);
                if (file.exists()) {
                    Log.e(TAG, "++++++++++++++++++++++++++");
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String lineTemp;
                    int aa = 1;
                    while ((lineTemp = reader.readLine()) != null) {
                        if (lineTemp.equals("") || lineTemp == null || lineTemp.length() <= 0) {
                            continue;
                        }

                        // Characters 7 and 8 are read as the line type and characters 3 to 6 as
                        // the 16-bit address; the content is everything from character 9 up to the
                        // last two characters.
                        String mCurAdressByte = lineTemp.substring(7, 9);
                        mAdressByte = lineTemp.substring(3, 7);
                        // Before any "04" line, a "00" line gets a zero upper byte; after one,
                        // every line uses mHightAddress, and each new "04" line replaces it with
                        // its characters 11 and 12.
                        if (mCurAdressByte.equals("00") && !mIsGetAdress) {
                            mAdressByte = "00" + mAdressByte;
                            mIsGetAdress = false;
                        } else if (mCurAdressByte.equals("04") || mIsGetAdress) {
                            if (mCurAdressByte.equals("04")) {
                                mHightAddress = lineTemp.substring(11, 13);
                            }
                            mAdressByte = mHightAddress + mAdressByte;
                            mIsGetAdress = true;
                        }

                        // For example, address 1234 with upper byte 08 gives 081234, which byte
                        // reversal turns into 341208; with a zero upper byte, 001234 becomes
                        // 341200.
                        mAdressByte = NumberUtils.bytes2HexString(NumberUtils.byteArrayReverse(NumberUtils.hexStringToBytes(mAdressByte)));
                        mContent = lineTemp.substring(9, lineTemp.length() - 2);
                        // The length counts the bytes of order, address and content: 2 + 6 + 32
                        // hex characters give 20 bytes, written as 14, and a value below 16 is
                        // padded to two digits.
                        int length = (mOrderContent + mAdressByte + mContent).length() / 2;
                        mContentLenth = Integer.toHexString(length);
                        if (mContentLenth.length() == 1)
                            mContentLenth = "0" + mContentLenth;
                        byte[] bytes = NumberUtils.hexStringToBytes(mOrderContent + mAdressByte + mContent);
                        int checkSum = CRC16.getCRC(bytes);

                        // The CRC is padded to four hex digits and then byte-reversed; for
                        // example, 3a becomes 003a and then 3a00.
                        mCheckSum = Integer.toHexString(checkSum);
                        if (aa > 447 && aa < 452) {
                            Log.e(TAG, "mCheckSum:" + mCheckSum + "  mCheckSum.length:" + mCheckSum.length() + "  mContent:" + mContent + " checkSum:" + checkSum);
                        }
                        if (mCheckSum.length() == 3) {
                            mCheckSum = "0" + mCheckSum;
                        } else if (mCheckSum.length() == 2) {
                            mCheckSum = "00" + mCheckSum;
                        } else if (mCheckSum.length() == 1) {
                            mCheckSum = "000" + mCheckSum;
                        }
                        mCheckSum = NumberUtils.bytes2HexString(NumberUtils.byteArrayReverse(NumberUtils.hexStringToBytes(mCheckSum)));
                        String packet = mPackHead + mContentLenth + mOrderContent + mAdressByte + mContent + mCheckSum;
                        // A packet is kept if its content is longer than five hex characters or no
                        // "04" line has appeared yet; after that, lines with short content are not
                        // sent.
                        if (mContent.length() > 5 || !mIsGetAdress) {
                            mHexStrList.add(packet);
                        }
                        aa++;
                    }
                    // The streams are closed before message 8 is posted. That message is only
                    // queued, so the setMax call after it still runs before the handler starts the
                    // update.
                    reader.close();
                    fis.close();
                    // 发送，开始执行命令
                    mHandler.sendEmptyMessage(8);
                    // 根据正文数据设置进度条最大值
                    mUpdateProgressBar.setMax(mHexStrList.size());
                } else {
                    Log.e(TAG, "==========================不存在");
                    // A missing file ends the update through failure message 4.
                    mHandler.sendEmptyMessage(4);
                }
            }

        } catch (Exception e) {
            mHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes init and bindLeService. The state is reset and the timers are stopped. Only if
     * bindLeService ran are the service unbound, the receiver unregistered and the link
     * disconnected and closed. The push service that init stopped is started again.
     */
    @Override
    public void onDestroy() {
        sendOrderIndex = -1;
        PublicData.mIsUpdate = false;
        total = 0;
        errCount = 0;
        cancleTimer();
        if (mIsBind) {
            getActivity().unbindService(mServiceConnection);
            getActivity().unregisterReceiver(mGattUpdateReceiver);
            if (mUpdateFirmwareService != null) {
                mUpdateFirmwareService.disconnect();
                mUpdateFirmwareService.close();
            }
            mUpdateFirmwareService = null;
            mIsBind = false;
        }
        // 开启推送服务
        mContext.startService(new Intent(mContext, MyPushMsgService.class));
        Log.i(TAG, "服务销毁...");
        super.onDestroy();
    }


}
