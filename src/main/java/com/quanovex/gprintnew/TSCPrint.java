/*
 * Turns a JSON description of labels into TSC command bytes for a label printer. setPrinter reads
 * the "TSC" array, decides whether it holds one label or several, and hands each label to
 * sendLabel. sendLabel walks the items in order, appending setup, text, graphics, barcodes, QR
 * codes and images to a LabelCommand, and ends with print, sound, speed and drawer commands.
 * writeTSC instead passes raw command text through line by line, except BITMAP lines, which it
 * turns into image commands. Rotation and Scal map plain numbers onto the library's enums.
 */
package com.quanovex.gprintnew;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.WXEnvironment;

import java.util.Vector;

public class TSCPrint {

    /**
     * Returns one command vector per label. If the first element of "TSC" is an object, the whole
     * array is one label. If it is an array, each non-empty inner array becomes its own label,
     * wrapped under a new "TSC" key. For example, {"TSC":[[a],[],[b,c]]} yields two vectors, and a
     * missing or empty "TSC" yields an empty array.
     */
    public static  JSONArray setPrinter(JSONObject printerdata){
        JSONArray printerArray = new JSONArray();
        JSONArray printList = printerdata.getJSONArray("TSC");
        if(printList == null || printList.size()<0){
            return printerArray;
        }
        if(printList.size()>0){
            if(printList.get(0) instanceof JSONObject){
                Vector<Byte> printer = sendLabel(printerdata);
                printerArray.add(printer);
            }else if(printList.get(0) instanceof JSONArray){
                for(int i =0;i<printList.size();i++){
                    JSONObject  printObject = new JSONObject();
                    if(printList.getJSONArray(i)!=null && printList.getJSONArray(i).size()>0) {
                        printObject.put("TSC", printList.getJSONArray(i));
                        Vector<Byte> printer = sendLabel(printObject);
                        printerArray.add(printer);
                    }
                }
            }
        }
        return  printerArray;
    }
    /**
     * TSC格式打印
     * @param printerdata
     * @return
     */
    public static Vector<Byte> sendLabel(JSONObject printerdata) {
        // Expects a non-empty "TSC" array of objects, since element 0 is read again after the loop
        // to choose the print count.
        LabelCommand tsc = new LabelCommand();
        JSONArray printList = printerdata.getJSONArray("TSC");
        Log.e("printList","=="+"printList"+"=="+printList.toJSONString());
        // Each item is checked for every kind of content, so one object may both set up the page
        // and draw several things. Absent numeric fields read as 0 through getIntValue.
        for(int i=0 ;i<printList.size();i++){
            JSONObject printObject = printList.getJSONObject(i);
            Integer gap = printObject.getInteger("gap");
            // The presence of "gap", even with value 0, marks a page-setup item; getInteger
            // returns null only when the key is absent.
            if(gap!=null){
                Integer width = printObject.getIntValue("width");
                Integer height = printObject.getIntValue("height");
                tsc.addSize(width, height); // 设置标签尺寸，按照实际尺寸设置
                tsc.addGap(gap); // 设置标签间隙

                Integer density = printObject.getIntValue("density");
                // The enum name is built by appending the number, so density 8 looks up DNESITY8.
                // A number with no such constant makes valueOf throw IllegalArgumentException.
                if(density>0){
                    tsc.addDensity(LabelCommand.DENSITY.valueOf("DNESITY"+density)); // 设置打印浓度
                }
                Integer offset = printObject.getIntValue("offset");
                if (offset>0){
                    tsc.addOffset(offset);
                }
                Integer direction = printObject.getIntValue("direction");
                Integer mirror =  printObject.getIntValue("mirror");//0：无镜像；其他：镜像
                // Any direction other than 0, such as 1 or 180, selects BACKWARD.
                tsc.addDirection(direction==0? LabelCommand.DIRECTION.FORWARD:LabelCommand.DIRECTION.BACKWARD, mirror==0?LabelCommand.MIRROR.NORMAL: LabelCommand.MIRROR.MIRROR);
                tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
                Integer X = printObject.getIntValue("x");
                Integer Y = printObject.getIntValue("y");
                tsc.addReference(X, Y);
                tsc.addCls();
            }

            String text = printObject.getString("text");
            // Built-in text always uses SIMPLIFIED_24_CHINESE; only the rotation and the two scale
            // factors vary.
            if(!TextUtils.isEmpty(text)){
                Integer rotation = printObject.getIntValue("rotation");
                LabelCommand.ROTATION rotate = Rotation(rotation);
                Integer xscal = printObject.getIntValue("xscal");//scal:x,y方向放大
                LabelCommand.FONTMUL x_scal= Scal(xscal);
                Integer yscal = printObject.getIntValue("yscal");
                LabelCommand.FONTMUL y_scal = Scal(yscal);
                tsc.addText(printObject.getIntValue("x"), printObject.getIntValue("y"),
                        LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, rotate,
                        x_scal, y_scal,
                        text);

            }

            String customText = printObject.getString("customText");
            // Text in a custom font is rendered to a bitmap first and drawn as an image at the
            // bitmap's own width. The keys read for underline and bold are "ubderline" and "bole".
            if(!TextUtils.isEmpty(customText)){
                float fontSize = printObject.getFloatValue("fontSize");
                String fontPath  = printObject.getString("fontPath");
                boolean strikeLine = printObject.getBooleanValue("strikeline");
                boolean underline = printObject.getBooleanValue("ubderline");
                boolean bold = printObject.getBooleanValue("bole");
                Bitmap  bm = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), customText,
                        fontSize, fontPath, strikeLine, underline,
                        bold);
                if (null != bm) {
                    float rotation_text = printObject.getFloatValue("rotation");
                    if (rotation_text>0){
                        bm = Utils.setRotationBitmap(bm,rotation_text);
                    }
                    tsc.drawImage(printObject.getIntValue("x"), printObject.getIntValue("y"),
                            bm.getWidth(), bm);
                    // The bitmap is recycled as soon as its command is added, so it cannot be used
                    // again afterwards.
                    bm.recycle();
                }
            }
            JSONObject addBar = printObject.getJSONObject("addBar");
            if(addBar!=null){
                tsc.addBar(addBar.getIntValue("x"), addBar.getIntValue("y"),
                        addBar.getIntValue("width"), addBar.getIntValue("height"));
            }
            JSONObject addBox = printObject.getJSONObject("addBox");
            if(addBox!=null){
                tsc.addBox(addBox.getIntValue("x"), addBox.getIntValue("y"),
                        addBox.getIntValue("xend"), addBox.getIntValue("yend"),
                        addBox.getIntValue("thickness"));
            }
            String barcode = printObject.getString("barcode");
            if (!TextUtils.isEmpty(barcode)){
                // 打印条形码
                String type = printObject.getString("type");
                if (type == null) {
                    type = "";
                }
                // CODE128 is the default when "type" is missing or matches none of the names
                // below; "ITF" selects ITF25.
                LabelCommand.BARCODETYPE barcodetype = LabelCommand.BARCODETYPE.CODE128;
                if(type.equals("CODE93")){
                    barcodetype = LabelCommand.BARCODETYPE.CODE93;
                }
                if(type.equals("CODE39")){
                    barcodetype = LabelCommand.BARCODETYPE.CODE39;
                }
                if(type.equals("UPCA")){
                    barcodetype = LabelCommand.BARCODETYPE.UPCA;
                }
                if(type.equals("UPCE")){
                    barcodetype = LabelCommand.BARCODETYPE.UPCE;
                }
                if(type.equals("EAN13")){
                    barcodetype = LabelCommand.BARCODETYPE.EAN13;
                }
                if(type.equals("EAN8")){
                    barcodetype = LabelCommand.BARCODETYPE.EAN8;
                }
                if(type.equals("ITF")){
                    barcodetype = LabelCommand.BARCODETYPE.ITF25;
                }
                if(type.equals("CODABAR")){
                    barcodetype = LabelCommand.BARCODETYPE.CODABAR;
                }
                LabelCommand.READABEL    readable =LabelCommand.READABEL.EANBEL;//是否显示可读字符
                // Human-readable text is shown unless "readable" is explicitly false; a missing
                // key keeps EANBEL.
                if (Boolean.FALSE.equals(printObject.getBoolean("readable"))){
                    readable = LabelCommand.READABEL.DISABLE;
                }
                // The narrow bar width is fixed at 2. The wide width comes from "width", falling
                // back to 2 when it is 0 or absent.
                tsc.add1DBarcode(printObject.getIntValue("x"), printObject.getIntValue("y"),
                        barcodetype
                        , printObject.getIntValue("height"), readable,
                        Rotation(printObject.getIntValue("rotation")),
                        2, printObject.getIntValue("width")==0?2:printObject.getIntValue("width"), barcode);
            }
            String qrcode = printObject.getString("qrcode");
            if(!TextUtils.isEmpty(qrcode)){
                LabelCommand.EEC level = LabelCommand.EEC.LEVEL_L;
                String qrcode_level = printObject.getString("eec");
                // The level is matched case-insensitively; anything other than L, M, Q or H keeps
                // LEVEL_L.
                if (!TextUtils.isEmpty(qrcode_level)){
                    qrcode_level = qrcode_level.toUpperCase();
                    switch (qrcode_level){
                        case "L":
                            level = LabelCommand.EEC.LEVEL_L;
                            break;
                        case "M":
                            level = LabelCommand.EEC.LEVEL_M;
                            break;
                        case "Q":
                            level = LabelCommand.EEC.LEVEL_Q;
                            break;
                        case "H":
                            level = LabelCommand.EEC.LEVEL_H;
                            break;

                    }
                }
                tsc.addQRCode(printObject.getIntValue("x"), printObject.getIntValue("y"),
                        level
                        , printObject.getIntValue("width"), Rotation(printObject.getIntValue("rotation")), qrcode);

            }
            String imagePath = printObject.getString("image");
            if(!TextUtils.isEmpty(imagePath)){
                Bitmap bm = ESCPrint.getbitmap(imagePath);
                if (bm!=null){
                    float rotation = printObject.getFloatValue("rotation");
                    if (rotation>0){
                        bm = Utils.setRotationBitmap(bm,rotation);
                    }
                    // The extension chooses between JPG and generic image drawing. With no dot in
                    // the path, lastIndexOf gives -1 and the whole path becomes the suffix, so a
                    // path such as "image" is drawn with drawImage.
                    String suffix = imagePath.substring(imagePath.lastIndexOf(".")+1).toLowerCase();
                    if(suffix.equals("jpg") || suffix.equals("jpeg")){
                        tsc.drawJPGImage(printObject.getIntValue("x"), printObject.getIntValue("y"),
                                printObject.getIntValue("width"), bm);
                    }else{
                        tsc.drawImage(printObject.getIntValue("x"), printObject.getIntValue("y"),
                                printObject.getIntValue("width"), bm);
                    }
                    bm.recycle();
                }

            }
        }
        // The print count comes from the first item. If it carries "gap", its "page" value is the
        // number of labels; otherwise one label is printed.
        JSONObject page = printList.getJSONObject(0);
        Integer gap = page.getInteger("gap");
        if(gap!=null){
            tsc.addPrint(page.getInteger("page"), 1); // 打印标签
        }else{
            tsc.addPrint(1, 1); // 打印标签

        }
        // The sound, speed and drawer commands are appended after the print command for every
        // label.
        tsc.addSound(2, 100); // 打印标签后 蜂鸣器响
        tsc.addSpeed(LabelCommand.SPEED.SPEED4);
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255); // 发送信号到指定接口
        return tsc.getCommand(); // 获取指令数据
    }

    /**
     * Only exact values of 90, 180 and 270 map to rotated values; anything else, such as 45 or
     * -90, gives ROTATION_0.
     */
    private static LabelCommand.ROTATION Rotation(int angle) {
        LabelCommand.ROTATION rotation  = LabelCommand.ROTATION.ROTATION_0;
        if(angle == 90){
            rotation  = LabelCommand.ROTATION.ROTATION_90;
        }
        if(angle == 180){
            rotation  = LabelCommand.ROTATION.ROTATION_180;
        }
        if(angle == 270){
            rotation  = LabelCommand.ROTATION.ROTATION_270;
        }
        return rotation;
    }
    /**
     * Maps 2 to 10 onto MUL_2 to MUL_10; 0, 1 and anything outside that range give MUL_1. Callers
     * pass getIntValue results, so the Integer is never null.
     */
    private static LabelCommand.FONTMUL Scal(Integer xscal) {
        LabelCommand.FONTMUL  x_scal = LabelCommand.FONTMUL.MUL_1;
        if(xscal == 2){
            x_scal = LabelCommand.FONTMUL.MUL_2;
        }
        if(xscal == 3){
            x_scal = LabelCommand.FONTMUL.MUL_3;
        }
        if(xscal == 4){
            x_scal = LabelCommand.FONTMUL.MUL_4;
        }
        if(xscal == 5){
            x_scal = LabelCommand.FONTMUL.MUL_5;
        }
        if(xscal == 6){
            x_scal = LabelCommand.FONTMUL.MUL_6;
        }
        if(xscal == 7){
            x_scal = LabelCommand.FONTMUL.MUL_7;
        }
        if(xscal == 8){
            x_scal = LabelCommand.FONTMUL.MUL_8;
        }
        if(xscal == 9){
            x_scal = LabelCommand.FONTMUL.MUL_9;
        }
        if(xscal == 10){
            x_scal = LabelCommand.FONTMUL.MUL_10;
        }
        return x_scal;
    }

    /**
     * Splits raw TSC text on newlines and sends each line as a user command ending in " \r\n"; a
     * CRLF input line keeps its \r before that ending. Any line containing BITMAP is parsed as an
     * image reference instead.
     */
    public static Vector<Byte> writeTSC(String strCode){
        String[] codeArray = strCode.split("\n");
        LabelCommand tsc = new LabelCommand();

        for (int i = 0; i<codeArray.length;i++){
            int indexOf = codeArray[i].indexOf("BITMAP");
            if (indexOf>-1){
                // BITMAP x,y,width,imagePath
                String[] bitmap_text =  codeArray[i].split(",");
                Bitmap bm = null;
                String image_str = "";
                int X=0,Y=0,width=0;
                for(int j = 0; j<bitmap_text.length ;j++){
                    String text = bitmap_text[j].replace("BITMAP","").replace(" ","").trim();
                    if(j == 0 ){
                        X = Integer.parseInt(text);
                    }
                    if(j==1){
                        Y =  Integer.parseInt(text);
                    }
                    if(j==2){
                        width =  Integer.parseInt(text);
                    }
                    if(j==3){
                        image_str = text;
                    }
                }
                // With no path, or when the bitmap cannot be loaded, the line adds no command at
                // all.
                if(!TextUtils.isEmpty(image_str)){
                    bm = ESCPrint.getbitmap(image_str);
                    String suffix = image_str.substring(image_str.lastIndexOf(".")+1).toLowerCase();
                    if (bm!=null) {
                        if (suffix.equals("jpg") || suffix.equals("jpeg")) {
                            tsc.drawJPGImage(X, Y, width, bm);
                        } else {
                            tsc.drawImage(X, Y, width, bm);
                        }
                        bm.recycle();
                    }
                }

            }else{
                tsc.addUserCommand(codeArray[i]+" \r\n");
            }
        }
        return tsc.getCommand(); // 获取指令数据
    }
}
