/*
 * Defines the stream calls a strategy makes on the host's Bluetooth connection and the binder code
 * that carries them. The host implements the Stub; a strategy in another process reaches it
 * through the Proxy that asInterface returns. Each Proxy method writes the token and any byte
 * array, transacts with flags 0 so it blocks until the host answers, and reads the reply in the
 * order onTransact wrote it: exception slot, then result.
 */
package com.bm.ui.bluetooth.strategy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for the host's Bluetooth connection, which a strategy reads from and writes to.
 */
public interface IOBluetooth extends IInterface {
	/**
	 * Fills buffer and returns the count read, -1 at the end of the stream.
	 */
	int read(byte[] buffer) throws RemoteException;

	byte readSingle() throws RemoteException;

	byte[] readAll() throws RemoteException;

	void write(byte[] buffer) throws RemoteException;

	void flush() throws RemoteException;

	void closeInputStream() throws RemoteException;

	void closeOutputStream() throws RemoteException;

	public static abstract class Stub extends Binder implements IOBluetooth {
		/**
		 * The Proxy sends this string as its token and every case below enforces it, so both sides
		 * must hold the same value.
		 */
		private static final String DESCRIPTOR = "com.bm.ui.bluetooth.strategy.IOBluetooth";
		static final int TRANSACTION_read = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_readSingle = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_readAll = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_write = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_flush = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_closeInputStream = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_closeOutputStream = (IBinder.FIRST_CALL_TRANSACTION + 6);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * In the host's own process this returns the Stub itself, so reads there skip all Parcel
		 * copying.
		 */
		public static IOBluetooth asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IOBluetooth))) {
				return ((IOBluetooth) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
								  android.os.Parcel reply, int flags) throws RemoteException {
			// Each case checks the token itself; an unknown code falls out of the switch to
			// Binder's default handling.
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				// Created from the caller's bytes, the array has the caller's length, which read
				// uses as its limit; writing it back whole keeps that length for the Proxy's
				// readByteArray.
				case TRANSACTION_read: {
					data.enforceInterface(DESCRIPTOR);
					// The buffer crosses both ways: its length in, its filled bytes back.
					byte[] buffer = data.createByteArray();
					int _result = this.read(buffer);
					reply.writeNoException();
					reply.writeInt(_result);
					reply.writeByteArray(buffer);
					return true;
				}
				case TRANSACTION_readSingle: {
					data.enforceInterface(DESCRIPTOR);
					byte _result = this.readSingle();
					reply.writeNoException();
					reply.writeByte(_result);
					return true;
				}
				// A null array from readAll travels as a null array and the Proxy's
				// createByteArray gives null again, as BinderTest checks after closing the device.
				case TRANSACTION_readAll: {
					data.enforceInterface(DESCRIPTOR);
					byte[] _result = this.readAll();
					reply.writeNoException();
					reply.writeByteArray(_result);
					return true;
				}
				case TRANSACTION_write: {
					data.enforceInterface(DESCRIPTOR);
					this.write(data.createByteArray());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_flush: {
					data.enforceInterface(DESCRIPTOR);
					this.flush();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_closeInputStream: {
					data.enforceInterface(DESCRIPTOR);
					this.closeInputStream();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_closeOutputStream: {
					data.enforceInterface(DESCRIPTOR);
					this.closeOutputStream();
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Holds only the remote binder and no stream state, so every call is a separate
		 * transaction.
		 */
		private static class Proxy implements IOBluetooth {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Bytes past the returned count come back as the caller sent them, because the host's
			 * array began as a copy of them.
			 */
			@Override
			public int read(byte[] buffer) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(buffer);
					mRemote.transact(Stub.TRANSACTION_read, _data, _reply, 0);
					_reply.readException();
					// The count precedes the array because the Stub wrote it first; on -1 the
					// array still follows and is read back.
					_result = _reply.readInt();
					// Copies the bytes read back into the caller's own array.
					_reply.readByteArray(buffer);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * There is no end value here: a single byte crosses with writeByte and readByte.
			 */
			@Override
			public byte readSingle() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_readSingle, _data, _reply, 0);
					_reply.readException();
					return _reply.readByte();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public byte[] readAll() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_readAll, _data, _reply, 0);
					_reply.readException();
					return _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * The bytes are copied into the Parcel before transact, so the caller may reuse its
			 * buffer once write returns.
			 */
			@Override
			public void write(byte[] buffer) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(buffer);
					mRemote.transact(Stub.TRANSACTION_write, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void flush() throws RemoteException {
				call(Stub.TRANSACTION_flush);
			}

			@Override
			public void closeInputStream() throws RemoteException {
				call(Stub.TRANSACTION_closeInputStream);
			}

			@Override
			public void closeOutputStream() throws RemoteException {
				call(Stub.TRANSACTION_closeOutputStream);
			}

			/**
			 * Sends a call that carries no arguments and returns nothing.
			 */
			private void call(int code) throws RemoteException {
				// Shared by flush and the two close calls, whose replies hold only the exception
				// slot.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
