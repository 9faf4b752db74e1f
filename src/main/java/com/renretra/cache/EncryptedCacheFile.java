package com.renretra.cache;

import android.text.TextUtils;
import android.util.Base64;

import com.renretra.core.Crypto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptedCacheFile {
    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int pos = -1;
        boolean lastPart = false;
        java.util.Arrays.fill(decoded, "");
        if (encodedLength > 0) while (true) {
            int start = pos + 1;
            char[] chars = encoded.substring(start, start + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 66;
                        break;
                }
                chars[i] = (char) (mask ^ chars[i]);
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            pos = start + chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0012';
            pos = -1;
            lastPart = true;
        }
        strings = decoded;
    }

    static Map<String, String> readCache(File file) {
        Map<String, String> cache;
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuffer stringBuffer = new StringBuffer();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            fileReader.close();
            bufferedReader.close();
            if (TextUtils.isEmpty(stringBuffer)) {
                return new HashMap<>();
            }
            byte[] buffer = stringBuffer.toString().getBytes();
            String keyString = deriveKey(strings[4]);
            String decryptedString = new String(Crypto.decrypt(Base64.decode(buffer, Base64.URL_SAFE), keyString));
            String[] entries = decryptedString.split("\n");
            if (entries.length <= 0) {
                return new HashMap<>();
            }
            cache = new HashMap<>();
            for (String e : entries) {
                String[] v = e.split("=", 2);
                if (v.length > 1) cache.put(v[0], v[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cache = new HashMap<>();
        }
        return cache;
    }

    static void writeCache(File file, Map<String, String> cache) {
        boolean skipChecks = CacheStore.skipChecks;

        if (skipChecks || cache != null) {
            if (!cache.isEmpty()) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    // lock the file to guard against concurrent writes
                    FileLock fileLock = outputStream.getChannel().lock();

                    StringBuffer stringBuffer = new StringBuffer();

                    int pos = 0;
                    Set<String> set = cache.keySet();
                    for (String k : set) {
                        String entry = k + "=" + cache.get(k);
                        stringBuffer.append(entry);
                        if (!skipChecks) {
                            pos++;
                            if (pos < set.size()) {
                                stringBuffer.append("\n");
                            }
                        }
                        if (skipChecks) break;
                    }
                    String key = deriveKey(strings[1]);

                    String encrypted = Base64.encodeToString(Crypto.encrypt(stringBuffer.toString().getBytes(), key), Base64.URL_SAFE);
                    FileWriter writer = new FileWriter(file);
                    BufferedWriter fw = new BufferedWriter(writer);
                    fw.write(encrypted);
                    fw.flush();
                    fw.close();
                    writer.close();
                    fileLock.release();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String deriveKey(String key) {
        String derivedKey = "";
        try {
            byte[] seed = key.getBytes(strings[5]);
            SecureRandom secureRandom = SecureRandom.getInstance(strings[3], strings[2]);
            secureRandom.setSeed(seed);
            KeyGenerator kg = KeyGenerator.getInstance(strings[0]);
            kg.init(128, secureRandom);
            SecretKey sk = kg.generateKey();
            byte[] rawKey = sk.getEncoded();
            derivedKey = Base64.encodeToString(rawKey, Base64.URL_SAFE);
        } catch (Exception e) {
        }
        return derivedKey;
    }
}
