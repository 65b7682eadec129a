package se.kth.iss.ug2;

import com.squareup.okhttp.RequestBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds an application/x-www-form-urlencoded request body, "name=value&name=value", with each
 * name and value URL-encoded in the charset given for it. The encoded pairs are handed on to
 * okhttp's own builder, which takes no charset.
 */
public class FormEncodingBuilder
{
    private final com.squareup.okhttp.FormEncodingBuilder builder = new com.squareup.okhttp.FormEncodingBuilder();

    public FormEncodingBuilder add(String name, String value, String charsetName)
    {
        try
        {
            builder.addEncoded(URLEncoder.encode(name, charsetName), URLEncoder.encode(value, charsetName));
        }
        catch(UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Unsupported charset: " + charsetName, e);
        }
        return this;
    }

    public RequestBody build()
    {
        return builder.build();
    }
}
