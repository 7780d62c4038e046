/*
 * Rebuilds a target file chunk by chunk from a Source, keeping any chunk whose bytes on disk
 * already match its SHA-256 hex string. A missing or bad chunk gets up to three fetches, is
 * written at its offset and synced, and Progress then receives the running end offset. A full-file
 * hash at the end decides whether the result is kept or deleted.
 */
package com.cocos.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

public final class VerifiedRanges209 {
    public interface Source { byte[] read(int index, long offset, int length, int attempt) throws Exception; }
    public interface Progress { void update(long bytes); }

    public static void cancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Unduhan dihentikan; bagian utuh tetap tersimpan.");
    }

    public static void transfer(File target, long expectedBytes, int chunkBytes, String[] chunkHashes, String expectedHash, Source source, Progress progress) throws Exception {
        // Rejects the input unless exactly one hash is given per chunk; 9 bytes in chunks of 4
        // need 3 hashes.
        if (expectedBytes < 1 || chunkBytes < 1 || chunkHashes.length != (expectedBytes + chunkBytes - 1) / chunkBytes) throw new IOException("Informasi paket tidak sesuai");
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            // A file longer than the package cannot be a valid partial download, so it is cleared;
            // a shorter one is reused.
            if (file.length() > expectedBytes) file.setLength(0L);
            for (int i = 0; i < chunkHashes.length; i++) {
                cancelled();
                long offset = i * (long) chunkBytes;
                int length = (int) Math.min(chunkBytes, expectedBytes - offset);
                byte[] bytes = new byte[length];
                // When the file ends before this chunk does, the chunk is treated as absent
                // without reading it.
                boolean verified = file.length() >= offset + length;
                if (verified) { file.seek(offset); file.readFully(bytes); verified = chunkHashes[i].equals(hash(bytes)); }
                // Only chunks missing or corrupt on disk are fetched and written again.
                if (!verified) {
                    Exception last = null;
                    for (int attempt = 0; attempt < 3 && !verified; attempt++) {
                        cancelled();
                        try {
                            bytes = source.read(i, offset, length, attempt);
                            if (bytes.length != length || !chunkHashes[i].equals(hash(bytes))) throw new IOException("Bagian unduhan tidak cocok");
                            verified = true;
                        } catch (InterruptedIOException e) { last = e; if (Thread.currentThread().isInterrupted()) throw e; }
                        catch (Exception e) { last = e; }
                    }
                    // The last failure is kept as the cause, so the caller sees why the third
                    // attempt failed.
                    if (!verified) throw new IOException("Bagian " + (i + 1) + " belum berhasil diunduh. Tekan Coba lagi untuk melanjutkan.", last);
                    // The sync makes the chunk durable before it is reported as done.
                    file.seek(offset); file.write(bytes); file.getFD().sync();
                }
                progress.update(offset + length);
            }
            file.setLength(expectedBytes);
        }
        // On a size or hash mismatch the file is deleted, so a retry refetches every chunk.
        if (target.length() != expectedBytes || !expectedHash.equals(hash(target))) { target.delete(); throw new IOException("Pemeriksaan paket gagal. Tekan Coba lagi."); }
    }

    public static String hash(byte[] bytes) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[262_144]; for (int count; (count = input.read(buffer)) != -1;) { cancelled(); digest.update(buffer, 0, count); } }
        return hex(digest.digest());
    }
    public static String hex(byte[] bytes) { StringBuilder value = new StringBuilder(bytes.length * 2); for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return value.toString(); }
}
