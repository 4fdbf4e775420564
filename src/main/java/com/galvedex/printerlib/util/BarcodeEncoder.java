package com.galvedex.printerlib.util;

import android.graphics.Bitmap;

import com.galvedex.print.n.a;
import com.galvedex.print.n.g;
import com.galvedex.print.n.l;
import com.galvedex.print.n.w;
import com.galvedex.print.s.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps integer codes 0 to 16 to barcode formats; a code outside that range gets null from
 * barCodeFormat.get.
 */
public class BarcodeEncoder {
    public static final int BLACK = 0xff000000;
    public static final int WHITE = 0xFFFFFFFF;
    
    public static Map<Integer, a> barCodeFormat = new HashMap<Integer, a>();
    static {
    	barCodeFormat.put(0, a.AZTEC);
		barCodeFormat.put(1, a.CODABAR);
		barCodeFormat.put(2, a.CODE_39);
		barCodeFormat.put(3, a.CODE_93);
		barCodeFormat.put(4, a.CODE_128);
		barCodeFormat.put(5, a.DATA_MATRIX);
		barCodeFormat.put(6, a.EAN_8);
		barCodeFormat.put(7, a.EAN_13);
		barCodeFormat.put(8, a.ITF);
		barCodeFormat.put(9, a.MAXICODE);
		barCodeFormat.put(10, a.PDF_417);
		barCodeFormat.put(11, a.QR_CODE);
		barCodeFormat.put(12, a.RSS_14);
		barCodeFormat.put(13, a.RSS_EXPANDED);
		barCodeFormat.put(14, a.UPC_A);
		barCodeFormat.put(15, a.UPC_E);
		barCodeFormat.put(16, a.UPC_EAN_EXTENSION);
    }

   /**create the QRCode Bitmap
    * @param content the content of QRCode
    * @param widthPixels the width pixels
    * @param heightPixels the height pixels
    * @return the QRCode bitmap
    */
   public static Bitmap Create2DCode(String content,int widthPixels,int heightPixels) {  
       // Stays null when encoding or bitmap creation throws, so callers must handle a null result.
       Bitmap bitmap = null;
       try {         	        			
        	l writer = new l();
            b matrix = writer.encode(content, a.QR_CODE, widthPixels, heightPixels);  
            //二维矩阵转为一维像素数组,也就是一直横着排了  
            int[] pixels = new int[matrix.h()* matrix.e()];  
            for (int y = 0; y < matrix.e(); y++) {  
                for (int x = 0; x < matrix.h(); x++) { 
                    if (matrix.b(x, y)) {  
                        pixels[y * matrix.h()+ x] = BLACK;  
                    }else
                        pixels[y * matrix.h()+ x] = 0xFFFFFFFF;  
                } 
            }      
            // Uses the same ARGB_8888 format and dimensions as createBitmap below, but without
            // cropping.
            bitmap = Bitmap.createBitmap(matrix.h(), matrix.e(), Bitmap.Config.ARGB_8888);  
            bitmap.setPixels(pixels, 0, matrix.h(), 0, 0, matrix.h(), matrix.e());  
            return bitmap;
       } catch (Exception e) {
			e.printStackTrace();
		} 
	      
      return 	bitmap; 
   }
   
   public static Bitmap createCenterBitmap(b matrix, Bitmap bitmap)
   {
	   try
	   {
		   // g() and c() give the crop corners; for example (10,12) and (90,92) yield an 80x80
		   // bitmap starting at (10,12).
		   int topLeft[] = matrix.g();
		   int bottomRight[] = matrix.c();
		   
		   int centerX = topLeft[0];
		   int centerY = topLeft[1];
		   int endX    = bottomRight[0];
		   int endY    = bottomRight[1];
		   
		   // A corner at 0 or below, or an end not past the start, leaves the bitmap uncropped.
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

   public Bitmap createBitmap(b matrix) {
       int width = matrix.h();
       int height = matrix.e();
       int[] pixels = new int[width * height];
 
       for (int y = 0; y < height; y++) {
           int offset = y * width;
           for (int x = 0; x < width; x++) {
               pixels[offset + x] = matrix.b(x, y) ? BLACK : WHITE;
           }
       }
       Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
       bitmap.setPixels(pixels, 0,width,0,0,width,height);
       // Every bitmap built here passes through the crop, so its size can be smaller than the
       // encoded dimensions.
       return createCenterBitmap(matrix,bitmap);
   }
   
   public b encode(String contents, a format, int width, int height)  throws w {

	   try{
	       l writer = new l();
	       b result = writer.encode(contents, format, width,height);
	       return result;
	   }catch(w e)
	   {
		   throw e;
	   }catch(Exception e)
	   {
		   throw new w(e);
	   }
   }
   

   /**create the barcode Bitmap
    * @param content the content of the barcode
    * @param code the barcode format
    * @param widthPixels the width pixels
    * @param heightPixels the height pixels
    * @return the barcode bitmap
    * @throws w 
    */
   public Bitmap encodeBitmap(String content,a code,int widthPixels,int heightPixels) throws w { 
      return createBitmap(encode(content,code, widthPixels,heightPixels));
   }
   
   public Bitmap encodeBitmap(String content,a code,int widthPixels,int heightPixels,Map<g, ?> hints)
	   throws w
   { 
	   return createBitmap(encode(content,code, widthPixels,heightPixels, hints));
   }

	   
   public b encode(String contents, a format, int width,  
         int height, Map<g, ?> hints)
   		throws w
   {    
	      try
	      {
	    	  l writer = new l();
	    	  b result = writer.encode(contents, format, width,height, hints);
	    	  return result;
	      }catch(w e)
	      {
	    	  throw e;
	      }catch(Exception e)
	      {
	    	  throw new w(e);
	      }
   }
 }
