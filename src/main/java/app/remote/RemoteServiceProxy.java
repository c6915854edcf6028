package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

//! An interface proxy for cross-process communication (IPC).
/**
 * Provides access to a remote interface.
 */
public abstract class RemoteServiceProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    /**
     * Initializes a new service proxy.
     *
     * @param remote
     *            Remote binder for IPC.
     * @param descriptor
     *            Remote interface descriptor.
     */
    protected RemoteServiceProxy(final IBinder remote, final String descriptor) {

        this.remote = remote;
        this.descriptor = descriptor;

    }

    /**
     * Transacts applicable data structures to a remote, handling by checking for
     * exceptions reported by the remote for the given data structures.
     * 
     * @param code
     *            Code to activate correct remote method procedure.
     * @param data
     *            Parcel with necessary data symbols; it is recycled by this
     *            method.
     * @return Parcel with symbols received from the remote (is never
     *         {@code null}; {@link Parcel#recycle()} must be applied).
     * @throws RemoteException
     *             Indicates a connection problem, internal error, or an
     *             exception from the remote process.
     */
    protected final Parcel transact(final int code, final Parcel data)
            throws RemoteException {

        final Parcel reply = Parcel.obtain();
        try {

            // Flags 0 make this a two-way call that blocks until the remote writes its reply.
            this.remote.transact(code, data, reply, 0);
            // This rethrows an exception the remote wrote into the reply and consumes the reply
            // header, so it must run before any result is read.
            reply.readException();

        }

        catch (final RuntimeException | RemoteException e) {

            // A failed reply is never handed out, so it is released here.
            reply.recycle();
            throw e;

        }

        finally {

            // Data is recycled on every path, so callers must not touch it afterwards.
            data.recycle();

        }

        return reply;

    }

    @Override
    public final IBinder asBinder() {

        return this.remote;

    }

    /**
     * Creates a new parcel with an applied token descriptor.
     * 
     * @return Parcel with token descriptor (is never {@code null}).
     */
    protected final Parcel newRequest() {

        final Parcel data = Parcel.obtain();
        // The token goes first so the remote can check it before reading any arguments.
        data.writeInterfaceToken(this.descriptor);
        return data;

    }

}
