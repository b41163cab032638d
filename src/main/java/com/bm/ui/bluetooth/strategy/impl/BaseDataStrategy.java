/*
 * Gives data strategies a shared base that stores the data listener, the user data and the
 * IOBluetooth channel. Each channel call is wrapped so that a RemoteException is logged and turned
 * into a fallback result instead of propagating. cancel only raises a flag that subclasses must
 * check. The finish-listener, characteristic-change and disconnect callbacks do nothing here and
 * are left for subclasses.
 */
package com.bm.ui.bluetooth.strategy.impl;

import android.os.RemoteException;

import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.linsteners.OnDataProcessedListener;
import com.bm.ui.bluetooth.linsteners.OnStrategyFinishListener;
import com.bm.ui.bluetooth.strategy.IDataStrategy;
import com.bm.ui.bluetooth.strategy.IOBluetooth;

public abstract class BaseDataStrategy extends IDataStrategy.Stub {
	protected OnDataProcessedListener onDataProcessedListener;
	/**
	 * Set by cancel and never cleared in this class, so a cancelled instance stays cancelled.
	 */
	protected boolean cancel = false;
	private IOBluetooth io;
	protected UserData user;

	@Override
	public void setOnDataProcessedListener(
			OnDataProcessedListener listener) {
		this.onDataProcessedListener = listener;
	}

	@Override
	public void setIOBluetooth(IOBluetooth io) throws RemoteException {
		this.io = io;
	}

	@Override
	public void cancel() {
		this.cancel = true;
	}

	@Override
	public void onDeviceDisconnected() throws RemoteException {
	}

	@Override
	public UserData getUserData() throws RemoteException {
		return user;
	}

	@Override
	public void setUserData(UserData user) throws RemoteException {
		this.user = user;
	}

	@Override
	public void setOnStrategyFinishListener(
			OnStrategyFinishListener listener) throws RemoteException {
	}

	@Override
	public void onCharacteristicChanged() throws RemoteException {
	}

	/**
	 * Returns -1 when no channel is set or the call fails, otherwise whatever io.read returns.
	 */
	protected int read(byte[] buffer) {
		int ret = -1;
		if (io != null) {
			try {
				ret = io.read(buffer);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns 0 when there is no channel or the call fails, which callers cannot tell apart from a
	 * real zero byte.
	 */
	protected byte readSingle() {
		byte ret = 0;
		if (io != null) {
			try {
				ret = io.readSingle();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns null when there is no channel or the call fails, so callers must check for it.
	 */
	protected byte[] readAll() {
		byte[] ret = null;
		if (io != null) {
			try {
				ret = io.readAll();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * If write fails, flush is skipped because both calls sit in the same try.
	 */
	protected void write(byte[] buffer, boolean flush) {
		if (io != null) {
			try {
				io.write(buffer);
				if (flush) {
					io.flush();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected void closeInputStream() {
		if (io != null) {
			try {
				io.closeInputStream();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected void closeOutputStream() {
		if (io != null) {
			try {
				io.closeOutputStream();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
