/*
 * Connects to a network printer over a TCP socket and moves command bytes through the input and
 * output streams inherited from PortManager. openPort binds those streams. start can then launch a
 * thread that pings the printer every two seconds and broadcasts an "IPConnect" intent when the
 * ping fails. The write methods send raw bytes, or turn PDF pages into ESC or TSC commands, over
 * the same socket; readData polls for replies, and closePort stops the ping thread before closing
 * the streams and socket.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gprinter.io.PortManager;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;

public class IpPort extends PortManager {
    private InetAddress mInetAddress;
    private String mIp;
    private int mPort;
    private SocketAddress mSocketAddress;
    private Socket mSocket;
    private boolean isConn = false;
    private Context mContext;
    private PrinterReader reader = null;


    public IpPort(Context mContext, String mIp, int mPort) {
        super();
        this.mContext = mContext;
        this.mIp = mIp;
        this.mPort = mPort;

    }

    /**
     * Opens a fresh socket with a 10-second connect timeout. Host lookup failures and timeouts are
     * both IOExceptions, so either one yields false rather than an exception.
     */
    @Override
    public boolean openPort() {
        boolean result = false;
        try {
            mSocket = new Socket();
            mInetAddress = InetAddress.getByName(mIp);
            mSocketAddress = new InetSocketAddress(mInetAddress, mPort);
            mSocket.connect(mSocketAddress, 10000);
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();
            result = true;
        } catch (IOException e) {
            result = false;
        }

        return result;
    }


    /**
     * Kept apart from openPort, so the reachability check runs only when the caller asks for it.
     * Each call replaces the reader field with a new thread.
     */
    public void start() {
        reader = new PrinterReader();

        reader.start();
    }


    /**
     * Sends the whole vector as one write. The finally block empties the caller's vector every
     * time, whether or not it was sent. Unlike the byte[] overload, a write failure is reported as
     * false rather than thrown.
     */
    @Override
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        try {
            if ((mSocket == null) || (outputStream == null) || (data.size() <= 0)) {
                return false;
            }

            outputStream.write(PrinterTool.convertVectorByteToBytes(data), 0,
                    data.size());
            outputStream.flush();
        } catch (IOException e) {
            isConn = false;
            return false;
        } finally {
            data.clear();
        }

        return true;
    }

    @Override
    public boolean writePDFToEsc(File pdf, int page) throws Exception {
        Bitmap[] pdfBitmaps = PDFUtils.PDFToBitmap(pdf, page);
        if (pdfBitmaps == null) {
            return false;
        }
        // ESC @ (0x1b 0x40) initializes the printer before the page images are sent. A port that
        // is not open refuses it, and nothing is reported as sent.
        if (!writeDataImmediately(new byte[]{0x1b, 0x40})) {
            return false;
        }
        // Returns true on reaching the last page. An empty page array falls through to false,
        // though the reset command has already gone out.
        for (int i = 0; i < pdfBitmaps.length; i++) {
            writeDataImmediately(PDFUtils.drawEscPDF(pdfBitmaps[i]));
            if (i == pdfBitmaps.length - 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean writePDFToTsc(File pdf, int page) throws Exception {
        Bitmap[] pdfBitmaps = PDFUtils.PDFToBitmap(pdf, page);
        if (pdfBitmaps == null) {
            return false;
        }
        // Each page becomes its own TSC job: SIZE, GAP, CLS and DIRECTION, then the bitmap, then
        // PRINT 1. SIZE divides pixels by 8, so a 576 x 800 bitmap is sent as SIZE 72 mm,100 mm.
        for (int i = 0; i < pdfBitmaps.length; i++) {
            if (!writeDataImmediately(("SIZE " + pdfBitmaps[i].getWidth() / 8 + " mm," + pdfBitmaps[i].getHeight() / 8 + " mm\r\n").getBytes("GB18030"))) {
                return false;
            }
            writeDataImmediately("GAP 0 mm,0 mm\r\n".getBytes("GB18030"));
            writeDataImmediately("CLS\r\nDIRECTION 0,0\r\n".getBytes("GB18030"));
            writeDataImmediately(PDFUtils.drawTscPDF(pdfBitmaps[i]));
            writeDataImmediately("PRINT 1\r\n".getBytes("GB18030"));
            if (i == pdfBitmaps.length - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unopened port, null data or empty data gives false. A failed write clears isConn and
     * rethrows.
     */
    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        try {
            if ((mSocket == null) || (outputStream == null) || (data == null)
                    || (data.length <= 0)) {
                return false;
            }

            outputStream.write(data, 0, data.length);
            outputStream.flush();
        } catch (IOException e) {
            isConn = false;
            throw e;
        }

        return true;
    }

    /**
     * Synchronized, so two closes cannot interleave. The ping thread is cancelled and interrupted
     * before the streams close. An IOException while flushing or closing skips the remaining steps
     * and returns false.
     */
    @Override
    public synchronized boolean closePort() {
        boolean result = false;
        try {
            isConn = false;

            if (reader != null) {
                reader.cancel();
                reader.interrupt();
                reader = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            result = true;
        } catch (IOException e) {

        }
        return result;
    }

    /**
     * Polls without blocking: returns 0 when no bytes are waiting, otherwise the count read into
     * buffer. A port that was never opened throws. A read error clears isConn, broadcasts
     * "IPConnect" and rethrows.
     */
    @Override
    public int readData(byte[] buffer) throws IOException {
        int r = 0;
        if ((mSocket == null) || (inputStream == null)) {
            throw new IOException();
        }
        try {
            if (inputStream.available() > 0) {
                r = inputStream.read(buffer);
                return r;
            } else {
                return r;
            }
        } catch (IOException e) {
            isConn = false;
            mContext.sendBroadcast(new Intent("IPConnect"));
            throw e;
        }
    }

    /**
     * Loops every two seconds until cancel is called. An interrupt only cuts a sleep short, so one
     * more ping still runs before isRun is checked again.
     */
    class PrinterReader extends Thread {
        private volatile boolean isRun = true;
        Process p;

        public void cancel() {
            isRun = false;
        }

        @Override
        public void run() {
            try {
                while (isRun) {
                    try {
                        sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        // Ping the printer once to check it is still reachable
                        p = Runtime.getRuntime().exec(
                                "ping -c 1 -w 3 " + mIp);

                        InputStream is = p.getInputStream();
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(is));
                        StringBuffer buffer = new StringBuffer();
                        String line = "";
                        while ((line = br.readLine()) != null) {
                            buffer.append(line);
                        }
                        is.close();
                        br.close();
                        // Output containing 100% or no output at all counts as unreachable. The
                        // thread then cancels itself through the outer reader field, which ends
                        // the loop after this pass, and sends the "IPConnect" broadcast.
                        if (buffer.toString().indexOf("100%") != -1
                                || buffer.toString().equals("")) {
                            if (reader != null) {
                                reader.cancel();
                            }
                            mContext.sendBroadcast(new Intent("IPConnect"));
                        } else {
                            LogUtils.e("connecting...");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (p != null) {
                            p.destroy();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
