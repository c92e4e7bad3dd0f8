package com.quanovex.gprintnew.view;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Turns raw CPCL text into the bytes the printer takes: one command a line, each ending in "\r\n".
 */
public class CPCLPrint {

    public static Vector<Byte> writeCPCL(String strCode) {
        Vector<Byte> datas = new Vector<>();
        for (String line : strCode.split("\n")) {
            for (byte b : (line + "\r\n").getBytes(Charset.forName("GB18030"))) {
                datas.add(b);
            }
        }
        return datas;
    }
}
