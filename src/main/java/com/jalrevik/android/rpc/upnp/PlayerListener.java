/*
 * Defines playback callbacks delivered across processes through Binder, in the shape of a
 * generated AIDL interface. A receiver extends Stub and implements the six methods. A sender calls
 * Stub.asInterface on the receiver's IBinder, which gives the local object in the same process or
 * a Proxy otherwise. Each Proxy method writes the interface token, a 1 or 0 null flag and the
 * event, then sends a one-way transaction. Stub.onTransact checks the token, reads the flag and
 * event the same way and calls the matching method, so codes and argument layout must stay in step
 * on both sides.
 */
package com.jalrevik.android.rpc.upnp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method carries one event; when called through Proxy, the call returns without waiting for
 * the receiver.
 */
public interface PlayerListener extends IInterface {
	
	public void mediaStopped(PlayerEvent evt) throws RemoteException ;
	
	/**
	 * The method name is used as spelled; it maps to TRANSACTION_mediaTransistioning.
	 */
	public void mediaTransistioning(PlayerEvent evt) throws RemoteException ;
	
	public void mediaPaused(PlayerEvent evt) throws RemoteException ;
	
	public void mediaPlaying(PlayerEvent evt) throws RemoteException ;
	
	public void mediaError(PlayerEvent evt) throws RemoteException ;

	/**
	 * Carries a RenderingControlEvent rather than a PlayerEvent, read with that class's CREATOR.
	 */
	public void rendererEventOccurred(RenderingControlEvent evt) throws RemoteException ;
	
	/**
	 * Receiving side: a subclass supplies the six callbacks, and onTransact turns incoming
	 * transactions into calls on them.
	 */
	public abstract class Stub extends Binder implements PlayerListener {
		
		/**
		 * Both sides must use this exact string: Proxy writes it as the token and onTransact
		 * checks it.
		 */
		private static final String DESCRIPTOR = "com.jalrevik.android.rpc.upnp.PlayerListener";
	
		/** Construct the stub at attach it to the interface. */
	    public Stub()
	    {
	        // Registering the descriptor lets queryLocalInterface return this object, which
	        // asInterface uses to skip the Proxy within the same process.
	        this.attachInterface(this, DESCRIPTOR);
	    }
	    
	    /**
	     * Cast an IBinder object into an com.jalrevik.android.rpc.upnp.PlayerListener interface,
	     * generating a proxy if needed.
	     */
	    public static PlayerListener asInterface(IBinder obj)
	    {
	    	
	    	// Stays null when obj is null.
	    	PlayerListener listener = null ;
	    	
	        if (obj != null) {
	        
	        	// A local match means direct calls with no parceling; any other binder is wrapped
	        	// in a Proxy that transacts with it.
	        	IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
	            if (iface != null && iface instanceof PlayerListener) {
	                listener = (PlayerListener)iface;
	            } else {
	                listener = new Proxy(obj);
	            }
	        }
	        
	        return listener ;
	    }

	    /** Returns the native binder object. */
	    public IBinder asBinder()
	    {
	        return this;
	    }
	    
	    /**
	     * Codes run up from FIRST_CALL_TRANSACTION in method order; for example, mediaPaused is
	     * FIRST_CALL_TRANSACTION + 2. Proxy and onTransact must agree, so reordering breaks peers
	     * built with the old numbers.
	     */
	    static final int TRANSACTION_mediaStopped          = IBinder.FIRST_CALL_TRANSACTION;
	    static final int TRANSACTION_mediaTransistioning   = IBinder.FIRST_CALL_TRANSACTION + 1;
	    static final int TRANSACTION_mediaPaused           = IBinder.FIRST_CALL_TRANSACTION + 2;
	    static final int TRANSACTION_mediaPlaying          = IBinder.FIRST_CALL_TRANSACTION + 3;
	    static final int TRANSACTION_mediaError            = IBinder.FIRST_CALL_TRANSACTION + 4;
	    static final int TRANSACTION_rendererEventOccurred = IBinder.FIRST_CALL_TRANSACTION + 5;
	    
	    /** Write a response to a remote method to the output parcel. */
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	    {
	    	// True tells Binder that the code was handled; only the default branch can change it.
	    	boolean success = true ;
	    	
	    	PlayerEvent evt ;
	    	
	    	RenderingControlEvent rcEvt ;
	    	
	    	switch(code)  {
	    	
	    	case TRANSACTION_mediaStopped  :
	    		// enforceInterface throws SecurityException when the token does not equal
	    		// DESCRIPTOR, so no callback runs.
	    		data.enforceInterface(DESCRIPTOR);
	    		
	    		// A 0 flag means the sender passed null; any other value means the event's fields
	    		// follow directly.
	    		if (data.readInt() != 0)  {
	    			// Reads through CREATOR, in the order PlayerEvent.writeToParcel wrote the
	    			// fields.
	    			evt = PlayerEvent.CREATOR.createFromParcel(data) ;
	    		} else {
	    			evt = null ;
	    		}
	    		
	    		this.mediaStopped(evt) ;
	    		break ;
	    		
	    	case TRANSACTION_mediaTransistioning   :
	    		data.enforceInterface(DESCRIPTOR) ;
	    		
	    		if (data.readInt() != 0)  {
	    			evt = PlayerEvent.CREATOR.createFromParcel(data) ;
	    		} else {
	    			evt = null ;
	    		}

	    		this.mediaTransistioning(evt) ;
	    		
	    		break ;
	    	
	    	case TRANSACTION_mediaPaused   :
	    		data.enforceInterface(DESCRIPTOR) ;
	    		
	    		if (data.readInt() != 0)  {
	    			evt = PlayerEvent.CREATOR.createFromParcel(data) ;
	    		} else {
	    			evt = null ;
	    		}
	    		
	    		this.mediaPaused(evt) ;
	    		
	    		break ;
	    		
	    	case TRANSACTION_mediaPlaying  :
	    		data.enforceInterface(DESCRIPTOR) ;
	    		if (data.readInt() != 0)  {
	    			evt = PlayerEvent.CREATOR.createFromParcel(data) ;
	    		} else {
	    			evt = null ;
	    		}
	    		this.mediaPlaying(evt) ;
	    		break ;
	    		
	    	case TRANSACTION_mediaError    :
	    		data.enforceInterface(DESCRIPTOR) ;
	    		
	    		if (data.readInt() != 0)  {
	    			evt = PlayerEvent.CREATOR.createFromParcel(data) ;
	    		} else {
	    			evt = null ;
	    		}
	    		this.mediaError(evt) ;
	    		break ;
	    		
	    	case TRANSACTION_rendererEventOccurred :
	    		data.enforceInterface(DESCRIPTOR) ;
	    		
	    		if (data.readInt() != 0)  {
	    			rcEvt = RenderingControlEvent.CREATOR.createFromParcel(data) ;
	    		} else {
	    			rcEvt = null ;
	    		}
	    		
	    		this.rendererEventOccurred(rcEvt) ;
	    		break ;
	    		
	    	// Answers a descriptor query with DESCRIPTOR, which is how a remote
	    	// getInterfaceDescriptor learns the interface name.
	    	case IBinder.INTERFACE_TRANSACTION :
	    		reply.writeString(DESCRIPTOR) ;
	    		break ;
	    		
	    	default              :
	    		// Unknown codes go to Binder's own handling, which returns false for codes it does
	    		// not know.
	    		success = super.onTransact(code, data, reply, flags);
	    		break ;
	    	}
	    	
	    	return success ;
	    }

	    /**
	     * Proxy implements the com.jalrevik.android.rpc.upnp.PlayerListener interface
	     * and marshalls the parameters of each call onto the remote object
	     * for execution.
	     */
	    private static class Proxy implements PlayerListener
	    {
	        /** The remote binder calls are sent to. */
	        private IBinder mRemote;

	        /**
	         * Wraps a remote binder; asInterface creates one only when no local interface is
	         * found.
	         */
	        Proxy(IBinder remote)
	        {
	            mRemote = remote;
	        }

	        /** Returns the binder we're talking to. */
	        public IBinder asBinder()
	        {
	            return mRemote;
	        }

	        /** Returns our interface description string. */
	        public String getInterfaceDescriptor()
	        {
	            return DESCRIPTOR;
	        }
	        
	        /** Transact a remote method call. */
	        public void mediaStopped(PlayerEvent evt) throws RemoteException
	        {
	            // Parcels come from a shared pool and must be recycled, which the finally block
	            // does even when transact throws.
	            Parcel _data = Parcel.obtain();
	            
	            try
	            {
	            	
	                // The token goes first so that enforceInterface on the receiving side matches.
	                _data.writeInterfaceToken(DESCRIPTOR);
	                
	                // The 1 or 0 flag comes before the event, mirroring the readInt check in
	                // onTransact.
	                if (evt != null)  {
	                	_data.writeInt(1) ;
	                	evt.writeToParcel(_data, 0) ;
	                } else {
	                	_data.writeInt(0) ;
	                }
	                
	                // With FLAG_ONEWAY and no reply parcel, the call returns without waiting, so
	                // errors thrown by the receiver's callback do not reach this caller.
	                mRemote.transact(TRANSACTION_mediaStopped, _data, null, IBinder.FLAG_ONEWAY);
	                
	            }
	            finally
	            {
	                _data.recycle();
	            }
	        }

	        /** Transact a remote method call. */
	        public void mediaTransistioning(PlayerEvent evt) throws RemoteException
	        {
	            Parcel _data = Parcel.obtain();
	            
	            try
	            {
	            	
	                _data.writeInterfaceToken(DESCRIPTOR);
	                
	                
	                if (evt != null)  {
	                	_data.writeInt(1) ;
	                	evt.writeToParcel(_data, 0) ;
	                } else {
	                	_data.writeInt(0) ;
	                }
	                
	                // Same layout as mediaStopped, sent with the transitioning code.
	                mRemote.transact(TRANSACTION_mediaTransistioning, _data, null, IBinder.FLAG_ONEWAY);
	                
	            }
	            finally
	            {
	                _data.recycle();
	            }
	        }
	
	        /** Transact a remote method call. */
	        public void mediaPaused(PlayerEvent evt) throws RemoteException
	        {
	            Parcel _data = Parcel.obtain();
	            
	            try
	            {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                
	                if (evt != null)  {
	                	_data.writeInt(1) ;
	                	evt.writeToParcel(_data, 0) ;
	                } else {
	                	_data.writeInt(0) ;
	                }
	                
	                // Same layout, sent with the paused code.
	                mRemote.transact(TRANSACTION_mediaPaused, _data, null, IBinder.FLAG_ONEWAY);
	                
	            }
	            finally
	            {
	                _data.recycle();
	            }
	        }
	
	
	        /** Transact a remote method call. */
	        public void mediaPlaying(PlayerEvent evt) throws RemoteException
	        {
	            Parcel _data = Parcel.obtain();
	            
	            try
	            {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                
	                if (evt != null)  {
	                	_data.writeInt(1) ;
	                	evt.writeToParcel(_data, 0) ;
	                } else {
	                	_data.writeInt(0) ;
	                }
	                
	                // Same layout, sent with the playing code.
	                mRemote.transact(TRANSACTION_mediaPlaying, _data, null, IBinder.FLAG_ONEWAY);
	                
	            }
	            finally
	            {
	                _data.recycle();
	            }
	        }
	
	
	        /** Transact a remote method call. */
	        public void mediaError(PlayerEvent evt) throws RemoteException
	        {
	            Parcel _data = Parcel.obtain();
	            
	            try
	            {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                
	                if (evt != null)  {
	                	_data.writeInt(1) ;
	                	evt.writeToParcel(_data, 0) ;
	                } else {
	                	_data.writeInt(0) ;
	                }
	                
	                // Same layout, sent with the error code.
	                mRemote.transact(TRANSACTION_mediaError, _data, null, IBinder.FLAG_ONEWAY);
	                
	            }
	            finally
	            {
	                _data.recycle();
	            }
	        }

	        /** Transact a remote method call. */
	        public void rendererEventOccurred(RenderingControlEvent evt) throws RemoteException
	        {
	            Parcel _data = Parcel.obtain();
	            
	            try
	            {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                
	                if (evt != null)  {
	                	_data.writeInt(1) ;
	                	// Written by RenderingControlEvent's own writeToParcel, matching the
	                	// RenderingControlEvent.CREATOR read in onTransact.
	                	evt.writeToParcel(_data, 0) ;
	                } else {
	                	_data.writeInt(0) ;
	                }
	                
	                mRemote.transact(TRANSACTION_rendererEventOccurred, _data, null, IBinder.FLAG_ONEWAY);
	                
	            }
	            finally
	            {
	                _data.recycle();
	            }
	        }

	    }
	}
}
