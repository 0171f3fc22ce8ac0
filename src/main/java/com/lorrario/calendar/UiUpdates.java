/*
 * Downloads, verifies and installs signed UI asset bundles into app-private storage, and decides
 * which version's files are served. check starts a background thread that fetches a signed release
 * descriptor, checks compatibility and version, downloads the zip, compares its SHA-256, extracts
 * it into a stage directory, and renames that to v<target> as the staged release. apply later
 * promotes staged to active in one commit and keeps the old active as previous. Callers mark
 * launching before loading the UI and ready after it succeeds, and call recover at startup, which
 * rolls back if a launch never reached ready. All state lives in SharedPreferences keys: active,
 * previous, staged, highest, rejected, launchPending and checkedAt.
 */
package com.lorrario.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Atomic, signed, native-handshake UI releases with automatic anti-bricking rollback. */
public final class UiUpdates {
  /**
   * Serves as the default active version and as the marker that open reads packaged assets instead
   * of a downloaded directory.
   */
  public static final int BUNDLED_VERSION = 33;
  public static final int NATIVE_VERSION = 21;
  /**
   * Both the whitelist for open and the exact set a bundle must contain: extract rejects extra or
   * repeated names and requires all seven.
   */
  static final Set<String> FILES = new HashSet<>(Arrays.asList(
      "index.html", "style.css", "app.js", "icons.js", "features.js", "font.woff2", "widget.json"));
  public static final String BASE = "https://ui-releases.example";
  private final Context context;
  private final SharedPreferences prefs;
  /**
   * Volatile because the update thread clears it while status and check read it from other
   * threads.
   */
  private volatile boolean checking;
  private volatile String message = "최신 화면";

  public UiUpdates(Context context) {
    this.context = context.getApplicationContext();
    prefs = this.context.getSharedPreferences("ui_updates", Context.MODE_PRIVATE);
  }

  private File root() {
    File value = new File(context.getFilesDir(), "ui-releases");
    value.mkdirs();
    return value;
  }

  private File dir(int version) {
    return new File(root(), "v" + version);
  }

  public synchronized int version() {
    return prefs.getInt("active", BUNDLED_VERSION);
  }

  /**
   * A still-set launchPending means the last launching had no matching ready, so the active
   * version is treated as failed.
   */
  public synchronized void recover() {
    if (prefs.getBoolean("launchPending", false)) rollback();
  }

  public synchronized void launching() {
    prefs.edit().putBoolean("launchPending", true).commit();
  }

  public synchronized void ready() {
    prefs.edit().putBoolean("launchPending", false).commit();
  }

  /**
   * Example: active 35, previous 34 gives active 34 and rejected 35; a second rollback then has
   * bad 34 equal to previous 34 and falls back to 33. commit writes synchronously so the switch
   * persists before a crash.
   */
  public synchronized void rollback() {
    int bad = version();
    int previous = prefs.getInt("previous", BUNDLED_VERSION);
    if (previous == bad) previous = BUNDLED_VERSION;
    prefs.edit().putInt("active", previous).putInt("rejected", bad).putBoolean("launchPending", false).commit();
    message = "이전 화면으로 복구했어요";
  }

  /** Promotion is one SharedPreferences commit. */
  public synchronized boolean apply() {
    // staged defaults to 0, so with nothing staged this returns false. Example: active 33, staged
    // 35 gives previous 33, active 35, staged removed.
    int staged = prefs.getInt("staged", 0);
    if (staged <= version()) return false;
    prefs.edit().putInt("previous", version()).putInt("active", staged).remove("staged").commit();
    return true;
  }

  public InputStream open(String name) throws IOException {
    if (!FILES.contains(name)) throw new IOException("Unknown asset");
    int version = version();
    return version == BUNDLED_VERSION ? context.getAssets().open(name) : new FileInputStream(new File(dir(version), name));
  }

  public JSONObject config() {
    // A missing file, more than 10,000 bytes or invalid JSON all yield an empty object.
    try (InputStream s = open("widget.json")) {
      return new JSONObject(new String(read(s, 10_000), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  public synchronized String status() {
    try {
      // staged reports true only under the same condition apply uses to promote.
      return new JSONObject()
          .put("nativeVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
          .put("version", version())
          .put("staged", prefs.getInt("staged", 0) > version())
          .put("message", checking ? "확인 중" : message)
          .toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = input.read(buffer)) != -1) {
      // The check runs before each write, so output never exceeds limit; with limit 10,000, a
      // 2,000-byte chunk after 8,192 bytes totals 10,192 and throws.
      if (output.size() + n > limit) throw new IOException("Too large");
      output.write(buffer, 0, n);
    }
    return output.toByteArray();
  }

  static byte[] download(String address, int limit) throws Exception {
    URL url = new URL(address);
    // Only https to the exact host, on the default port, with no user info, is fetched.
    if (!"https".equals(url.getProtocol()) || !"ui-releases.example".equals(url.getHost())
        || url.getPort() != -1 || url.getUserInfo() != null) throw new IOException("Untrusted host");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // With redirects off, a redirect response is not HTTP 200 and fails as Offline instead of
    // being followed.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(15_000);
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Offline");
      try (InputStream s = connection.getInputStream()) { return read(s, limit); }
    } finally { connection.disconnect(); }
  }

  static JSONObject verify(byte[] envelope, byte[] publicKey) throws Exception {
    JSONObject signed = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
    // The envelope carries base64 payload and signature; the payload bytes are parsed as JSON only
    // after the RSA SHA-256 check against the X.509-encoded key passes.
    byte[] payload = Base64.decode(signed.getString("payload"), Base64.DEFAULT);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
    verifier.update(payload);
    if (!verifier.verify(Base64.decode(signed.getString("signature"), Base64.DEFAULT)))
      throw new SecurityException("Signature");
    return new JSONObject(new String(payload, StandardCharsets.UTF_8));
  }

  static String hash(byte[] bytes) throws Exception {
    StringBuilder value = new StringBuilder();
    // b & 255 maps the signed byte to 0..255, so each byte gives two lowercase hex digits, 64 in
    // all, compared exactly with the release sha256.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) value.append(String.format(Locale.ROOT, "%02x", b & 255));
    return value.toString();
  }

  static void extract(byte[] bundle, File target) throws Exception {
    Set<String> seen = new HashSet<>();
    int total = 0;
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        String name = entry.getName();
        // Names must equal a FILES entry, so none contain a path separator; a false seen.add
        // rejects duplicates.
        if (entry.isDirectory() || !FILES.contains(name) || !seen.add(name)) throw new IOException("Invalid bundle path");
        // Caps apply to decompressed bytes: 8,000,000 per entry and 10,000,000 in total.
        byte[] data = read(zip, 8_000_000);
        total += data.length;
        if (total > 10_000_000) throw new IOException("Large bundle");
        // sync puts each file on disk before the stage directory is renamed.
        try (FileOutputStream out = new FileOutputStream(new File(target, name))) { out.write(data); out.getFD().sync(); }
      }
    }
    if (!seen.equals(FILES)) throw new IOException("Incomplete bundle");
  }

  private void erase(File value) throws IOException {
    String parent = root().getCanonicalPath() + File.separator;
    // The canonical path must lie strictly under root, so root itself and anything outside it are
    // refused; children are deleted first because delete fails on a non-empty directory.
    if (!value.getCanonicalPath().startsWith(parent)) throw new IOException("Unsafe cleanup");
    if (value.isDirectory()) {
      File[] children = value.listFiles();
      if (children != null) for (File child : children) erase(child);
    }
    if (value.exists() && !value.delete()) throw new IOException("Cleanup failed");
  }

  public synchronized void check(boolean manual, Runnable changed) {
    if (checking) return;
    long now = System.currentTimeMillis();
    // Automatic checks run at most once per 15 seconds; manual ones skip the wait, but none start
    // while one is running.
    if (!manual && now - prefs.getLong("checkedAt", 0) < 15_000) return;
    checking = true;
    // Stored before the thread starts, so a failing check still counts toward the wait.
    prefs.edit().putLong("checkedAt", now).apply();
    new Thread(() -> {
      try {
        byte[] key;
        try (InputStream s = context.getAssets().open("update-public.der")) { key = read(s, 4096); }
        JSONObject release = verify(download(BASE + "/release.json?t=" + System.currentTimeMillis(), 32_000), key);
        int target = release.getInt("version");
        // A release needing newer native code or another bridge value is not downloaded.
        if (release.getInt("minNative") > NATIVE_VERSION || release.getInt("bridge") != 2) {
          message = "새 APK 설치가 필요해요";
          return;
        }
        // highest includes staged downloads, so active 33 with highest 35 skips target 35 again.
        int highest = Math.max(version(), prefs.getInt("highest", BUNDLED_VERSION));
        if (target <= highest || target == prefs.getInt("rejected", -1)) {
          message = prefs.getInt("staged", 0) > version() ? "홈에서 적용할 준비 완료" : "최신 화면";
          return;
        }
        String url = release.getString("zipUrl");
        // The URL must match the one derived from the version, e.g. target 36 needs BASE +
        // "/releases/ui-36.zip".
        if (!url.equals(BASE + "/releases/ui-" + target + ".zip")) throw new SecurityException("Bundle URL");
        byte[] bundle = download(url, 8_000_000);
        if (!hash(bundle).equals(release.getString("sha256"))) throw new SecurityException("Bundle hash");
        File stage = new File(root(), "stage");
        if (stage.exists()) erase(stage);
        if (!stage.mkdir()) throw new IOException("Staging failed");
        extract(bundle, stage);
        // Any exception from WidgetStyle.validate aborts the install before activation.
        WidgetStyle.validate(new JSONObject(new String(Files.readAllBytes(new File(stage, "widget.json").toPath()), StandardCharsets.UTF_8)));
        File destination = dir(target);
        if (destination.exists()) erase(destination);
        // The verified directory moves in one rename; staged is recorded only after it succeeds.
        if (!stage.renameTo(destination)) throw new IOException("Activation failed");
        prefs.edit().putInt("staged", target).putInt("highest", target).commit();
        message = "홈에서 적용할 준비 완료";
        File[] releases = root().listFiles();
        // Keeps the active, previous and new directories and erases every other entry under root.
        if (releases != null) for (File item : releases) {
          File endorsed = dir(prefs.getInt("previous", BUNDLED_VERSION));
          if (!item.equals(dir(version())) && !item.equals(endorsed) && !item.equals(destination)) erase(item);
        }
      } catch (Exception e) {
        // Failure leaves active and staged untouched.
        message = "연결되지 않아 현재 화면을 유지해요";
      } finally {
        checking = false;
        // Runs on the update thread after every outcome, early returns included.
        changed.run();
      }
    }, "calendar-updates").start();
  }
}
