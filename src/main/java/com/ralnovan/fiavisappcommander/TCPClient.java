/*
 * Runs a client for a binary TCP request protocol: it lists projects, downloads a project's files,
 * starts a project and then streams its values both ways. Each request method stores a callback in
 * mOnConnect and calls connect(), which opens the socket on a background task and, on success,
 * runs that callback on the main thread to send the request through SendTask. List and
 * project-file replies are read on further AsyncTasks, after which the socket is closed; a run
 * request instead starts ValueListenerThread, which reads 32-byte value messages and posts them
 * through ValueHandler. All tasks use AsyncTask.SERIAL_EXECUTOR, so sends and reads run one after
 * another in submission order. Results and errors go to the OnMessageReceived listener.
 */
package com.ralnovan.fiavisappcommander;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

class TCPClient {
	private static final String TAG = "TCPClient";

	/**
	 * Target address and password for the next connection; connect() refuses to start when ip is
	 * empty or port is 0.
	 */
	static class ConnectionInfo {
		final String ip;
		final int port;
		final String password;

		ConnectionInfo(String ip, int port, String password) {
			this.ip = ip;
			this.port = port;
			this.password = password;
		}

	}

	/**
	 * Run request bytes plus the two starting codes taken from them: codeIn seeds the decoding of
	 * incoming value messages, codeOut the encoding of the first written value.
	 */
	private static class RunMessageData {
		final byte[] outData;
		final byte codeIn;
		final byte codeOut;

		RunMessageData(byte[] outData, byte codeIn, byte codeOut) {
			this.outData = outData;
			this.codeIn = codeIn;
			this.codeOut = codeOut;
		}
	}

	/**
	 * Encoded write-value message plus the code to use for the next one.
	 */
	private static class WriteValueMessageData {
		final byte[] writeData;
		final byte codeOut;

		WriteValueMessageData(byte[] writeData, byte codeOut) {
			this.writeData = writeData;
			this.codeOut = codeOut;
		}
	}


	/**
	 * Called from AsyncTask result methods, which run on the main thread, or from ValueHandler;
	 * error may receive null when a project list reply cannot be read or parsed.
	 */
	public interface OnMessageReceived {
		void projectListReceived(ArrayList<String> fileNames);
		void projectReceived(String projectName);
		void error(Exception e);
		void projectFileReceived(FileData file);
		void valueReceived(ProjectValue value);
	}

	/**
	 * One project file as received: type is the 4-byte code sent before the payload, data the
	 * payload of the announced length.
	 */
	static class FileData {
		final int type;
		final byte[] data;

		FileData(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/**
	 *  State machine
	 */
	private static final int STATE_DISCONNECTED = 1;
	private static final int STATE_WAIT_CONNECT = 2;		// Waiting for connection
	private static final int STATE_CONNECTED = 3; 			// Connected
	private static final int STATE_WAIT_PROJECT_LIST = 4; 	// Waiting for list of project names
	private static final int STATE_WAIT_PROJECT_FILES = 5; // Waiting for the files of GET_PROJECT
	private static final int STATE_WAIT_SEND_RUN_PROJECT = 6;
	private static final int STATE_LISTEN_VALUES = 7;

	/**
	 * Updated at each step of a request; startValueListenerThread reads it to avoid starting a
	 * second listener.
	 */
	private int mState = STATE_DISCONNECTED;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs TCPClient and value callbacks run there.
	 */
	private final ValueHandler mValueHandler = new ValueHandler();

	/**
	 * Delegate object.
	 * Receives the results of the requests.
	 */
	private final OnMessageReceived mMessageListener;

	/**
	 * Thread reading run value updates
	 */
	private ValueListenerThread mRunThread;
	private ConnectionInfo mConnInfo;
	private Socket mSocket;
	private OutputStream mOutStream;
	private InputStream mInStream;
	/**
	 * Request to send once connect() succeeds; run once and then cleared.
	 */
	private Runnable mOnConnect;
	/**
	 * Result of calcPassword for the stored connection info; 0 stands for an empty password.
	 */
	private int mPassword = 0;
	/**
	 * Running code for encoding outgoing value messages; starts from the run request and advances
	 * by one per written value.
	 */
	private byte mCodeOut;
	/**
	 * Starting code for decoding incoming value messages, handed to the listener thread, which
	 * then advances its own copy.
	 */
	private byte mCodeIn;

	TCPClient(OnMessageReceived listener) {
		mMessageListener = listener;
	}

	/**
	 * Loops because one read may return fewer bytes than asked; returns false if the stream ends
	 * first, leaving the buffer partly filled.
	 */
	private static boolean readFullBuffer(InputStream inputStream, byte[] buffer) throws IOException {
		int read = 0;
		final int nBytes = buffer.length;
		while (read < nBytes) {
			final int byteCount = inputStream.read(buffer, read, nBytes - read);
			if (byteCount < 0) {
				return false;
			}
			read += byteCount;
		}
		return true;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, e.g. 20000 arrives as reads of 8192,
	 * 8192 and 3616 or smaller; returns null if the stream ends early and an empty array for
	 * length 0. The initial capacity is capped at the chunk size so a large announced length is
	 * not allocated up front.
	 */
	private static byte[] readBytes(InputStream inputStream, int length) throws IOException {
		final byte[] chunk = new byte[8192];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			final int byteCount = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (byteCount < 0) {
				return null;
			}
			out.write(chunk, 0, byteCount);
			remaining -= byteCount;
		}
		return out.toByteArray();
	}

	/**
	 * Any open connection is closed first. Without connection info it logs and returns, so the
	 * pending mOnConnect is not run.
	 */
	private void connect() {
		if (isConnected()) {
			Log.e(TAG, "connect: already connected");
			disconnect();
		}
		if (mConnInfo == null || mConnInfo.ip.isEmpty() || mConnInfo.port == 0) {
			Log.e(TAG, "connect: no connection info");
			return;
		}
		mState = STATE_WAIT_CONNECT;
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... arg) {
				try {
					// Socket connect blocks, so it runs off the main thread; the failure is
					// returned rather than thrown so onPostExecute can report it.
					createSocket();
				} catch (IOException e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Exception e) {
				if (e == null) {
					mState = STATE_CONNECTED;
					// The pending request runs on the main thread only after a successful connect;
					// clearing it afterwards keeps a later connect from repeating it.
					if (mOnConnect != null) {
						mOnConnect.run();
						mOnConnect = null;
					}
				} else {
					Log.e(TAG, "failed to connect");
					// Resets the streams and state before the listener hears of the failure.
					disconnect();
					mMessageListener.error(e);
				}
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * True when the socket and both streams are set; it does not probe whether the peer is still
	 * reachable.
	 */
	private boolean isConnected() {
		return mSocket != null && mInStream != null && mOutStream != null;
	}

	void disconnect() {
		if (mRunThread != null) {
			// The stop flag makes the read loop end without posting MSG_READ_FAIL, and closing the
			// socket makes a blocked read return or throw, which interrupt alone does not do for
			// socket streams, so join can finish.
			mRunThread.setStopFlag();
			mRunThread.interrupt();
			closeSocket();
			try {
				mRunThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "stopListener: InterruptedException");
			}
			mRunThread = null;
		} else {
			closeSocket();
		}
		mState = STATE_DISCONNECTED;
	}

	/**
	 * Reads fixed 32-byte value messages from the run connection on its own thread and posts
	 * parsed values or a read failure to the handler.
	 */
	static class ValueListenerThread extends Thread {
		static final int MSG_VALUE_RECEIVED = 1;
		static final int MSG_READ_FAIL = -1;

		private final Handler mHandler;
		private final InputStream mInStream;
		private byte mCodeIn;
		/**
		 * Cleared by setStopFlag from another thread; AtomicBoolean makes the change visible to
		 * the loop.
		 */
		private final AtomicBoolean mRun = new AtomicBoolean(true);
		/**
		 * Collects parts of a value text split across messages until the last part arrives.
		 */
		private String mValueString = "";

		ValueListenerThread(Handler handler, InputStream inputStream, byte codeIn) {
			mHandler = handler;
			mInStream = inputStream;
			mCodeIn = codeIn;
		}

		void setStopFlag() {
			mRun.set(false);
		}

		/**
		 * Decodes bytes 1 to 31 in place with the current code and advances the code by one, so
		 * messages must be decoded in arrival order; returns null at end of stream.
		 */
		private byte[] readValueMessage(InputStream inputStream) throws IOException {
			byte[] buffer = new byte[0x20];
			if (!readFullBuffer(inputStream, buffer)) {
				return null;
			}
			mCodeIn = CodeAppComVal(buffer, 1, mCodeIn);
			return buffer;
		}

		/**
		 * Classifies a decoded message by the index FACProject.IntFromByteArray reads from the
		 * bytes after the code byte: -1 for license or version problems, 0 for keep-alive,
		 * otherwise a value. Returns null while a split text is incomplete.
		 */
		private ProjectValue parseValueMessage(final byte[] data) {
			// Drops the leading code byte, so values[4] is data[5].
			final byte[] values = Arrays.copyOfRange(data, 1, data.length);

			final int idx = FACProject.IntFromByteArray(values);
			if (idx == -1) {
				// Four 0xFF bytes mean no license, anything else a version mismatch
				if (values[4] == (byte) 0xff &&
					values[5] == (byte) 0xff &&
					values[6] == (byte) 0xff &&
					values[7] == (byte) 0xff) {
					return new ProjectValue.NoLicense(idx);
				} else {
					return new ProjectValue.WrongVersion(idx, values);
				}
			} else if (idx == 0) {
				// Keep alive message
				return new ProjectValue.KeepAlive(idx);
			} else {
				String valString = FACProject.getFVVal(values[4], values);
				final byte flags = values[4];
				// Example: three messages flagged 0x0A, 0x0B and 0x0C with texts "12", "34" and
				// "5" yield one Good value "12345"; the first two return null.
				if (flags == 0x0A) {
					// First part of a value string split over several messages
					mValueString = valString;
					return null;
				} else if (flags == 0x0B) {
					// Middle part of a split value string
					mValueString += valString;
					return null;
				} else if (flags == 0x0C) {
					// Last part: join with the previous parts
					mValueString += valString;
					valString = mValueString;
				}
				// Any other flag also clears the buffer, so a partial text is not carried into the
				// next value.
				mValueString = "";
				return new ProjectValue.Good(idx, valString);
			}
		}

		/**
		 * Loops until stopped or the stream fails. A failure is posted only while mRun is still
		 * set, so a shutdown through disconnect, which closes the socket under the read, ends
		 * quietly.
		 */
		public void run() {
			while (mRun.get()) {
				byte[] valueData;
				try {
					valueData = readValueMessage(mInStream);
				} catch (IOException ioe) {
					Log.e("FAC", "Value Reader Thread: IOException " + ioe.getMessage());
					if (mRun.get()) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_FAIL, ioe));
					}
					break;
				}
				if (valueData != null) {
					final ProjectValue value = parseValueMessage(valueData);
					// Null here means a split text part that waits for its remainder.
					if (value != null) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_VALUE_RECEIVED, value));
					}
				} else {
					if (mRun.get()) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_FAIL, null));
					}
					break;
				}
			}
		}
	}

	/**
	 * Starts the reader on the current input stream with mCodeIn; a second call while already
	 * listening does nothing.
	 */
	private void startValueListenerThread() {
		if (mRunThread != null && mState == STATE_LISTEN_VALUES) {
			return;
		}
		mState = STATE_LISTEN_VALUES;
		mRunThread = new ValueListenerThread(mValueHandler, mInStream, mCodeIn);
		mRunThread.start();
	}

	/**
	 * Waits up to 5000 ms; an IOException propagates to connect(), which turns it into an error
	 * callback.
	 */
	private void createSocket() throws IOException {
		mSocket = new Socket();
		final InetSocketAddress endpoint = new InetSocketAddress(mConnInfo.ip, mConnInfo.port);
		mSocket.connect(endpoint, 5000);
		mOutStream = mSocket.getOutputStream();
		mInStream = mSocket.getInputStream();
	}

	/**
	 * Clears the streams first so isConnected is false even if close fails; close errors are only
	 * logged.
	 */
	private void closeSocket() {
		mOutStream = null;
		mInStream = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException ioe) {
				Log.e(TAG, "close socket error", ioe);
			}
		}
		mSocket = null;
	}

	/**
	 * Sums each char times its position plus 2, then XORs with a fixed constant. Example "ab":
	 * 97*2 + 98*3 = 488 before the XOR. Empty text gives 0.
	 */
	private static int calcPassword(String password) {
		if (password.isEmpty()) {
			return 0;
		}
		int sum = 0;
		for (int i = 0; i < password.length(); i++) {
			sum += password.charAt(i)*(i + 2);
		}
		sum = sum ^ 0x3425869;
		if (sum == 0) {
			// Avoid password = 0, as that represents empty password
			sum = 1;
		}
		return sum;
	}

	/**
	 * Masks the key with a random byte r per message: output byte 0 is key byte 0 XOR r, byte 1
	 * XOR (r-12), byte 2 XOR (r-5), and byte 3 is r-7, dropping the key's top byte. Example r =
	 * 0x20: mask 0x1B1420, top byte 0x19. Key 0 gives four zero bytes.
	 */
	private static byte[] getPassword(int password) {
		if (password == 0) {
			return new byte[] { 0, 0, 0, 0 };
		}
		// With r at least 0x10, r-12 and r-7 stay positive.
		int random_value = (int) ((Math.random()*240) + 0x10); // Random value between 0x10 and 0xFF

		int sum = ((random_value - 0x05) << 16) | ((random_value - 0x0C) << 8) | (random_value);
		sum = sum ^ password;
		int new_password = ((sum & 0xFFFFFF) | ((random_value - 0x07) << 24));

		return new byte[] {
			(byte)((new_password & 0xFF)),
			(byte)((new_password & 0xFF00) >> 8),
			(byte)((new_password & 0xFF0000) >> 16),
			(byte)((new_password & 0xFF000000) >> 24)
		};
	}

	/**
	 * XORs data[start..31] in place with a byte sequence driven by code_in and start, and returns
	 * code_in+1 as a byte, so 0xFF wraps to 0x00. Each step sets al = al + start + al/4, kept to 8
	 * bits. Example start 1, code 0x10: al is 21 for data[1], then 27 for data[2]. Running it
	 * again with the same code restores the bytes, and the array needs at least 32 bytes.
	 */
	private static byte CodeAppComVal(byte[] data, int start, byte code_in) {
		int al = code_in&0xFF;
		// The next code is the incoming code plus one
		final int code_out = al + 1;
		for (int i = start; i < 32; ++i) {
			al = (al + start + (al >> 2)) & 0xFF;
			data[i] ^= al;
		}
		return (byte)code_out;
	}

	/**
	 * Also computes mPassword, so a new password takes effect on the next request.
	 */
	void setConnInfo(ConnectionInfo connInfo) {
		mConnInfo = connInfo;
		mPassword = calcPassword(connInfo.password);
	}

	/**
	 * The trailing four bytes are fixed.
	 */
	private static byte[] makeEnumProjectsMessage(byte[] password) {
		// Message code 'E' followed by the 4 password bytes
		return new byte[] { 'E', password[0], password[1], password[2], password[3], 0x00, 0x10, 0x00, 0x00 };
	}

	/**
	 * The reply is read on a second serial task; the connection is closed whether or not parsing
	 * succeeds, and a read or parse failure reaches the listener as error(null).
	 */
	void enumerateProjectsAsync() {
		mOnConnect = () -> {
			final byte[] msg = makeEnumProjectsMessage(getPassword(mPassword));
			mState = STATE_WAIT_PROJECT_LIST;
			(new SendTask() {
				@Override
				protected void onPostExecute(Exception e) {
					if (e != null) {
						disconnect();
						mMessageListener.error(e);
						return;
					}
					// Runs only after the send succeeded; mInStream is taken when this task is
					// queued.
					new AsyncTask<InputStream, Void, ArrayList<String>>() {
						@Override
						protected ArrayList<String> doInBackground(InputStream... inputStreams) {
							InputStream inputStream = inputStreams[0];
							try {
								return handleEnumProjectsReply(inputStream);
							} catch (IOException ioe) {
								ioe.printStackTrace();
							} catch (InvalidResponseException e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(ArrayList<String> projectList) {
							disconnect();
							if (projectList == null) {
								Log.e(TAG, "Failed handleEnumProjectsReply");
								mMessageListener.error(null);
								return;
							}
							mMessageListener.projectListReceived(projectList);
						}
					}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mInStream);
				}
			}).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mOutStream, msg);
		};
		connect();
	}

	//GET PROJECT message
	//Code(1)Password(4)FileNo(4)Type(1)Anzahl(4)CRC(4)Zeit(4)FileName[256]
	private static byte[] makeGetProjectMessage(byte[] password, int saveVersion, int screenWidth, int screenHeight, int dpi, String projectName) {
		// 278 bytes; unused tail bytes stay 0 from array creation, and the name goes one byte per
		// char, low 8 bits kept, from offset 22 with a 0 terminator.
		byte[] msg = new byte[1+4+4+1+4+4+4+256]; // Code(1)Password(4)FileNo(4)Type(1)Anzahl(4)CRC(4)Zeit(4)FileName[256]

		msg[0] = 'G'; //Message Code for GET PROJECT

		//password
		msg[1] = password[0];
		msg[2] = password[1];
		msg[3] = password[2];
		msg[4] = password[3];

		// FileNo carries the save version, little-endian.
		msg[5] =  (byte) (saveVersion&0xFF);
		msg[6] = (byte) ((saveVersion&0xFF00) >> 8);
		msg[7] = (byte) ((saveVersion&0xFF0000) >> 16);
		msg[8] = (byte) ((saveVersion&0xFF000000) >> 24);

		// Type field fixed at 2.
		msg[9] = (byte)0x02;

		//Number of data bytes: the screen width
		msg[10] = (byte) (screenWidth);
		msg[11] = (byte) ((screenWidth) >> 8);
		msg[12] = (byte) ((screenWidth) >> 16);
		msg[13] = (byte) ((screenWidth) >> 24);

		//CRC: the screen height
		msg[14] = (byte) screenHeight;
		msg[15] = (byte) (screenHeight >> 8);
		msg[16] = (byte) (screenHeight >> 16);
		msg[17] = (byte) (screenHeight >> 24);

		//Time Stamp: the screen DPI
		msg[18] = (byte) dpi;
		msg[19] = (byte) (dpi >> 8);
		msg[20] = (byte) (dpi >> 16);
		msg[21] = (byte) (dpi >> 24);

		for (int i=0; i<projectName.length(); i++) {
			msg[22+i] = (byte)(projectName.charAt(i)&0xFF);
		}
		msg[22+projectName.length()] = 0;

		return msg;
	}

	/**
	 * Runs on the main thread once the GET request is written; reads files until a zero-length
	 * reply, handing each to projectFileReceived as it arrives, then closes the connection and
	 * reports projectReceived or the error.
	 */
	private void onGetProjectSent(final String projectName, final Exception e) {
		if (e != null) {
			Log.e(TAG, "Failed send GetProject");
			disconnect();
			mMessageListener.error(e);
			return;
		}
		new AsyncTask<InputStream, FileData, Exception>() {
			@Override
			protected Exception doInBackground(InputStream... inputStreams) {
				InputStream inputStream = inputStreams[0];

				while (true) {
					try {
						FileData data = handleGetProjectReply(inputStream);
						if (data == null) { // null -> reached end of files
							break;
						}
						// publishProgress makes onProgressUpdate deliver the file on the main
						// thread while reading continues.
						publishProgress(data);
					} catch (IOException e) {
						final Throwable cause = e.getCause();
						// Logs the cause's message when there is one.
						Log.e(TAG, "handleGetProjectReply IOException: " + ((cause != null) ? cause.getMessage() : e.getMessage()));
						return e;
					} catch (InvalidResponseException e) {
						Log.e(TAG, "handleGetProjectReply InvalidResponseException: " + e.getMessage());
						return e;
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(FileData... f) {
				final FileData fileData = f[0];
				mMessageListener.projectFileReceived(fileData);
			}

			@Override
			protected void onPostExecute(Exception e) {
				// The connection serves this one request, so it is closed before either callback.
				disconnect();
				if (e != null) {
					Log.e(TAG, "handleGetProjectReply failed");
					mMessageListener.error(e);
					return;
				}
				mMessageListener.projectReceived(projectName);
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mInStream);

	}

	void getProjectAsync(int saveVersion, int screenWidth, int screenHeight, int dpi, String projectName) {
		mOnConnect = () -> {
			// The password is masked afresh with a new random byte for each request.
			final byte[] msg = makeGetProjectMessage(getPassword(mPassword), saveVersion, screenWidth, screenHeight, dpi, projectName);
			mState = STATE_WAIT_PROJECT_FILES;
			(new SendTask() {
				@Override
				protected void onPostExecute(Exception e) {
					onGetProjectSent(projectName, e);
				}
			}).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mOutStream, msg);
		};
		connect();
	}

	/**
	 * 265 bytes: the name from offset 9 with a 0 terminator, then random bytes; the two bytes
	 * right after the terminator become the value codes.
	 */
	private static RunMessageData makeRunProjectMessage(byte[] password, int saveVersion, String projectName) {
		byte[] msg = new byte[1 + 4 + 4 + 256]; // 265 bytes: (char)Code, (TPassword)Password, (DWORD)Anzahl, FileName[256]
		msg[0] = 'R'; // Run Project Code

		//password
		msg[1] = password[0];
		msg[2] = password[1];
		msg[3] = password[2];
		msg[4] = password[3];

		//Anzahl: the save version
		msg[5] =  (byte) (saveVersion&0xFF);
		msg[6] = (byte) ((saveVersion&0xFF00) >> 8);
		msg[7] = (byte) ((saveVersion&0xFF0000) >> 16);
		msg[8] = (byte) ((saveVersion&0xFF000000) >> 24);

		int pos = 9;
		for (int i=0; i<projectName.length(); i++) {
			msg[pos++] = (byte)(projectName.charAt(i)&0xFF);
		}
		msg[pos++] = 0;

		Random random = new Random();
		for (int i=pos; i < msg.length; ++i) {
			// nextInt(256) minus 128 covers every byte value.
			msg[i] = (byte)(random.nextInt(256) - 128);
		}
		// The first two random bytes after the name seed the value codes; defaults if the name fills the buffer
		byte code_out = 0x32;
		// Example: for "Demo" pos is 14, so codeOut is msg[14] and codeIn msg[15]; a 254-char name
		// leaves only codeOut random, a 255-char one uses both defaults.
		if (pos < msg.length) {
			code_out = msg[pos];
		}
		byte code_in = (byte) 0xF2;
		if (pos + 1 < msg.length) {
			code_in = msg[pos + 1];
		}
		return new RunMessageData(msg, code_in, code_out);
	}

	void runProject(int saveVersion, String projectName) {
		// On a successful send the connection stays open and the value listener starts; the codes
		// are stored before sending so writeValueAsync and the listener start from them.
		mOnConnect = () -> {
			mState = STATE_WAIT_SEND_RUN_PROJECT;
			final RunMessageData msgData = makeRunProjectMessage(getPassword(mPassword), saveVersion, projectName);
			mCodeIn = msgData.codeIn;
			mCodeOut = msgData.codeOut;
			(new SendTask() {
				@Override
				protected void onPostExecute(Exception e) {
					if (e != null) {
						disconnect();
						mMessageListener.error(e);
					} else {
						startValueListenerThread();
					}
				}
			}).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mOutStream, msgData.outData);
		};
		connect();
	}

	/**
	 * Encodes from byte 5 onward, so 'W' and the save version stay plain. Text longer than 20
	 * chars is cut to 20, so the 0 terminator lands at byte 30 at most.
	 */
	private static WriteValueMessageData makeWriteValueMessage(int saveVersion, int valIndex, String valueString, byte code_out) {
		byte[] msg = new byte[0x20];
		msg[0] = 'W'; // == 0x57
		msg[1] =  (byte) (saveVersion&0xFF);
		msg[2] = (byte) ((saveVersion&0xFF00) >> 8);
		msg[3] = (byte) ((saveVersion&0xFF0000) >> 16);
		msg[4] = (byte) ((saveVersion&0xFF000000) >> 24);

		msg[5] = (byte) valIndex;
		msg[6] = (byte) (valIndex >> 8);
		msg[7] = (byte) (valIndex >> 16);
		msg[8] = (byte) (valIndex >> 24);

		msg[9] = (byte) (0x05);
		int valStringLen = valueString.length();

		if (valStringLen > 20) {
			valStringLen = 20;
		}

		for (int i=0; i<valStringLen; i++) {
			msg[10+i] = (byte)(valueString.charAt(i)&0xFF);
		}
		msg[10+valStringLen] = 0;

		// Returns the advanced code, which the caller must store before the next write.
		code_out = CodeAppComVal(msg, 5, code_out);
		return new WriteValueMessageData(msg, code_out);
	}

	//(char)Code, (DWORD)Index,                    (dwval)int Wert,                    (BYTE)Typ,            char[0-20] String
	//0           1,2,3,4                          5,6,7,8                               9                     10-30
	// Like the get and run requests, the first DWORD carries the save version; then follow the
	// value's index and the value as text (Typ 5).
	void writeValueAsync(int saveVersion, int valIndex, String valueString) {
		// Needs an open connection, normally the one runProject leaves open; otherwise the value
		// is logged and dropped.
		if (!isConnected()) {
			Log.e(TAG, "writeValueAsync called but not connected");
			return;
		}
		final WriteValueMessageData msgData = makeWriteValueMessage(saveVersion, valIndex, valueString, mCodeOut);
		// Stored before sending, so writes issued in quick succession get consecutive codes and,
		// through the serial executor, go out in that order.
		mCodeOut = msgData.codeOut;

		(new SendTask() {
			@Override
			protected void onPostExecute(Exception e) {
				if (e != null) {
					Log.e(TAG, "writeValueAsync SEND FAILED");
					disconnect();
					mMessageListener.error(e);
				}
			}
		}).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mOutStream, msgData.writeData);
	}

	private static int readResponseLength(InputStream inputStream) throws IOException, InvalidResponseException {
		// Length is a 4 byte little endian value; negative values are rejected

		byte[] buffer = new byte[4];
		if (!readFullBuffer(inputStream, buffer)) {
			throw new InvalidResponseException(InvalidResponseException.REASON_NOT_ENOUGH_DATA, "Could not get response length");
		}
		// Example: bytes 10 00 00 00 give 16; a top byte of 0x80 or more makes the int negative,
		// which is rejected.
		final int length = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | ((buffer[3] & 0xFF) << 24);
		if (length < 0) {
			throw new InvalidResponseException(InvalidResponseException.REASON_LENGTH_TO_BIG, "Response header Length too large");
		}
		return length;
	}

	/**
	 * reason tells a rejected length apart from a stream that ended early.
	 */
	static private class InvalidResponseException extends Exception {
		final static int REASON_LENGTH_TO_BIG = 1;
		final static int REASON_NOT_ENOUGH_DATA = 2;
		final int reason;

		InvalidResponseException(int reason) {
			this(reason, "");
		}

		InvalidResponseException(int reason, String message) {
			super(message);
			this.reason = reason;
		}
	}

	private static abstract class SendTask extends AsyncTask<Object, Void, Exception> {
		/**
		 * Send message.
		 * @param streamAndData the output stream to write to, followed by the bytes to write
		 */
		@Override
		protected Exception doInBackground(Object... streamAndData) {
			// Write errors are returned as the result rather than thrown, so onPostExecute can
			// react; null means all bytes were written and flushed.
			OutputStream os = (OutputStream)streamAndData[0];
			byte[] buffer = (byte[])streamAndData[1];
			try {
				os.write(buffer, 0, buffer.length);
				os.flush();
			} catch (IOException ioe) {
				Log.e("SendTask", "write error: " + ioe.getMessage());
				return ioe;
			}
			return null;
		}
	}

	/**
	 * A name is added at each tab with the text since the last newline, a newline starts a new
	 * name, and 0 bytes are skipped. Example "P1\tx\nP2\t\n" gives [P1, P2]; text not followed by
	 * a tab is not added.
	 */
	private static ArrayList<String> handleEnumProjectsReply(InputStream inputStream) throws IOException, InvalidResponseException {
		int length = readResponseLength(inputStream);

		ArrayList<String> projectList = new ArrayList<>();
		byte[] buffer = readBytes(inputStream, length);
		if (buffer == null) {
			throw new InvalidResponseException(InvalidResponseException.REASON_NOT_ENOUGH_DATA);
		}
		String currentString = "";
		for (byte b : buffer) {
			switch (b) {
				case 0:
					break;
				case '\t':
					projectList.add(currentString);
					break;
				case '\n':
					currentString = "";
					break;
				default:
					// Each byte maps to the char with the same code, 0 to 255.
					currentString += String.format("%c", b & 0xFF);
					break;
			}
		}
		return projectList;
	}

	private static FileData handleGetProjectReply(InputStream inputStream) throws InvalidResponseException, IOException {
		// Each reply is a 4-byte length, a 4-byte type and then length bytes of file data; length
		// 0 marks the end and returns null, which ends the loop in onGetProjectSent.
		int len = readResponseLength(inputStream);
		if (len == 0) {
			// we have already read all data.
			return null;
		}
		// Now it contains response type:
		byte[] result = new byte[4];
		if (!readFullBuffer(inputStream, result)) {
			throw new InvalidResponseException(InvalidResponseException.REASON_NOT_ENOUGH_DATA, "get project: did not get enough data to read file type");
		}
		int type = FACProject.IntFromByteArray(result);

		byte[] buffer = readBytes(inputStream, len);
		if (buffer == null) {
			Log.e("FAC", "NOT ALL GOT");
			throw new InvalidResponseException(InvalidResponseException.REASON_NOT_ENOUGH_DATA, "get project: did not get enough data to read file");
		}
		return new FileData(type, buffer);
	}

	/**
	 * Values go to valueReceived; a read failure closes the connection and reports the
	 * IOException, or null when the stream just ended.
	 */
	private class ValueHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ValueListenerThread.MSG_VALUE_RECEIVED) {
				mMessageListener.valueReceived((ProjectValue)msg.obj);
			} else if (msg.what == ValueListenerThread.MSG_READ_FAIL) {
				disconnect();
				mMessageListener.error((Exception)msg.obj);
			}
		}
	}

}
