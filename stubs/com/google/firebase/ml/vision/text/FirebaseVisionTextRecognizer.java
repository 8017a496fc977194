package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase ML Vision's on-device text recogniser (not served): hands the image to
 * Debian's tesseract-ocr and builds the blocks from its TSV output. The system property
 * "tesseract.command" names the program (default "tesseract"); when it can't run, the task fails
 * with FirebaseMLException.
 */
public final class FirebaseVisionTextRecognizer {

    // TSV columns: level page block paragraph line word left top width height conf text
    private static final int LEVEL_BLOCK = 2;
    private static final int LEVEL_WORD = 5;

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        try {
            // Recognition runs here on the calling thread, so the task is already complete when it
            // is returned; Firebase ML Vision's on-device recogniser works in the background and
            // completes its task later.
            source.setResult(new FirebaseVisionText(recognize(image.getBitmap())));
        } catch (IOException | InterruptedException e) {
            source.setException(new FirebaseMLException("text recognition could not run", e));
        }
        return source.getTask();
    }

    private static List<FirebaseVisionText.TextBlock> recognize(Bitmap bitmap)
            throws IOException, InterruptedException {
        File png = File.createTempFile("recognize", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(System.getProperty("tesseract.command", "tesseract"),
                    png.getPath(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("tesseract exited with " + process.exitValue());
            }
            return parseBlocks(tsv);
        } finally {
            png.delete();
        }
    }

    /**
     * A block's text is its words, a space between words of a line and a newline between lines.
     * Blocks without words are left out.
     */
    private static List<FirebaseVisionText.TextBlock> parseBlocks(String tsv) {
        Map<String, Rect> boxes = new LinkedHashMap<>();
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, String> lastLine = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !cells[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(cells[0]);
            String block = cells[1] + ":" + cells[2];
            if (level == LEVEL_BLOCK) {
                int left = Integer.parseInt(cells[6]);
                int top = Integer.parseInt(cells[7]);
                boxes.put(block, new Rect(left, top, left + Integer.parseInt(cells[8]),
                        top + Integer.parseInt(cells[9])));
            } else if (level == LEVEL_WORD && !cells[11].trim().isEmpty()) {
                String line = cells[3] + ":" + cells[4];
                StringBuilder text = texts.get(block);
                if (text == null) {
                    texts.put(block, new StringBuilder(cells[11].trim()));
                } else {
                    text.append(line.equals(lastLine.get(block)) ? " " : "\n").append(cells[11].trim());
                }
                lastLine.put(block, line);
            }
        }
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
            blocks.add(new FirebaseVisionText.TextBlock(entry.getValue().toString(), boxes.get(entry.getKey())));
        }
        return blocks;
    }
}
