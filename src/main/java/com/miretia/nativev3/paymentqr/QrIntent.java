/*
 * Immutable, validated description of one QR image upload: its request, upload and attach keys,
 * SHA-256 hex digest, MIME type, byte size and pixel size.
 */
package com.miretia.nativev3.paymentqr;

public final class QrIntent {
    public final QrRequest request;
    public final String uploadKey,attachKey,sha,mime;
    public final int size,width,height;
    public QrIntent(QrRequest request,String uploadKey,String attachKey,String sha,String mime,int size,int w,int h){
        // Keys must be their prefix plus 32 lowercase hex characters and the digest 64 hex
        // characters. The MIME type must be PNG or JPEG, the size 1 to 8388608 bytes, and each
        // side 1 to 4096 pixels.
        if(request==null||uploadKey==null||!uploadKey.matches("pqr_[a-f0-9]{32}")||attachKey==null||!attachKey.matches("pay_[a-f0-9]{32}")||sha==null||!sha.matches("[a-f0-9]{64}")||(!"image/png".equals(mime)&&!"image/jpeg".equals(mime))||size<1||size>8388608||w<1||h<1||w>4096||h>4096)throw new IllegalArgumentException("原图资料无效");
        this.request=request;this.uploadKey=uploadKey;this.attachKey=attachKey;this.sha=sha;this.mime=mime;this.size=size;width=w;height=h;
    }
    /**
     * Keeps every image field and key but swaps in a newer request, only when sameAccountState
     * holds. The constructor revalidates everything.
     */
    public QrIntent rebind(QrRequest current){
        if(!request.sameAccountState(current))throw new IllegalArgumentException("本人资料已变化，请先核对原操作");
        return new QrIntent(current,uploadKey,attachKey,sha,mime,size,width,height);
    }
    /**
     * The request is compared through matches on the other's uid, epoch, channel and revision, not
     * by object identity.
     */
    public boolean same(QrIntent other){
        return other!=null&&request.matches(other.request.uid,other.request.epoch,other.request.channel,other.request.revision)&&uploadKey.equals(other.uploadKey)&&attachKey.equals(other.attachKey)&&sha.equals(other.sha)&&mime.equals(other.mime)&&size==other.size&&width==other.width&&height==other.height;
    }
    /**
     * Keeps keys and the digest out of logs and string output.
     */
    @Override public String toString(){return "QrIntent[redacted]";}
}
