package com.nordatra.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers shared by the live and playback renderers. Each must run on the GL thread.
 */
public class ToolsUtil {
	private static final String TAG = "ToolsUtil";
	/** The crop for drawTexture that shows the whole texture. */
	public static final float[] FULL_PICTURE = { 0, 0, 1, 1 };

	/**
	 * @return the shader handle, or 0 when it does not compile
	 */
	public static int compileShader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		if (shader != 0) {
			GLES20.glShaderSource(shader, code);
			GLES20.glCompileShader(shader);
			int[] status = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) {
				Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * Binds the attributes to locations 0, 1, ... in the order given (null for none), then links.
	 *
	 * @return the program handle, or 0 when it does not link
	 */
	public static int createAndLinkProgram(int vertexShader, int fragmentShader,
			String[] attributes) {
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					GLES20.glBindAttribLocation(program, i, attributes[i]);
				}
			}
			GLES20.glLinkProgram(program);
			int[] status = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
			if (status[0] == 0) {
				Log.e(TAG, "program: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}

	/**
	 * @return a GL texture holding the drawable, unscaled
	 */
	public static int loadTexture(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return loadTexture(BitmapFactory.decodeResource(context.getResources(), resId, options));
	}

	/**
	 * @return a GL texture showing the text in white on black
	 */
	public static int loadTextureError(String text) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(32);
		Bitmap bitmap = Bitmap.createBitmap(512, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		new Canvas(bitmap).drawText(text, (512 - paint.measureText(text)) / 2, 44, paint);
		return loadTexture(bitmap);
	}

	/**
	 * Draws the texture on the rectangle x, y, w, h (y up) with a program that has vPosition,
	 * a_TexCoordinate, u_Texture and, when mvp is given, uMVPMatrix. crop is the part of the
	 * texture shown: left, top, right, bottom, each 0..1.
	 */
	public static void drawTexture(int program, float[] mvp, int texture, float x, float y,
			float w, float h, float[] crop) {
		GLES20.glUseProgram(program);
		int position = GLES20.glGetAttribLocation(program, "vPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0,
				buffer(new float[] { x, y, x + w, y, x, y + h, x + w, y + h }));
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, buffer(new float[] {
				crop[0], crop[3], crop[2], crop[3], crop[0], crop[1], crop[2], crop[1] }));
		if (mvp != null) {
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1,
					false, mvp, 0);
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static FloatBuffer buffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	private static int loadTexture(Bitmap bitmap) {
		int[] texture = new int[1];
		if (bitmap == null) {
			return 0;
		}
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		return texture[0];
	}
}
