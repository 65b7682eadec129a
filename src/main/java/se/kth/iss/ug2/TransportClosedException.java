/*
 * Signals an rpc after close, carrying the RPCFAILED status code.
 */
package se.kth.iss.ug2;

public class TransportClosedException extends Ug2Exception
{
    private static final long serialVersionUID = 1L;

    public TransportClosedException()
    {
        super("Transport failed, connection already closed", Ug2Exception.RPCFAILED);
    }
}
