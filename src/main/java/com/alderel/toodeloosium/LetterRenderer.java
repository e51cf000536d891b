package com.alderel.toodeloosium;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class LetterRenderer
{
    private int positionHandle;
    //the ABCs
    public final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?,.";
    //one line of glyphs for each text given to setTexts
    private GlyphLine[] lines;
    //the glyphs cut out of the bitmap, one for each letter of the alphabet
    private Glyph[] glyphs;
    //alphabet index of each letter of the text given to setText
    private int[] lineIndices;
    //a line of glyphs
    private GlyphLine line;
    //the line drawn by the circular and wave effects
    private GlyphLine currentLine;
    private float[] modelMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    //two triangles making up one quad, 3 coordinates per vertex
    private float[] quadVertices = {
            -0.5f, 0.5f, 0.5f,
            -0.5f, -0.5f, 0.5f,
            0.5f, -0.5f, 0.5f,
            0.5f, 0.5f, 0.5f,
            -0.5f, 0.5f, 0.5f,
            0.5f, -0.5f, 0.5f
    };
    //our points
    private final FloatBuffer vertexBuffer;
    private long startTime;
    private long baseTime;
    //number of bytes per vertex
    private final int vertexStride = 3 * 4;
    protected final String vertexShaderCode =
            // This matrix member variable provides a hook to manipulate
            // the coordinates of the objects that use this vertex shader
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    // the matrix must be included as a modifier of gl_Position
                    // Note that the uMVPMatrix factor *must be first* in order
                    // for the matrix multiplication product to be correct.
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";
    // Use to access and set the view transformation
    private int mvpHandle;
    protected final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "  gl_FragColor = vColor;" +
                    "}";
    private int colorHandle;
    private final int program;
    //total width of the text given to appendText
    private int totalWidth;
    //whether or not we finished drawing
    private boolean finished;
    //half the width of the text given to appendText
    private int textOffset = 0;
    //spaces between letters in a line
    private int letterSpacing = 1;
    private int spaceWidth = 6;
    //pixels brighter than this are treated as blank when converting the bitmap to glyphs
    private float brightnessThreshold = .9f;
    //scale size of glyphs
    private float scale = 1;
    //space between the cells of a line of glyphs
    private float gap = 0;
    //lengths of time for each type of animation
    private float period = 15;
    /**
     * Time units per cell typed by drawTyping.
     */
    private float frameDuration = 4;
    private int maxDelay = 20;
    private int currentIndex = 0;
    //how many texts drawLines has finished
    private int loopCount = 0;
    private long lastUpdate;
    private String[] texts;
    private int[][] charIndices;
    private int[] lineWidths;
    private int[] indices;
    private boolean drewAny;
    /**
     * Must be constructed on a thread with a current GL context, since it compiles shaders and
     * links a program.
     */
    public LetterRenderer(Bitmap letters)
    {
        // If glyph extraction throws, the error is logged, glyphs stays null, and the GL program
        // is still built.
        try
        {
            float[][] pixels = bitmapToGrid(letters);
            cropToContent(pixels);
            int[] breaks = findColumnBreaks(pixels);
            glyphs = buildGlyphs(pixels, breaks);
        }
        catch(Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.i("Letters test", e.getMessage() + " " + sw.toString());
        }
        // Android's GL calls read client vertex data from a direct buffer. 18 floats at 4 bytes
        // each need 72 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                quadVertices.length * 4);
        // Native byte order, so GL reads the floats as they were written.
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(quadVertices);
        // Rewind so GL reads from the first vertex.
        vertexBuffer.position(0);
        // A vertex shader program, written in OpenGL ES Shader Language (GLSL).
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);
        // create empty OpenGL ES Program
        program = GLES20.glCreateProgram();
        // add the vertex shader to program
        GLES20.glAttachShader(program, vertexShader);
        // add the fragment shader to program
        GLES20.glAttachShader(program, fragmentShader);
        // creates OpenGL ES program executables
        GLES20.glLinkProgram(program);
    }
    public static int loadShader(int type, String shaderCode){
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);
        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }
    public int getLoopCount()
    {
        return loopCount;
    }
    public void setScale(float s)
    {
        scale = s;
    }

    public void setStartTime(long start)
    {

        // Restarting clears finished, which only drawTyping sets.
        startTime = start;
        finished = false;
    }
    public void setText(String s)
    {
        lineIndices = new int[s.length()];
        for(int i = 0 ; i < lineIndices.length ; i++)
        {
            // Matching against alphabet is case-sensitive, so lowercase letters and spaces give -1
            // and render as blank space.
            lineIndices[i] = alphabet.indexOf(s.charAt(i));
        }
        line = new GlyphLine(lineIndices, letterSpacing, spaceWidth);
    }
    public void setTexts(String[] s)
    {
        texts = new String[s.length];
        charIndices = new int[s.length][];
        lineWidths = new int[s.length];
        lines = new GlyphLine[s.length];
        for(int j = 0 ; j < s.length ; j++)
        {
            String x = s[j];
            // The width adds each glyph's columns plus letterSpacing, and spaceWidth for each
            // unknown character. "AB" with glyphs 5 and 6 columns wide gives 5 + 1 + 6 + 1 = 13.
            lineWidths[j] = 0;
            texts[j] = x;
            charIndices[j] = new int[x.length()];
            for(int i = 0 ; i < charIndices[j].length ; i++)
            {
                charIndices[j][i] = alphabet.indexOf(x.charAt(i));
                if (charIndices[j][i] == -1 || glyphs.length <= charIndices[j][i])
                {
                    lineWidths[j] += spaceWidth;
                }
                else lineWidths[j] += glyphs[charIndices[j][i]].getWidth() + letterSpacing;
            }
            lines[j] = new GlyphLine(charIndices[j], letterSpacing, spaceWidth);
        }
    }
    public void appendText(String s)
    {
        indices = new int[s.length()];
        textOffset = 0;
        for(int i = 0 ; i < indices.length ; i++)
        {
            indices[i] = alphabet.indexOf(s.charAt(i));
            if (indices[i] == -1 || glyphs.length <= indices[i])
            {
                textOffset += spaceWidth;
            }
            else textOffset += glyphs[indices[i]].getWidth() + letterSpacing;
        }
        // totalWidth keeps the full sum and textOffset half of it; drawWave starts from that half
        // when centered.
        totalWidth = textOffset;
        textOffset /= 2;
        currentLine = new GlyphLine(indices, letterSpacing, spaceWidth);
    }
    /**
     * Draws one of the texts given to setTexts with a wave effect and moves on to the next text once its time is up
     *
     * @return whether we moved on to the next text
     */
    public boolean drawLines(float[] viewProjectionMatrix, long time, int start, float[] color, int animation)
    {
        // A negative start plays the current text of the cycle.
        if(start < 0)
        {
            start = currentIndex;
        }
        lastUpdate = time;
        // The whole line is visible at once. With letterSpacing 1 its width from setTexts equals
        // its slot count, so no slot wraps round and repeats.
        int visibleSlots = lineWidths[start];
        // Even-numbered texts use wavePosition and odd-numbered ones use wavePositionAlt.
        int patternType = start % 2;
        //the length spanning our line
        if(color != null)
        {
            lines[start].setTint(color);
        }
        lines[start].setVisibleLength(visibleSlots);
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Enable a handle to the our points
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        //get our mvp matrix from shader
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        //current location
        modelMatrix = new float[16];
        //initial rotation in degrees
        Matrix.setRotateM(modelMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
        //progress of the effect
        float percentageFinished = (time - startTime) / (float) (visibleSlots * lines[start].getGlyphHeight() + visibleSlots);
        // The advance test uses the same cells-plus-width count as percentageFinished, times 4. A
        // text therefore moves on exactly as the wave's phase completes one cycle of 4. With a
        // width of 50 slots and a glyph height of 8, progress grows by 1 every 450 time units and
        // the text advances after 1800.
        boolean continuing = advanceIfElapsed(time - startTime, visibleSlots, lines[start].getGlyphHeight());
        // Start half the line width toward +x and half the glyph height toward +y; slots then step
        // toward -x and rows toward -y. visibleSlots / 2 is integer division, so a 51-slot line is
        // shifted by 25 cells.
        gap = 0;
        //First, move left till we are in position
        Matrix.translateM(modelMatrix, 0, (scale + gap) * (visibleSlots / 2), (scale + gap) * (lines[start].getGlyphHeight() / 2), 0);
        //now for each row...
        for(int rowOffset = lines[start].getGlyphHeight() - 1 ; rowOffset > -1 ; rowOffset--)
        {
            Matrix.translateM(modelMatrix, 0, 0, (scale + gap) * -1, 0);
            // Slot steps are taken after this scale, so at a scale other than 1 each slot step
            // covers scale * (scale + gap) units, while the row step above covers scale + gap.
            Matrix.scaleM(modelMatrix, 0, 1 * scale, 1 * scale, 1);
            float distanceX = 0;
            //iterate through this row
            for(int i = 0 ; i < visibleSlots ; i++)
            {
                //shift over
                Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
                // distanceX adds up every step of this row. The move back after the loop uses it
                // to put the next row at the starting x, so it must change in step with the
                // translation above.
                distanceX += gap + scale;
                if(!lines[start].isSpacer(i) && lines[start].isLit(i, rowOffset))
                {
                    float[] offset;
                    if(patternType == 0)
                    {
                        offset = wavePosition(i, rowOffset, visibleSlots, lines[start].getGlyphHeight(), percentageFinished);
                    }
                    else offset = wavePositionAlt(i, rowOffset, visibleSlots, lines[start].getGlyphHeight(), percentageFinished);
                    //DRAWING
                    Matrix.translateM(modelMatrix, 0, offset[0], offset[1], 0);
                    Matrix.scaleM(modelMatrix, 0, offset[2], offset[2], 1);
                    //change color to a fading one
                    float top = 2.2f;
                    float minAlpha = 1;
                    // Cells fade as they grow. Scale 1 keeps full color, 2.1 halves it, and from
                    // 3.2 upward the ratio is 0 or below. All four channels are multiplied, alpha
                    // included.
                    float alphaRatio = 1 - ((offset[2] - minAlpha) / top);
                    float[] efColor = lines[start].getTintedCellColor(i, rowOffset);
                    float[] c = {efColor[0] * alphaRatio, efColor[1] * alphaRatio, efColor[2] * alphaRatio, efColor[3] * alphaRatio};
                    // The test uses the cell's unfaded alpha, so a cell is still drawn once
                    // alphaRatio has reached 0 or below.
                    if(efColor[3] > 0)
                    {
                        // Combine the rotation matrix with the projection and camera view
                        // Note that the mvpMatrix factor *must be first* in order
                        // for the matrix multiplication product to be correct.
                        Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                        // Pass the projection and view transformation to the shader
                        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                        // Set color for drawing
                        GLES20.glUniform4fv(colorHandle, 1, c, 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                    }
                    // Undo the cell's scale before its offset, the reverse of the order applied.
                    // Swapping the two lines would not return the matrix to the cell's slot.
                    Matrix.scaleM(modelMatrix, 0, 1 / offset[2], 1 / offset[2], 1);
                    Matrix.translateM(modelMatrix, 0, -1 * offset[0], -1 * offset[1], 0);
                }
            }
            //move back
            Matrix.translateM(modelMatrix, 0, distanceX, 0, 0);
            Matrix.scaleM(modelMatrix, 0, 1 / scale, 1 / scale, 1);
        }
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        return continuing;
    }
    /**
     * gw is the line width in slots and dw the glyph height. On advancing, currentIndex moves on
     * even if the caller passed an explicit start, and startTime restarts at this frame's time.
     */
    private boolean advanceIfElapsed(long time, int gw, int dw)
    {
        if(time > (1 * gw * dw + gw) * 4)
        {
            currentIndex++;
            loopCount++;
            currentIndex %= lines.length;
            startTime = lastUpdate;
            //done
            return true;
        }
        else return false;
    }
    /**
     * We are doing a wave effect, moving up and down, and side to side
     *
     * @param i         column of the cell
     * @param j         row of the cell
     * @param gw        width of the line
     * @param charSize  height of the glyphs
     * @param timeStuff progress of the effect
     * @return x and y offset and scale of the cell
     */
    private float[] wavePosition(float i, float j, float gw, float charSize, float timeStuff)
    {
        boolean reverse = false;
        // The phase runs over 4 units. From 0 to 2, t falls from 2 to 0; from 2 to 4 it climbs
        // back to 2 with the columns mirrored. A phase of 0.5 gives t 1.5, and a phase of 3 gives
        // t 1 with column i read as gw - 1 - i.
        timeStuff %= 4;
        if(timeStuff > 2)
        {
            timeStuff = Math.abs(2 - timeStuff);
            reverse = true;
            i = gw - 1 - i;
        }
        else timeStuff = 2 - timeStuff;
        //vector to be filled
        float[] returned = {0, 0, 1};
        //distance from the middle after shifting to the side
        float lMod = centeredAbs((j + i) % charSize, charSize);
        //center of that
        float mid = charSize / 2;
        // lMod is the distance of the diagonal index (i + j) mod charSize from half the glyph
        // height. For charSize 8, i 5 and j 6 it is |3 - 4| = 1.
        float halfX = timeStuff * gw / 2;
        float halfY = charSize * timeStuff;
        //half distance from us to where we have to go
        float length = (halfX + halfY) / 2;
        // A cell only moves while the reach, length, is at least its weighted distance, range.
        // With gw 50, charSize 8 and t 2 the reach is (50 + 16) / 2 = 33, so every column moves.
        // At t 0 the reach is 0 and only cells with range 0 pass, with zero offsets.
        float range = (i + lMod) / 2;
        //check if finished, if so just return the vector
        if(length < range)
        {
            return returned;
        }
        //how close (absolute) we are to our target position
        float ldiff = length - range;
        float factor = .00025f * ldiff;
        returned[0] = i * halfY * timeStuff * factor;
        returned[1] = lMod * halfX * timeStuff * factor * .1f;
        //swaying
        returned[0] = (float) (returned[0] * Math.sin(returned[0]));
        returned[1] = (float) (returned[1] * Math.sin(returned[1] * (range / 2)));
        //when getting down...
        if(j < mid)
        {
            returned[1] *= -1;
        }
        returned[0] *= ldiff / 2 * timeStuff * .25f;
        //quickly flip right side up
        if(reverse)
        {
            returned[0] *= -1;
        }
        // At t 0 both offsets are already 0, since each carries a factor of t. Dividing by the
        // small constant keeps them 0 instead of giving NaN from 0 / 0. The scale below grows with
        // how far inside the reach the cell is: ldiff 10 at t 2 gives 2.6.
        float divisor = timeStuff == 0 ? .00001f : timeStuff;
        returned[0] /= 2.5f * divisor;
        returned[1] /= divisor;
        //finished lerp of vector, get a scale
        returned[2] = ldiff * timeStuff * .08f + 1;
        return returned;
    }
    private float sineWobble(float x, float m)
    {
        int factor = 50;
        int diff = 100;
        // One full sine period every 100 units of x; x 25 gives m. Java's % keeps x's sign, but a
        // negative remainder differs by exactly 100, one whole period, so the result is the same.
        x %= diff;
        float y = (float) Math.sin(x / (double) factor * Math.PI);
        //do the sine wave
        return y * m;
    }
    /**
     * Returns |t - max / 2|; t 3 with max 8 gives 1.
     */
    private float centeredAbs(float t, float max)
    {
        t -= max / 2;
        if(t < 0)
        {
            t *= -1;
        }
        return t;
    }
    /**
     * Get the distance of f from half of g.
     *
     * @return the distance (positive)
     */
    private int absHalfDiff(int f, int g)
    {
        return Math.abs(f - g / 2);
    }
    /**
     * A variation of the wave effect without the sideways swaying
     *
     * @param i         column of the cell
     * @param j         row of the cell
     * @param gw        width of the line
     * @param cw        height of the glyphs
     * @param timeStuff progress of the effect
     * @return x and y offset and scale of the cell
     */
    private float[] wavePositionAlt(float i, float j, float gw, float cw, float timeStuff)
    {
        // Same phase handling as wavePosition, but with a factor ten times larger, no sine on the
        // x offset, no division of y by t, and a scale step of .1.
        boolean reverse = false;
        timeStuff %= 4;
        if(timeStuff > 2)
        {
            timeStuff = Math.abs(2 - timeStuff);
            reverse = true;
            i = gw - 1 - i;
        }
        else timeStuff = 2 - timeStuff;
        //vector to be filled
        float[] returned = {0, 0, 1};
        //distance from the middle after shifting to the side
        float lMod = centeredAbs((j + i) % cw, cw);
        //center of that
        float mid = cw / 2;
        float halfX = timeStuff * gw / 2;
        float halfY = cw * timeStuff;
        //half distance from us to where we have to go
        float length = (halfX + halfY) / 2;
        float range = (i + lMod) / 2;
        //check if finished, if so just return the vector
        if(length < range)
        {
            return returned;
        }
        //how close (absolute) we are to our target position
        float ldiff = length - range;
        float factor = .0025f * ldiff;
        returned[0] = i * halfY * timeStuff * factor;
        returned[1] = lMod * halfX * timeStuff * factor * .1f;
        //swaying
        returned[1] = (float) (returned[1] * Math.sin(returned[1] * (range / 2)));
        //when getting down...
        if(j < mid)
        {
            returned[1] *= -1;
        }
        returned[0] *= ldiff / 2 * timeStuff * .25f;
        //quickly flip right side up
        if(reverse)
        {
            returned[0] *= -1;
        }
        returned[0] /= timeStuff == 0 ? .00001f : timeStuff;
        //finished lerp of vector, get a scale
        returned[2] = ldiff * timeStuff * .1f + 1;
        return returned;
    }

    /**
     * Draws the line given to setText without any animation
     */
    public float drawStatic(float[] viewProjectionMatrix, int width, float[] color)
    {
        // width is divided by scale to get the number of visible slots: 100 at scale 2 gives 50.
        // Slots past the line's end wrap to its start, so the text repeats.
        int visibleSlots = (int) (width / scale);
        if(color != null)
        {
            line.setTint(color);
        }
        line.setVisibleLength(visibleSlots);
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Enable a handle to the our points
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        //get our mvp matrix from shader
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        //current location
        modelMatrix = new float[16];
        Matrix.setRotateM(modelMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
        gap = 0;
        Matrix.translateM(modelMatrix, 0, (scale + gap) * (visibleSlots / 2), (scale + gap) * (line.getGlyphHeight() / 2), 0);
        //now for each row...
        for(int row = line.getGlyphHeight() - 1 ; row > -1 ; row--)
        {
            Matrix.translateM(modelMatrix, 0, 0, (scale + gap) * -1, 0);
            Matrix.scaleM(modelMatrix, 0, 1 * scale, 1 * scale, 1);
            for(int i = 0 ; i < visibleSlots ; i++)
            {
                //shift over
                Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
                if(!line.isSpacer(i) && line.isLit(i, row))
                {
                    Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                    // Pass the projection and view transformation to the shader
                    GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                    // Set color for drawing
                    GLES20.glUniform4fv(colorHandle, 1, line.getTintedCellColor(i, row), 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                }
            }
            //move back to the start of the row
            Matrix.translateM(modelMatrix, 0, visibleSlots * (scale + gap), 0, 0);
            Matrix.scaleM(modelMatrix, 0, 1 / scale, 1 / scale, 1);
        }
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        return 0;
    }

    public float drawFading(float[] viewProjectionMatrix, boolean forward, long time, int width, float[] color, int animation)
    {
        int visibleSlots = (int) (width / scale);
        //get time
        long duration = time - startTime;
        //the alternate animation runs at half speed
        float dt = animation == 0 ? duration : duration / 2f;
        if(color != null)
        {
            line.setTint(color);
        }
        line.setVisibleLength(visibleSlots);
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Enable a handle to the our points
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        //get our mvp matrix from shader
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        //current location
        modelMatrix = new float[16];
        //initial rotation in degrees
        Matrix.setRotateM(modelMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
        // Progress is normalised by the same cells-plus-width count as drawLines but is never
        // reset here. wavePositionAlt takes it mod 4; gridPosition takes it as is.
        float dt2 = dt / (visibleSlots * line.getGlyphHeight() + visibleSlots);
        gap = 0;
        Matrix.scaleM(modelMatrix, 0, 1, 1, 1);
        Matrix.translateM(modelMatrix, 0, (scale + gap) * (visibleSlots / 2), (scale + gap) * (line.getGlyphHeight() / 2), 0);
        //set once anything is still visible
        drewAny = false;
        //now for each row...
        for(int rowOffset = line.getGlyphHeight() - 1 ; rowOffset > -1 ; rowOffset--)
        {
            Matrix.translateM(modelMatrix, 0, 0, (scale + gap) * -1, 0);
            Matrix.scaleM(modelMatrix, 0, 1 * scale, 1 * scale, 1);
            float distanceX = 0;
            //iterate through this row
            for(int i = 0 ; i < visibleSlots ; i++)
            {
                //shift over
                Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
                distanceX += gap + scale;
                if(!line.isSpacer(i) && line.isLit(i, rowOffset))
                {
                    //DRAWING
                    float[] offset;
                    if(animation == 0)
                    {
                        offset = gridPosition(i, rowOffset, visibleSlots, line.getGlyphHeight(), dt2);
                    }
                    else offset = wavePositionAlt(i, rowOffset, visibleSlots, line.getGlyphHeight(), dt2);
                    Matrix.translateM(modelMatrix, 0, offset[0], offset[1], 0);
                    Matrix.scaleM(modelMatrix, 0, offset[2], offset[2], 1);
                    //change color to a fading one
                    float top = 2.2f;
                    float minAlpha = 1;
                    float alphaRatio = 1 - ((offset[2] - minAlpha) / top);
                    float[] efColor = line.getTintedCellColor(i, rowOffset);
                    float[] c = {efColor[0] * alphaRatio, efColor[1] * alphaRatio, efColor[2] * alphaRatio, efColor[3] * alphaRatio};
                    if(efColor[3] > 0)
                    {
                        // Combine the rotation matrix with the projection and camera view
                        // Note that the mvpMatrix factor *must be first* in order
                        // for the matrix multiplication product to be correct.
                        Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                        // Pass the projection and view transformation to the shader
                        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                        // Set color for drawing
                        GLES20.glUniform4fv(colorHandle, 1, c, 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                        drewAny = true;
                    }
                    Matrix.scaleM(modelMatrix, 0, 1 / offset[2], 1 / offset[2], 1);
                    Matrix.translateM(modelMatrix, 0, -1 * offset[0], -1 * offset[1], 0);
                }
            }
            //move back
            Matrix.translateM(modelMatrix, 0, distanceX, 0, 0);
            Matrix.scaleM(modelMatrix, 0, 1 / scale, 1 / scale, 1);
        }
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        return 0;
    }

    /**
     * Types the line out cell by cell, starting from the middle rows, with a trail behind the newest cells
     */
    public float drawTyping(float[] viewProjectionMatrix, long time, int width, float[] color)
    {
        int visibleSlots = (int) (width / scale);
        long duration = time - startTime;
        float dt = duration;
        if(color != null)
        {
            line.setTint(color);
        }
        // One cell is typed per frameDuration time units: at 4, that is 250 cells per 1000 units.
        float units = dt / frameDuration;
        //number of cells drawn so far
        int drawTime = (int) units;
        int end = line.getGlyphHeight() * visibleSlots;
        // drawTime counts typed cells, one per frameDuration time units. Once it passes every cell
        // plus two more rows' worth, it is clamped and finished is set. With height 8 and
        // visibleSlots 50 that is after 500 cells, about 2000 time units.
        if(drawTime > end + visibleSlots * 2)
        {
            finished = true;
            //so we don't do it again..
            drawTime = end + visibleSlots * 2;
        }
        //cut trail
        int trailLength = Math.abs(line.getGlyphHeight() * visibleSlots + visibleSlots - drawTime);
        // The trail length is the distance of drawTime from end + visibleSlots, capped at 30. With
        // end 400 and visibleSlots 50 it is 30 at drawTime 420 and 0 at 450. The abs makes it grow
        // again after that, back to 30 once drawTime is clamped at 500.
        if(trailLength > 30)
        {
            trailLength = 30;
        }
        line.setVisibleLength(visibleSlots);
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Enable a handle to the our points
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        //get our mvp matrix from shader
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        //current location
        modelMatrix = new float[16];
        //initial rotation in degrees
        Matrix.setRotateM(modelMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
        float[] c;
        gap = 0;
        Matrix.translateM(modelMatrix, 0, ((scale + gap) * (visibleSlots / 2)), 0, 0);
        //for resetting back to centered
        float[] oldMatrix = new float[16];
        // The copy is taken after centering in x only. The lower half restarts from here however
        // many upper cells were stepped over.
        for(int j = 0 ; j < oldMatrix.length ; j++)
        {
            oldMatrix[j] = modelMatrix[j];
        }
        //first draw the upper half, going up from the middle row and snaking left and right
        int n = (line.getGlyphHeight() - 1) / 2;
        int i = 0;
        for(int j = n ; j > -1 ; j--)
        {
            //we are on a "new line" so go back to start
            Matrix.translateM(modelMatrix, 0, 0, (scale + gap) * -1, 0);
            Matrix.scaleM(modelMatrix, 0, 1 * scale, 1 * scale, 1);
            for(int col = 0 ; col < visibleSlots ; col++)
            {
                // Cells are counted in typing order by i. The upper half takes the first drawTime
                // / 2 cells, and the lower half continues the same count until i reaches drawTime.
                // Both halves therefore type at the same rate until the upper half is full: at
                // drawTime 40 each half has 20 cells.
                if(i < drawTime / 2)
                {
                    float trailDisplacementX;
                    float trailDisplacementY;
                    float xScale;
                    if (j % 2 == 0)
                    {
                        i++;
                        Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
                        if (!line.isSpacer(col) && line.isLit(col, j))
                        {
                            if (i + trailLength > drawTime / 2)
                            {
                                //make greater the closer it is to the end
                                float diff = drawTime / 2 + ((time - startTime) % (frameDuration)) / frameDuration - i;
                                float shade = diff / 30f;
                                shade = 1 - shade;
                                // At shade 1 the x displacement cancels the cell's own column and
                                // puts it on column visibleSlots / 2. As shade falls the cell
                                // slides back to its own column.
                                trailDisplacementX = (visibleSlots / 2 - col) * shade;
                                trailDisplacementY = (60f) * shade;
                                Matrix.translateM(modelMatrix, 0, -1 * trailDisplacementX, -1 * trailDisplacementY, 0);
                                xScale = 1;
                                float additive = trailDisplacementY / 20f;
                                xScale += additive;
                                Matrix.scaleM(modelMatrix, 0, xScale, xScale, 1);
                                // Combine the rotation matrix with the projection and camera view
                                // Note that the mvpMatrix factor *must be first* in order
                                // for the matrix multiplication product to be correct.
                                Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                                // Pass the projection and view transformation to the shader
                                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                                c = line.getTintedCellColor(col, j);
                                // Set color for drawing
                                GLES20.glUniform4fv(colorHandle, 1, c, 0);
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                                //move back and reset scale
                                Matrix.scaleM(modelMatrix, 0, 1 / xScale, 1 / xScale, 1);
                                Matrix.translateM(modelMatrix, 0, trailDisplacementX, trailDisplacementY, 0);
                            } else
                            {
                                Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                                // Pass the projection and view transformation to the shader
                                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                                c = line.getTintedCellColor(col, j);
                                // Set color for drawing
                                GLES20.glUniform4fv(colorHandle, 1, c, 0);
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                            }
                        }
                    }
                    //odd rows go the other way
                    else
                    {
                        i++;
                        int index = visibleSlots - 1 - col;
                        Matrix.translateM(modelMatrix, 0, (scale + gap) * 1, 0, 0);
                        if (!line.isSpacer(index) && line.isLit(index, j))
                        {
                            if (i + trailLength > drawTime / 2)
                            {
                                //make greater the closer it is to the end
                                float diff = drawTime / 2 + ((time - startTime) % (frameDuration)) / frameDuration - i;
                                float shade = diff / 30f;
                                shade = 1 - shade;
                                trailDisplacementX = (visibleSlots / 2 - index) * shade;
                                trailDisplacementY = (60f) * shade;
                                Matrix.translateM(modelMatrix, 0, -1 * trailDisplacementX, -1 * trailDisplacementY, 0);
                                xScale = 1;
                                float additive = trailDisplacementY / 20f;
                                xScale += additive;
                                Matrix.scaleM(modelMatrix, 0, xScale, xScale, 1);
                                // Combine the rotation matrix with the projection and camera view
                                // Note that the mvpMatrix factor *must be first* in order
                                // for the matrix multiplication product to be correct.
                                Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                                // Pass the projection and view transformation to the shader
                                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                                c = line.getTintedCellColor(index, j);
                                // Set color for drawing
                                GLES20.glUniform4fv(colorHandle, 1, c, 0);
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                                //move back and reset scale
                                Matrix.scaleM(modelMatrix, 0, 1 / xScale, 1 / xScale, 1);
                                Matrix.translateM(modelMatrix, 0, trailDisplacementX, trailDisplacementY, 0);
                            } else
                            {
                                Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                                // Pass the projection and view transformation to the shader
                                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                                c = line.getTintedCellColor(index, j);
                                // Set color for drawing
                                GLES20.glUniform4fv(colorHandle, 1, c, 0);
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                            }
                        }
                    }
                }
            }
            // After a full row the matrix takes one more step in that row's direction. The next
            // row's first step goes the other way and so lands on the column where this row ended,
            // which is how the snake turns.
            if(j % 2 == 1)
            {
                Matrix.translateM(modelMatrix, 0, (scale + gap) * 1, 0, 0);
            }
            else Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
            Matrix.scaleM(modelMatrix, 0, (1 / scale), (1 / scale), 1);
        }
        //now the lower half
        for(int j = 0 ; j < oldMatrix.length ; j++)
        {
            modelMatrix[j] = oldMatrix[j];
        }
        // The lower half starts -1 in y and -(visibleSlots + 1) in x from the saved point. Its
        // first row step adds +1 in y, so row n + 1 sits one cell toward +y from row n.
        Matrix.translateM(modelMatrix, 0, (scale + gap) * -(1 + visibleSlots), (scale + gap) * -1, 0);
        int firstLowerRow = (line.getGlyphHeight() - 1) / 2 + 1;
        for(int j = firstLowerRow ; j < line.getGlyphHeight() ; j++)
        {
            //we are on a "new line" so go back to start
            Matrix.translateM(modelMatrix, 0, 0, (scale + gap) * 1, 0);
            Matrix.scaleM(modelMatrix, 0, 1 * scale, 1 * scale, 1);
            //time to draw another?
            for(int col = 0 ; col < visibleSlots && i < drawTime ; col++)
            {
                float trailDisplacementX;
                float trailDisplacementY;
                float scaleFactor;
                i++;
                if (j % 2 == 0)
                {
                    Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
                    if (!line.isSpacer(col) && line.isLit(col, j))
                    {
                        if (i + trailLength > drawTime)
                        {
                            //make greater the closer it is to the end
                            float diff = drawTime + ((time - startTime) % (frameDuration)) / frameDuration - i;
                            float shade = diff / 30f;
                            shade = 1 - shade;
                            trailDisplacementX = (visibleSlots / 2 - col) * shade;
                            // Here the y displacement has the opposite sign from the upper half,
                            // so lower trail cells come from the other side. scaleFactor still
                            // works out to 1 + 3 * shade.
                            trailDisplacementY = ((-60f) * shade);
                            Matrix.translateM(modelMatrix, 0, -1 * trailDisplacementX, -1 * trailDisplacementY, 0);
                            scaleFactor = 1;
                            float additive = trailDisplacementY / 20f;
                            scaleFactor += (-1 * additive);
                            Matrix.scaleM(modelMatrix, 0, scaleFactor, scaleFactor, 1);
                            // Combine the rotation matrix with the projection and camera view
                            // Note that the mvpMatrix factor *must be first* in order
                            // for the matrix multiplication product to be correct.
                            Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                            // Pass the projection and view transformation to the shader
                            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                            c = line.getTintedCellColor(col, j);
                            // Set color for drawing
                            GLES20.glUniform4fv(colorHandle, 1, c, 0);
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                            //move back and reset scale
                            Matrix.scaleM(modelMatrix, 0, 1 / scaleFactor, 1 / scaleFactor, 1);
                            Matrix.translateM(modelMatrix, 0, trailDisplacementX, trailDisplacementY, 0);
                        } else
                        {
                            Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                            // Pass the projection and view transformation to the shader
                            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                            c = line.getTintedCellColor(col, j);
                            // Set color for drawing
                            GLES20.glUniform4fv(colorHandle, 1, c, 0);
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                        }
                    }
                }
                else
                {
                    int index = visibleSlots - 1 - col;
                    //...also change column
                    Matrix.translateM(modelMatrix, 0, (scale + gap) * 1, 0, 0);
                    if (!line.isSpacer(index) && line.isLit(index, j))
                    {
                        if (i + trailLength > drawTime)
                        {
                            //make greater the closer it is to the end
                            float diff = drawTime + ((time - startTime) % (frameDuration)) / frameDuration - i;
                            float shade = diff / 30f;
                            shade = 1 - shade;
                            trailDisplacementX = (visibleSlots / 2 - index) * shade;
                            trailDisplacementY = (-60f) * shade;
                            Matrix.translateM(modelMatrix, 0, -1 * trailDisplacementX, -1 * trailDisplacementY, 0);
                            scaleFactor = 1;
                            float additive = trailDisplacementY / 20f;
                            scaleFactor += (-1 * additive);
                            Matrix.scaleM(modelMatrix, 0, scaleFactor, scaleFactor, 1);
                            // Combine the rotation matrix with the projection and camera view
                            // Note that the mvpMatrix factor *must be first* in order
                            // for the matrix multiplication product to be correct.
                            Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                            // Pass the projection and view transformation to the shader
                            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                            c = line.getTintedCellColor(index, j);
                            // Set color for drawing
                            GLES20.glUniform4fv(colorHandle, 1, c, 0);
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                            //move back and reset scale
                            Matrix.scaleM(modelMatrix, 0, 1 / scaleFactor, 1 / scaleFactor, 1);
                            Matrix.translateM(modelMatrix, 0, trailDisplacementX, trailDisplacementY, 0);
                        } else
                        {
                            Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                            // Pass the projection and view transformation to the shader
                            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                            c = line.getTintedCellColor(index, j);
                            // Set color for drawing
                            GLES20.glUniform4fv(colorHandle, 1, c, 0);
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                        }
                    }
                }
            }
            if(j % 2 == 1)
            {
                Matrix.translateM(modelMatrix, 0, (scale + gap) * 1, 0, 0);
            }
            else Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
            Matrix.scaleM(modelMatrix, 0, (1 / scale), (1 / scale), 1);
        }
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        return 0;
    }
    /**
     * Display a rotating circle of letters
     */
    public void drawWheel(float[] viewProjectionMatrix, long time, int width, float[] color, boolean scaling, boolean steadyRows, boolean decorating, boolean overdrawing)
    {
        int visibleSlots = (int) (width / scale);
        // One full turn every 12000 time units.
        float degreeOffset = time % 12000 / (float) 12000 * 360;
        if(color != null)
        {
            currentLine.setTint(color);
        }
        //set what will be drawn
        currentLine.setVisibleLength(visibleSlots);
        // offset counts whole periods since baseTime; the line scrolls one slot per period of 15
        // units.
        int offset = (int) (((time - baseTime) / period) % Integer.MAX_VALUE);
        currentLine.setOffset(offset);
        float duration = time - baseTime;
        //progress through the current period
        float percentage = duration % period / period;
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Enable a handle to the our points
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        //get our mvp matrix from shader
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        float radius;
        //rise and fall if pulsing
        if(scaling)
        {
            float factor = overdrawing ? 1 : 20;
            double pulse = time % 2000 / 1000f;
            // |sin| repeats every 1000 units, so the radius pulses twice every 2000. It ranges
            // from 15 to 41 normally, or from 10 to 11.3 when overdrawing; without scaling it
            // stays at 28.
            radius = factor * (Math.abs((float) Math.sin(pulse * Math.PI)) * 1.3f) + (overdrawing ? 10 : 15);
        }
        else radius = 28;
        float slots = visibleSlots;
        //the difference in position as each new letter is placed
        float diffDegrees = 360 / slots;
        // Within a period the ring is turned by minus up to one slot's angle, so it moves smoothly
        // between whole-slot offset steps. With 90 slots of 4 degrees each, halfway through a
        // period this is 1 - 2 = -1 degree.
        float slotDegreeOffset = 1 - percentage * diffDegrees;
        float wobble = 0;
        float[] center = {0, 0};
        for(int i = 0 ; i < visibleSlots ; i++)
        {
            float moving;
            if(decorating)
            {
                // sin(0) is 0, so decorating leaves moving at 0, and overdrawing alone adds π * 10
                // ≈ 31.4 to the radius.
                moving = (float) Math.sin(0 * Math.PI) * 18;
                if(overdrawing)
                {
                    moving = Math.abs(moving) / 2;
                }
            }
            else if(overdrawing)
            {
                moving = (float) (Math.sin(0 * Math.PI) + Math.PI) * 10;
            }
            else moving = 0;
            if(currentLine.isSpacer(i))
            {
                continue;
            }
            for(int j = 0 ; j < currentLine.getGlyphHeight() ; j++)
            {
                if(!currentLine.isLit(i, j))
                {
                    continue;
                }
                float extraRadius = j + radius;
                // Outer rows are larger. At radius 28, row 0 gets scale 1.8 and row 7 gets 2.05,
                // plus 1 when overdrawing.
                float letterScale = extraRadius / 28 + .8f;
                if(overdrawing)
                {
                    letterScale += 1;
                }
                if(!steadyRows)
                {
                    // Without steadyRows each row sways by up to 3 degrees on an 800-unit cycle,
                    // shifted by its row so the sway ripples outward. With steadyRows, wobble stays
                    // 0.
                    double phase = time % 800 / 400f + (float) j / currentLine.getGlyphHeight() * 2;
                    wobble = (float) Math.sin(phase * Math.PI) * 3;
                }
                float[] offset1 = circlePosition(center[0], center[1], moving + extraRadius, slots, i, wobble + degreeOffset + slotDegreeOffset);
                float dx = offset1[0];
                float dy = offset1[1];
                modelMatrix = new float[16];
                Matrix.setRotateM(modelMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
                Matrix.translateM(modelMatrix, 0, dx, dy, 0.0f);
                Matrix.scaleM(modelMatrix, 0, letterScale, letterScale, 1);
                // Each cell is turned by its slot's angle, so cells turn with the ring.
                Matrix.rotateM(modelMatrix, 0, diffDegrees * i, 0.0f, 0.0f, 1.0f);
                // Combine the rotation matrix with the projection and camera view
                // Note that the mvpMatrix factor *must be first* in order
                // for the matrix multiplication product to be correct.
                Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                // Pass the projection and view transformation to the shader
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                float[] c = currentLine.getCellColor(i, j);
                // Set color for drawing the rectangle
                GLES20.glUniform4fv(colorHandle, 1, c, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }
        }
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
    /**
     * Draws the line as a wave, each letter bobbing up and down while its cells sway sideways
     */
    public void drawWave(float[] viewProjectionMatrix, boolean centered, long time, float amplitude, int width, float[] color)
    {
        int visibleSlots = (int) (width / scale);
        if(color != null)
        {
            currentLine.setTint(color);
        }
        currentLine.setVisibleLength(visibleSlots);
        int offset = (int) (((time - baseTime) / period) % Integer.MAX_VALUE);
        currentLine.setOffset(offset);
        float duration = time - baseTime;
        float percentage = duration % period / period;
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Enable a handle to the our points
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        //get our mvp matrix from shader
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        //current location
        modelMatrix = new float[16];
        Matrix.setRotateM(modelMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
        // Moving by the fraction of the period elapsed slides the line smoothly between whole-slot
        // offset steps.
        Matrix.translateM(modelMatrix, 0, percentage, 0, 0);
        gap = 0;
        //the cells only sway during the first half of every ten seconds
        float sway = time % 10000 > 5000 ? 1 : sineWobble(time / 50, 10);
        float position;
        if(centered)
        {
            // Centering shifts by half the visible slots in x and half the glyph height toward -y,
            // and starts the wave position at half the text width.
            Matrix.translateM(modelMatrix, 0, (scale + gap) * (visibleSlots / 2), -(currentLine.getGlyphHeight() / 2) * (scale + gap), 0);
            position = textOffset;
        }
        else position = 0;
        for(int i = 0 ; i < visibleSlots ; i++)
        {
            if(currentLine.isSpacer(i))
            {
                Matrix.translateM(modelMatrix, 0, (scale + gap) * -1, 0, 0);
                // position falls by one per slot, so each column's bob follows its place along the
                // line. Adding offset and percentage moves the wave along by one slot per period.
                position -= 1;
            }
            else
            {
                Matrix.translateM(modelMatrix, 0, -letterSpacing * (scale + gap), 0, 0);
                position -= letterSpacing;
                float slotOffset = offset;
                float bob = sineWobble(position + slotOffset + percentage, amplitude);
                Matrix.translateM(modelMatrix, 0, 0, bob, 0);
                for(int j = 0 ; j < currentLine.getGlyphHeight() ; j++)
                {
                    // Rows step scale + gap units before the cells are scaled, and cells are drawn
                    // at 2 * scale. With gap 0 each cell is twice the row step and overlaps its
                    // neighbours.
                    Matrix.translateM(modelMatrix, 0, 0, (scale + gap) * 1, 0);
                    Matrix.scaleM(modelMatrix, 0, scale * 2 * 1, scale * 2 * 1, 1);
                    if(currentLine.isLit(i, j))
                    {
                        float shift = sineWobble(j + position + slotOffset + percentage, sway);
                        Matrix.translateM(modelMatrix, 0, shift, 0, 0);
                        Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                        // Pass the projection and view transformation to the shader
                        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                        // Set color for drawing
                        GLES20.glUniform4fv(colorHandle, 1, currentLine.getCellColor(i, j), 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                        Matrix.translateM(modelMatrix, 0, -shift, 0, 0);
                    }
                    Matrix.scaleM(modelMatrix, 0, 1 / (scale * 2), 1 / (scale * 2), 1);
                }
                //back to the bottom of the column
                Matrix.translateM(modelMatrix, 0, 0, -bob, 0);
                // Undo the bob and the rise of the row loop, so the next column starts from the
                // same base.
                Matrix.translateM(modelMatrix, 0, 0, -currentLine.getGlyphHeight() * (scale + gap), 0);
            }
        }
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
    private float[] circlePosition(float x, float y, float r, float slots, float slotNum, float deg)
    {
        // The angle starts at -90 degrees plus half a slot, adds deg, then adds 360 / slots per
        // slot. With 90 slots and deg 0, slot 0 sits at -88 degrees, close to (x, y - r).
        float offset = 1 / slots - .5f;
        offset = (float) (offset * Math.PI);
        offset = (float) (offset + deg / 180f * Math.PI);
        offset = (float) (offset + slotNum * 2 * Math.PI / slots);
        return new float[]{(float) (x + Math.cos(offset) * r), (float) (y + r * Math.sin(offset))};
    }

    /**
     * Display a spinning spiral of letters
     */
    public void drawSpin(float[] viewProjectionMatrix, long time, int width, float[] color)
    {
        int visibleSlots = (int) (width / scale);
        //rotation of entire circle
        int rotFactor = 3000;
        // One full turn every 3000 time units.
        float degreeOffset = time % rotFactor / (float) rotFactor * 360;
        if(color != null)
        {
            currentLine.setTint(color);
        }
        currentLine.setVisibleLength(visibleSlots);
        int offset = (int) (((time - baseTime) / period) % Integer.MAX_VALUE);
        currentLine.setOffset(offset);
        float duration = time - baseTime;
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // Enable a handle to the our points
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        //get our mvp matrix from shader
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        float slots = visibleSlots;
        float diffDegrees = 360 / slots;
        float slotOffset = (1 - duration % period / period * diffDegrees) * 1.8f;
        //x and y offset of the letter from center
        float[] center = {0, 0};
        for(int i = 0 ; i < visibleSlots ; i++)
        {
            if(currentLine.isSpacer(i))
            {
                continue;
            }
            // moving swings between -1 and 1 every 4000 units around a base radius of π.
            double phase = time % 4000f / 1000f;
            double moving = (float) Math.sin(phase * Math.PI);
            // The radius grows by spacing per slot, which makes a spiral of 1.8 turns. With 90
            // slots and a glyph height of 8, each slot adds 0.16 and the last slot is about 14
            // units further out than the first.
            float spacing = 1.8f / slots * currentLine.getGlyphHeight();
            float slotNum = i;
            float spiralOffset = spacing * slotNum + (float) (moving + Math.PI);
            for(int j = 0 ; j < currentLine.getGlyphHeight() ; j++)
            {
                if(!currentLine.isLit(i, j))
                {
                    continue;
                }
                float extraRadius = j + spiralOffset;
                //number of slots per turn of the spiral
                float perTurn = slots / 1.8f;
                float letterScale = extraRadius / 28 + 1.9f;
                //position of letter. rotative offset, layer offset, distance
                float[] offset1 = circlePosition(center[0], center[1], extraRadius, perTurn, slotNum % perTurn, degreeOffset + slotOffset);
                float dx = offset1[0];
                float dy = offset1[1];
                modelMatrix = new float[16];
                Matrix.setRotateM(modelMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
                Matrix.translateM(modelMatrix, 0, dx, dy, 0.0f);
                Matrix.scaleM(modelMatrix, 0, letterScale, letterScale, 1);
                // perTurn is slots / 1.8, 50 for 90 slots. This rotation equals circlePosition's
                // step of 360 / perTurn per slot plus the turn of the whole spiral, so cells turn
                // with their place on it.
                Matrix.rotateM(modelMatrix, 0, diffDegrees * slotNum * 1.8f + degreeOffset, 0.0f, 0.0f, 1.0f);
                // Combine the rotation matrix with the projection and camera view
                // Note that the mvpMatrix factor *must be first* in order
                // for the matrix multiplication product to be correct.
                Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
                // Pass the projection and view transformation to the shader
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                float[] c = currentLine.getCellColor(i, j);
                // Set color for drawing the rectangle
                GLES20.glUniform4fv(colorHandle, 1, c, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }
        }
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
    /**
     * Pushes each cell away from the middle of the grid, further and larger as percentage grows,
     * and returns the x offset, y offset and scale.
     */
    private float[] gridPosition(int i, int j, int w, int h, float percentage)
    {
        float[] returned = {0, 0, 1};
        float maxResolution = .025f;
        //distance of the cell from the middle of the grid
        float u = absHalfDiff(i, w);
        float v = absHalfDiff(j, h);
        // Both halves are integer divisions, as in absHalfDiff. For w 7 the middle is 3, cell 5 is
        // 2 away, and cells 4 to 6 are pushed toward -x.
        float midX = w / 2;
        float midY = h / 2;
        float halfX = w * percentage / 2;
        float halfY = h * percentage / 2;
        float length = (halfX + halfY) / 2;
        float linear = (u + v) / 2;
        if(length <= linear)
        {
            return returned;
        }
        // Cells start moving once the reach passes their average distance from the middle, so the
        // centre cell moves first. With w 40, h 8 and percentage 1, the reach is (20 + 4) / 2 =
        // 12. The centre cell then gets spread 12 and scale 4.6, past the point where drawFading's
        // alpha ratio reaches 0.
        float rBase = (length - linear);
        float x = rBase * maxResolution;
        returned[0] = ((float) (u * halfY * percentage * x));
        returned[1] = ((float) (v * halfX * percentage * x * .3f));
        if(i > midX)
        {
            returned[0] *= -1;
        }
        float spread = rBase * percentage;
        returned[0] *= (spread * .5f);
        if(j < midY)
        {
            returned[1] *= -1;
        }
        percentage = percentage == 1 ? .99f : percentage;
        returned[0] /= percentage;
        returned[0] /= 3;
        returned[1] /= percentage;
        //grow the cell as it moves out
        returned[2] = 1 + spread * .3f;
        return returned;
    }
    /**
     * Get the indices where the color changes so we know where to split the bitmap into glyphs
     *
     * @param drawMatrix
     * @return
     */
    private int[] findColumnBreaks(float[][] drawMatrix)
    {
        // A column of the grid counts as a separator when all its cells hold the same value.
        // Because inside starts true, the first mixed column records a glyph start and the next
        // uniform column its exclusive end. Columns [uniform, mixed, mixed, uniform, mixed,
        // uniform] give [1, 3, 4, 5]. A glyph touching the right edge leaves a start without an
        // end.
        ArrayList<Integer> values = new ArrayList<>();
        //whether or not we were inside a glyph
        boolean inside = true;
        for(int i = 0 ; i < drawMatrix.length ; i++)
        {
            float color = drawMatrix[i][0];
            boolean same = true;
            for(int j = 1 ; j < drawMatrix[0].length ; j++)
            {
                if(drawMatrix[i][j] != color)
                {
                    same = false;
                }
            }
            if(same && !inside)
            {
                values.add(i);
                inside = true;
            }
            else if(!same && inside)
            {
                values.add(i);
                inside = false;
            }
        }
        int[] arr = new int[values.size()];
        for(int i = 0 ; i < arr.length ; i++)
        {
            arr[i] = values.get(i);
        }
        return arr;
    }
    /**
     * Cut the glyphs out between the column breaks
     *
     * @return
     */
    private Glyph[] buildGlyphs(float[][] drawMatrix, int[] columnBreaks)
    {
        ArrayList<Glyph> glyphs = new ArrayList<>();
        // Breaks are read in pairs. The cap of 80 breaks allows at most 40 glyphs, one per
        // alphabet character, so charAt(i / 2) stays in range. An odd break count makes
        // columnBreaks[i + 1] read past the end and throw, and the constructor catches that.
        for(int i = 0 ; i < columnBreaks.length && i < 80 ; i += 2)
        {
            // Each glyph keeps the grid's [x][y] layout, so its getWidth counts its bitmap columns
            // and its getHeight its rows.
            float[][] copy = new float[columnBreaks[i + 1] - columnBreaks[i]][];
            for(int j = columnBreaks[i] ; j < columnBreaks[i + 1] ; j++)
            {
                copy[j - columnBreaks[i]] = new float[drawMatrix[0].length];
                for(int c = 0 ; c < drawMatrix[0].length ; c++)
                {
                    copy[j - columnBreaks[i]][c] = drawMatrix[j][c];
                }
            }
            // Glyphs are paired with characters purely by order, so the bitmap must hold them left
            // to right in alphabet order.
            glyphs.add(new Glyph(copy, alphabet.charAt(i / 2)));
        }
        Glyph[] glyphArray = new Glyph[glyphs.size()];
        for(int i = 0 ; i < glyphArray.length ; i++)
        {
            glyphArray[i] = glyphs.get(i);
        }
        return glyphArray;
    }
    /**
     * Converts letters to a 2D array
     *
     * @param letters
     * @return
     */
    private float[][] bitmapToGrid(Bitmap letters)
    {
        // The grid is indexed [x][y], with one inner array per bitmap column.
        float[][] grid = new float[letters.getWidth()][];
        for(int x = 0 ; x < letters.getWidth() ; x++)
        {
            grid[x] = new float[letters.getHeight()];
            for(int y = 0 ; y < letters.getHeight() ; y++)
            {
                int val = letters.getPixel(x, y);
                int bright = (Color.red(val) + Color.green(val) + Color.blue(val));
                float brightness = bright / (float) (255 + 255 + 255);
                // A pixel whose average channel brightness is above the threshold becomes -1, the
                // blank marker. Other pixels keep that brightness, which is then at most 0.9.
                // (240, 240, 240) gives 0.94 and is blank; (200, 200, 200) gives 0.78 and is kept.
                // Alpha is not looked at.
                if(brightness > brightnessThreshold)
                {
                    //light is on
                    grid[x][y] = -1;
                }
                else
                {
                    grid[x][y] = Color.red(val) + Color.green(val) + Color.blue(val);
                    grid[x][y] /= 255 + 255 + 255;
                }
            }
        }
        return grid;
    }
    /**
     * Finds the first and last rows with content and copies them into a trimmed array, which is then discarded
     *
     * @param letters
     */
    private void cropToContent(float[][] letters)
    {
        //find out where we need to cut out
        int minY = letters[0].length, maxY = 0;
        float[][] trimmed = new float[letters.length][];
        for(int x = 0 ; x < letters.length ; x++)
        {
            for(int y = 0 ; y < letters[0].length ; y++)
            {
                // minY and maxY track the first and last rows holding any non-blank pixel. The
                // trimmed copy only goes into a local array, so the caller's grid keeps its full
                // height. If every pixel is blank, minY stays above maxY and the negative array
                // size throws.
                if(minY > y && letters[x][y] > -1)
                {
                    minY = y;
                }
                if(maxY < y && letters[x][y] > -1)
                {
                    maxY = y;
                }
            }
        }
        //transcribe trimmed into new array
        for(int x = 0 ; x < letters.length ; x++)
        {
            trimmed[x] = new float[maxY - minY + 1];
            for(int y = minY ; y < maxY + 1 ; y++)
            {
                trimmed[x][y - minY] = letters[x][y];
            }
        }
    }
    public boolean isFinished()
    {
        return finished;
    }
    /**
     * One text laid out as vertical slots. Each glyph adds a spacer slot followed by one slot per
     * glyph column, and each unknown character adds spaceWidth blank slots. Every lookup adds
     * offset and wraps by slotCount, so the line scrolls and repeats.
     */
    private class GlyphLine
    {
        private int slotCount, glyphHeight, visibleLength, offset;
        private float[] tint = null;
        private boolean[][] litCells;
        private float[][][] cellColors;
        //whether the slot is spacing rather than a column of a glyph
        private boolean[] spacerSlots;
        public GlyphLine(int[] glyphIndices, int letterSpacing, int spaceWidth)
        {
            ArrayList<boolean[]> tempLit = new ArrayList<>();
            ArrayList<float[][]> tempColors = new ArrayList<>();
            ArrayList<Boolean> tempSpacers = new ArrayList<>();
            slotCount = 0;
            //take the height from the first valid glyph
            for(int i = 0 ; i < glyphIndices.length ; i++)
            {
                // glyphHeight is the height of the first character that has a glyph. Indices that
                // are -1 or out of range throw here and are skipped. If no character has a glyph,
                // glyphHeight stays 0 and every slot has no rows.
                try
                {
                    glyphHeight = glyphs[glyphIndices[i]].getHeight();
                }
                catch(Exception e)
                {
                    //not valid
                    continue;
                }
                break;
            }
            boolean[] blankColumn = new boolean[glyphHeight];
            for(int i = 0 ; i < blankColumn.length ; i++)
            {
                blankColumn[i] = false;
            }
            for(int index = 0 ; index < glyphIndices.length ; index++)
            {
                if(!(glyphIndices[index] == -1 || glyphs.length <= glyphIndices[index]))
                {
                    // slotCount grows by letterSpacing for the spacer and for each column, while
                    // the lists grow by one entry each time. The copy loop below relies on the two
                    // agreeing, which holds when letterSpacing is 1.
                    slotCount += letterSpacing;
                    tempSpacers.add(true);
                    // The same all-false array stands for every blank slot; nothing writes to it
                    // after this.
                    tempLit.add(blankColumn);
                    // Colors of unlit cells stay null, so getCellColor and getTintedCellColor may
                    // only be called for cells where isLit is true.
                    tempColors.add(new float[glyphHeight][]);
                    for(int j = 0 ; j < glyphs[glyphIndices[index]].getWidth() ; j++)
                    {
                        slotCount += letterSpacing;
                        float[][] cs = new float[glyphs[glyphIndices[index]].getHeight()][];
                        boolean[] boxedCol = new boolean[glyphs[glyphIndices[index]].getHeight()];
                        for(int x = 0 ; x < glyphs[glyphIndices[index]].getHeight() ; x++)
                        {
                            if(glyphs[glyphIndices[index]].isSet(j, x))
                            {
                                boxedCol[x] = true;
                                cs[x] = glyphs[glyphIndices[index]].getColor(j, x);
                            }
                            else
                            {
                                boxedCol[x] = false;
                            }
                        }
                        tempLit.add(boxedCol);
                        tempColors.add(cs);
                        tempSpacers.add(false);
                    }
                }
                else
                {
                    slotCount += spaceWidth;
                    //space width
                    for(int i = 0 ; i < spaceWidth ; i++)
                    {
                        tempLit.add(blankColumn);
                        tempColors.add(new float[glyphHeight][]);
                        tempSpacers.add(true);
                    }
                }
            }
            // An empty text gives slotCount 0, and every later lookup's % slotCount then throws
            // ArithmeticException.
            litCells = new boolean[slotCount][];
            cellColors = new float[slotCount][][];
            spacerSlots = new boolean[slotCount];
            for(int i = 0 ; i < slotCount ; i++)
            {
                litCells[i] = tempLit.get(i);
                cellColors[i] = tempColors.get(i);
                spacerSlots[i] = tempSpacers.get(i);
            }
        }
        public int getGlyphHeight()
        {
            return glyphHeight;
        }
        public void setOffset(int offset)
        {
            this.offset = offset;
        }
        /**
         * @param color set to null to remove tint
         */
        public void setTint(float[] color)
        {
            tint = color;
        }
        /**
         * i is the on-screen slot. Alpha fades linearly over the first 10 and the last 10 visible
         * slots: with visibleLength 100, slot 3 keeps 30% of its alpha and slot 95 keeps 50%. With
         * a tint, the tint's RGB is multiplied by the cell's alpha and the tint's own alpha is not
         * used.
         */
        public float[] getCellColor(int i, int j)
        {
            if(tint == null)
            {
                //soft edges
                if(i < 10)
                {
                    return new float[]{cellColors[(i + offset) % slotCount][j][0], cellColors[(i + offset) % slotCount][j][1], cellColors[(i + offset) % slotCount][j][2], cellColors[(offset + i) % slotCount][j][3] * (i / 10f)};
                }
                else if(i > visibleLength - 10)
                {
                    return new float[]{cellColors[(i + offset) % slotCount][j][0], cellColors[(i + offset) % slotCount][j][1], cellColors[(i + offset) % slotCount][j][2], cellColors[(offset + i) % slotCount][j][3] * ((visibleLength - i) / 10f)};
                }
                // This is the stored array itself, not a copy, so callers must not change it.
                return cellColors[(i + offset) % slotCount][j];
            }
            else
            {
                if(i < 10)
                {
                    float a = cellColors[(offset + i) % slotCount][j][3] * (i / 10f);
                    return new float[]{tint[0] * a, tint[1] * a, tint[2] * a, a};
                }
                else if(i > visibleLength - 10)
                {
                    float a = cellColors[(offset + i) % slotCount][j][3] * ((visibleLength - i) / 10f);
                    return new float[]{tint[0] * a, tint[1] * a, tint[2] * a, a};
                }
                else
                {
                    float a = cellColors[(i + offset) % slotCount][j][3];
                    return new float[]{tint[0] * a, tint[1] * a, tint[2] * a, a};
                }
            }
        }
        public void setVisibleLength(int visibleLength)
        {
            this.visibleLength = visibleLength;
        }
        public float[] getTintedCellColor(int i, int j)
        {
            if(tint == null)
            {
                // No edge fade here. Without a tint the stored array itself is returned.
                return cellColors[(i + offset) % slotCount][j];
            }
            else
            {
                float a = cellColors[(i + offset) % slotCount][j][3];
                return new float[]{tint[0] * a, tint[1] * a, tint[2] * a, a};
            }
        }
        public boolean isSpacer(int i)
        {
            return spacerSlots[(i + offset) % slotCount];
        }
        public boolean isLit(int i, int j)
        {
            return litCells[(i + offset) % slotCount][j];
        }
    }
    /**
     * One character cut from the bitmap, with pixels indexed [x][y].
     */
    private class Glyph
    {
        //brightness of each pixel, -1 where blank
        private float[][] pixels;
        //corresponding color for effect
        private float[][][] colors;
        //key this and the corresponding index
        private char character;
        public Glyph(float[][] cells, char character)
        {
            pixels = cells;
            this.character = character;
            buildColors();
        }
        /**
         * Get the color of each cell from its brightness
         */
        private void buildColors()
        {
            colors = new float[pixels.length][][];
            for(int i = 0 ; i < pixels.length ; i++)
            {
                colors[i] = new float[pixels[0].length][];
                for(int j = 0 ; j < pixels[0].length ; j++)
                {
                    // Blank pixels get an opaque color, but GlyphLine only reads the colors of set
                    // pixels.
                    if(pixels[i][j] == -1)
                    {
                        colors[i][j] = new float[]{1, .5f, .1f, 1};
                    }
                    else
                    {
                        // Pixels darker than 0.3 get black at alpha 0.6. Lighter ones fade with
                        // brightness: 0.6 gives (1 - 0.6) / 3 ≈ 0.13. Untinted cells draw in
                        // black, and a tint supplies the color weighted by this alpha.
                        if(pixels[i][j] < .3f)
                        {
                            colors[i][j] = new float[]{0, 0, 0, .6f};
                        }
                        else colors[i][j] = new float[]{0, 0, 0, (1 - (pixels[i][j])) / 3};
                    }
                }
            }
        }
        public int getHeight()
        {
            return pixels[0].length;
        }
        public float[] getColor(int x, int y)
        {
            return colors[x][y];
        }
        public int getWidth()
        {
            return pixels.length;
        }
        public boolean isSet(int i, int j)
        {
            return pixels[i][j] != -1;
        }
    }
}
