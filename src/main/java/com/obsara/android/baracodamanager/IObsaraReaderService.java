/*
 * Declares the remote reader service as a Binder interface. Stub is the service-side base that
 * unpacks each call in onTransact, and its private Proxy is the client side that packs arguments
 * into a Parcel, sends them with transact and reads the reply. asInterface chooses between them:
 * in the same process it returns the Stub object itself, otherwise it wraps the IBinder in a
 * Proxy. Each call writes the DESCRIPTOR token first, then its arguments in a fixed order that
 * onTransact must read in the same order.
 */
package com.obsara.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The reader app's bound service, as this app calls it. The transaction codes follow the order of the
 * methods below; they only have to agree between this Proxy and the service's Stub.
 */
public interface IObsaraReaderService extends IInterface {

	public abstract class Stub extends Binder implements IObsaraReaderService {
		/**
		 * The client-side half; it holds the remote IBinder and turns each method into one
		 * blocking transaction.
		 */
		private static final class Proxy implements IObsaraReaderService {
			private IBinder remote;

			Proxy(final IBinder remote) {
				this.remote = remote;
			}

			public final IBinder asBinder() {
				return this.remote;
			}

			/**
			 * Each proxy method follows the same steps: obtain two Parcels, write the token and
			 * arguments, transact with flags 0 so the call waits for the reply, let readException
			 * rethrow any error the service reported, then read the result; finally returns both
			 * Parcels to the pool even when an exception escapes.
			 */
			public final boolean connect(final String address) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					_data.writeString(address);
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
					// Booleans travel as ints, 1 or 0, and any nonzero reply counts as true.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void disconnect() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					// A void call still waits for the reply so that readException can pass on an
					// error from the service.
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final int getConnectionState() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final int getModel() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					remote.transact(4, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final boolean getAutoConnect() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					remote.transact(5, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void setAutoConnect(final boolean autoConnect) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					_data.writeInt(autoConnect ? 1 : 0);
					remote.transact(6, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void setApplicationAck(final boolean applicationAck) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					_data.writeInt(applicationAck ? 1 : 0);
					remote.transact(7, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final boolean getRawMode() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					remote.transact(8, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void setRawMode(final boolean rawMode) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					_data.writeInt(rawMode ? 1 : 0);
					remote.transact(9, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final int rawWrite(final byte[] data, final int offset, final int length) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					// The whole array is sent; offset and length travel as two separate ints after
					// it and are not applied on this side.
					_data.writeByteArray(data);
					_data.writeInt(offset);
					_data.writeInt(length);
					remote.transact(10, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void registerCallback(final IObsaraReaderServiceCallback callback) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					// A null callback is sent as a null binder instead of failing on asBinder.
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					remote.transact(11, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public final void unregisterCallback(final IObsaraReaderServiceCallback callback) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderService.DESCRIPTOR);
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					remote.transact(12, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * attachInterface registers this object under DESCRIPTOR, which is what lets
		 * queryLocalInterface in asInterface find it within the same process.
		 */
		public Stub() {
			attachInterface(this, IObsaraReaderService.DESCRIPTOR);
		}

		/**
		 * A null binder yields null, a local object is returned as is with no parceling, and
		 * anything else gets a Proxy.
		 */
		public static IObsaraReaderService asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			final IInterface iin = obj.queryLocalInterface(IObsaraReaderService.DESCRIPTOR);
			if (((iin != null) && (iin instanceof IObsaraReaderService))) {
				return ((IObsaraReaderService) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
				throws RemoteException {
			switch (code) {
				// Answers the framework's descriptor query with the interface name.
				case INTERFACE_TRANSACTION: {
					reply.writeString(IObsaraReaderService.DESCRIPTOR);
					return true;
				}
				case 1: {
					// enforceInterface checks the token the Proxy wrote first and throws when it
					// does not match, so a call meant for another interface is refused.
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					final boolean _result = connect(data.readString());
					// writeNoException must come before the result, because the Proxy reads the
					// exception header before the value.
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 2: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					disconnect();
					reply.writeNoException();
					return true;
				}
				case 3: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					final int _result = getConnectionState();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 4: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					final int _result = getModel();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 5: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					final boolean _result = getAutoConnect();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 6: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					// The int is turned back into a boolean with the same nonzero rule the Proxy
					// uses.
					setAutoConnect((data.readInt() != 0));
					reply.writeNoException();
					return true;
				}
				case 7: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					setApplicationAck((data.readInt() != 0));
					reply.writeNoException();
					return true;
				}
				case 8: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					final boolean _result = getRawMode();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 9: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					setRawMode((data.readInt() != 0));
					reply.writeNoException();
					return true;
				}
				case 10: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					// Java evaluates arguments left to right, so the array, offset and length are
					// read in the order the Proxy wrote them.
					final int _result = rawWrite(data.createByteArray(), data.readInt(), data.readInt());
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 11: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					// The incoming binder is wrapped again as a callback interface before it is
					// handed on.
					registerCallback(IObsaraReaderServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 12: {
					data.enforceInterface(IObsaraReaderService.DESCRIPTOR);
					unregisterCallback(IObsaraReaderServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Both sides must use this exact string; with another value, every call fails at
	 * enforceInterface.
	 */
	static final String DESCRIPTOR = "com.obsara.android.baracodamanager.IObsaraReaderService";

	/**
	 * Transaction codes in order: connect 1, disconnect 2, getConnectionState 3, getModel 4,
	 * getAutoConnect 5, setAutoConnect 6, setApplicationAck 7, getRawMode 8, setRawMode 9,
	 * rawWrite 10, registerCallback 11, unregisterCallback 12.
	 */
	public abstract boolean connect(final String address) throws RemoteException;

	public abstract void disconnect() throws RemoteException;

	public abstract int getConnectionState() throws RemoteException;

	public abstract int getModel() throws RemoteException;

	public abstract boolean getAutoConnect() throws RemoteException;

	public abstract void setAutoConnect(final boolean autoConnect) throws RemoteException;

	public abstract void setApplicationAck(final boolean applicationAck) throws RemoteException;

	public abstract boolean getRawMode() throws RemoteException;

	public abstract void setRawMode(final boolean rawMode) throws RemoteException;

	public abstract int rawWrite(final byte[] data, final int offset, final int length) throws RemoteException;

	public abstract void registerCallback(final IObsaraReaderServiceCallback callback) throws RemoteException;

	public abstract void unregisterCallback(final IObsaraReaderServiceCallback callback) throws RemoteException;
}
