package shapes;

import android.opengl.GLES20;

import com.alderel.toodeloosium.LetterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A square of side 1, drawn either in one colour or in its four corner colours times an alpha.
 * Must be constructed on a thread with a current GL context.
 */
public class QuadRenderer {
    //corner of each of the six vertices: top left, bottom left, bottom right, top right
    private static final int[] vertexCorners = {0, 1, 2, 3, 0, 2};
    private static final float[][] cornerPositions = {{-0.5f, 0.5f}, {-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}};
    private static final float[] noColor = {0, 0, 0, 0};

    protected final String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "uniform vec4 vColor;" +
                    "uniform float uCornerAlpha;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec4 aCornerColor;" +
                    "varying vec4 fColor;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    // one of the two terms is zero: draw sets vColor, drawWithAlpha the corner alpha
                    "  fColor = vColor + aCornerColor * uCornerAlpha;" +
                    "}";
    protected final String fragmentShaderCode =
            "precision mediump float;" +
                    "varying vec4 fColor;" +
                    "void main() {" +
                    "  gl_FragColor = fColor;" +
                    "}";

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer colorBuffer;
    private final int program;
    private final int positionHandle, cornerColorHandle, mvpHandle, colorHandle, cornerAlphaHandle;

    public QuadRenderer(float x, float y, float z) {
        vertexBuffer = allocate(vertexCorners.length * 3);
        for (int corner : vertexCorners) {
            vertexBuffer.put(new float[]{x + cornerPositions[corner][0], y + cornerPositions[corner][1], z});
        }
        vertexBuffer.position(0);
        colorBuffer = allocate(vertexCorners.length * 4);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, LetterRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
        GLES20.glAttachShader(program, LetterRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        cornerColorHandle = GLES20.glGetAttribLocation(program, "aCornerColor");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        cornerAlphaHandle = GLES20.glGetUniformLocation(program, "uCornerAlpha");
    }

    private static FloatBuffer allocate(int floats) {
        // Direct and in native order, so GL reads the floats as they were written.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Four RGBA colours, in the order top left, bottom left, bottom right, top right.
     */
    public void setColors(float[][] colors) {
        colorBuffer.position(0);
        for (int corner : vertexCorners) {
            colorBuffer.put(colors[corner], 0, 4);
        }
        colorBuffer.position(0);
    }

    /**
     * The quad in one colour, used as given: callers pass it already multiplied by its alpha.
     */
    public void draw(float[] mvpMatrix, float[] color) {
        drawQuad(mvpMatrix, color, 0);
    }

    /**
     * The quad in its corner colours, every channel times alpha.
     */
    public void drawWithAlpha(float[] mvpMatrix, float alpha) {
        drawQuad(mvpMatrix, noColor, alpha);
    }

    private void drawQuad(float[] mvpMatrix, float[] color, float cornerAlpha) {
        GLES20.glUseProgram(program);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(cornerColorHandle);
        GLES20.glVertexAttribPointer(cornerColorHandle, 4, GLES20.GL_FLOAT, false, 4 * 4, colorBuffer);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(colorHandle, 1, color, 0);
        GLES20.glUniform1f(cornerAlphaHandle, cornerAlpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCorners.length);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(cornerColorHandle);
    }
}
