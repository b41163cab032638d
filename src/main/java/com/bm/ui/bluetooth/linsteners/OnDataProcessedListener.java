/*
 * Defines a Binder interface with one call that hands a list to a listener, possibly in another
 * process. Stub is the receiving side. asInterface returns the local object when the binder lives
 * in this process and otherwise wraps it in Proxy, which packs the list into a Parcel and
 * transacts. On the receiving side, onTransact checks the descriptor token, unpacks the list and
 * calls onDataProcessed.
 */
package com.bm.ui.bluetooth.linsteners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface OnDataProcessedListener extends IInterface {
	void onDataProcessed(@SuppressWarnings("rawtypes") List data) throws RemoteException;

	public static abstract class Stub extends Binder implements
			OnDataProcessedListener {
		private static final String DESCRIPTOR = "com.bm.ui.bluetooth.linsteners.OnDataProcessedListener";
		/**
		 * Transaction code shared by Proxy and onTransact, so both sides must agree on it.
		 */
		static final int TRANSACTION_onDataProcessed = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnDataProcessedListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof OnDataProcessedListener))) {
				return ((OnDataProcessedListener) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
								  android.os.Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onDataProcessed: {
					data.enforceInterface(DESCRIPTOR);
					// The list is unpacked with this Stub's class loader, so element classes
					// written by writeList must be loadable from it.
					ClassLoader cl = getClass().getClassLoader();
					List list = data.readArrayList(cl);
					this.onDataProcessed(list);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements OnDataProcessedListener {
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

			@Override
			public void onDataProcessed(@SuppressWarnings("rawtypes") List data) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeList(data);
					// Flags 0 make the call synchronous: it waits for the reply, and readException
					// rethrows an exception the receiver reported.
					mRemote.transact(Stub.TRANSACTION_onDataProcessed, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
