/*
 * Checks update manifest data: https parses a URL string and accepts only HTTPS on the default
 * port to a named public host, while fields checks package identity and the numeric and text
 * fields of a release. Both reject input by throwing IllegalArgumentException with a user-facing
 * message and return normally otherwise.
 */
package local.libretv.mobile;

import java.net.URI;
import java.util.Locale;

/** Validation rules for update manifests. */
public final class UpdatePolicy {
  /**
   * 512 MiB, that is 536,870,912 bytes, the upper bound for apkSize.
   */
  public static final long MAX_APK_BYTES = 512L * 1024L * 1024L;

  private UpdatePolicy() { }

  /** Accepts only a canonical public HTTPS endpoint and rejects URI ambiguities. */
  public static URI https(String value) {
    if (value == null || value.length() > 4096) throw new IllegalArgumentException("地址无效");
    // URI.create reports malformed syntax as IllegalArgumentException, so every rejection here has
    // the same exception type.
    URI uri = URI.create(value);
    String host = uri.getHost();
    if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
      || uri.getRawUserInfo() != null || uri.getFragment() != null
      || (uri.getPort() != -1 && uri.getPort() != 443)) {
      throw new IllegalArgumentException("更新地址须使用标准加密连接");
    }
    String lowerHost = host.toLowerCase(Locale.ROOT);
    // Rejects localhost names, .local names, IPv6 literals (a colon in the host) and all-digit
    // dotted hosts such as 192.168.0.1.
    if (lowerHost.equals("localhost") || lowerHost.endsWith(".localhost")
      || lowerHost.endsWith(".local") || lowerHost.indexOf(':') >= 0
      || lowerHost.matches("[0-9.]+")) {
      throw new IllegalArgumentException("更新地址须为公开域名");
    }
    return uri;
  }

  /** Validates release metadata fields. */
  public static void fields(String configuredPackage, String packageId, long versionCode,
      String versionName, long apkSize, String sha256, long minimumSdk) {
    // packageId must be non-null and match exactly, with case counting.
    if (!packageId.equals(configuredPackage)) {
      throw new IllegalArgumentException("更新包不是本软件");
    }
    if (versionCode <= 0 || versionCode > 2_100_000_000L) {
      throw new IllegalArgumentException("版本编号无效");
    }
    if (versionName == null || versionName.trim().isEmpty() || versionName.length() > 80
      || versionName.chars().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("版本名称无效");
    }
    // Accepts 1,024 bytes up to MAX_APK_BYTES, both ends inclusive.
    if (apkSize < 1024 || apkSize > MAX_APK_BYTES) {
      throw new IllegalArgumentException("安装包大小无效");
    }
    // Exactly 64 hex digits in either case, nothing else.
    if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
      throw new IllegalArgumentException("缺少有效文件校验值");
    }
    // SDK levels 28 to 100 inclusive.
    if (minimumSdk < 28 || minimumSdk > 100) {
      throw new IllegalArgumentException("系统版本要求无效");
    }
  }
}
