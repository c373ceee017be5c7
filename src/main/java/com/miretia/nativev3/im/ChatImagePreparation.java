/*
 * Re-encodes a chat image: it reads the bounds, decodes at a power-of-two sample size, rotates by
 * EXIF, caps the long side and compresses at falling quality. Very wide or tall images get looser
 * caps on the long side.
 */
package com.miretia.nativev3.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

// 聊天图片按尺寸、长边和体积收敛并重新编码。
public final class ChatImagePreparation {
    private ChatImagePreparation(){}
    public static byte[] prepare(byte[] source) throws IOException {
        BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(source,0,source.length,bounds);
        if(bounds.outWidth<=0||bounds.outHeight<=0||bounds.outWidth>20000||bounds.outHeight>20000) throw new IOException("图片尺寸无法处理");
        // For example, 1000×2400 counts as extreme and 1000×2399 does not.
        boolean extremeRatio=Math.max(bounds.outWidth,bounds.outHeight)>=Math.min(bounds.outWidth,bounds.outHeight)*2.4;
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize=1;
        if(extremeRatio) {
            // Very wide/tall images: limit total pixels, short side to 1280 and long side to 8192.
            while((long)(bounds.outWidth/options.inSampleSize)*(bounds.outHeight/options.inSampleSize)>2048L*3072L
                    || Math.min(bounds.outWidth/options.inSampleSize,bounds.outHeight/options.inSampleSize)>1280
                    || Math.max(bounds.outWidth/options.inSampleSize,bounds.outHeight/options.inSampleSize)>8192) options.inSampleSize*=2;
        } else while(Math.max(bounds.outWidth/(options.inSampleSize*2),bounds.outHeight/(options.inSampleSize*2))>=2048 || (long)(bounds.outWidth/options.inSampleSize)*(bounds.outHeight/options.inSampleSize)>2048L*3072L) options.inSampleSize*=2;
        Bitmap decoded=BitmapFactory.decodeByteArray(source,0,source.length,options); if(decoded==null) throw new IOException("图片暂不能读取");
        Bitmap bitmap=decoded; try {
            // 按EXIF方向转正位图，重新编码后不再保留EXIF。
            int orientation; try{orientation=new ExifInterface(new ByteArrayInputStream(source)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(IOException ignored){orientation=ExifInterface.ORIENTATION_NORMAL;}
            Matrix matrix=new Matrix();
            switch(orientation){case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(-90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(-90);break;default:break;}
            // The rotated copy is a new bitmap; decoded is kept so the finally block recycles
            // both.
            if(!matrix.isIdentity()) bitmap=Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),matrix,true);
            // Scales the long side down to the cap while keeping the aspect ratio, with at least 1
            // pixel per side. The replaced rotated bitmap is recycled at once. Bitmaps with alpha
            // are encoded as WEBP, others as JPEG.
            byte[] result=null; int max=Math.max(bitmap.getWidth(),bitmap.getHeight()); int largestSide=extremeRatio?8192:2048; if(max>largestSide){Bitmap scaled=Bitmap.createScaledBitmap(bitmap,Math.max(1,bitmap.getWidth()*largestSide/max),Math.max(1,bitmap.getHeight()*largestSide/max),true); if(bitmap!=decoded)bitmap.recycle(); bitmap=scaled;} Bitmap.CompressFormat format=bitmap.hasAlpha()?Bitmap.CompressFormat.WEBP:Bitmap.CompressFormat.JPEG;
            // Stops at the first quality that fits in 2 MB; if none fits, the quality 70 result is
            // kept.
            for(int quality:new int[]{86,78,70}){ ByteArrayOutputStream out=new ByteArrayOutputStream(); if(!bitmap.compress(format,quality,out)) throw new IOException("图片压缩未完成"); result=out.toByteArray(); if(result.length<=2*1024*1024) break; }
            // A result over 2 MB is still accepted up to 8 MB.
            if(result==null||result.length>8*1024*1024) throw new IOException("图片过大，请选择较小的图片"); return result;
        } finally { if(bitmap!=decoded)bitmap.recycle(); decoded.recycle(); }
    }
}
