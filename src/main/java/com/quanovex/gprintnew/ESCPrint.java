/*
 * Turns JSON print jobs into ESC/POS byte streams for a receipt printer, using the EscCommand
 * builder. setPrinter reads the "ESC" array and treats it as one receipt when its first element is
 * an object, or as several receipts when it holds arrays. It builds one byte vector per receipt
 * with sendReceiptWithResponse. That method walks the items and, for each one, appends commands in
 * a fixed order: rotation, font setup, alignment, text, custom-font text rendered as an image,
 * columns, image, barcode, QR code, feed and cut. Images come from getbitmap, which loads them
 * from a URL, a file path or a base64 string.
 */
package com.quanovex.gprintnew;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.WXEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class ESCPrint {

    private ESCPrint() {

    }


    /**
     * Returns an empty array when "ESC" is missing or empty; openbox is read once and applied to
     * every receipt built.
     */
    public static JSONArray setPrinter(JSONObject info) {
        JSONArray jp = new JSONArray();
        JSONArray ms = info.getJSONArray("ESC");
        int openbox=info.getIntValue("openbox");
        if (ms == null) {
            return jp;
        }
        if (ms.size() > 0) {
            if (ms.get(0) instanceof JSONObject) {
                jp.add(sendReceiptWithResponse(info,openbox));
            }else if(ms.get(0) instanceof JSONArray){
                for (int i = 0; i < ms.size(); i++) {
                    JSONObject in=new JSONObject();
                    // Null entries are skipped, so the result can be shorter than the input; each
                    // nested array is wrapped in a new object under "ESC" because
                    // sendReceiptWithResponse reads only that key from info.
                    if (ms.getJSONArray(i)!=null){
                        in.put("ESC",ms.getJSONArray(i));
                        jp.add(sendReceiptWithResponse(in,openbox));
                    }
                }
            }
        }
        return jp;
    }

    /**
     * Every item key is optional and only the present ones add commands, but the commands build up
     * in one stream, so an item without "font" or "center" keeps the style and alignment set by an
     * earlier item.
     */
    public static Vector<Byte> sendReceiptWithResponse(JSONObject info, int openbox) {
        JSONArray jp = info.getJSONArray("ESC");
        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();
        // openbox 1 puts the pulse command before all items and 2 puts it after them; any other
        // value sends none.
        if(openbox==1){
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
        }
        for (int j = 0; j < jp.size(); j++) {
            JSONObject  ms = jp.getJSONObject(j);
            String font = ms.getString("font");
            String bottom = ms.getString("bottom");
            String center = ms.getString("center");
            JSONArray left = ms.getJSONArray("left");
            String text = ms.getString("text");
            JSONArray title = ms.getJSONArray("title");
            String image = ms.getString("image");
            String width = ms.getString("width");
            String barcode = ms.getString("barcode");
            String type = ms.getString("type");
            String height = ms.getString("height");
            String position = ms.getString("position");
            String qrcode = ms.getString("qrcode");
            String size = ms.getString("size");
            String cut = ms.getString("cut");
            int mode = ms.getIntValue("mode");
            String errorlevel = ms.getString("errorlevel");
            int reverseMode = ms.getIntValue("reversemode");
            int rightspacing = ms.getIntValue("rightspacing");
            String pageWidth = ms.getString("pageWidth");
            String cha=ms.getString("char")==null?"CHINA":ms.getString("char");
            int rotatin = ms.getIntValue("rotatin");
            int zoom = ms.getIntValue("zoom");
            // An empty or missing error level falls back to L before the QR block reads it.
            if (TextUtils.isEmpty(errorlevel)) {
                errorlevel = "L";
            }
            // Rotation is written for every item, so an item without "rotatin" turns rotation off
            // again.
            esc.addTurn90ClockWiseRotatin(rotatin==0?EscCommand.ENABLE.OFF:EscCommand.ENABLE.ON);

            // A styled item first resets underline, reverse mode, right spacing, print modes and
            // size, so only the requested style applies; font must be exactly "bold", "max",
            // "underline" or "underline|bold" to add a style, and any other non-empty value gives
            // plain text.
            if (!TextUtils.isEmpty(font)) {
                esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.OFF);//关闭下划线
                // "char" must name an EscCommand.CHARACTER_SET constant, because valueOf throws
                // IllegalArgumentException for any other name; when it is missing, CHINA is used.
                esc.addSelectInternationalCharacterSet(EscCommand.CHARACTER_SET.valueOf(cha));
                if (reverseMode > 0) {
                    esc.addTurnReverseModeOnOrOff(reverseMode == 0 ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON);
                } else {
                    esc.addTurnReverseModeOnOrOff(EscCommand.ENABLE.OFF);
                }
                if (rightspacing > 0) {
                    esc.addSetRightSideCharacterSpacing((byte) rightspacing);
                } else {
                    esc.addSetRightSideCharacterSpacing((byte) 0);
                }
                esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                        EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
                esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                if (font.equals("bold")) {
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,
                            EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
                }
                if (font.equals("max")) {
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                            EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
                }
                if (font.equals("underline")) {
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                            EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON);
                }
                if (font.equals("underline|bold")) {
                    esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,
                            EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON);
                }
                // zoom 1 to 7 becomes the low four bits of the third byte while the high bits stay
                // 0001, so zoom 3 gives 0b00010011; any other positive value sends 0b00010000.
                // This raw command comes after the library size command in the stream.
                if (zoom > 0) {
                    byte[] bs = {0x1D, 0x21, 0};

                    switch (zoom) {
                        case 1:
                            bs[2] = 0b00010001;
                            break;
                        case 2:
                            bs[2] = 0b00010010;
                            break;
                        case 3:
                            bs[2] = 0b00010011;
                            break;
                        case 4:
                            bs[2] = 0b00010100;
                            break;
                        case 5:
                            bs[2] = 0b00010101;
                            break;
                        case 6:
                            bs[2] = 0b00010110;
                            break;
                        case 7:
                            bs[2] = 0b00010111;
                            break;
                        default:
                            bs[2] = 0b00010000;
                    }
                    esc.addUserCommand(bs);
                }
            }
            // Only these three exact words change alignment; any other value keeps the current
            // one.
            if (!TextUtils.isEmpty(center)) {
                if (center.equals("center")) {
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                } else if (center.equals("left")) {
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                } else if (center.equals("right")) {
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
                }
            }
            if (!TextUtils.isEmpty(text)) {
                // When unicdeName is set, it is passed to addText along with the text.
                String unicdeName=ms.getString("unicdeName");
                if(TextUtils.isEmpty(unicdeName)){
                    esc.addText(text);
                }else{
                    esc.addText(text,unicdeName);
                }

            }
            //自定义字体生成打印图片
            String customText=ms.getString("customText");
            if(!TextUtils.isEmpty(customText)){
                float fontsize=ms.getFloatValue("fontSize");
                String fontpath=ms.getString("fontPath");
                boolean strikeline=ms.getBooleanValue("strikeline");
                boolean underline=ms.getBooleanValue("ubderline");
                boolean bold=ms.getBooleanValue("bole");

                // Utils draws the custom text into a bitmap using the item's font size, font path
                // and flags, read under the keys "ubderline" and "bole", and the bitmap is then
                // printed as an image at its own width.
                Bitmap bitmap=Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(),customText,fontsize,fontpath,strikeline,underline,bold);
                if(bitmap!=null){
                    float rotation=ms.getFloatValue("rotation");
                    if(rotation>0){
                        bitmap=Utils.setRotationBitmap(bitmap,rotation);
                    }
                    esc.drawImage(bitmap,bitmap.getWidth());
                    // The bitmap is recycled right after drawImage, so the command must already
                    // have read its pixels; it can't be used again.
                    bitmap.recycle();
                }
            }
            // Each title entry is printed at the absolute position held at the same index of left,
            // so left needs at least as many entries as title; a position of 0 sets motion units
            // instead of a position.
            if (title!=null&&!title.isEmpty()&&left!=null) {
                for (int i = 0; i < title.size(); i++) {
                    int leftsize = left.getInteger(i);
                    if(leftsize==0){
                        esc.addSetHorAndVerMotionUnits((byte) 0X2b, (byte) 0);
                    }else{
                        esc.addSetAbsolutePrintPosition((short) leftsize);
                    }
                    esc.addText(title.getString(i));
                }
            }
            if (!TextUtils.isEmpty(pageWidth) && title != null && title.size() == 2) {
                String title_one = title.getString(0);
                String title_two = title.getString(1);
                // The length of the pageWidth string, not its numeric value, sets the line width:
                // with 32 characters, "合计" (counted 4) and "12.00" (5) get 23 spaces between them,
                // and a negative count adds none. An item that also has left prints the titles
                // twice, first by position and then padded.
                int spaceCount = pageWidth.length() - getStrlength(title_one) - getStrlength(title_two);
                String space = "";
                for (int i = 0; i < spaceCount; i++) {
                    space = space + " ";
                }
                esc.addText(title_one + space + title_two);
            }
            if (!TextUtils.isEmpty(image)) {
                Bitmap bitmap = getbitmap(image);
                if(bitmap!=null){
                    float rotation=ms.getFloatValue("rotation");
                    if(rotation>0){
                        bitmap=Utils.setRotationBitmap(bitmap,rotation);
                    }
                    // "type" is shared with barcodes: for images it must be the number 0, 1 or 2
                    // (other numbers draw nothing). width must be numeric, because parseInt throws
                    // otherwise, and mode is used only by the raster form.
                    int imageType = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (imageType==0) {
                        esc.addRastBitImage(bitmap, Integer.parseInt(width), mode);
                    } else if (imageType==1) {
                        esc.drawImage(bitmap, Integer.parseInt(width));
                    }else if (imageType==2) {
                        esc.drawJpgImage(bitmap, Integer.parseInt(width));
                    }
                    bitmap.recycle();
                    bitmap = null;
                }

            }
                /* 打印条码(一维条码)
             @HRI_POSITION   HRI条码可识别字符
                */
            if (!TextUtils.isEmpty(barcode)) {
                // A barcode needs position, height, width and type, because equals and parseInt
                // are called on them directly; height and width are cast to a byte.
                if (position.equals("BELOW")) {
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                }
                if (position.equals("NO_PRINT")) {
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
                }
                if (position.equals("ABOVE")) {
                    esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.ABOVE);
                }
                int h = Integer.parseInt(height);
                int w = Integer.parseInt(width);
                esc.addSetBarcodeHeight((byte) h);
                esc.addSetBarcodeWidth((byte) w);
                // Values shorter than 15 characters use genCodeB and longer ones use genCode128. A
                // type not listed below still sends height, width and HRI position but prints no
                // barcode.
                if (type.equals("CODE128")) {
                    if (barcode.length() < 15) {
                        esc.addCODE128(esc.genCodeB(barcode));
                    } else {
                        esc.addCODE128(esc.genCode128(barcode));
                    }

                }
                if (type.equals("CODE93")) {
                    esc.addCODE93(esc.genCodeB(barcode));
                }
                if (type.equals("CODE39")) {
                    esc.addCODE39(esc.genCodeB(barcode));
                }
                if (type.equals("UPCA")) {
                    esc.addUPCA(esc.genCodeB(barcode));
                }
                if (type.equals("UPCE")) {
                    esc.addUPCE(esc.genCodeB(barcode));
                }
                if (type.equals("EAN13")) {
                    esc.addEAN13(esc.genCodeB(barcode));
                }
                if (type.equals("EAN8")) {
                    esc.addEAN8(esc.genCodeB(barcode));
                }
                if (type.equals("ITF")) {
                    esc.addITF(esc.genCodeB(barcode));
                }
                if (type.equals("CODABAR")) {
                    esc.addCODABAR(esc.genCodeB(barcode));
                }
            }

            if (!TextUtils.isEmpty(qrcode)) {
                // L, M, Q and H map to 0x30 through 0x33; any other letter keeps 0x30, the same as
                // L. size must be numeric and is cast to a byte as the module size.
                int level = 0x30;
                if (errorlevel.equals("L")) {
                    level = 0x30;
                }
                if (errorlevel.equals("M")) {
                    level = 0x31;
                }
                if (errorlevel.equals("Q")) {
                    level = 0x32;
                }
                if (errorlevel.equals("H")) {
                    level = 0x33;
                }
                esc.addSelectErrorCorrectionLevelForQRCode((byte) level);
                esc.addSelectSizeOfModuleForQRCode((byte) Integer.parseInt(size));
                esc.addStoreQRCodeData(qrcode);
                esc.addPrintQRCode();
            }
            // Every item ends with a print-and-feed, using 0 lines when bottom is missing, so
            // whatever the item buffered is printed.
            if (!TextUtils.isEmpty(bottom)) {
                esc.addPrintAndFeedLines((byte) Integer.parseInt(bottom));
            } else {
                esc.addPrintAndFeedLines((byte) 0);
            }
            // This cut follows only this item and is separate from the final cut after the loop.
            if (!TextUtils.isEmpty(cut)) {
                esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));

            }

        }
        if(openbox==2){
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
        }
        // Each receipt ends with a cut feeding 10, after any cuts set by items.
        esc.addCutAndFeedPaper((byte)10);
        return esc.getCommand();
    }

    /**
     * Picks the source from the string's shape: anything containing "http" is fetched over the
     * network on the calling thread, paths starting with storage or data are read from disk, and
     * strings with "base64" after the first character are decoded inline. For example,
     * "data:image/png;base64,..." has base64 at index 11, so the file check fails and it is
     * decoded as base64. A missing file, an unknown form or a failed fetch gives null.
     */
    public static Bitmap getbitmap(String url) {
        if (url.indexOf("http")>=0 || url.indexOf("https")>=0) {
            Bitmap bm = null;
            try {
                URL iconUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) iconUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                // 获得图像的字符流
                InputStream is = conn.getInputStream();
                bm = BitmapFactory.decodeStream(is);
                is.close();// 关闭流
                return bm;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bm;

        } else if (url.startsWith("/storage") || url.startsWith("storage")||url.startsWith("/data")||(url.startsWith("data") && url.indexOf("base64")<1)) {
            File file = new File(url);
            if (!file.exists()) {
                return null;
            }
            return BitmapFactory.decodeFile(file.getPath());
        }else if (url.indexOf("base64")>0) {
            return  stringToBitmap(url);
        } else {
            return null;
        }
    }

    /*
     * 计算字符串长度，中文2个字符
     */
    public static int getStrlength(String value) {
        int valueLength = 0;
        for (int i = 0; i < value.length(); i++) {
            // 获取一个字符
            String temp = value.substring(i, i + 1);
            // 判断是否为中文字符
            if (temp.matches("[\u0391-\uFFE5]")) {
                valueLength = valueLength + 2;
            } else {
                // 其他字符长度为1
                valueLength = valueLength + 1;

            }
        }
        return valueLength;
    }

    /**
     * Decodes the text between the first and second comma as base64, which drops a data-URL
     * prefix. With no comma, bad base64 or undecodable bytes the result is null, because the
     * exceptions are caught and printed.
     */
    public static Bitmap stringToBitmap(String string) {
        // 将字符串转换成Bitmap类型

        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            String[] strData = string.split(",");
            bitmapArray = Base64.decode(strData[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
