/*
 * Renders text as black-and-white Android bitmaps using ZXing's MultiFormatWriter. The static
 * Create2DCode always encodes a QR code and returns null on any failure. The instance path runs
 * encodeBitmap into encode, then createBitmap, then createCenterBitmap, which crops the image to
 * the box between the first and last dark modules. Both encode overloads surface failures only as
 * WriterException, and the public barCodeFormat map links the integer codes 0 to 16 to ZXing
 * formats.
 */
package com.galvedex.printerlib.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

public class BarcodeEncoder {
    /**
     * Both colours are full-alpha ARGB ints, the layout that setPixels expects for an ARGB_8888
     * bitmap.
     */
    public static final int BLACK = 0xff000000;
    public static final int WHITE = 0xFFFFFFFF;
    
    /**
     * Public and mutable; filled once by the static block below, and a lookup of any key outside 0
     * to 16 gives null.
     */
    public static Map<Integer, BarcodeFormat> barCodeFormat = new HashMap<Integer, BarcodeFormat>();
    static {
    	barCodeFormat.put(0, BarcodeFormat.AZTEC);
		barCodeFormat.put(1, BarcodeFormat.CODABAR);
		barCodeFormat.put(2, BarcodeFormat.CODE_39);
		barCodeFormat.put(3, BarcodeFormat.CODE_93);
		barCodeFormat.put(4, BarcodeFormat.CODE_128);
		barCodeFormat.put(5, BarcodeFormat.DATA_MATRIX);
		barCodeFormat.put(6, BarcodeFormat.EAN_8);
		barCodeFormat.put(7, BarcodeFormat.EAN_13);
		barCodeFormat.put(8, BarcodeFormat.ITF);
		barCodeFormat.put(9, BarcodeFormat.MAXICODE);
		barCodeFormat.put(10, BarcodeFormat.PDF_417);
		barCodeFormat.put(11, BarcodeFormat.QR_CODE);
		barCodeFormat.put(12, BarcodeFormat.RSS_14);
		barCodeFormat.put(13, BarcodeFormat.RSS_EXPANDED);
		barCodeFormat.put(14, BarcodeFormat.UPC_A);
		barCodeFormat.put(15, BarcodeFormat.UPC_E);
		barCodeFormat.put(16, BarcodeFormat.UPC_EAN_EXTENSION);
    }

   /**create the QRCode Bitmap
    * @param content the content of QRCode
    * @param widthPixels the width pixels
    * @param heightPixels the height pixels
    * @return the QRCode bitmap
    */
   public static Bitmap Create2DCode(String content,int widthPixels,int heightPixels) {  
       // Stays null when encoding or bitmap creation throws, so callers must check for null.
       Bitmap bitmap = null;
       try {         	        			
        	MultiFormatWriter writer = new MultiFormatWriter();
            // The array and loops below take their size from the matrix, not from widthPixels and
            // heightPixels, since the writer can return a matrix of another size than requested.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPixels, heightPixels);  
            //二维矩阵转为一维像素数组,也就是一直横着排了  
            int[] pixels = new int[matrix.getWidth()* matrix.getHeight()];  
            // Row-major fill: in a 100-wide matrix, module (3, 2) lands at index 2 * 100 + 3 =
            // 203.
            for (int y = 0; y < matrix.getHeight(); y++) {  
                for (int x = 0; x < matrix.getWidth(); x++) { 
                    if (matrix.get(x, y)) {  
                        pixels[y * matrix.getWidth()+ x] = BLACK;  
                    }else
                        pixels[y * matrix.getWidth()+ x] = 0xFFFFFFFF;  
                } 
            }      
            bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);  
            // A stride equal to the width means the rows sit back to back in the array with no
            // padding.
            bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());  
            return bitmap;
       } catch (Exception e) {
			e.printStackTrace();
		} 
	      
      return 	bitmap; 
   }
   
   /**
    * The bitmap must share the matrix's coordinates. Any exception, including the one raised when
    * the matrix has no set bit and the corner arrays are null, falls through to returning the
    * bitmap uncropped.
    */
   public static Bitmap createCenterBitmap(BitMatrix matrix, Bitmap bitmap)
   {
	   try
	   {
		   // getTopLeftOnBit() and getBottomRightOnBit() give the crop corners; for example
		   // (10,12) and (90,92) yield an 80x80 bitmap starting at (10,12).
		   int topLeft[] = matrix.getTopLeftOnBit();
		   int bottomRight[] = matrix.getBottomRightOnBit();
		   
		   int centerX = topLeft[0];
		   int centerY = topLeft[1];
		   int endX    = bottomRight[0];
		   int endY    = bottomRight[1];
		   
		   // The bitmap is returned uncropped when a corner sits on row or column 0, or when the
		   // box has no width or height.
		   if((centerX <= 0)||(centerY <= 0)||(centerX >= endX)||(centerY >= endY))
		   {
			   return bitmap;
		   }
		   
		   return Bitmap.createBitmap(bitmap, centerX,centerY,endX - centerX,endY - centerY);
	   }catch(Exception e)
	   {
		   e.printStackTrace();
	   }
	   return bitmap;
	   
   }

   /**
    * After the pixels are filled, the bitmap goes through createCenterBitmap, so the result can be
    * smaller than the matrix.
    */
   public Bitmap createBitmap(BitMatrix matrix) {
       int width = matrix.getWidth();
       int height = matrix.getHeight();
       int[] pixels = new int[width * height];
 
       for (int y = 0; y < height; y++) {
           int offset = y * width;
           for (int x = 0; x < width; x++) {
               pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
           }
       }
       Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
       bitmap.setPixels(pixels, 0,width,0,0,width,height);
       return createCenterBitmap(matrix,bitmap);
   }
   
   /**
    * A WriterException from the writer is rethrown as is, and any other exception is wrapped in
    * one, so callers handle a single checked type.
    */
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)  throws WriterException {

	   try{
	       MultiFormatWriter writer = new MultiFormatWriter();
	       BitMatrix result = writer.encode(contents, format, width,height);
	       return result;
	   }catch(WriterException e)
	   {
		   throw e;
	   }catch(Exception e)
	   {
		   throw new WriterException(e);
	   }
   }
   

   /**create the barcode Bitmap
    * @param content the content of the barcode
    * @param code the barcode format
    * @param widthPixels the width pixels
    * @param heightPixels the height pixels
    * @return the barcode bitmap
    * @throws WriterException 
    */
   public Bitmap encodeBitmap(String content,BarcodeFormat code,int widthPixels,int heightPixels) throws WriterException { 
      return createBitmap(encode(content,code, widthPixels,heightPixels));
   }
   
   public Bitmap encodeBitmap(String content,BarcodeFormat code,int widthPixels,int heightPixels,Map<EncodeHintType, ?> hints)
	   throws WriterException
   { 
	   return createBitmap(encode(content,code, widthPixels,heightPixels, hints));
   }

	   
   /**
    * Same wrapping as the hint-free overload; hints such as a margin or character set go straight
    * to the writer.
    */
   public BitMatrix encode(String contents, BarcodeFormat format, int width,  
         int height, Map<EncodeHintType, ?> hints)
   		throws WriterException
   {    
	      try
	      {
	    	  MultiFormatWriter writer = new MultiFormatWriter();
	    	  BitMatrix result = writer.encode(contents, format, width,height, hints);
	    	  return result;
	      }catch(WriterException e)
	      {
	    	  throw e;
	      }catch(Exception e)
	      {
	    	  throw new WriterException(e);
	      }
   }
 }
