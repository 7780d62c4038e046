/*
 * Decides whether a content bundle unpacked under the app's files directory is complete, without
 * reading the pack contents. The completion JSON must name the fixed content id and revision 207,
 * and the config file must have an exact byte length. For each listed hash, a receipt file must
 * contain exactly that hash. Any missing file, mismatch or read or parse error yields false.
 */
package com.cocos.game;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class VerifiedBase209 {
    /**
     * Used both as the directory name under "ah-content208" and as the value expected in
     * complete.json.
     */
    private static final String CONTENT_ID = "c6e330b0584cbb03c6da030a";
    private static final String RESOURCE_CONFIG =
            "assets/resources/cc.config.76c5c.json";
    /**
     * Only the length is checked, not the file's content.
     */
    private static final long RESOURCE_CONFIG_BYTES = 3394615L;
    private static final String[] PACK_HASHES = {
        "2057a347f7276c77d41e5cd8520d71e0ab1a5a77d957d8b66089a1697d8551d6",
        "0e9713a9e81664044467f4b6050dfbc44e647a721de20a6557aef6460573457c",
        "03b7f5b9b1964dc3a2c9a800d39690813f5f66d9406d7d48fa2e42b00dc268ac",
        "352333ae1db6b613d58d75109a0d01f159b2e47d34c7a2479d6e4ac2c304ea8f",
        "cd5722577f043457a7bac0f1f8e85936d49cac319f5ad2db645dffda6f8fdd61",
        "affcb0fe820663083c666f4c2a00adacb9609ef77a31f0106679255717398442",
        "eb848a6f590c294258402d49092860ab9554bf28276c68b5f99df1c6a3b81ef3",
        "bb1e6dc698048cfed39b9625e4a5699dd134ce31c5855b25bcdb5de015835f1c",
        "b1c245a36acc586d454dcc487003e788659bcda75da4ac62564f6fe0be1ce168",
        "34f0b37d8b7fa4584bdbec80c6d8fdcc070d4e0fd14e680f861461eda870ef17",
        "aef11accc59be81e207d46deb39b4fa3ee00383436df454fae3b38e0156b2987",
        "d116394e2c6069a4e49c851b2dbc06743bd0d2d003c1664e27f900a012223b56",
        "7149896c9b396c6187e7e9bf1ad0c6601edaa518bf0ec53e1f4a9fb6a1f339ed",
        "148f6c6051a61f64dfa86b98c35a9e78fb4b5971aa10b7ab09560859cef5fddb",
        "44a5f315e66bd5b8a15f2117b4b76f120fba23d6e8666e81e6e3ec8df9bd0241"
    };

    /**
     * Returns false at the first failed check, and no exception escapes.
     */
    static boolean isReady(Context context) {
        File root = new File(context.getFilesDir(), "ah-content208/" + CONTENT_ID);
        try {
            JSONObject completion = new JSONObject(readSmallFile(
                    new File(root, "complete.json"), 512));
            if (!CONTENT_ID.equals(completion.getString("contentId"))
                    || completion.getInt("resourceRevision") != 207) {
                return false;
            }
            File config = new File(root, RESOURCE_CONFIG);
            if (!config.isFile() || config.length() != RESOURCE_CONFIG_BYTES) {
                return false;
            }
            // Each pack leaves a receipt file holding its own hash.
            for (String hash : PACK_HASHES) {
                // Receipts are capped at 64 bytes, the length of each hash. Text that is not
                // byte-for-byte the hash fails equals, and a trailing newline makes a 65-byte file
                // that is rejected.
                if (!hash.equals(readSmallFile(new File(root, ".ready-" + hash), 64))) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * File.length gives 0 for a missing file, so the size check also rejects absent, empty and
     * oversized receipts before allocating. The loop handles short reads. An early end of stream
     * throws, and the bytes are decoded as UTF-8.
     */
    private static String readSmallFile(File file, int maxBytes) throws IOException {
        long size = file.length();
        if (!file.isFile() || size < 1L || size > maxBytes) {
            throw new IOException("Invalid content receipt");
        }
        byte[] buffer = new byte[(int) size];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < buffer.length) {
                int read = input.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    throw new IOException("Incomplete content receipt");
                }
                offset += read;
            }
        }
        return new String(buffer, StandardCharsets.UTF_8);
    }
}
