package se.kth.iss.ug2;

import com.google.common.primitives.Booleans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import se.kth.iss.ug2server.SessionKey;

/**
 * The UG2 message container. Contains the parameters to be sent to
 * UG2 Server or read from Server.
 * This class provides all the getters and setters necessary to construct the
 * UG2 Server request.
 *
 */
public class Ug2Msg implements Ug2Message {

  /**
   * Default limit (256k) for number of parameters in a UG2 message.
   * See {@link #setMaxParams} to change.
   */
  public static final int DEFAULT_MAX_PARAMS = 256 * 1024;
  /**
   * Default limit on number of bytes in a UG2 message.
   * See {@link #setMaxSize} to change.
   */
  public static final int DEFAULT_MAX_SIZE = 16 * 1024 * 1024;
  /**
   * Returned by {@link #getId} when the message has no request ID.
   */
  public static final String PARAMETER_MISSING_INDICATOR = "<missing>";
  private static final int FILLER_SIZE = 8;
  private static final int STATE_ERROR = -1;
  private static final int STATE_DONE = 0;
  private static final int STATE_PROLOGUE = 1;
  private static final int STATE_NAME = 2;
  private static final int STATE_VALUE = 3;
  private static final int STATE_EPILOGUE = 4;
  // The maximum length of the client request id is 16 characters.
  // The request id has the format requestIdBase-sequence, where the
  // sequence number is written in hex.
  private static final int MAX_CLIENT_REQ_ID_LEN = 16;
  private static final int MAX_REQ_ID_LEN = 80;
  // Local sequence number for request IDs, one per JVM
  private static final AtomicInteger seqNo = new AtomicInteger(0);
  // Cipher algorithm for the authenticator and session keys
  private static final String AUTHENTICATOR_ALGORITHM = "AES";
  /**
   * These limits are static and shared by every instance in the JVM.
   */
  private static int maxParams = DEFAULT_MAX_PARAMS;
  private static int maxSize = DEFAULT_MAX_SIZE;
  // Challenge value included in the authenticator. New requests get a
  // random value, otherwise it is -1 until set or read from an authenticator.
  private int challenge = -1;
  // Size of the UG2 message data: for each parameter the URL-encoded name
  // and value plus two separator characters
  private int curSize = 0;
  // The message digest data should be recalculated
  // when the message is updated with message data
  // the flag "dirty" will then tell MessageDigest to recalculate
  private boolean dirty = true;
  // The message digest is cached to save the cost of SHA-1 on every getter.
  private byte[] messageDigest = null;
  // Name/value pairs for UG2 message parameters, kept sorted by name
  private Map<String, String> msgParameters = new TreeMap<>();
  private String requestIdBase;
  /**
   * Stays -1 until addTime or setTime; addAuthenticator puts this field into the authenticator.
   */
  private long time = -1;

  /**
   * Protected constructor used by {@link #makeEmptyMsg} to create an empty
   * message object.
   */
  protected Ug2Msg() {
  }

  /**
   * Constructor that enables the creation of UG2 message object for posts to
   * the UG2 Server.
   *
   * @param operation specifies the UG2 operation
   * @param clientReqId optional prefix of the request ID
   */
  protected Ug2Msg(String operation, String clientReqId) {
    // Start by setting UG2 protocol version
    msgParameters.put("protocolVersion", "3.9");
    // Without an operation the message holds only the protocol version: there is no requestID and
    // no filler, and the challenge stays -1.
    if (operation != null) {
      // The capacity is only a size hint; nothing limits the ID to this length.
      StringBuilder requestId = new StringBuilder(MAX_REQ_ID_LEN);
      setRequestIdBase(clientReqId);
      // The hex value of a JVM-wide counter: with base "client" and counter 26 the ID becomes
      // "client-1a". getAndIncrement gives concurrent constructors distinct numbers. Past
      // Integer.MAX_VALUE the counter turns negative, and toHexString prints it unsigned, for
      // example "80000000".
      requestId.append(Integer.toHexString(seqNo.getAndIncrement()));
      // These puts go straight into the map. protocolVersion, operation, requestID and filler are
      // therefore not counted in curSize and not checked against the limits.
      msgParameters.put("operation", operation);
      setRequestId(requestIdBase, requestId.toString());
      // Random filler so that otherwise identical requests still get
      // different message digests and authenticators.
      byte[] fillerBytes = new byte[FILLER_SIZE];
      // 8 random bytes encode to 12 Base64 characters, ending in one '='.
      ThreadLocalRandom.current().nextBytes(fillerBytes);
      String filler = new String(Base64.encodeBase64(fillerBytes));
      msgParameters.put("filler", filler);
      // Each request gets a fresh random challenge, which addAuthenticator puts into the
      // authenticator.
      challenge = ThreadLocalRandom.current().nextInt();
    }
  }

  /**
   * Constructs a message object by reading message data from the input
   * stream.
   *
   * @param is the stream where the message data is received
   * @param charSet character set used in the message data
   * @throws Ug2Exception in case of formatting errors in received message
   * @throws IOException in case of IO errors
   */
  public Ug2Msg(InputStream is, String charSet) throws Ug2Exception, IOException {
    // reply collects every character read and is used only for the error message.
    StringBuilder reply = new StringBuilder();
    StringBuilder name = new StringBuilder();
    StringBuilder value = new StringBuilder();
    int b = -1;
    int state = STATE_PROLOGUE;
    // Reads one byte at a time and turns each byte into one char. Only %-escaped sequences are
    // interpreted in charSet, by URLDecoder. Example: "a=1&b=x%20y\n" yields a="1" and b="x y",
    // then end of input gives STATE_DONE.
    do {
      b = is.read();
      reply.append((char) b);
      switch (state) {
        case STATE_PROLOGUE:
          // An empty stream, or one that holds only line breaks, is a valid message with no
          // parameters.
          if (b == -1) {
            state = STATE_DONE;
          } else if (b != '\r' && b != '\n') {
            name.setLength(0);
            name.append((char) b);
            state = STATE_NAME;
          }
          break;
        case STATE_NAME:
          // A name still without '=' at end of input ends parsing without error, and that name is
          // dropped.
          if (b == -1) {
            state = STATE_DONE;
          } else if (b == '=') {
            value.setLength(0);
            state = STATE_VALUE;
          } else if (b == '&') {
            // "a&b=1" and "a=1&&b=2" are rejected: every name needs an '=' before the next '&'.
            state = STATE_ERROR;
          } else {
            name.append((char) b);
          }
          break;
        case STATE_VALUE:
          if (b == -1) {
            // End of input inside a value is an error. The last value must be followed by a line
            // break, as write() produces.
            state = STATE_ERROR;
          } else if (b == '&') {
            // Parsed pairs go through addString, so the static maxParams and maxSize limits also
            // apply to received messages. A name that appears twice keeps its last value.
            addString(URLDecoder.decode(name.toString(), charSet), URLDecoder.decode(value.toString(), charSet));
            name.setLength(0);
            state = STATE_NAME;
          } else if (b == '\r' || b == '\n') {
            // Either '\r' or '\n' ends the last value; the rest of a "\r\n" pair is then taken by
            // the epilogue state.
            addString(URLDecoder.decode(name.toString(), charSet), URLDecoder.decode(value.toString(), charSet));
            state = STATE_EPILOGUE;
          } else {
            value.append((char) b);
          }
          break;
        case STATE_EPILOGUE:
          // In this state only line breaks may come before EOF
          if (b == -1) {
            state = STATE_DONE;
          } else if (b != '\r' && b != '\n') {
            state = STATE_ERROR;
          }
          break;
        default:
          state = STATE_ERROR;
          break;
      }
    } while (state != STATE_DONE && state != STATE_ERROR);
    // Make sure we have read it all, keeping a copy of the content for the
    // error message.
    while (b != -1) {
      b = is.read();
      reply.append((char) b);
    }
    // The loop only stops in DONE or ERROR. DONE needs nothing more, because each pair was stored
    // as soon as it was read.
    if (state == STATE_ERROR) {
      throw new Ug2Exception("Failed to parse reply from server: " + reply);
    }
  }

  /**
   * Set the requestID to be added in the UG2 message. If the optional
   * client request part is given, the request id sent to the server is
   *
   * requestIdBase-requestId
   *
   * otherwise it is just requestId.
   *
   * @param requestIdBase the optional client request part.
   * @param requestId the local (already hex converted) sequence number string
   */
  public final void setRequestId(String requestIdBase, String requestId) {
    String realRequestId = requestId;
    if (requestIdBase != null) {
      realRequestId = requestIdBase + "-" + realRequestId;
    }
    msgParameters.put("requestID", realRequestId);
  }

  /**
   * Returns a string version of what is presumed to be an unique identifier
   * for this message. This is mostly useful in tracing. If the request ID
   * is missing for some reason, {@link #PARAMETER_MISSING_INDICATOR} will be
   * returned.
   * @return request ID in human readable form
   */
  public String getId() {
    // Messages without a requestID, such as makeEmptyMsg or one built without an operation, get
    // the marker below.
    try {
      return readStringMandatory("requestID");
    } catch(Ug2Exception ignored) {
    }
    return PARAMETER_MISSING_INDICATOR;
  }

  /**
   * Creates an empty message that only contains the protocol version.
   * @return Ug2 message object to add reply data to
   */
  public static Ug2Msg makeEmptyMsg() {
    // Unlike in the normal constructor, the protocol version added below goes through
    // addStringNoCheck and is counted in curSize: 15 + 3 + 2 = 20.
    Ug2Msg msg = new Ug2Msg();
    // The normal constructor adds this automatically, so here we add it
    // explicitly.
    msg.addStringNoCheck("protocolVersion", "3.9");
    return msg;
  }

  /**
   * Creates an empty reply message, see {@link #makeEmptyMsg}.
   *
   * @return {@link Ug2Msg} the empty reply message.
   */
  @Override
  public Ug2Msg createReplyMsg() {
    return makeEmptyMsg();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void addString(String name, String value) throws Ug2Exception {
    // A null name or value is skipped without error. Optional fields written this way are absent
    // on the wire and read back as null.
    if ((value == null) || (name == null)) { // Escape out if null.
      return;
    }
    // Removing first keeps a replaced name from being counted twice in the checks below. If a
    // check then throws, the earlier value under this name stays removed.
    remove(name);
    // maxParams and maxSize are static, so they apply to every message in the JVM; 0 means no
    // limit. The count check runs after the removal, so replacing a name is allowed even at the
    // limit.
    if ((maxParams > 0) && (msgParameters.size() >= maxParams)) {
      throw new Ug2Exception("Max number of parameters (" + maxParams + ") in a UG2 message object (Ug2Msg class) reached");
    }
    // Example: curSize 100, name "a b" (encoded "a+b", 3) and value "x&y" (encoded "x%26y", 5)
    // give 100 + 3 + 5 + 2 = 110.
    int newSize = curSize + calculateSize(name, value);
    if ((maxSize > 0) && (newSize > maxSize)) {
      throw new Ug2Exception("Max size (" + maxSize + ") of a UG2 message object (Ug2Msg class) reached");
    }
    msgParameters.put(name, value);
    curSize = newSize;
    dirty = true;
  }

  /**
   * Creates and adds a new Name-Value pair to this UG2 message.
   * Unlike addString, this method does not check the
   * {@link #maxParams} and {@link #maxSize} limits.
   * @param name tag name of the new Name-Value pair
   * @param value tag value of the new Name-Value pair
   */
  @Override
  public void addStringNoCheck(String name, String value) {
    // Same replace and size accounting as addString, but no limit is checked, so curSize may go
    // past maxSize.
    if ((value == null) || (name == null)) { // Escape out if null.
      return;
    }
    remove(name);
    msgParameters.put(name, value);
    curSize += calculateSize(name, value);
    dirty = true;
  }

  /**
   * Size of one pair as write() puts it on the wire: the UTF-8 URL-encoded name and value, plus 2
   * for '=' and '&'. Non-ASCII text grows: "é" encodes as "%C3%A9", 6 characters. remove() uses
   * the same formula, which keeps curSize consistent.
   */
  private int calculateSize(String name, String value) {
    try {
      int calculatedSize = URLEncoder.encode(name, StandardCharsets.UTF_8.name()).length()
              + URLEncoder.encode(value, StandardCharsets.UTF_8.name()).length() + 2;
      return calculatedSize;
    } catch (UnsupportedEncodingException ignored) {
    }
    // Can't really happen since encoding is a java constant, but leaving it here as a fallback
    throw new RuntimeException("No URLEncoder for " + StandardCharsets.UTF_8);
  }

  /**
   * Remove previously stored parameter, if one with the specified name exists.
   * @param name name of the parameter that is to be removed
   */
  public void remove(String name) {
    String value = msgParameters.remove(name);
    if(value != null) {
      // Subtracts exactly what the add methods counted for this pair. dirty is set only when a
      // pair was actually removed.
      int size = calculateSize(name, value);
      curSize -= size;
      dirty = true;
    }
  }

  /**
   * Get a parameter from the ug2message.
   * @param name name of the parameter.
   * @return the value of the parameter
   * @throws Ug2Exception if the parameter does not exist. Use this method to
   * require a parameter. Use {@link #readStringNoThrow(java.lang.String)} to
   * avoid exceptions.
   */
  @Override
  public String readStringMandatory(String name) throws Ug2Exception {
    String value = msgParameters.get(name);
    if (value == null) {
      throw new Ug2Exception("Missing mandatory parameter: " + name, "ILLEGALDATA");
    }
    return value;
  }

  /**
   * Get a parameter from the ug2message.
   * @param name name of the parameter.
   * @return the value of the parameter or null if the parameter does not exist
   */
  @Override
  public String readStringNoThrow(String name) {
    return msgParameters.get(name);
  }

  /**
   * Get an integer from the ug2message.
   * @param name name of the parameter.
   * @return  the value of the parameter or -1 if the parameter does not exist or is not a valid int.
   */
  @Override
  public int readIntNoThrow(String name) {
    // A missing tag, a malformed value and a stored "-1" all give -1 and can't be told apart. The
    // array readers treat -1 as absent.
    String value = readStringNoThrow(name);
    if (value == null) {
      return -1;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
    }
    return -1;
  }

  @Override
  public int readIntMandatory(String name) throws Ug2Exception {
    String value = readStringMandatory(name);
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new Ug2Exception(e, "Bad format for integer", "ILLEGALDATA");
    }
  }

  @Override
  public long readLongNoThrow(String name) {
    // As with readIntNoThrow, -1 stands for missing, malformed or a real -1.
    String value = readStringNoThrow(name);
    if (value == null) {
      return -1;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ex) {
    }
    return -1;
  }

  @Override
  public Long getLong(String name) {
    // Unlike readLongNoThrow, absence and bad format give null here, so -1 remains a usable value.
    String value = readStringNoThrow(name);
    if (value == null) {
      return null;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ex) {
    }
    return null;
  }

  /**
   * Get a long integer from the ug2message. "Mandatory" means that the parameter
   * must exist.
   *
   * @param name name of the parameter.
   * @return the value of the parameter
   * @throws Ug2Exception if there is no such parameter or if it is not a valid number.
   */
  public long readLongMandatory(String name) throws Ug2Exception {
    String value = readStringMandatory(name);
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new Ug2Exception(e, "Bad format for long integer", "ILLEGALDATA");
    }
  }

  /**
   * Get an optional long integer from the ug2server reply.
   *
   * @param name name of the parameter.
   * @return the value of the parameter or null if the parameter doesn't exist.
   * @throws Ug2Exception if the parameter is not a valid long integer.
   */
  public Long readLongObject(String name) throws Ug2Exception {
    String value = readStringNoThrow(name);
    if (value == null) {
      return null;
    }
    try {
      // A missing tag gives null, but a malformed value throws, unlike getLong.
      return new Long(value);
    } catch (NumberFormatException e) {
      throw new Ug2Exception(e, "Bad format for long integer", "ILLEGALDATA");
    }
  }

  /**
   * Get an array (String[]) parameter from UG2 Server reply. "Mandatory"
   * means that the parameter must exist.
   *
   * @param name name of the parameter.
   * @return the value of the parameter
   * @throws Ug2Exception if the parameter doesn't exist.
   */
  @Override
  public String[] readArrayMandatory(String name) throws Ug2Exception {
    // Only the count is mandatory. If name-data is present it holds all items in compressed form,
    // as addArray writes arrays of three or more. Otherwise items are read one by one, and a
    // missing item becomes null.
    int arrLen = readIntMandatory(name + "-n");
    String[] retval;
    String data = readStringNoThrow(name + "-data");
    if (data == null) {
      retval = new String[arrLen];
      for (int i = 0; i < arrLen; i++) {
        retval[i] = readStringNoThrow(name + "-" + i);
      }
    } else {
      try {
        // Decodes the Base64 text, inflates it and splits it into arrLen strings. Fewer encoded
        // strings than arrLen throws; surplus strings are ignored.
        retval = decompress(Base64.decodeBase64(data.getBytes(StandardCharsets.UTF_8)), arrLen);
      } catch (IOException e) {
        throw new Ug2Exception("Failed to decompress array data", e);
      }
    }
    return retval;
  }

  @Override
  public List<String> readList(String name) throws Ug2Exception {
    // Same layout and rules as readArrayMandatory, returned as a list.
    int arrLen = readIntMandatory(name + "-n");
    List<String> retval;
    String data = readStringNoThrow(name + "-data");
    if (data == null) {      
      retval = new ArrayList<>(arrLen);
      for (int i = 0; i < arrLen; i++) {
        retval.add(i, readStringNoThrow(name + "-" + i));
      }
    } else {
      try {
        retval = decompressList(Base64.decodeBase64(data.getBytes(StandardCharsets.UTF_8)), arrLen);
      } catch (IOException e) {
        throw new Ug2Exception("Failed to decompress array data", e);
      }
    }
    return retval;
  }

  /**
   * Get an array (String[]) parameter from UG2 Server reply. This method will
   * return null if the array doesn't exist.
   *
   * @param name name of the parameter.
   * @return the value of the parameter or null if the array doesn't exist.
   */
  @Override
  public String[] readArrayNoThrow(String name) {
    // Returns null for a missing or malformed count, a missing item or data that can't be decoded.
    // Null items encoded inside name-data still come back as null elements.
    int arrLen = readIntNoThrow(name + "-n");
    if (arrLen == -1) {
      return null;
    }
    String[] retval = new String[arrLen];
    String data = readStringNoThrow(name + "-data");
    if (data == null) {
      for (int i = 0; i < arrLen; i++) {
        String value = readStringNoThrow(name + "-" + i);
        if (value == null) {
          return null;
        }
        retval[i] = value;
      }
    } else {
      try {
        retval = decompress(Base64.decodeBase64(data.getBytes(StandardCharsets.UTF_8)), arrLen);
      } catch (IOException ex) {
        return null;
      }
    }
    return retval;
  }

  /**
   * Reads an array of UG2 boolean parameters from Server reply.
   *
   * @param name name of the array.
   *
   * @return array with booleans
   * @throws Ug2Exception if a parameter doesn't exist or
   * a parameter value is not a valid boolean.
   */
  public boolean[] readBoolArray(String name) throws Ug2Exception {
    // Reads items one by one only. This matches addArray(boolean[]), which never compresses.
    int arrLen = readIntMandatory(name + "-n");
    boolean[] retval = new boolean[arrLen];
    for (int i = 0; i < arrLen; i++) {
      retval[i] = readBool(name + "-" + i);
    }
    return retval;
  }

  /**
   * All UG2 message parameters that end in "-n" give the number of items
   * in an array. This method figures out the length of the array by
   * reading the "-n" parameter.
   *
   * @param name the name of the array.
   * @return an array of long values.
   * @throws Ug2Exception if parameter doesn't exist.
   */
  public long[] readLongArrayMandatory(String name) throws Ug2Exception {
    // Reads items one by one only. This matches the long array writers, which never compress.
    int arrLen = readIntMandatory(name + "-n");
    long[] retval = new long[arrLen];
    for (int i = 0; i < arrLen; i++) {
      retval[i] = readLongMandatory(name + "-" + i);
    }
    return retval;
  }

  /**
   * Makes a {@link Ug2ObjectHandle} from a set of name tags in the
   * message. Can be used when modelling relations. If any of the tags needed
   * for assembling the object handle is missing, or the fuzzy tag is not a
   * valid boolean, no exception is thrown and null is returned.
   * @param base base name, or name prefix, of the object handle in a set of
   * UG2 tag names. The three fields necessary for constructing an object
   * handle are formed as base + "-Type", base + "-Name", and
   * base + "-fuzzy".
   * @return Constructed Ug2ObjectHandle
   */
  @Override
  public Ug2ObjectHandle readObjectHandleNoThrow(String base) {
    // For base "owner" the tags are owner-Type, owner-Name and owner-fuzzy.
    String type = readStringNoThrow(base + "-" + "Type");
    if (type == null) {
      return null;
    }
    String name = readStringNoThrow(base + "-" + "Name");
    if (name == null) {
      return null;
    }
    String fuzzyString = readStringNoThrow(base + "-" + "fuzzy");
    if (fuzzyString == null) {
      return null;
    }
    Boolean fuzzy = null;
    // Only the exact lowercase strings count; "TRUE" or "1" makes this return null.
    if (fuzzyString.equals("false")) {
      fuzzy = false;
    } else if (fuzzyString.equals("true")) {
      fuzzy = true;
    }
    if (fuzzy == null) {
      return null;
    }
    return new Ug2ObjectHandle(type, name, fuzzy);
  }

  /**
   * Returns an {@link Ug2ObjectHandle} which is a required member of
   * the object. Throws an {@link Ug2Exception} if missing. 
   *
   * @param base base name, or name prefix, of the object handle in a set of
   * UG2 tag names. The three fields necessary for constructing an object
   * handle are formed as base + "-Type", base + "-Name", and
   * base + "-fuzzy".
   * @return Ug2ObjectHandle
   * @throws Ug2Exception if any of the tags needed for assembling the object
   * are missing.
   */
  @Override
  public Ug2ObjectHandle readObjectHandleMandatory(String base) throws Ug2Exception {
    // The assert only runs with assertions enabled. Without them an empty base reads tags such as
    // "-Type".
    assert base != null && !base.isEmpty() : "base can't be empty or null";
    String type = readStringMandatory(base + "-" + "Type");
    String name = readStringMandatory(base + "-" + "Name");
    boolean fuzzy = readBool(base + "-" + "fuzzy");
    return new Ug2ObjectHandle(type, name, fuzzy);
  }

  /**
   * A null default makes the tag mandatory, and a missing tag throws from readStringMandatory.
   * With a default, only a missing tag falls back to it; a value that is present must still be
   * exactly "true" or "false", or this throws.
   */
  private boolean readBoolean(String name, Boolean defaultValue) throws Ug2Exception {
    String bool;
    if (defaultValue != null) {
      bool = readStringNoThrow(name);
    } else {
      bool = readStringMandatory(name);
    }
    // If no value of the tag could be retrive return default value if exists.
    if (bool == null) {
      if (defaultValue == null) {
        throw new Ug2Exception("Both value and default value for tag " + name + " can't be null", "ILLEGALDATA");
      }
      return defaultValue;
    }
    if (bool.equals("false")) {
      return false;
    } else if (bool.equals("true")) {
      return true;
    } else {
      throw new Ug2Exception("Malformed boolean for tag " + name + ": " + bool, "ILLEGALDATA");
    }
  }

  /**
   * Reads a UG2 boolean parameter from Server reply.
   * @param name name of the parameter.
   * @return the value of the parameter
   * @throws Ug2Exception if the parameter doesn't exists or
   * the parameter value is not a valid boolean.
   */
  @Override
  public boolean readBool(String name) throws Ug2Exception {
    return readBoolean(name, null);
  }

  /**
   * Reads a UG2 boolean parameter from Server reply. If the parameter does
   * not exist the default value will be returned.
   * @param name name of the parameter.
   * @param defaultValue what to return if no value could be found
   * @return the value of the parameter or the default value
   * @throws Ug2Exception if the parameter value is not a valid boolean.
   */
  public boolean readBool(String name, boolean defaultValue) throws Ug2Exception {
    return readBoolean(name, defaultValue);
  }

  /**
   * Index -1 reads "session-sessionId", while index 2 reads "session-2-sessionId". The three times
   * are epoch milliseconds. Operator, facility and the erl role array are optional.
   */
  private Ug2SessionInformation doReadSessionInfo(int index) throws Ug2Exception {
    String prefix = "session-";
    // If an index is supplied add it to the prefix. Without an index (-1)
    // the fields are read without one.
    if (index != -1) {
      prefix += index + "-";
    }
    String sessionId = readStringMandatory(prefix + "sessionId");
    long created = readLongMandatory(prefix + "creationTime");
    long lastAccessed = readLongMandatory(prefix + "lastAccessedTime");
    long lastActiveOperation = readLongMandatory(prefix + "lastActiveTime");
    String operator = readStringNoThrow(prefix + "operator");
    String facility = readStringNoThrow(prefix + "facility");
    // Null when the message has no role array.
    String[] roles = readArrayNoThrow(prefix + "erl");
    return new Ug2SessionInformation(sessionId, operator, facility,
            new Date(created), new Date(lastAccessed), new Date(lastActiveOperation), roles);
  }

  /**
   * Read a single session information from the reply, stored without an
   * index.
   * @return the parsed session object.
   * @throws Ug2Exception in case reading from the message fail.
   */
  public Ug2SessionInformation readSessionInfo() throws Ug2Exception {
    return doReadSessionInfo(-1);
  }

  /**
   * Read an array of session information from the reply.
   *
   * @return the parsed session objects.
   * @throws Ug2Exception in case reading from the message fail.
   */
  public Ug2SessionInformation[] readSessionInfoArray() throws Ug2Exception {
    // The count is read from session-n, the tag addSessionInfoArrayNoCheck writes.
    int n = readIntMandatory("session-n");
    Ug2SessionInformation[] array = new Ug2SessionInformation[n];
    for (int i = 0; i < n; i++) {
      array[i] = doReadSessionInfo(i);
    }
    return array;
  }

  /**
   * Read an array of ticket information from the message.
   *
   * @return the parsed ticket objects.
   * @throws Ug2Exception in case reading from the message fail.
   */
  public Ug2TicketInformation[] readTicketInfoArray() throws Ug2Exception {
    // The five arrays are matched by index and sized from subjects. Ticket IDs may arrive
    // compressed through readArrayMandatory; the other fields are read one by one.
    Ug2TicketInformation[] retval = null;
    Ug2ObjectHandle[] subjects = readObjectHandleArrayMandatory("ticketSubject");
    Ug2ObjectHandle[] issuers = readObjectHandleArrayMandatory("ticketIssuer");
    Ug2ObjectHandle[] receivers = readObjectHandleArrayMandatory("ticketReceiver");
    String[] ticketIds = readArrayMandatory("ticketId");
    long[] createdTimes = readLongArrayMandatory("ticketCreated");

    if (subjects != null && issuers != null && receivers != null && createdTimes != null) {
      retval = new Ug2TicketInformation[subjects.length];
      for (int i = 0; i < retval.length; i++) {
        retval[i] = new Ug2TicketInformation(subjects[i], issuers[i], receivers[i], ticketIds[i], createdTimes[i]);
      }
    }
    return retval;
  }

  /**
   * Read a single ticket information from the message.
   *
   * @return the parsed ticket object.
   * @throws Ug2Exception in case reading from the message fail.
   */
  public Ug2TicketInformation readTicketInfo() throws Ug2Exception {

    // calling the id to test if the object is not null. 
    String ticketId = readStringMandatory("ticketId");
    if (ticketId == null) {
      return null;
    }
    Ug2ObjectHandle subject = readObjectHandleMandatory("ticketSubject");
    Ug2ObjectHandle issuer = readObjectHandleMandatory("ticketIssuer");
    Ug2ObjectHandle receiver = readObjectHandleMandatory("ticketReceiver");

    long createdTime = readLongMandatory("ticketCreated");

    return new Ug2TicketInformation(subject, issuer, receiver, ticketId, createdTime);
  }

  /**
   * Adds an array of ticket information to the UG2 message. No checks are made.
   *
   * @param ticketInfo array of values.
   */
  @Override
  public void addTicketInfoArrayNoCheck(Ug2TicketInformation... ticketInfo) {
    // Writes the tags readTicketInfoArray reads. Ticket IDs go through addArrayNoCheck, so they
    // are never compressed.
    if (ticketInfo == null) {
      return;
    }

    // convert TicketInformation objects to arrays
    Ug2ObjectHandle[] subjects = new Ug2ObjectHandle[ticketInfo.length];
    Ug2ObjectHandle[] issuers = new Ug2ObjectHandle[ticketInfo.length];
    Ug2ObjectHandle[] receivers = new Ug2ObjectHandle[ticketInfo.length];
    String[] ticketIds = new String[ticketInfo.length];
    long[] createdTimes = new long[ticketInfo.length];

    for (int j = 0; j < ticketInfo.length; j++) {
      subjects[j] = new Ug2ObjectHandle(ticketInfo[j].subject());
      issuers[j] = new Ug2ObjectHandle(ticketInfo[j].issuer());
      receivers[j] = new Ug2ObjectHandle(ticketInfo[j].receiver());

      ticketIds[j] = ticketInfo[j].id();
      // The creation time is stored as epoch milliseconds.
      createdTimes[j] = ticketInfo[j].creationTime().getTime();
    }

    addObjectHandleArrayNoCheck(subjects, "ticketSubject");
    addObjectHandleArrayNoCheck(issuers, "ticketIssuer");
    addObjectHandleArrayNoCheck(receivers, "ticketReceiver");
    addArrayNoCheck(ticketIds, "ticketId");
    addArrayNoCheck(createdTimes, "ticketCreated");

  }

  /**
   * Adds a single ticket information to the UG2 message. No checks are made.
   *
   * @param ticketInfo given ticket info
   */

  @Override
  public void addTicketInfoNoCheck(Ug2TicketInformation ticketInfo) {

    // A single ticket uses tags without an index, for example ticketSubject-Type, matching
    // readTicketInfo.
    addStringNoCheck("ticketId", ticketInfo.id());
    addObjectHandleNoCheck(ticketInfo.subject(), "ticketSubject");
    addObjectHandleNoCheck(ticketInfo.issuer(), "ticketIssuer");
    addObjectHandleNoCheck(ticketInfo.receiver(), "ticketReceiver");
    addLongNoCheck("ticketCreated", ticketInfo.creationTime().getTime());
  }

  /**
   * Reads an array of object handles from the reply of a UG2 command.
   *
   * @param name the name of the array.
   * @return the array of object handles.
   * @throws Ug2Exception if parameter doesn't exist.
   */
  public Ug2ObjectHandle[] readObjectHandleArrayMandatory(String name) throws Ug2Exception {
    // Item i is read from name-i-Type, name-i-Name and name-i-fuzzy, the layout
    // addObjectHandleArray writes.
    int arrLen = readIntMandatory(name + "-n");
    Ug2ObjectHandle[] retval = new Ug2ObjectHandle[arrLen];
    for (int i = 0; i < arrLen; i++) {
      retval[i] = readObjectHandleMandatory(name + "-" + i);
    }
    return retval;
  }

  /**
   * Reads an array of object handles from the reply of a UG2 command.
   * This method will return null if the array doesn't exist.
   *
   * @param name the name of the array.
   * @return the array of object handles or null if the array doesn't exist.
   */
  public Ug2ObjectHandle[] readObjectHandleArrayNoThrow(String name) {
    // A single missing or malformed item makes the whole result null.
    int arrLen = readIntNoThrow(name + "-n");
    if (arrLen == -1) {
      return null;
    }
    Ug2ObjectHandle[] retval = new Ug2ObjectHandle[arrLen];
    for (int i = 0; i < arrLen; i++) {
      Ug2ObjectHandle value = readObjectHandleNoThrow(name + "-" + i);
      if (value == null) {
        return null;
      }
      retval[i] = value;
    }
    return retval;
  }

  /**
   * Writes the value of the parameter as string into the parameter
   * buffer in the UG2 message fromat.
   *
   * @param name name of the parameter
   * @param value value of the parameter
   * @throws Ug2Exception if the message size exceeds the maximum
   * allowed size.
   */
  public void addByte(String name, byte value) throws Ug2Exception {
    addString(name, Byte.toString(value));
  }

  /**
   * Writes the value of the parameter as string into the parameter
   * buffer in the UG2 message fromat.
   *
   * @param name name of the parameter
   * @param value value of the parameter
   * @throws Ug2Exception if the message size exceeds the maximum
   * allowed size.
   */
  @Override
  public void addInt(String name, int value) throws Ug2Exception {
    addString(name, Integer.toString(value));
  }
  
  public void addIntNoCheck(String name, int value) {
    addStringNoCheck(name, Integer.toString(value));
  }
  
  /**
   * Writes the value of the parameter as string into the parameter
   * buffer in the UG2 message fromat.
   *
   * @param name name of the parameter
   * @param value value of the parameter
   * @throws Ug2Exception if the message size exceeds the maximum
   * allowed size.
   */
  public void addLong(String name, long value) throws Ug2Exception {
    addString(name, Long.toString(value));
  }

  /**
   * Writes the value of the parameter as string into the parameter
   * buffer in the UG2 message fromat. No size checks are made.
   *
   * @param name name of the parameter
   * @param value value of the parameter
   */
  @Override
  public void addLongNoCheck(String name, long value) {
    addStringNoCheck(name, Long.toString(value));
  }

  /**
   * Writes the value of the parameter as string into the parameter
   * buffer in the UG2 message fromat. Nothing is added if the value is null.
   *
   * @param name name of the parameter
   * @param value value of the parameter
   * @throws Ug2Exception if the message size exceeds the maximum
   * allowed size.
   */
  public void addLongObject(String name, Long value) throws Ug2Exception {
    if (value != null) {
      addString(name, value.toString());
    }
  }

  /**
   * Adds a boolean parameter to the UG2 message.
   *
   * @param name name of the parameter
   * @param value value of the parameter - will be converted to "true" or
   * "false"
   * @throws Ug2Exception if the message size exceeds the maximum
   * allowed size.
   */
  public void addBool(String name, boolean value) throws Ug2Exception {
    addString(name, value ? "true" : "false");
  }

  /**
   * Adds a boolean parameter to the UG2 message.
   *
   * @param name name of the parameter
   * @param value value of the parameter - will be converted to "true" or
   * "false"
   */
  public void addBoolNoCheck(String name, boolean value) {
    addStringNoCheck(name, value ? "true" : "false");
  }

  /**
   * Adds an object handle to the UG2 request.
   *
   * @param obj the object handle
   * @param tagBase prefix of the tag names for this object handle.
   * @throws Ug2Exception if some internal error happens, like not been able
   * to add any of the fields that make up an object handle.
   */
  @Override
  public void addObjectHandle(Ug2ObjectHandle obj, String tagBase) throws Ug2Exception {
    assert tagBase != null && !tagBase.isEmpty() : "tagBase can't be null or empty";
    if (obj == null) {
      return;
    }
    // addString skips a null class or kthid. Such a handle then can't be read back with
    // readObjectHandleMandatory.
    addString(tagBase + "-" + "Type", obj.ug2class());
    addString(tagBase + "-" + "Name", obj.kthid());
    addBool(tagBase + "-" + "fuzzy", obj.fuzzy());
  }

  /**
   * Adds an object handle to the UG2 message.
   *
   * @param obj the object handle
   * @param tagBase prefix of the tag names for this object handle.
   */
  public void addObjectHandleNoCheck(Ug2ObjectHandle obj, String tagBase) {
    if (obj == null) {
      return;
    }
    addStringNoCheck(tagBase + "-" + "Type", obj.ug2class());
    addStringNoCheck(tagBase + "-" + "Name", obj.kthid());
    addBoolNoCheck(tagBase + "-" + "fuzzy", obj.fuzzy());
  }

  /**
   * Adds a String array to the UG2 request buffer. The number of items N is
   * added as the parameter
   *
   * name-n
   *
   * Arrays with fewer than three items are added as one parameter per item,
   * named
   *
   * name-dataIndex
   *
   * where dataIndex goes from 0 to N-1. Larger arrays are compressed and
   * added Base64 encoded as the parameter
   *
   * name-data
   *
   * @param array the array to add.
   * @param name name of the array.
   * @throws Ug2Exception if message size exceeds limit.
   */
  @Override
  public void addArray(String[] array, String name) throws Ug2Exception {
    if ((array == null) || (name == null)) {
      return;
    }
    addString(name + "-n", Integer.toString(array.length));
    // Arrays of up to two items are written as separate tags. From three items on they are
    // serialized, deflated and Base64-encoded into one name-data tag; ["a","b","c"] serializes to
    // 3 × (2 + 1) = 9 bytes before deflating. Readers must check for name-data before reading the
    // indexed tags. A null item is dropped on the first path but kept as null on the second.
    if (array.length < 3) {
      for (int i = 0; i < array.length; i++) {
        addString(name + "-" + i, array[i]);
      }
    } else {
      try {
        byte[] compressedData = compress(array);
        byte[] encodedData = Base64.encodeBase64(compressedData);
        String data = new String(encodedData, StandardCharsets.UTF_8);
        if (data.length() == 0) {
          throw new Ug2Exception("Array compression on server failed unexpectedly", "SERVERERROR");
        }
        addString(name + "-data", data);
      } catch (IOException e) {
        throw new Ug2Exception("Failed to compress array data", e);
      }
    }
  }

  /**
   * Adds a String array to the UG2 request buffer without compression and
   * size checks. The number of items N is added as the parameter
   *
   * name-n
   *
   * And all items in the array have the name:
   *
   * name-dataIndex
   *
   * where dataIndex goes from 0 to N-1.
   *
   * @param array the array to add.
   * @param name name of the array.
   */
  @Override
  public void addArrayNoCheck(String[] array, String name) {
    if ((array == null) || (name == null)) {
      return;
    }
    // Never compresses, whatever the length, and checks no limits.
    addStringNoCheck(name + "-n", Integer.toString(array.length));
    for (int i = 0; i < array.length; i++) {
      addStringNoCheck(name + "-" + i, array[i]);
    }
  }

  /**
   * Adds a byte array.
   *
   * @param array the array.
   * @param name the array name.
   * @throws Ug2Exception if input / output parameter requirements are not met.
   * @see #addArray(String[], String)
   */
  public void addArray(byte[] array, String name) throws Ug2Exception {
    if ((array == null) || (name == null)) {
      return;
    }
    // The builder is cut back to "name-" before each index, giving "x-n", then "x-0", "x-1" and so
    // on.
    StringBuilder tag = new StringBuilder(name);
    tag.append("-");
    int tagLen = tag.length();
    addInt(tag.append("n").toString(), array.length);
    for (int i = 0; i < array.length; i++) {
      tag.setLength(tagLen);
      addByte(tag.append(i).toString(), array[i]);
    }
  }

  /**
   * Adds an int array.
   *
   * @param array the array.
   * @param name the array name.
   * @throws Ug2Exception if input / output parameter requirements are not met.
   * @see #addArray(String[], String)
   */
  public void addArray(int[] array, String name) throws Ug2Exception {
    if ((array == null) || (name == null)) {
      return;
    }
    StringBuilder tag = new StringBuilder(name);
    tag.append("-");
    int tagLen = tag.length();
    addInt(tag.append("n").toString(), array.length);
    for (int i = 0; i < array.length; i++) {
      tag.setLength(tagLen);
      addInt(tag.append(i).toString(), array[i]);
    }
  }

  /**
   * Adds a long array.
   *
   * @param array the array.
   * @param name the array name.
   * @throws Ug2Exception if input / output parameter requirements are not met.
   * @see #addArray(String[], String)
   */
  public void addArray(long[] array, String name) throws Ug2Exception {
    if ((array == null) || (name == null)) {
      return;
    }
    StringBuilder tag = new StringBuilder(name);
    tag.append("-");
    int tagLen = tag.length();
    addInt(tag.append("n").toString(), array.length);
    for (int i = 0; i < array.length; i++) {
      tag.setLength(tagLen);
      addLong(tag.append(i).toString(), array[i]);
    }
  }

  /**
   * Adds a long array.
   *
   * @param array the array.
   * @param name the array name.
   */
  public void addArrayNoCheck(long[] array, String name) {
    if ((array == null) || (name == null)) {
      return;
    }
    StringBuilder tag = new StringBuilder(name);
    tag.append("-");
    int tagLen = tag.length();
    addIntNoCheck(tag.append("n").toString(), array.length);
    for (int i = 0; i < array.length; i++) {
      tag.setLength(tagLen);
      addLongNoCheck(tag.append(i).toString(), array[i]);
    }
  }

  /**
   * Adds a boolean array.
   *
   * @param array the array.
   * @param name the array name.
   * @throws Ug2Exception in case of encoding errors.
   * @see #addArray(String[], String)
   */
  @Override
  public void addArray(boolean[] array, String name) throws Ug2Exception {
    if ((array == null) || (name == null)) {
      return;
    }
    StringBuilder tag = new StringBuilder(name);
    tag.append("-");
    int tagLen = tag.length();
    addInt(tag.append("n").toString(), array.length);
    for (int i = 0; i < array.length; i++) {
      tag.setLength(tagLen);
      addBool(tag.append(i).toString(), array[i]);
    }
  }

  /**
   * Adds an array of object handles to a UG2 request buffer.
   *
   * @param objs the array of object handles.
   * @param name name of the array.
   * @throws Ug2Exception if the message exceeds the maximum allowed size
   */
  public void addObjectHandleArray(Ug2ObjectHandle[] objs, String name) throws Ug2Exception {
    // An empty array still writes name-n = 0.
    if (objs == null) {
      return;
    }
    addInt(name + "-n", objs.length);
    for (int i = 0; i < objs.length; i++) {
      addString(name + "-" + i + "-" + "Type", objs[i].ug2class());
      addString(name + "-" + i + "-" + "Name", objs[i].kthid());
      addBool(name + "-" + i + "-" + "fuzzy", objs[i].fuzzy());
    }
  }

  /**
   * Adds an array of object handles to a UG2 message.
   *
   * @param objs the array of object handles.
   * @param name name of the array.
   */
  public void addObjectHandleArrayNoCheck(Ug2ObjectHandle[] objs, String name) {
    if (objs == null) {
      return;
    }
    addIntNoCheck(name + "-n", objs.length);
    for (int i = 0; i < objs.length; i++) {
      addStringNoCheck(name + "-" + i + "-" + "Type", objs[i].ug2class());
      addStringNoCheck(name + "-" + i + "-" + "Name", objs[i].kthid());
      addBoolNoCheck(name + "-" + i + "-" + "fuzzy", objs[i].fuzzy());
    }
  }

  /**
   * Adds a LinkedList of String values to the ug2 message as an array, one
   * parameter per item, in list order.
   *
   * @param list LinkedList of String values
   * @param name name of the array.
   * @throws Ug2Exception if the message exceeds the maximum allowed size
   */
  public void addLinkedList(LinkedList<String> list, String name) throws Ug2Exception {
    if ((list == null) || (name == null)) {
      return;
    }
    StringBuilder tag = new StringBuilder(name);
    int listSize = list.size();
    tag.append("-");
    int tagLen = tag.length();
    addString(tag.append("n").toString(), Integer.toString(listSize));
    for (int i = 0; i < listSize; i++) {
      tag.setLength(tagLen);
      // addString skips a null item, leaving no name-i tag. readArrayMandatory returns that item
      // as null, and readArrayNoThrow returns null for the whole array. Lists are never
      // compressed.
      addString(tag.append(i).toString(), list.get(i));
    }
  }

  /**
   * Adds a LinkedList of boolean values to the ug2 message as a boolean
   * array, in list order.
   * 
   * @param list LinkedList of boolean values
   * @param name name of the array.
   * @throws Ug2Exception if the message exceeds the maximum allowed size
   */
  public void addBoolLinkedList(LinkedList<Boolean> list, String name) throws Ug2Exception {
    if (list == null || name == null) {
      return;
    }
    // Booleans.toArray keeps list order.
    addArray(Booleans.toArray(list), name);
  }

  /**
   * Reads an array of {@link Ug2ChangeLogEntry}s from the UG2 message. The
   * name is only checked for null; the entries are read from the fixed log
   * tags.
   *
   * Internally, an array of {@link Ug2ChangeLogEntry} is just a regular object, and each attribute in it is
   * an array.
   *
   * @param name The tag defining the changelog array
   * @return Array of {@link Ug2ChangeLogEntry}
   * @throws Ug2Exception On exceptions when reading the data
   */
  public Ug2ChangeLogEntry[] readChangeLogEntryArray(String name) throws Ug2Exception {
    if (name == null) {
      return null;
    }
    // The name argument is only checked for null; the fields always come from the fixed log tags.
    // All thirteen arrays are indexed by dbVersion.length.
    String[] dbVersion = readArrayMandatory("logVersion");
    String[] changeLogTime = readArrayMandatory("logTime");
    String[] ug2class = readArrayMandatory("logClass");
    String[] kthid = readArrayMandatory("logKthid");
    String[] attribute = readArrayMandatory("logAttribute");
    String[] value = readArrayMandatory("logValue");
    String[] operation = readArrayMandatory("logOperation");
    String[] operator = readArrayMandatory("logOperator");
    String[] facility = readArrayMandatory("logFacility");
    String[] sessionId = readArrayMandatory("logSession");
    String[] changeLogRequest = readArrayMandatory("logRequest");
    String[] transactionId = readArrayMandatory("logTransaction");
    String[] transactionItem = readArrayMandatory("logTransactionItem");
    int n = dbVersion.length;
    Ug2ChangeLogEntry[] result = new Ug2ChangeLogEntry[n];
    for (int i = 0; i < n; i++) {
      result[i] = new Ug2ChangeLogEntry();
      // A non-numeric entry makes Long.parseLong throw NumberFormatException, not Ug2Exception.
      result[i].setDbVersion(Long.parseLong(dbVersion[i]));
      result[i].setTime(Long.parseLong(changeLogTime[i]));
      result[i].setUg2class(ug2class[i]);
      result[i].setKthid(kthid[i]);
      result[i].setAttribute(attribute[i]);
      result[i].setValue(value[i]);
      result[i].setOperation(operation[i]);
      result[i].setOperator(operator[i]);
      result[i].setFacility(facility[i]);
      result[i].setSession(sessionId[i]);
      result[i].setRequest(changeLogRequest[i]);
      result[i].setTransactionId(Long.parseLong(transactionId[i]));
      result[i].setTransactionItem(Long.parseLong(transactionItem[i]));
    }
    return result;
  }

  /**
   * Adds an array of {@link Ug2ChangeLogEntry}s to the UG2 message.
   *
   * @param array The array of {@link Ug2ChangeLogEntry}
   * @throws Ug2Exception On exceptions when writing the data
   */
  @Override
  public void addChangeLogEntryArray(Ug2ChangeLogEntry... array) throws Ug2Exception {
    // A null array writes thirteen arrays of length 0, so a reader finds every "-n" tag set to 0.
    int n = (array == null) ? 0 : array.length;
    // First create each array.
    String[] dbVersion = new String[n];
    String[] changeLogTime = new String[n];
    String[] ug2class = new String[n];
    String[] kthid = new String[n];
    String[] attribute = new String[n];
    String[] value = new String[n];
    String[] operation = new String[n];
    String[] operator = new String[n];
    String[] facility = new String[n];
    String[] sessionId = new String[n];
    String[] changeLogRequest = new String[n];
    String[] transactionId = new String[n];
    String[] transactionItem = new String[n];
    for (int i = 0; i < n; i++) {
      dbVersion[i] = Long.toString(array[i].getDbVersion());
      changeLogTime[i] = Long.toString(array[i].getTime());
      ug2class[i] = array[i].getUg2class();
      kthid[i] = array[i].getKthid();
      attribute[i] = array[i].getAttribute();
      value[i] = array[i].getValue();
      operation[i] = array[i].getOperation();
      operator[i] = array[i].getOperator();
      facility[i] = array[i].getFacility();
      sessionId[i] = array[i].getSession();
      changeLogRequest[i] = array[i].getRequest();
      transactionId[i] = Long.toString(array[i].getTransactionId());
      transactionItem[i] = Long.toString(array[i].getTransactionItem());
    }
    // Then add those arrays to this message
    addArray(dbVersion, "logVersion");
    addArray(changeLogTime, "logTime");
    // logClass, logKthid, logAttribute and logValue are also the atom tags. Adding atoms to the
    // same message replaces these four arrays.
    addArray(ug2class, "logClass");
    addArray(kthid, "logKthid");
    addArray(attribute, "logAttribute");
    addArray(value, "logValue");
    addArray(operation, "logOperation");
    addArray(operator, "logOperator");
    addArray(facility, "logFacility");
    addArray(sessionId, "logSession");
    addArray(changeLogRequest, "logRequest");
    addArray(transactionId, "logTransaction");
    addArray(transactionItem, "logTransactionItem");
  }
  
  /**
   * Reads an array of {@link Ug2Atom}s from the UG2 message. The name is
   * only checked for null; the atoms are read from the fixed log tags.
   *
   * @param name The tag defining the atom array
   * @return Array of {@link Ug2Atom}
   * @throws Ug2Exception On exceptions when reading the data
   */
  public Ug2Atom[] readAtomArray(String name) throws Ug2Exception {
    if (name == null) {
      return null;
    }
    
    // These are the same tags the change log uses. The result is sized from logClass.
    String[] ug2class = readArrayMandatory("logClass");
    String[] kthid = readArrayMandatory("logKthid");
    String[] attribute = readArrayMandatory("logAttribute");
    String[] value = readArrayMandatory("logValue");
    
    int n = ug2class.length;
    Ug2Atom[] result = new Ug2Atom[n];
    for (int i = 0; i < n; i++) {
      result[i] = new Ug2Atom(ug2class[i], attribute[i], kthid[i], value[i]);
    }
    return result;
  }

  /**
   * Adds an array of {@link Ug2Atom}s to the UG2 message.
   *
   * @param array The array of {@link Ug2Atom}
   * @throws Ug2Exception On exceptions when writing the data
   */
  @Override
  public void addAtomArray(Ug2Atom... array) throws Ug2Exception {
    int n = (array == null) ? 0 : array.length;
    String[] ug2class = new String[n];
    String[] attribute = new String[n];
    String[] kthid = new String[n];
    String[] value = new String[n];

    for (int i = 0; i < n; i++) {
      ug2class[i] = array[i].ug2class();
      attribute[i] = array[i].attribute();
      kthid[i] = array[i].kthid();
      value[i] = array[i].value();
    }
    addArray(ug2class, "logClass");
    addArray(attribute, "logAttribute");
    addArray(kthid, "logKthid");
    addArray(value, "logValue");
  }
  
  
  public Ug2BadValueInformation[] readBadValueInformationArray(String name) throws Ug2Exception {
    if (name == null) {
      return null;
    }
    int len = readIntMandatory(name + "-n");
    Ug2BadValueInformation[] result = new Ug2BadValueInformation[len];
    for (int i = 0; i < len; i++) {
      // Every field is optional here, because the writer's addString drops fields that are null.
      String ug2class = readStringNoThrow(name + "-" + i + "-class");
      String attribute = readStringNoThrow(name + "-" + i + "-attribute");
      String kthid = readStringNoThrow(name + "-" + i + "-object");
      String value = readStringNoThrow(name + "-" + i + "-value");
      String message = readStringNoThrow(name + "-" + i + "-message");
      result[i] = new Ug2BadValueInformation(ug2class, attribute, kthid, value, message);
    }
    return result;
  }

  /**
   * Adds a list of {@link Ug2BadValueInformation} objects to the message.
   * @param array Array of bad values to add
   * @param name value to use for the prefix of all tags in the list
   * @throws Ug2Exception When data can't be added to the message
   */
  @Override
  public void addBadValueInformationArray(Ug2BadValueInformation[] array, String name) throws Ug2Exception {
    int n;
    if(array == null) {
      n = 0;
    } else {
      n = array.length;
    }
    // A null array still writes name-n = 0.
    addInt(name+"-n", n);
    for(int i = 0; i < n; i++) {
      addString(name+"-"+i+"-class", array[i].ug2class());
      addString(name+"-"+i+"-attribute", array[i].attribute());
      addString(name+"-"+i+"-object", array[i].kthid());
      addString(name+"-"+i+"-value", array[i].value());
      addString(name+"-"+i+"-message", array[i].message());
    }
  }

  
  public Ug2GroupAdminProfile readGroupAdminProfile(String name) throws Ug2Exception {
    if (name == null) {
      return null;
    }        
    Ug2GroupAdminProfile profile = new Ug2GroupAdminProfile();
    profile.setCreator(readArrayMandatory("creator"));
    profile.setAdmin(readArrayMandatory("admin"));
    profile.setEditor(readArrayMandatory("editor"));
    return profile;
  }
  
  /**
   * Adds a single {@link Ug2GroupAdminProfile} object to the message.
   * @param profile group administration profile to be added
   * @throws Ug2Exception On exceptions when writing the data
   */
  @Override
  public void addGroupAdminProfile(Ug2GroupAdminProfile profile) throws Ug2Exception {    
    addArray(profile.getCreator(), "creator");
    addArray(profile.getAdmin(), "admin");
    addArray(profile.getEditor(), "editor");
  }
  
  /**
   * Reads a list of {@link Ug2AppData} objects from the message.
   * @param name Value to be used for the prefix of all tags in the list
   * @return Array of app data
   * @throws Ug2Exception When data can't be retrieved from the message
   */
  @Override
  public Ug2AppData[] readAppDataArray(String name) throws Ug2Exception {
    if(name == null) {
      return null;
    }
    int len = readIntMandatory(name+"-n");
    Ug2AppData[] result = new Ug2AppData[len];
    for (int i = 0; i < len; i++) {
      String system = readStringNoThrow(name + "-" + i + "-system");
      String user = readStringNoThrow(name + "-" + i + "-user");
      String tag = readStringNoThrow(name + "-" + i + "-tag");
      String value = readStringNoThrow(name + "-" + i + "-value");
      result[i] = new Ug2AppData(system, user, tag, value);
    }
    return result;
  }

  /**
   * Writes a list of {@link Ug2AppData} to the message.
   * @param array Array of app data to be added
   * @param name Value to be used for the prefix of all tags in the list
   * @throws Ug2Exception On exceptions when writing the data
   */
  @Override
  public void addAppDataArray(Ug2AppData[] array, String name) throws Ug2Exception {
    int n;
    if(array == null) {
      n = 0;
    } else {
      n = array.length;
    }
    addInt(name+"-n", n);
    for(int i = 0; i < n; i++) {
      addString(name+"-"+i+"-system", array[i].system());
      addString(name+"-"+i+"-user", array[i].user());
      addString(name+"-"+i+"-tag", array[i].tag());
      addString(name+"-"+i+"-value", array[i].value());
    }    
  }
  
  /**
   * Reads array of {@link Ug2OperationLogEntry} objects for the given object.
   * @param name Application specified prefix for tag-names
   * @return Array of operations performed on an object
   * @throws Ug2Exception On exceptions when reading the data
   */
  public Ug2OperationLogEntry[] readOperationLog(String name) throws Ug2Exception {
    if(name == null) {
      return null;
    }
    int len = readIntMandatory(name+"-n");
    Ug2OperationLogEntry[] result = new Ug2OperationLogEntry[len];
    for (int i = 0; i < len; i++) {
      // Only time and operation are mandatory. Operator, who and reason may have been dropped as
      // null by addOperationLog.
      long logTime = readLongMandatory(name + "-" + i + "-time");
      String operation = readStringMandatory(name + "-" + i + "-operation");
      String operator = readStringNoThrow(name + "-" + i + "-operator");
      String who = readStringNoThrow(name + "-" + i + "-who");
      String reason = readStringNoThrow(name + "-" + i + "-reason");
      result[i] = new Ug2OperationLogEntry(logTime, operation, operator, who, reason);
    }
    return result;
  }

  /**
   * Writes array of {@link Ug2OperationLogEntry} objects to the message
   * @param log List of operations
   * @param name Application specified prefix for tag-names
   * @throws Ug2Exception On exceptions when writing the data
   */
  @Override
  public void addOperationLog(Ug2OperationLogEntry[] log, String name) throws Ug2Exception {
    int n;
    if(log == null) {
      n = 0;
    } else {
      n = log.length;
    }
    addInt(name+"-n", n);
    for(int i = 0; i < n; i++) {
      addLong(name+"-"+i+"-time", log[i].time());
      addString(name+"-"+i+"-operation", log[i].operation());
      addString(name+"-"+i+"-operator", log[i].operator());
      addString(name+"-"+i+"-who", log[i].who());      
      addString(name+"-"+i+"-reason", log[i].reason());      
    }
  }
  
  /**
   * Reads a list of type {@link Ug2AccessType} objects from the message.
   * @param tag prefix of all tags in the list
   * @return array of access types
   * @throws Ug2Exception if a required parameter is missing or malformed.
   */
  public Ug2AccessType[] readAccessTypeArray(String tag) throws Ug2Exception {
    // All six flags are mandatory and must be exactly "true" or "false".
    int len = readIntMandatory(tag + "-n");
    Ug2AccessType[] at = new Ug2AccessType[len];
    for (int i = 0; i < len; i++) {
      at[i] = new Ug2AccessType();
      at[i].setName(readStringMandatory(tag + "-" + i + "-accessType"));
      at[i].setCanHaveClass(readBool(tag + "-" + i + "-canHaveClass"));
      at[i].setMustHaveClass(readBool(tag + "-" + i + "-mustHaveClass"));
      at[i].setCanHaveAttribute(readBool(tag + "-" + i + "-canHaveAttribute"));
      at[i].setMustHaveAttribute(readBool(tag + "-" + i + "-mustHaveAttribute"));
      at[i].setCanHaveKthid(readBool(tag + "-" + i + "-canHaveKthid"));
      at[i].setMustHaveKthid(readBool(tag + "-" + i + "-mustHaveKthid"));
    }
    return at;
  }
  
  /**
   * Adds a list of {@link Ug2AccessType} objects to the message.
   * @param array access types to add
   * @param tag prefix of all tags in the list
   * @throws Ug2Exception if the message limits are exceeded.
   */
  @Override
  public void addAccessTypeArray(Ug2AccessType[] array, String tag) throws Ug2Exception {
    int n = (array == null) ? 0 : array.length;
    addInt(tag + "-n", n);    
    for (int i = 0; i < n; i++) {
      addString(tag + "-" + i + "-accessType", array[i].getName());
      addBool(tag + "-" + i + "-canHaveClass", array[i].getCanHaveClass());
      addBool(tag + "-" + i + "-mustHaveClass", array[i].getMustHaveClass());
      addBool(tag + "-" + i + "-canHaveAttribute", array[i].getCanHaveAttribute());
      addBool(tag + "-" + i + "-mustHaveAttribute", array[i].getMustHaveAttribute());
      addBool(tag + "-" + i + "-canHaveKthid", array[i].getCanHaveKthid());
      addBool(tag + "-" + i + "-mustHaveKthid", array[i].getMustHaveKthid());
    }
  }

  /**
   * Same tag layout as doReadSessionInfo, where index -1 means no index. Roles go through
   * addArrayNoCheck, so they are never compressed.
   */
  private void doAddSessionInfoNoCheck(Ug2SessionInformation info, int index) {
      String prefix = "session-";
      if (index != -1) {
        prefix += index + "-";
      }
      addStringNoCheck(prefix + "sessionId", info.id());
      addLongNoCheck(prefix + "creationTime", info.created());
      addLongNoCheck(prefix + "lastAccessedTime", info.lastAccessed());
      addLongNoCheck(prefix + "lastActiveTime", info.lastActiveOperation());
      String operator = info.operator();
      if (operator != null) {
        addStringNoCheck(prefix + "operator", operator);
      }
      String facility = info.facility();
      if (facility != null) {
        addStringNoCheck(prefix + "facility", facility);
      }
      addArrayNoCheck(info.enabledRoles(), prefix + "erl");
    
  }
  
  
  @Override
  public void addSessionInfoNoCheck(Ug2SessionInformation info) {
    doAddSessionInfoNoCheck(info, -1);
  }
  
    
  /**
   * Adds an {@link Ug2SessionInformation} array to the message, each entry
   * with its index in the tag names.
   */
  @Override
  public void addSessionInfoArrayNoCheck(Ug2SessionInformation... array) {
    int n = array.length;
    // session-n is written first, then session-i-... for each entry.
    addIntNoCheck("session-n", n);
    for (int i = 0; i < n; i++) {
      doAddSessionInfoNoCheck(array[i], i);
    }
  }

  /**
   * Create a string representation of the Ug2 message. Useful for logging
   * purposes.
   * @return human readable string version of the UG2 message
   */
  @Override
  public String toString() {
    return toString("\n");
  }

  /**
   * Create a string representation of the Ug2 message. Useful for logging
   * purposes.
   * @param nameValueSeparator override separator. The default separator is \n.
   * @return human readable string version of the UG2 message
   */
  public String toString(String nameValueSeparator) {
    // Values are not URL-encoded, so '=', '&' or line breaks inside a value show up unescaped. The
    // output is for reading, not for parsing back. Keys come in map order, which is sorted for the
    // TreeMap.
    String separator = "\n";
    if (nameValueSeparator != null) {
      separator = nameValueSeparator;
    }
    StringBuilder out = new StringBuilder(msgParameters.keySet().size() * 25);
    for (String key : msgParameters.keySet()) {
      out.append(key).append("=").append(readStringNoThrow(key)).append(separator);
    }
    return out.toString();
  }

  /**
   * Read the key name for all parameters encoded in the message.
   *
   * @return all parameters in a set
   */
  public Set<String> parameters() {
    // This is the live key set of the backing map.
    return msgParameters.keySet();
  }

  /**
   * Read all message parameters as a map. The map is read-only. Remove and
   * add operations on it will generate exceptions. If the contents of the
   * object is changed thrugh Ug2Msg methods, for example when adding data,
   * the map will be updated automatically.
   * @return message parameters in a map
   */
  public Map<String, String> toMap() {
    // The view follows later changes made through this message.
    return Collections.unmodifiableMap(msgParameters);
  }

  /**
   * Set max number of UG2 parameters. The default is 256k. This can be used
   * by application to reduce the maximum number of items in a single message.
   * Setting this to 0 removes the limit.
   * @param max maximum number of parameters in a UG2 message object
   */
  public void setMaxParams(int max) {
    // Although this is an instance method, it sets the static limit for every Ug2Msg in the JVM,
    // including later parsing. Messages already over the new limit keep their contents; only later
    // adds are checked. A negative value becomes 0, which means no limit.
    maxParams = max < 0 ? 0 : max;
  }

  /**
   * Set max size of UG2 message. The default is 16MB. This can be used by
   * application to reduce the maximum size of a single message.
   * Setting this to 0 removes the limit.
   * @param max maximum size of UG2 message object
   */
  public void setMaxSize(int max) {
    // Sets the JVM-wide limit, with the same rules as setMaxParams.
    maxSize = max < 0 ? 0 : max;
  }

  /**
   * Determine how many fields the message contains.
   * @return the number of data fields in this UG2 message object.
   */
  public int getMessageParameterCount() {
    return msgParameters.size();
  }

  /**
   * Determine how many bytes of data the message contains.
   * @return number of bytes in this UG2 message object.
   */
  public int getCurSize() {
    // Counts only pairs that went through the add and remove methods. The constructor's direct
    // puts and a map set by parse are not included.
    return curSize;
  }

  /**
   * Compute message digest, which is the SHA-1 hash of all field names and
   * values in the message except the digest, the authenticator and the
   * calling host IP address. Can be used to verify message contents.
   *
   * @return SHA-1 hash for this message
   * @see #addMessageDigest()
   */
  public byte[] messageDigest() {
    try {
      // The cached digest is reused until an add or remove sets dirty. The cached array itself is
      // returned.
      if (dirty) {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Names and values are hashed in the map's iteration order, with no separators between
        // them. For the TreeMap that order is sorted by name, so the digest does not depend on the
        // order in which parameters were added. The three excluded tags can be added afterwards
        // without changing the digest.
        msgParameters.keySet().stream().filter((name) -> (!"messageDigest".equals(name)
                && !"authenticator".equals(name)
                && !"callingHostIPAddress".equals(name))).forEach((name) -> {
                  md.update(name.getBytes(StandardCharsets.UTF_8));
                  String value = readStringNoThrow(name);
                  md.update(value.getBytes(StandardCharsets.UTF_8));
                });
        // A SHA-1 digest is always 20 bytes, the size the authenticator layout reserves for it.
        messageDigest = md.digest();
        dirty = false;
      }
      return messageDigest;
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException("Can't create message digest, SHA-1 not supported", ex);
    }
  }

  /**
   * Compute message digest (see {@link #messageDigest()}) and store it in the
   * message, encoded as a Base64 string.
   *
   * @see #messageDigest()
   */
  public void addMessageDigest() {
    byte[] md = messageDigest();
    // 20 digest bytes encode to 28 Base64 characters. Call this after the last payload change,
    // setTime included, or the stored digest no longer matches the parameters.
    addStringNoCheck("messageDigest", new String(Base64.encodeBase64(md), StandardCharsets.UTF_8));
  }

  public byte[] readMessageDigest(String name) {
    // Null when the tag is absent. Otherwise the Base64-decoded bytes, 20 for a SHA-1 digest.
    String data = readStringNoThrow(name);
    if (data == null) {
      return null;
    }
    return Base64.decodeBase64(data.getBytes(StandardCharsets.UTF_8));
  }

  public byte[] readMessageDigest() {
    return readMessageDigest("messageDigest");
  }

  /**
   * Verifies the authenticator field of the message. The authenticator is
   * AES encrypted with the shared secret key and contains, in this order:
   * <ul>
   * <li>challenge</li>
   * <li>time</li>
   * <li>message digest</li>
   * </ul>
   *
   * The decrypted challenge is stored in this message. The time must match
   * the time field and the message digest must match the messageDigest field.
   *
   * This method expects the authenticator value to be exactly 32 bytes, or
   * doFinal() will fail.
   *
   * @param authenticatorKey shared secret key used in this connection
   * @throws Ug2Exception fails if the authenticator is wrong
   */
  public void checkAuthenticator(byte... authenticatorKey) throws Ug2Exception {
    SecretKey key = new SecretKeySpec(authenticatorKey, AUTHENTICATOR_ALGORITHM);
    String authenticator = readStringMandatory("authenticator");
    if (authenticator == null) {
      // This shuld have happened earlier, but better safe than sorry
      throw new Ug2Exception("No authenticator in reply from server");
    }
    byte[] ciphertext = Base64.decodeBase64(
            authenticator.getBytes(StandardCharsets.UTF_8));
    try {
      // With NoPadding, ciphertext whose length is not a multiple of 16 fails in doFinal. That
      // failure is reported as a failure to decrypt the authenticator.
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      // An AES key must be 16, 24 or 32 bytes long. Any other length makes init throw
      // InvalidKeyException, which ends up in the Ug2Exception below.
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] cleartext = cipher.doFinal(ciphertext);
      ByteBuffer buf = ByteBuffer.allocate(32);
      // Cleartext longer than 32 bytes does not fit this buffer, and put then throws
      // BufferOverflowException, which is not caught here.
      buf.put(cleartext);
      buf.rewind();
      // The decrypted challenge replaces this message's own challenge, so challenge() afterwards
      // returns the value from the authenticator.
      challenge = buf.getInt();
      long t = buf.getLong();
      // A wrong key still decrypts, but to unrelated bytes. A time that differs from the time
      // field is therefore reported as a wrong system key.
      if (readLongMandatory("time") != t) {
        throw new Ug2Exception("Wrong system key (password)", "AUTHFAIL");
      }
      byte[] md = new byte[20];
      buf.get(md);
      // The digest is compared with the messageDigest field as received, not with a digest
      // recomputed from the parameters here.
      if (!Arrays.equals(md, readMessageDigest())) {
        throw new Ug2Exception("Message digest in message does not match message digest in authenticator");
      }
    } catch (GeneralSecurityException e) {
      throw new Ug2Exception("Failed to decrypt authenticator", e);
    }
  }

  private static byte[] authenticator(SecretKey key, byte[] messageDigest, long time, int challenge) {
    try {
      // NoPadding needs input that is a multiple of the 16-byte block size, which the fixed
      // 32-byte layout gives. In ECB mode each of the two blocks is encrypted on its own.
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // The cleartext is exactly two AES blocks: 4 bytes of challenge, 8 of time and the 20-byte
      // SHA-1 digest, 4 + 8 + 20 = 32. ByteBuffer writes big-endian, and checkAuthenticator reads
      // the same fields back in the same order and widths. A digest longer than 20 bytes would not
      // fit this buffer.
      ByteBuffer buf = ByteBuffer.allocate(32);
      buf.putInt(challenge);
      buf.putLong(time);
      buf.put(messageDigest);
      byte[] cleartext = new byte[32];
      buf.rewind();
      buf.get(cleartext);
      return cipher.doFinal(cleartext);
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException("Can't create authenticator", ex);
    }
  }

  /**
   * Add an encrypted session key to the message.
   *
   * @param sessionKey the clear-text session key
   * @param keyMaterial system secret used to encrypt the session key
   * @see #readSessionKey
   */
  public void addSessionKey(byte[] sessionKey, byte... keyMaterial) {
    byte[] ciphertext;
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      // With NoPadding the session key must be a multiple of 16 bytes, or doFinal throws and this
      // becomes a RuntimeException. The "sessionKey" tag is shared with the other addSessionKey,
      // so the later call wins.
      SecretKey key = new SecretKeySpec(keyMaterial, Ug2Msg.AUTHENTICATOR_ALGORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      ciphertext = cipher.doFinal(sessionKey);
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException("Can't encrypt session key", ex);
    }
    addStringNoCheck("sessionKey", new String(Base64.encodeBase64(ciphertext), StandardCharsets.UTF_8));
  }

  /**
   * Read and decrypt the session key in the message.
   *
   * @param keyMaterial system secret used to decrypt the session key
   * @return the clear-text session key or null if the message has none
   * @throws Ug2Exception if the session key can't be decrypted
   * @see #addSessionKey(byte[], byte...)
   */
  public byte[] readSessionKey(byte... keyMaterial) throws Ug2Exception {
    String sessionKey = readStringNoThrow("sessionKey");
    if (sessionKey == null) {
      return null;
    }
    byte[] ciphertext = Base64.decodeBase64(sessionKey.getBytes(StandardCharsets.UTF_8));
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      SecretKey key = new SecretKeySpec(keyMaterial, Ug2Msg.AUTHENTICATOR_ALGORITHM);
      cipher.init(Cipher.DECRYPT_MODE, key);
      // The same keyMaterial as in addSessionKey is needed. A wrong key raises no error here; it
      // just yields different bytes.
      return cipher.doFinal(ciphertext);
    } catch (GeneralSecurityException e) {
      throw new Ug2Exception("Failed to decrypt session key", e);
    }
  }

  /**
   * Add authenticator to the Ug2Msg.
   *
   * @param keyMaterial system secret used to encrypt authenticator
   */
  public void addAuthenticator(byte... keyMaterial) {
    SecretKey key = new SecretKeySpec(keyMaterial, AUTHENTICATOR_ALGORITHM);
    // The authenticator takes the time field and the challenge as they are at this call, so
    // setTime or addTime must come first; until then time is -1. The digest is recomputed from the
    // current parameters. The receiver only accepts the message if the messageDigest field holds
    // that same digest, so addMessageDigest must run after the last payload change.
    byte[] auth = authenticator(key, messageDigest(), time, challenge);
    // 32 bytes of ciphertext encode to 44 Base64 characters. "authenticator" is excluded from the
    // digest, so adding it does not change messageDigest().
    addStringNoCheck("authenticator", new String(Base64.encodeBase64(auth), StandardCharsets.UTF_8));
  }

  /**
   * add a time value
   * @param timeAdjust to be added to system time in milliseconds
   */
  public void addTime(long timeAdjust) {
    // The time is kept both in the field, for addAuthenticator, and as the "time" tag that
    // checkAuthenticator compares against. A timeAdjust of 1000 stamps the message one second
    // ahead of the local clock. Calling again replaces both.
    time = System.currentTimeMillis() + timeAdjust;
    addLongNoCheck("time", time);
  }

  /**
   * Set time in milliseconds when we created the message to the current
   * system time.
   */
  public void setTime() {
    addTime(0);
  }

  /**
   * Challenge is used for the authenticator. It's not used anywhere else.
   *
   * @return challenge value
   */
  public int challenge() {
    return challenge;
  }

  /**
   * Set a challenge value manually. The challenge is included in the
   * authenticator.
   *
   * @param challenge challenge for use in authenticator
   */
  public void setChallenge(int challenge) {
    // Only has an effect if called before addAuthenticator.
    this.challenge = challenge;
  }

  /**
   * Adds the classes of a UG2 schema to the message.
   *
   * @param schema Ug2 Schema object
   * @throws Ug2Exception in case invalid input
   */
  @Override
  public void addSchema(Ug2Schema schema) throws Ug2Exception {
    // Tags follow class-n, class-i-name, class-i-attribute-n and
    // class-i-attribute-j-attributeName, and so on.
    Ug2ClassInformation[] classes = schema.classes();
    int nClasses = classes.length;
    addInt("class-n", nClasses);
    for (int i = 0; i < nClasses; i++) {
      addClassInformation("class-" + i, classes[i]);
    }
  }

  /**
   * Reads the UG2 schema from the reply.
   *
   * @return the schema.
   * @throws Ug2Exception if schema information is not present in the reply.
   */
  public Ug2Schema readSchema() throws Ug2Exception {
    int nClasses = readIntMandatory("class-n");
    Ug2ClassInformation[] classes = new Ug2ClassInformation[nClasses];
    for (int i = 0; i < nClasses; i++) {
      classes[i] = readClassInformation("class-" + i);
    }
    return new Ug2Schema(classes);
  }

  /**
   * Adds class information to the UG2 request.
   *
   * @param tagBase unique identifier for this class tag
   * @param classInfo Ug2 class information object
   * @throws Ug2Exception in case of invalid input
   */
  public void addClassInformation(String tagBase, Ug2ClassInformation classInfo) throws Ug2Exception {
    String name = classInfo.name();
    assert name != null : "Ug2ClassInformation name can't be null";
    addString(tagBase + "-name", name);
    Ug2AttributeInformation[] attrs = classInfo.attributes();
    assert attrs != null : "Ug2Class " + classInfo.name() + " must have at least one attribute";
    int nAttrs = attrs.length;
    addInt(tagBase + "-" + "attribute" + "-n", nAttrs);
    for (int i = 0; i < nAttrs; i++) {
      addAttributeInformation(tagBase + "-" + "attribute" + "-" + i, attrs[i]);
    }
  }

  /**
   * Recreates a specific class description by using methods in this class to
   * read in the different parameters of the class description {@link  Ug2ClassInformation}.
   *
   * @param tagBase The unique identifier for this tag
   * @return the ug2ClassInformation object.
   * @throws Ug2Exception if the parameter doesn't exist (except for a few
   * obvious optional parameters).
   */
  public Ug2ClassInformation readClassInformation(String tagBase) throws Ug2Exception {
    String className = readStringMandatory(tagBase + "-name");
    int nAttrs = readIntMandatory(tagBase + "-" + "attribute" + "-n");
    Ug2AttributeInformation[] attrs = new Ug2AttributeInformation[nAttrs];
    for (int i = 0; i < nAttrs; i++) {
      // The class name is the fallback class for attributes that have no attributeClass tag.
      attrs[i] = readAttributeInformation(tagBase + "-" + "attribute" + "-" + i, className);
    }
    return new Ug2ClassInformation(className, attrs);
  }

  /**
   * Add attribute information to the UG2 request.
   *
   * @param tagBase unique identifier for this tag
   * @param attrInfo Ug2AttributeInformation Object
   * @throws Ug2Exception in case of invalid input
   */
  public void addAttributeInformation(String tagBase, Ug2AttributeInformation attrInfo) throws Ug2Exception {
    // addString and addLongObject skip null strings and null domain bounds, and the reader reads
    // those tags as optional. attributeName and the nine boolean flags are mandatory on the
    // reading side.
    addString(tagBase + "-" + "attributeClass", attrInfo.ug2class());
    addString(tagBase + "-" + "attributeName",
            attrInfo.name());
    addString(tagBase + "-" + "attributeLabel_en", attrInfo.label_en());
    addString(tagBase + "-" + "attributeLabel_sv", attrInfo.label_sv());
    addString(tagBase + "-" + "attributeDescription", attrInfo.description());
    addBool(tagBase + "-" + "attributeNotNull", attrInfo.notnull());
    addBool(tagBase + "-" + "attributeMultiVal", attrInfo.multival());
    addBool(tagBase + "-" + "attributeUniq", attrInfo.uniq());
    addString(tagBase + "-" + "attributeDomain",
            attrInfo.domain());
    addString(tagBase + "-" + "attributeDomainClass",
            attrInfo.domainClass());
    addString(tagBase + "-" + "attributeDomainChars",
            attrInfo.domainChars());
    addLongObject(tagBase + "-" + "attributeDomainMin",
            attrInfo.domainMin());
    addLongObject(tagBase + "-" + "attributeDomainMax", attrInfo.domainMax());
    addBool(tagBase + "-" + "attributeAutoCreate", attrInfo.autoCreate());
    addBool(tagBase + "-" + "attributeAutoDelete", attrInfo.autoDelete());
    addBool(tagBase + "-" + "attributeSpecial", attrInfo.special());
    addBool(tagBase + "-" + "attributePseudo", attrInfo.pseudo());
    addBool(tagBase + "-" + "attributeCaseInsensitive", attrInfo.caseInsensitive());
  }

  /**
   * Recreates a specific class attribute description by using methods in this
   * class to read in the different parameters of the class description
   * {@link  Ug2AttributeInformation}.
   *
   * @param tagBase The unique identifier for this tag
   * @return the ug2AttributeInformation object.
   * @throws Ug2Exception if the parameter doesn't exist (except for a few
   * obvious optional parameters).
   */
  public Ug2AttributeInformation readAttributeInformation(String tagBase) throws Ug2Exception {
    return readAttributeInformation(tagBase, null);
  }

  /**
   * Recreates a specific class attribute description by using methods in this
   * class to read in the different parameters of the class description
   * {@link  Ug2AttributeInformation}. The <code>originalUg2Class</code> is
   * used as the UG2 class of the attribute when the message does not
   * contain one.
   *
   * @param tagBase The unique identifier for this tag
   * @param originalUg2Class default UG2 class of the attribute
   * @return the ug2AttributeInformation object.
   * @throws Ug2Exception if the parameter doesn't exist (except for a few
   * obvious optional parameters).
   */
  public Ug2AttributeInformation readAttributeInformation(String tagBase,
          String originalUg2Class) throws Ug2Exception {
    String name = readStringMandatory(tagBase + "-" + "attributeName");
    String description = readStringNoThrow(tagBase + "-"
            + "attributeDescription");
    String label_en = readStringNoThrow(tagBase + "-"
            + "attributeLabel_en");
    String label_sv = readStringNoThrow(tagBase + "-"
            + "attributeLabel_sv");
    boolean notnull = readBool(tagBase + "-" + "attributeNotNull");
    boolean multival = readBool(tagBase + "-" + "attributeMultiVal");
    boolean uniq = readBool(tagBase + "-" + "attributeUniq");
    String domain = readStringNoThrow(tagBase + "-"
            + "attributeDomain");
    String domainClass = readStringNoThrow(tagBase + "-"
            + "attributeDomainClass");
    String domainChars = readStringNoThrow(tagBase + "-"
            + "attributeDomainChars");
    Long domainMin = readLongObject(tagBase + "-"
            + "attributeDomainMin");
    Long domainMax = readLongObject(tagBase + "-"
            + "attributeDomainMax");
    boolean autoCreate = readBool(tagBase + "-"
            + "attributeAutoCreate");
    boolean autoDelete = readBool(tagBase + "-"
            + "attributeAutoDelete");
    boolean special = readBool(tagBase + "-" + "attributeSpecial");
    boolean pseudo = readBool(tagBase + "-" + "attributePseudo");
    boolean caseInsensitive = readBool(tagBase + "-" + "attributeCaseInsensitive");
    String ug2class = readStringNoThrow(tagBase + "-" + "attributeClass");
    // The class read from the message takes precedence; originalUg2Class is used only when the tag
    // is missing.
    if (ug2class == null) {
      ug2class = originalUg2Class;
    }
    if (ug2class == null) {
      throw new Ug2Exception("Can't determine class when reading attribute information for tag: " + tagBase, "INTERNALERROR");
    }
    return new Ug2AttributeInformation(ug2class, name, label_en, label_sv,
            description, uniq, multival, notnull, domain, domainClass,
            domainChars, domainMin, domainMax, autoCreate, autoDelete,
            special, pseudo, caseInsensitive);
  }

  /**
   * Compresses the data result and adds it Base64 encoded as the parameter
   * value-attributeIndex.
   * 
   * @param attributeIndex the number in for each result set.
   * @param encodedDataResult the data to compress and add.
   * @throws Ug2Exception if something goes wrong when compressing encodedDataResult.
   */
  public void addDataResult(int attributeIndex, byte... encodedDataResult) throws Ug2Exception {
    // The value is stored under value-attributeIndex as Base64 of the deflated bytes;
    // readDataResult reverses this.
    try {
      byte[] compressedData = compress(encodedDataResult);
      byte[] encodedData = Base64.encodeBase64(compressedData);
      String data = new String(encodedData, StandardCharsets.UTF_8);
      if (data.length() == 0) {
        throw new Ug2Exception("Array compression on server failed unexpectedly", "SERVERERROR");
      }
      addString("value-" + attributeIndex, data);
    } catch (UnsupportedEncodingException e) {
      throw new Ug2Exception("Failed to base-64 encode compressed data result", e);
    } catch (IOException e) {
      throw new Ug2Exception("Failed to compress data result", e);
    }
  }

  /**
   * Add values to UG2 request. The values of all objects with a non-null
   * kthid are serialized and added in compressed form under the name
   * value-attributeIndex.
   *
   * @param objectKthid list of kthids
   * @param attributeIndex the array number for each result set.
   * @param valueslist return values
   * @throws Ug2Exception if serializing or {@link #addDataResult} fails.
   */
  @Override
  public void addValues(String[] objectKthid, int attributeIndex, String[][] valueslist) throws Ug2Exception {
    // Format of data, compressed as a whole:
    //
    // for each object, a block: nvalues [(utfsize utfvalue)]
    //
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Example: kthids {"a", null, "b"} with values {"x"} and {"y","z"} give int 1, UTF "x", int 2,
    // UTF "y", UTF "z", that is 4 + 3 + 4 + 3 + 3 = 17 bytes before deflating.
    DataOutputStream dos = new DataOutputStream(baos);
    for (int objIndex = 0; objIndex < objectKthid.length; objIndex++) {
      // Rows with a null kthid are skipped entirely, and no object count is written, so a reader
      // must skip the same rows. writeUTF throws UTFDataFormatException for a value over 65535
      // encoded bytes.
      if (objectKthid[objIndex] != null) {
        String[] values = valueslist[objIndex];
        try {
          int nValues = values.length;
          dos.writeInt(nValues);
          for (String value : values) {
            dos.writeUTF(value);
          }
        } catch (IOException e) {
          throw new Ug2Exception("Failed to compress result data", e);
        }
      }
    }
    try {
      dos.flush();
      dos.close();
    } catch (IOException e) {
      throw new Ug2Exception("Failed to compress result data", e);
    }
    addDataResult(attributeIndex, baos.toByteArray());
  }

  
  @Override
  public void addLookupValues(String[][] values) throws Ug2Exception {  
    addInt("numOfLookupValues", values.length);
    // One array per row, as object-0, object-1 and so on. Each goes through addArray, so rows of
    // three or more are compressed. The row count is stored under numOfLookupValues.
    StringBuilder objectIdTag = new StringBuilder("object").append("-");
    int objectIdTagLen = objectIdTag.length();        
    for (int valIndex = 0; valIndex < values.length; valIndex++) {
      objectIdTag.setLength(objectIdTagLen);
      objectIdTag.append(valIndex);
      addArray(values[valIndex], objectIdTag.toString());      
    }
  }
  
  /**
   * Adds the current session key, encrypted with the given session key, to
   * the message together with the version of the current session key.
   */
  @Override
  public void addSessionKey(SessionKey currentSessionKey, SessionKey sessionKey) {
    byte[] ciphertext;
    try {
      // The current key is encrypted under sessionKey. Its version is sent unencrypted as
      // sessionKeyVersion.
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      SecretKey key = new SecretKeySpec(sessionKey.getKey(), Ug2Msg.AUTHENTICATOR_ALGORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      ciphertext = cipher.doFinal(currentSessionKey.getKey());
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException("Can't encrypt session key", ex);
    }
    addStringNoCheck("sessionKey", new String(Base64.encodeBase64(ciphertext), StandardCharsets.UTF_8));
    addLongNoCheck("sessionKeyVersion", currentSessionKey.getKeyVersion());
  }
  

  /**
   * Reads a compressed data result and returns the decompressed bytes.
   *
   * @param attributeIndex the number for each result set.
   * @return The decompressed data.
   * @throws Ug2Exception if the parameter is missing or decompress fails.
   */
  public byte[] readDataResult(int attributeIndex) throws Ug2Exception {
    // A missing tag throws. The result is the raw serialized bytes, not parsed any further.
    String data = readStringMandatory("value-" + attributeIndex);
    try {
      return decompress(Base64.decodeBase64(data.getBytes(StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new Ug2Exception("Failed to expand compressed data result", e);
    }
  }

  /**
   * Compresses an array of raw bytes into a byte blob.
   *
   * @param bytes array of data to compress.
   * @return byte array containing compressed data.
   * @throws IOException if it fails to compress the bytes.
   */
  private static byte[] compress(byte... bytes) throws IOException {
    // Create the compressor with the default level of compression
    Deflater defl = new Deflater();
    // Give the compressor the data to compress
    defl.setInput(bytes);
    // Finish the data
    defl.finish();
    // Create an expandable byte array to hold the compressed data.
    // It is not necessary that the compressed data will be smaller than
    // the uncompresed data.
    // Compress the data
    boolean done = false;
    // The default Deflater writes zlib format, which the default Inflater in decompress expects.
    // The loop stops at the first call that fills less than the whole 256-byte buffer.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while (!done) {
      byte[] buf = new byte[256];
      int bufnum = defl.deflate(buf);
      bos.write(buf, 0, bufnum);
      if (bufnum < buf.length) {
        done = true;
      }
    }
    // end() releases the native memory held by the Deflater.
    defl.end();
    bos.flush();
    bos.close();
    return bos.toByteArray();
  }

  /**
   * Decomporesses an byte array.
   *
   * @param bytes array of data to decompress.
   * @return byte[] an array of decompressed data.
   * @throws IOException if the conversion fails.
   */
  private static byte[] decompress(byte... bytes) throws IOException {
    // Create the decompressor and give it the data to compress
    Inflater infl = new Inflater();
    // The same loop as compress: output of 600 bytes comes as 256, 256 and 88, and the loop stops.
    infl.setInput(bytes);
    // Decompress the bytes
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    boolean done = false;
    while (!done) {
      byte[] buf = new byte[256];
      try {
        int bufnum = infl.inflate(buf);
        bos.write(buf, 0, bufnum);
        if (bufnum < buf.length) {
          done = true;
        }
      } catch (DataFormatException ex) {
        // The Inflater is ended before throwing, so its native memory is released on this path
        // too.
        infl.end();
        throw new IOException("Corrupt compressed data", ex);
      }
    }
    // finished() is false when the input ran out before the stream's end marker. That case is
    // reported as truncated data.
    boolean complete = infl.finished();
    infl.end();
    if (!complete) {
      throw new IOException("Truncated compressed data");
    }
    return bos.toByteArray();
  }

  /**
   * Serializes an array of Strings and compresses the result.
   *
   * @param data an array of strings.
   * @return byte array containing compressed data.
   * @throws IOException if compression on any String fails.
   */
  private static byte[] compress(String... data) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    for (String aData : data) {
      if (aData == null) {
        // A null item is written as a 2-byte -1 in place of the UTF length prefix. The decompress
        // side reads it back as null.
        dos.writeShort(-1);
      } else {
        // writeUTF rejects strings over 65535 encoded bytes with UTFDataFormatException, an
        // IOException.
        dos.writeUTF(aData);
      }
    }
    dos.flush();
    dos.close();
    return compress(baos.toByteArray());
  }

  /**
   * Decompresses an array of Strings.
   *
   * @param compressed the compressed data.
   * @param n length of the new array.
   * @return String[] The decompressed Strings.
   * @throws IOException if decompression fails.
   */
  private static String[] decompress(byte[] compressed, int n) throws IOException {
    String[] data = new String[n];
    ByteArrayInputStream bais = new ByteArrayInputStream(decompress(compressed));
    DataInputStream dis = new DataInputStream(bais);
    for (int i = 0; i < n; i++) {
      // mark and reset peek at the length: reset rewinds the two bytes so readUTF reads them again
      // as its own prefix.
      dis.mark(4);
      // UTF String has a short at the beginning that says what the length ahead is.   
      int len = dis.readShort();
      if (len == -1) {
        data[i] = null;
      } else {
        dis.reset();
        data[i] = dis.readUTF();
      }
    }
    return data;
  }
  
  /**
   * Decodes the same way as decompress(byte[], int), into a list.
   */
  private static List<String> decompressList(byte[] compressed, int n) throws IOException {
    List<String> data = new ArrayList<>(n);
    ByteArrayInputStream bais = new ByteArrayInputStream(decompress(compressed));
    DataInputStream dis = new DataInputStream(bais);
    for (int i = 0; i < n; i++) {
      dis.mark(4);
      // UTF String has a short at the beginning that says what the length ahead is.   
      int len = dis.readShort();
      if (len == -1) {
        data.add(i, null);
      } else {
        dis.reset();
        data.add(i, dis.readUTF()); 
      }
    }
    return data;
  }

  /**
   * Get requestIdBase.
   */
  public String getRequestIdBase() {
    return requestIdBase;
  }

  /**
   * Set requestIdBase. Internal method.
   *
   * Sets the (optional) client-provided base string for the request id.
   * The string is truncated to MAX_CLIENT_REQ_ID_LEN (16) characters.
   */
  public void setRequestIdBase(String requestIdBase) {
    // A 20-character base keeps its first 16 chars. The limit counts UTF-16 chars and only affects
    // IDs built afterwards.
    String computedRequestIdBase = requestIdBase;
    if (computedRequestIdBase != null) {
      if (computedRequestIdBase.length() > MAX_CLIENT_REQ_ID_LEN) {
        computedRequestIdBase = computedRequestIdBase
                .substring(0, MAX_CLIENT_REQ_ID_LEN);
      }
    }

    this.requestIdBase = computedRequestIdBase;
  }

  /**
   * Replaces the message parameters with the given map.
   * <br>Example: Map (k1, v1),(k2,v2) -> msgParameters (k1,v1),(k2,v2)
   * @param resultMap the new message parameters.
   */
  public void parse(Map<String, String> resultMap) {
    // The given map becomes the backing store and is not copied. Its own ordering then governs
    // write(), toString() and the digest. curSize and the cached digest are not updated.
    msgParameters = resultMap;
  }

  /**
   * Write content of this message, URL-encoded, to the specified writer.
   * @param writer the destination of the message
   * @throws java.io.IOException if writing fails
   */
  public void write(Writer writer) throws IOException {
    // Pairs are joined by '&' in map order and followed by one '\n', the shape the stream
    // constructor parses. An empty message writes just "\n", which parses back as empty. Names and
    // values are UTF-8 encoded, and URLEncoder turns spaces into '+', which URLDecoder turns back.
    for (Iterator<String> it = msgParameters.keySet().iterator(); it.hasNext();) {
      String name = it.next();
      String value = readStringNoThrow(name);
      try {
        writer.append(URLEncoder.encode(name, StandardCharsets.UTF_8.name()))
                .append("=")
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
      } catch (UnsupportedEncodingException ignored) {
        // UTF-8 is always supported on Java, so this branch does not run.
        writer.append(name).append("=").append(value);
      }
      if (it.hasNext()) {
        writer.append("&");
      }
    }
    // terminate the message with a newline
    writer.append("\n");
    writer.flush();
  }


}
