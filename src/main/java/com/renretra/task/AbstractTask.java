package com.renretra.task;

import android.os.Bundle;

public interface AbstractTask {

    /**
     * Decodes the obfuscated key string by XOR-ing each char with a key cycling over 7 values.
     *
     * @return the decoded key
     */
    static String decodeKey() {
        char[] chars = "".toCharArray();
        int length = chars.length, index = 0;
        do
            chars[index] ^= index % 7 == 0 ? 3 : index % 7 == 1 ? 94 : index % 7 == 2 ? 2 : index % 7 == 3 ? 114 : index % 7 == 4 ? 50 : index % 7 == 5 ? 4 : 45;
        while (length > ++index);
        return new String(chars).intern();
    }

    String decodedKey = decodeKey();

    /**
     * Do task.
     *
     * @param bundle the task arguments
     */
    void doTask(Bundle bundle);

    /**
     * Get dev key.
     *
     * @return devKey
     */
    String devKey();

    /**
     * String api.
     *
     * @return api
     */
    String api();

}
