/*
 * Downloads a file in fixed-size chunks and checks each one against its own SHA-256 hex string, so
 * a rerun keeps every chunk already intact on disk and fetches only the rest. transfer goes
 * through the chunks in order. It hashes what the target already holds, otherwise asks Source for
 * up to three attempts, then writes and syncs the good bytes before reporting the chunk's end
 * offset to Progress. Thread interruption is checked before each chunk, before each attempt and
 * during the final whole-file hash.
 */
package com.cocos.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class VerifiedRanges208 {
    public interface Source { byte[] read(int index, long offset, int expectedLength, int attempt) throws IOException; }
    public interface Progress { void update(long byteCount); }

    public static void cancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Unduhan dihentikan; bagian utuh tetap tersimpan.");
    }

    public static void transfer(
            File target,
            long expectedBytes,
            int chunkBytes,
            String[] chunkHashes,
            String expectedHash,
            Source source,
            Progress progress
    ) throws IOException, NoSuchAlgorithmException {
        // The hash count must equal the ceiling of expectedBytes over chunkBytes; for 10 bytes in
        // chunks of 4 that is (10 + 3) / 4 = 3.
        if (expectedBytes < 1 || chunkBytes < 1 || chunkHashes.length != (expectedBytes + chunkBytes - 1) / chunkBytes) {
            throw new IOException("Informasi paket tidak sesuai");
        }
        try (RandomAccessFile raw = new RandomAccessFile(target, "rw")) {
            // A file longer than expected is emptied, so every chunk is fetched again; a shorter
            // one keeps its prefix for checking.
            if (raw.length() > expectedBytes) raw.setLength(0L);
            for (int i = 0; i < chunkHashes.length; i++) {
                cancelled();
                long offset = (long) i * chunkBytes;
                // Only the last chunk can be short: with 10 bytes and chunks of 4, chunk 2 starts
                // at 8 and gets length 2.
                int length = (int) Math.min(chunkBytes, expectedBytes - offset);
                byte[] bytes = new byte[length];
                boolean verified = raw.length() >= offset + length;
                if (verified) {
                    raw.seek(offset);
                    raw.readFully(bytes);
                    verified = chunkHashes[i].equals(hash(bytes));
                }
                // Only chunks missing or corrupt on disk are fetched and written again.
                if (!verified) {
                    Exception lastError = null;
                    for (int attempt = 0; attempt < 3 && !verified; attempt++) {
                        cancelled();
                        try {
                            bytes = source.read(i, offset, length, attempt);
                            if (bytes.length != length || !chunkHashes[i].equals(hash(bytes))) {
                                throw new IOException("Bagian unduhan tidak cocok");
                            }
                            verified = true;
                        } catch (InterruptedIOException aborted) {
                            lastError = aborted;
                            // Socket timeouts also arrive as InterruptedIOException; only a real
                            // thread interrupt ends the loop, and anything else counts as one
                            // failed attempt.
                            if (Thread.currentThread().isInterrupted()) throw aborted;
                        } catch (Exception failed) {
                            lastError = failed;
                        }
                    }
                    if (!verified) {
                        throw new IOException("Bagian " + (i + 1) + " belum berhasil diunduh. Tekan Coba lagi untuk melanjutkan.", lastError);
                    }
                    raw.seek(offset);
                    raw.write(bytes);
                    // Syncing before progress is reported means a chunk counted as done survives a
                    // crash and passes the check on the next run.
                    raw.getFD().sync();
                }
                progress.update(offset + length);
            }
            raw.setLength(expectedBytes);
        }
        // Chunks can each match and still not form the expected package; on a mismatch the file is
        // deleted, so the next run starts empty.
        if (target.length() != expectedBytes || !expectedHash.equals(hash(target))) {
            target.delete();
            throw new IOException("Pemeriksaan paket gagal. Tekan Coba lagi.");
        }
    }

    public static String hash(byte[] bytes) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    public static String hash(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[262144];
            for (int count; (count = input.read(buffer)) != -1;) {
                cancelled();
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    public static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops a negative byte from sign-extending, so byte -1 becomes 255 and
        // prints as "ff".
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
}
