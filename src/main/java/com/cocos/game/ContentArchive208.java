package com.cocos.game;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Verified extraction of a content package into the game folder. */
public final class ContentArchive208 {
  public static final class Entry {
    public final String name;
    public final long bytes;
    public final String sha;
    public Entry(String name, long bytes, String sha) {
      this.name = name;
      this.bytes = bytes;
      this.sha = sha;
    }
  }

  static File child(File root, String assetName) throws IOException {
    if (!assetName.startsWith("assets/resources/") || assetName.contains("\\")
        || assetName.contains("\u0000")) throw new IOException("Jalur aset ditolak");
    File result = new File(root, assetName);
    String rootPath = root.getCanonicalPath();
    if (!result.getCanonicalPath().startsWith(rootPath + File.separator))
      throw new IOException("Jalur aset keluar folder game");
    return result;
  }

  static void clearStage(File stageRoot, File gameRoot) throws IOException {
    String root = gameRoot.getCanonicalPath();
    String stage = stageRoot.getCanonicalPath();
    if (!stage.startsWith(root + File.separator + ".stage-"))
      throw new IOException("Folder sementara ditolak");
    remove(stageRoot, stage);
  }

  public static void install(File archive, File gameRoot, File stageRoot,
      Map<String, Entry> expected) throws IOException,
      NoSuchAlgorithmException {
    clearStage(stageRoot, gameRoot);
    if (!stageRoot.mkdirs()) throw new IOException("Folder data sementara tidak dapat dibuat");
    Set<String> seen = new HashSet<>();
    try (ZipInputStream input = new ZipInputStream(
        new BufferedInputStream(new FileInputStream(archive), 256 * 1024))) {
      ZipEntry entry;
      byte[] buffer = new byte[256 * 1024];
      while ((entry = input.getNextEntry()) != null) {
        VerifiedRanges208.cancelled();
        Entry asset = expected.get(entry.getName());
        if (asset == null || entry.isDirectory() || !seen.add(asset.name))
          throw new IOException("Isi paket tidak sesuai daftar aset");
        File staged = child(stageRoot, asset.name);
        File parent = staged.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
          throw new IOException("Folder aset tidak dapat dibuat");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long written = 0;
        try (FileOutputStream output = new FileOutputStream(staged)) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            VerifiedRanges208.cancelled();
            written += read;
            if (written > asset.bytes) throw new IOException("Aset melebihi ukuran resmi");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
          }
          output.getFD().sync();
        }
        if (written != asset.bytes || !asset.sha.equals(VerifiedRanges208.hex(digest.digest())))
          throw new IOException("Aset gagal diperiksa: " + asset.name);
        input.closeEntry();
      }
    }
    if (seen.size() != expected.size()) throw new IOException("Isi paket belum lengkap");
    // Existing assets remain untouched until every entry has passed count, size, and SHA-256.
    for (Entry asset : expected.values()) {
      VerifiedRanges208.cancelled();
      File staged = child(stageRoot, asset.name);
      File destination = child(gameRoot, asset.name);
      File parent = destination.getParentFile();
      if (!parent.isDirectory() && !parent.mkdirs())
        throw new IOException("Folder game tidak dapat dibuat");
      if (destination.exists() && !destination.delete())
        throw new IOException("Aset lama tidak dapat diganti");
      if (!staged.renameTo(destination))
        throw new IOException("Aset tidak dapat disimpan");
    }
    clearStage(stageRoot, gameRoot);
  }

  static void remove(File target, String root) throws IOException {
    String path = target.getCanonicalPath();
    if (!path.equals(root) && !path.startsWith(root + File.separator))
      throw new IOException("Jalur sementara tidak valid");
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children == null) throw new IOException("Folder sementara tidak dapat dibaca");
      for (File child : children) remove(child, root);
    }
    if (target.exists() && !target.delete())
      throw new IOException("Data sementara tidak dapat dibersihkan");
  }

  public static boolean valid(File gameRoot, Collection<Entry> resources,
      boolean hash) throws IOException, NoSuchAlgorithmException {
    for (Entry resource : resources) {
      VerifiedRanges208.cancelled();
      File file = child(gameRoot, resource.name);
      if (!file.isFile() || file.length() != resource.bytes) return false;
      if (hash && !VerifiedRanges208.hash(file).equals(resource.sha)) return false;
    }
    return true;
  }
}
