/*
 * Walks the user from a Bluetooth check through an intro animation, device discovery and a device
 * choice to bonding with that device, then plays a sound and closes. A shared State object drives
 * the screen. onCreate, receiver callbacks and helper listeners mostly just change the state,
 * while a WorkerThread polls it every 300 ms, does the Bluetooth work for each new state and posts
 * drawing to mHandler on the UI thread. A broadcast receiver passes found, connected,
 * disconnected, bond and adapter events to JBLBtDevice, DiscoveryHelper and EvtBluetoothHelper.
 * onCreate builds the helpers before initialize starts the worker; when Bluetooth is off, the ask
 * dialog or openBluetooth starts the worker instead. onStop parks the worker on mLockBk until
 * onStart, and mQuit marks the app as exiting.
 */
package com.ralteto.easyconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easyconnect.evt.util.ClsUtils;
import com.ralteto.easyconnect.animation.DevAnim;
import com.ralteto.easyconnect.animation.PPGAnim;
import com.ralteto.easyconnect.tool.ConnectHelper;
import com.ralteto.easyconnect.tool.DiscoveryHelper;
import com.ralteto.easyconnect.tool.EvtBluetoothHelper;
import com.ralteto.easyconnect.tool.JBLBtDevice;

public class JBLActivity extends Activity implements StateConstant {
    /**
     * An empty byte array used only as the monitor for the suspend handshake: waitIfSuspended
     * waits on it and setUnsuspend notifies on it.
     */
    byte[] mLockBk = new byte[0] ;
    /**
     * Set by gobackToSearchBt after the chosen device drops, and nothing here resets it. Once
     * true, doReceiverFinished keeps rescanning until the discovery timeout instead of stopping as
     * soon as devices are known.
     */
    private boolean mbGobackToSearchBt = false ;

    /**
     * Intro animation. Its end listener, set in onCreate, fades the screen and moves the state to
     * STATE_SEARCHING.
     */
    private PPGAnim     mPPGAnim = null ;

    /**
     * Animates up to three found-device icons, their names and the connecting indicator. Its end
     * callback may pick a lone device automatically.
     */
    private DevAnim mDevAnim = null ;

    /**
     * Shared state holder. The worker thread reads it, and the UI thread, receiver callbacks,
     * helper listeners and background threads write it. The worker acts only when stateChanged
     * reports a change.
     */
    private State mState = State.instance() ;

    /**
     * Receives every action registered in regBtReceiver. While airplane mode is on, any broadcast
     * only shows a toast and schedules finish after 3000 ms. Otherwise only the actions tested
     * below are handled and the rest pass through without effect.
     */
    private final BroadcastReceiver mDisCoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEnabled = Settings.System.getInt(JBLActivity.this.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            if(isEnabled){
                Toast.makeText(JBLActivity.this, JBLActivity.this.getResources().getString(R.string.flightmode), Toast.LENGTH_SHORT).show();
                JBLActivity.this.finishDelay(mHandler, 3000);
            } else {
                String action = intent.getAction() ;
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Signal strength used to sort found devices; 0 when the broadcast carries no
                    // RSSI.
                    Short rssi = intent
                            .getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    if(null != device && null != device.getName()){
                        Log.d("JBL BroadcastReceiver", device.getName() + " " + device.getAddress());
                    }

                    // Called even when device is null; doReceiverFound ignores a null device.
                    JBLActivity.this.doReceiverFound(device, rssi);
                }

                if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                    JBLActivity.this.doReceiverFinished();
                }

                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    JBLActivity.this.doReceiverDisconnect(device);
                }

                if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    JBLActivity.this.doReceiverConnected(device);
                }

                if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int curState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    int preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);

                    // Only the first bonding step, from NONE to BONDING, supplies the
                    // device-specific PIN. Every other bond transition is ignored.
                    if(preState == BluetoothDevice.BOND_NONE && curState == BluetoothDevice.BOND_BONDING){
                        // 设个配对
                        ClsUtils.setPin(device, JBLBtDevice.getCustomDevicePin(device));
                    }
                }

                if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // waiting stays true from onCreate until initialize starts the worker. So the
                    // adapter turning off does not close the app while the user is still being
                    // asked or while Bluetooth is being enabled.
                    if(!waiting && newState == BluetoothAdapter.STATE_OFF){
                        JBLActivity.this.exitDueToAdapterDisable();
                    }
                }
            }
        }
    };

    /**
     * Singleton Bluetooth helper. onCreate initialises it with this app's device-matching rules,
     * and it later receives the headset proxy.
     */
    EvtBluetoothHelper mBluetoothHelper = null ;
    /**
     * Runs bonding and connection for the chosen device and reports the result through the
     * listener set in onCreate.
     */
    ConnectHelper   mConnectHelper = null ;

    /**
     * Drives discovery and its timeout. It also holds the found and finished flags that the
     * receiver checks.
     */
    private DiscoveryHelper mDiscoveryHelper = null ;

    private ImageView mBgImg = null ;
    private ImageView mBlackImg = null ;
    private TextView mBtIconTextTv = null ;
    private TextView mFoundHintTv = null ;
    private TextView mBuildDayTv = null ;
    private ImageView mWaveImg = null ;
    private ImageView mLogoImg = null ;
    private ImageView mSearchBtIcon = null ;
    private ImageView mLeftTriImg = null ;
    private ImageView mRightTriImg = null ;
    private TextView mRectTv = null ;
    /**
     * Both taken from the application context in onCreate and also handed to the animation classes
     * through ActivityContext.
     */
    private Resources mRes = null ;
    private Context   mContext = null ;
    /**
     * Progress dialog shown while Bluetooth is being enabled. It is kept so openBluetooth can
     * dismiss it.
     */
    private ProgressDialog proDialog = null;

    /**
     * Created on the main thread along with the activity, so every Runnable posted to it, drawing
     * and delayed finish alike, runs on the UI thread. The only message it handles itself is
     * DISCONNECTED, sent by the disconnect thread, which shows a toast.
     */
    public Handler mHandler =
            new Handler(){
                @Override
                public void handleMessage( Message msg ) {
                    if( msg.what  == DISCONNECTED ){
                        JBLActivity.this.showToast(mRes.getString(R.string.disconnect_back_search));
                    } else {
                        super.handleMessage( msg ) ;
                    }
                }
            } ;

    /**
     * Message code sent to mHandler when the chosen device disconnects.
     */
    public static final int DISCONNECTED = 1 ;

    int TIME_RECORD_ID_CONNECT = 1 ;

    int TIME_RECORD_ID_PPG = 2 ;

    /**
     * Screen size in pixels, read in onCreate. layoutLabel and drawNotFound use it to place
     * labels.
     */
    DisplayMetrics mDM = null ;

    /**
     * Polls mState and performs each state's drawing and Bluetooth work; created by initialize.
     */
    WorkerThread worker = null ;

    /**
     * Notification shown while the activity is in the background. MUSIC_NOTIFICATION_ID lets
     * cancelNotification remove the same entry, and each new post replaces the previous one.
     */
    private NotificationManager ntfMgr = null ;
    private static final int MUSIC_NOTIFICATION_ID = 1;


    /**
     * Set when the app is exiting: in finish, on Back during search, when the sound completes, or
     * when the adapter turns off. It stops onStop from posting the notification, lets
     * waitIfSuspended stop waiting when it rechecks, and makes the disconnect thread finish
     * instead of searching again.
     */
    private boolean mQuit = false ;

    /**
     * Written by setSuspend() outside the lock, so the change can take a moment to reach the
     * worker thread.
     */
    private Boolean mSuspend = false;

    /**
     * Set only after regBtReceiver has run, so onDestroy unregisters only a receiver that was
     * actually registered.
     */
    private boolean bReceiverSet = false ;
    /**
     * Set when the connection succeeds and reset by gobackToSearchBt. It gates pausing and
     * resuming the connected sound and the reaction to a disconnect.
     */
    private boolean bPlayConnected = false ;

    /**
     * EXIT_DELAY is 4000 ms for failure exits. EXIT_DELAY_LONG is 3600 ms after the connected
     * sound ends. EXIT_DELAY_NONE finishes as soon as the current main-thread message is done.
     */
    private static final long EXIT_DELAY = 4000;
    private static final long EXIT_DELAY_LONG = 3600 ;
    private static final long EXIT_DELAY_NONE = 0 ;

    /**
     * True unless Bluetooth was off at start; onCreate calls initialize only while it is true.
     */
    private boolean bluetoothIntent = true;
    /**
     * Kept true until initialize runs. While it is true, the receiver ignores the adapter turning
     * off.
     */
    private boolean waiting;
    /**
     * Headset profile proxy, set asynchronously when the profile service connects and passed on to
     * mBluetoothHelper.
     */
    private BluetoothHeadset _headset;

    /**
     * Dialog ids for onCreateDialog: one asks to turn Bluetooth on, the other shows progress while
     * it turns on.
     */
    private static final int DIALOG_ASK_BLUETOOTH = 0;
    private static final int DIALOG_OPENING_BLUETOOTH = 1;


    /**
     * Plays the raw sound once connected, and the app exits when it completes. It is released on
     * completion or in onDestroy and set to null, so later users check for null.
     */
    private MediaPlayer mMediaPlayer = null ;

    /**
     * Builds the views, animations, player, receiver and helpers, then starts the worker when
     * Bluetooth is already on. With no adapter, it shows a toast and finishes after EXIT_DELAY,
     * with nothing else set up. With Bluetooth off in airplane mode, it shows a toast, finishes
     * after 3000 ms and returns. With Bluetooth off otherwise, it shows the ask dialog and setup
     * continues, but the worker is started from the dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        waiting = true;
        ntfMgr = (NotificationManager)getSystemService( NOTIFICATION_SERVICE ) ;
        mContext = this.getApplicationContext() ;
        mRes = mContext.getResources() ;
        BluetoothAdapter mbt = BluetoothAdapter.getDefaultAdapter();
        if (mbt == null) {
            showToast(mRes.getString(R.string.quit_bt_not_available)) ;
            JBLActivity.this.finishDelay(mHandler, EXIT_DELAY);
        } else {
            if (!mbt.isEnabled()) {
                boolean isEnabled = Settings.System.getInt(this.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) == 1;
                if (isEnabled) {
                    Toast.makeText(this, this.getResources().getString(R.string.flightmode), Toast.LENGTH_SHORT).show();
                    JBLActivity.this.finishDelay(mHandler, 3000);
                    return;
                } else {
                    // Bluetooth is off. The dialog asks the user before it is enabled, and the
                    // worker is started from there.
                    showDialog(DIALOG_ASK_BLUETOOTH);
                    // False, so the end of onCreate does not start a second worker.
                    bluetoothIntent = false;
                }
            } else {
                // Only this branch sets the first state here. When Bluetooth is off, the dialog
                // path sets STATE_READY just before starting the worker.
                mState.changeState(STATE_READY) ;
            }
            findViews() ;

            // Runs when the intro animation ends and re-checks airplane mode first. It fades a
            // black overlay in for 300 ms, swaps the background, and fades the overlay out for 300
            // ms. It then reveals and slides the logo and only then sets STATE_SEARCHING, so
            // searching begins about 600 ms after the intro ends.
            mPPGAnim = new PPGAnim(new PPGAnim.PPGEndListener(){
                @Override
                public void onPPGEnd(){
                    boolean isEnabled = Settings.System.getInt(JBLActivity.this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) ==1;
                    if(isEnabled){
                        Toast.makeText(JBLActivity.this, JBLActivity.this.getResources().getString(R.string.flightmode), Toast.LENGTH_SHORT).show();
                        JBLActivity.this.finishDelay(mHandler, 3000);
                    } else {
                        AlphaAnimation toBlackAnim = new AlphaAnimation( 0.0f, 1.0f ) ;
                        toBlackAnim.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationStart( Animation arg0 ) {
                            }

                            @Override
                            public void onAnimationRepeat( Animation arg0 ) {
                            }

                            @Override
                            public void onAnimationEnd( Animation arg0 ) {
                                // The background is swapped while the overlay is fully opaque,
                                // which hides the change.
                                JBLActivity.this.mBgImg.setBackgroundDrawable( mRes.getDrawable( R.drawable.ppg_bk_old ) ) ;

                                AlphaAnimation fromBlackAnim = new AlphaAnimation( 1.0f, 0.0f ) ;
                                fromBlackAnim.setAnimationListener(new Animation.AnimationListener(){
                                    @Override
                                    public void onAnimationStart( Animation arg0 ) {
                                    }
                                    @Override
                                    public void onAnimationRepeat( Animation arg0 ) {
                                    }
                                    @Override
                                    public void onAnimationEnd( Animation arg0 ) {
                                        JBLActivity.this.mLogoImg.setVisibility( View.VISIBLE );

                                        Animation translateAmin = AnimationUtils.loadAnimation( mContext, R.anim.translate_logo ) ;
                                        JBLActivity.this.mLogoImg.startAnimation( translateAmin );

                                        // The overlay is hidden after its fade-out so it no longer
                                        // covers the views below.
                                        JBLActivity.this.mBlackImg.setVisibility( View.INVISIBLE ) ;

                                        mState.changeState( STATE_SEARCHING ) ;
                                    }
                                }) ;
                                fromBlackAnim.setDuration( 300 ) ;

                                JBLActivity.this.mBlackImg.startAnimation( fromBlackAnim ) ;
                            }
                        }) ;
                        toBlackAnim.setDuration( 300 ) ;
                        JBLActivity.this.mBlackImg.setVisibility( View.VISIBLE ) ;
                        JBLActivity.this.mBlackImg.startAnimation( toBlackAnim ) ;
                    }
                }
            }) ;

            mDM = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(mDM);
            // Bundles context, resources, screen metrics and handler for the animation classes.
            ActivityContext jc = new ActivityContext() ;
            jc.context = mContext ;
            jc.res = mRes ;
            jc.dm = mDM ;
            jc.handler = mHandler ;
            mPPGAnim.setJBLActivityContext( jc ) ;

            // When the device icon animation ends, doOnlyOneDevFound picks the device if exactly
            // one was found.
            mDevAnim = new DevAnim(jc, new DevAnim.DevAnimEndListener() {
                @Override
                public void onDevAnimEnd() {
                    doOnlyOneDevFound();
                }
            }) ;
            // Runs after mDevAnim is built, because it hands the views to it.
            setDevAnim();

            // create media player here
            mMediaPlayer = MediaPlayer.create( getApplicationContext(), R.raw.windows ) ;
            // MediaPlayer.create returns null when the sound cannot be prepared.
            if( mMediaPlayer == null ){
                showToast( mRes.getString( R.string.create_media_failed ) ) ;
            } else {
                // Returning true marks any playback error as handled, so Android does not go on to
                // call the completion listener for it.
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                }) ;
                // End of the connected sound. The app is marked as quitting, the player is
                // released, and finish is scheduled after EXIT_DELAY_LONG.
                mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion( MediaPlayer mp ) {
                        mQuit = true ;
                        mMediaPlayer.release() ;
                        mMediaPlayer = null ;

                        // Delay a few secs for user to see that he has been connected
                        JBLActivity.this.finishDelay(mHandler, EXIT_DELAY_LONG);

                    }
                } ) ;

                // Connect to bluetooth device here
                regBtReceiver();
                bReceiverSet = true;

                mBluetoothHelper = EvtBluetoothHelper.instance();
                // The matching rules are delegated to JBLBtDevice, so the helper applies the same
                // name, address and PIN rules as the receiver.
                mBluetoothHelper.init(this, new EvtBluetoothHelper.JudgeDevice(){
                    @Override
                    public boolean isCustomDeviceByName(BluetoothDevice dev) {
                        return JBLBtDevice.isCustomDeviceByName(dev);
                    }

                    @Override
                    public boolean isCustomDeviceByMac(BluetoothDevice dev) {
                        return JBLBtDevice.isCustomDeviceByMac(dev);
                    }

                    @Override
                    public String getCustomDevicePin(BluetoothDevice dev) {
                        return JBLBtDevice.getCustomDevicePin(dev);
                    }
                });

                // 连接状态监听
                BluetoothProfile.ServiceListener lis = new BluetoothProfile.ServiceListener(){
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        _headset = (BluetoothHeadset) proxy;
                        mBluetoothHelper.setBluetoothHeadset(_headset);
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                    }
                };

                // getProfileProxy connects asynchronously. The headset reaches mBluetoothHelper
                // only when onServiceConnected fires.
                mbt.getProfileProxy(this, lis, BluetoothProfile.HEADSET);

                // Discovery outcome listener. With devices, they are sorted by signal strength
                // before STATE_FOUND is set, so the list is ordered when drawFound lays it out.
                // With none, it sets STATE_EXIT_NOT_FOUND and finishes after 4000 ms.
                mDiscoveryHelper = new DiscoveryHelper(BluetoothAdapter.getDefaultAdapter(), mBluetoothHelper, new DiscoveryHelper.DiscoveryTimeoutListener(){

                    @Override
                    public void onFoundDevices() {
                        JBLBtDevice.sortBlueDevicesBySignalStrength();
                        mState.changeState(STATE_FOUND);
                    }

                    @Override
                    public void onNotFountDevices() {
                        mState.changeState( STATE_EXIT_NOT_FOUND );
                        JBLActivity.this.finishDelay(mHandler, EXIT_DELAY);
                    }
                });

                // Connection result listener. On failure, the state change and delayed finish are
                // posted to mHandler so they run on the UI thread. On success it only sets
                // bPlayConnected and STATE_CONNECTED; the worker then draws the result and plays
                // the sound.
                mConnectHelper = new ConnectHelper(mBluetoothHelper, new ConnectHelper.ConnectListener(){
                    @Override
                    public void onNotConnected() {
                        mHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                mState.changeState( STATE_EXIT_CONNECT_FAILED );
                                JBLActivity.this.finishDelay(mHandler, EXIT_DELAY);
                            }
                        });
                    }

                    @Override
                    public void onConnected() {
                        bPlayConnected = true ;
                        mState.changeState( STATE_CONNECTED ) ;
                    }
                } ) ;

                // False when Bluetooth was off: the dialog's path calls initialize(). This keeps a
                // second worker from being started.
                if(bluetoothIntent){
                    initialize();
                }
            }
        }
    }

    /**
     * Clears waiting, so from now on Bluetooth turning off ends the app, and starts a worker. Each
     * call starts a further thread.
     */
    public void initialize(){
        waiting = false;
        worker = new WorkerThread() ;
        worker.start() ;
    }

    /**
     * Looks up the views and puts the loading image on the background; showBk later sets that view
     * visible.
     */
    private void findViews(){
        mBgImg = ( ImageView ) findViewById( R.id.bg ) ;
        mBgImg.setBackgroundDrawable( mRes.getDrawable( R.drawable.bluetooth_loading_image ) );
        mBlackImg = (ImageView)findViewById( R.id.black_bk ) ;
        mBtIconTextTv = (TextView)findViewById( R.id.tv_bt_icon_text ) ;
        mFoundHintTv = (TextView)findViewById( R.id.tv_found_hint ) ;
        mBuildDayTv = (TextView) findViewById(R.id.tv_version);
        mWaveImg = ( ImageView ) findViewById( R.id.img_wave ) ;
        mSearchBtIcon = ( ImageView ) findViewById( R.id.img_search_bt_icon ) ;
        mLogoImg = (ImageView)findViewById( R.id.img_logo ) ;
        mLeftTriImg = (ImageView)findViewById( R.id.img_label_triangle_left ) ;
        mRightTriImg = (ImageView)findViewById( R.id.img_label_triangle_right ) ;
        mRectTv = (TextView)findViewById( R.id.tv_label_rectangle ) ;

        // Both image views need a drawable from the layout, because getDrawable is dereferenced
        // here.
        mSearchBtIcon.getDrawable().setDither(false);
        mSearchBtIcon.getDrawable().clearColorFilter();
        mWaveImg.getDrawable().setDither(false);
    }

    /**
     * Wires three device slots into mDevAnim, fading by rank. The first icon keeps its default
     * opacity while the second and third get alpha 190 and 130. The names use the label colour's
     * RGB at alpha 255, 190 and 130, so with colour (R,G,B) the third name is drawn as
     * argb(130,R,G,B).
     */
    private void setDevAnim(){
        ImageView imgBean = (ImageView)findViewById( R.id.bean_img ) ;
        ImageView[] img = new ImageView[] {
                (ImageView) findViewById(R.id.img_dev01),
                (ImageView) findViewById(R.id.img_dev02),
                (ImageView) findViewById(R.id.img_dev03)
        } ;

        TextView tv01 = (TextView) findViewById( R.id.tv_device_01 ) ;
        TextView tv02 = (TextView) findViewById( R.id.tv_device_02 ) ;
        TextView tv03 = (TextView) findViewById( R.id.tv_device_03 ) ;

        img[1].setAlpha( 190 );
        img[2].setAlpha(130);

        int icolor = this.getResources().getColor( R.color.label_nobk_msg_color ) ;
        int ir = Color.red( icolor ) ;
        int ig = Color.green( icolor ) ;
        int ib = Color.blue( icolor ) ;
        tv01.setTextColor( Color.argb( 255, ir, ig, ib ) ) ;
        tv02.setTextColor( Color.argb( 190, ir, ig, ib ) ) ;
        tv03.setTextColor( Color.argb( 130, ir, ig, ib ) ) ;

        for (int i = 0; i < 3; i++){
            // The loop index is copied to a final local so each listener keeps its own slot
            // number, 0 to 2.
            final int devId = i;
            img[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClickDev(devId);
                }
            });
        }
        mDevAnim.setImgViews(img[0], img[1], img[2], imgBean);
        mDevAnim.setTextViews(tv01, tv02, tv03);
    }

    /**
     * Records the chosen slot, blocks further taps so only one device is chosen, and moves to
     * STATE_CONNECTING; the worker then bonds with that device.
     */
    private void doClickDev(int devId){
        JBLBtDevice.setChoosenDevice(devId);
        disableDevIconClickable();
        mState.changeState(STATE_CONNECTING);
    }

    /**
     * Looks the three icons up by id again instead of reusing those from setDevAnim.
     */
    private void disableDevIconClickable(){
        ImageView img1 = (ImageView) findViewById( R.id.img_dev01 ) ;
        ImageView img2 = (ImageView) findViewById( R.id.img_dev02 ) ;
        ImageView img3 = (ImageView) findViewById( R.id.img_dev03 ) ;

        img1.setClickable(false);
        img2.setClickable(false);
        img3.setClickable(false);
    }

    /**
     * mQuit is set before finishing so that onStop, waitIfSuspended and the disconnect thread all
     * see the app as exiting.
     */
    @Override
    public void finish() {
        mQuit = true ;
        super.finish() ;
    }

    /**
     * Back in the foreground, this wakes the worker, resumes the sound if it had started, and
     * removes the background notification.
     */
    @Override
    public void onStart() {
        super.onStart();
        resumeAnimAndSound() ;
        cancelNotification() ;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * In the background, this posts the notification unless the app is quitting, and makes the
     * worker stop at its next waitIfSuspended.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setNotification() ;
        suspendAnimAndSound() ;
    }

    /**
     * Cleans up in this order: stop discovery, unregister the receiver if it was registered,
     * release the player, drop the notification. The process is then killed, which also ends the
     * worker and every other thread of this app.
     */
    @Override
    protected void onDestroy() {
        if(null != mDiscoveryHelper) mDiscoveryHelper.cancelDiscovery();
        if( bReceiverSet ){
            unregisterReceiver(mDisCoveryReceiver);
        }
        if( mMediaPlayer != null ){
            mMediaPlayer.release() ;
            mMediaPlayer = null ;
        }
        cancelNotification() ;
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Marks the app as quitting and finishes on the next pass of the main message loop.
     */
    public void exitDueToAdapterDisable(){
        mQuit = true ;
        this.finishDelay(mHandler, EXIT_DELAY_NONE);
    }

    /**
     * Before STATE_SEARCHING, meaning states with a lower number, every key returns false without
     * reaching super, so Back does nothing during the intro. From searching on, Back tells both
     * helpers to quit and sets mQuit, and super then handles the key as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int curState = mState.getCurState() ;

        if ( curState >= STATE_SEARCHING ) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    mConnectHelper.doQuit() ;
                    mDiscoveryHelper.doQuit() ;
                    mQuit = true ;
                    break;
                default:
                    break;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return false ;
        }
    }

    /**
     * The sound is paused only after a connection and only while the player still exists.
     */
    private void suspendAnimAndSound(){
        setSuspend() ;
        if( mMediaPlayer != null ){
            if( bPlayConnected ){
                mMediaPlayer.pause() ;
            }
        }
    }

    /**
     * Restarts a paused connected sound from where it stopped.
     */
    private void resumeAnimAndSound(){
        setUnsuspend() ;
        if( mMediaPlayer != null ){
            if( bPlayConnected ){
                mMediaPlayer.start() ;
            }
        }
    }

    /**
     * Blocks the calling thread while suspended. The loop re-checks after every wake-up, so a
     * spurious wake-up or an interrupt does not end the wait on its own. It returns once
     * setUnsuspend has cleared the flag, or when mQuit is true at a check.
     */
    private void waitIfSuspended() {
        synchronized (mLockBk) {
            while (mSuspend && !mQuit) {
                try {
                    mLockBk.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setSuspend() {
        mSuspend = true ;
    }

    /**
     * Takes the lock only when suspended. It clears the flag and wakes every waiter, the worker
     * and any disconnect thread, under the lock so none misses the change.
     */
    public void setUnsuspend() {
        if (mSuspend) {
            synchronized (mLockBk) {
                mSuspend = false;
                mLockBk.notifyAll();
            }
        }
    }

    /**
     * Called from the worker on STATE_CONNECTED. It needs the player created in onCreate and not
     * yet released.
     */
    private void playMusic(){
        mMediaPlayer.start() ;
    }

    /**
     * Each pass sleeps 300 ms, waits while suspended, then reacts to a state change if there is
     * one. So a new state is handled at the next tick, roughly 300 ms later.
     */
    class WorkerThread extends Thread {
        private boolean bRun = true ;
        /**
         * Passing false ends the loop after its current pass.
         */
        public void stopRunning( boolean b ) {
            bRun = b ;
        }
        public void run()  {
            while( bRun ){
                sleepLoopInterval() ;
                JBLActivity.this.waitIfSuspended() ;
                doDrawControl();
            }
        }

        private void sleepLoopInterval(){
            try {
                Thread.sleep( 300 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles one state per pass. Each case first re-sets the state it just read and then does
         * its work. Drawing is posted to the UI thread, while Bluetooth calls such as createBond
         * and doSearchStart run here on the worker.
         */
        private void doDrawControl(){
            if(mState.stateChanged()){
                int iState = mState.getCurState() ;
                switch( iState ){
                    case STATE_READY:
                        // Shows the background and moves straight on to STATE_PPG_RUNNING, which a
                        // later pass handles by starting the intro animation.
                        mState.changeState(STATE_READY) ;
                        showBk() ;
                        mState.changeState(STATE_PPG_RUNNING) ;
                        break ;
                    case STATE_PPG_RUNNING:
                        mState.changeState(STATE_PPG_RUNNING) ;
                        mPPGAnim.startPPG() ;
                        break ;
                    case STATE_SEARCHING:
                        // Entered both after the intro and from gobackToSearchBt. Each time it
                        // redraws the search screen and starts a new discovery.
                        mState.changeState(STATE_SEARCHING) ;
                        // show searching
                        drawSearch() ;
                        JBLActivity.this.doSearchStart() ;
                        break ;
                    case STATE_FOUND:
                        mState.changeState(STATE_FOUND) ;
                        drawFound() ;
                        break ;
                    case STATE_CONNECTING:
                        // Bonding starts after the connecting visuals are posted. Success or
                        // failure comes back through ConnectHelper's listener.
                        mState.changeState(STATE_CONNECTING) ;
                        drawConnecting() ;
                        mConnectHelper.createBond() ;
                        break ;
                    case STATE_CONNECTED:
                        mState.changeState(STATE_CONNECTED);
                        drawConnected() ;
                        playMusic();
                        break ;
                    case STATE_EXIT_NOT_FOUND:
                        mState.changeState(STATE_EXIT_NOT_FOUND);
                        drawNotFound() ;
                        break ;
                    case STATE_EXIT_CONNECT_FAILED:
                        mState.changeState( STATE_EXIT_CONNECT_FAILED ) ;
                        drawNotConnected() ;
                        break ;
                    default:
                        break;
                }
            }
        }

        /**
         * Posted to the UI thread. Three animation sets play in a ring, 01 then 02 then 03 then 01
         * again. Each runs 1500 ms of scaling while fading from opaque to clear, so one wave cycle
         * takes 4500 ms and keeps repeating.
         */
        private void drawSearch(){
            JBLActivity.this.mHandler.post(new Runnable(){
                @Override
                    public void run() {
                        AnimationSet  waveAnimSet01 = new AnimationSet( true ) ;
                        AnimationSet  waveAnimSet02 = new AnimationSet( true ) ;
                        AnimationSet  waveAnimSet03 = new AnimationSet( true ) ;

                        // The cast requires each of these anim resources to have a scale element
                        // at its root.
                        ScaleAnimation waveAnimScale01 = (ScaleAnimation)AnimationUtils.loadAnimation( JBLActivity.this.mContext, R.anim.light_wave_scale_anim_01 ) ;
                        ScaleAnimation waveAnimScale02 = (ScaleAnimation)AnimationUtils.loadAnimation( JBLActivity.this.mContext, R.anim.light_wave_scale_anim_02 ) ;
                        ScaleAnimation waveAnimScale03 = (ScaleAnimation)AnimationUtils.loadAnimation( JBLActivity.this.mContext, R.anim.light_wave_scale_anim_03 ) ;
                        // One alpha animation is shared by all three sets. They never run
                        // together, because each set starts when the previous one ends.
                        AlphaAnimation waveAnimAlpha = new AlphaAnimation( 1.0f, 0.0f ) ;
                        waveAnimScale01.setDuration( 1500 ) ;
                        waveAnimScale02.setDuration( 1500 ) ;
                        waveAnimScale03.setDuration( 1500 ) ;
                        waveAnimAlpha.setDuration( 1500 ) ;
                        waveAnimSet01.addAnimation( waveAnimScale01 ) ;
                        waveAnimSet01.addAnimation( waveAnimAlpha ) ;
                        waveAnimSet02.addAnimation( waveAnimScale02 ) ;
                        waveAnimSet02.addAnimation( waveAnimAlpha ) ;
                        waveAnimSet03.addAnimation( waveAnimScale03 ) ;
                        waveAnimSet03.addAnimation( waveAnimAlpha ) ;

                        waveAnimSet01.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                JBLActivity.this.mWaveImg.startAnimation( waveAnimSet02 ) ;
                            }
                        }) ;

                        waveAnimSet02.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                JBLActivity.this.mWaveImg.startAnimation( waveAnimSet03 ) ;
                            }
                        }) ;

                        waveAnimSet03.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                JBLActivity.this.mWaveImg.startAnimation(waveAnimSet01) ;
                            }
                        }) ;

                        JBLActivity.this.mWaveImg.setVisibility( View.VISIBLE ) ;
                        JBLActivity.this.mWaveImg.startAnimation( waveAnimSet01 ) ;

                        JBLActivity.this.mSearchBtIcon.setVisibility( View.VISIBLE ) ;

                        String stext = mRes.getString( R.string.searching ) ;
                        float fsize = mRes.getDimension( R.dimen.search_icon_text_size ) ;
                        int icolor = mRes.getColor( R.color.search_icon_color ) ;
                        JBLActivity.this.mBtIconTextTv.setText( stext ) ;
                        JBLActivity.this.mBtIconTextTv.setTextSize( fsize ) ;
                        JBLActivity.this.mBtIconTextTv.setTextColor( icolor ) ;
                        JBLActivity.this.mBtIconTextTv.setVisibility( View.VISIBLE ) ;

                        // The version text is set up in the same pass and centred horizontally.
                        stext = mRes.getString(R.string.version_text);
                        fsize = mRes.getDimension(R.dimen.version_text_size);
                        icolor = mRes.getColor(R.color.version_text_color);
                        JBLActivity.this.mBuildDayTv.setText(stext);
                        JBLActivity.this.mBuildDayTv.setTextSize(fsize);
                        JBLActivity.this.mBuildDayTv.setTextColor(icolor);
                        JBLActivity.this.mBuildDayTv.setGravity(Gravity.CENTER_HORIZONTAL);
                        JBLActivity.this.mBuildDayTv.setVisibility(View.VISIBLE);
                    }
                }
            );
        }

        /**
         * Posted to the UI thread. Hides the searching icon and text, then shows at most three
         * devices. A single device is moved to the centre position; more than one also shows a
         * hint with the count.
         */
        private void drawFound(){
            JBLActivity.this.mHandler.post(new Runnable(){
                @Override
                public void run() {
                    JBLActivity.this.mSearchBtIcon.setVisibility(View.INVISIBLE);
                    JBLActivity.this.mBtIconTextTv.setVisibility( View.INVISIBLE ) ;

                    int ifound = JBLBtDevice.getNumOfDevices();
                    if (ifound == 1){
                        JBLActivity.this.mDevAnim.changeLastPosToCenter();
                    }
                    if (ifound > 1) {
                        String stext = mRes.getString( R.string.found_hint ) ;
                        // Every letter x in the hint resource is replaced by the count. A count of
                        // 5 writes "5" there even though only three icons are shown below.
                        stext = stext.replace( "x", "" + ifound ) ;
                        float fsize = mRes.getDimension( R.dimen.found_hint_text_size ) ;
                        int icolor = mRes.getColor( R.color.label_nobk_msg_color ) ;
                        JBLActivity.this.mFoundHintTv.setText( stext ) ;
                        JBLActivity.this.mFoundHintTv.setTextSize( fsize ) ;
                        JBLActivity.this.mFoundHintTv.setTextColor( icolor ) ;
                        JBLActivity.this.mFoundHintTv.setVisibility( View.VISIBLE ) ;
                    }

                    // The display is capped at three slots. With zero devices, neither switch
                    // below does anything.
                    if(ifound > 3) {
                        ifound = 3;
                    }

                    // layout each icon first
                    switch(ifound){
                        // The cases fall through: 3 lays out slots 2, 1 and 0; 2 lays out 1 and 0;
                        // 1 lays out only slot 0.
                        case 3:
                            JBLActivity.this.mDevAnim.layoutDevIcon(2);
                            JBLActivity.this.mDevAnim.layoutDevName(2);
                        case 2:
                            JBLActivity.this.mDevAnim.layoutDevIcon(1);
                            JBLActivity.this.mDevAnim.layoutDevName(1);
                        case 1:
                            JBLActivity.this.mDevAnim.layoutDevIcon(0);
                            JBLActivity.this.mDevAnim.layoutDevName(0);
                        default:
                            break ;
                    }
                    // then start up animation
                    switch( ifound ){
                        // Icon animations start for the same slots that were laid out. When they
                        // end, mDevAnim's listener calls doOnlyOneDevFound.
                        case 1:
                            JBLActivity.this.mDevAnim.startIconAnim(0);
                            break ;
                        case 2:
                            JBLActivity.this.mDevAnim.startIconAnim(0, 1);
                            break ;
                        case 3:
                            JBLActivity.this.mDevAnim.startIconAnim(0, 1, 2);
                            break ;
                        default:
                            break ;
                    }
                }
            }) ;
        }

        /**
         * Posted to the UI thread. With exactly one device, a "connecting" label is placed above
         * the chosen icon. With several, only the connecting animation for the chosen slot runs.
         */
        private void drawConnecting(){
            JBLActivity.this.mHandler.post(new Runnable(){
                @Override
                public void run() {
                    int iChoosen = JBLBtDevice.getChoosenDevIdx() ;
                    if( JBLBtDevice.getNumOfDevices() == 1 ){
                        String stext = mRes.getString( R.string.connecting ) ;
                        float fsize = mRes.getDimension( R.dimen.label_text_size_big ) ;
                        int icolor = mRes.getColor( R.color.label_msg_color ) ;

                        ImageView imgDepend = JBLActivity.this.mDevAnim.getImg(iChoosen);
                        int ileft = JBLActivity.this.mDevAnim.getImgLeft(iChoosen);
                        int itop = JBLActivity.this.mDevAnim.getImgTop(iChoosen);
                        layoutLabel( imgDepend, ileft, itop, stext, (int)fsize, icolor ) ;
                    }
                    JBLActivity.this.mDevAnim.startBeanAnim(iChoosen);
                }
            }) ;
        }


        /**
         * Stops the connecting animation and places a two-line label above the chosen icon: the
         * device name at the big size, then the "connected" text at the small size.
         */
        private  void drawConnected() {
            JBLActivity.this.mHandler.post( new Runnable(){
                @Override
                public void run() {
                    JBLActivity.this.mDevAnim.stopBeanAnim();

                    int iChoosen = JBLBtDevice.getChoosenDevIdx() ;
                    String stext1 = JBLBtDevice.getChoosenDevName() ;
                    float fsize1 = mRes.getDimension( R.dimen.label_text_size_big ) ;
                    String stext2 = mRes.getString( R.string.connected ) ;
                    float fsize2 = mRes.getDimension( R.dimen.label_text_size_small ) ;
                    int icolor = mRes.getColor( R.color.label_msg_color ) ;

                    ImageView imgDepend = JBLActivity.this.mDevAnim.getImg(iChoosen);
                    int ileft = JBLActivity.this.mDevAnim.getImgLeft(iChoosen);
                    int itop = JBLActivity.this.mDevAnim.getImgTop(iChoosen);
                    layoutLabel( imgDepend, ileft, itop,
                            stext1, (int) fsize1,
                            stext2, (int) fsize2,
                            icolor
                    ) ;
                }
            } ) ;
        }

        /**
         * Places the not-found label as if above an icon centred on the screen, using the search
         * icon's intrinsic size. A 480x800 screen with a 100x100 drawable gives left 190 and top
         * 350.
         */
        private  void drawNotFound() {
            JBLActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int ileft = mDM.widthPixels / 2 - mSearchBtIcon.getDrawable().getIntrinsicWidth() / 2;
                    int itop = mDM.heightPixels / 2 - mSearchBtIcon.getDrawable().getIntrinsicHeight() / 2;
                    layoutLabel(mSearchBtIcon,
                            ileft,
                            itop,
                            mRes.getString( R.string.quit_bt_not_find ),
                            (int) mRes.getDimension( R.dimen.label_text_size_big ),
                            mRes.getColor( R.color.label_msg_color ));
                }
            }) ;
        }

        /**
         * Positions a pointer triangle and a text box above an icon, anchored at the icon's
         * horizontal centre on its top edge. The box is as wide as the text plus one text size of
         * padding and two text sizes tall. Size 20 with text 80 px wide gives w 100 and h 40.
         */
        private void layoutLabel(ImageView imgDepend,int imgLeft, int imgTop, String stext, int isize, int icolor ){
            int triPosX = imgLeft + imgDepend.getDrawable().getIntrinsicWidth()/2 ;
            int triPosY = imgTop ;
            float fsize = isize ;

            int h = (int)fsize ;
            JBLActivity.this.mRectTv.setTextSize( fsize );
            int w = (int) JBLActivity.this.mRectTv.getPaint().measureText( stext ) + (int)fsize ;

            h = h + (int)fsize ;
            if( stext.indexOf( "|" ) > 0 ) {
                String s1 = stext.substring( 0, stext.indexOf( "|" ) ) ;
                String s2 = stext.substring( stext.indexOf( "|" ) + 1, stext.length() ) ;
                stext = stext.replace("|", "\n");
                int w1 = (int) JBLActivity.this.mRectTv.getPaint().measureText(s1);
                int w2 = (int) JBLActivity.this.mRectTv.getPaint().measureText(s2);
                w = w1 > w2 ? w1 : w2;
                w = w + h ;
                h = h + h ;
            }

            ImageView triImg = JBLActivity.this.mLeftTriImg ;
            int ioffset = 0 ;
            // Past the middle of the screen, the right-hand triangle is used and moved left by its
            // own width, so its right edge rather than its left edge sits on the anchor.
            if( triPosX > mDM.widthPixels / 2 ){
                triImg = JBLActivity.this.mRightTriImg ;
                ioffset = JBLActivity.this.mRightTriImg.getDrawable().getIntrinsicWidth() ;
            }

            AbsoluteLayout.LayoutParams triImgParam = (AbsoluteLayout.LayoutParams)triImg.getLayoutParams() ;
            triImgParam.x = triPosX - ioffset ;
            // The triangle sits directly above the icon's top edge. In this variant its height is
            // taken from the left triangle in both cases.
            triImgParam.y = triPosY - JBLActivity.this.mLeftTriImg.getDrawable().getIntrinsicHeight() ;
            triImg.setLayoutParams( triImgParam );
            triImg.setVisibility( View.VISIBLE ) ;

            AbsoluteLayout.LayoutParams mRectParam = (AbsoluteLayout.LayoutParams) JBLActivity.this.mRectTv.getLayoutParams();

            // The box is centred on the anchor, then kept 9 px inside each screen edge. On a 480
            // px screen with anchor 450 and w 100, x1 starts at 400; 400 + 100 exceeds 471, so x1
            // becomes 371.
            int x1 = triPosX - w/2 ;
            int iMargen = 9 ;
            if( x1 < iMargen ){
                x1 = iMargen ;
            } else if( x1 + w > mDM.widthPixels - iMargen ){
                x1 = mDM.widthPixels - iMargen - w ;
            }
            // The box rests directly on top of the triangle, with two extra pixels of height.
            mRectParam.height = h + 2 ;
            mRectParam.width = w ;
            mRectParam.x = x1 ;
            mRectParam.y = triImgParam.y - h ;
            JBLActivity.this.mRectTv.setLayoutParams(mRectParam);
            JBLActivity.this.mRectTv.setText(stext) ;
            JBLActivity.this.mRectTv.setTextColor( icolor );
            JBLActivity.this.mRectTv.setVisibility( View.VISIBLE ) ;
        }

        /**
         * Stops the connecting animation and shows the cannot-connect message above the chosen
         * icon.
         */
        private void drawNotConnected(){
            JBLActivity.this.mHandler.post( new Runnable(){
                @Override
                public void run() {
                    JBLActivity.this.mDevAnim.stopBeanAnim();

                    int iChoosen = JBLBtDevice.getChoosenDevIdx() ;
                    String stext = mRes.getString( R.string.quit_bt_cannot_connect ) ;
                    float fsize = mRes.getDimension( R.dimen.label_text_size_big ) ;

                    int icolor = mRes.getColor( R.color.label_msg_color ) ;

                    ImageView imgDepend = JBLActivity.this.mDevAnim.getImg(iChoosen);
                    int ileft = JBLActivity.this.mDevAnim.getImgLeft(iChoosen);
                    int itop = JBLActivity.this.mDevAnim.getImgTop(iChoosen);
                    layoutLabel( imgDepend, ileft, itop, stext, (int)fsize, icolor ) ;
                }
            }) ;
        }

        /**
         * Two-part variant: the first text is a headline at isize1, and the second follows at
         * isize2 after a line break. The width is the wider of the two measured texts with no
         * padding, and the height is the two sizes added, so sizes 30 and 20 give h 50.
         */
        private void layoutLabel(ImageView imgDepend,int imgLeft, int imgTop, String stext1, int isize1, String stext2, int isize2, int icolor ){
            int triPosX = imgLeft + imgDepend.getDrawable().getIntrinsicWidth()/2 ;
            int triPosY = imgTop ;
            float fsize1 = isize1 ;
            float fsize2 = isize2 ;

            int h = (int)fsize1 ;
            JBLActivity.this.mRectTv.setTextSize( fsize1 );
            int w1 = (int) JBLActivity.this.mRectTv.getPaint().measureText( stext1 ) ;
            int w2 ;
            int w ;
            // The paint is left at the second size, so the split parts below are measured at that
            // size.
            JBLActivity.this.mRectTv.setTextSize( fsize2 );
            w2 = (int) JBLActivity.this.mRectTv.getPaint().measureText( stext2 ) ;
            w = w1 > w2 ? w1 : w2 ;

            h = h + (int)fsize2 ;
            // A "|" after the first character of the second text splits it. The widest line is
            // then enlarged by 20 percent and two more second-size lines are added to the height.
            // With sizes 30 and 20, w 100 becomes 120 and h 50 becomes 90.
            if( stext2.indexOf( "|" ) > 0 ) {
                String s1 = stext2.substring( 0, stext2.indexOf( "|" ) ) ;
                String s2 = stext2.substring( stext2.indexOf( "|" ) + 1, stext2.length() ) ;
                stext2 = stext2.replace("|", "\n");

                int w3 = (int) JBLActivity.this.mRectTv.getPaint().measureText(s1);
                int w4 = (int) JBLActivity.this.mRectTv.getPaint().measureText(s2);
                w2 = w3 > w4 ? w3 : w4 ;

                w = w1 > w2 ? w1 : w2 ;

                w = (int)( w * 1.2f ) ;

                h = h + (int)fsize2 * 2 ;
            }

            ImageView triImg = JBLActivity.this.mLeftTriImg ;
            int ioffset = 0 ;
            if( triPosX > mDM.widthPixels / 2 ){
                triImg = JBLActivity.this.mRightTriImg ;
                ioffset = JBLActivity.this.mRightTriImg.getDrawable().getIntrinsicWidth() ;
            }

            AbsoluteLayout.LayoutParams triImgParam = (AbsoluteLayout.LayoutParams)triImg.getLayoutParams() ;
            triImgParam.x = triPosX - ioffset ;
            // Here the chosen triangle's own height sets its vertical position.
            triImgParam.y = triPosY - triImg.getDrawable().getIntrinsicHeight() ;
            triImg.setLayoutParams( triImgParam );
            triImg.setVisibility( View.VISIBLE ) ;

            AbsoluteLayout.LayoutParams mRectParam = (AbsoluteLayout.LayoutParams) JBLActivity.this.mRectTv.getLayoutParams();

            int x1 = triPosX - w/2 ;
            int iMargen = 9 ;
            if( x1 < iMargen ){
                x1 = iMargen ;
            } else if( x1 + w > mDM.widthPixels - iMargen ){
                x1 = mDM.widthPixels - iMargen - w ;
            }
            mRectParam.height = h + 2 ;
            mRectParam.width = w ;
            mRectParam.x = x1 ;
            mRectParam.y = triImgParam.y - h ;
            JBLActivity.this.mRectTv.setLayoutParams(mRectParam);

            // Only the first text gets an absolute pixel size through the span. The rest uses the
            // view's text size, which is set to the second size just after.
            SpannableString ss = new SpannableString(stext1 + "\n" + stext2);
            ss.setSpan(new AbsoluteSizeSpan( isize1 ), 0, stext1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            JBLActivity.this.mRectTv.setText( ss ) ;
            JBLActivity.this.mRectTv.setTextSize( fsize2 );
            JBLActivity.this.mRectTv.setTextColor( icolor );
            JBLActivity.this.mRectTv.setVisibility( View.VISIBLE ) ;
        }
    }

    /**
     * Registers many adapter and device actions. onReceive reacts to only a few of them, but every
     * delivered broadcast also runs the airplane-mode check.
     */
    private void regBtReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);

        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        filter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction("android.intent.action.SERVICE_STATE");
        registerReceiver(mDisCoveryReceiver, filter);
    }

    /**
     * Runs on the disconnect thread after the chosen device dropped. It clears the connected flag,
     * the discovery flags and the device list, and rewinds the sound. After checking for an
     * adapter, it resets the connect helper, hides the device UI on the UI thread and sets
     * STATE_SEARCHING, so the worker redraws the search and rescans.
     */
    private void gobackToSearchBt(){
        mbGobackToSearchBt = true ;

        bPlayConnected = false ;

        // reset helpers
        mDiscoveryHelper.setDiscoveryFinished(false);
        mDiscoveryHelper.setFound(false);
        JBLBtDevice.restart();

        if( mMediaPlayer != null ){
            mMediaPlayer.pause();
            mMediaPlayer.seekTo( 0 ) ;
        }

        BluetoothAdapter mbt = BluetoothAdapter.getDefaultAdapter();
        if (mbt == null) {
            showToast(mRes.getString(R.string.quit_bt_not_available));
            JBLActivity.this.finishDelay(mHandler, EXIT_DELAY);
        } else {
            mConnectHelper.reset();
            hideCtrlsForSearch();
            mState.changeState(STATE_SEARCHING);
        }
    }

    /**
     * Uses the application context and the long duration.
     */
    private void showToast( String msg ){
        Toast t = Toast.makeText( this.getApplicationContext(), msg, Toast.LENGTH_LONG ) ;
        t.show( ) ;
    }

    /**
     * Each call posts its own finish, so when several exit paths fire, finish can run more than
     * once.
     */
    private void finishDelay(Handler h, long millisecond){
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                JBLActivity.this.finish();
            }
        }, millisecond);
    }

    /**
     * Posted only while not quitting, so exiting does not leave a notification behind. Tapping it
     * reopens JBLActivity through a PendingIntent, and the fixed ID makes each post replace the
     * previous one.
     */
    private void setNotification(){
        if( !mQuit ){
            String tickerText =  mRes.getString( R.string.notify_ticker ) ;
            long when = System.currentTimeMillis();
            // create a notification
            Notification ntf = new Notification( R.drawable.app_icon, tickerText, when);

            String contentTitle =  mRes.getString( R.string.notify_title ) ;
            String contentText =  mRes.getString( R.string.notify_text ) ;
            Context context = getApplicationContext();
            Intent intent = new Intent(JBLActivity.this, JBLActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

            ntf.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            ntfMgr.notify(MUSIC_NOTIFICATION_ID, ntf);
        }
    }

    /**
     * Does nothing before onCreate has fetched the manager.
     */
    private void cancelNotification(){
        if( ntfMgr != null ){
            ntfMgr.cancel(MUSIC_NOTIFICATION_ID);
        }
    }

    /**
     * Reacts only after a successful connection and only to the chosen device. The work runs on a
     * new thread because waitIfSuspended blocks; while the activity is stopped, the reaction waits
     * until it starts again.
     */
    private void doReceiverDisconnect(final BluetoothDevice device){
        if(bPlayConnected ){
            if(null != device ){
                if(device.equals(JBLBtDevice.getChoosenDevice())){
                    new Thread(){
                        @Override
                        public  void run(){
                            waitIfSuspended() ;
                            // A quitting activity only finishes: no message and no new search.
                            if( mQuit ){
                                finish();
                                return;
                            }

                            // The toast goes through mHandler because this background thread must
                            // not touch views.
                            Message disMsg = new Message() ;
                            disMsg.what = DISCONNECTED ;
                            mHandler.sendMessage( disMsg ) ;

                            gobackToSearchBt();
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * While discovery is running, an already-connected device that matches by name counts as
     * found, with signal strength 0 since none is known. After discovery has finished, any device
     * other than the chosen one that connects is disconnected.
     */
    private void doReceiverConnected(BluetoothDevice device){
        if(null != device){
            Log.d("JBL", String.valueOf(device.getName()));
            if( !this.mDiscoveryHelper.isDiscoveryFinished()){
                if( JBLBtDevice.isCustomDeviceByName( device ) ) {
                    JBLBtDevice.addOneDevice(device, (short) 0);
                    this.mDiscoveryHelper.setFound(true);
                }
            } else {
                if(!device.equals(JBLBtDevice.getChoosenDevice())){
                    mBluetoothHelper.disconnect(device);
                }
            }
        }
    }

    /**
     * Only while discovery is running, and only for name-matched devices: each is added with its
     * RSSI, and the found flag lets DiscoveryHelper report success.
     */
    private void doReceiverFound(final BluetoothDevice device, final Short rssi){
        if(null != device){
            if( !this.mDiscoveryHelper.isDiscoveryFinished()){
                if( JBLBtDevice.isCustomDeviceByName( device ) ) {
                    JBLBtDevice.addOneDevice(device, rssi);
                    this.mDiscoveryHelper.setFound(true);
                }
            }
        }
    }

    /**
     * Called each time a discovery round ends. In a search started after a disconnect, rounds
     * repeat until the timeout whatever was found. In the first search, found devices lead to
     * stopCancelDiscoveryTimer; with none found, another round starts unless the timeout has
     * passed.
     */
    private void doReceiverFinished(){
        this.mDiscoveryHelper.updateEndTime();

        if( mbGobackToSearchBt ) {
            // after connected earlier, and back to search again
            if( !mDiscoveryHelper.isDiscoveryTimeout()){
                mDiscoveryHelper.continueDiscovery();
            }
        } else {
            if (JBLBtDevice.hasDevices()) {
                mDiscoveryHelper.stopCancelDiscoveryTimer();
            } else {
                if(!mDiscoveryHelper.isDiscoveryTimeout()){
                    mDiscoveryHelper.continueDiscovery();
                }
            }
        }
    }

    /**
     * Runs on the worker thread: already-paired devices are added first, then a discovery scan
     * starts.
     */
    private void doSearchStart(){
        this.mDiscoveryHelper.addPairedDevices();
        this.mDiscoveryHelper.doDiscovery();
    }

    /**
     * Picks slot 0 automatically only when exactly one device was found; with more, the user taps
     * an icon.
     */
    public void doOnlyOneDevFound(){
        if(JBLBtDevice.getNumOfDevices() == 1) {
            doClickDev(0);
        }
    }

    /**
     * Posted to the UI thread because the worker calls it.
     */
    private void showBk(){
        mHandler.post( new Runnable(){
            public void run() {
                JBLActivity.this.mBgImg.setVisibility( View.VISIBLE ) ;
            }
        }) ;
    }

    /**
     * Hides all device and label views before a new search. It is posted because it is called from
     * the disconnect thread.
     */
    private void hideCtrlsForSearch(){
        mHandler.post( new Runnable(){
            @Override
            public void run() {
                JBLActivity.this.mDevAnim.hideDevIcon();
                JBLActivity.this.mDevAnim.hideDevTv();
                JBLActivity.this.mDevAnim.hideBean();

                JBLActivity.this.mBtIconTextTv.setVisibility(View.INVISIBLE);
                JBLActivity.this.mFoundHintTv.setVisibility(View.INVISIBLE);
                JBLActivity.this.mSearchBtIcon.setVisibility(View.INVISIBLE);
                JBLActivity.this.mLeftTriImg.setVisibility(View.INVISIBLE);
                JBLActivity.this.mRightTriImg.setVisibility(View.INVISIBLE);
                JBLActivity.this.mRectTv.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * showDialog keeps the dialog built here for each id; an unknown id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);

        Dialog dialog;
        switch (id){
            case DIALOG_ASK_BLUETOOTH:
                dialog = buildAskBluetoothDialog();
                break;
            case DIALOG_OPENING_BLUETOOTH:
                dialog = buildOpeningBluetoothDialog();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Progress dialog for enabling Bluetooth. It cannot be cancelled, and Back exits the app
     * instead.
     */
    private Dialog buildOpeningBluetoothDialog(){
        proDialog = new ProgressDialog(this);
        proDialog.setTitle(getResources().getString(R.string.pdialog_title));
        proDialog.setIcon(android.R.drawable.ic_dialog_alert);
        proDialog.setMessage(getResources().getString(R.string.pdialog_note));
        proDialog.setCancelable(false);
        proDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    JBLActivity.this.exitDueToAdapterDisable();
                    JBLActivity.this.finish();
                }
                // Returning false leaves the key event unconsumed.
                return false;
            }
        });
        return proDialog;
    }

    /**
     * Yes: if Bluetooth is still off, show progress and enable it; if it came on meanwhile, start
     * straight away from STATE_READY. No or Back: exit the app.
     */
    private Dialog buildAskBluetoothDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title));
        builder.setMessage(getResources().getString(R.string.dialog_note));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getResources().getString(R.string.dialog_byes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if(!btAdapter.isEnabled()){
                    showDialog(DIALOG_OPENING_BLUETOOTH);
                    openBluetooth(btAdapter);
                } else {
                    // The state is set before initialize so the worker's first pass sees
                    // STATE_READY.
                    mState.changeState(STATE_READY);
                    bluetoothIntent = false;
                    initialize();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_bno), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JBLActivity.this.exitDueToAdapterDisable();
                JBLActivity.this.finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    JBLActivity.this.exitDueToAdapterDisable();
                    JBLActivity.this.finish();
                }
                return false;
            }
        });
        return builder.create();
    }

    /**
     * Enables the adapter on a background thread and checks again after 2000 ms. If it is still
     * off, the method calls itself, starting a new thread that enables again, so it retries about
     * every 2 s until the adapter is on. Then it dismisses the progress dialog, sets STATE_READY
     * and starts the worker.
     */
    public void openBluetooth(final BluetoothAdapter btAdapter){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                btAdapter.enable();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!btAdapter.isEnabled()) {
                    openBluetooth(btAdapter);
                } else {
                    proDialog.dismiss();
                    mState.changeState(STATE_READY);
                    bluetoothIntent = false;
                    initialize();
                }
            }
        });
        t.start();
    }
}
