/*
 * Builds zip archives with java.util.zip. zipMutilFile stores the direct files of one folder under
 * entries prefixed with the folder name. zipFile walks a file or folder tree through the recursive
 * zip helper, writing each file's bytes through a shared buffer that is flushed before the next
 * entry opens. Both methods copy data one byte at a time.
 */
package com.torneno.qxh.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * 压缩文件夹方法
     *
     * @param dirPath 需要压缩的文件夹路径
     * @param zipFileName 需要输出的zip文件路径
     * @throws IOException 不是文件夹，或读写失败（例如文件夹中有子文件夹）
     */
    public static File zipMutilFile(String dirPath, String zipFileName) throws IOException {
        File srcDir = new File(dirPath);
        if (!srcDir.isDirectory()) {
            throw new FileNotFoundException("This file is not a directory.");
        }
        File zipFile = new File(zipFileName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Each child is opened as a file, so a subfolder makes FileInputStream throw, and the
            // IOException propagates after the stack trace is printed.
            for (File file : srcDir.listFiles()) {
                try (InputStream in = new FileInputStream(file)) {
                    // For folder "logs" holding "a.txt", the entry name is "logs" + File.separator
                    // + "a.txt".
                    out.putNextEntry(new ZipEntry(srcDir.getName() +
                            File.separator + file.getName()));
                    int b;
                    while ((b = in.read()) != -1) {
                        out.write(b);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }


        return zipFile;
    }
    /**
     * 压缩文件
     *
     * @param zip_file_path 需要输出的zip文件路径
     * @param src_file  需要压缩的文件方法
     * @throws Exception
     */
    public static void zipFile(String zip_file_path, File src_file) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip_file_path));
             BufferedOutputStream bo = new BufferedOutputStream(out)) {
            // Entry names are rooted at the source's own name, so zipping folder "logs" yields
            // entries such as "logs/sub/a.txt".
            zip(out, src_file, src_file.getName(), bo);
        }
    }

    /**
     * 递归压缩文件或者文件夹
     */
    private static void zip(ZipOutputStream out, File f, String base, BufferedOutputStream bo) throws Exception {
        // base is the entry name built so far; each level of recursion appends "/" and the child's
        // name.
        if (f.isDirectory()) {
            // 当需要压缩的是 文件夹 时，获取文件夹下的子文件夹与文件
            File[] fl = f.listFiles();
            if (fl.length == 0) {
                // 如果文件夹为空，则只需在目的地zip文件中写入一个目录进入,一定需要“/”
                out.putNextEntry(new ZipEntry(base + "/"));
            }
            for (int i = 0; i < fl.length; i++) {
                // 递归遍历子文件夹
                zip(out, fl[i], base + "/" + fl[i].getName(), bo);
            }
        } else {
            // 当需要压缩的是 文件 时
            // 在目的地zip文件写入一个文件进入
            out.putNextEntry(new ZipEntry(base));
            //读完或出错时关闭流
            try (FileInputStream in = new FileInputStream(f);
                 BufferedInputStream bi = new BufferedInputStream(in)) {
                // 无法确定压缩文件大小，所以只能逐个字节的进行读写，通过缓冲流会快一些
                int b;
                // Bytes go through bo, which wraps out, so they land in whichever entry out
                // currently has open.
                while ((b = bi.read()) != -1) {
                    bo.write(b);
                }
                // 写出缓冲内容，保证数据属于当前条目
                bo.flush();
            }
        }
    }
}
