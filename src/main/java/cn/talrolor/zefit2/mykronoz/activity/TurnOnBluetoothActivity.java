package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.AppManager;

//请打开蓝牙
/**
 * First step of binding a band: asks for the phone's Bluetooth to be turned on when it is off,
 * then goes on to TurnOnZefit.
 */
public class TurnOnBluetoothActivity extends Activity {

	private static final int REQUEST_ENABLE_BT = 111;
	private BluetoothAdapter mBluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnon_bluetooth_view);

		AppManager.activityStack.add(this);
		initView();

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		checkBluetooth();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		if ("en".equals(PublicData.currentLang)) {
			title.setText(getResources().getString(R.string.set_up_en));
		} else {
			title.setText(getResources().getString(R.string.device_searching));
		}
	}

	/**
	 * With Bluetooth on, goes on to TurnOnZefit; with it off, asks the system to turn it on.
	 */
	private void checkBluetooth() {
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			goTurnOnZefit();
		}
	}

	// This screen is finished, so back from TurnOnZefit returns to the set-up screen.
	private void goTurnOnZefit() {
		Intent mIntent = new Intent(TurnOnBluetoothActivity.this, TurnOnZefit.class);
		startActivity(mIntent);
		finish();
	}

	public void btn_return_clicked(View v) {
		finish();
	}

	public void btn_next_clicked(View v) {
		checkBluetooth();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			goTurnOnZefit();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}
}
