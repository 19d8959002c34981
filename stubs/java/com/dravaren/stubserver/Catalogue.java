/*
 * Stand-in for the cloud's book catalogue: reads stubs/catalogue (catalogue.json and one folder a
 * book with book.json, page images and the audio pack folder "pack"; a book's second resource is a
 * book of its own with a pack and no pages), matches uploaded gray frames
 * against the page images and finds the fingertip mark in a frame.
 */
package com.dravaren.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Catalogue {

    /** Side of the grid a frame and a page image are reduced to before comparing. */
    private static final int GRID = 16;
    /** Mean absolute difference of normalised grids under which a page counts as matched. */
    private static final double MATCH_THRESHOLD = 0.45;
    /** A grid whose mean absolute deviation is under this is blank. */
    private static final double MIN_CONTRAST = 4;
    /** Gray values under this are the fingertip mark; page images have none. */
    static final int FINGER_GRAY = 16;
    /** Dark blobs smaller than this many pixels are noise, not fingers. */
    private static final int MIN_FINGER_PIXELS = 30;

    final JsonObject mRoot;
    final Map<Integer, Book> mBooks = new LinkedHashMap<>();

    static class Book {
        File dir;
        JsonObject info;
        List<Page> pages = new ArrayList<>();

        int id() {
            return info.get("bookId").getAsInt();
        }

        int securityId() {
            return info.get("securityId").getAsInt();
        }
    }

    static class Page {
        JsonObject info;
        int width;
        int height;
        double[] grid;
    }

    static class Match {
        Book book;
        Page page;
        double distance;
        List<Book> similar = new ArrayList<>();
    }

    Catalogue(File dir) throws IOException {
        mRoot = readJson(new File(dir, "catalogue.json"));
        for (JsonElement id : mRoot.getAsJsonArray("books")) {
            Book book = new Book();
            book.dir = new File(dir, id.getAsString());
            book.info = readJson(new File(book.dir, "book.json"));
            for (JsonElement p : book.info.getAsJsonArray("pages")) {
                Page page = new Page();
                page.info = p.getAsJsonObject();
                BufferedImage image = ImageIO.read(new File(book.dir, page.info.get("image").getAsString()));
                page.width = image.getWidth();
                page.height = image.getHeight();
                int[] gray = new int[page.width * page.height];
                for (int y = 0; y < page.height; y++) {
                    for (int x = 0; x < page.width; x++) {
                        gray[y * page.width + x] = luma(image.getRGB(x, y));
                    }
                }
                page.grid = grid(gray, page.width, page.height);
                book.pages.add(page);
            }
            mBooks.put(book.id(), book);
        }
    }

    static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** BT.601 luma, as the Y plane of a camera frame carries it. */
    static int luma(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
    }

    /**
     * Mean gray value of each cell of a GRID x GRID grid, leaving out the fingertip mark, then
     * normalised to zero mean and unit mean absolute deviation. Null for a blank frame.
     */
    static double[] grid(int[] gray, int width, int height) {
        double[] sum = new double[GRID * GRID];
        int[] count = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            int row = y * GRID / height * GRID;
            for (int x = 0; x < width; x++) {
                int v = gray[y * width + x];
                if (v >= FINGER_GRAY) {
                    sum[row + x * GRID / width] += v;
                    count[row + x * GRID / width]++;
                }
            }
        }
        double mean = 0;
        int cells = 0;
        for (int i = 0; i < sum.length; i++) {
            if (count[i] > 0) {
                sum[i] /= count[i];
                mean += sum[i];
                cells++;
            } else {
                sum[i] = Double.NaN;
            }
        }
        if (cells == 0) {
            return null;
        }
        mean /= cells;
        double dev = 0;
        for (double v : sum) {
            if (!Double.isNaN(v)) {
                dev += Math.abs(v - mean);
            }
        }
        dev /= cells;
        if (dev < MIN_CONTRAST) {
            return null;
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] = (sum[i] - mean) / dev;
        }
        return sum;
    }

    private static double distance(double[] a, double[] b) {
        double d = 0;
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (!Double.isNaN(a[i]) && !Double.isNaN(b[i])) {
                d += Math.abs(a[i] - b[i]);
                n++;
            }
        }
        return n == 0 ? Double.MAX_VALUE : d / n;
    }

    /** The catalogue page the frame shows (the whole page filling the frame), or null. */
    Match recognize(byte[] gray, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = gray[i] & 0xff;
        }
        double[] frame = grid(pixels, width, height);
        if (frame == null) {
            return null;
        }
        Match best = null;
        Map<Book, Double> bookDistance = new LinkedHashMap<>();
        for (Book book : mBooks.values()) {
            for (Page page : book.pages) {
                double d = distance(frame, page.grid);
                if (d < MATCH_THRESHOLD && (best == null || d < best.distance)) {
                    best = new Match();
                    best.book = book;
                    best.page = page;
                    best.distance = d;
                }
            }
        }
        if (best != null) {
            for (JsonElement id : best.book.info.getAsJsonArray("similarBooks")) {
                Book similar = mBooks.get(id.getAsInt());
                if (similar != null) {
                    best.similar.add(similar);
                }
            }
        }
        return best;
    }

    /**
     * Base64 of "a b c d e f", the affine map from frame pixels to page-image pixels: the frame
     * shows the whole page, stretched to fill it.
     */
    static String locInfo(Page page, int width, int height) {
        String text = (float) page.width / width + " 0 0 0 " + (float) page.height / height + " 0";
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Tips of the dark blobs (fingers) in the frame, one a blob, in frame pixels: the blob's top
     * row, at its mean x (which JPEG noise on the blob's edge hardly moves).
     */
    static List<int[]> fingertips(byte[] gray, int width, int height) {
        boolean[] seen = new boolean[width * height];
        List<int[]> tips = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < seen.length; start++) {
            if (seen[start] || (gray[start] & 0xff) >= FINGER_GRAY) {
                continue;
            }
            // scanned row by row, so the first pixel of a blob is on its top row
            int topY = start / width;
            long sumX = 0;
            int size = 0;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int p = queue.poll();
                int x = p % width, y = p / width;
                size++;
                sumX += x;
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && (gray[n] & 0xff) < FINGER_GRAY) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            if (size >= MIN_FINGER_PIXELS) {
                tips.add(new int[]{(int) (sumX / size), topY});
            }
        }
        return tips;
    }

    /**
     * The book's audio pack: every file of its "pack" folder, in a folder named after the book id,
     * since the pack unzips into the app's files dir.
     */
    static byte[] zipPack(Book book) throws IOException {
        File[] files = new File(book.dir, "pack").listFiles();
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(book.id() + "/" + file.getName());
                // a fixed time keeps the zip, and so its md5, the same from call to call
                entry.setTime(book.info.get("timestamp").getAsLong());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
