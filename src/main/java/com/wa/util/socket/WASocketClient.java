/*
 * Keeps one TCP connection open using background threads. connect starts a thread that opens the
 * socket, sends the optional init message, starts a reader thread and, if an interval is set, then
 * sends the keep-alive message periodically. The reader passes each received chunk to ProcessData,
 * which subclasses override, and on end of stream or error tears the connection down and reports
 * onDisconnected. The socket, streams and thread references are shared fields that disconnect
 * closes and clears. init_msg is read only once, right after the socket opens, so set it before
 * calling connect.
 */
package com.wa.util.socket;

import com.wa.util.WALog;
import com.wa.util.WAUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WASocketClient {

	private Socket mSocket;

	private PrintWriter out = null;
	private InputStream inputStream = null;
	private OutputStream outstream = null;

	private SocketThread mSocketThread;
	private ReceiveThread mSocketReceiveThread;

	private String keep_alive_msg;
	private long keep_alive_interval; // interval is 0, mSocketThread will terminate 
	
	private String init_msg;
	
	public String getKeep_alive_msg() {
		return keep_alive_msg;
	}

	public void setKeep_alive_msg(String keep_alive_msg) {
		this.keep_alive_msg = keep_alive_msg;
	}

	public long getKeep_alive_interval() {
		return keep_alive_interval;
	}

	public void setKeep_alive_interval(long keep_alive_interval) {
		this.keep_alive_interval = keep_alive_interval;
	}

	public String getInit_msg() {
		return init_msg;
	}

	public void setInit_msg(String init_msg) {
		this.init_msg = init_msg;
	}

	/**
	 * Set at connect and on every received chunk, and reset to 0 by disconnect; nothing in this
	 * class reads it.
	 */
	protected long last_keep_alive;
	/**
	 * Volatile because the connecting thread, the reader thread and callers of disconnect all read
	 * and write it.
	 */
	private volatile boolean isConnected;

	public boolean isConnected() {
		return isConnected;
	}

	private String TAG = "WASocketClient";
	
	public WASocketClient() {

		keep_alive_msg = "";
		keep_alive_interval = 0;
		last_keep_alive = 0;
		isConnected = false;

	}
	
	/**
	 * When the garbage collector finalizes the object, this closes whatever is still open.
	 */
	public void finalize(){
		disconnect();
	}
	
	/**
	 * Returns at once and reports the outcome only through the listener. Calling it while a
	 * connection exists makes the new thread close the old socket first.
	 */
	public void connect(String site, int port){
		
		// Reset because disconnect sets it to false; otherwise a reconnect would skip keep-alives
		// and suppress the onConnectTimeout report for later failures.
		mSocketThreadLoop = true;
		
		mSocketThread = new SocketThread(site, port);
		mSocketThread.start();
	}
	
	private volatile boolean mSocketThreadLoop = true;

	private class SocketThread extends Thread {

		private String site;
		private int port;

		public SocketThread(String site, int port) {
			this.site = site;
			this.port = port;
		}

		public void run(){
			try {
				long next = 0;
				WALog.i(TAG, "SocketThread run");
				
				if(mSocket != null){
					// Cleared first so that the old ReceiveThread does not report the close.
					isConnected = false;
					if(!mSocket.isClosed()){
						mSocket.close();
					}
					mSocket = null;
				}
				
				mSocket = new Socket();
				// Waits up to 10000 ms; when that expires, the SocketTimeoutException leads to
				// onConnectTimeout.
				mSocket.connect(new InetSocketAddress(site, port), 10000);
				
				mSocket.setKeepAlive(true);

				out = new PrintWriter(mSocket.getOutputStream());
				outstream = mSocket.getOutputStream();
				inputStream = mSocket.getInputStream();

				WALog.i(TAG,
						"bind port:" + mSocket.getLocalPort());
				
				//init
				String init = getInit_msg();
                if(init != null && !init.equals("")){
	                out.print(init);
	                out.flush();
                }
				
				// The reader starts before isConnected is set, so data can reach ProcessData
				// before onConnected runs.
				mSocketReceiveThread = new ReceiveThread();
				mSocketReceiveThread.start();

				isConnected = true;
				last_keep_alive = System.currentTimeMillis();

				if(mOnSocketStateListener != null){
					mOnSocketStateListener.onConnected();
				}
				
				while (mSocketThreadLoop) {
					if(keep_alive_interval <= 0){
						break; //keep_alive_interval == 0 means no keep alive, no need to run thread all the time.
					}

					// Sleeps in 100 ms steps instead of the whole interval, so the loop flag and a
					// zeroed interval are checked again promptly.
					if (System.currentTimeMillis() < next) {
						Thread.sleep(100);
						continue;
					}
					// The interval is in seconds: 30 gives next = now + 30000 ms. Since next
					// starts at 0, the first keep-alive goes out immediately.
					next = System.currentTimeMillis() + keep_alive_interval * 1000;
					
					WALog.d(TAG, "Keep alive");
					
					out.print(getKeep_alive_msg());
					out.flush();
					
				}
			} catch (SocketTimeoutException toe) {
				WALog.e(TAG, "SocketThread SocketTimeoutException:"
						+ WAUtils.CaughtException(toe));

				if(mOnSocketStateListener != null){
					mOnSocketStateListener.onConnectTimeout();
				}

			} catch (InterruptedException ie) {
				// An interrupt from disconnect during the sleep ends the thread with no listener
				// callback.
				WALog.e(TAG,
						"SocketThread Exception:" + WAUtils.CaughtException(ie));
			} catch (Exception e) {
				WALog.e(TAG,
						"SocketThread Exception:" + WAUtils.CaughtException(e));
				// After disconnect the failure comes from the closed socket or writer, not a timeout.
				if(mOnSocketStateListener != null && mSocketThreadLoop){
					mOnSocketStateListener.onConnectTimeout();
				}
			}
			WALog.i(TAG, "SocketThread exit!!!");
		}
	}

	/**
	 * Can be called from any thread and more than once, because each resource is released in its
	 * own try so one failure does not stop the rest. Interrupting does not unblock a socket read;
	 * closing the input stream and socket does, and that ends ReceiveThread.
	 */
	public void disconnect() {

		WALog.i(TAG, "disconnect");

		// Cleared first so the reader, which then fails on the closed socket, skips both its own
		// disconnect and onDisconnected.
		isConnected = false;

		try {
			if (mSocketReceiveThread != null) {
				mSocketReceiveThread.interrupt();
				mSocketReceiveThread = null;
			}
		} catch (Exception e) {
			WALog.e(TAG,
					"disconnect mSocketReceiveThread.interrupt Exception:"
							+ WAUtils.CaughtException(e));
		}

		try {
			if (mSocketThread != null) {
				mSocketThreadLoop = false;
				mSocketThread.interrupt();
				mSocketThread = null;
			}
		} catch (Exception e) {
			WALog.e(TAG,
					"disconnect mSocketThread.interrupt Exception:"
							+ WAUtils.CaughtException(e));
		}

		try {
			if (out != null) {
				out.close();
				out = null;
			}
			if(outstream != null){
				outstream.close();
				outstream = null;
			}
		} catch (Exception e) {
			WALog.e(TAG,
					"disconnect out.close() Exception:"
							+ WAUtils.CaughtException(e));
		}

		try {
			if(inputStream != null){
				inputStream.close();
				inputStream = null;
			}
		}catch (Exception e){
			WALog.e(TAG,
					"disconnect inputStream.close() Exception:"
							+ WAUtils.CaughtException(e));
		}
		
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		} catch (Exception e) {
			WALog.e(TAG,
					"disconnect mSocket.close() Exception:"
							+ WAUtils.CaughtException(e));
		}

		last_keep_alive = 0;
	}

	/**
	 * Each call starts its own thread, so two calls have no guaranteed send order;
	 * SendToSocketSync keeps the order.
	 */
	public void SendToSocket(final String msg) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				SendToSocketSync(msg);
			}
		}).start();
	}
	
	/**
	 * Logs and returns without sending when there is no socket or it is unconnected. It writes
	 * through the PrintWriter, which does not throw IOException, so a failed write is not reported
	 * here.
	 */
	public void SendToSocketSync(String msg) {
		try {
			if (mSocket == null || msg == null) {
				WALog.e(TAG,
						"SendToSocketSync mSocket is null or msg is null");
				return;
			}
			if (mSocket.isConnected() == false) {
				WALog.e(TAG,
						"SendToSocketSync mSocket is not Connected");
				return;
			}
			if (mSocket.isOutputShutdown()) {
				WALog.e(TAG,
						"SendToSocketSync Output is Shutdown");
				return;
			}

			WALog.d(TAG, "SendToSocketSync out.print:" + msg);
			out.print(msg);
			out.flush();

		} catch (Exception e) {
			WALog.e(TAG,
					"SendToSocketSync Exception:" + WAUtils.CaughtException(e));
		}
	}

	public void SendToSocket(final byte[] msg) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				SendToSocketSync(msg);
			}
		}).start();
	}

	/**
	 * Writes the raw bytes to the socket's OutputStream, where an IOException is caught and
	 * logged.
	 */
	public void SendToSocketSync(byte[] msg) {
		try {
			if (mSocket == null || msg == null) {
				WALog.e(TAG,
						"SendToSocketSync mSocket is null or msg is null");
				return;
			}
			if (mSocket.isConnected() == false) {
				WALog.e(TAG,
						"SendToSocketSync mSocket is not Connected");
				return;
			}
			if (mSocket.isOutputShutdown()) {
				WALog.e(TAG,
						"SendToSocketSync Output is Shutdown");
				return;
			}
			outstream.write(msg, 0, msg.length);
			outstream.flush();
		} catch (Exception e) {
			WALog.e(TAG,
					"SendToSocketSync Exception:" + WAUtils.CaughtException(e));
		}
	}

	private class ReceiveThread extends Thread {

		public void run() {

			try {
				// One 4096-byte buffer is reused, so each ProcessData call receives at most 4096
				// bytes, and only the first len of them are new.
				byte[] data = new byte[4096];
				int len = 0;
				while ((len = inputStream.read(data)) != -1) {
					last_keep_alive = System.currentTimeMillis();
					ProcessData(data, len);
				}
				WALog.i(TAG, "mSocketReceiveThread exit!");
			} catch (Exception e) {
				WALog.e(TAG,
						"ReceiveThread Exception:" + WAUtils.CaughtException(e));
			}

			//the socket is close; a ReceiveThread replaced by a later connect stays silent
			if(isConnected && mSocketReceiveThread == this) {
				// disconnect comes first so that it cannot tear down a connect made from
				// onDisconnected; its interrupt of this thread is cleared before the callback.
				disconnect();
				Thread.interrupted();
				if(mOnSocketStateListener != null){
					mOnSocketStateListener.onDisconnected();
				}
			}
		}
	}

	/**
	 * Called on the reader thread with the reused buffer. Bytes past len are stale and the next
	 * read overwrites the array, so copy anything that must be kept.
	 */
	protected void ProcessData(byte[] data, int len) {
		//最好在调用的地方重写这个，字符串也可以转换成byte[]，str.getBytes()
	}

	public void setOnSocketStateListener(OnSocketStateListener l){
		mOnSocketStateListener = l;
	}
	private OnSocketStateListener mOnSocketStateListener = null;
	/**
	 * Callbacks run on the connecting thread or the reader thread, never on the thread that called
	 * connect or disconnect.
	 */
	public interface OnSocketStateListener {
		public void onConnected();
		public void onDisconnected();
		public void onConnectTimeout();
		public void onError(String error);
	}
}
