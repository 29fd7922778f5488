/*
 * Runs the single screen that gates access to a Bluetooth device behind a server login and then
 * keeps sending that device a key. At startup it requests the location and phone-state
 * permissions, starts BleService and registers a MonitorListener. It then shows a login dialog, a
 * device-search dialog and a loading dialog. The login sends the last six characters of the
 * Android ID to the server and turns the returned hex string into the key. The device list and
 * connect steps travel as numbered Messages: BleService.RecExHandler carries them out, and the
 * static handler below carries them back. A one-second repeating runnable sends the current key
 * under code 82 and updates the connection text.
 */
package com.example.checkkey;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.example.checkkey.adapter.DeviceAdapter;
import com.example.checkkey.bluetooth.BleService;
import com.example.checkkey.listen.MonitorListener;
import com.example.checkkey.model.DeviceBean;
import com.example.checkkey.model.HttpData;
import com.example.checkkey.response.useBean;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity  implements View.OnClickListener, OnHttpListener {
    public static MonitorListener monitorListener;
    /**
     * Shared entry point for messages coming back from BleService, forwarded to whatever listener
     * initMonitor installed. The null check matters because onDestroy clears monitorListener, so
     * late messages are dropped instead of touching a destroyed activity's views. The no-argument
     * Handler binds to the looper of the thread that first initializes this class.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (monitorListener != null) {
                monitorListener.setState(msg);
            }
        }
    };


    private static String CPATH = "custom_map_config.json";
    private int settype = 0;

    /**
     * Counter advanced by timeRunable in steps of 5 while connected and reset to 0 otherwise, so
     * it stays within 0..100.
     */
    int progress = 0;

    public Intent BLEIntent;


    private List<LatLng> GpsDataList = new ArrayList<>();

    private ListView lv_Devices;

    private final int REQUEST_CODE_PERMISSION = 0;

    private String[] permissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Used from API 26 (O) upward in place of permissionArray; it adds background location to the
     * same three permissions.
     */
    private String[] permissionArray2 = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private List<String> needPermission;//需要动态请求授权的权限集合
    private DeviceAdapter deviceAdapter;
    private List<DeviceBean> listdevices = new ArrayList<>();
    private TextView tv_btnc;
    /**
     * Bytes parsed from the login response's hex field. It stays null until a login succeeds, so
     * timeRunable sends a null obj until then.
     */
    private byte[] key;

    private Dialog LoginDialog;
    private Dialog SetDialog;
    private TextView tv_btnLogin;
    private TextView et_pwd;
    private EditText et_phone;
    private String androidId;

    private Context context;
    private EditText et_val;
    private EditText et_val1;
    private TextView tv_btnok;
    private TextView tv_btncal;
    private TextView tv_dan;
    private TextView tv_title;
    private LinearLayout ll_setd;
    private ImageView iv_per_cha;
    private ProgressBar progress_bar;
    private TextView tv_key;
    private EditText ed_port;
    private EditText ed_ip1;
    private EditText ed_ip2;
    private EditText ed_ip3;
    private EditText ed_ip4;
    private BaiduMap mBaiduMap;
    TextureMapView mMapView;
    private long timefirst = 0;
    private long timesecond = 0;
    private Dialog searchdialog;
    private Dialog loding;

    private Handler mhandle = new Handler();
    private boolean isPause;
    private int index;
    private int sta;
    private int ADC = 1;
    /**
     * Index of the row last tapped in the device list; -1 means nothing has been chosen yet.
     */
    private int devicepostion = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_key=findViewById(R.id.tv_key);
        context=this;
        //动态权限申请
        askMultiplePermission();
        //打开蓝牙服务
        startBleService();
        //蓝牙回调初始化
        initMonitor();
        // Must be read before initLogin, which takes the last six characters of this value to
        // pre-fill the password field.
        androidId=getAndroidId();
        Log.e("GPS","得到位置信息" + androidId);
        initLogin();
        LoginDialog.show();
        initSearch();
        // The loading dialog is created after initSearch, but it is only shown from the search
        // dialog's click handlers, so it exists by the time those run.
        loding = getRequestDg(MainActivity.this);
        // The first tick runs synchronously here, and the runnable then reschedules itself through
        // mhandle.
        timeRunable.run();
    }



    /**
     * Builds the non-cancelable device picker. Tapping a row marks it as the only chosen device
     * and relabels the button, and the button's label then decides whether it rescans or connects.
     */
    private void initSearch() {
        searchdialog = new Dialog(this, R.style.loadingDialog);
        LinearLayout container = new LinearLayout(MainActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_search, null);
        container.addView(view);
        searchdialog.setContentView(container);
        lv_Devices =  view.findViewById(R.id.lv_Devices);
        tv_btnc =  view.findViewById(R.id.tv_btnc);
        iv_per_cha =  view.findViewById(R.id.iv_per_cha);
        lv_Devices.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only the tapped row keeps choosebool true, so at most one device is highlighted.
                // The button switches to "连接", which makes the next press take the connect branch.
                devicepostion = position;
                int size = listdevices.size();
                for(int i = 0;i<size;i++){
                    if(i == position){
                        listdevices.get(i).choosebool = true;
                        tv_btnc.setText("连接");
                    }else{
                        listdevices.get(i).choosebool = false;
                    }
                }
                deviceAdapter.notifyDataSetChanged();
            }
        });
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_per_cha:
                        finish();
                        System.exit(0);
                        break;
                    case R.id.tv_btnc:
                        // The branch is chosen by the button's current text, so a text change made
                        // anywhere else also changes what a press does.
                        if(tv_btnc.getText().toString().equals("重新搜索")){//重新搜索
                            // Sends the same message 4 that a successful login sends. The local
                            // list is cleared and the old adapter refreshed so stale rows vanish
                            // until BleService reports new devices (what == 10001).
                            BleService.RecExHandler.sendEmptyMessage(4);
                            listdevices.clear();
                            if(deviceAdapter != null){
                                deviceAdapter.notifyDataSetChanged();
                            }
                            loding.show();
                        }else {//连接
                            // Uses devicepostion from the last row tap; the service's message 9
                            // later dismisses the loading dialog shown here.
                            BleService.setMyBluetoothDevice(listdevices.get(devicepostion).mac);
                            BleService.RecExHandler.sendEmptyMessage(2);
                            searchdialog.dismiss();
                            loding.show();
                        }
                        break;
                }
            }
        };
        tv_btnc.setOnClickListener(clickListener);
        iv_per_cha.setOnClickListener(clickListener);
        searchdialog.setCanceledOnTouchOutside(false);
        searchdialog.setCancelable(false);
    }

    private void initLogin() {
        LoginDialog = new Dialog(this, R.style.loadingDialog);
        LinearLayout container = new LinearLayout(MainActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
        container.addView(view);
        LoginDialog.setContentView(container);
        tv_btnLogin = view.findViewById(R.id.tv_btnLogin);
        et_phone = view.findViewById(R.id.et_phone);
        et_pwd = view.findViewById(R.id.et_pwd);
        // Pre-fills the field with the last six characters of androidId; this needs androidId to
        // be non-null and at least six characters long, or substring throws.
        et_pwd.setText(androidId.substring(androidId.length()-6,androidId.length()));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_btnLogin:
                        login(et_pwd.getText().toString());
                        break;
                }
            }
        };
        tv_btnLogin.setOnClickListener(clickListener);
        LoginDialog.setCanceledOnTouchOutside(false);
        LoginDialog.setCancelable(false);
    }

    private void initSet() {
        SetDialog = new Dialog(this, R.style.loadingDialog);
        LinearLayout container = new LinearLayout(MainActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_set, null);
        container.addView(view);
        SetDialog.setContentView(container);

        tv_title = view.findViewById(R.id.tv_title);
        et_val = view.findViewById(R.id.et_val);
        et_val1 = view.findViewById(R.id.et_val1);
        tv_dan = view.findViewById(R.id.tv_dan);
        tv_btnok = view.findViewById(R.id.tv_btnok);
        tv_btncal = view.findViewById(R.id.tv_btncal);
        ll_setd = view.findViewById(R.id.ll_setd);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_btnok:
                        SetDialog.dismiss();
                        break;
                    case R.id.tv_btncal://取消
                        SetDialog.dismiss();
                        break;
                }
            }
        };

        tv_btnok.setOnClickListener(clickListener);
        tv_btncal.setOnClickListener(clickListener);

        SetDialog.setCanceledOnTouchOutside(false);
        SetDialog.setCancelable(false);
    }

    /**
     * Parses a hex string two characters at a time, e.g. "0A1F" gives {0x0A, 0x1F}. Null or blank
     * input gives an empty array.
     */
    public static byte[] toBytes(String str){

        if(str == null || str.trim().equals("")){

            return new byte[0];

        }

        // Integer division drops an odd trailing character: "ABC" yields one byte, from "AB".
        byte[] bytes = new byte[str.length() / 2];

        for(int i = 0; i < str.length() / 2; i++){

            String subStr = str.substring(i * 2, i * 2 + 2);

            // The cast keeps the low 8 bits, so "FF" parses to 255 and is stored as -1. A non-hex
            // pair throws NumberFormatException.
            bytes[i] = (byte)Integer.parseInt(subStr, 16);

        }

        return bytes;

    }

    /**
     * Queries the server with the given string as the cellphone parameter. Only a response code of
     * 0 counts as authorized; any other code and any network failure show the same not-authorized
     * toast.
     */
    private void login(String key) {
        EasyHttp.get(this)
                .server("https://server.example/")
                .api("weigh/api/goldKeyApplication?getGoldKeyUser&cellphone=" + key)
                .request(new HttpCallback<useBean>(this) {
                    @Override
                    public void onSucceed(useBean result) {
                        if (result.getCode() == 0) {
                            LoginDialog.dismiss();
                            searchdialog.show();
                            // The key must be set before timeRunable's next tick, which sends
                            // whatever this field holds.
                            MainActivity.this.key = toBytes(result.getData().getHex());
                            BleService.RecExHandler.sendEmptyMessage(4);
                            MainActivity.this.showToast("登录成功，正在搜索设备");
                        } else {
                            MainActivity.this.showToast("您还没有授权，请联系管理员");
                        }
                    }
                    @Override
                    public void onFail(Exception e) {
                        MainActivity.this.showToast("您还没有授权，请联系管理员");
                    }
                });
    }

    // 吐司显示
    protected void showToast(final String msg) {
        // Posting to the main looper lets this be called from any thread, including network
        // callbacks.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startBleService() {
        BLEIntent = new Intent(getApplicationContext(), BleService.class);
        // Both branches call startService; from API 26 the intent is also pinned to this package.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            BLEIntent.setPackage(getPackageName());
            startService(BLEIntent);
        } else {
            startService(BLEIntent);
        }
    }
    private void isBlueToothOpen(){
        BluetoothAdapter mBluetoothAdapter = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            // 获取蓝牙适配器
            final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }else{
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // A missing adapter is treated like a disabled one, so devices without Bluetooth still get
        // the enable request.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
            //请求开启蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2001);
        }
    }

    /**
     * 帮助动态申请权限的请求集合
     */
    public void askMultiplePermission() {
        // Only permissions not yet granted are collected. If all are already granted, the
        // Bluetooth check runs at once instead of waiting for onRequestPermissionsResult.
        needPermission = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (String permission : permissionArray2) {
                boolean isAskPermission = checkIsAskPermission(this, permission);
                if (!isAskPermission) {
                    needPermission.add(permission);
                }
            }
        }else{
            for (String permission : permissionArray) {
                boolean isAskPermission = checkIsAskPermission(this, permission);
                if (!isAskPermission) {
                    needPermission.add(permission);
                }
            }
        }

        if (needPermission.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    needPermission.toArray(new String[needPermission.size()]),
                    REQUEST_CODE_PERMISSION);
        } else {
            //有权限就检查蓝牙是否开启
            isBlueToothOpen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Proceeds to the Bluetooth check whatever the user answered, since grantResults is not
        // inspected.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            isBlueToothOpen();
        }
    }

    /**
     * 判断权限是否已经授予了
     */
    public boolean checkIsAskPermission(Context mContext, String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Installs the handler for BleService's replies: 9 ends the loading state after a connect and
     * sends the device a four-byte command under code 82, and 10001 rebuilds the device list.
     */
    private void initMonitor() {
        monitorListener = new MonitorListener() {
            @Override
            public void setState(Message msg) {
                switch (msg.what) {
                    case 9://发送 LINK 命令
                        loding.dismiss();
                        Message message = new Message();
                        // Travels under the same what value, 82, that timeRunable uses for the
                        // key.
                        message.obj = new byte[]{0x4C, 0x49, 0x4E, 0x4B};
                        message.what = 82;
                        BleService.RecExHandler.sendMessage(message);
                        break;
                    case 10001://刷新设备列表
                        // An empty or null service list leaves the current rows unchanged;
                        // otherwise listdevices is replaced by a new list and a new adapter. This
                        // drops any earlier row selection, and devicepostion keeps its old index.
                        if(BleService.deviceList!=null && BleService.deviceList.size()>0) {
                            listdevices = new ArrayList<>();
                            for (int i = 0; i < BleService.getDeviceList().size(); i++) {
                                DeviceBean devicebean = new DeviceBean();
                                devicebean.name = BleService.getDeviceList().get(i).getName();
                                devicebean.mac = BleService.getDeviceList().get(i).getAddress();
                                listdevices.add(devicebean);
                            }
                            loding.dismiss();
                            deviceAdapter = new DeviceAdapter(listdevices, context);
                            lv_Devices.setAdapter(deviceAdapter);
                        }
                        // Still refreshes when no devices came back, for example after a rescan
                        // has cleared the shared list.
                        if(deviceAdapter != null)
                            deviceAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };
    }



    /**
     * Sends the key to the device every second, including before login when the key is still null.
     * It shows a connected message whenever BleService reports state '2'.
     */
    private Runnable timeRunable = new Runnable(){ // 定时发送密钥
        @Override
        public void run() {
            Message message = new Message();
            message.obj = key;
            message.what = 82;
            BleService.RecExHandler.sendMessage(message);

            // The state is compared with the character '2', not the number 2.
            if(BleService.getBLESTA()=='2'){
                tv_key.setText("设备已连接，调试模式授权已开启。");
                progress = progress + 5;
                // Wraps after passing 100: 95 → 100 → 105 → 0.
                if(progress > 100){
                    progress = 0;
                }
            }else{
               progress = 0;
                Log.e("YHK","aaa"+progress);
            }
            // The loop continues while isPause is false; onDestroy removes the pending callback to
            // end it.
            if(!isPause)
                mhandle.postDelayed(this,1000);
        }
    };

    // 按两次退出程序
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            timesecond = System.currentTimeMillis();
            // The first press always shows the toast, because timefirst starts at 0. A second
            // press less than 2000 ms after the toast press exits the process; otherwise that
            // press restarts the window.
            if (timesecond - timefirst >= 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
                timefirst = timesecond;
                return true;
            } else {
                finish();
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared loading dialog. Only touch-outside is disabled, so unlike the other dialogs it can
     * still be closed with the back key.
     */
    private Dialog getRequestDg(Context context) {
        Dialog dialog = new Dialog(context, R.style.loadingDialog);
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        View view = LayoutInflater.from(this).inflate(R.layout.bar, null);
        container.addView(view);
        dialog.setContentView(container);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    private void openGps() {
        startActivityForResult(new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }

    /**
     * 检查GPS的当前状态
     */

    private boolean isGpsAble(LocationManager locationManager) {
        // Reports whether the GPS provider specifically is enabled; network-based location is not
        // considered.
        boolean isOpenGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isOpenGps) {
            return true;
        } else {
            return false;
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

    @Override
    public void onDestroy() {
        // Removes the pending self-reposted tick so the runnable stops posting after the activity
        // is gone.
        mhandle.removeCallbacks(timeRunable);
        // Makes the static handler drop later service messages instead of calling into this
        // destroyed instance.
        monitorListener = null;
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {

    }


    @Override
    public void onSucceed(Object result) {
        // Only HttpData results produce a toast; any other result type is ignored.
        if (result instanceof HttpData) {
            showToast(((HttpData) result).getMessage());
        }
    }

    @Override
    public void onFail(Exception e) {
        showToast(e.getMessage());
    }

    /**
     * The value's last six characters become the login credential in initLogin.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
