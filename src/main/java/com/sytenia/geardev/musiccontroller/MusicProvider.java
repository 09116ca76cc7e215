/*
 * Runs an Android service that acts as the provider side of a Samsung Accessory SDK link to a
 * paired peer and bridges it to the shared AppController. The SDK calls
 * onServiceConnectionRequested, then onServiceConnectionResponse, which stores the socket in
 * mConnectionsMap under a fresh connectionId. Building that MusicProviderConnection socket also
 * hands it to AppController. Bytes from the peer go to controller.receiveConsumerData, and replies
 * go out through sendData on channel 137. The controller field is shared by the service and its
 * sockets: a notification-close intent or a lost connection releases it, and after that intents
 * reach no controller until a new socket is built.
 */
package com.sytenia.geardev.musiccontroller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.json.JSONException;

public class MusicProvider extends SAAgent {
    public static final String TAG = "MusicProvider";
    public static final int SERVICE_CONNECTION_RESULT_OK = 0;
    public static final int ACCESSORY_CHANNEL_ID = 137;
    public Boolean isAuthentication = false;

    public Context mContext = null;
    /**
     * Open sockets by connection id; created on the first successful connection, so it stays null
     * until then and every user checks for that.
     */
    HashMap<Integer, MusicProviderConnection> mConnectionsMap = null;
    private AppController controller;
    private final IBinder mBinder = new LocalBinder();
    private int authCount = 1;
    /**
     * Id of the most recently accepted connection; onStartCommand uses it to find the socket for
     * the exit message.
     */
    private int connectionId = 0;

    public MusicProvider() {
        super(TAG, MusicProviderConnection.class);
    }

    public class LocalBinder extends Binder {
        public MusicProvider getService() {
            return MusicProvider.this;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        SA mAccessory = new SA();
        try {
            // Without a supported accessory framework the service stops itself, since none of the
            // callbacks below could run.
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            stopSelf();
        } catch (Exception e1) {
            e1.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Notification close: stop the song-time timer, tell the peer to exit while the link is
        // alive, then stop the player and release the controller; any other intent is passed to
        // the controller instead.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_notification_close")){
            if (controller != null) {
                controller.getHandler().removeCallbacks(controller.getUpdateSongTime());
            }
            if (controller != null && mConnectionsMap != null && controller.isAliveConnection()){
                MusicProviderConnection connection = mConnectionsMap.get(connectionId);
                try {
                    // Built by AppUtils.createJson from exit and app; a JSON error only skips the
                    // message, and teardown still follows.
                    String respone = AppUtils.createJson("exit", "app");
                    connection.sendData(respone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (controller != null){
                controller.cancelNotification();
                controller.getMusicPlayer().stop();
                controller.release();
                AppController.removeInstance();
                controller = null;
            }
            return super.onStartCommand(intent, flags, startId);
        }
        if (controller != null) {
            controller.handleIntent(intent);
        }
        Log.d("TAG", String.valueOf(intent));


        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (authCount % 2 == 1) isAuthentication = false;
        else isAuthentication = true;
        authCount++;
        Log.d(TAG, "onServiceConnectionRequested()");
        isAuthentication = false;
        // When true, the peer is challenged and accepted later in onAuthenticationResponse;
        // otherwise it is accepted at once.
        if (isAuthentication)
            authenticatePeerAgent(peerAgent);
        else
            acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent,
                                            SAAuthenticationToken authToken, int error) {
        // The peer's key must equal this app's public key byte for byte; a null key, a length
        // mismatch or any differing byte leaves the request unaccepted.
        if (authToken.getAuthenticationType() == 1548) {
            mContext = getApplicationContext();
            byte[] myAppKey = getApplicationCertificate(mContext);

            if (authToken.getKey() != null) {
                boolean mResult = true;
                if (authToken.getKey().length != myAppKey.length) {
                    mResult = false;
                } else {
                    for (int i = 0; i < authToken.getKey().length; i++) {
                        if (authToken.getKey()[i] != myAppKey[i])
                            mResult = false;
                    }
                }

                if (mResult == true)
                    acceptServiceConnectionRequest(peerAgent);

            }
        } else if (authToken.getAuthenticationType() == SAPeerAgent.CERT_TYPE_NONE) {
            Log.e(TAG, "onAuthenticationResponse : CERT_TYPE(NONE)");
        }
    }

    /**
     * Returns the encoded public key of the first signing certificate of this package, or null
     * when the context, package info or signatures are missing or the certificate cannot be read;
     * such errors are logged, not thrown.
     */
    private static byte[] getApplicationCertificate(Context context) {
        if (context == null) {
            return null;
        }

        byte[] cert = null;
        PackageInfo pkgInfo;
        String pkgName = context.getPackageName();

        try {
            if ((context != null)) {
                pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

                if (pkgInfo == null) {
                    return null;
                }

                Signature[] signatures = pkgInfo.signatures;

                if (signatures != null) {
                    ByteArrayInputStream input = new ByteArrayInputStream(signatures[0].toByteArray());
                    X509Certificate x509Cert = X509Certificate.getInstance(input);

                    cert = x509Cert.getPublicKey().getEncoded();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return cert;
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int errorCode) {
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent,
                                               SASocket thisConnection, int result) {
        Log.d(TAG, "onServiceConnectionResponse()");
        if (result == SERVICE_CONNECTION_RESULT_OK) {
            if (thisConnection != null) {
                MusicProviderConnection myConnection = (MusicProviderConnection) thisConnection;
                if (mConnectionsMap == null) {
                    mConnectionsMap = new HashMap<Integer, MusicProviderConnection>();
                }
                // Keeps only the low 8 bits of the clock, so ids run from 0 to 255; a clock of
                // 1300 ms gives 1300 & 255 = 20. Each new connection overwrites connectionId.
                connectionId = (int) (System.currentTimeMillis() & 255);
                myConnection.mConnectionId = connectionId;
                mConnectionsMap.put(myConnection.mConnectionId, myConnection);
            }
        } else if (result == CONNECTION_ALREADY_EXIST) {
            Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Socket for one accessory link, built by the SDK; building it binds it to the shared
     * AppController and marks the link alive, replacing any connection the controller held.
     */
    public class MusicProviderConnection extends SASocket {
        private int mConnectionId;

        public MusicProviderConnection() {
            super(MusicProviderConnection.class.getName());
            controller = AppController.getInstance(getApplicationContext());
            controller.setConnection(this);
            controller.setIsAliveConnection(true);
            Log.d(TAG, "MusicProviderConnection  Init");

        }

        @Override
        public void onError(int channelId, String errorString, int error) {
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Decoded with the platform default charset and passed as text to the controller; data
            // that fails as JSON is logged and dropped.
            String str = new String(data);
            Log.d(TAG, "str = " + str);
            try {
                controller.receiveConsumerData(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }



        protected void sendData(final String responseMsg) {
            // Looks the socket up by its id in the shared map, so once onServiceConnectionLost has
            // removed it nothing is sent.
            final MusicProviderConnection uHandler = mConnectionsMap.get(mConnectionId);
            if (uHandler != null) {
                // Each message goes out on its own new thread, so the call returns at once and two
                // quick messages may reach the peer in either order; send failures are only
                // logged.
                Thread mThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            uHandler.send(ACCESSORY_CHANNEL_ID, responseMsg.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mThread.start();
            }
        }

        @Override
        protected void onServiceConnectionLost(int errorCode) {
            Log.d(TAG, "onServiceConnectionLost()");

            if (mConnectionsMap != null) {
                mConnectionsMap.remove(mConnectionId);
                if (controller != null) {
                    controller.setIsAliveConnection(false);
                    controller.setIsInitial(false);
                    // A visible notification keeps the controller and player alive; without one
                    // the controller is released and both the field and the shared instance are
                    // cleared.
                    if (!controller.isShowNotification()) {
                        controller.release();
                        AppController.removeInstance();
                        controller = null;
                    }

                }

            }
        }
    }


}
