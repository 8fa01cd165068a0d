/*
 * Base activity for one serial-port session. openSerialPort takes the port from the
 * SerialPortDevices singleton, keeps its streams and starts a ReadThread. That thread parses each
 * read through the shared ProtocolHelper and calls the subclass's onDataReceived on the background
 * thread. send writes to the output stream, and closeSerialPort, also run from onDestroy, stops
 * the reader and closes and clears the streams.
 */
package com.valbevan.serialport.sdk.activity;

import a.ProtocolHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.valbevan.serialport.SerialPort;
import com.valbevan.serialport.SerialPortDevices;
import com.valbevan.serialport.sdk.data.WeightBean;
import com.valbevan.serialport.sdk.until.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Class for serial port application activities.
 * The serial port is closed in onDestroy.
 */
public abstract class SerialPortActivity extends AppCompatActivity {
	/**
	 * The parser is shared across sessions; openSerialPort clears its buffer before it starts a
	 * new reader.
	 */
	protected ProtocolHelper helper = new ProtocolHelper();
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;

	private void DisplayError(String s) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage(s);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * The port is closed through the singleton first. Interrupting the reader only sets its flag,
	 * which the loop checks after a read returns; a read that fails on the closed stream ends the
	 * thread through its catch.
	 */
	public void closeSerialPort(){
		SerialPortDevices.getInstance().closeSerialPort();
		if (mReadThread != null) {
			mReadThread.interrupt();
			mReadThread = null;
		}

		if (mOutputStream != null) {
			try {
				mOutputStream.close();
				mOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mInputStream != null) {
			try {
				mInputStream.close();
				mInputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSerialPort = null;
		Log.i("mSerialPort","mSerialPortClose");
	}

	/**
	 * 使用 ReadThread 接收数据
	 */
	public class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (!isInterrupted()) {
				int size;
				try {
					// A fresh 64-byte array on each pass means the array handed to onDataReceived
					// is not overwritten by the next read.
					byte[] buffer = new byte[64];
					// The field is read on each pass, so once closeSerialPort sets it to null the
					// thread returns.
					if (mInputStream == null) {
						return;
					}
					size = mInputStream.read(buffer);
					// Only a positive byte count is parsed, and when parse returns null nothing is
					// delivered for these bytes.
					if (!isInterrupted() & size > 0) {
						WeightBean weightBean = helper.parse(buffer, size);
						if(weightBean != null) {
							onDataReceived(buffer, size, weightBean, weightBean.hex);
						}
					}
				} catch (Exception e) {
					// Any failure, such as a read on a closed stream, ends this thread; only
					// another openSerialPort starts a new reader.
					e.printStackTrace();
					return;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 接收返回数据
	 * @param buffer
	 * @param size
	 * @param weightBean  返回实体内容
	 * @param hex  返回完整指令
	 */
	protected abstract void onDataReceived(byte[] buffer, int size, WeightBean weightBean, String hex);

	 void openSerialError(String s,int code){
		DisplayError(s);
	}

	/**
	 * Exceptions map to a message and a code: SecurityException gives -1,
	 * InvalidParameterException gives -2 and anything else gives -3. The message is then shown
	 * through openSerialError.
	 */
	public boolean openSerialPort() {
		String message;
		int code;
		try {
			mSerialPort = SerialPortDevices.getInstance().getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			helper.buffer.clear();
			mReadThread = new ReadThread();
			mReadThread.start();
			return true;
		} catch (SecurityException e) {
			e.printStackTrace();
			message = "You do not have read/write permission to the serialport.";
			code=-1;
		} catch (InvalidParameterException e) {
			e.printStackTrace();
			message = "Please configure your serial port first.";
			code=-2;
		} catch (Exception e) {
			e.printStackTrace();
			message = "The serial port can not be opened for an unknown reason.";
			code=-3;
		}
		openSerialError(message,code);
		return true;
	}

	public boolean send(String hexStr) {
		return send(ByteUtil.parseHexStr2Byte(hexStr));
	}

	/**
	 * Returns false when no session is open, when the array is null or when the write throws; it
	 * returns true only once the write returns.
	 */
	public boolean send(byte[] bOutArray) {
		if (mOutputStream != null && bOutArray != null) {
			try {
				mOutputStream.write(bOutArray);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		closeSerialPort();
		super.onDestroy();
	}
}
