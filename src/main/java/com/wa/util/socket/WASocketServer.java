/*
 * A TCP server that starts listening as soon as it is constructed and serves one client at a time
 * on a background thread. Each line a client sends is echoed back with a prefix and passed, with
 * the client's address and port, to an optional listener. A client is dropped when its stream ends
 * or it sends "end". The listen flag, thread and sockets are shared between the constructor, the
 * thread and finalize, which stops the loop and closes the server socket.
 */
package com.wa.util.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Socket服务端
 * 
 */
public class WASocketServer {

	/**
	 * 创建ServerSocket并开始监听
	 * 
	 * @param port
	 */
	public WASocketServer(int port) {
		try {
			mServer = new ServerSocket(port);

			// Listening starts only if the ServerSocket was created; a bind failure is printed and
			// no thread starts.
			this.BeginListen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean mListenLoop = false;
	private ListenThread mListenThread;

	private void BeginListen() {
		mListenLoop = true;
		if (mListenThread != null) {
			mListenThread.interrupt();
			mListenThread = null;
		}
		mListenThread = new ListenThread();
		mListenThread.start();
	}

	private ServerSocket mServer;
	private Socket mSocket;

	public class ListenThread extends Thread {
		@Override
		public void run() {
			try {
				String targetIP = "";
				int targetPort = 0;
				while (mListenLoop) {
					// accept blocks until a client connects, and later clients wait until the
					// current one is finished.
					mSocket = mServer.accept();
					targetIP = mSocket.getInetAddress().getHostAddress();
					targetPort = mSocket.getPort();
					BufferedReader in = new BufferedReader(
							new InputStreamReader(mSocket.getInputStream(),
									"UTF-8"));
					// 返回消息
					PrintWriter out = new PrintWriter(mSocket
							.getOutputStream());

					while (mSocket.isClosed() == false) {
						String line = null;
						// A read error, such as a reset from the client, ends only this client.
						try {
							line = in.readLine();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Each line is answered before the exit check, so the reply to "end" is
						// "WASocketServer end".
						out.println("WASocketServer " + line);
						out.flush();
						if (mOnSocketInfoListener != null) {
							if (line != null) {
								mOnSocketInfoListener.onGetMsg(line, targetIP,
										targetPort);
							}
						}
						// A null line means the stream ended or the read failed; "end" must match
						// exactly, including case.
						if (line == null || line.equals("end")) {
							break;
						}
					}
					mSocket.close();
				}
			} catch (IOException e) {
				// An accept failure, such as after finalize closes the server socket, ends the
				// thread.
				e.printStackTrace();
			}
		}
	}

	public interface OnSocketInfoListener {
		public void onGetMsg(String info, String targetIP, int targetPort);
	}

	private void CloseSocket() {
		try {
			mServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finalize() {
		try {
			// Clearing the flag alone does not unblock a pending accept; closing the server socket
			// below does.
			mListenLoop = false;
			if (mListenThread != null) {
				mListenThread.interrupt();
				mListenThread = null;
			}
			CloseSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOnSocketInfoListener(OnSocketInfoListener listener) {
		mOnSocketInfoListener = listener;
	}

	private OnSocketInfoListener mOnSocketInfoListener = null;
}
