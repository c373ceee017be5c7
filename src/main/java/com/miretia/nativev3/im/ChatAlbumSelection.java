/*
 * Turns a picked gallery file into an owned, wipeable byte buffer tagged image or video.
 * readSelected reads the stream under a byte cap. prepare then finds images by decoding bounds
 * only, re-encodes them with ChatImagePreparation and probes them; anything else is probed as an
 * MP4 video. close zeroes the buffer.
 */
package com.miretia.nativev3.im;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// 所选图片先按IM压缩规则处理，视频要求可由Android检查且≤50MB。
public final class ChatAlbumSelection implements AutoCloseable {
    public final String type,mime;public final int durationMillis;public final byte[] bytes;
    private ChatAlbumSelection(String t,String m,int d,byte[] b){type=t;mime=m;durationMillis=d;bytes=b;}
    // 流可能没有可信容量；在受限缓冲中读取，超过上限即报错，避免OOM。
    public static byte[] readSelected(InputStream stream,int limit)throws IOException{
        if(stream==null)throw new IOException("所选文件暂不能读取。");
        try(InputStream in=stream;ByteArrayOutputStream out=new ByteArrayOutputStream()){
            // The limit is checked inside the try so the stream is still closed when the limit is
            // rejected.
            if(limit<1||limit>64*1024*1024)throw new IOException("所选文件大小限制无效。");
            byte[] chunk=new byte[8192]; int n;
            while((n=in.read(chunk))!=-1){
                // Checked before writing, so exactly limit bytes pass: with limit 10, 8 bytes held
                // and a 3-byte chunk, reading stops.
                if(n>limit-out.size())throw new IOException("所选文件过大，请压缩后再发送。");
                out.write(chunk,0,n);
            }
            return out.toByteArray();
        }
    }
    public static ChatAlbumSelection prepare(byte[] data)throws Exception{if(data==null||data.length==0||data.length>50*1024*1024)throw new IOException("请选择可读取的图片或视频。");
        // Decodes only the header; positive bounds mean the data is an image.
        BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);
        // If probing the re-encoded image fails, its buffer is zeroed before the error is
        // rethrown.
        if(bounds.outWidth>0&&bounds.outHeight>0){byte[]prepared=ChatImagePreparation.prepare(data);try{return new ChatAlbumSelection("image",LocalChatMediaProbe.image(prepared),0,prepared);}catch(Exception error){Arrays.fill(prepared,(byte)0);throw error;}}
        // The video keeps a copy of the input, so close never wipes the caller's array.
        if(data.length>50*1024*1024)throw new IOException("当前支持50MB以内的MP4视频，请压缩后再发送。");LocalChatMediaProbe.Video probed=LocalChatMediaProbe.video(data);return new ChatAlbumSelection("video","video/mp4",probed.durationMillis,data.clone());}
    @Override public void close(){Arrays.fill(bytes,(byte)0);}
}
