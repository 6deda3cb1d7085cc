/*
 * Defines the remote service's calls and carries them across the binder between a bound app and
 * the service. A Stub subclass on the service side implements the calls. Its onTransact reads each
 * request's arguments, runs the method and writes a reply holding an exception marker, then the
 * return value, then a presence flag and the Result. On the client side, the Proxy writes the
 * interface token and arguments, makes a blocking transact call and reads the reply back in that
 * same sequence. Each method's argument and reply order has to stay identical in Proxy and
 * onTransact.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the remote Jalrevik service (bound by other apps): media sources and players, browsing,
 * playback control, volume and the listeners for network, device and player events.
 * <br/><br/>
 * Every call takes a {@link Result} as an out parameter: the service fills it with the outcome and the proxy copies
 * it back into the caller's instance, so a failure can be told apart from an empty or negative answer.
 */
public interface IRemoteJalrevikService extends IInterface {

	/**
	 * Only the reply carries a Result. The proxy never sends the caller's instance, and the stub
	 * always starts from a new Result, so anything the caller put in it beforehand never reaches
	 * the service.
	 */
	public void addJalrevikNetworkManagerListener(Result result, JalrevikNetworkManagerListener listener) throws RemoteException;
	public void removeJalrevikNetworkManagerListener(Result result, JalrevikNetworkManagerListener listener) throws RemoteException;
	public boolean isNetworkClientRunning(Result result) throws RemoteException;
	public void addMediaDeviceEventListener(Result result, MediaDeviceEventListener listener) throws RemoteException;
	public void removeMediaDeviceEventListener(Result result, MediaDeviceEventListener listener) throws RemoteException;
	/**
	 * Over the binder, a null list from the service arrives as null, not as an empty list, because
	 * writeTypedList and createTypedArrayList keep that difference.
	 */
	public List<Device> getMediaSources(Result result) throws RemoteException;
	public Device getMediaSource(Result result, String mediaSourceUUID) throws RemoteException;
	public List<Device> getMediaPlayers(Result result) throws RemoteException;
	public Device getMediaPlayer(Result result, String mediaPlayerUUID) throws RemoteException;
	/**
	 * startPos and requestedCount are sent as plain ints without checks here, so their range is
	 * whatever the implementing service accepts.
	 */
	public BrowseResponse browse(Result result, String mediaSourceUUID, String objectId, int startPos, int requestedCount) throws RemoteException;
	public List<String> getDeviceCapabilities(Result result, String mediaPlayerUUID) throws RemoteException;
	public void addMediaPlayerEventListener(Result result, String mediaPlayerUUID, MediaPlayerEventListener listener) throws RemoteException;
	public void removeMediaPlayerEventListener(Result result, MediaPlayerEventListener listener) throws RemoteException;
	public boolean isPlaying(Result result, String mediaPlayerUUID) throws RemoteException;
	public void playMedia(Result result, String mediaPlayerUUID, String resourceURI, String metadata) throws RemoteException;
	public void pauseMedia(Result result, String mediaPlayerUUID) throws RemoteException;
	public void resumeMedia(Result result, String mediaPlayerUUID) throws RemoteException;
	public void stopMedia(Result result, String mediaPlayerUUID) throws RemoteException;
	public void rewMedia(Result result, String mediaPlayerUUID, int seekMillis) throws RemoteException;
	public void ffMedia(Result result, String mediaPlayerUUID, int seekMillis) throws RemoteException;
	public VolumeInfo getVolumeInfo(Result result, String mediaPlayerUUID) throws RemoteException;
	public void setVolume(Result result, String mediaPlayerUUID, int volume) throws RemoteException;

	/**
	 * The service extends this class and implements the interface methods. Bound apps never see
	 * the Stub itself, only what asInterface gives them for its binder.
	 */
	public static abstract class Stub extends Binder implements IRemoteJalrevikService
	{
		
		/**
		 * Both ends must use the same descriptor, because enforceInterface rejects a transaction
		 * whose token differs.
		 */
		private static final String DESCRIPTOR = "com.jalrevik.android.app.remote.aidl.IRemoteJalrevikService";
		
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in this order. Renumbering breaks any peer
		 * built with the old numbering.
		 */
		static final int TRANSACTION_addJalrevikNetworkManagerListener = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_removeJalrevikNetworkManagerListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isNetworkClientRunning = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_addMediaDeviceEventListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_removeMediaDeviceEventListener = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getMediaSources = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getMediaSource = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getMediaPlayers = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_browse = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getDeviceCapabilities = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_addMediaPlayerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_removeMediaPlayerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_isPlaying = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_playMedia = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_pauseMedia = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_resumeMedia = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_stopMedia = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_rewMedia = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_ffMedia = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_getVolumeInfo = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_setVolume = (IBinder.FIRST_CALL_TRANSACTION + 21);
		
		/**
		 * Registers this object under DESCRIPTOR. That is what lets queryLocalInterface in
		 * asInterface find it when the caller is in the same process.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * When obj lives in this process, the local Stub itself is returned and calls skip
		 * parceling. Otherwise obj is wrapped in a Proxy. Null in gives null out.
		 */
		public static IRemoteJalrevikService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Returns the local Stub only when obj belongs to this process. For a binder from
			// another process it yields null, and the code falls through to the Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemoteJalrevikService) {
				return (IRemoteJalrevikService) iin;
			}
			// A new Proxy is made on every call. Callers that keep the interface should keep the
			// returned object rather than calling asInterface again each time.
			return new IRemoteJalrevikService.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			// A Stub is its own binder. The Proxy instead returns the remote binder it wraps.
			return this;
		}
		
		/**
		 * Each call reads its arguments in the order the proxy writes them, then replies with no
		 * exception, the return value (if any) and the filled result.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case handles one transaction code from the Proxy. The arguments are read in the
			// order the matching Proxy method wrote them, because a Parcel has no field names and
			// reads strictly in sequence.
			switch (code) {
				// Answers the framework's descriptor query.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_addJalrevikNetworkManagerListener: {
					// Throws a SecurityException if the incoming token is not DESCRIPTOR, so a
					// transaction meant for another interface is not parsed as this one.
					data.enforceInterface(DESCRIPTOR);
					// The listener arrives as a binder and becomes a callable interface again.
					// Calls made on it later go back across the binder to the app that registered
					// it.
					JalrevikNetworkManagerListener _arg0 = JalrevikNetworkManagerListener.Stub.asInterface(data.readStrongBinder());
					// A new Result for the implementation to fill. The client's Result is not in
					// the request.
					Result result = new Result();
					this.addJalrevikNetworkManagerListener(result, _arg0);
					// The no-exception marker comes first in every reply, because the proxy calls
					// readException before it reads anything else.
					reply.writeNoException();
					// The Result is always written last. The proxy's readResult depends on that
					// position.
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_removeJalrevikNetworkManagerListener: {
					data.enforceInterface(DESCRIPTOR);
					JalrevikNetworkManagerListener _arg0 = JalrevikNetworkManagerListener.Stub.asInterface(data.readStrongBinder());
					Result result = new Result();
					this.removeJalrevikNetworkManagerListener(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_isNetworkClientRunning: {
					data.enforceInterface(DESCRIPTOR);
					Result result = new Result();
					boolean _result = this.isNetworkClientRunning(result);
					reply.writeNoException();
					// The boolean goes out as an int (1 or 0), and the proxy turns any non-zero
					// value back into true.
					reply.writeInt(_result ? 1 : 0);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_addMediaDeviceEventListener: {
					data.enforceInterface(DESCRIPTOR);
					MediaDeviceEventListener _arg0 = MediaDeviceEventListener.Stub.asInterface(data.readStrongBinder());
					Result result = new Result();
					this.addMediaDeviceEventListener(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_removeMediaDeviceEventListener: {
					data.enforceInterface(DESCRIPTOR);
					MediaDeviceEventListener _arg0 = MediaDeviceEventListener.Stub.asInterface(data.readStrongBinder());
					Result result = new Result();
					this.removeMediaDeviceEventListener(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getMediaSources: {
					data.enforceInterface(DESCRIPTOR);
					Result result = new Result();
					List<Device> _result = this.getMediaSources(result);
					reply.writeNoException();
					// A null list is written as a count of -1, which the proxy's
					// createTypedArrayList turns back into null rather than an empty list.
					reply.writeTypedList(_result);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getMediaSource: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					Device _result = this.getMediaSource(result, _arg0);
					reply.writeNoException();
					// The Device goes before the Result, each with its own presence flag. The
					// proxy reads them in this order, so a null Device still leaves the Result
					// where the proxy expects it.
					writeParcelable(reply, _result);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getMediaPlayers: {
					data.enforceInterface(DESCRIPTOR);
					Result result = new Result();
					List<Device> _result = this.getMediaPlayers(result);
					reply.writeNoException();
					reply.writeTypedList(_result);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getMediaPlayer: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					Device _result = this.getMediaPlayer(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, _result);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_browse: {
					data.enforceInterface(DESCRIPTOR);
					// Arguments are read as source UUID, object id, start position, requested
					// count, the order the proxy's browse writes them.
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					int _arg3 = data.readInt();
					Result result = new Result();
					BrowseResponse _result = this.browse(result, _arg0, _arg1, _arg2, _arg3);
					reply.writeNoException();
					writeParcelable(reply, _result);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getDeviceCapabilities: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					List<String> _result = this.getDeviceCapabilities(result, _arg0);
					reply.writeNoException();
					// A null list goes out as a count of -1, which the proxy's
					// createStringArrayList reads back as null.
					reply.writeStringList(_result);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_addMediaPlayerEventListener: {
					data.enforceInterface(DESCRIPTOR);
					// The player UUID is read before the listener binder, the same order the proxy
					// writes them. Swapping them would misread both.
					String _arg0 = data.readString();
					MediaPlayerEventListener _arg1 = MediaPlayerEventListener.Stub.asInterface(data.readStrongBinder());
					Result result = new Result();
					this.addMediaPlayerEventListener(result, _arg0, _arg1);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_removeMediaPlayerEventListener: {
					data.enforceInterface(DESCRIPTOR);
					MediaPlayerEventListener _arg0 = MediaPlayerEventListener.Stub.asInterface(data.readStrongBinder());
					Result result = new Result();
					this.removeMediaPlayerEventListener(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_isPlaying: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					boolean _result = this.isPlaying(result, _arg0);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_playMedia: {
					data.enforceInterface(DESCRIPTOR);
					// Three strings are read in order: player UUID, resource URI, metadata. Each
					// is read positionally, so a change in the proxy's write order would hand the
					// service swapped values without any error.
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					String _arg2 = data.readString();
					Result result = new Result();
					this.playMedia(result, _arg0, _arg1, _arg2);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_pauseMedia: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					this.pauseMedia(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_resumeMedia: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					this.resumeMedia(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_stopMedia: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					this.stopMedia(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_rewMedia: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					// The seek amount in milliseconds travels unchanged as an int. How it is
					// applied is up to the implementation.
					int _arg1 = data.readInt();
					Result result = new Result();
					this.rewMedia(result, _arg0, _arg1);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_ffMedia: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					Result result = new Result();
					this.ffMedia(result, _arg0, _arg1);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getVolumeInfo: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					Result result = new Result();
					// The VolumeInfo is written with a presence flag before the Result, like the
					// Device and BrowseResponse returns.
					VolumeInfo _result = this.getVolumeInfo(result, _arg0);
					reply.writeNoException();
					writeParcelable(reply, _result);
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_setVolume: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					// The volume is passed on unchanged as an int. Any range check is left to the
					// implementation.
					int _arg1 = data.readInt();
					Result result = new Result();
					this.setVolume(result, _arg0, _arg1);
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Writes a presence flag, then the parcelable if it is not null.
		 */
		private static void writeParcelable(Parcel reply, Parcelable parcelable) {
			// The 1/0 flag lets the proxy tell a null return from a value without guessing from
			// the bytes that follow. For example, a missing player makes getMediaPlayer reply 0
			// and then the Result.
			if (parcelable != null) {
				reply.writeInt(1);
				// PARCELABLE_WRITE_RETURN_VALUE marks the write as a reply value. Device's
				// writeToParcel ignores flags, so for a Device the bytes are the same either way.
				parcelable.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			}
			else {
				reply.writeInt(0);
			}
		}
		
		/**
		 * The client side. Each method packs its arguments, calls the remote binder and unpacks
		 * the reply into return values and the caller's Result.
		 */
		private static class Proxy implements IRemoteJalrevikService {
			
			/**
			 * The remote binder that every transact call in this Proxy goes to.
			 */
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				this.mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}
			
			/**
			 * Returns the same token that each proxy method writes and the stub checks with
			 * enforceInterface.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			/**
			 * Copies the result the service filled back into the caller's instance.
			 */
			private static void readResult(Parcel reply, Result result) {
				// A flag of 0 or a null Result leaves the caller's instance unchanged. Skipping
				// the Result's bytes in that case affects nothing else, because the Result is the
				// last item in every reply.
				if (reply.readInt() != 0 && result != null) {
					result.readFromParcel(reply);
				}
			}

			@Override
			public void addJalrevikNetworkManagerListener(Result result, JalrevikNetworkManagerListener listener) throws RemoteException {
				// Parcels come from a shared pool and are returned in the finally block. Using
				// either after recycle is not allowed.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// Must be the first thing written, because the stub's enforceInterface reads
					// it before any argument.
					data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder, which the stub turns back into a
					// listener on the service side.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					// Flag 0 makes this a two-way call. The calling thread waits for the service's
					// reply, and a dead service process surfaces as a RemoteException.
					this.mRemote.transact(TRANSACTION_addJalrevikNetworkManagerListener, data, reply, 0);
					// Rethrows any exception the service side recorded in the reply. On success it
					// only consumes the no-exception marker, so the reads after it start at the
					// payload.
					reply.readException();
					// The caller learns the outcome only through its Result argument.
					readResult(reply, result);
				}
				finally {
					// Runs even when transact or readException throws, so both pooled parcels
					// always go back.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeJalrevikNetworkManagerListener(Result result, JalrevikNetworkManagerListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_removeJalrevikNetworkManagerListener, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isNetworkClientRunning(Result result) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_isNetworkClientRunning, data, reply, 0);
					reply.readException();
					// The 1/0 int from the stub becomes the boolean. On a failure the Result shows
					// whether false is a real answer.
					_result = (reply.readInt() != 0);
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void addMediaDeviceEventListener(Result result, MediaDeviceEventListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_addMediaDeviceEventListener, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeMediaDeviceEventListener(Result result, MediaDeviceEventListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_removeMediaDeviceEventListener, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<Device> getMediaSources(Result result) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<Device> _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getMediaSources, data, reply, 0);
					reply.readException();
					// Reads the count written by writeTypedList and builds each Device with
					// Device.CREATOR. A count of -1 gives null.
					_result = reply.createTypedArrayList(Device.CREATOR);
					// The Result follows the list, mirroring the stub's write order.
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public Device getMediaSource(Result result, String mediaSourceUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Device _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaSourceUUID);
					this.mRemote.transact(TRANSACTION_getMediaSource, data, reply, 0);
					reply.readException();
					// Reads the presence flag first and builds a Device only when it is non-zero.
					// For example, a reply of 0 followed by a Result yields null, and then
					// readResult fills the caller's Result.
					_result = (reply.readInt() != 0) ? Device.CREATOR.createFromParcel(reply) : null;
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public List<Device> getMediaPlayers(Result result) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<Device> _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getMediaPlayers, data, reply, 0);
					reply.readException();
					_result = reply.createTypedArrayList(Device.CREATOR);
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public Device getMediaPlayer(Result result, String mediaPlayerUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Device _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					this.mRemote.transact(TRANSACTION_getMediaPlayer, data, reply, 0);
					reply.readException();
					// Same flag-then-Device read as getMediaSource, so an unknown player UUID can
					// come back as null along with a filled Result.
					_result = (reply.readInt() != 0) ? Device.CREATOR.createFromParcel(reply) : null;
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public BrowseResponse browse(Result result, String mediaSourceUUID, String objectId, int startPos, int requestedCount) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				BrowseResponse _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The four arguments are written in the order the stub's browse case reads
					// them: source UUID, object id, start position, requested count.
					data.writeString(mediaSourceUUID);
					data.writeString(objectId);
					data.writeInt(startPos);
					data.writeInt(requestedCount);
					this.mRemote.transact(TRANSACTION_browse, data, reply, 0);
					reply.readException();
					// The BrowseResponse is rebuilt through its own CREATOR only when the flag is
					// set.
					_result = (reply.readInt() != 0) ? BrowseResponse.CREATOR.createFromParcel(reply) : null;
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public List<String> getDeviceCapabilities(Result result, String mediaPlayerUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					this.mRemote.transact(TRANSACTION_getDeviceCapabilities, data, reply, 0);
					reply.readException();
					// A count of -1 from the stub gives null here rather than an empty list.
					_result = reply.createStringArrayList();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void addMediaPlayerEventListener(Result result, String mediaPlayerUUID, MediaPlayerEventListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					// The player UUID is written before the listener binder, matching the stub's
					// read order for this call.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_addMediaPlayerEventListener, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeMediaPlayerEventListener(Result result, MediaPlayerEventListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_removeMediaPlayerEventListener, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isPlaying(Result result, String mediaPlayerUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					this.mRemote.transact(TRANSACTION_isPlaying, data, reply, 0);
					reply.readException();
					_result = (reply.readInt() != 0);
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void playMedia(Result result, String mediaPlayerUUID, String resourceURI, String metadata) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					// The resource URI and metadata follow the player UUID in this fixed order,
					// which the stub's playMedia case reads positionally.
					data.writeString(resourceURI);
					data.writeString(metadata);
					this.mRemote.transact(TRANSACTION_playMedia, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void pauseMedia(Result result, String mediaPlayerUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					this.mRemote.transact(TRANSACTION_pauseMedia, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void resumeMedia(Result result, String mediaPlayerUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					this.mRemote.transact(TRANSACTION_resumeMedia, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopMedia(Result result, String mediaPlayerUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					this.mRemote.transact(TRANSACTION_stopMedia, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void rewMedia(Result result, String mediaPlayerUUID, int seekMillis) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					// The seek amount follows the UUID as an int. ffMedia below uses the same
					// layout under its own transaction code.
					data.writeInt(seekMillis);
					this.mRemote.transact(TRANSACTION_rewMedia, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void ffMedia(Result result, String mediaPlayerUUID, int seekMillis) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					data.writeInt(seekMillis);
					this.mRemote.transact(TRANSACTION_ffMedia, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public VolumeInfo getVolumeInfo(Result result, String mediaPlayerUUID) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				VolumeInfo _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					this.mRemote.transact(TRANSACTION_getVolumeInfo, data, reply, 0);
					reply.readException();
					// The VolumeInfo is read only when the presence flag is non-zero, otherwise
					// the method returns null.
					_result = (reply.readInt() != 0) ? VolumeInfo.CREATOR.createFromParcel(reply) : null;
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void setVolume(Result result, String mediaPlayerUUID, int volume) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mediaPlayerUUID);
					// The volume is written as an int after the UUID, the order the stub's
					// setVolume case reads it.
					data.writeInt(volume);
					this.mRemote.transact(TRANSACTION_setVolume, data, reply, 0);
					reply.readException();
					readResult(reply, result);
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
		}
		
	}
	
}
