package se.kth.iss.ug2;

/**
 * Carries one request message to a server and returns its reply message.
 */
public interface Transport
{
    Ug2Msg rpc(Ug2Msg message) throws Ug2Exception;
    String server();
    
    /** Close this transport - no more RPC calls are allowed! */
    void close();
}
