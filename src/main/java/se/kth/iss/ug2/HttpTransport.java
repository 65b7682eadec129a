/*
 * Sends each Ug2Msg to one fixed URL as a form-encoded HTTP POST through an OkHttp client and
 * parses the response body into a new Ug2Msg. rpc refuses to run once close has set the closed
 * flag. close evicts the pooled connections first, and deleteAllConnections may also be called on
 * its own while the transport stays usable.
 */
package se.kth.iss.ug2;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransport implements Transport
{
    private final URL url;
    private OkHttpClient client;
    /**
     * Volatile because close is not synchronized, so an rpc running on another thread sees the
     * flag once it is set.
     */
    private volatile boolean closed = false;
    
    public HttpTransport(URL url, OkHttpClient client)
    {
        this.url = url;
        this.client = client;
    }
    
    @Override
    public synchronized Ug2Msg rpc(Ug2Msg request) throws Ug2Exception
    {
        // Checked outside the try so the closed exception reaches the caller unwrapped rather than
        // as a generic RPC failure.
        checkIfClosed();
        
        FormEncodingBuilder builder = new FormEncodingBuilder();
        
        for(String param: request.parameters())
        {
            String value = request.readStringNoThrow(param);
            builder.add(param, value, StandardCharsets.ISO_8859_1.name());
        }
        
        Request httprequest = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        
        try (InputStream inputStream = client.newCall(httprequest).execute().body().byteStream())
        {
            // The reply is decoded as ISO-8859-1, the same charset used to encode the parameters.
            return new Ug2Msg(inputStream, StandardCharsets.ISO_8859_1.name());
        }
        catch(Throwable e)
        {
            throw new Ug2Exception(e, "Message RPC failed: " + e.getMessage(), Ug2Exception.RPCFAILED);
        }
    }
    
    private void checkIfClosed() throws Ug2Exception
    {
        if(closed)
        {
            throw new TransportClosedException();
        }
    }

    @Override
    public void close()
    {
        deleteAllConnections();
        closed = true;
    }

    /**
     * Evicts the client's own pool, or okhttp's default pool that its calls use when it was given
     * none.
     */
    public void deleteAllConnections()
    {
        ConnectionPool pool = client.getConnectionPool();
        (pool != null ? pool : ConnectionPool.getDefault()).evictAll();
    }

    @Override
    public String server()
    {
        return url.toString();
    }
}
