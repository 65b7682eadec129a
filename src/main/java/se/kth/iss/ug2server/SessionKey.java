package se.kth.iss.ug2server;

import java.time.Duration;
import java.time.Instant;

/**
 * Holds a session key with its version and creation time; the key array is kept as given, not
 * copied.
 */
public class SessionKey {

    public static final int SESSION_KEY_AGE_MAX = 36;
	private final byte[] key;
	private final long keyVersion;
	private final Instant creationTime;
	
	public SessionKey(byte[] key, long keyVersion, Instant creationTime) {
		this.key = key;
		this.keyVersion = keyVersion;
		this.creationTime = creationTime;
	}
	
	/**
	 * Get the key.
	 */
	public byte[] getKey() {
		return key;
	}
	/**
	 * Get the version number for this key.
	 */
	public long getKeyVersion() {
		return keyVersion;
	}
	
	/**
	 * @return True if session key is too old
	 */
	public boolean expired() {
		// Expired once more than 36 seconds have passed since creation.
		return creationTime.plusSeconds(SESSION_KEY_AGE_MAX).isBefore(Instant.now());
	}
	
	/**
	 * Age in milliseconds; it is negative if the creation time is in the future.
	 */
	public long getAge() {
		return Duration.between(creationTime, Instant.now()).toMillis();
	}
	
	/**
	 * Old after 5 seconds, well before the key expires.
	 */
	public boolean isOld() {
		return creationTime.plusSeconds(5).isBefore(Instant.now());
	}
}
