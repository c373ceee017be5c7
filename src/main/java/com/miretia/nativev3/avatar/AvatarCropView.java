/*
 * Shows an avatar bitmap inside a centred square crop frame whose side is the smaller view
 * dimension. One finger pans the image and a pinch zooms it, from a minimum scale that covers the
 * frame up to four times that. The shared fields scale, panX, panY and side drive both onDraw and
 * confirmedPng, so the exported 512×512 PNG matches what is on screen. decode prepares the bitmap
 * by downsampling and applying EXIF orientation. close recycles the bitmap, after which
 * confirmedPng throws.
 */
package com.miretia.nativev3.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class AvatarCropView extends View {
    /**
     * panX and panY are the offset of the bitmap centre from the view centre in view pixels; side
     * is the crop square edge and stays 0 until the first layout.
     */
    private final Bitmap bitmap; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final ScaleGestureDetector gesture; private float scale=1,minimum=1,panX,panY,lastX,lastY,side; private boolean moved;
    public AvatarCropView(Context c, Bitmap b){ super(c); bitmap=b; setContentDescription("拖动和双指缩放裁剪头像"); setFocusable(true); gesture=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){ @Override public boolean onScale(ScaleGestureDetector d){ zoom(d.getScaleFactor(),d.getFocusX(),d.getFocusY()); return true; }}); }
    /**
     * The minimum scale makes the shorter bitmap edge fill the square, e.g. side 600 on a 1200×800
     * bitmap gives 0.75. Pan resets on every resize.
     */
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){ side=Math.min(w,h); minimum=scale=side/Math.min(bitmap.getWidth(),bitmap.getHeight()); panX=panY=0; }
    /**
     * Pan is limited to half the overhang: 1200×0.75=900 against side 600 gives maxX 150, while
     * 800×0.75=600 gives maxY 0, so no vertical pan.
     */
    private void clamp(){ float maxX=Math.max(0f,(bitmap.getWidth()*scale-side)/2f),maxY=Math.max(0f,(bitmap.getHeight()*scale-side)/2f); panX=Math.max(-maxX,Math.min(maxX,panX)); panY=Math.max(-maxY,Math.min(maxY,panY)); }
    /**
     * Scale is clamped to [minimum, 4×minimum], and the focus point's offset is scaled by r so the
     * pixel under the fingers stays in place.
     */
    private void zoom(float f,float x,float y){ float old=scale,next=Math.max(minimum,Math.min(minimum*4f,old*f)),r=next/old; panX=(panX+getWidth()/2f-x)*r+x-getWidth()/2f; panY=(panY+getHeight()/2f-y)*r+y-getHeight()/2f; scale=next; clamp(); invalidate(); }
    public void zoom(float f){ zoom(f,getWidth()/2f,getHeight()/2f); }
    /**
     * The bitmap is drawn centred at the pan-shifted view centre and clipped to the square. The
     * outline is one density unit wide, and the paint goes back to FILL because the same paint is
     * reused for bitmap drawing.
     */
    @Override protected void onDraw(Canvas c){ super.onDraw(c); c.drawColor(Color.rgb(247,246,246)); float left=(getWidth()-side)/2f,top=(getHeight()-side)/2f; c.save(); c.clipRect(left,top,left+side,top+side); c.drawColor(Color.WHITE); c.translate(getWidth()/2f+panX,getHeight()/2f+panY); c.scale(scale,scale); c.drawBitmap(bitmap,-bitmap.getWidth()/2f,-bitmap.getHeight()/2f,paint); c.restore(); paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.rgb(189,24,59)); paint.setStrokeWidth(getResources().getDisplayMetrics().density); c.drawRect(left,top,left+side,top+side,paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * The scale detector sees every event first. Panning happens only with one pointer and no
     * active pinch. A touch whose steps never exceed 2 px of combined movement counts as a click.
     * When a pointer lifts, the last position switches to the remaining pointer so the image does
     * not jump.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ gesture.onTouchEvent(e); switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN: lastX=e.getX(); lastY=e.getY(); moved=false; getParent().requestDisallowInterceptTouchEvent(true); return true; case MotionEvent.ACTION_MOVE: if(!gesture.isInProgress()&&e.getPointerCount()==1){ float dx=e.getX()-lastX,dy=e.getY()-lastY; panX+=dx; panY+=dy; moved|=Math.abs(dx)+Math.abs(dy)>2; clamp(); invalidate(); } lastX=e.getX(); lastY=e.getY(); return true; case MotionEvent.ACTION_POINTER_UP: { int keep=e.getActionIndex()==0?1:0; lastX=e.getX(keep); lastY=e.getY(keep); return true; } case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: getParent().requestDisallowInterceptTouchEvent(false); if(!moved)performClick(); return true; default: return true; } }
    @Override public boolean performClick(){ super.performClick(); return true; }
    /**
     * Uses the view transform scaled by k=512/side, e.g. side 600 gives k≈0.853 and pan 150
     * becomes 128 output pixels. The output bitmap is recycled in finally after encoding.
     */
    public byte[] confirmedPng() throws IOException{ if(side<=0||bitmap.isRecycled())throw new IOException("Crop unavailable"); Bitmap out=Bitmap.createBitmap(512,512,Bitmap.Config.ARGB_8888); try{ Canvas c=new Canvas(out); c.drawColor(Color.WHITE); c.translate(panX*512f/side+256f,panY*512f/side+256f); c.scale(scale*512f/side,scale*512f/side); c.drawBitmap(bitmap,-bitmap.getWidth()/2f,-bitmap.getHeight()/2f,paint); ByteArrayOutputStream o=new ByteArrayOutputStream(); if(!out.compress(Bitmap.CompressFormat.PNG,100,o))throw new IOException("Crop encoding failed"); return o.toByteArray(); } finally{out.recycle();} }
    public void close(){ if(!bitmap.isRecycled())bitmap.recycle(); }
    /**
     * The sample size doubles while the longer edge divided by it exceeds 2048, e.g. 5000 px gives
     * 4 (1250 px). Unrecognised EXIF orientation returns the decoded bitmap unrotated, as does an
     * IOException while reading EXIF. The original is recycled only when a new bitmap was created.
     */
    public static Bitmap decode(byte[] input) throws IOException{ BitmapFactory.Options o=AvatarMediaClient.inspect(input),sample=new BitmapFactory.Options(); sample.inSampleSize=1; while(Math.max(o.outWidth,o.outHeight)/sample.inSampleSize>2048)sample.inSampleSize*=2; Bitmap b=BitmapFactory.decodeByteArray(input,0,input.length,sample); if(b==null)throw new IOException("Image decode failed"); try{ ExifInterface e=new ExifInterface(new ByteArrayInputStream(input)); int r=e.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); Matrix m=new Matrix(); switch(r){ case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break; case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break; case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break; case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1,1); break; case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setRotate(180); m.postScale(-1,1); break; case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1,1); break; case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1,1); break; default: return b; } Bitmap rotated=Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),m,true); if(rotated!=b)b.recycle(); return rotated; }catch(IOException ignored){ return b; } }
}
