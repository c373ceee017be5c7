/*
 * Draws a mesh given as JSON parts, each with vertices, index triangles and a colour, as a single
 * interleaved float buffer rendered with an OpenGL ES 2 shader. The constructor validates the
 * mesh, computes one bounding box over every part, and writes each face corner as position plus
 * colour, centred and scaled to fit the view. Rendering happens only on request. Touch input on
 * the UI thread updates yaw, pitch and zoom, which the GL thread reads in onDrawFrame.
 * onSurfaceCreated builds the program before onSurfaceChanged sets the projection that each frame
 * uses.
 */
package com.miretia.nativev3.printing;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** OpenGL ES preview of a JSON mesh, rotated by dragging and zoomed by pinching. */
public final class MeshPreview extends GLSurfaceView implements GLSurfaceView.Renderer {
  /**
   * Seven floats per vertex, xyz then rgba, making a 28-byte stride.
   */
  private final FloatBuffer vertices;
  /**
   * Vertex count (faces × 3) passed to glDrawArrays.
   */
  private final int count;
  private final ScaleGestureDetector scale;
  /**
   * Volatile because touch handlers write these and the GL thread reads them.
   */
  private volatile float yaw = 12f, pitch = -25f, zoom = 1f;
  private float lastX, lastY;
  private final float[] projection = new float[16], view = new float[16], model = new float[16],
      combined = new float[16], temp = new float[16];
  private int program, position, color, mvp;

  public MeshPreview(Context context, JSONObject mesh) throws JSONException {
    super(context); setEGLContextClientVersion(2); setPreserveEGLContextOnPause(true);
    setContentDescription("真实三维模型，单指旋转，双指缩放");
    // The bounds include every listed vertex, even ones that no face references.
    JSONArray parts = mesh.getJSONArray("parts"); float[] low = new float[] {Float.MAX_VALUE,
        Float.MAX_VALUE, Float.MAX_VALUE}, high = new float[] {-Float.MAX_VALUE,
        -Float.MAX_VALUE, -Float.MAX_VALUE}; int triangles = 0;
    for (int i = 0; i < parts.length(); i += 1) {
      JSONObject part = parts.getJSONObject(i); triangles += part.getJSONArray("faces").length() * 3;
      JSONArray source = part.getJSONArray("vertices");
      for (int j = 0; j < source.length(); j += 1) {
        JSONArray point = source.getJSONArray(j);
        for (int k = 0; k < 3; k += 1) { float value = (float) point.getDouble(k);
          if (!Float.isFinite(value)) throw new JSONException("Invalid vertex");
          low[k] = Math.min(low[k], value); high[k] = Math.max(high[k], value); }
      }
    }
    // This allows 1 to 200,000 faces, since the value is faces × 3.
    if (triangles < 3 || triangles > 600_000) throw new JSONException("Mesh size limit");
    count = triangles; vertices = ByteBuffer.allocateDirect(count * 28).order(ByteOrder.nativeOrder()).asFloatBuffer();
    // The largest extent is floored at 0.01, so a flat or single-point mesh never divides by zero.
    float largest = Math.max(.01f, Math.max(high[0] - low[0], Math.max(high[1] - low[1], high[2] - low[2])));
    for (int i = 0; i < parts.length(); i += 1) { JSONObject part = parts.getJSONObject(i);
      int rgba = android.graphics.Color.parseColor(part.getString("color"));
      JSONArray source = part.getJSONArray("vertices"); JSONArray faces = part.getJSONArray("faces");
      for (int j = 0; j < faces.length(); j += 1) { JSONArray face = faces.getJSONArray(j);
        for (int slot = 0; slot < 3; slot += 1) {
          JSONArray point = source.getJSONArray(face.getInt(slot));
          // Centres each axis and scales the longest to 1.7 units. For x in 0..100, x = 100 maps
          // to (100 − 50) / 100 × 1.7 = 0.85.
          for (int k = 0; k < 3; k += 1) vertices.put(((float) point.getDouble(k) -
              (low[k] + high[k]) / 2f) / largest * 1.7f);
          // Alpha from the parsed colour is ignored; every vertex is written fully opaque.
          vertices.put(android.graphics.Color.red(rgba) / 255f)
              .put(android.graphics.Color.green(rgba) / 255f)
              .put(android.graphics.Color.blue(rgba) / 255f).put(1f);
        } } } ((Buffer) vertices).position(0); setRenderer(this); setRenderMode(RENDERMODE_WHEN_DIRTY);
    scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        // Zoom multiplies by each pinch step and stays within 0.45–3.0.
        zoom = Math.max(0.45f, Math.min(3.0f, zoom * detector.getScaleFactor()));
        requestRender(); return true;
      }
    });
  }

  public void resetView() { yaw = 12f; pitch = -25f; zoom = 1f; requestRender(); }

  private static int shader(int type, String code) {
    int value = GLES20.glCreateShader(type); GLES20.glShaderSource(value, code);
    GLES20.glCompileShader(value); return value; }

  @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    GLES20.glClearColor(.09411765f, .09411765f, .09411765f, 1f); GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    program = GLES20.glCreateProgram(); GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER,
    "uniform mat4 uMVP; attribute vec3 aPosition; attribute vec4 aColor; varying vec4 vColor; void main(){gl_Position=uMVP*vec4(aPosition,1.0);vColor=aColor;}"));
    GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER,
    "precision mediump float; varying vec4 vColor; void main(){gl_FragColor=vColor;}"));
    GLES20.glLinkProgram(program); position = GLES20.glGetAttribLocation(program, "aPosition");
    color = GLES20.glGetAttribLocation(program, "aColor"); mvp = GLES20.glGetUniformLocation(program, "uMVP");
    // The camera sits at z = 3, looking at the origin with +y up.
    Matrix.setLookAtM(view, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0);
  }

  @Override public void onSurfaceChanged(GL10 gl, int width, int height) { GLES20.glViewport(0,0,width,height);
    // Height is floored at 1 so the aspect ratio never divides by zero.
    Matrix.perspectiveM(projection, 0, 45f, (float) width / Math.max(1, height), .1f, 20f); }

  @Override public void onDrawFrame(GL10 gl) { GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    GLES20.glUseProgram(program); Matrix.setIdentityM(model, 0); Matrix.scaleM(model, 0, zoom, zoom, zoom);
    // Because rotateM post-multiplies, vertices are turned by yaw first, then pitch, then scaled.
    Matrix.rotateM(model, 0, pitch, 1, 0, 0); Matrix.rotateM(model, 0, yaw, 0, 1, 0);
    Matrix.multiplyMM(temp, 0, view, 0, model, 0); Matrix.multiplyMM(combined, 0, projection, 0, temp, 0);
    GLES20.glUniformMatrix4fv(mvp, 1, false, combined, 0);
    ((Buffer) vertices).position(0); GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 28, vertices);
    GLES20.glEnableVertexAttribArray(position); ((Buffer) vertices).position(3);
    GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT, false, 28, vertices);
    GLES20.glEnableVertexAttribArray(color); GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count); }

  @Override public boolean onTouchEvent(MotionEvent event) { scale.onTouchEvent(event);
    switch (event.getActionMasked()) {
      // Stops a scrolling parent from taking over the drag.
      case MotionEvent.ACTION_DOWN: lastX = event.getX(); lastY = event.getY(); getParent().requestDisallowInterceptTouchEvent(true); return true;
      case MotionEvent.ACTION_MOVE:
        // One degree per 1/0.6 px. A 100 px horizontal drag adds 60° of yaw, and pitch is held
        // within ±85°.
        if (!scale.isInProgress() && event.getPointerCount() == 1) { yaw += (event.getX() - lastX) * .6f;
          pitch = Math.max(-85f, Math.min(85f, pitch + (event.getY() - lastY) * .6f)); requestRender(); }
        lastX = event.getX(); lastY = event.getY(); return true;
      // When a finger lifts, the anchor moves to the other pointer (index 1 if index 0 lifted), so
      // the next move doesn't jump.
      case MotionEvent.ACTION_POINTER_UP: { int keep = event.getActionIndex() == 0 ? 1 : 0; lastX = event.getX(keep); lastY = event.getY(keep); return true; }
      // Calls performClick so accessibility services see the tap.
      case MotionEvent.ACTION_UP: performClick(); getParent().requestDisallowInterceptTouchEvent(false); return true;
      case MotionEvent.ACTION_CANCEL: getParent().requestDisallowInterceptTouchEvent(false); return true;
      default: return true;
    }
  }

  @Override public boolean performClick() { super.performClick(); return true; }
}
