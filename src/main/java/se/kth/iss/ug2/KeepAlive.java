package se.kth.iss.ug2;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * When doing external registrations, the registering system should
 * maintain session by regular keepalive messages. This class keeps track
 * of such sessions to send keepalive messages on the registering system's
 * behalf. The registering system is supposed to set the time wait until
 * forgetting about a session.
 */
public class KeepAlive {
  /**
   * Copy-on-write list, so the keepalive task can iterate while clients are added or removed from
   * other threads.
   */
  private final List<Ug2Client> clients = new CopyOnWriteArrayList<>();
    private final long keepaliveInterval;
    private final long maxUnusedTime;

    /**
     *
     * @param keepaliveInterval
     *            The interval in seconds between keepalives.
     * @param maxUnusedTime
     *            How long to wait from the last time we saw the client calling libUg2 within the client's
     *            defined session timeout before forgetting about it. This value is in seconds.
     */
    public KeepAlive(long keepaliveInterval, long maxUnusedTime) {
        this.keepaliveInterval = keepaliveInterval;
        this.maxUnusedTime = maxUnusedTime;
    }

    synchronized void addClient(Ug2Client client) {
        clients.add(client);
    }

    synchronized void removeClient(Ug2Client client) {
      clients.remove(client);
    }

    /**
     * Sends a keepalive only to clients used within the last maxUnusedTime seconds; clients unused
     * for longer are forgotten.
     */
    public void keepalive() {
      clients.stream()
        .filter(this::matchUnused)
        .forEach(Ug2Client::sendKeepAlive);
    }

    private boolean matchUnused(Ug2Client client) {
        // For example, with maxUnusedTime 300, a client last accessed 100 seconds ago matches and
        // one accessed 400 seconds ago does not.
        return client.getLastAccessed().isAfter(Instant.now().minusSeconds(maxUnusedTime));
    }

    void startKeepAlive(ScheduledExecutorService keepAliveService) {
      // First run is immediate; each next run starts keepaliveInterval seconds after the previous
      // one ends.
      keepAliveService.scheduleWithFixedDelay(this::keepalive, 0, keepaliveInterval, TimeUnit.SECONDS);
    }

    /*
     * Stop library keepalive against server by cancelling sessions
     */
    public void stopKeepAlive() {
      // Iterating a copy-on-write list works on a snapshot, so removing entries inside the loop
      // does not disturb the iteration.
      for (Ug2Client client : clients) {
        clients.remove(client);
        client.closeSession("KeepAlive-" + client.sessionId());
      }
    }
}
