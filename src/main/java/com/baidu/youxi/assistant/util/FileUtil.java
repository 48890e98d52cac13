/*
 * Round-trips objects through Java serialization and BASE64Util text, and creates a file together
 * with any missing parent directories. getObjectFromBytes reads back what getSeriString wrote;
 * other text fails inside ObjectInputStream with an IOException or ClassNotFoundException, and the
 * object must be Serializable to be written at all.
 */
package com.baidu.youxi.assistant.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 文件与序列化工具
 */
public class FileUtil {

    /**
     * 对象序列化后转为 BASE64 字符串
     */
    public static String getSeriString(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        // Closing before toByteArray flushes the stream's internal block buffer, so the bytes
        // taken next hold the whole object.
        oos.close();
        return BASE64Util.encode(bos.toByteArray());
    }

    /**
     * 由 getSeriString 得到的字符串还原对象，空串为 null
     */
    public static Object getObjectFromBytes(String base64) throws IOException,
            ClassNotFoundException {
        if (base64 == null || base64.length() == 0) {
            return null;
        }
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                BASE64Util.decode(base64)));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /**
     * 建好上级目录，文件不存在时新建
     */
    public static File makeDIRAndCreateFile(String filePath) throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // A path without a parent, such as a bare file name, skips directory creation; a failed
        // mkdirs raises IOException naming the directory.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create dir " + parent);
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }
}
