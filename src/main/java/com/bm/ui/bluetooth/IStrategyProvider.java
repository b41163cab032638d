/*
 * Defines a Binder IPC interface through which a caller asks a provider for the list of supported
 * devices, a data-processing strategy by name, and extra low-energy details for one device. Stub
 * runs on the provider side: onTransact unpacks each incoming Parcel, calls the matching abstract
 * method and writes the result into the reply. Proxy runs on the caller side and mirrors that
 * encoding, so both must write and read values in exactly the same order and use the same
 * transaction codes. asInterface chooses between the local object and a Proxy.
 */
package com.bm.ui.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bm.ui.bluetooth.bean.DeviceBean;
import com.bm.ui.bluetooth.bean.DeviceBeanExt;
import com.bm.ui.bluetooth.strategy.IDataStrategy;

import java.util.List;

public interface IStrategyProvider extends IInterface {

	abstract class Stub extends Binder implements IStrategyProvider {

		/**
		 * Proxy writes this string as the interface token and onTransact checks it with
		 * enforceInterface, so both sides must use the same value.
		 */
		private static final String DESCRIPTOR = "com.bm.ui.bluetooth.IStrategyProvider";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy, so
		 * renumbering one side breaks any peer built against the old numbers.
		 */
		static final int TRANSACTION_getSupportedDevices = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getStrategy = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getDeviceExtention = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IStrategyProvider interface, generating a proxy
		 * if needed.
		 */
		public static IStrategyProvider asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// When the binder lives in the same process, queryLocalInterface returns the Stub
			// itself and calls skip parceling; otherwise a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IStrategyProvider))) {
				return ((IStrategyProvider) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// The framework sends INTERFACE_TRANSACTION to ask which descriptor this binder
				// implements.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getSupportedDevices:
					data.enforceInterface(DESCRIPTOR);
					List<DeviceBean> _result = this.getSupportedDevices();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				case TRANSACTION_getStrategy:
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					IDataStrategy _result2 = this.getStrategy(_arg0);
					reply.writeNoException();
					// A strategy crosses the process boundary as a binder reference, not as data,
					// and a null strategy is sent as a null binder.
					reply.writeStrongBinder((((_result2 != null)) ? (_result2.asBinder()) : (null)));
					return true;
				case TRANSACTION_getDeviceExtention:
					data.enforceInterface(DESCRIPTOR);
					DeviceBean _arg02;
					// A nullable parcelable is prefixed with an int flag: 1 means an object
					// follows and 0 means null, matching what Proxy writes in getDeviceExtention.
					if ((0 != data.readInt())) {
						_arg02 = DeviceBean.CREATOR.createFromParcel(data);
					} else {
						_arg02 = null;
					}
					DeviceBeanExt _result3 = this.getDeviceExtention(_arg02);
					reply.writeNoException();
					if ((_result3 != null)) {
						reply.writeInt(1);
						// PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is
						// being written as a method's return value.
						_result3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IStrategyProvider {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public List<DeviceBean> getSupportedDevices() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<DeviceBean> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSupportedDevices, _data, _reply, 0);
					// readException rethrows any exception the remote side reported, so it must
					// come before the result is read.
					_reply.readException();
					_result = _reply.createTypedArrayList(DeviceBean.CREATOR);
				} finally {
					// Both parcels come from a pool and are recycled in finally, even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public IDataStrategy getStrategy(String strategy) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IDataStrategy _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(strategy);
					mRemote.transact(Stub.TRANSACTION_getStrategy, _data, _reply, 0);
					_reply.readException();
					// The returned binder is turned back into an IDataStrategy, which may be a
					// local object or a proxy to the provider's strategy.
					_result = com.bm.ui.bluetooth.strategy.IDataStrategy.Stub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public DeviceBeanExt getDeviceExtention(DeviceBean devb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				DeviceBeanExt _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((devb != null)) {
						_data.writeInt(1);
						devb.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_getDeviceExtention, _data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = DeviceBeanExt.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}

	}

	List<DeviceBean> getSupportedDevices() throws RemoteException;

	IDataStrategy getStrategy(String bluetoothStrategy) throws RemoteException;

	DeviceBeanExt getDeviceExtention(DeviceBean deviceBean) throws RemoteException;
}
