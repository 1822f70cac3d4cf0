/*
 * Runs a download step up to three times, retrying only plain IOExceptions and rethrowing
 * validation, cancellation and deadline failures at once. The cancel and timeout suppliers are
 * polled before each attempt, after each failure and before each backoff tick, raising Cancelled
 * or Deadline. Backoff grows with the attempt: 10 × 100 ms after the first failure, 20 × 100 ms
 * after the second. A third IOException is wrapped with a message for the user.
 */
package local.libretv.mobile;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Bounded retry policy for update downloads. */
public final class UpdateDownloadRetry {
  public interface Transfer {
    /**
     * Receives the 1-based attempt number; exceptions other than IOException propagate without
     * retry.
     */
    void run(int attempt) throws Exception;
  }

  public interface Sleeper {
    void waitMillis(long duration) throws InterruptedException;
  }

  /** Temporary network failures retry; validation failures never do. */
  public static final class ValidationFailure extends IOException {
    public ValidationFailure(String message) { super(message); }
  }

  public static final class Cancelled extends IOException {
    public Cancelled() { super("取消下载"); }
  }

  public static final class Deadline extends IOException {
    public Deadline() { super("下载用时过长，请稍后重试"); }
  }

  private UpdateDownloadRetry() {}

  public static void run(
      Transfer transfer, BooleanSupplier cancelled,
      BooleanSupplier timedOut, Sleeper sleeper) throws Exception {
    for (int attempt = 1; attempt <= 3; attempt++) {
      guard(cancelled, timedOut);
      try {
        transfer.run(attempt);
        return;
      } catch (ValidationFailure | Cancelled | Deadline failure) {
        throw failure;
      } catch (IOException failure) {
        guard(cancelled, timedOut);
        if (attempt == 3) throw new IOException("下载连接中断，请稍后重试", failure);
        // Wait in small slices so cancellation and the download deadline remain responsive.
        for (int tenth = 0; tenth < attempt * 10; tenth++) {
          guard(cancelled, timedOut);
          sleeper.waitMillis(100);
        }
      }
    }
  }

  /**
   * Cancellation is checked before the deadline, so Cancelled wins when both hold.
   */
  private static void guard(
      BooleanSupplier cancelled, BooleanSupplier timedOut)
      throws IOException {
    if (cancelled.getAsBoolean()) throw new Cancelled();
    if (timedOut.getAsBoolean()) throw new Deadline();
  }
}
