package se.kth.iss.ug2;

import com.squareup.okhttp.RequestBody;

import java.net.URLEncoder;
import java.nio.charset.Charset;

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
        // An unknown or unsupported charset name throws here, before the builder gets anything.
        Charset charset = Charset.forName(charsetName);
        // The pair is already encoded in the chosen charset, so it goes to addEncoded rather than
        // add.
        builder.addEncoded(URLEncoder.encode(name, charset), URLEncoder.encode(value, charset));
        return this;
    }

    public RequestBody build()
    {
        return builder.build();
    }
}
