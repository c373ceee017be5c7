/*
 * Checks that MP3 bytes follow one fixed recorder profile and counts the frames to get a duration.
 * An optional leading ID3v2 tag and a trailing 128-byte ID3v1 tag are skipped. Everything between
 * them must be back-to-back frames with the same header format, with no gaps or trailing bytes.
 */
package com.miretia.nativev3.im;

import java.io.IOException;

public final class Legacy205Mp3{
    public static final class Info{
        public final int frames,durationMillis;
        private Info(int frames){
            this.frames=frames;
            // Uses 1152 samples per frame at 44,100 Hz, giving milliseconds rounded to nearest; 4
            // frames give (4,608,000+22,050)/44,100 = 104 ms.
            durationMillis=(int)((((long)frames*1_152_000L)+22_050L)/44_100L);
        }
    }
    private Legacy205Mp3(){}
    public static Info inspect(byte[] data)throws IOException{
        if(data==null||data.length<417||data.length>8_388_608)
            throw new IOException("Legacy MP3 size unsupported");
        int offset=0,end=data.length,frames=0;
        if((data[0]&0xff)=='I'&&(data[1]&0xff)=='D'&&(data[2]&0xff)=='3'){
            // Only ID3v2.3 or v2.4, revision 0, with no flags set.
            if(data.length<10||(data[3]!=3&&data[3]!=4)||data[4]!=0||data[5]!=0)
                throw new IOException("Legacy MP3 tag profile unsupported");
            int bodySize=0;
            for(int i=6;i<10;i++){
                int value=data[i]&0xff;
                if((value&0x80)!=0)throw new IOException("Legacy MP3 tag size invalid");
                // The syncsafe size carries 7 bits per byte, and the high bit must be clear; bytes
                // 00 00 02 01 give 2*128+1 = 257, so the audio starts at offset 267.
                bodySize=(bodySize<<7)|(value&0x7f);
            }
            if(bodySize>262_144||bodySize>data.length-10)
                throw new IOException("Legacy MP3 tag outside bounds");
            offset=10+bodySize;
        }
        if(end-offset>=128&&data[end-128]=='T'&&data[end-127]=='A'&&
                data[end-126]=='G')end-=128;
        while(offset<end){
            int remaining=end-offset;
            if(remaining<4)throw new IOException("Legacy MP3 frame truncated");
            int b0=data[offset]&0xff,b1=data[offset+1]&0xff;
            int b2=data[offset+2]&0xff,b3=data[offset+3]&0xff;
            // Requires frame sync, MPEG-1 Layer III with either CRC bit, 128 kbit/s at 44.1 kHz,
            // and single-channel mode; emphasis value 2 is rejected.
            if(b0!=0xff||(b1&0xfe)!=0xfa||(b2&0xfc)!=0x90||
                    (b3&0xc0)!=0xc0||(b3&0x03)==0x02)
                throw new IOException("Legacy MP3 recorder profile mismatch");
            // At this bitrate and rate a frame is 144*128000/44100 = 417 bytes, plus one when the
            // padding bit (bit 1 of the third byte) is set.
            int frameLength=417+((b2>>1)&1);
            if(remaining<frameLength)throw new IOException("Legacy MP3 frame incomplete");
            offset+=frameLength;
            // The frame cap bounds the loop, but the duration check still applies: 4652 frames
            // come to about 121,522 ms, which is over 120,000.
            if(++frames>4652)throw new IOException("Legacy MP3 duration outside bounds");
        }
        Info info=new Info(frames);
        if(frames<4||info.durationMillis>120_000)
            throw new IOException("Legacy MP3 audio frames absent or too long");
        return info;
    }
}
