/*
 * Wraps an Autobahn WebSocketConnection so callers can open a socket to a URI and send text over
 * it. connect registers a handler whose onOpen and onClose callbacks set and clear the isConnected
 * flag, while incoming text and binary messages are only logged. send checks that flag, so text
 * sent before onOpen has run or after onClose is dropped with an error log instead of being sent.
 */
package com.wa.util.socket;

import android.util.Log;

import com.wa.util.WALog;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

public class WAWebSocketClient {
    private String TAG = "WarfLib:WAWebSocketClient";
    private WebSocketConnection mWebSocket;
    private boolean isConnected;
    
    public WAWebSocketClient(){
        mWebSocket = new WebSocketConnection();
        isConnected = false;
    }
    
    public void connect(String uri){
        WALog.i(TAG, "Start connect websocket:" + uri);
        try {
            // connect only starts the handshake; the open state arrives later through onOpen, so
            // send can be refused until then.
            mWebSocket.connect(uri, new WebSocketHandler() {

                @Override
                public void onBinaryMessage(byte[] payload) {
                    Log.i(TAG, "onBinaryMessage size="+payload.length);
                }
                
                @Override
                public void onClose(int code, String reason) {
                    Log.i(TAG, "onClose reason="+reason);
                    isConnected = false;
                }
                
                @Override
                public void onOpen() {
                    Log.i(TAG, "onOpen");
                    isConnected = true;
                }

                @Override
                public void onRawTextMessage(byte[] payload) {
                    Log.i(TAG, "onRawTextMessage size="+payload.length);
                }

                @Override
                public void onTextMessage(String payload) {
                    Log.i(TAG, "onTextMessage"+payload);
                }
            });
        } catch (WebSocketException e) {
            // A connect failure is printed and leaves isConnected false.
            e.printStackTrace();
        }
    }
    
    public void send(String str){
        if (isConnected) {
            mWebSocket.sendTextMessage(str);
        } else {
            Log.e(TAG, "WebSocket is not connected");
        }
    }

    
}
