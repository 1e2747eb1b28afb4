/*
 * Renders a countdown to a yearly target date as point particles shaped like digits, drawn as
 * GL_POINTS from a vertex buffer object. The constructor normalizes ten built-in outline paths,
 * one per digit 0–9, and builds a fixed pool of particles for each digit in pathVertices, with
 * room in vertices for nine shown digits. Every advance() call recomputes the days, hours, minutes
 * and seconds left. When any of them changes, the value is split into digits, and layoutDigits
 * copies the matching particles into vertices, scaled and offset from origin, then uploads only
 * the rewritten tail to the GPU. draw() sets the uniforms and renders the first activeVertexCount
 * points.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.nio.Buffer;
import java.util.Calendar;
import java.util.TimeZone;

/*
 * Draws the countdown as digits made of firework particles.
 */
public class DigitFireworkRenderer extends GlShape {

    /**
     * Indexed by digit value 0–9; each entry is a flat array of x,y pairs that normalizePath
     * rewrites in place so heights span 0 to 1 and x is centered on 0.
     */
    float[][] digitPaths;
    /**
     * pathLengths[d] receives normalizePath's result for digit d, the average spacing between path
     * points in digit heights, which initVertices uses as that digit's scatter range.
     */
    float[] pathLengths, pathSizes;

    /**
     * The raw outlines, one per digit, in their own drawing units until normalizePath rescales
     * them; digitPaths refers to these same array objects.
     */
    float[] digitPath0, digitPath1, digitPath2, digitPath3, digitPath4, digitPath5, digitPath6, digitPath7, digitPath8, digitPath9;

    /**
     * Source pool of every digit's particles, stride floats each, grouped by digit in order 0–9;
     * initVertices fills it once and layoutDigits only reads from it.
     */
    float[] pathVertices;
    /**
     * Number of leading vertices that draw() renders; set by initVertices and then by each
     * layoutDigits call, so when fewer digits are shown the stale tail is simply not drawn.
     */
    int activeVertexCount;

    /**
     * This holds, for each digit 0–9, the float offset of its first particle in pathVertices.
     */
    int[] pathVertexStarts;

    /**
     * Particles generated per path point; at 1, each digit has as many particles as its path has
     * x,y pairs.
     */
    int particlesPerPoint;
    /**
     * Particle count of the largest digit; nine times this gives the capacity of vertices.
     */
    int maxPoints;
    /**
     * Digits currently shown: the day digits alone, or the day digits followed by six time digits.
     */
    int digitCount;
    /**
     * Value 0–9 of each shown digit from left to right; only the first digitCount entries are in
     * use.
     */
    int[] digitValues;
    /**
     * Size of the large day digits in normalized path units; the time digits use half of it.
     */
    float scale;
    float[] origin;  // Origin where the firework should be set from.

    float[] rotationMatrix, normalMatrix;

    float[] colorBase1, colorBase2;  // Color bases for the colors.
    /**
     * The constructor replaces this array with a copy of its argument, so these initial values are
     * overwritten before any draw; it is sent as a 4x4 matrix uniform.
     */
    float[] colorOverLifeMatrix = {1.f, 1.f, 1.f,    0,
                                    1.f, .9f, .3f,   1.f,
                                    1.f, .2f, .2f,   1.f,
                                    1.f, .0f, .0f,      0,};
    /**
     * Also replaced by a copy in the constructor and sent as a vec4 uniform; setColors leaves it
     * unchanged.
     */
    float[] colorOverLifeInitTimes = {0.f, .2f, .8f, 1.f};

    // Internal stuff so digits aren't recalculated so often.
    int lastDays = -1, lastHours = -1, lastMinutes = -1, lastSeconds = -1;
    /**
     * targetMonth is compared with Calendar.MONTH, so it is zero-based; the defaults give January
     * 1.
     */
    int targetDay = 1, targetMonth;

    /**
     * Bounds passed to MathUtil.randomRange for each particle's speed attribute.
     */
    float speedMin, speedMax;

    /**
     * daysOnly drops the hour, minute and second digits and rounds days up; ignoreDaylight skips
     * the daylight saving adjustment in updateCountdown.
     */
    boolean daysOnly, ignoreDaylight;

    /**
     * False until the first countdown layout, which must cover every digit.
     */
    boolean initialized = false;

    /**
     * Bounds passed to MathUtil.randomRange for each particle's size, which is later multiplied by
     * the digit scale.
     */
    float sizeMin, sizeMax;

    /**
     * Copies the first three entries of origin, four of each color base and of
     * colorOverLifeInitTimes, and sixteen of colorOverLifeMatrix, so the arrays must be at least
     * that long and later changes by the caller have no effect. It then builds the particle data
     * and the buffers; vboId is the buffer object that draw() and uploadRangeToGpu bind.
     */
    public DigitFireworkRenderer(Context context, int vboId, float[] origin, float scale, float speedMin, float speedMax,
                                 float[] colorBase1, float[] colorBase2, float[] colorOverLifeMatrix, float[] colorOverLifeInitTimes,
                                 float sizeMin, float sizeMax)
    {
        super(context);
        this.vboId = vboId;

        this.scale = scale;
        this.speedMin = speedMin;
        this.speedMax = speedMax;

        // No computed hour is ever -1, so the first updateCountdown always sees a change and lays
        // out the digits.
        lastDays = -1;
        lastHours = -1;
        lastMinutes = -1;
        lastSeconds = -1;

        // Nine slots: up to three day digits plus two each for hours, minutes and seconds,
        // matching the nine-digit capacity of vertices.
        digitValues  = new int[9];

        this.colorBase1 = new float[4];
        this.colorBase2 = new float[4];

        // Must be set before initVertices, which multiplies every particle count by it.
        particlesPerPoint = 1;
        // Filled by initVertices with each digit's float offset into pathVertices.
        pathVertexStarts = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        pathSizes = new float[] {1.4f, 1.4f, 1.4f, 1.4f, 1.4f, 1.4f, 1.4f, 1.4f, 1.4f, 1.4f};
        pathLengths = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        rotationMatrix = new float[9];
        normalMatrix = new float[9];

        // Make space for color over life matrices.
        this.colorOverLifeMatrix = new float[4 * 4];
        this.colorOverLifeInitTimes = new float[4];

        this.origin = new float[3];
        for (int i=0; i<3; i++) this.origin[i] = origin[i];

        for (int i=0; i<4; i++) {
            this.colorBase1[i] = colorBase1[i];
            this.colorBase2[i] = colorBase2[i];
            this.colorOverLifeInitTimes[i] = colorOverLifeInitTimes[i];
        }
        for (int i=0; i<4*4; i++) {
            this.colorOverLifeMatrix[i] = colorOverLifeMatrix[i];
        }

        // Each outline is a flat list of x,y pairs in its own units, in drawing order;
        // normalizePath later rewrites the array in place.
        digitPath0 = new float[] {72.f,68.f,71.86301f,73.92659f,71.45308f,79.808075f,70.77333f,85.59969f,69.82893f,91.25737f,68.627075f,96.738045f,67.17691f,102.f,65.48947f,107.0032f,63.5776f,111.70956f,61.45584f,116.08327f,59.140354f,120.09102f,56.64875f,123.70234f,54.f,126.889725f,51.214256f,129.62894f,48.312725f,131.8991f,45.317486f,133.68295f,42.251335f,134.96692f,39.137608f,135.74124f,36.f,136.f,32.862392f,135.74124f,29.748665f,134.96692f,26.682514f,133.68295f,23.687275f,131.8991f,20.78574f,129.62894f,17.999998f,126.889725f,15.351248f,123.70234f,12.859646f,120.09102f,10.544155f,116.08326f,8.4223995f,111.70956f,6.5105267f,107.003204f,4.823086f,102.f,3.372921f,96.738045f,2.1710663f,91.25738f,1.2266693f,85.5997f,0.5469208f,79.80808f,0.1369896f,73.9266f,0.f,67.99999f,0.1369896f,62.073406f,0.5469208f,56.19192f,1.2266693f,50.400303f,2.1710663f,44.74263f,3.372921f,39.26196f,4.823086f,34.f,6.5105247f,28.996803f,8.4223995f,24.290443f,10.544153f,19.91674f,12.85965f,15.90897f,15.351252f,12.297657f,18.000004f,9.110268f,20.785746f,6.371067f,23.687279f,4.1008987f,26.682518f,2.3170395f,29.748667f,1.0330734f,32.862396f,0.25875854f,36.f,0.f,39.137608f,0.25875854f,42.251335f,1.0330734f,45.317482f,2.3170395f,48.31272f,4.1008987f,51.214256f,6.371067f,53.999996f,9.110268f,56.64875f,12.297657f,59.14035f,15.908974f,61.45584f,19.916733f,63.5776f,24.290436f,65.48947f,28.996792f,67.17691f,33.99999f,68.627075f,39.261948f,69.82893f,44.742615f,70.77333f,50.400288f,71.45308f,56.191906f,71.86301f,62.07339f};
        digitPath1 = new float[] {25.f,117.139404f,29.175732f,119.08658f,33.281017f,121.17833f,37.310753f,123.41204f,41.260124f,125.785065f,45.12422f,128.29443f,48.898445f,130.93718f,52.57808f,133.70999f,54.878082f,136.01f,54.878082f,131.31999f,54.878082f,126.62999f,54.878082f,121.939995f,54.878082f,117.24999f,54.878082f,112.56f,54.878082f,107.869995f,54.878082f,103.17999f,54.878082f,98.48999f,54.878082f,93.799995f,54.878082f,89.10999f,54.878082f,84.42f,54.878082f,79.729996f,54.878082f,75.03999f,54.878082f,70.34999f,54.878082f,65.659996f,54.878082f,60.969994f,54.878082f,56.27999f,54.878082f,51.589996f,54.878082f,46.899994f,54.878082f,42.20999f,54.878082f,37.519997f,54.878082f,32.829994f,54.878082f,28.139992f,54.878082f,23.449997f,54.878082f,18.759995f,54.878082f,14.069992f,54.878082f,9.37999f,54.878082f,4.689987f,54.878082f,0.f};
        digitPath2 = new float[] {6.3890686f,112.81787f,8.375143f,117.27866f,10.962717f,121.41965f,14.101416f,125.16021f,17.730154f,128.42754f,21.77831f,131.15805f,26.167078f,133.2986f,30.811039f,134.80753f,35.619812f,135.65543f,40.49979f,135.82585f,45.35599f,135.31544f,50.093903f,134.13416f,54.6213f,132.30496f,58.85006f,129.8635f,62.69788f,126.85724f,66.08987f,123.344734f,68.95999f,119.39435f,71.252396f,115.08296f,72.92247f,110.49448f,73.93769f,105.71823f,74.27831f,100.847176f,73.93769f,95.97611f,72.92248f,91.19987f,71.25241f,86.61139f,68.96f,82.299995f,66.96f,80.299995f,63.239998f,75.95f,59.52f,71.6f,55.8f,67.25f,52.079998f,62.899994f,48.36f,58.549995f,44.64f,54.199997f,40.92f,49.85f,37.199997f,45.499996f,33.48f,41.149998f,29.759998f,36.799995f,26.039997f,32.449997f,22.32f,28.099998f,18.599998f,23.749996f,14.879997f,19.399998f,11.16f,15.049995f,7.4399986f,10.699997f,3.7199974f,6.3499985f,0.f,2.f,2.f,0.f,7.f,0.f,12.f,0.f,17.f,0.f,22.f,0.f,27.f,0.f,32.f,0.f,37.f,0.f,42.f,0.f,47.f,0.f,52.f,0.f,57.f,0.f,62.f,0.f,67.f,0.f,72.f,0.f};
        digitPath3 = new float[] {1.2681313f,120.16648f,3.8426132f,123.867645f,6.9232445f,127.18536f,10.450056f,130.05502f,14.354404f,132.4208f,18.560303f,134.23665f,22.985882f,135.46721f,27.545002f,136.08853f,32.14893f,136.08853f,36.708054f,135.46721f,41.133633f,134.23666f,45.339527f,132.4208f,49.243885f,130.05504f,52.770695f,127.18536f,55.851322f,123.86766f,58.425808f,120.16649f,60.44404f,116.15391f,61.866734f,111.908f,62.666195f,107.5114f,62.82687f,103.04971f,62.34563f,98.60976f,61.23184f,94.27795f,59.50718f,90.13862f,57.20522f,86.27232f,54.370754f,82.75431f,51.05897f,79.65307f,47.334316f,77.02895f,43.26929f,74.93304f,38.943012f,73.40611f,34.439693f,72.47791f,34.439693f,72.47791f,39.07073f,72.20771f,43.632725f,71.40114f,48.057674f,70.070206f,52.27961f,68.234764f,56.235596f,65.92218f,59.866657f,63.166916f,63.118656f,60.010056f,65.943115f,56.498657f,68.29794f,52.68507f,70.14801f,48.626144f,71.46576f,44.38239f,72.23152f,40.01707f,72.4339f,35.59527f,72.069885f,31.182892f,71.14487f,26.845726f,69.67268f,22.648426f,67.67525f,18.653568f,65.18234f,14.9207f,62.231136f,11.505474f,58.865623f,8.458801f,55.13598f,5.826103f,51.097797f,3.6466293f,46.811283f,1.9528656f,42.340336f,0.7700653f,37.751617f,0.115859985f,33.113518f,0.f,28.49519f,0.4242096f,23.965477f,1.3821716f,19.591913f,2.8596115f,15.439692f,4.8344955f,11.570726f,7.2773743f,8.042673f,10.151848f,4.9081497f,13.415047f,2.213871f,17.01833f,0.f,20.907997f,};
        digitPath4 = new float[] {73.824f,58.009995f,69.21f,58.009995f,64.596f,58.009995f,59.982f,58.009995f,55.367996f,58.009995f,50.753998f,58.009995f,46.14f,58.009995f,41.525997f,58.009995f,36.912f,58.009995f,32.298f,58.009995f,27.683998f,58.009995f,23.07f,58.009995f,18.456001f,58.009995f,13.841999f,58.009995f,9.227997f,58.009995f,4.6139984f,58.009995f,0.f,58.009995f,0.f,58.009995f,3.7140007f,63.109993f,7.4280014f,68.20999f,11.142002f,73.31f,14.855999f,78.409996f,18.57f,83.509995f,22.284f,88.60999f,25.998f,93.70999f,29.712f,98.81f,33.426f,103.90999f,37.14f,109.009995f,40.854f,114.10999f,44.568f,119.20999f,48.282f,124.30999f,51.996f,129.41f,55.71f,134.51f,56.373997f,136.01f,56.373997f,131.31999f,56.373997f,126.62999f,56.373997f,121.939995f,56.373997f,117.24999f,56.373997f,112.56f,56.373997f,107.869995f,56.373997f,103.17999f,56.373997f,98.48999f,56.373997f,93.799995f,56.373997f,89.10999f,56.373997f,84.42f,56.373997f,79.729996f,56.373997f,75.03999f,56.373997f,70.34999f,56.373997f,65.659996f,56.373997f,60.969994f,56.373997f,56.27999f,56.373997f,51.589996f,56.373997f,46.899994f,56.373997f,42.20999f,56.373997f,37.519997f,56.373997f,32.829994f,56.373997f,28.139992f,56.373997f,23.449997f,56.373997f,18.759995f,56.373997f,14.069992f,56.373997f,9.37999f,56.373997f,4.689987f,56.373997f,0.f};
        digitPath5 = new float[] {74.072235f,136.0109f,70.072235f,136.0109f,66.072235f,136.0109f,62.072235f,136.0109f,58.072235f,136.0109f,54.072235f,136.0109f,50.072235f,136.0109f,46.072235f,136.0109f,42.072235f,136.0109f,38.072235f,136.0109f,38.072235f,136.0109f,36.358234f,130.96089f,34.644234f,125.9109f,32.930237f,120.86089f,31.216236f,115.8109f,29.502235f,110.760895f,27.788235f,105.71089f,26.074234f,100.66089f,24.360235f,95.61089f,22.646236f,90.5609f,20.932236f,85.510895f,19.218235f,80.46089f,17.504234f,75.41089f,15.7902355f,70.36089f,14.076235f,65.31089f,14.076235f,65.31089f,18.009914f,67.21767f,22.153292f,68.64416f,26.444595f,69.56909f,30.81985f,69.97868f,35.21384f,69.86681f,39.561058f,69.23517f,43.796684f,68.093155f,47.857594f,66.457794f,51.68324f,64.35347f,55.21659f,61.811558f,58.40497f,58.86994f,61.200848f,55.572487f,63.562546f,51.968338f,65.45485f,48.111233f,66.84956f,44.05867f,67.72589f,39.87106f,68.070755f,35.61084f,67.87903f,31.341507f,67.153564f,27.126717f,65.90517f,23.029297f,64.15247f,19.110336f,61.92159f,15.428249f,59.24578f,12.037933f,56.16494f,8.989929f,52.724995f,6.3296814f,48.97722f,4.0968323f,44.977486f,2.3246918f,40.78543f,1.03965f,36.463535f,0.26087952f,32.07624f,0.f,27.688942f,0.26087952f,23.36705f,1.03965f,19.174992f,2.3246841f,15.175268f,4.0968323f,11.4274845f,6.3296814f,7.9875393f,8.989929f,4.9066906f,12.037937f,2.2308865f,15.428246f,0.f,19.110336f,};
        digitPath6 = new float[] {68.66867f,136.13943f,64.28047f,135.92682f,59.91057f,135.28989f,55.577175f,134.2313f,51.298355f,132.75542f,47.091953f,130.86844f,42.975494f,128.57823f,38.966145f,125.894325f,35.080627f,122.82792f,31.335129f,119.39179f,27.74524f,115.60025f,24.325974f,111.46914f,21.091553f,107.01564f,18.055481f,102.25835f,15.2304f,97.21709f,12.628098f,91.91287f,10.259399f,86.3678f,8.134193f,80.604996f,6.2613525f,74.648506f,4.648674f,68.52315f,3.3028717f,62.254448f,2.2295685f,55.86852f,1.4332352f,49.392033f,0.91719055f,42.85196f,0.91719055f,42.85196f,0.19172668f,38.63717f,0.f,34.367836f,0.3448639f,30.107613f,1.2211914f,25.920006f,2.6158981f,21.867447f,4.508209f,18.010334f,6.8699036f,14.406189f,9.665787f,11.108734f,12.854164f,8.167122f,16.38752f,5.6251984f,20.213158f,3.5208893f,24.274063f,1.8855286f,28.509705f,0.743515f,32.85691f,0.11186218f,37.250908f,0.f,41.62616f,0.40959167f,45.917473f,1.3345184f,50.060837f,2.7610168f,53.99451f,4.6677856f,57.65986f,7.0264435f,61.002228f,9.801796f,63.97177f,12.952469f,66.52425f,16.431503f,68.6216f,20.18705f,70.232544f,24.163086f,71.33309f,28.300358f,71.90682f,32.537205f,71.945175f,36.81045f,71.44759f,41.05637f,70.421486f,45.211685f,68.88215f,49.21447f,66.85253f,53.005028f,64.3629f,56.52684f,61.450356f,59.727417f,58.158318f,62.559063f,54.53588f,64.97954f,50.637024f,66.952774f,46.51989f,68.44935f,42.245834f,69.44695f,37.8786f,69.93071f,33.483284f,69.89342f,29.125381f,69.33563f,24.869919f,68.26566f,20.780266f,66.699455f,16.91742f,64.66036f,13.338974f,62.17878f};
        digitPath7 = new float[] {0.f,136.f,4.299999f,136.f,8.6f,136.f,12.900002f,136.f,17.2f,136.f,21.5f,136.f,25.800001f,136.f,30.100002f,136.f,34.4f,136.f,38.7f,136.f,43.f,136.f,47.300003f,136.f,51.600002f,136.f,55.9f,136.f,60.200005f,136.f,64.5f,136.f,68.8f,136.f,73.100006f,136.f,73.100006f,135.f,71.100006f,130.f,69.100006f,125.f,67.100006f,120.f,65.100006f,115.f,63.100006f,110.f,61.100006f,105.f,59.100006f,100.f,57.100006f,95.f,55.100006f,90.f,53.100006f,85.f,51.100006f,80.f,49.100006f,75.f,47.100006f,70.f,45.100006f,65.f,43.100006f,60.f,41.100006f,55.f,39.100006f,50.f,37.100006f,45.f,35.100006f,40.f,33.100006f,35.f,31.100006f,30.f,29.100006f,25.f,27.100006f,20.f,25.100006f,15.f,23.100006f,10.f,21.100006f,5.f,19.100006f,0.f};
        digitPath8 = new float[] {40.415077f,71.97929f,44.836052f,72.60062f,49.12751f,73.83118f,53.205963f,75.64702f,56.992004f,78.0128f,60.411934f,80.88246f,63.399216f,84.20017f,65.89568f,87.901344f,67.85275f,91.913925f,69.23233f,96.159836f,70.00757f,100.556435f,70.163376f,105.01812f,69.69672f,109.458084f,68.61668f,113.78987f,66.944275f,117.929214f,64.71207f,121.79552f,61.963493f,125.31352f,58.752075f,128.41476f,55.14028f,131.03888f,51.19845f,133.1348f,47.003265f,134.66171f,42.6364f,135.58992f,38.182854f,135.90134f,33.729324f,135.5899f,29.36248f,134.66171f,25.1673f,133.1348f,21.22545f,131.03888f,17.613659f,128.41476f,14.4022255f,125.31351f,11.653673f,121.79552f,9.421448f,117.92919f,7.7490597f,113.78989f,6.669018f,109.45808f,6.20236f,105.01811f,6.358164f,100.55644f,7.1334076f,96.15982f,8.512981f,91.91393f,10.470053f,87.90134f,12.966524f,84.200165f,15.953804f,80.88246f,19.373749f,78.01279f,23.159765f,75.64702f,27.238245f,73.83116f,31.529692f,72.60062f,35.95066f,71.97929f,35.95066f,71.97929f,40.33796f,67.72586f,44.65985f,66.969345f,48.851906f,65.72102f,52.85164f,63.999504f,56.59942f,61.830456f,60.039368f,59.24621f,63.12021f,56.285294f,65.79602f,52.991844f,68.0269f,49.414967f,69.7796f,45.60797f,71.02799f,41.627625f,71.753456f,37.533253f,71.94518f,33.385906f,71.60032f,29.247402f,70.724f,25.17944f,69.329285f,21.242664f,67.43697f,17.495762f,65.07528f,13.994591f,62.279404f,10.791344f,59.09102f,7.933777f,55.55767f,5.464485f,51.732025f,3.420288f,47.67112f,1.8316498f,43.435486f,0.72226715f,39.08828f,0.10866547f,34.69429f,0.f,30.319029f,0.39788055f,26.027723f,1.2963867f,21.884346f,2.6821213f,17.950663f,4.534424f,14.285328f,6.825676f,10.942961f,9.521736f,7.9734116f,12.58239f,5.4209385f,15.962021f,3.3235855f,19.610264f,1.7126312f,23.472698f,0.61208725f,27.49178f,0.038360596f,31.60756f,0.f,35.75871f,0.4975853f,39.883316f,1.5236893f,43.91991f,3.0630264f,47.808327f,5.092634f,51.49057f,7.5822754f,54.911774f,10.494812f,58.020912f,13.78685f,60.771652f,17.409286f,63.12297f,21.308146f,65.03983f,25.425276f,66.493645f,29.699316f,67.462746f};
        digitPath9 = new float[] {64.70154f,79.952866f,61.846893f,76.703354f,58.606197f,73.816284f,55.027756f,71.33472f,51.16492f,69.29562f,47.075275f,67.729416f,42.819786f,66.65944f,38.461895f,66.101654f,34.066566f,66.06436f,29.69933f,66.54813f,25.425282f,67.54573f,21.308144f,69.042305f,17.409294f,71.01554f,13.786852f,73.43602f,10.49482f,76.267654f,7.5822773f,79.46825f,5.09264f,82.99007f,3.0630302f,86.78061f,1.5236931f,90.78339f,0.4975853f,94.938705f,0.f,99.18465f,0.03835678f,103.45787f,0.61208725f,107.69472f,1.7126312f,111.831985f,3.3235893f,115.808044f,5.420933f,119.56357f,7.973406f,123.0426f,10.942965f,126.19329f,14.28532f,128.96863f,17.950668f,131.32729f,21.88434f,133.23407f,26.027725f,134.66055f,30.319021f,135.58548f,34.69429f,135.99509f,39.088272f,135.88321f,43.435493f,135.25156f,47.67112f,134.10956f,51.732037f,132.47418f,55.55767f,130.36987f,59.091026f,127.82794f,62.279404f,124.88634f,65.07527f,121.58888f,67.43698f,117.984726f,69.329285f,114.127625f,70.724f,110.07506f,71.60031f,105.88745f,71.94518f,101.62722f,71.94518f,101.62722f,71.803444f,95.04492f,71.37882f,88.49007f,70.67308f,81.989975f,69.68917f,75.571754f,68.43119f,69.262146f,66.90438f,63.08746f,65.11511f,57.07344f,63.07084f,51.245148f,60.780083f,45.626892f,58.2524f,40.24209f,55.498318f,35.113182f,52.529324f,30.261559f,49.357796f,25.707443f,45.996956f,21.469818f,42.460808f,17.566353f,38.764095f,14.013306f,34.922234f,10.825508f,30.951239f,8.016251f,26.867659f,5.5972214f,22.688526f,3.5785294f,18.43124f,1.9685669f,14.113583f,0.77407074f,9.753536f,0.f};

        // The index in this array is the digit value, which is how entries of digitValues select a
        // path.
        digitPaths =  new float[][] {
                digitPath0,
                digitPath1,
                digitPath2,
                digitPath3,
                digitPath4,
                digitPath5,
                digitPath6,
                digitPath7,
                digitPath8,
                digitPath9
        };


        this.sizeMin = sizeMin;
        this.sizeMax = sizeMax;

        vertexShaderRes = R.raw.e_numberwavepoints_v;
        fragmentShaderRes = R.raw.e_fireworklaunch_f;
        // The order must match the vertex layout written in initVertices: position, size, speed,
        // offset, color ratio.
        attribNames = new String[] {
                "a_Position",  // Vertex position.
                "a_Size",  // Vertex's size.
                "a_Speed",  // Vertex's speed.
                "a_Offset",  // Phase offset for wave
                "a_ColorBaseRatio",  // Ratio between the base1 and base2 colors
        };
        // The sizes add up to seven floats per vertex, matching offsets 0–6 written in
        // initVertices.
        setAttributeSizes(new int[] {
                3,  // Vertex pos
                1, // Size
                1, // Speed
                1,  // Offset
                1,  // Color
        });
        attribHandles = new int[attribNames.length];

        // draw() addresses these through uniformHandles by position, so reordering this list means
        // changing the indexes there too.
        uniformNames = new String[] {
                "u_MVPMatrix",
                "u_HeightOfNearPlane",
                "u_Time",
                "u_ColorOverLifeTime",
                "u_ColorOverLifeTimeInitTimes",
                "u_ColorBase1",
                "u_ColorBase2",
                "u_Texture",
        };

        // Dynamic usage because layoutDigits rewrites part of the buffer with glBufferSubData
        // whenever the countdown changes.
        setUsage(GLES20.GL_DYNAMIC_DRAW);

        // initVertices runs first so vertices and vertexCount already hold the full nine-digit
        // capacity when setupBuffers is called.
        initVertices();

        setupBuffers();

    }

    // Normalize a path and calculate the length scale.
    float normalizePath(float[] path, int pathLength) {

        // The bounds start at the first point, so the loop needs no sentinel values; path must
        // hold at least pathLength pairs.
        float min_x = path[0], max_x = path[0], min_y = path[1], max_y = path[1];
        float totalLength = 0;
        // One pass finds the bounding box and sums the straight-line distances between consecutive
        // points.
        for (int i=0; i<pathLength; i++) {
            if (path[i*2] > max_x) max_x = path[i*2];
            if (path[i*2] < min_x) min_x = path[i*2];
            if (path[i*2+1] > max_y) max_y = path[i*2+1];
            if (path[i*2+1] < min_y) min_y = path[i*2+1];
            if (i > 0)
                totalLength += Math.sqrt((path[i*2] - path[(i-1)*2]) * (path[i*2] - path[(i-1)*2]) + (path[i*2+1] - path[(i-1)*2+1]) * (path[i*2+1] - path[(i-1)*2+1]));
        }
        // Divides by the point count rather than the segment count: three points with gaps 2 and 4
        // give 6 / 3 = 2.
        totalLength /= pathLength;  // Get average length in path points

        for (int i=0; i<pathLength; i++) {
            // Centers x on zero and moves the lowest y to zero. Both axes are then divided by the
            // height alone, so the aspect ratio is kept and the height must be nonzero. For
            // digitPath7, x spans 0 to 73.1 and y spans 0 to 136, so its first point (0, 136)
            // becomes about (-0.269, 1).
            path[i*2] = path[i*2] - (max_x - min_x) / 2.f - min_x;
            path[i*2+1] -= min_y;
            path[i*2] /= (max_y - min_y);
            path[i*2+1] /= (max_y - min_y);
        }

        // The average spacing measured in digit heights, the same unit as the rewritten path.
        return totalLength / (max_y - min_y);

    }

    /**
     * Writes the decimal digits of each value into outputValues and returns how many were written.
     * Every value after the first gets a leading zero when it is below 10, so {12, 5, 3, 47}
     * yields 1,2,0,5,0,3,4,7 and returns 8. outputValues needs room for every digit; nine slots
     * fit a three-digit first value and three two-digit ones.
     */
    int splitDigits(int[] inputValues, int[] outputValues)
    {
        int arrayPosition = 0;
        for (int i=0; i<inputValues.length; i++) {
            String value = String.valueOf(inputValues[i]);
            // The first value is never padded, so 7 days shows as a single digit.
            if (i > 0 && inputValues[i] < 10) {
                outputValues[arrayPosition] = 0;
                arrayPosition++;
            }
            for (int j=0; j < value.length(); j++) {
                outputValues[arrayPosition + j] = Integer.valueOf(value.substring(j, j+1));
            }
            // arrayPosition already includes any padding zero, so the next value starts right
            // after these digits.
            arrayPosition += value.length();
        }
        return arrayPosition;
    }

    /**
     * Normalizes every path, builds each digit's particles once in pathVertices, sizes vertices
     * for nine digits of the largest size, and seeds vertices with digit 0 so draw() has data
     * before the first layout. Random attributes are drawn only here, so a digit reuses the same
     * particles each time it is shown.
     */
    void initVertices() {
        int totalDigitPoints = 0;
        for (int i=0; i < digitPaths.length; i++) {
            // Normalized in place; pathLengths must be filled before the particle loop below reads
            // it.
            pathLengths[i] = normalizePath(digitPaths[i], digitPaths[i].length/2);
            totalDigitPoints += digitPaths[i].length / 2;
        }

        // Build "energy points" buffer before mega buffer.
        pathVertices = new float[totalDigitPoints * particlesPerPoint * stride];

        // Build "real points" buffer.
         maxPoints = 0;
        // The largest point count among the digits, scaled by particlesPerPoint; each digit
        // position in vertices reserves this many.
        for (int i=0; i < digitPaths.length; i++) {
            if (digitPaths[i].length / 2 > maxPoints) maxPoints = digitPaths[i].length / 2;
        }
        maxPoints *= particlesPerPoint;

        // Vertex values:
        // 0-2 = Position (x, y, z)
        // 3 = size
        // 4 = speed
        // 5 = offset
        // 6 = color base ratio

        vertexCount = maxPoints * 9;
        // Nine slots of maxPoints each, one per digit position the countdown can show;
        // layoutDigits packs digits back to back, so it usually uses less.
        vertices = new float[vertexCount * stride];

        // Start generating data for energy phase.
        int vPos = 0;

        // Particles are appended digit by digit, so each digit's block starts where the previous
        // one ended.
        for (int digitIndex = 0; digitIndex < digitPaths.length; digitIndex++) {
            // This records a float offset into pathVertices, not a vertex index.
            pathVertexStarts[digitIndex] = stride * vPos;
            float[] path = digitPaths[digitIndex];

            // Number of x,y pairs in this path.
            float energyPoints = (path.length / 2);
            for (int i=0; i < energyPoints; i++)
            {
                float px = path[i*2]; // Assign path vertex to the points.
                float py = path[i*2 + 1];
                for (int j=0; j<particlesPerPoint; j++) {
                    // Append scatter to position.
                    float scatterAmount =  pathLengths[digitIndex] * ((float) Math.random() - 0.5f);
                    float scatter_t = (float) Math.random();
                    float scatter_p = (float) Math.random();
                    // scatterAmount lies between minus and plus half of pathLengths[digitIndex].
                    double scatRadius = scatterAmount;
                    double scatTheta = 0;
                    double scatPhi = 0;
                    float horizontal = (float) (scatRadius * Math.cos(scatTheta));
                    double x,y,z;

                    // With both angles zero the sine terms vanish, so x and y gain nothing and z
                    // receives the whole scatter, spreading particles in depth only.
                    x = horizontal * Math.sin(scatPhi);
                    y = scatRadius * Math.sin(scatTheta);
                    z = horizontal * Math.cos(scatPhi);

                    // x and y keep the normalized path position; z carries the scatter.
                    pathVertices[vPos * stride + 0] = px + (float) x;
                    pathVertices[vPos * stride + 1] = py + (float) y;
                    pathVertices[vPos * stride + 2] = (float) z;
                    // Assign size.
                    pathVertices[vPos * stride + 3] = MathUtil.randomRange(sizeMin, sizeMax);
                    // Assign speed.
                    pathVertices[vPos * stride + 4] = MathUtil.randomRange(speedMin, speedMax);
                    // Assign offset.
                    pathVertices[vPos * stride + 5] = MathUtil.randomRange((float) Math.PI * 2f, 0);
                    // Assign color
                    pathVertices[vPos * stride + 6] = (float) Math.random();
                    // vPos counts particles across all digits, which is what keeps each digit's
                    // start offset correct.
                    vPos++;
                }
            }
        }

        // Seeds vertices with digit 0's particles before any countdown layout has run.
        int activePos = 0;

        for (int digitIndex = 0; digitIndex < 1; digitIndex++) {
            int pointCount = digitPaths[digitIndex].length / 2 * particlesPerPoint;
            for (int i=0; i < pointCount; i++) {

                for (int j=0; j<4; j++) {
                    // Offsets 0–3 (position and size) are scaled by 1.5 with no origin added, and
                    // the rest are copied unchanged; digit 0's block starts at offset 0 of
                    // pathVertices.
                    vertices[activePos * stride + j] = pathVertices[pathVertexStarts[digitIndex] * stride + i * stride + j] * 1.5f;
                }
                for (int j=4; j<stride; j++) {
                    vertices[activePos * stride + j] = pathVertices[pathVertexStarts[digitIndex] * stride + i * stride + j];
                }
                activePos++;
            }
        }
        // activeVertexCount is the number of vertices draw() renders.
        activeVertexCount = activePos;

    }

    /**
     * Advances the base time, then checks the clock on every frame; updateCountdown rebuilds
     * vertices only when a displayed field has changed.
     */
    @Override
    public void advance(float deltaTime) {
        super.advance(deltaTime);
        updateCountdown();
    }

    /**
     * Writes digits startDigit through digitCount-1 into vertices and uploads that range. Digits
     * have different particle counts, so changing one digit moves the vertices of every later
     * digit. That is why everything from startDigit to the end is rewritten while earlier digits
     * stay as they are.
     */
    void layoutDigits(int startDigit) {
        int vPos = 0;

        // Shift digits towards left and center, based on total digit count.
        int firstIndex = digitCount - 6;
        // With the time shown, firstIndex is the number of day digits (digitCount minus six). In
        // days-only mode digitCount is below six, so every digit counts as a large day digit.
        if (firstIndex < 0) firstIndex = digitCount;
        float xOffset, yOffset;
        // Calculate offset to startDigit.
        for (int i=0; i<startDigit; i++) vPos += digitPaths[digitValues[i]].length/2 * particlesPerPoint;
        // Skips the particles of the untouched digits. digitValues already holds the new values,
        // but the digits before startDigit are unchanged, so the sum matches what is already in
        // vertices.
        int firstVertex = vPos;
        for (int digit=startDigit; digit < digitCount; digit++) {
            int energyPoints = digitPaths[digitValues[digit]].length / 2 * particlesPerPoint;
            float digitScale = scale*1.f;
            if (digit < firstIndex) {
                // Center other digits.
                float offset = (firstIndex - 1) / 2.f;
                xOffset = (-(offset - digit) * digitScale * .8f);
                yOffset = 0.f;
            } else {
                // Last six digits (hours, minutes, seconds) go below at half size, spaced in pairs.
                digitScale *= .5f;
                // Time digits sit 1.25*scale below origin (-2.5 times the half scale). With k =
                // digit - firstIndex and spacing 0.4*scale, hours use shift -2.9, minutes -2.5 and
                // seconds -2.1. This gives x of -1.16, -0.76, -0.2, 0.2, 0.76 and 1.16 times
                // scale, so the digits form pairs with wider gaps between the pairs.
                float shift = -2.5f;
                yOffset = digitScale * -2.5f;
                if (digit >= firstIndex + 4) {
                    shift = -2.1f;
                    xOffset = ((shift - firstIndex + digit) * digitScale * .8f);
                } else if (digit < firstIndex + 2) {
                    if (digit < firstIndex) {
                        xOffset = 0;
                    } else {
                        shift = -2.9f;
                        xOffset = ((shift - firstIndex + digit) * digitScale * .8f);
                    }
                } else {
                    xOffset = ((shift - firstIndex + digit) * digitScale * .8f);
                }
            }

            for (int i=0; i<energyPoints; i++) {
                for (int j=0; j<4; j++) {
                    // Position and size are multiplied by the digit scale, and origin is added to
                    // x, y and z only. pathVertexStarts already holds a float offset, so it is
                    // added without multiplying by stride.
                    vertices[vPos * stride + j] = pathVertices[pathVertexStarts[digitValues[digit]] + i * stride + j] * digitScale + (j < 3 ? origin[j] : 0.f);
                }
                vertices[vPos * stride + 0] += xOffset;
                vertices[vPos * stride + 1] += yOffset;
                // Speed, offset and color ratio are copied unchanged, so a digit animates the same
                // way wherever it is placed.
                for (int j=4; j<stride; j+=1) {
                    vertices[vPos * stride + j] = pathVertices[pathVertexStarts[digitValues[digit]] + i * stride + j];
                }
                vPos++;
            }
        }
        // Total vertices now in use; any vertices beyond this from a longer previous layout stay
        // in the buffer but are not drawn.
        activeVertexCount = vPos;


        // Copies the rewritten range into the Java buffer first, then sends that same range to the
        // GPU; both calls take a first vertex and a count.
        uploadRange(firstVertex, activeVertexCount - firstVertex);
        uploadRangeToGpu(firstVertex, activeVertexCount - firstVertex);

    }

    /**
     * month is zero-based as in Calendar.MONTH; the new date is used from the next advance() call.
     */
    public void setTargetDate(int month, int day) {
        this.targetDay = day;
        this.targetMonth = month;
    }

    /**
     * Showing the time sets daysOnly to false, which adds six time digits and stops days being
     * rounded up.
     */
    public void setShowTime(boolean showTime) {
        this.daysOnly = !showTime;
    }

    /**
     * Renders the first activeVertexCount vertices of vboId as points with the countdown program.
     * The uniform indexes follow the order of uniformNames, and time and nearPlaneHeight are
     * inherited state.
     */
    @Override
    public void draw(float[] transformationMatrix) {
        GLES20.glUseProgram(programId);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Bind to vbo.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

        // Enable vertex arrays
        enableAttributes();

        // Load transformation matrix in shader.
        GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, transformationMatrix, 0);

        // Height of near plane
        GLES20.glUniform1f(uniformHandles[1], nearPlaneHeight);

        // Set time (for animations)
        GLES20.glUniform1f(uniformHandles[2], time);

        // Set color over life variables
        GLES20.glUniformMatrix4fv(uniformHandles[3], 1, false, colorOverLifeMatrix, 0);
        // Sends the four color key times and the two base colors as vec4 uniforms.
        GLES20.glUniform4fv(uniformHandles[4], 1, colorOverLifeInitTimes, 0);
        GLES20.glUniform4fv(uniformHandles[5], 1, colorBase1, 0);
        GLES20.glUniform4fv(uniformHandles[6], 1, colorBase2, 0);

        // Points the u_Texture sampler at texture unit 0.
        GLES20.glUniform1i(uniformHandles[7], 0);

        // Draw points.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, activeVertexCount);

        // Disable vertex arrays
        disableAttributes();
    }

    /**
     * Copies four entries from each base and sixteen from matrix into the existing arrays, so the
     * change shows on the next draw(); the color key times are not changed.
     */
    public void setColors(float[] base1, float[] base2, float[] matrix) {
        for (int i=0; i<4; i++) {
            colorBase1[i] = base1[i];
            colorBase2[i] = base2[i];
        }
        for (int i=0; i<4*4; i++) {
            colorOverLifeMatrix[i] = matrix[i];
        }
    }

    /**
     * Finds the next occurrence of the target date at local midnight and splits the time left into
     * days, hours, minutes and seconds. It lays the digits out again only when one of those fields
     * changed since the last call.
     */
    void updateCountdown() {
        Calendar oldDate = Calendar.getInstance();
        Calendar baseDate = Calendar.getInstance();
        baseDate.setTimeZone(oldDate.getTimeZone());

        // The target moves to next year once its month has passed, or within its month once its
        // day is reached. With a January 1 target, on January 1 itself the countdown already aims
        // at the following year.
        int y = oldDate.get(Calendar.YEAR);
        if (oldDate.get(Calendar.MONTH) >= targetMonth) {
            if (oldDate.get(Calendar.MONTH) != targetMonth || oldDate.get(Calendar.DATE) >= targetDay) {
                y++;
            }
        }

        // Local midnight at the start of the target day.
        baseDate.set(y, targetMonth, targetDay, 0, 0, 0);
        long difference = baseDate.getTimeInMillis() - oldDate.getTimeInMillis();
        // When enabled, subtracts the daylight saving amount if now is in daylight time and adds
        // it if the target is; when both or neither are, the two cancel.
        if (!ignoreDaylight) {
            if (TimeZone.getDefault().inDaylightTime(oldDate.getTime()))
                difference -= TimeZone.getDefault().getDSTSavings();
            if (TimeZone.getDefault().inDaylightTime(baseDate.getTime()))
                difference += TimeZone.getDefault().getDSTSavings();
        }

        // difference is a long, so the division already truncates to whole days. In days-only mode
        // one is added, so 2 days and 5 hours left shows 3.
        int days = (int) Math.floor(difference / (1000 * 60 * 60 * 24));  // Floor because we're not really counting fractions down to the ms.
        if (daysOnly) days += 1;  // Round up.
        oldDate.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));  // Set time zone to UTC to avoid unwanted modifications.
        // The remaining fields are read from difference as a UTC timestamp. For example,
        // 97,445,000 ms is 1 day 3 h 4 min 5 s, giving hours 3, minutes 4 and seconds 5, while
        // days comes from the division above.
        oldDate.setTimeInMillis(difference);
        int seconds = oldDate.get(Calendar.SECOND);
        int minutes = oldDate.get(Calendar.MINUTE);
        int hours = oldDate.get(Calendar.HOUR_OF_DAY);
        // The fields change once per second, so the rebuild runs at that rate rather than on every
        // frame; in days-only mode the time fields still change, so the same digits are laid out
        // again each second.
        if (lastDays != days || lastHours != hours || lastMinutes != minutes || lastSeconds != seconds) {

            int[] added = new int[9];
            int startDigit = 0;
            // added has nine slots, enough for a three-digit day count plus six time digits.
            int newDigits = splitDigits(daysOnly ? new int[] {days} : new int[] {days, hours, minutes, seconds}, added);

            int firstDigit = 0;

            // Walks from the last digit down, so firstDigit ends at the lowest changed position;
            // if nothing changed it stays 0 and every digit is laid out again.
            for (int i=newDigits-1; i >= 0; i--) {
                if (digitValues[i] != added[i]) firstDigit = i;
                digitValues[i] = added[i];
            }
            // The first layout covers all digits; later ones start at the first changed digit.
            if (!initialized) {
                // digitValues starts as zeros and vertices hold only the enlarged digit 0 from
                // initVertices, so zero digits would otherwise compare equal and never be placed.
                initialized = true;
            } else {
                startDigit = firstDigit;
            }

            digitCount = newDigits;
            lastDays = days;
            lastHours = hours;
            lastMinutes = minutes;
            lastSeconds = seconds;

            // Called after digitCount and digitValues are updated, because layoutDigits reads
            // both.
            layoutDigits(startDigit);
        }
    }

    /**
     * Copies vertexCount vertices starting at vertexStart from vertices into vertexBuffer at the
     * same float offset, then rewinds the buffer position to 0; the range must fit in both.
     */
    void uploadRange(int vertexStart, int vertexCount) {
        // Upload sub-range of vertices to Java buffer.
        ((Buffer) vertexBuffer).position(vertexStart * stride);
        vertexBuffer.put(vertices, vertexStart * stride, vertexCount * stride);
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * When true, updateCountdown skips the daylight saving correction.
     */
    public void setIgnoreDaylight(boolean ignore) {
        this.ignoreDaylight = ignore;
    }

    /**
     * Uploads a subset of pre-filled vertices up to the GPU.
     * @param vertexStart  Index of first vertex.
     * @param vertexCount  Number of vertices.
     */
    void uploadRangeToGpu(int vertexStart, int vertexCount) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
        // Offsets and sizes are in bytes, four per float, so vertex 100 starts at 100 * stride *
        // 4. The data comes from vertexBuffer positioned at the first float of the range, so
        // uploadRange must have filled it first.
        GLES20.glBufferSubData(
                GLES20.GL_ARRAY_BUFFER,
                stride * vertexStart * 4,
                vertexCount * stride * 4,
                ((Buffer)vertexBuffer).position(vertexStart * stride)
        );
        // Leaves no array buffer bound; draw() binds vboId again itself.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
