/*
 * Shows decoded video in a GLSurfaceView by drawing one full-screen textured quad with the
 * fixed-function OpenGL ES 1.x pipeline. A controller publishes a decoder port in
 * GLRenderer.playPort. On each frame the GL thread clears the screen and re-uploads a blank 1x1
 * texture if textureDirty is set. Then, under the renderer's lock, it asks AVPlaySDK to update the
 * image for that port at the surface size before drawing the quad. playPort and textureDirty are
 * written from other threads and read on the GL thread.
 */
package com.android.gl2jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.vs98.PlaySDK.AVPlaySDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView {
	/**
	 * Public so callers can publish a decoder port and mark the texture dirty; only the
	 * constructors that call initRenderer assign it.
	 */
	public GLRenderer renderer;
	private static String TAG = "GLView";

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRenderer(context);
	}

	private void initRenderer(Context context) {
		// Requests 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
		// stencil; GLSurfaceView requires this before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		renderer = new GLRenderer(context);
		setRenderer(renderer);
	}

	public GLView(Context context) {
        super(context);
        initRenderer(context);
    }
	public GLView(Context context, boolean i, int width, int height) {
		super(context);
		
	}



	public static class GLRenderer implements Renderer {

		/**
		 * Rectangle handed to glViewport at the end of each onDrawFrame; resetViewport sets it to
		 * the whole surface.
		 */
		public int viewportX;
		public int viewportY;
		public int viewportWidth;

		/**
		 * Last size from onSurfaceChanged, zero until the surface is first sized.
		 */
		private int surfaceWidthPx;
		private int surfaceHeightPx;
		public int viewportHeight;

		private Bitmap frameBitmap;
		private byte[] frameData;
		private int frameWidth;
		private int frameHeight;
		private boolean frameReady;
		private boolean textureDirty = true;

		/**
		 * Paired with vertices in order: bottom-left (-1,-1) gets t=1 and top-left (-1,1) gets
		 * t=0, so texture row 0 appears at the top of the screen.
		 */
		private final float[] texCoors = { 0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f };
		/**
		 * Four x,y,z corners in triangle-strip order covering all of clip space: 12 floats, drawn
		 * as 12 / 3 = 4 vertices.
		 */
		private final float[] vertices = { -1.0f, -1.0f, 0.0f, -1.0f, 1.0f,
				0.0f, 1.0f, -1.0f, 0.0f,

				1.0f, 1.0f, 0.0f };
		private FloatBuffer vertexBuffer;
		private FloatBuffer texCoorBuffer;
		private int[] textureIds = new int[1];
		/**
		 * INVALID_PORT (0) until a controller assigns a port; onDrawFrame reads it under this
		 * renderer's lock.
		 */
		public long playPort = AVPlaySDK.INVALID_PORT;

		private AVPlaySDK player;

		private Context context;

		public GLRenderer(Context context) {
			this.context = context;
			player = AVPlaySDK.getInstance();

			// GL vertex pointers need direct, native-ordered buffers; at 4 bytes per float this
			// one is 48 bytes and the texture one 32.
			ByteBuffer vertexBuff = ByteBuffer.allocateDirect(vertices.length
					* 4);
			vertexBuff.order(ByteOrder.nativeOrder());
			vertexBuffer = vertexBuff.asFloatBuffer();
			vertexBuffer.put(vertices);
			// Rewound so GL reads from the first float.
			vertexBuffer.position(0);

			ByteBuffer texBuff = ByteBuffer
					.allocateDirect(texCoors.length * 4);
			texBuff.order(ByteOrder.nativeOrder());
			texCoorBuffer = texBuff.asFloatBuffer();
			texCoorBuffer.put(texCoors);
			texCoorBuffer.position(0);
		}

		/**
		 * Also clears textureDirty, so a blank-texture upload requested by markTextureDirty is
		 * cancelled if this runs before the next draw.
		 */
		public void setFrame(byte[] frame, int width, int height) {
			frameReady = false;
			frameData = frame;
			frameWidth = width;
			frameHeight = height;
			frameBitmap = null;
			frameReady = true;
			textureDirty = false;
		}

		public void markTextureDirty() {
			textureDirty = true;
		}

		@Override
		public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
			// One texture name is generated and left bound with linear filtering and edge
			// clamping; onDrawFrame binds it again before drawing.
			gl10.glGenTextures(1, textureIds, 0);
			gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);

			gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);

			gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
			gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);

			gl10.glEnable(GL10.GL_TEXTURE_2D);
			gl10.glShadeModel(GL10.GL_SMOOTH);

			gl10.glClearColor(0, 0, 0, 0.5f);
			gl10.glClearDepthf(1.0f);
			gl10.glEnable(GL10.GL_DEPTH_TEST);
			gl10.glDepthFunc(GL10.GL_LEQUAL);

			gl10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

			// A new surface's texture holds no image yet, so the next draw must upload one.
			textureDirty = true;
		}

		@Override
		public void onSurfaceChanged(GL10 gl10, int width, int height) {
			// Stored for PlayerUpdateImage and resetViewport; the viewport fields are reset to the
			// full surface here.
			surfaceWidthPx = width;
			surfaceHeightPx = height;
			resetViewport();
			gl10.glViewport(0, 0, width, height);
		}

		/**
		 * Detaches the decoder port under the lock onDrawFrame updates it with, so a port that is
		 * about to be destroyed is not drawn.
		 */
		public synchronized void clearPlayPort() {
			playPort = AVPlaySDK.INVALID_PORT;
		}

		public void resetViewport() {
			viewportX = 0;
			viewportY = 0;
			viewportWidth = surfaceWidthPx;
			viewportHeight = surfaceHeightPx;
		}

		@Override
		public void onDrawFrame(GL10 gl10) {
			gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl10.glClearColor(0.0f,0.0f, 0.0f, 0.0f);
			if (textureDirty) {
				textureDirty = false;

				// One RGBA texel of four zero bytes, transparent black, replaces whatever image
				// the texture held.
				ByteBuffer texdata = ByteBuffer.allocate(4);
				texdata.putInt(0x00000000);
				texdata.rewind();

				gl10.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 1, 1, 0,
						GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, texdata);
				System.gc();
			}
			// Port 0 means no decoder is attached, so only the clear runs. The lock keeps a port
			// that is being cleared from being destroyed during its update.
			synchronized (this) {
				if (playPort == AVPlaySDK.INVALID_PORT) {
					return;
				}

				player.PlayerUpdateImage(playPort, surfaceWidthPx, surfaceHeightPx);
			}
			gl10.glLoadIdentity();

			gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
			gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl10.glFrontFace(GL10.GL_CW);
			gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoorBuffer);

			gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0,
					vertices.length / 3);
			gl10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// Set after drawing, so this frame used the previous viewport and new viewport fields
			// show up one frame later.
			gl10.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
		}

	}
	
}
