/*
 * Draws a timed, audio-reactive OpenGL ES 2.0 show on a GLSurfaceView. Each frame, setup prepares
 * shared matrices and clears the screen, then draw picks a stage by phase and progress flags: an
 * intro of fading title lines, then a typed radio title, then a 32-second loop of effects fed by
 * the AudioLevelMeter's waveform and levels with credits and logo animations on top, and finally
 * an outro of rotating bars with a tap prompt. Every draw helper overwrites the shared modelMatrix
 * and mvpMatrix scratch arrays and multiplies by viewProjectionMatrix, so none of them may rely on
 * the matrix left by another. Colours come from the palette last passed to setPreset, which
 * updatePresetBlend cycles and cross-fades over time. startPlayback may be called before or during
 * rendering; until it is, every effect that reads audio draws nothing.
 */
package com.alderel.toodeloosium;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import palette.Palette;
import shapes.QuadRenderer;
import text.FontRenderer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as a Renderer for the GL thread, and also as an Observer of the audio meter whose
 * notifications it re-publishes as an Observable.
 */
public class SongVisualizerRenderer extends Observable implements GLSurfaceView.Renderer, Observer {

	/**
	 * Static, so it is shared by every instance; setup reads it once when it builds promptText, so
	 * a change made after the first frame is not picked up.
	 */
	public static String[] promptTexts = { "OH!" };

	private final int componentCount = 4;
	/**
	 * Passed as the colour to the letter renderers; setPreset replaces it with palette colour 7.
	 */
	private float[] colorMultiplier = { 1f, 1f, 1f, 1f };

	/**
	 * Start time of the current sub-sequence; drawRadioIntro measures its shrink animation from
	 * it.
	 */
	private long sceneStartTime = 0;
	private float scaleBase = 1.1f;
	/**
	 * Used by updateScene for states 0 to 3 and then by drawMainSequence for states 0 and 1;
	 * updateScene sets it back to 0 when it finishes, so drawMainSequence begins at its own state
	 * 0.
	 */
	private int stageState = 0;
	private long stageEntryTime = 0;

	private String scrollText = "...............................................................................    IS THIS MADNESS?? .......... AM I CRAZY?? ................ ENJOY THOSE RARE AMIGA MODULE PORTS! IVE USED JLAYER FOR DECODING THE MP3 ENCODED SONGS TO RAW PCM, I ALSO USED A GREAT LIB FOR THOSE RASTERFONTS DISPLAYING THE SONGTITLES.... GLTEXT, GREAT ONE! ALL THE MUSIC IS BY VOXELBEAT! VARIOUS AMIGA MODS, SOME OF THESE ARE BITTUNES THAT WITH SAMPLES AND ALL ONLY TAKE A FEW KB AS MODS, MOSTLY MADE ON ECS, BUT ALSO SOME AGA WORK... TRANSFER WAS MADE WITH SOME HELP, WINAMP, NULLSOFT MODULE DECODER, WINUAE, PROTRACKER AND AUDACITY............ WHATVER IS LEFT IS ALL ME AND THAT ANDROID PLATFORM, SO ONLY TRUE HOMEBREW CODE HERE BOYS AND GIRLS, WHATEVER THAT MEANS ....................... ANYWAYS, LOTS OF ECS AND AMIGA INSPIRATION, TOTALLY GOING FOR THAT FEEL FOR WHOEVER IS STILL OUT THERE KNOWING WHAT IM TALKING ABOUT ... SINUSTABLES AND BLITTERS, GLENZVECTORS AND BOBS, BOUNCING PIXELBALLS, MOST DOTS WINS, MEGADEMOS, XCOPY, SOUNDTRACKER, PROTRACKER, NOISETRACKER, OCTALYZER, DELUXE PAINT, HALFBRITE, INTERLACE, LOW MID HIGH RES, RIPPERS, FREEZERS, LAMERS AND THE LIST GOES ON ............. ANGUS, PAULA, DENISE, ALL IS FORGIVEN! ........... THIS IS ALL PRETTY HEAVYWEIGHT DUTY ON RAW GLES20 AND SINKING AUDIO IN BY PCM BYTE ARRAYS, ALL THE EFFECTS ARE REALTIME CALCULATED, SONGS WERE CONVERTED AS 32 BIT FLOAT 44.1 KHZ, I SINK IT IN 512 BUFFERSIZES SINCE SOME OF MY DROIDS CANT HANDLE LOWER, I GUESS THERE WILL BE OTHER DROIDS OUT THERE WHO CRY FOR LESS TOO..... THIS HAS BEEN A JOURNEY OF HAVING FUN WITH SOUND AND GIVING HONORS TO VOXELBEAT MY OLD FRIEND THAT IS NO LONGER WITH US! HERES TO YOU!...............................................................   IF YOURE STILL READING THIS YOUR DEVICE MUST BE HANDLING 1 TO 3 K BLENDED SURFACES SIMULTAINIOUSLY PRETTY WELL.... SIGNING OFF.................................. HAPPY NEW YEAR 2016! .........................................";
	private LetterRenderer titleText, radioText, creditsText, promptText;
	private QuadRenderer quadRenderer;
	/**
	 * Set only in onSurfaceChanged; the camera in setup and viewProjectionMatrix are rebuilt from
	 * it every frame.
	 */
	private float[] projectionMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private float[] viewProjectionMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private Context context;
	/**
	 * Replaced in setup on the first frame, so elapsed time is counted from the first drawn frame
	 * rather than from construction.
	 */
	private long startTime = SystemClock.uptimeMillis();
	/**
	 * Null until startPlayback; every audio effect returns early while it is null.
	 */
	private AudioLevelMeter audioPlayer;
	private Thread playerThread;
	private boolean playbackStarted = false;

	/**
	 * Current height of each bar in drawBarGraph; reallocated, with all values at zero, whenever
	 * the bar scene changes.
	 */
	private float[] barValues = new float[41];
	/**
	 * Loaded from getSceneConfig columns 1, 2, 3, 5 and 4 in that order.
	 */
	private float barHeight, barSpacing, binScale, decayFactor, binOffset;

	private int radioTextWidth = 195;
	/**
	 * Uptime in milliseconds of the last tap event; updateTapState draws a fade for 1000 ms after
	 * it.
	 */
	private long lastTapTime = 0;
	/**
	 * Raised by drawOutro or startPlayback; cleared by updateTapState 500 ms after lastTapTime,
	 * which is when phase advances.
	 */
	private boolean tapPending;
	private boolean sceneFinished;
	/**
	 * Time of the last frame that drew the credits, so drawSequence receives a clock that starts
	 * near zero once the credits are done.
	 */
	private long creditsEndTime;
	/**
	 * Filled by getCrossings with two raw positions, which drawBarGraph then maps to bar indices.
	 */
	private int[] barIndices = new int[2];
	/**
	 * Two levels filled by updateLevels; drawWaveform divides them by 3 in place.
	 */
	private float[] levels = { 0, 0 };
	/**
	 * Counts true results from drawTapPrompt during the outro; drawOutro compares it with
	 * introTarget.
	 */
	private int tapCount;
	private float[] clearColor = { 0f, 0f, 0.05f, 1f };
	private float[] glowColor = { 0f, 6f, 0.8f, 1f };
	private float[] accentColor = { 0.2f, 0f, 0.1f, 0.5f };
	private float[] highlightColor = { 1f, 0f, 0.4f, 0.9f };
	private float[] overlayColor = { 0.3f, 0.5f, 0.6f, 0.7f };
	private float[] tintColor = { 0f, 0f, 0f, 0f };
	/**
	 * Four rows handed to QuadRenderer.setColors; setPreset rebuilds it as primary, secondary,
	 * secondary, primary.
	 */
	private float[][] palette = { { 0f, 0f, 1f, 0.4f }, { 0f, 0.3f, 0.3f, 0.4f }, { 0f, 0.3f, 0.3f, 0.4f }, { 0f, 0f, 1f, 0.4f } };
	private ArrayList<Palette> presets = new ArrayList<Palette>();
	private int presetIndex = 0;
	/**
	 * Each preset is held for 5000 ms and then cross-fades for 1000 ms, a 6000 ms cycle.
	 */
	private long presetHoldMillis = 5000L, presetFadeMillis = 1000L;
	private boolean presetChanging = false;
	private boolean flipped;
	private float minBarValue = .2f, gain = 1f, offset = 0;
	/**
	 * Starts at -1, which getSceneConfig indexes never equal, so the first drawBarGraph call
	 * always loads a configuration.
	 */
	private int sceneIndex = -1;
	private long lastDeltaTime = 0;
	private float logoScale = 0.009f;
	private Bitmap creditsBitmap, titleBitmap, radioBitmap;
	private FontRenderer font;
	private boolean introStarted, introFinished;
	private int titleIndex = 0;
	private String[] titleLines = { "Quiet Pixel Collective", "presents" };
	private long introStart = 0;
	/**
	 * phase is 0 for the main stages and 1 for the outro; updateTapState counts it up to 3, and
	 * draw folds it back with modulo 2.
	 */
	private int phase = 0, introTarget;

	/**
	 * Stores only the bitmaps and context; the GL-backed renderers are created later in setup, on
	 * the first frame, while the GL context is current.
	 */
	public SongVisualizerRenderer(Context context, Bitmap creditsBitmap, Bitmap titleBitmap, Bitmap radioBitmap) {
		this.context = context;
		this.creditsBitmap = creditsBitmap;
		this.titleBitmap = titleBitmap;
		this.radioBitmap = radioBitmap;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		draw();
	}

	/**
	 * A near plane at 3 and a far plane at 7 bracket the origin, which the camera in setup views
	 * from 4.6 units away. Example: a 1080×1920 surface gives ratio 0.5625, so the near plane
	 * spans ±0.5625 horizontally and ±1 vertically.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		float ratio = (float) width / height;
		Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 3, 7);
	}

	/**
	 * The font loads here because it needs the new context; GL_ONE with GL_ONE_MINUS_SRC_ALPHA
	 * expects colours whose RGB is already multiplied by alpha, as the all-alpha colours in
	 * drawOverlay and updateIntro are.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		font = new FontRenderer(context.getAssets());
		font.load("code.otf", 20, 10, 10);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
	}

	/**
	 * setup must run first, because it clears the frame, rebuilds viewProjectionMatrix and creates
	 * the renderers that the later steps use. updateTapState runs last, so its fade overlay is
	 * drawn over everything else.
	 */
	private void draw() {
		setup();
		long timeMs = getElapsedTime();
		updatePresetBlend(timeMs);

		// updateTapState can leave phase at 2 or 3, so this folds it back; each tap therefore
		// switches between the main stages and the outro.
		phase %= 2;
		if (phase == 0) {
			if (!introFinished) {
				updateIntro(timeMs); // intro sequence
			} else {
				if (!sceneFinished) {
					updateScene(timeMs); // radio title and credits
				} else {
					// Restarted every main-stage frame, so the prompt animation begins from the
					// moment the outro takes over.
					promptText.setStartTime(timeMs);
					// AudioLevelMeter.markReady is called only on the first frame that reaches the
					// main sequence.
					if (!playbackStarted) {
						AudioLevelMeter.markReady();
						playbackStarted = true;
					}
					drawMainSequence(timeMs);
				}
			}
		} else if (phase == 1) {
			drawOutro(timeMs); // outro sequence
		}
		updateTapState(false);
	}

	/**
	 * Builds a triangle over 1000 ms: alpha rises from 0 to 1 until 500 ms and falls back to 0 by
	 * 1000 ms. Example: 250 ms gives 0.5, and 750 ms gives (500 - 250) / 500 = 0.5.
	 */
	private void updateFade(long elapsedMs) {
		float alpha;
		if (elapsedMs > 500) {
			alpha = 500f - (elapsedMs - 500f);
		} else {
			alpha = elapsedMs % 500;
		}
		alpha /= 500f;
		drawOverlay(alpha);
	}

	/**
	 * A unit quad scaled by 9 covers the whole visible area at this camera distance; every colour
	 * component is set to alpha, matching the premultiplied blend.
	 */
	private void drawOverlay(float alpha) {
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
		Matrix.scaleM(modelMatrix, 0, 9, 9, 1);

		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);

		quadRenderer.draw(mvpMatrix, new float[] { alpha, alpha, alpha, alpha });
	}

	/**
	 * Reads bytes 1 and 3 of each four-byte group of the waveform and spreads one pair of dots per
	 * group along y from -1.35 to 1.35. Example: a 512-byte waveform gives 128 groups and a step
	 * of about 0.0211, so group 128 lands at y = 1.35. A byte of 127 moves its dot 0.635 along x.
	 */
	private void drawWaveBars(long timeMs, float size) {
		if (audioPlayer == null) {
			return;
		}

		float[] color = new float[] { tintColor[0] * 0.6f, tintColor[1] * 0.6f, tintColor[2] * 0.6f, tintColor[3] * 0.6f };

		byte[] waveform = audioPlayer.getWaveform();
		if (waveform == null) {
			return;
		}
		float step = 2.7f / (waveform.length / 4);

		int i = 0;
		for (int j = 3; j < waveform.length; j += 4) {
			float top = waveform[j] / 200f;
			float bottom = waveform[j - 2] / 200f;

			// top half
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			i++;
			Matrix.translateM(modelMatrix, 0, top, i * step - 1.35f, 0);
			Matrix.scaleM(modelMatrix, 0, size, size, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			// bottom half
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			Matrix.translateM(modelMatrix, 0, bottom, i * step - 1.35f, 0);
			Matrix.scaleM(modelMatrix, 0, size, size, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

		}
	}

	/**
	 * With falloff set, every second 400 ms window of an 800 ms cycle shows drawSpectrumBars
	 * instead.
	 */
	private void drawRadialWave(long timeMs, boolean falloff) {
		if (falloff && timeMs % 800 > 400) {
			drawSpectrumBars(timeMs);
			return;
		}
		if (audioPlayer == null) {
			return;
		}
		float[] color = new float[] { tintColor[0] * 0.2f, tintColor[1] * 0.2f, tintColor[2] * 0.2f, tintColor[3] * 0.2f };

		byte[] waveform = audioPlayer.getWaveform();
		if (waveform == null) {
			return;
		}

		// One full turn every 3000 ms.
		float rotationAngle = (timeMs % 3000 / 3000f) * 360f;
		float yOffset = 0;

		// During the second half of every 2000 ms, the two halves move apart: the offset ramps up
		// to 0.5 over 200 ms, holds, then ramps back. Example: 100 ms into that second gives 0.25,
		// and so does 900 ms.
		if (timeMs % 2000 > 1000) {
			float timeFactor = (timeMs % 1000) / 1000f;
			if (timeFactor < 0.2f) {
				yOffset = timeFactor * 2.5f;
			} else if (timeFactor > 0.8f) {
				yOffset = (1f - timeFactor) * 2.5f;
			} else {
				yOffset = 0.5f;
			}
		}

		for (int i = 0, j = 3; j < waveform.length; j += 4) {
			float leftReading = waveform[j] / 800f;
			float rightReading = waveform[j - 2] / 800f;

			// left half
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			// Dot size is 5 times the reading. Example: a byte of 80 gives a reading of 0.1 and a
			// size of 0.5, placed on a circle of radius 0.8.
			float thicknessLeft = Math.abs(0.05f * leftReading * 100f);
			float binStep = waveform.length / 4;
			float[] posLeft = getPosition(0, 0, 0.7f + leftReading, binStep, i, rotationAngle);
			Matrix.translateM(modelMatrix, 0, posLeft[0], posLeft[1] + yOffset, 0);
			Matrix.scaleM(modelMatrix, 0, thicknessLeft, thicknessLeft, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			// right half
			float thicknessRight = Math.abs(0.05f * rightReading * 100f);
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			float[] posRight = getPosition(0, 0, 0.7f + rightReading, waveform.length / 4, i, rotationAngle);
			Matrix.translateM(modelMatrix, 0, posRight[0], posRight[1] - yOffset, 0);
			Matrix.scaleM(modelMatrix, 0, thicknessRight, thicknessRight, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			i++;
		}
	}

	/**
	 * Draws one bar per four-byte group, each rotated to its slot around a ring. Breathing,
	 * pulsing and neither select different ring radius formulas; with pulsing set, a second ring
	 * is centred 0.6 below and uses the negated radius.
	 */
	private void drawRingSpectrum(long timeMs, boolean breathing, boolean pulsing) {
		if (audioPlayer == null) {
			return;
		}
		float[] color = new float[] { tintColor[0] * 0.35f, tintColor[1] * 0.35f, tintColor[2] * 0.35f, tintColor[3] * 0.35f };

		byte[] waveform = audioPlayer.getWaveform();
		if (waveform == null) {
			return;
		}

		float ringRadius = 0;
		if (breathing) {
			// 954.929... equals 6000 / (2π), so the sine completes one cycle every 6 s; its
			// absolute value keeps the radius between 0.4 and about 0.733.
			ringRadius = (float) Math.abs(Math.sin((timeMs % 6000d) / 954.9296585513721d)) / 3f + 0.4f;
		} else if (!pulsing) {
			// 2864.78... equals 18000 / (2π). The radius stays between -0.8 and -1.05, and because
			// it is negative, getPosition puts each bar on the opposite side of the circle.
			ringRadius = -((float) Math.abs(Math.sin((timeMs % 18000d) / 2864.7889756541163d)) / 4f) - 0.8f;
		} else {
			ringRadius = 0;
		}

		float ringCenterY = (pulsing) ? 0.6f : 0;
		if (pulsing) {
			// 716.19... equals 4500 / (2π), so the radius swings between about -0.588 and 0.588
			// every 4.5 s.
			ringRadius = (float) Math.sin((timeMs % 4500d) / 716.1972439135291d) / 1.7f;
		}

		for (int i = 0, j = 3; j < waveform.length; j += 4) {
			float leftReading = waveform[j] / 4f;
			float rightReading = waveform[j - 2] / 4f;

			// A bar's length is |byte| / 40. Example: a byte of 40 gives a length of 1.0.
			float thicknessLeft = Math.abs(leftReading * 0.1f);
			float thicknessRight = Math.abs(rightReading * 0.1f);

			float segmentAngle = 360f / (waveform.length / 4);
			float baseAngle = segmentAngle * i;

			// top
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			float[] posTop = getPosition(0, ringCenterY, ringRadius + thicknessLeft / 2, waveform.length / 4, i, 0);
			Matrix.translateM(modelMatrix, 0, posTop[0], posTop[1], 0);
			Matrix.rotateM(modelMatrix, 0, baseAngle, 0, 0, 1);
			Matrix.scaleM(modelMatrix, 0, 0.1f, thicknessLeft, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			// bottom
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			float ringCenter = -ringCenterY;
			float flip = 1;
			if (pulsing) {
				flip = -1;
			}
			float radialOffset = flip * ringRadius + thicknessRight / 2;
			float[] posBottom = getPosition(0, ringCenter, radialOffset, waveform.length / 4, i, 0);
			Matrix.translateM(modelMatrix, 0, posBottom[0], posBottom[1], 0);
			Matrix.rotateM(modelMatrix, 0, baseAngle, 0, 0, 1);
			Matrix.scaleM(modelMatrix, 0, 0.1f, thicknessRight, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			i++;
		}
	}

	private void drawTitleGlow(long timeMs, float[] color) {
		titleText.setScale(scaleBase);
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, 0.018f, 0.018f, 1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		titleText.drawSpin(mvpMatrix, timeMs, 150, color);
	}

	/**
	 * Runs a 20 s loop of four 5 s logo effects. The 30 s clock picks which variant the bounce
	 * slots use, and the first and last 200 ms of every slot flash the overlay.
	 */
	private void drawSequence(long timeMs) {
		long loopTimeMs = timeMs % 20000;
		if (loopTimeMs > 15000) {
			drawTitleGlow(timeMs, colorMultiplier);
		} else if (loopTimeMs > 10000) {
			long phaseTimeMs = timeMs % 30000;
			boolean reverse = phaseTimeMs > 15000;
			boolean vertical = phaseTimeMs > 15000;
			// With verticalPulse and overdrawing both false, this 10 to 15 s slot is the only one
			// in which drawLogoBounce translates the logo.
			drawLogoBounce(timeMs, colorMultiplier, reverse, vertical, false, false);
		} else if (loopTimeMs > 5000) {
			long phaseTimeMs = timeMs % 30000;
			boolean reverse = phaseTimeMs < 15000;
			boolean vertical = phaseTimeMs < 15000;

			drawLogoBounce(timeMs, colorMultiplier, reverse, vertical, !vertical, vertical);
		} else {
			drawSpinningLogo(timeMs, colorMultiplier);
		}

		float alpha = 0f;
		long flashTime = loopTimeMs % 5000;
		// Example: at flashTime 100 the overlay strength is 1 - 0.5 = 0.5, and it reaches 1 at 0
		// ms. At 4900, alpha = 100 / 200 = 0.5, which also gives 0.5. From 200 through 4800 no
		// overlay is drawn.
		if (flashTime < 200) {
			alpha = flashTime;
		} else {
			if (flashTime <= 4800) {
				return;
			}
			alpha = 5000 - flashTime;
		}
		alpha /= 200f;
		drawOverlay(1f - alpha);
	}

	/**
	 * The phase advances only once the fade has passed its 500 ms peak, so the switch happens
	 * behind the brightest frame. With immediate true, the pending tap is cleared without changing
	 * phase.
	 */
	private void updateTapState(boolean immediate) {
		long now = SystemClock.uptimeMillis();
		if (lastTapTime > now - 1000) {
			updateFade(now - lastTapTime);
			if (now - 500 > lastTapTime) {
				if (tapPending) {
					tapPending = false;
					if (!immediate) {
						phase++;
						phase = phase % 4;
					}
				}
			}
		}
	}

	/**
	 * In state 1, stageEntryTime is refreshed every frame, so both the 500 ms static state and the
	 * 5000 ms logo state are timed from the frame when typing finished. The logo therefore shows
	 * for about 4.5 s after the static text.
	 */
	private void updateScene(long elapsedMs) {
		switch (stageState) {
		case 0:
			stageEntryTime = elapsedMs;
			stageState++;
			radioText.setStartTime(elapsedMs);
			sceneStartTime = elapsedMs;
			// fall through
		case 1:
			drawRadioIntro(elapsedMs);
			if (radioText.isFinished()) {
				stageState++;
				radioText.setStartTime(elapsedMs);
			}
			stageEntryTime = elapsedMs;
			break;
		case 2:
			drawRadioText();
			if (elapsedMs - stageEntryTime > 500) {
				stageState++;
				radioText.setStartTime(elapsedMs);
			}
			break;
		case 3:
			drawRadioLogo(elapsedMs);
			if (elapsedMs - stageEntryTime > 5000) {
				stageState = 0;
				creditsText.setStartTime(elapsedMs);
				sceneFinished = true;
			}
			break;
		}
	}

	/**
	 * Chooses one audio effect from a 32 s schedule. It then shows the credits until creditsText
	 * has looped more than three times, after which the logo sequence plays, and the now-playing
	 * title is drawn last so it sits on top.
	 */
	private void drawMainSequence(long timeMs) {
		long sceneTime = timeMs % 32000;
		if (sceneTime > 30000) {
			drawBarGraph(timeMs, false);
		} else if (sceneTime > 28000) {
			drawWaveform(timeMs);
		} else if (sceneTime > 26000) {
			drawBarGraph(timeMs, true);
		} else if (sceneTime > 23000) {
			drawRingSpectrum(timeMs, false, true);
		} else if (sceneTime > 21000) {
			drawWaveform(timeMs);
		} else if (sceneTime > 19000) {
			drawRingSpectrum(timeMs, false, false);
		} else if (sceneTime > 17000) {
			drawRadialWave(timeMs, true);
		} else if (sceneTime > 15000) {
			drawWaveBars(timeMs, 0.1f);
		} else if (sceneTime > 12000) {
			drawRingSpectrum(timeMs, true, false);
		} else if (sceneTime > 9000) {
			drawRadialWave(timeMs, true);
		} else if (sceneTime > 6000) {
			drawRadialWave(timeMs, false);
		} else if (sceneTime > 5000) {
			drawMirroredBars(timeMs, 0.05f);
		} else if (sceneTime > 3500) {
			drawWaveBars(timeMs, 0.05f);
		} else if (sceneTime > 1000) {
			drawBarGraph(timeMs, true);
		} else {
			drawMirroredBars(timeMs, 0.05f);
		}
		switch (stageState) {
		case 0:
			stageEntryTime = timeMs;
			stageState++;
			creditsText.setStartTime(timeMs);
			sceneStartTime = timeMs;
			// fall through
		case 1:
			if (creditsText.getLoopCount() > 3) {
				drawSequence(timeMs - creditsEndTime);
			} else {
				drawCreditsText(timeMs);
				creditsEndTime = timeMs;
			}
			break;
		}
		drawNowPlaying(timeMs, true);
	}

	/**
	 * During the last 2 s of each 7 s cycle, the scale gains a half sine wave. Example: at 6000 ms
	 * into the cycle it reaches 1.1 + 1 = 2.1. The second half of every 4 s tilts the text up to
	 * ±2° about x.
	 */
	private void drawSpinningLogo(long timeMs, float[] color) {
		long logoTimeMs = timeMs % 7000;
		if (logoTimeMs > 5000) {
			titleText.setScale(
					(float) (scaleBase + Math.sin((logoTimeMs - 5000) / (2000f) * Math.PI)));
		} else {
			titleText.setScale(scaleBase);
		}

		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, 0.022f, 0.022f, 1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
		if (timeMs % 4000 > 2000) {
			float waveOffset = (float) Math.sin((timeMs % 2000) / 1000f * Math.PI);
			Matrix.rotateM(modelMatrix, 0, 2f * waveOffset, 1, 0, 0);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			titleText.drawWave(mvpMatrix, true, timeMs, 15, 120, color);
		} else {
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			titleText.drawWave(mvpMatrix, true, timeMs, 15, 120, color);
		}
	}

	/**
	 * The local float named phase is separate from the phase field. Because the turn about z is
	 * applied before the translations, an x offset moves the text along the view's vertical axis.
	 */
	private void drawLogoBounce(long timeMs, float[] color, boolean flipped, boolean steadyRows, boolean verticalPulse, boolean overdrawing) {
		titleText.setScale(scaleBase);
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, overdrawing ? 0.013f : 0.018f, overdrawing ? 0.013f : 0.018f,
				1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);

		if ((steadyRows || !verticalPulse) && !overdrawing) {

			if (flipped) {
				// timeMs modulo 8000, divided by 4000, runs from 0 to 2; values above 1 are
				// mirrored, giving a 0→1→0 triangle. The cosine then completes two cycles across
				// it, giving an offset of ±30.
				float phase = timeMs % (2 * 4000f);
				phase /= 4000f;
				if (phase > 1) {
					phase = 1 - (phase % 1);
				}
				float sineWave = (float) Math.cos((phase - 0.5f) * Math.PI * 4);
				Matrix.translateM(modelMatrix, 0, sineWave * 30, 0, 0);
			} else {
				float phase = timeMs % (2 * 3000f);
				phase /= 3000f;
				if (phase > 1) {
					phase = 1 - (phase % 1);
				}
				float sineWave = (float) Math.cos((phase - 0.5f) * Math.PI * 4);
				sineWave *= 20;
				// The absolute value makes a bounce of 0 to 20. A separate 2 s triangle slides the
				// text from -40 to 40, and this.flipped records which half of that 2 s the frame
				// is in.
				sineWave *= sineWave < 0 ? -1 : 1;
				phase = timeMs % (2 * 1000f);
				phase /= 1000f;
				this.flipped = phase > 1;
				if (phase > 1) {
					phase = 1 - (phase % 1);
				}
				float offsetX = (phase - 0.5f) * 80;
				Matrix.translateM(modelMatrix, 0, offsetX, -(sineWave - 10), 0);
				Matrix.scaleM(modelMatrix, 0, 0.8f, 0.8f, 1);
			}
		}
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		titleText.drawWheel(mvpMatrix, timeMs, verticalPulse
				|| overdrawing ? 150 : 120, color, flipped, steadyRows, verticalPulse, overdrawing);
	}

	/**
	 * Returns drawLines' result; drawOutro adds one to tapCount for each true result.
	 */
	private boolean drawTapPrompt(long timeMs) {
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, 0.018f, 0.018f, 1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		return promptText.drawLines(mvpMatrix, timeMs, tapCount, colorMultiplier, 0);
	}

	private void drawCreditsText(long timeMs) {
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, 0.015f, 0.015f, 1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		creditsText.drawLines(mvpMatrix, timeMs, -1, colorMultiplier, 1);
	}

	private void drawRadioIntro(long timeMs) {
		long sinceStart = timeMs - sceneStartTime;
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		// shrinks towards its resting size during the first five seconds
		float scale = (sinceStart > 5000 ? 0f : 1f - sinceStart % 5000 / 5000f) * 0.01f + 0.013f;
		// Worked values: at 0 ms the scale is 0.023, at 2500 ms it is 0.018, and from 5001 ms on
		// it stays at 0.013.
		Matrix.scaleM(modelMatrix, 0, scale, scale, 1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		radioText.setScale(1f);
		radioText.drawTyping(mvpMatrix, timeMs, radioTextWidth, colorMultiplier);
	}

	/**
	 * Returns the sweep in degrees, the per-bar delay in ms, the per-step delay in ms, and a
	 * direction factor. drawRotatingBars uses index 0 for the first two minutes, 1 for minutes 2
	 * to 4, 2 for minutes 4 to 6, and the default after that.
	 */
	private float[] getRotatingBarsConfig(int sceneIndex) {
		if (sceneIndex == 1) {
			return new float[] { -720, 200, -100, 1 };
		} else if (sceneIndex == 2) {
			return new float[] { -720, 160, -10, 1 };
		}
		return new float[] { 720, 80, 0, 1 };
	}

	/**
	 * Spaces totalElements points evenly around a circle, starting at (1/n - 0.5)π plus the
	 * rotation converted to radians. Example: with n = 4 and no rotation, element 0 is at -45° and
	 * element 1 at +45°. A negative radius mirrors a point through the centre.
	 */
	private float[] getPosition(float centerX, float centerY, float radius, float totalElements,
			float elementIndex, float rotationDegrees) {
		float baseAngle = (float) ((1f / totalElements - 0.5f) * Math.PI);
		float rotatedAngle = (float) (baseAngle + rotationDegrees / 180f * Math.PI);
		float rotationOffset = (float) (
				rotatedAngle + 2 * elementIndex * Math.PI / totalElements);
		return new float[] { (float) (centerX + radius * Math.cos(rotationOffset)),
				(float) (centerY + radius * Math.sin(rotationOffset)) };
	}

	/**
	 * Copies each colour, so later in-place writes such as glowColor[3] in drawBarGraph change
	 * only this renderer's own arrays.
	 */
	private float[] copyVector(float[] source) {
		float[] destination = new float[source.length];
		System.arraycopy(source, 0, destination, 0, source.length);
		return destination;
	}

	private void drawRadioText() {
		// setRotateM overwrites all 16 entries, so reusing the existing modelMatrix array is
		// enough here.
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, 0.013f, 0.013f, 1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		radioText.drawStatic(mvpMatrix, radioTextWidth, colorMultiplier);
	}

	/**
	 * Draws two circles of dots: groups in the first half of the buffer are offset to x = +0.4 and
	 * the rest to -0.4. Dividing by length / 8 makes each half complete one full turn.
	 */
	private void drawSpectrumBars(long timeMs) {
		if (audioPlayer == null) {
			return;
		}
		float[] color = new float[] { tintColor[0] * 0.2f, tintColor[1] * 0.2f, tintColor[2] * 0.2f, tintColor[3] * 0.2f };

		byte[] waveform = audioPlayer.getWaveform();
		if (waveform == null) {
			return;
		}

		float rotationAngle = (timeMs % 3000 / 3000f) * 360f;
		float yOffset = 0;

		if (timeMs % 2000 > 1000) {
			float timeFactor = (timeMs % 1000) / 1000f;
			if (timeFactor < 0.2f) {
				yOffset = timeFactor * 2.5f;
			} else if (timeFactor > 0.8f) {
				yOffset = (1f - timeFactor) * 2.5f;
			} else {
				yOffset = 0.5f;
			}
		}

		for (int i = 0, j = 3; j < waveform.length; j += 4) {
			float leftReading = waveform[j] / 800f;
			float rightReading = waveform[j - 2] / 800f;

			// top half
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			float thicknessLeft = Math.abs(0.05f * leftReading * 100f);
			float radius = 0.3f;
			float xOffset = j < waveform.length / 2 ? 0.4f : -0.4f;
			float[] posLeft = getPosition(0, 0, leftReading + radius, waveform.length / 8, i,
					rotationAngle);
			Matrix.translateM(modelMatrix, 0, posLeft[0] + xOffset, posLeft[1] + yOffset, 0);
			Matrix.scaleM(modelMatrix, 0, thicknessLeft, thicknessLeft, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			// bottom half
			float thicknessRight = Math.abs(0.05f * rightReading * 100f);
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			float[] posRight = getPosition(0, 0, rightReading + radius, waveform.length / 8, i,
					rotationAngle);
			Matrix.translateM(modelMatrix, 0, posRight[0] + xOffset, posRight[1] - yOffset, 0);
			Matrix.scaleM(modelMatrix, 0, thicknessRight, thicknessRight, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			i++;
		}
	}

	/**
	 * Bars step across x from -1 to 1. The top row slides from y = 0 to 1 every 3 s and the bottom
	 * row mirrors it downward. Example: with a barWidth of 0.05 and a byte of 40, a bar is 0.05
	 * wide and 0.55 tall.
	 */
	private void drawMirroredBars(long timeMs, float barWidth) {
		if (audioPlayer == null) {
			return;
		}
		float[] color = new float[] { tintColor[0] * 0.6f, tintColor[1] * 0.6f, tintColor[2] * 0.6f, tintColor[3] * 0.6f };

		byte[] waveform = audioPlayer.getWaveform();
		if (waveform == null) {
			return;
		}

		float step = 2f / (waveform.length / 4);

		int i = 0;
		for (int j = 3; j < waveform.length; j += 4) {
			float leftReading = waveform[j] / 4f;
			float rightReading = waveform[j - 2] / 4f;

			// top
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			i++;
			Matrix.translateM(modelMatrix, 0, i * step - 1, (timeMs % 3000f) / 3000f, 0);
			Matrix.scaleM(modelMatrix, 0, barWidth, barWidth + Math.abs(leftReading * barWidth), 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			// bottom
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			Matrix.translateM(modelMatrix, 0, i * step - 1, -(timeMs % 3000f) / 3000f, 0);
			Matrix.scaleM(modelMatrix, 0, barWidth, barWidth + Math.abs(barWidth * rightReading), 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);
		}
	}

	private void drawBarGraph(long timeMs, boolean pulseMode) {
		if (audioPlayer == null) {
			return;
		}

		// Gives 0 to 3, one bar layout per 8 s of the 32 s loop.
		int sceneIndex = (int) (timeMs % 32000 / 8000);
		if (sceneIndex != this.sceneIndex) {
			this.sceneIndex = sceneIndex;
			float[] params = getSceneConfig(this.sceneIndex);
			barValues = new float[(int) params[0]];
			barHeight = params[1];
			barSpacing = params[2];
			binScale = params[3];
			binOffset = params[4];
			decayFactor = params[5];
		}

		float pulseScale = pulseMode ? (float) Math.sin((timeMs % 6000) / 954.9296585513721) : 0;
		pulseScale /= 1.5f;

		audioPlayer.updateLevels(levels);
		audioPlayer.getCrossings(barIndices);

		// The compound assignments truncate back to int. Example: with layout 0, a crossing at 9
		// becomes (9 - 1) / 2 = 4.
		barIndices[0] -= binOffset;
		barIndices[1] -= binOffset;
		barIndices[0] /= binScale;
		barIndices[1] /= binScale;

		if (barIndices[0] > barValues.length - 1) {
			barIndices[0] = barValues.length - 1;
		}
		if (barIndices[1] > barValues.length - 1) {
			barIndices[1] = barValues.length - 1;
		}

		// A new level only raises a bar, never lowers it, and it is raised to at least
		// minBarValue; crossings mapped below 0 are skipped.
		if (barIndices[0] > -1 && barValues[barIndices[0]] < levels[0]) {
			barValues[barIndices[0]] = levels[0] > minBarValue ? levels[0] : minBarValue;
		}
		if (barIndices[1] > -1 && barValues[barIndices[1]] < levels[1]) {
			barValues[barIndices[1]] = levels[1] > minBarValue ? levels[1] : minBarValue;
		}

		// spread peaks to the neighbours, restarting the pass from bar 0 after every change
		for (int i = 0; i < barValues.length; i++) {
			if (i < barValues.length - 1 && barValues[i + 1] * decayFactor > barValues[i]) {
				barValues[i] = barValues[i + 1] * decayFactor;
				i = -1;
			}
			if (i > 0 && barValues[i - 1] * decayFactor > barValues[i]) {
				barValues[i] = barValues[i - 1] * decayFactor;
				i = -1;
			}
		}

		float deltaSeconds = getDeltaSeconds(timeMs);

		for (int i = 0; i < barValues.length; i++) {
			int mirroredIndex = barValues.length - 1 - i;
			if (barValues[mirroredIndex] > 0) {
				modelMatrix = new float[16];
				Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
				// Example: with 41 bars and a spacing of 15, i - 20 runs from -20 to 20, so bars
				// span y = -1.33 to 1.33 before the pulse shift.
				Matrix.translateM(modelMatrix, 0, 0,
						((i - barValues.length / 2) / barSpacing - pulseScale) * (pulseMode ? 2f : 1), 0);
				Matrix.scaleM(modelMatrix, 0, 0.4f * barValues[mirroredIndex] * (pulseMode ? 2f : 1),
						barHeight * (pulseMode ? 2f : 1), 1);
				Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
				glowColor[3] = barValues[mirroredIndex] / 4;
				float scaleFactor = getPulseScale(timeMs);
				float[] partColor = new float[4];
				for (int j = 0; j < partColor.length; j++) {
					partColor[j] = tintColor[j] * scaleFactor;
				}
				quadRenderer.draw(mvpMatrix, partColor);
				// Each drawn bar sinks by twice the elapsed seconds, so a bar at 1.0 fades within
				// about half a second.
				barValues[mirroredIndex] -= deltaSeconds;
			}
		}
	}

	/**
	 * Over an 8 s cycle, returns 0→1 during the first 500 ms, 1→0 during the last 500 ms, and 1 in
	 * between. Example: 250 ms gives 0.5, and 7750 ms gives 1 - 0.5 = 0.5.
	 */
	private float getPulseScale(long timeMs) {
		long pulseTime = timeMs % 8000;
		float scale;
		if (pulseTime < 500 || pulseTime > 7500) {
			scale = (timeMs % 500f) / 500f;
			if (pulseTime >= 500) {
				scale = 1 - scale;
			}
		} else {
			scale = 1;
		}
		return scale;

	}

	/**
	 * Doubles the time since the previous call. Example: frames 16 ms apart give 0.032. The first
	 * call, or a call after a gap, returns the whole interval since lastDeltaTime.
	 */
	private float getDeltaSeconds(long timeMs) {
		float deltaSeconds = (timeMs - lastDeltaTime) / 1000f;
		lastDeltaTime = timeMs;
		return deltaSeconds * 2;
	}

	/**
	 * Draws the two halves of the rotating bars around the prompt. While tapCount differs from
	 * introTarget and no tap is pending, each true result from the prompt adds one to tapCount.
	 * Once they match, a pending tap is raised, and updateTapState switches phase back 500 ms
	 * later.
	 */
	private void drawOutro(long timeMs) {

		drawRotatingBars(false, timeMs, false);
		if (tapCount != introTarget || tapPending) {
			if (!tapPending && drawTapPrompt(timeMs)) {
				tapCount++;
			}
		} else {
			lastTapTime = SystemClock.uptimeMillis();
			tapPending = true;
		}
		drawRotatingBars(true, timeMs, false);

		drawNowPlaying(timeMs, true);
	}

	/**
	 * Each bar's rotation comes from a 3 s cycle shifted by its delay. A bar is skipped when its
	 * angle modulo 360 lies in the half that does not belong to this pass, so the passes with
	 * reverse false and true draw complementary halves. Example (default layout): when the cycle
	 * is 750 ms in, rotation = 0.25 × 720 = 180, so the bar is drawn only in the reverse pass.
	 */
	private void drawRotatingBars(boolean reverse, long timeMs, boolean invertSweep) {
		float[] sceneParams = getRotatingBarsConfig((int) (timeMs / 60000) / 2);
		float sweepDegrees = sceneParams[0];
		if (invertSweep) {
			sweepDegrees *= -1;
		}
		float barDelayMs = sceneParams[1];
		float stepDelayMs = sceneParams[2];
		// Moves the whole column from -34 to +34 every 10 s.
		float verticalOffset = (timeMs % 10000f / 1250f - 4f) * 8.5f;
		int startIndex = sceneParams[3] == 1 ? -8 : 0;
		int endIndex = sceneParams[3] == 1 ? 11 : 18;
		for (int i = startIndex, j = 0; i < endIndex; i++) {
			j++;
			float delayMs = (i * barDelayMs + j * stepDelayMs);
			float rotation = (timeMs + delayMs) % 3000f / 3000f;
			rotation *= (sceneParams[3] * sweepDegrees);
			if (rotation > 0 && (reverse && Math.abs(rotation) % 360 < 180 || !reverse && Math
					.abs(rotation) % 360 >= 180)
					|| (rotation <= 0 && (!reverse && Math.abs(rotation) % 360 < 180 || reverse && Math
							.abs(rotation) % 360 >= 180))) {
				if (i == endIndex - 1 && sceneParams[3] == -1) {
					// a reversed pass has ended: run the loop again from index 0
					sceneParams[3] = 1;
					j = 0;
					i = -1;
				}
				continue;
			}

			// Folded into a triangle that peaks at 90° within each 180°; the reverse pass uses
			// full alpha, the other pass one minus that value.
			float alpha = Math.abs(rotation) % 180 / 90f;
			if (alpha > 1) {
				alpha = 1 - (alpha - 1);
			}
			alpha = reverse ? 1 : 1 - alpha;
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
			Matrix.scaleM(modelMatrix, 0, 0.1f, 0.1f, .25f);
			Matrix.rotateM(modelMatrix, 0, rotation, 0, 1, 0);
			Matrix.translateM(modelMatrix, 0, 4, i + 0.1f * i - 4 + verticalOffset, 4);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.drawWithAlpha(mvpMatrix, alpha);

			if (i == endIndex - 1 && sceneParams[3] == -1) {
				sceneParams[3] = 1;
				j = 0;
				i = -1;
			}
		}
	}

	/**
	 * Draws the current track title from NowPlaying at half the logo scale, turned 270°, with
	 * highlightColor at 70 % and alpha 0.7.
	 */
	private void drawNowPlaying(long timeMs, boolean leftEdge) {
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, logoScale / 2f, logoScale / 2f, 1);
		Matrix.translateM(modelMatrix, 0, leftEdge ? -165 : 170, 0, 0);
		Matrix.rotateM(modelMatrix, 0, 270, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		font.begin(highlightColor[0] * 0.7f, highlightColor[1] * 0.7f, highlightColor[2] * 0.7f, 0.7f,
				mvpMatrix);
		font.draw(NowPlaying.getTitle(), 0, 0, 0, 0, 0, 0);
		font.end();
	}

	/**
	 * Columns are bar count, bar height, spacing divisor, bin scale, bin offset and decay. The
	 * default label shares case 3, so any other index gets 21 bars.
	 */
	private float[] getSceneConfig(int sceneIndex) {
		switch (sceneIndex) {
			case 0:
				return new float[] { 41, 0.05f, 15, 2, 1, 0.6f };
			case 1:
				return new float[] { 81, 0.025f, 30, 1, 0, 0.75f };
			case 2:
				return new float[] { 41, 0.05f, 15, 2, 1, 0.6f };
			default:
			case 3:
				return new float[] { 21, 0.1f, 7.5f, 4, 1, 0.5f };
			case 4:
				return new float[] { 13, .15f, 4.6f, 6, 1, 0.5f };
		}
	}

	private void drawWaveform(long timeMs) {
		if (audioPlayer == null) {
			return;
		}
		audioPlayer.updateLevels(levels);
		levels[0] /= 3f;
		levels[1] /= 3f;

		float[] color = new float[] { tintColor[0] * 0.6f, tintColor[1] * 0.6f, tintColor[2] * 0.6f, tintColor[3] * 0.6f };

		byte[] waveform = audioPlayer.getWaveform();
		if (waveform == null) {
			return;
		}

		float rotationAngle = (timeMs % 3000 / 3000f) * 360f;

		for (int i = 0, j = 3; j < waveform.length; j += 4) {
			float leftReading = waveform[j] / 400f;
			float rightReading = waveform[j - 2] / 400f;

			// Tapers the first and last ten groups so the two ends of the circle meet smoothly.
			// Example: with 128 groups, group 0 is divided by 10, group 9 by 1, and group 127 by
			// 9.
			if (i < 10 || i > waveform.length / 4 - 10) {
				float proximity = i < 10 ? 10 - i : 10 - Math.abs(i - waveform.length / 4);
				leftReading /= proximity;
				rightReading /= proximity;
			}

			// top half
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			// The top circle is raised by the first level and the bottom one lowered by the
			// second, and each radius grows with its level plus 0.2 and the group's reading.
			float baseOffset = levels[0];
			float thicknessLeft = levels[0] + 0.2f + leftReading;
			float[] posLeft = getPosition(0, baseOffset, thicknessLeft, waveform.length / 4, i,
					rotationAngle);
			Matrix.translateM(modelMatrix, 0, posLeft[0], posLeft[1], 0);
			Matrix.scaleM(modelMatrix, 0, 0.05f, 0.05f, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			// bottom half
			modelMatrix = new float[16];
			Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
			float invLevel = -levels[1];
			float thicknessRight = levels[1] + 0.2f + rightReading;
			float[] posRight = getPosition(0, invLevel, thicknessRight, waveform.length / 4, i,
					rotationAngle);
			Matrix.translateM(modelMatrix, 0, posRight[0], posRight[1], 0);
			Matrix.scaleM(modelMatrix, 0, 0.05f, 0.05f, 1);
			Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
			quadRenderer.draw(mvpMatrix, color);

			i++;
		}
	}

	private void drawRadioLogo(long timeMs) {
		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, 0.013f, 0.013f, 1);
		Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		radioText.drawFading(mvpMatrix, true, timeMs, radioTextWidth, colorMultiplier, 0);
	}

	private void resetStartTime() {
		startTime = SystemClock.uptimeMillis();

	}

	/**
	 * Based on uptimeMillis, which stops during deep sleep, so the timeline does not jump ahead
	 * after the device sleeps.
	 */
	private long getElapsedTime() {
		long now = SystemClock.uptimeMillis();
		return now - startTime;
	}

	/**
	 * Re-publishes the meter's notification to this object's observers; setChanged is required,
	 * because Observable.notifyObservers does nothing unless the changed flag is set.
	 */
	@Override
	public void update(Observable observable, Object data) {
		setChanged();
		notifyObservers();
	}

	/**
	 * Fades two title lines in and out over 6 s, then sets introFinished.
	 */
	private void updateIntro(long timeMs) {
		if (!introStarted) {
			introStart = timeMs;
			introStarted = true;
		}

		long elapsed = timeMs - introStart;

		if (elapsed > 6000) {
			introFinished = true;
			return;
		}

		titleIndex = elapsed - introStart <= 3000 ? 0 : 1;

		String phrase = titleLines[titleIndex];
		// alphaTime is a 0→1→0 triangle per 3 s. Example: 750 ms gives 0.5, and 2250 ms gives 1.5,
		// folded to 0.5.
		float alphaTime = (elapsed % 3000) / 1500f;

		if (alphaTime > 1f) {
			alphaTime = 1 - (alphaTime % 1);
		}

		float scale = titleIndex == 0 ? 1.25f : 1f;

		modelMatrix = new float[16];
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		Matrix.scaleM(modelMatrix, 0, logoScale / 2f, logoScale / 2f, 1);
		Matrix.scaleM(modelMatrix, 0, scale, scale, 1);
		Matrix.rotateM(modelMatrix, 0, 270, 0, 0, 1);
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		font.begin(alphaTime, alphaTime, alphaTime, alphaTime, mvpMatrix);
		font.draw(phrase, 0, 0, 0, 0, 0, 0);
		font.end();
	}

	private void setup() {
		// quadRenderer is created last in this block, so once it is non-null, every letter
		// renderer already exists.
		if (quadRenderer == null) {
			titleText = new LetterRenderer(titleBitmap);
			titleText.appendText(scrollText);
			titleText.setText("BYTEFOX LABS");
			radioText = new LetterRenderer(radioBitmap);
			radioText.appendText("...");
			radioText.setText("  MY BROKEN RADIO  ");
			creditsText = new LetterRenderer(creditsBitmap);
			creditsText.appendText("BYTEFOX LABS");
			creditsText.setTexts(new String[] { "MUSIC BY", "VOXELBEAT", "CODE BY", "BYTEFOX" });
			promptText = new LetterRenderer(titleBitmap);
			promptText.appendText("A");
			promptText.setTexts(promptTexts);
			quadRenderer = new QuadRenderer(0, 0, 0);
			quadRenderer.setColors(palette);
			resetStartTime();
		}
		// Eye at z = 4.6 looking at the origin with +y up, inside the 3 to 7 depth range set in
		// onSurfaceChanged.
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, 4.6f, 0f, 0f, 0f, 0f, 1f, 0f);
		Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		Matrix.setRotateM(modelMatrix, 0, 0, 0, 1, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	public void addPreset(Palette preset) {
		presets.add(preset);
	}

	/**
	 * Maps palette slots to roles and derives tintColor as 70 % of the overlay colour.
	 * quadRenderer can be null before the first frame; setup then applies the stored palette. Only
	 * explicit calls add the preset to the cycle, so blended palettes from updatePresetBlend are
	 * not stored.
	 */
	public void setPreset(Palette preset, boolean explicit) {
		clearColor = copyVector(preset.getColor(1));
		glowColor = copyVector(preset.getColor(4));
		accentColor = copyVector(preset.getColor(0));
		highlightColor = copyVector(preset.getColor(3));
		overlayColor = copyVector(preset.getColor(2));
		colorMultiplier = copyVector(preset.getColor(7));

		int primaryIndex = preset.getPrimaryIndex();
		int secondaryIndex = preset.getSecondaryIndex();

		palette = new float[][] { { preset.getColor(primaryIndex)[0], preset.getColor(primaryIndex)[1], preset.getColor(primaryIndex)[2], preset.getColor(primaryIndex)[3] },
				{ preset.getColor(secondaryIndex)[0], preset.getColor(secondaryIndex)[1], preset.getColor(secondaryIndex)[2], preset.getColor(secondaryIndex)[3] },
				{ preset.getColor(secondaryIndex)[0], preset.getColor(secondaryIndex)[1], preset.getColor(secondaryIndex)[2], preset.getColor(secondaryIndex)[3] },
				{ preset.getColor(primaryIndex)[0], preset.getColor(primaryIndex)[1], preset.getColor(primaryIndex)[2], preset.getColor(primaryIndex)[3] } };
		if (quadRenderer != null) {
			quadRenderer.setColors(palette);
		}
		tintColor = new float[] { overlayColor[0] * 0.7f, overlayColor[1] * 0.7f, overlayColor[2] * 0.7f, overlayColor[3] * 0.7f };
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
		if (explicit) {
			presets.add(preset);
		}

	}

	/**
	 * Nothing changes with fewer than two presets. The first frame back in the hold window
	 * advances presetIndex and applies that preset unblended.
	 */
	private void updatePresetBlend(long timeMs) {
		if (presets.size() < 2) {
			return;
		}
		if (timeMs % (presetHoldMillis + presetFadeMillis) <= presetHoldMillis) {
			if (presetChanging) {
				if (++presetIndex == presets.size()) {
					presetIndex = 0;
				}
				setPreset(presets.get(presetIndex), false);
				presetChanging = false;
			}
		} else {
			presetChanging = true;
			// Because 6000 is a multiple of 1000, timeMs modulo 1000 is the position within the
			// fade. Example: 5500 ms into the cycle gives a progress of 0.5, so the blend weight
			// is 0.5, falling from 1 toward 0 across the fade.
			float progress = (float) (timeMs % 1000L) / presetFadeMillis;
			Palette current = presets.get(presetIndex);
			setPreset(current.blend(presets.get((presetIndex + 1) % presets.size()), 1f - progress), false);
		}
	}

	public void startPlayback(InputStream inputStream, int skipCount) {
		// Replacing a running meter stops the old one and starts a tap fade. The outro targets are
		// then set so that two more prompt results are needed. Example: a skipCount of 1 gives a
		// tapCount of 2 and an introTarget of 4.
		if (audioPlayer != null) {
			audioPlayer.stop();
			lastTapTime = SystemClock.uptimeMillis();
			tapPending = true;
			introTarget = (tapCount = skipCount * 2) + 2;
		}
		// The renderer observes the new meter and relays its notifications; the meter runs on its
		// own new thread.
		audioPlayer = new AudioLevelMeter(inputStream);
		audioPlayer.addObserver(this);
		playerThread = new Thread(audioPlayer);
		playerThread.start();
	}
}
