package local.libretv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpdateRulesTest {
  private static final String HASH = "a".repeat(64);

  @Test public void onlyPublicHttpsNamesOnTheStandardPortPass() {
    assertEquals("updates.example", UpdatePolicy.https("https://updates.example:443/a.apk").getHost());
    for (String bad : new String[] {"http://updates.example/a", "https://127.0.0.1/a", "https://[::1]/a",
        "https://localhost/a", "https://tv.local/a", "https://updates.example:8443/a",
        "https://user@updates.example/a", "https://updates.example/a#x", null}) {
      assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> UpdatePolicy.https(bad));
    }
  }

  @Test public void releaseFieldsMustBeInRange() {
    UpdatePolicy.fields("p", "p", 13, "1.0", 1024, HASH, 28);
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.fields("q", "p", 13, "1.0", 1024, HASH, 28));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.fields("p", "p", 0, "1.0", 1024, HASH, 28));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.fields("p", "p", 13, "1\n0", 1024, HASH, 28));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.fields("p", "p", 13, "1.0", 1023, HASH, 28));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.fields("p", "p", 13, "1.0", 1024, "z" + HASH.substring(1), 28));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.fields("p", "p", 13, "1.0", 1024, HASH, 27));
  }

  @Test public void networkFailuresRetryTwiceWithGrowingWaitsAndOthersDoNot() throws Exception {
    List<Integer> attempts = new ArrayList<>();
    long[] slept = {0};
    IOException failure = assertThrows(IOException.class, () -> UpdateDownloadRetry.run(attempt -> {
      attempts.add(attempt);
      throw new IOException("reset");
    }, () -> false, () -> false, millis -> slept[0] += millis));
    assertEquals(List.of(1, 2, 3), attempts);
    assertEquals(3000, slept[0]);
    assertEquals("reset", failure.getCause().getMessage());

    attempts.clear();
    assertThrows(UpdateDownloadRetry.ValidationFailure.class, () -> UpdateDownloadRetry.run(attempt -> {
      attempts.add(attempt);
      throw new UpdateDownloadRetry.ValidationFailure("hash");
    }, () -> false, () -> false, millis -> { }));
    assertEquals(List.of(1), attempts);
    assertThrows(UpdateDownloadRetry.Cancelled.class,
        () -> UpdateDownloadRetry.run(attempt -> { }, () -> true, () -> true, millis -> { }));
    assertThrows(UpdateDownloadRetry.Deadline.class,
        () -> UpdateDownloadRetry.run(attempt -> { }, () -> false, () -> true, millis -> { }));
  }
}
