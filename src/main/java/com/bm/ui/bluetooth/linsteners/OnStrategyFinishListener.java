/*
 * Defines a Binder interface with a single notification, taking no arguments, that a strategy has
 * finished, usable across processes. asInterface returns the local Stub when the binder is in this
 * process and otherwise a Proxy. The Proxy sends a call carrying only the descriptor token, and
 * onTransact checks that token and then calls onStrategyFinish.
 */
package com.bm.ui.bluetooth.linsteners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnStrategyFinishListener extends IInterface {
	void onStrategyFinish() throws RemoteException;

	public static abstract class Stub extends Binder implements
			OnStrategyFinishListener {
		private static final String DESCRIPTOR = "com.bm.ui.bluetooth.linsteners.OnStrategyFinishListener";
		static final int TRANSACTION_onStrategyFinish = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnStrategyFinishListener asInterface(IBinder obj) {
			// A null binder yields null, so callers must check the result before calling
			// onStrategyFinish.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof OnStrategyFinishListener))) {
				return ((OnStrategyFinishListener) iin);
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
				case TRANSACTION_onStrategyFinish: {
					data.enforceInterface(DESCRIPTOR);
					this.onStrategyFinish();
					reply.writeNoException();
					return true;
				}
			}
			// Codes not matched above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements OnStrategyFinishListener {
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
			public void onStrategyFinish() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onStrategyFinish, _data, _reply, 0);
					// The reply is read even though there is no return value, so an exception
					// thrown by the receiver is rethrown here; both parcels are recycled
					// afterwards.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
