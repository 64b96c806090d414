/*
 * Defines a Binder callback contract whose events cover decoded text, image or raw byte payloads,
 * a connection state value and a series of argument-free change notices. The Stub is the receiving
 * side: a subclass implements the event methods, and onTransact decodes each incoming Parcel by
 * its transaction code and calls the matching method. The Proxy is the sending side: it wraps a
 * remote IBinder, writes the descriptor token and the arguments into a Parcel, and sends a one-way
 * transaction. asInterface chooses between the local object and a Proxy. Each method's transaction
 * code and argument order must agree between Proxy and onTransact, or events reach the wrong
 * method or read garbled data.
 */
package com.obsara.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IObsaraReaderServiceCallback extends IInterface {

	/**
	 * Abstract because the event methods are left to the subclass; the instance itself is the
	 * Binder that remote callers transact against.
	 */
	public abstract class Stub extends Binder implements IObsaraReaderServiceCallback {
		/**
		 * Used only when the Binder lives in another process; each method encodes its call instead
		 * of running it locally.
		 */
		private static final class Proxy implements IObsaraReaderServiceCallback {
			private IBinder remote;

			Proxy(final IBinder remote) {
				this.remote = remote;
			}

			public final IBinder asBinder() {
				return this.remote;
			}

			/**
			 * Every Proxy method sends with FLAG_ONEWAY and a null reply Parcel, so the caller
			 * does not wait for the receiver to finish, and no result or remote exception comes
			 * back. The finally block returns the pooled Parcel even if transact throws.
			 */
			public final void onApplicationAckChanged() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					remote.transact(9, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public final void onAutoConnectChanged() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					remote.transact(5, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			/**
			 * The state int is passed through as is, with no range check on either side.
			 */
			public final void onConnectionStateChanged(final int state) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					_data.writeInt(state);
					remote.transact(3, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			/**
			 * Writing type before data matches onTransact case 1, which reads readInt then
			 * readString in that order; swapping either side would misread the payload.
			 */
			public final void onDataRead(final int type, final String data) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					_data.writeInt(type);
					_data.writeString(data);
					remote.transact(1, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			/**
			 * Three values in fixed order (type, appack, data), mirrored by case 10; the code
			 * number 10 is not in method-declaration order, so codes must be matched by number,
			 * not by position.
			 */
			public final void onDataReadWithApplicationAck(final int type, final int appack, final String data)
					throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					_data.writeInt(type);
					_data.writeInt(appack);
					_data.writeString(data);
					remote.transact(10, _data, null, FLAG_ONEWAY);
				} finally {

					_data.recycle();
				}
			}

			/**
			 * writeByteArray accepts null, and createByteArray on the receiving side then yields
			 * null, so a receiver may get a null image.
			 */
			public final void onImageRead(final byte[] data) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					_data.writeByteArray(data);
					remote.transact(2, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public final void onPrefixChanged() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					remote.transact(7, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			/**
			 * Uses code 12 and the same byte-array encoding as onImageRead; only the code tells
			 * the two apart.
			 */
			@Override
			public final void onRawDataRead(byte[] data) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					_data.writeByteArray(data);
					remote.transact(12, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}

			}

			@Override
			public final void onRawModeChanged() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					remote.transact(11, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}

			}

			public final void onReaderChanged() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					remote.transact(4, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public final void onSeparatorChanged() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					remote.transact(6, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public final void onSuffixChanged() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IObsaraReaderServiceCallback.DESCRIPTOR);
					remote.transact(8, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Registering the descriptor lets queryLocalInterface in asInterface find this object when
		 * the caller is in the same process.
		 */
		public Stub() {
			attachInterface(this, IObsaraReaderServiceCallback.DESCRIPTOR);
		}

		/**
		 * A null binder gives null rather than a Proxy, so callers must check the result before
		 * use.
		 */
		public static IObsaraReaderServiceCallback asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			final IInterface iin = obj.queryLocalInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
			// A local match returns the object itself, so calls are direct Java calls with no
			// Parcel and no one-way behaviour.
			if (((iin != null) && (iin instanceof IObsaraReaderServiceCallback))) {
				return ((IObsaraReaderServiceCallback) iin);
			}
			// A fresh Proxy is made on each call; two calls on the same remote binder give
			// distinct but equivalent wrappers.
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Runs on a Binder thread for remote calls, so the implemented event methods may run
		 * concurrently with other threads of the receiver.
		 */
		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
				throws RemoteException {
			switch (code) {
				// Answers descriptor queries from the framework; the reply Parcel exists here
				// because this transaction is not one-way.
				case INTERFACE_TRANSACTION: {
					reply.writeString(IObsaraReaderServiceCallback.DESCRIPTOR);
					return true;
				}
				case 1: {
					// enforceInterface throws if the sender's token differs from DESCRIPTOR, so a
					// Parcel from another interface is rejected before any argument is read.
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onDataRead(data.readInt(), data.readString());
					return true;
				}
				case 2: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onImageRead(data.createByteArray());
					return true;
				}
				case 3: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onConnectionStateChanged(data.readInt());
					return true;
				}
				case 4: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onReaderChanged();
					return true;
				}
				case 5: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onAutoConnectChanged();
					return true;
				}
				case 6: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onSeparatorChanged();
					return true;
				}
				case 7: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onPrefixChanged();
					return true;
				}
				case 8: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onSuffixChanged();
					return true;
				}
				case 9: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onApplicationAckChanged();
					return true;
				}
				case 10: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					// Java evaluates arguments left to right, so the first readInt is type and the
					// second appack, matching the Proxy's write order.
					onDataReadWithApplicationAck(data.readInt(), data.readInt(), data.readString());
					return true;
				}
				case 11: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onRawModeChanged();
					return true;
				}
				case 12: {
					data.enforceInterface(IObsaraReaderServiceCallback.DESCRIPTOR);
					onRawDataRead(data.createByteArray());
					return true;
				}
			}
			// Unknown codes go to Binder's default handling, which returns false for codes it does
			// not recognise.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Must be identical in sender and receiver; both the token written by the Proxy and the check
	 * in onTransact compare against this string.
	 */
	static final String DESCRIPTOR = "com.obsara.android.baracodamanager.IObsaraReaderServiceCallback";

	public abstract void onApplicationAckChanged() throws RemoteException;

	public abstract void onAutoConnectChanged() throws RemoteException;

	public abstract void onConnectionStateChanged(final int state) throws RemoteException;

	public abstract void onDataRead(final int type, final String data) throws RemoteException;

	public abstract void onDataReadWithApplicationAck(final int type, final int appack,
			final String data) throws RemoteException;

	public abstract void onImageRead(final byte[] data) throws RemoteException;

	public abstract void onPrefixChanged() throws RemoteException;

	/**
	 * Declared without public abstract like the others, but interface methods are implicitly both,
	 * so it behaves the same.
	 */
	void onRawDataRead(byte[] mPayLoadValue) throws RemoteException;

	void onRawModeChanged() throws RemoteException;

	public abstract void onReaderChanged() throws RemoteException;

	public abstract void onSeparatorChanged() throws RemoteException;

	public abstract void onSuffixChanged() throws RemoteException;
}
