// Stand-in for the printer maker's PDF helper: renders pages with PDFBox as print commands.
package com.gprinter.utils;

import android.graphics.Bitmap;

import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class PDFUtils {

    /**
     * Renders every page scaled to width dots. Returns null when the file cannot be read.
     */
    public static Bitmap[] PDFToBitmap(File pdf, int width) {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(document);
            Bitmap[] bitmaps = new Bitmap[document.getNumberOfPages()];
            for (int i = 0; i < bitmaps.length; i++) {
                PDPage page = document.getPage(i);
                // Rendering follows the rotation: a 90 or 270 page is as wide as its box is high.
                float pageWidth = page.getRotation() % 180 == 0
                        ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
                BufferedImage image = renderer.renderImage(i, width / pageWidth);
                int w = image.getWidth();
                int h = image.getHeight();
                bitmaps[i] = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h,
                        Bitmap.Config.ARGB_8888);
            }
            return bitmaps;
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] drawEscPDF(Bitmap bitmap) {
        EscCommand esc = new EscCommand();
        esc.addRastBitImage(bitmap, 0, 0);
        return PrinterTool.convertVectorByteToBytes(esc.getCommand());
    }

    public static byte[] drawTscPDF(Bitmap bitmap) {
        LabelCommand tsc = new LabelCommand();
        tsc.drawImage(0, 0, 0, bitmap);
        return PrinterTool.convertVectorByteToBytes(tsc.getCommand());
    }
}
