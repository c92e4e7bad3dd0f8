// Stand-in for the printer maker's port library: the base of every printer connection.
package com.gprinter.io;

import android.graphics.Bitmap;

import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class PortManager {
    protected InputStream inputStream;
    protected OutputStream outputStream;

    public abstract boolean openPort();

    public abstract boolean closePort();

    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        return writeDataImmediately(PrinterTool.convertVectorByteToBytes(data));
    }

    /** False when the port has no stream or there is nothing to send. */
    public boolean writeDataImmediately(byte[] data) throws IOException {
        if (outputStream == null || data == null || data.length == 0) {
            return false;
        }
        outputStream.write(data);
        outputStream.flush();
        return true;
    }

    public int readData(byte[] buffer) throws IOException {
        if (inputStream == null) {
            throw new IOException("port is not open");
        }
        return inputStream.read(buffer);
    }

    /** ESC @ and then every page as a raster image; false when the PDF has no readable page. */
    public boolean writePDFToEsc(File pdf, int width) throws Exception {
        Bitmap[] pages = PDFUtils.PDFToBitmap(pdf, width);
        if (pages == null) {
            return false;
        }
        writeDataImmediately(new byte[]{0x1B, 0x40});
        for (Bitmap page : pages) {
            writeDataImmediately(PDFUtils.drawEscPDF(page));
        }
        return pages.length > 0;
    }

    /** One label a page, sized from the page bitmap at 8 dots a mm. */
    public boolean writePDFToTsc(File pdf, int width) throws Exception {
        Bitmap[] pages = PDFUtils.PDFToBitmap(pdf, width);
        if (pages == null) {
            return false;
        }
        for (Bitmap page : pages) {
            writeDataImmediately(("SIZE " + page.getWidth() / 8 + " mm," + page.getHeight() / 8
                    + " mm\r\nGAP 0 mm,0 mm\r\nCLS\r\nDIRECTION 0,0\r\n").getBytes("GB18030"));
            writeDataImmediately(PDFUtils.drawTscPDF(page));
            writeDataImmediately("PRINT 1\r\n".getBytes("GB18030"));
        }
        return pages.length > 0;
    }
}
