/*
 * Computes the colour of every pixel of a 40 by 64 cosmetic tile for many named patterns, then
 * paints those colours into a NativeImage with shading and alpha. Each enum constant carries
 * default colours and a few flags. colorAt switches on the constant and either works out the
 * colour inline or calls a private helper with the pixel, the two colours and, for animated
 * patterns, a time value. Shapes come from the character masks read by inMask and maskChar,
 * scattered detail from the shared hash function, and numbers and letters from the glyph table.
 * paintTexture drives colorAt over the front face and its edge strips and takes alpha from a
 * HemShape; paintSideBorders lays out a caller-supplied colour array the same way at a chosen
 * pixel scale. The static tables are the only shared state, and no method writes to them.
 */
package de.lormeren;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;

import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Constants take a primary colour, an accent colour and colorCount, then up to three flags:
 * allowTrim, transparent and bannerMotif. Each flag left out is false.
 */
enum CosmeticPattern {
    /**
     * The constants from here to BANNER have no branch in colorAt, so colorAt falls to its default
     * and returns colorA for them. Every one of them sets transparent, so margin gives L or M
     * rather than S.
     */
    NEMOO(0x1C87C0, 0xF8611A, 2, true, true),
    BREACH(0x3A2A63, 0xFF6A1A, 2, true, true),
    TNTRAIN(0x1B2347, 0xFF7A1F, 2, true, true),
    NUKE(0x14172B, 0xFF8A2A, 2, true, true),
    CHARGED(0x4CAF50, 0x6FD3FF, 2, true, true),
    REDSTONE(0x5B606B, 0xFF2A1A, 2, true, true),
    RAIDALERT(0x2A2E38, 0xFF2A2A, 2, true, true),
    COUNTDOWN(0x1A1D2E, 0xFFB020, 2, true, true),
    CRY(0x2A1B3D, 0xB04CFF, 2, true, true),
    LOOT(0x1B1F3B, 0xFFC94D, 2, true, true),
    SAILBOAT(0xD9480F, 0xFFD166, 2, false, true),
    PALMS(0x38BDF8, 0xFFE8A3, 2, false, true),
    TURTLE(0x0E9AA7, 0x4CAF50, 2, false, true),
    DOLPHIN(0x43238F, 0xFF8FB1, 2, false, true),
    MOUNTAINS(0x27325C, 0xFFC9A8, 2, false, true),
    SPACE(0x0B1026, 0xFF9F5A, 2, false, true),
    POOL(0x2EC4F1, 0xFF6FA5, 2, true, true),
    STORM(0x1E2233, 0xFFF3A0, 2, true, true),
    NEON(0x2A2233, 0xFF3DA5, 2, true, true),
    SAKURA(0x1B2140, 0xFFB7D5, 2, true, true),
    RETRO(0x1A0B3B, 0xFF2E97, 2, true, true),
    NEBULA(0x1A1040, 0xFF7BD5, 2, true, true),
    INFERNO(0x1A0E0A, 0xFF6A00, 2, true, true),
    NORTHERN(0x0B1030, 0x4DFFB5, 2, true, true),
    BLACKHOLE(0x06070F, 0xFF9A3C, 2, true, true),
    DRAGONEYE(0x1F3B2D, 0xFFB300, 2, true, true),
    BLOODMOON(0x1A0A12, 0xE0332B, 2, true, true),
    KOI(0x0E6B6B, 0xF2542D, 2, true, true),
    CITY(0x0B1030, 0xFF2BD6, 2, true, true),
    TORII(0xFF7E5F, 0xD7263D, 2, false, true),
    LIGHTHOUSE(0x0B1A33, 0xFFE9A8, 2, true, true),
    JELLYFISH(0x06224A, 0x7DF9FF, 2, true, true),
    UFO(0x0B1026, 0x7CFF6B, 2, true, true),
    ECLIPSE(0x0A0D1F, 0xFFE9C4, 2, true, true),
    FOREST(0x8FB9B4, 0xFFE2B0, 2, false, true),
    DESERT(0x2A2A6B, 0xFFB347, 2, false, true),
    WOLF(0x101A3A, 0xFFF2C2, 2, false, true),
    VOLCANO(0x1A0B0A, 0xFF5A1F, 2, true, true),
    RAID(0x1B1D2A, 0xFFC83D, 2, true, true),
    BOOM(0x2B6CF6, 0xFFD21F, 2, false, true),
    WALLS(0x3A3F4B, 0x8FD3FF, 2, false, true),
    GGEZ(0x191522, 0xFF3DA5, 2, true, true),
    PATCH(0x16161A, 0xFFCB1F, 2, false, true),
    FTOP(0x101A3A, 0xFFC94D, 2, true, true),
    BREACHED(0x20232B, 0xE53935, 2, false, true),
    RAIDORDIE(0x2B1A12, 0xF4D58D, 2, false, true),
    EZCLAP(0x7C4DFF, 0xFFD21F, 2, false, true),
    CANNON(0xE53935, 0xFFFFFF, 2, false, true),
    /**
     * BANNER is the only constant that passes the sixth argument and so sets bannerMotif.
     */
    BANNER(0x7A1E2C, 0xF4D58D, 2, false, true, true),

    /**
     * From PLAIN onward every constant has its own branch in colorAt and leaves transparent false,
     * so margin returns S for all of them.
     */
    PLAIN(0xC0392B, 0xF1C40F, 2), GRADIENT(0x7B2FF7, 0xF107A3, 2), STRIPES(0x1F3A93, 0xF4F6F7, 2),
    BARS(0x145A32, 0xF7DC6F, 2), CHEVRON(0x212F3D, 0xE67E22, 2), CHECKER(0x17202A, 0xECF0F1, 2),
    SASH(0x283747, 0xE74C3C, 2), CREEPER(0x4CAF50, 0x10240F, 2), HEART(0xFDEDEC, 0xE74C3C, 2),
    STAR(0x1B2631, 0xF4D03F, 2), LIGHTNING(0x2E4053, 0xF9E79F, 2), PAW(0x6E2C00, 0xFAD7A0, 2),
    CROWN(0x4A235A, 0xF5B041, 2), MOON(0x1B2A49, 0xFDFEFE, 2), SKULL(0x17202A, 0xD5D8DC, 2),
    FLAME(0x1C1C1C, 0xFF6A00, 2), GALAXY(0x1A1040, 0xB57BFF, 2), SWORD(0x1B2838, 0xC9D6E3, 2),
    PICKAXE(0x3B2A1A, 0x6FE3E1, 2), DIAMOND(0x10243A, 0x6FE3E1, 2), WAVE(0x0E4D8F, 0x9FE8FF, 2),
    /**
     * RAINBOW passes a colorCount of 0 because its branch reads only RAINBOW_COLORS and never
     * colorA or colorB.
     */
    SUNSET(0x3D1F5C, 0xFF8A3D, 2), SPLIT(0xC0392B, 0x1F3A93, 2), RAINBOW(0xFFFFFF, 0xFFFFFF, 0),
    BUNNIES(0xFFD3E4, 0xFFFFFF, 2), CAMO(0x4F6138, 0x283320, 2), SCALES(0x1F7A5C, 0xA6F5CF, 2),
    /**
     * The constants on this line and on the JAPAN line draw only fixed colours in colorAt and
     * never read colorA or colorB; each passes a colorCount of 0.
     */
    GERMANY(0xFFFFFF, 0xFFFFFF, 0), AUSTRIA(0xFFFFFF, 0xFFFFFF, 0), SWITZERLAND(0xFFFFFF, 0xFFFFFF, 0), USA(0xFFFFFF, 0xFFFFFF, 0), UK(0xFFFFFF, 0xFFFFFF, 0), FRANCE(0xFFFFFF, 0xFFFFFF, 0), ITALY(0xFFFFFF, 0xFFFFFF, 0), SPAIN(0xFFFFFF, 0xFFFFFF, 0), NETHERLANDS(0xFFFFFF, 0xFFFFFF, 0), POLAND(0xFFFFFF, 0xFFFFFF, 0), TURKEY(0xFFFFFF, 0xFFFFFF, 0),
    DOTS(0x1F3A93, 0xF4F6F7, 2), ARGYLE(0x212F3D, 0xD4AC0D, 2), HAZARD(0xF4D03F, 0x17202A, 2), BRICKS(0xA04030, 0xD9CFC4, 2), TARGET(0xECF0F1, 0xC0392B, 2), YINYANG(0x17202A, 0xF4F6F7, 2), SMILEY(0x1F618D, 0xF4D03F, 2), ZIGZAG(0x1F3A93, 0xF4D03F, 2), PLAID(0xB3202A, 0x1B2631, 2), HEARTS(0xFDEDEC, 0xE74C3C, 2), HONEYCOMB(0xF4B93F, 0x8A5A12, 2), TRIANGLES(0x17202A, 0x1ABC9C, 2), TIGER(0xF28C28, 0x17120F, 2), COW(0xF4F4F0, 0x1B1B1F, 2), STARS(0x1B2A49, 0xF4D03F, 2), CLOUDS(0x4DA3FF, 0xFFFFFF, 2), WATERMELON(0xE8474C, 0x2E8B3D, 2), TNT(0xD32F2F, 0xF4F4F0, 2), DIAGONAL(0x7C4DFF, 0x29E5FF, 2), QUARTERS(0xC0392B, 0xF4F6F7, 2), DITHER(0xFF2E97, 0x1A0B3B, 2), EMERALD(0x10301F, 0x35E08A, 2), ANCHOR(0x12305A, 0xF4F6F7, 2), POTION(0x2A1A3A, 0xC06CFF, 2), SHIELD(0x1B2838, 0xC9D6E3, 2), TREE(0xBFE3F5, 0x1E7A3C, 2), NOTE(0x17202A, 0xFF6FB5, 2), CAT(0x3A2A4A, 0xF5B041, 2), GHOST(0x1B1D2A, 0xF4F6FA, 2), ALIEN(0x0B1026, 0x7CFF6B, 2),
    JAPAN(0xFFFFFF, 0xFFFFFF, 0), CANADA(0xFFFFFF, 0xFFFFFF, 0), BRAZIL(0xFFFFFF, 0xFFFFFF, 0), SWEDEN(0xFFFFFF, 0xFFFFFF, 0), NORWAY(0xFFFFFF, 0xFFFFFF, 0), DENMARK(0xFFFFFF, 0xFFFFFF, 0), FINLAND(0xFFFFFF, 0xFFFFFF, 0), BELGIUM(0xFFFFFF, 0xFFFFFF, 0), IRELAND(0xFFFFFF, 0xFFFFFF, 0), PORTUGAL(0xFFFFFF, 0xFFFFFF, 0), GREECE(0xFFFFFF, 0xFFFFFF, 0),
    /**
     * Only the constants from RAINBOW_WAVE to CONFETTI read animTime in colorAt, and each of them
     * passes true for allowTrim. RAINBOW_WAVE and DISCO ignore both colours and pass 0.
     */
    RAINBOW_WAVE(0xFFFFFF, 0xFFFFFF, 0, true), FIRE(0x1A0E0A, 0xFF6A00, 2, true), LAVA(0x3A0D05, 0xFF7A1A, 2, true), OCEAN(0x0B3D91, 0xBFEFFF, 2, true), AURORA(0x0B1030, 0x4DFFB5, 2, true),
    SNOWFALL(0x16233F, 0xFFFFFF, 2, true), MATRIX(0x04120A, 0x35FF6B, 2, true), PULSE(0x12121C, 0x00E5FF, 2, true), PORTAL(0x14062B, 0xB14DFF, 2, true), LOADING(0x14141C, 0x35FF6B, 2, true),
    EQUALIZER(0x12121C, 0x35FF6B, 2, true), HEARTBEAT(0x0B1410, 0xFF3B4E, 2, true), STARFIELD(0x070B1A, 0xFFFFFF, 2, true), GLITCH(0x12121C, 0x00E5FF, 2, true), DISCO(0xFFFFFF, 0xFFFFFF, 0, true),
    RAIN(0x1B2A49, 0x9FD3FF, 2, true), PLASMA(0x7C4DFF, 0xFF4DA6, 2, true), LAVALAMP(0x3A1A5C, 0xFF7A1A, 2, true), FIREWORKS(0x0B1030, 0xFFD54F, 2, true),
    SNAKE(0x14241A, 0x7CFF6B, 2, true), RADAR(0x06180E, 0x39FF7A, 2, true), BUBBLES(0x1E6FD9, 0xE8F6FF, 2, true), PONG(0x12121C, 0xF4F6F7, 2, true),
    /**
     * CONFETTI passes a colorCount of 1 because confettiColor receives only colorA; its pieces
     * take their hues from the hash.
     */
    WARP(0x0B0B1A, 0x29E5FF, 2, true), CONFETTI(0x1B1D2A, 0xFFFFFF, 1, true);

    /**
     * Depth in pixels of the strips paintTexture draws around the front face, the front face's
     * offset from the image edge, and the margin for non-transparent patterns.
     */
    private static final int S = 4;
    /**
     * L and M are read only by margin: L for transparent patterns when patterned is true, M
     * otherwise.
     */
    private static final int L = 16;
    private static final int M = 12;
    /**
     * Size of the pattern tile. paintTexture calls colorAt with x in 0..W-1 and y in 0..H-1, and
     * fixed centres below such as 19.5 and 31.5 are the middle of this grid.
     */
    static final int W = 40, H = 64;

    /**
     * Default colours of the constant. colorAt and paintTexture do not read these fields; they
     * take their two colours as parameters.
     */
    final int primary;
    final int accent;
    /**
     * Among the constants that have a colorAt branch, 0 marks those drawn only in fixed colours
     * and 1 marks CONFETTI, which reads one colour.
     */
    final int colorCount;
    final boolean allowTrim;
    /**
     * transparent decides which value margin returns.
     */
    final boolean transparent;
    final boolean bannerMotif;

    /**
     * The shorter constructors delegate to the six-argument one and fill every flag they omit with
     * false.
     */
    CosmeticPattern(int primary, int accent, int colorCount) {
        this(primary, accent, colorCount, false, false, false);
    }

    CosmeticPattern(int primary, int accent, int colorCount, boolean allowTrim) {
        this(primary, accent, colorCount, allowTrim, false, false);
    }

    CosmeticPattern(int primary, int accent, int colorCount, boolean allowTrim, boolean transparent) {
        this(primary, accent, colorCount, allowTrim, transparent, false);
    }

    CosmeticPattern(int primary, int accent, int colorCount, boolean allowTrim, boolean transparent,
                    boolean bannerMotif) {
        this.primary = primary;
        this.accent = accent;
        this.colorCount = colorCount;
        this.allowTrim = allowTrim;
        this.transparent = transparent;
        this.bannerMotif = bannerMotif;
    }

    String lowerName() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Asks CosmeticShaders for a shader by the lower-case name, for example rainbow_wave for
     * RAINBOW_WAVE.
     */
    ShaderMath.PixelShader resolveTexture() { return CosmeticShaders.create(lowerName()); }

    /**
     * Non-transparent patterns always get S (4). Transparent ones get L (16) when patterned is
     * true and M (12) otherwise, so for NEMOO margin(true) is 16 and margin(false) is 12.
     */
    int margin(boolean patterned) { return !this.transparent ? S : patterned ? L : M; }

    /**
     * Seven stripe colours; the RAINBOW branch picks one by a diagonal index that runs from the
     * top-left toward the bottom-right.
     */
    private static final int[] RAINBOW_COLORS = {0xe74c3c, 0xf39c12, 0xf4d03f, 0x2ecc71, 0x3498db, 0x5b48c9, 0x9b59b6};
    /**
     * Masks are read top row first. inMask treats only '#' as filled, while maskChar returns any
     * character other than '.', so letters in some masks mark sub-regions that get their own
     * colours.
     */
    private static final String[] HEART_SHAPE = {
            "..##...##..", ".####.####.", "###########", "###########", "###########",
            ".#########.", "..#######..", "...#####...", "....###....", ".....#....."};
    private static final String[] STAR_SHAPE = {
            ".....#.....", ".....#.....", "....###....", "###########", ".#########.",
            "..#######..", "..#######..", ".####.####.", ".##.....##.", "#.........#"};
    private static final String[] BOLT_SHAPE = {
            "....####", "...####.", "..####..", ".####...", "########", "...####.",
            "..####..", ".####...", ".###....", "###.....", "##......", "#......."};
    private static final String[] PAW_SHAPE = {
            "..##...##..", "..##...##..", "##...#...##", "##.#####.##",
            "..#######..", "..#######..", "..#######..", "...#####..."};
    private static final String[] CROWN_SHAPE = {
            "#.....#.....#", "##...###...##", "###.#####.###", "#############",
            "#############", "#############", ".###########.", ".###########."};
    private static final String[] MOON_SHAPE = {
            "...####..", "..####...", ".####....", ".###.....", "####.....", "####.....",
            "####.....", ".###.....", ".####....", "..####...", "...####.."};
    private static final String[] CREEPER_SHAPE = {
            "##..##", "##..##", "..##..", ".####.", ".####.", ".#..#."};
    private static final String[] SKULL_SHAPE = {
            ".#######.", "#########", "#########", "##..#..##", "##..#..##",
            "####.####", ".#######.", "..#.#.#..", "..#.#.#.."};
    private static final String[] SWORD_SHAPE = {
            "...#...", "..###..", "..###..", "..###..", "..###..", "..###..",
            "..###..", "..###..", "#######", ".#####.", "...#...", "...#...", "..###.."};
    private static final String[] PICKAXE_SHAPE = {
            "..#######..", ".#########.", "##...#...##", "#....#....#", ".....#.....",
            ".....#.....", ".....#.....", ".....#.....", ".....#.....", ".....#.....", ".....#....."};
    private static final String[] DIAMOND_SHAPE = {
            "..#####..", ".#######.", "#########", "#########", ".#######.", "..#####..", "...###...", "....#...."};
    /**
     * In bunniesColor, 'o' and 'n' cells get their own colours and '#' cells take colorB.
     */
    private static final String[] BUNNY_SHAPE = {
            ".#...#.", ".#...#.", ".#...#.", ".#####.", "#######", "#o###o#", "###n###", ".#####."};
    /**
     * HEARTS draws this mask at scale 2 and bunniesColor at scale 1.
     */
    private static final String[] SMALL_HEART_SHAPE = {".#.#.", "#####", ".###.", "..#.."};
    private static final String[] EMERALD_SHAPE = {
            "..#####..", ".#######.", "#########", "#########", "#########", "#########", ".#######.", "..#####.."};
    private static final String[] ANCHOR_SHAPE = {
            "....###....", "...#...#...", "...#...#...", "....###....", ".....#.....", "..#######..",
            ".....#.....", ".....#.....", "#....#....#", "##...#...##", "###..#..###", ".#########.", "...#####..."};
    /**
     * The POTION branch gives each letter its own colour: 'c' a fixed colour, 'g' the accent
     * blended 55% toward white, 'l' the accent itself and 'o' white.
     */
    private static final String[] POTION_SHAPE = {
            "...ccc...", "...ccc...", "..ggggg..", "...g.g...", "...g.g...", "..gg.gg..",
            ".gg...gg.", "gglllllgg", "gllollllg", "glllllolg", ".glllllg.", "..ggggg.."};
    private static final String[] SHIELD_SHAPE = {
            "###########", "###########", "###########", "###########", "###########", "###########",
            ".#########.", ".#########.", "..#######..", "...#####...", "....###....", ".....#....."};
    private static final String[] TREE_SHAPE = {
            ".....#.....", "....###....", "...#####...", "....###....", "...#####...",
            "..#######..", "...#####...", "..#######..", ".#########.", "###########",
            ".....#.....", ".....#.....", "....###...."};
    private static final String[] NOTE_SHAPE = {
            "..#######", "..#######", "..#.....#", "..#.....#", "..#.....#", "..#.....#",
            "..#.....#", ".##....##", "###...###", "###...###", ".#.....#."};
    private static final String[] CAT_SHAPE = {
            "#.........#", "##.......##", "###########", "###########", "##o#####o##", "###########",
            "#####n#####", ".#########.", "..#######.."};
    private static final String[] GHOST_SHAPE = {
            "..#####..", ".#######.", "#########", "##o###o##", "##o###o##", "#########", "#########",
            "#########", "#########", "##.###.##", "#...#...#"};
    private static final String[] ALIEN_SHAPE = {
            "...#####...", "..#######..", ".#########.", "##o#####o##", "##oo###oo##", "###########",
            ".#########.", "..#.#.#.#..", ".#..#.#..#."};
    private static final String[] TNT_SHAPE = {
            "###.#..#.###", ".#..##.#..#.", ".#..#.##..#.", ".#..#..#..#.", ".#..#..#..#."};
    private static final String[] CLOUD_SHAPE = {
            "...###.....", "..#####.##.", ".#########.", "###########", ".#########."};
    private static final String[] MAPLE_SHAPE = {
            "....#....", "...###...", ".#.###.#.", ".#######.", "#########", ".#######.",
            "..#####..", "...###...", "....#....", "....#...."};
    /**
     * Each entry is {xOfs, yOfs, scale} for one CLOUD_SHAPE drawn by cloudColor; earlier entries
     * win where clouds overlap.
     */
    private static final int[][] CLOUD_SPOTS = {{2, 7, 2}, {19, 21, 1}, {12, 33, 2}, {3, 49, 1}, {24, 52, 1}};
    /**
     * 4 by 4 ordered-dither thresholds in row-major order. Each value from 0 to 15 appears once,
     * so a given graduation turns on a proportional share of every 4 by 4 block.
     */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    /**
     * One-element arrays, entry d holding glyph d, so that drawsGlyph, which takes a list of glyph
     * indices, can draw a single digit.
     */
    private static final int[][] DIGIT_INDICES = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}};
    // 3x5 glyphs, five rows each: digits 0-9, then the percent sign and the letters of LOADING
    private static final String[] DIGIT_GLYPHS = {
            "###", "#.#", "#.#", "#.#", "###", ".#.", "##.", ".#.", ".#.", "###",
            "###", "..#", "###", "#..", "###", "###", "..#", "###", "..#", "###",
            "#.#", "#.#", "###", "..#", "..#", "###", "#..", "###", "..#", "###",
            "###", "#..", "###", "#.#", "###", "###", "..#", "..#", "..#", "..#",
            "###", "#.#", "###", "#.#", "###", "###", "#.#", "###", "..#", "###",
            "#.#", "..#", ".#.", "#..", "#.#", "#..", "#..", "#..", "#..", "###",
            "###", "#.#", "#.#", "#.#", "###", ".#.", "#.#", "###", "#.#", "#.#",
            "##.", "#.#", "#.#", "#.#", "##.", "###", ".#.", ".#.", ".#.", "###",
            "#.#", "###", "###", "#.#", "#.#", "###", "#..", "#.#", "#.#", "###"};
    // glyph index of the percent sign
    private static final int PERCENT_GLYPH = 10;
    // glyph indices spelling LOADING
    private static final int[] LOADING_GLYPHS = {11, 12, 13, 14, 15, 16, 17};

    /**
     * Returns the pattern colour at one tile pixel. Most branches return plain RGB with the alpha
     * bits masked off, and paintTexture ORs in full alpha before shading.
     */
    int colorAt(int x, int y, int colorA, int colorB, float animTime) {
        final int c;
        switch (this) {
            // A 3-pixel colorB frame on the left, right and bottom edges only; the top row stays
            // colorA. For example (2, 10) and (20, 61) are colorB, and (20, 0) is colorA.
            case PLAIN -> c = x >= 3 && x < W - 3 && y < H - 3 ? colorA : colorB;
            // The fraction runs from 0 at y = 0 to 1 at y = 63, so the first row is exactly colorA
            // and the last row exactly colorB.
            case GRADIENT -> c = ARGB.srgbLerp(y / (H - 1.0f), colorA, colorB);
            // 8-pixel squares: at (9, 3) the sum is 1 + 0 = 1, which is odd, so the pixel is
            // colorB.
            case CHECKER -> c = (x / 8 + y / 8) % 2 == 0 ? colorA : colorB;
            case STRIPES -> c = x / 8 % 2 == 0 ? colorA : colorB;
            case BARS -> c = y / 8 % 2 == 0 ? colorA : colorB;
            // V-shaped bands 8 pixels thick with their point on the centre column. Adding H adds
            // eight whole bands, an even number, so no pixel changes colour.
            case CHEVRON -> c = (y + Math.abs(x - W / 2) + H) / 8 % 2 == 0 ? colorA : colorB;
            // A diagonal band of slope 1.2 centred on y = 1.2x + 10; at x = 10 it covers y 16..28.
            case SASH -> c = Math.abs(y - x * 1.2f - 10) < 7 ? colorB : colorA;
            // CREEPER_SHAPE is 6 cells at scale 5, 30 pixels, so inMask centres it at x 5..34;
            // yOfs places it at y 14..43.
            case CREEPER -> c = inMask(CREEPER_SHAPE, x, y, 5, 14) ? colorB : colorA;
            case HEART -> c = inMask(HEART_SHAPE, x, y, 3, 16) ? colorB : colorA;
            // Speckles add scattered accent pixels outside the shape: with sparsity 11, one 2 by 2
            // block in 55 is lit.
            case STAR -> c = inMask(STAR_SHAPE, x, y, 3, 16) || shouldSpeckle(x, y, 11) ? colorB : colorA;
            case LIGHTNING -> c = inMask(BOLT_SHAPE, x, y, 3, 14) ? colorB : colorA;
            case PAW -> c = inMask(PAW_SHAPE, x, y, 3, 18) ? colorB : colorA;
            case CROWN -> c = inMask(CROWN_SHAPE, x, y, 3, 18) ? colorB : colorA;
            case MOON -> c = inMask(MOON_SHAPE, x, y, 3, 14) || shouldSpeckle(x, y, 9) ? colorB : colorA;
            case SKULL -> c = inMask(SKULL_SHAPE, x, y, 4, 15) ? colorB : colorA;
            case FLAME -> c = flameColor(x, y, colorA, colorB);
            case GALAXY -> c = galaxyColor(x, y, colorA, colorB);
            case SWORD -> c = inMask(SWORD_SHAPE, x, y, 3, 12) ? colorB : colorA;
            case PICKAXE -> c = inMask(PICKAXE_SHAPE, x, y, 3, 15) ? colorB : colorA;
            // Inside the mask, diagonals where (x + y) mod 9 is 0 or 1 are white, giving two
            // highlight lines in every nine.
            case DIAMOND -> c = inMask(DIAMOND_SHAPE, x, y, 3, 20) ? (x + y) % 9 < 2 ? 0xffffff : colorB : colorA;
            // Adding H keeps the numerator positive even where the sine pulls y = 0 down by 3.5,
            // so % 2 is never -1. H spans eight bands, so the parity does not change.
            case WAVE -> c = Mth.floor((y + Mth.sin(x * 0.45f) * 3.5f + H) / 8) % 2 == 0 ? colorA : colorB;
            case SUNSET -> c = sunsetColor(x, y, colorA, colorB);
            case SPLIT -> c = x < W / 2 ? colorA : colorB;
            // Bands run diagonally, with x counted at half weight. For (20, 30) the index is (30 +
            // 10) * 7 / 84 = 3, the fourth colour; the far corner (39, 63) gives 574 / 84 = 6, the
            // last.
            case RAINBOW -> c = RAINBOW_COLORS[Math.min(RAINBOW_COLORS.length - 1, (y + x / 2) * RAINBOW_COLORS.length / (H + W / 2))];
            case BUNNIES -> c = bunniesColor(x, y, colorA, colorB);
            case CAMO -> c = camoColor(x, y, colorA, colorB);
            case SCALES -> c = scalesColor(x, y, colorA, colorB);
            // Three horizontal bands of 21, 22 and 21 rows.
            case GERMANY -> c = y < 21 ? 0x1A1A1A : (y < 43 ? 0xDD0000 : 0xFFCE00);
            case AUSTRIA -> c = y < 21 || y >= 43 ? 0xED2939 : 0xffffff;
            case SWITZERLAND -> {
                // The cross is centred on x 19.5 and y 27.5. Its vertical arm covers x 16..23 and
                // y 17..38, and its horizontal arm covers x 9..30 and y 24..31.
                boolean cross = Math.abs(x - W / 2f + 0.5f) < 3.6f && Math.abs(y - 27.5f) < 11.0f
                        || Math.abs(x - W / 2f + 0.5f) < 11.0f && Math.abs(y - 27.5f) < 3.6f;
                c = cross ? 0xffffff : 0xDA291C;
            }
            case USA -> c = usaColor(x, y);
            case UK -> c = ukColor(x, y);
            // Vertical bands of 13, 14 and 13 columns.
            case FRANCE -> c = x < 13 ? 0x0055A4 : (x < 27 ? 0xffffff : 0xEF4135);
            case ITALY -> c = x < 13 ? 0x009246 : (x < 27 ? 0xffffff : 0xCE2B37);
            // The middle band covers y 16..47, half the height, with 16 rows of the outer colour
            // above and below it.
            case SPAIN -> c = y >= H / 4 && y < H * 3 / 4 ? 0xF1BF00 : 0xAA151B;
            case NETHERLANDS -> c = y < 21 ? 0xAE1C28 : (y < 43 ? 0xffffff : 0x21468B);
            case POLAND -> c = y < H / 2 ? 0xffffff : 0xDC143C;
            case TURKEY -> c = turkeyColor(x, y);
            case DOTS -> {
                // 10-pixel cells, each with a dot of radius 3 at its centre. Odd columns of cells
                // are moved down 5 pixels, so the dots sit staggered.
                int cellX = Math.floorDiv(x, 10), px = Math.floorMod(x, 10) - 5;
                int py = Math.floorMod(y + (cellX % 2) * 5, 10) - 5;
                c = px * px + py * py <= 9 ? colorB : colorA;
            }
            case ARGYLE -> {
                // ax and ay are distances from the centre of each 16-pixel tile. ax + ay < 8 is a
                // diamond in colorB, and ax == ay draws brighter diagonal lines across the
                // pattern.
                int ax = Math.abs(Math.floorMod(x, 16) - 8), ay = Math.abs(Math.floorMod(y, 16) - 8);
                c = Math.abs(ax - ay) == 0 ? shadeColor(colorB, 1.3f) : (ax + ay < 8 ? colorB : colorA);
            }
            // Diagonal stripes 8 pixels wide, repeating every 16.
            case HAZARD -> c = Math.floorMod(x + y, 16) < 8 ? colorA : colorB;
            case BRICKS -> {
                // Courses 6 pixels high with bricks 12 wide; odd courses are shifted by 6. Mortar
                // is the last row of each course and column 11 of each brick, so row 0 has joints
                // at x 11, 23 and 35, and row 7 at x 5, 17 and 29. The hash shades each brick
                // between 0.85 and about 1.15.
                int row6 = y / 6, hx = x + row6 % 2 * 6;
                c = y % 6 == 5 || hx % 12 == 11 ? colorB
                        : shadeColor(colorA, 0.85f + 0.3f * (hash(hx / 12, row6) % 100) / 100f);
            }
            case TARGET -> {
                // Rings 4.75 pixels wide around (19.5, 30.5) out to radius 19. Ring indices 0 and
                // 2 take colorB, 1 and 3 take colorA, and everything beyond radius 19 is colorA.
                float dist = (float) Math.hypot(x - W / 2f + 0.5f, y - 30.5f);
                c = dist < 19.0f && (int) (dist / 4.75f) % 2 == 0 ? colorB : colorA;
            }
            case YINYANG -> c = yinYangColor(x, y, colorA, colorB);
            case SMILEY -> c = smileyColor(x, y, colorA, colorB);
            // Horizontal 8-pixel bands bent into zigzags that repeat every 10 columns and rise by
            // up to 10 pixels.
            case ZIGZAG -> c = Math.floorDiv(y + Math.abs(Math.floorMod(x, 10) - 5) * 2, 8) % 2 == 0 ? colorA : colorB;
            case PLAID -> {
                // Tartan with a 14-pixel repeat, where offsets 0..4 in each direction are warp
                // bands. Where two bands cross, the accent is darkened. Where no band lies, colorA
                // gets a light line at offset 9. Under exactly one band, pixels alternate between
                // colorB and a half mix.
                int sub = 14, span = 5;
                boolean vWarp = Math.floorMod(x, sub) < span, hWarp = Math.floorMod(y, sub) < span;
                boolean vWeft = Math.floorMod(x, sub) == sub - span, hWeft = Math.floorMod(y, sub) == sub - span;
                c = vWarp && hWarp ? shadeColor(colorB, 0.7f)
                        : !vWarp && !hWarp ? (vWeft || hWeft ? shadeColor(colorA, 1.45f) : colorA)
                        : (x + y) % 2 == 0 ? colorB : blendColor(0.5f, colorA, colorB);
            }
            case HEARTS -> {
                // Cells are 14 wide and 12 tall, starting at (2, 2), and odd rows are shifted by
                // 7. The 5 by 4 heart at scale 2 fills local x 2..11 and y 2..9 of each cell,
                // leaving 4-pixel gaps.
                int spacing = 12, row = Math.floorDiv(y - 2, spacing), shift = Math.floorMod(row, 2) * 7;
                c = maskChar(SMALL_HEART_SHAPE, Math.floorMod(x - 2 - shift, 14),
                        Math.floorMod(y - 2, spacing), 2, 2, 2) != 0 ? colorB : colorA;
            }
            case HONEYCOMB -> {
                // Hex cells about 7 pixels across. Values under 0.1 are walls. Elsewhere the shade
                // rises from 0.9 at the wall to 0.9 + 0.25 * 0.4 * 2.5 = 1.15 at a cell centre,
                // where hexDistance returns 0.5.
                float s = 7f, fx = (x + 0.5f) / s, fy = (y + 0.5f) / s;
                float hv = hexDistance(fx, fy);
                c = hv < 0.1f ? colorB : shadeColor(colorA, 0.9f + 0.25f * (hv - 0.1f) * 2.5f);
            }
            case TRIANGLES -> {
                // Rows of 8-pixel triangles, with odd rows shifted by half a triangle. The allowed
                // half-width is (row offset + 1) * 0.5, so the top row of a triangle is empty, the
                // next holds x offsets 3 and 4, and the last fills all 8. The hash shades each
                // triangle 0.7, 0.9 or 1.1.
                int tw = 8, trow = y / tw, tx = x + trow % 2 * (tw / 2);
                float tdist = Math.abs(Math.floorMod(tx, tw) - 3.5f);
                c = tdist < (y % tw + 1) * 0.5f
                        ? shadeColor(colorB, 0.7f + 0.2f * (hash(Math.floorDiv(tx, tw), trow) % 3)) : colorA;
            }
            case TIGER -> {
                // The stripe phase runs down the tile with a sine wobble whose sign flips at the
                // centre column, which mirrors the stripes left and right.
                float tig = y * 0.17f + 0.8f * Mth.sin(x * 0.21f) * (x < W / 2 ? 1 : -1) + 0.3f * Mth.sin(y * 0.4f + x * 0.3f);
                // Stripes lie where the fractional phase is near 0.5. The allowed gap grows from
                // 0.05 at the centre to about 0.245 at the edge columns, so stripes thicken
                // outward.
                c = Math.abs(Mth.frac(tig) - 0.5f) < 0.05f + 0.2f * Math.abs(x - W / 2f + 0.5f) / (W / 2f) ? colorB : colorA;
            }
            // Two warped sine fields are summed, and pixels where the sum exceeds 0.75 form the
            // colorB patches.
            case COW -> c = Mth.sin(x * 0.23f + Mth.sin(y * 0.17f) * 2.3f)
                    + Mth.sin(y * 0.19f + Mth.sin(x * 0.13f + 1.3f) * 2.1f) > 0.75f ? colorB : colorA;
            case STARS -> {
                int st = 8;
                int scx = Math.floorDiv(x, st), scy = Math.floorDiv(y, st);
                // One candidate star per 8-pixel cell, placed at offset 2..5 on each axis by the
                // cell hash; cells whose hash is divisible by 3 stay empty. A star is a plus shape
                // of Manhattan radius 1 with a paler centre.
                int hs = hash(scx, scy), ox = scx * st + 2 + hs % 4, oy = scy * st + 2 + hs / 7 % 4;
                int dist = Math.abs(x - ox) + Math.abs(y - oy);
                c = hs % 3 != 0 && dist <= 1 ? (dist == 0 ? blendColor(0.5f, colorB, 0xffffff) : colorB) : colorA;
            }
            case CLOUDS -> c = cloudColor(x, y, colorA, colorB);
            case WATERMELON -> {
                // The last 9 rows are rind: y 58..63 in colorB and y 55..57 blended three quarters
                // of the way to white. Above that, seeds are two-pixel vertical pairs at columns 3
                // and 7 of every 8, drawn only where y < 50.
                if (y >= H - 9) {
                    c = y >= H - 6 ? colorB : blendColor(0.75f, colorB, 0xffffff);
                } else {
                    c = (y < 50 && (x % 8 == 3 && y % 10 == 4 || x % 8 == 7 && y % 10 == 9
                            || x % 8 == 3 && y % 10 == 5 || x % 8 == 7 && y % 10 == 0)) ? 0x2A1A14 : colorA;
                }
            }
            case TNT -> {
                // The label band covers y 21..42, with its first and last rows darkened. TNT_SHAPE
                // at scale 3 is 36 pixels wide, so inMask places it at x 2..37 and y 25..39.
                // Outside the band, every 8 columns get one darker and one lighter stripe.
                int ty = 21;
                boolean bandI = y >= ty && y < ty + 22;
                if (bandI) {
                    c = inMask(TNT_SHAPE, x, y, 3, 25) ? 0x1a1a1a
                            : (y == ty || y == ty + 21 ? shadeColor(colorB, 0.7f) : colorB);
                } else {
                    c = x % 8 == 7 ? shadeColor(colorA, 0.62f) : (x % 8 == 3 ? shadeColor(colorA, 1.18f) : colorA);
                }
            }
            // Cross-multiplication compares the pixel centre with the diagonal from (0, 0) to (40,
            // 64) without dividing; the lower-left half takes colorB.
            case DIAGONAL -> c = (x + 0.5f) * H < (y + 0.5f) * W ? colorB : colorA;
            // colorA in the top-left and bottom-right quarters.
            case QUARTERS -> c = (x < W / 2) == (y < H / 2) ? colorA : colorB;
            case DITHER -> {
                float graduation = (y + 0.5f) / H;
                // Graduation grows from 0 at the top to 1 at the bottom and is scaled to about
                // 0..17 before it is compared with the threshold. At y = 0 the value is about
                // -0.37, so no cell switches. At y = 31 it is about 7.87, so the eight cells with
                // thresholds 0..7 take colorB. At y = 63 it is about 16.37, above every threshold.
                c = graduation * (BAYER.length + 1) - 0.5f > BAYER[(y & 3) * 4 + (x & 3)] ? colorB : colorA;
            }
            case EMERALD -> {
                // The mask is 9 cells at scale 3, so it spans x 6..32 and y 20..43.
                boolean mm = inMask(EMERALD_SHAPE, x, y, 3, 20);
                if (!mm) { c = colorA; break; }
                boolean facet = Math.abs(x - W / 2f + 0.5f) < 7.5f && Math.abs(y - H / 2f + 0.5f) < 6.0f;
                // Brightness falls linearly from 1.25 at the mask corner (6, 20) to about 0.54 at
                // (32, 43). The inner facet adds 0.12 and the outer ring subtracts it. A 3 by 3
                // white highlight sits at x 12..14, y 27..29.
                float emShade = 1.25f - ((x - 6) + (y - 20)) / 52f * 0.75f;
                c = x >= 12 && x < 15 && y >= 27 && y < 30 ? 0xffffff : shadeColor(colorB, facet ? emShade + 0.12f : emShade - 0.12f);
            }
            case ANCHOR -> c = inMask(ANCHOR_SHAPE, x, y, 3, 12) ? colorB : colorA;
            case POTION -> {
                // The mask spans x 6..32 and y 14..49 at scale 3. A '.' cell or a pixel outside
                // the mask gives 0, which falls through to colorA.
                char g = maskChar(POTION_SHAPE, x, y, 6, 14, 3);
                c = g == 'c' ? 0xB98A5A
                        : g == 'g' ? blendColor(0.55f, colorB, 0xffffff)
                        : g == 'l' ? colorB : g == 'o' ? 0xffffff : colorA;
            }
            case SHIELD -> {
                if (!inMask(SHIELD_SHAPE, x, y, 3, 14)) { c = colorA; break; }
                // A pixel counts as edge when any point 2 pixels left, right, up or down leaves
                // the mask, which gives a darkened rim about 2 pixels wide. Inside the rim, a
                // colorA cross runs down x 18..21 above y 44 and across y 24..27.
                boolean edge = !(inMask(SHIELD_SHAPE, x - 2, y, 3, 14) && inMask(SHIELD_SHAPE, x + 2, y, 3, 14)
                        && inMask(SHIELD_SHAPE, x, y - 2, 3, 14) && inMask(SHIELD_SHAPE, x, y + 2, 3, 14));
                c = edge ? shadeColor(colorB, 0.62f)
                        : (Math.abs(x - W / 2f + 0.5f) < 2.5f && y < 44 || Math.abs(y - 25.5f) < 2.5f ? colorA : colorB);
            }
            case TREE -> {
                // Mask rows 10 to 12 land on y 42..50, so y >= 42 inside the mask gets the trunk
                // colour. Foliage pixels where (x + 2y) mod 7 is 0 are brightened. Outside the
                // mask, rows from y 51 down are white.
                if (inMask(TREE_SHAPE, x, y, 3, 12)) {
                    c = y >= 42 ? 0x7A4A28 : ((x + y * 2) % 7 == 0 ? shadeColor(colorB, 1.3f) : colorB);
                } else {
                    c = y >= H - 13 ? 0xffffff : colorA;
                }
            }
            case NOTE -> c = inMask(NOTE_SHAPE, x, y, 3, 15) ? colorB : colorA;
            case CAT -> {
                // maskChar returns 0 both for '.' and for pixels outside the mask, and both give
                // colorA; 'o' and 'n' cells get fixed colours and '#' cells get colorB.
                char g = maskChar(CAT_SHAPE, x, y, 3, 18, 3);
                c = g == 0 ? colorA : g == 'o' ? 0x1a1a1a : g == 'n' ? 0xFF8FA8 : colorB;
            }
            case GHOST -> {
                char g = maskChar(GHOST_SHAPE, x, y, 6, 15, 3);
                // Background speckles, one 2 by 2 block in 65, are colorA brightened 2.2 times.
                c = g == 0 ? shouldSpeckle(x, y, 13) ? shadeColor(colorA, 2.2f) : colorA : g == 'o' ? 0x1a1a1a : colorB;
            }
            case ALIEN -> {
                char g = maskChar(ALIEN_SHAPE, x, y, 3, 18, 3);
                // White speckles, one 2 by 2 block in 45, appear only in the background.
                c = g == 0 ? (shouldSpeckle(x, y, 9) ? 0xffffff : colorA) : g == 'o' ? 0x10141C : colorB;
            }
            // A disc of radius 11 centred on (19.5, 31.5), the middle of the tile.
            case JAPAN -> c = Math.hypot(x - 19.5, y - 31.5) < 11.0 ? 0xBC002D : 0xffffff;
            // A field at x 9..30 between outer bands. The maple mask at scale 2 spans x 11..28 and
            // y 22..41.
            case CANADA -> c = x >= 9 && x < 31
                    ? (maskChar(MAPLE_SHAPE, x, y, 11, 22, 2) != 0 ? 0xD52B1E : 0xffffff) : 0xD52B1E;
            case BRAZIL -> c = brazilColor(x, y);
            // SWEDEN, NORWAY, DENMARK and FINLAND centre their vertical arm at x 13.5, left of the
            // tile middle, and their horizontal arm at y 31.5. Here each arm is 6 pixels wide: x
            // 11..16 and y 29..34.
            case SWEDEN -> c = Math.abs(x - 13.5f) < 3.0f || Math.abs(y - 31.5f) < 3.0f ? 0xFECC02 : 0x006AA7;
            // Two nested crosses: pixels within 2 of a centre line take the inner colour and
            // pixels within 4 take white, so the inner arm covers x 12..15 inside the white x
            // 10..17.
            case NORWAY -> c = Math.abs(x - 13.5f) < 2.0f || Math.abs(y - 31.5f) < 2.0f ? 0x00205B
                    : (Math.abs(x - 13.5f) < 4.0f || Math.abs(y - 31.5f) < 4.0f ? 0xffffff : 0xBA0C2F);
            case DENMARK -> c = Math.abs(x - 13.5f) < 3.0f || Math.abs(y - 31.5f) < 3.0f ? 0xffffff : 0xC8102E;
            case FINLAND -> c = Math.abs(x - 13.5f) < 3.5f || Math.abs(y - 31.5f) < 3.5f ? 0x003580 : 0xffffff;
            case BELGIUM -> c = x < 13 ? 0x1A1A1A : (x < 27 ? 0xFDDA24 : 0xEF3340);
            case IRELAND -> c = x < 13 ? 0x169B62 : (x < 27 ? 0xffffff : 0xFF883E);
            case PORTUGAL -> {
                // A ring of radius 6.5 around (15.5, 31.5) with a white core of radius 3.6; the
                // background splits at x 16.
                double dist = Math.hypot(x - 15.5, y - 31.5);
                c = dist < 6.5 ? (dist < 3.6 ? 0xffffff : 0xFFE900) : (x < 16 ? 0x046A38 : 0xDA291C);
            }
            case GREECE -> c = greeceColor(x, y);
            case RAINBOW_WAVE -> c = rainbowWaveColor(x, y, animTime);
            case FIRE -> c = fireColor(x, y, colorA, colorB, animTime);
            case LAVA -> c = lavaColor(x, y, colorA, colorB, animTime);
            case OCEAN -> c = oceanColor(x, y, colorA, colorB, animTime);
            case AURORA -> c = auroraColor(x, y, colorA, colorB, animTime);
            case SNOWFALL -> c = snowfallColor(x, y, colorA, colorB, animTime);
            case MATRIX -> c = matrixColor(x, y, colorA, colorB, animTime);
            case PULSE -> c = pulseColor(x, y, colorA, colorB, animTime);
            case PORTAL -> c = portalColor(x, y, colorA, colorB, animTime);
            case LOADING -> c = loadingColor(x, y, colorA, colorB, animTime);
            case EQUALIZER -> c = equalizerColor(x, y, colorA, colorB, animTime);
            case HEARTBEAT -> c = heartbeatColor(x, y, colorA, colorB, animTime);
            case STARFIELD -> c = starfieldColor(x, y, colorA, colorB, animTime);
            case GLITCH -> c = glitchColor(x, y, colorA, colorB, animTime);
            case DISCO -> {
                // Each 8-pixel cell gets a hue from its hash that drifts by 0.01 per time unit and
                // a brightness that pulses between 0.1 and 1.0. The last row and column of each
                // cell are drawn at value 0.12 and form a grid.
                int cell = hash(x / 8, y / 8);
                float brightness = 0.55f + 0.45f * Mth.sin(animTime * 0.3f + cell % 7);
                c = Mth.hsvToRgb(Mth.frac(cell % 100 / 100f + animTime * 0.01f), 0.8f, x % 8 == 7 || y % 8 == 7 ? 0.12f : brightness) & 0xffffff;
            }
            case RAIN -> c = rainColor(x, y, colorA, colorB, animTime);
            case PLASMA -> c = plasmaColor(x, y, colorA, colorB, animTime);
            case LAVALAMP -> c = lavaLampColor(x, y, colorA, colorB, animTime);
            case FIREWORKS -> c = fireworksColor(x, y, colorA, colorB, animTime);
            case SNAKE -> c = snakeColor(x, y, colorA, colorB, animTime);
            case RADAR -> c = radarColor(x, y, colorA, colorB, animTime);
            case BUBBLES -> c = bubblesColor(x, y, colorA, colorB, animTime);
            case PONG -> c = pongColor(x, y, colorA, colorB, animTime);
            case WARP -> c = warpColor(x, y, colorA, colorB, animTime);
            case CONFETTI -> c = confettiColor(x, y, colorA, animTime);
            // Reached only by the constants declared before PLAIN, which have no branch of their
            // own.
            default -> c = colorA;
        }
        return c;
    }

    /**
     * Mixes two RGB colours in sRGB space with progress clamped to 0..1, so 0 gives colorA and 1
     * gives colorB. Alpha is forced opaque for the mix and stripped from the result.
     */
    private static int blendColor(float progress, int colorA, int colorB) {
        return ARGB.srgbLerp(Mth.clamp(progress, 0f, 1f), 0xff000000 | colorA, 0xff000000 | colorB) & 0xffffff;
    }

    /**
     * Multiplies the RGB channels by amount through ARGB.scaleRGB: amounts below 1 darken, amounts
     * above 1 brighten, and the result has no alpha bits.
     */
    private static int shadeColor(int color, float amount) {
        return ARGB.scaleRGB(0xff000000 | color, amount) & 0xffffff;
    }

    /**
     * Returns the mask character at the cell that holds (x, y), or 0 for '.' and for any pixel
     * outside the mask. xOfs and yOfs place the mask's top-left corner, and scale is the cell size
     * in pixels.
     */
    private static char maskChar(String[] rows, int x, int y, int xOfs, int yOfs, int scale) {
        // floorDiv rounds toward negative infinity, so with scale 3 a pixel one left of xOfs gets
        // cell -1 and is rejected; plain division would give 0 and hit the first column.
        int cx = Math.floorDiv(x - xOfs, scale), cy = Math.floorDiv(y - yOfs, scale);
        // The length is checked row by row, so rows of different lengths never index past their
        // end.
        if (cy < 0 || cy >= rows.length || cx < 0 || cx >= rows[cy].length()) return 0;
        char ch = rows[cy].charAt(cx);
        return ch == '.' ? 0 : ch;
    }

    // The shape is centred horizontally on the 40 pixel wide tile.
    private static boolean inMask(String[] shape, int x, int y, int scale, int yOfs) {
        // The offset comes from the first row's width. The heart mask is 11 cells at scale 3, 33
        // pixels wide, so it starts at x 3 and ends at x 35.
        int xofs = (W - shape[0].length() * scale) / 2, cx = Math.floorDiv(x - xofs, scale), cy = Math.floorDiv(y - yOfs, scale);
        return cy >= 0 && cy < shape.length && cx >= 0 && cx < shape[cy].length() && shape[cy].charAt(cx) == '#';
    }

    private static boolean shouldSpeckle(int x, int y, int sparsity) {
        // Speckles are chosen per 2 by 2 block, so each lit speckle is a 2 by 2 square; sparsity 9
        // lights one block in 45.
        return hash(x / 2, y / 2) % (sparsity * 5) == 0;
    }

    // Deterministic non-negative integer hash of a cell coordinate.
    private static int hash(int a, int b) {
        // Java int multiplication wraps on overflow, which scrambles the bits. The xor-shifts fold
        // high bits into low ones, and the final mask clears the sign bit so callers can apply %
        // without getting negative results.
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7fffffff;
    }

    /**
     * Three sines give each column a flame height between 3 and 41 pixels, and heat runs from 0 at
     * the flame tip to 1 at the bottom row. Above the tip the pixel is colorA. Inside the flame,
     * the colour moves from colorB toward a pale tone once heat passes 0.45, capped at 0.85. For a
     * height of 22 at y = 63, heat is 21 / 22, about 0.95, and the mix is 0.8.
     */
    private static int flameColor(int x, int y, int colorA, int colorB) {
        float lick = 22.0f + 9.0f * Mth.sin(x * 0.55f) + 6.0f * Mth.sin(x * 1.3f + 1.7f) + 4.0f * Mth.sin(x * 2.9f + 0.4f);
        float heat = (y - (H - lick)) / lick;
        if (heat <= 0) return colorA;
        return ARGB.srgbLerp(Mth.clamp((heat - 0.45f) * 1.6f, 0f, 0.85f), colorB, 0xfff3c4) & 0xffffff;
    }

    /**
     * arm lies in 0..1 and comes from two crossed sines. The base is colorA, darkened toward the
     * bottom down to 0.65, mixed toward colorB by arm squared times 0.55. About 2 pixels in 97
     * become stars: hash residue 0 gives white and residue 1 a pale accent.
     */
    private static int galaxyColor(int x, int y, int colorA, int colorB) {
        float arm = 0.5f + 0.5f * Mth.sin(x * 0.21f + y * 0.11f + 1.3f) * Mth.sin(y * 0.13f - x * 0.07f);
        int haze = ARGB.srgbLerp(arm * arm * 0.55f, ARGB.scaleRGB(0xff000000 | colorA, 1.0f - 0.35f * y / H), 0xff000000 | colorB) & 0xffffff;
        int roll = hash(x, y) % 97;
        return roll == 0 ? 0xffffff : roll == 1 ? ARGB.srgbLerp(0.5f, 0xff000000 | colorB, 0xffffffff) & 0xffffff : haze;
    }

    /**
     * The horizon sits at y 44. Below it, every fourth row from y 45 draws broken reflection
     * streaks over colorA darkened to 0.6; their half-width starts at 13 and shrinks by 1 for
     * every 2 rows. Above it, a sun of radius 10 centred on the horizon shows as a half disc,
     * because rows below the horizon return before the disc test. The sky blends colorA to colorB
     * down to the horizon.
     */
    private static int sunsetColor(int x, int y, int colorA, int colorB) {
        int horizon = H * 11 / 16;
        if (y >= horizon) {
            int row = y - horizon;
            boolean water = y % 4 == 1 && Math.abs(x - W / 2) < 13 - row / 2 && (x + y / 4) % 3 != 0;
            return water ? colorB : ARGB.scaleRGB(0xff000000 | colorA, 0.6f) & 0xffffff;
        }
        if (Math.hypot(x + 0.5 - W / 2.0, y + 0.5 - horizon) < W * 0.25) {
            return ARGB.srgbLerp(0.45f, 0xff000000 | colorB, 0xffffffff) & 0xffffff;
        }
        return ARGB.srgbLerp(y / (float) horizon, 0xff000000 | colorA, 0xff000000 | colorB) & 0xffffff;
    }

    /**
     * The hue changes by about 1.1 full turns from top to bottom, ripples with a sine along x and
     * drifts by 0.012 per time unit. Subtracting the floor wraps it into 0..1 for hsvToRgb.
     */
    private static int rainbowWaveColor(int x, int y, float t) {
        float hue = (y + Mth.sin(x * 0.28f + t * 0.12f) * 4.0f) / 64.0f * 1.1f + x * 0.004f - t * 0.012f;
        return Mth.hsvToRgb(hue - Mth.floor(hue), 0.82f, 1.0f) & 0xffffff;
    }

    /**
     * Works like flameColor, but the sines move with t and the base height is 26, so heights range
     * from 7 to 45. Above the flames, sparse colorB embers appear where y > 14. The hash row
     * shifts by 1.6 per time unit, so each ember rises as t grows. Inside the flames, the mix
     * toward a pale tone starts at heat 0.4 and caps at 0.9.
     */
    private static int fireColor(int x, int y, int colorA, int colorB, float t) {
        float height = 26.0f + 9.0f * Mth.sin(x * 0.55f + t * 0.31f) + 6.0f * Mth.sin(x * 1.3f - t * 0.47f + 1.7f)
                + 4.0f * Mth.sin(x * 2.9f + t * 0.73f);
        float heat = (y - (64.0f - height)) / height;
        if (heat <= 0.0f) {
            return y > 14 && hash(x, Mth.floor(y + t * 1.6f)) % 67 == 0 ? colorB : colorA;
        }
        return ARGB.srgbLerp(Mth.clamp((heat - 0.4f) * 1.7f, 0.0f, 0.9f), 0xff000000 | colorB, 0xfffff3c4) & 0xffffff;
    }

    /**
     * flow lies in -1..1. Above 0.45 the colour moves from colorB toward a pale tone, at most 0.8
     * of the way. Between -0.1 and 0.45 it blends colorA to colorB. Below -0.1 the crust is
     * colorA, shaded 0.8 to 1.0 per 2 by 2 block by the hash.
     */
    private static int lavaColor(int x, int y, int colorA, int colorB, float t) {
        float flow = Mth.sin(x * 0.22f + Mth.sin(y * 0.13f + t * 0.035f) * 2.2f)
                * Mth.sin(y * 0.17f - t * 0.06f + Mth.sin(x * 0.15f) * 1.6f);
        if (flow > 0.45f) {
            return ARGB.srgbLerp((flow - 0.45f) / 0.55f * 0.8f, 0xff000000 | colorB, 0xfffff3b0) & 0xffffff;
        }
        if (flow > -0.1f) {
            return ARGB.srgbLerp((flow + 0.1f) / 0.55f, 0xff000000 | colorA, 0xff000000 | colorB) & 0xffffff;
        }
        return ARGB.scaleRGB(0xff000000 | colorA, 0.8f + hash(x / 2, y / 2) % 5 * 0.05f) & 0xffffff;
    }

    /**
     * Bands repeat every 13 rows, wobble with two sines along x and move down 0.35 rows per time
     * unit. The first 1.6 rows of each band are the crest in colorB and rows up to 3.4 are a 45%
     * mix. The rest is colorA shaded from 1.15 at the top to 0.7 at the bottom.
     */
    private static int oceanColor(int x, int y, int colorA, int colorB, float t) {
        float band = Mth.positiveModulo(y + Mth.sin(x * 0.33f + t * 0.1f) * 3.0f
                + Mth.sin(x * 0.11f - t * 0.06f) * 2.0f - t * 0.35f, 13.0f);
        int depth = ARGB.scaleRGB(0xff000000 | colorA, 1.15f - 0.45f * y / 64.0f);
        if (band < 1.6f) {
            return colorB;
        }
        return (band < 3.4f ? ARGB.srgbLerp(0.45f, depth, 0xff000000 | colorB) : depth) & 0xffffff;
    }

    /**
     * Two curtains with tops near y 9 and y 27, each waving by up to 8 pixels. Below its top, a
     * curtain's glow fades from full to 0 over 21 rows, times a flicker between 0.5 and 1.0, and
     * the brighter curtain wins. The glow colour is colorB with its first HSV component shifted by
     * up to 0.1 along x.
     */
    private static int auroraColor(int x, int y, int colorA, int colorB, float t) {
        int sky = ARGB.scaleRGB(0xff000000 | colorA, 1.0f - 0.3f * y / 64.0f);
        float glow = 0.0f;
        for (int band = 0; band < 2; band++) {
            float top = 9.0f + band * 18.0f + Mth.sin(x * 0.19f + t * 0.045f + band * 2.1f) * 6.0f
                    + Mth.sin(x * 0.47f - t * 0.03f) * 2.0f;
            if (y >= top) {
                float flicker = 0.75f + 0.25f * Mth.sin(x * 1.1f + t * 0.2f + band);
                glow = Math.max(glow, Math.max(0.0f, 1.0f - (y - top) / 21.0f) * flicker);
            }
        }
        // Stars appear only where the glow is below 0.15, on one pixel in 83, and blink off
        // whenever their sine falls to -0.3 or lower.
        if (glow < 0.15f && hash(x, y) % 83 == 0) {
            return Mth.sin(t * 0.25f + hash(x, y) % 7) > -0.3f ? 0xffffff : sky & 0xffffff;
        }
        float[] hsv = CosmeticTextures.rgbToHsv(colorB);
        return ARGB.srgbLerp(glow * 0.9f, sky,
                0xff000000 | CosmeticTextures.hsvToRgbInt(hsv[0] + 0.1f * Mth.sin(x * 0.12f + t * 0.02f), hsv[1], hsv[2])) & 0xffffff;
    }

    private static int snowfallColor(int x, int y, int colorA, int colorB, float t) {
        // The ground surface lies near y 58 with up to 3 pixels of ripple; its first 1.5 rows are
        // full colorB and the rest is shaded 0.9.
        float ground = 58.0f + Mth.sin(x * 0.4f) * 1.5f + Mth.sin(x * 0.13f + 1.0f) * 1.5f;
        if (y >= ground) {
            return ARGB.scaleRGB(0xff000000 | colorB, y - ground < 1.5f ? 1.0f : 0.9f) & 0xffffff;
        }
        // Layers run from 2 down to 0 and the first hit returns, so layer 2 is drawn in front: it
        // has 11-pixel cells, the fastest fall of 0.79 rows per time unit and 2 by 2 flakes.
        // Adding layer * 31 to the cell column keeps layers from sharing hashes, two cells in
        // three hold a flake, and layer 0 flakes are half mixed with colorA.
        for (int layer = 2; layer >= 0; layer--) {
            int cell = 7 + layer * 2;
            float fy = y - t * (0.35f + layer * 0.22f);
            float fx = x + Mth.sin(fy * 0.08f + layer) * 1.5f;
            int h = hash(Mth.floor(fx / cell) + layer * 31, Mth.floor(fy / cell));
            int dx = Mth.floor(Mth.positiveModulo(fx, cell)) - h % (cell - 1);
            int dy = Mth.floor(Mth.positiveModulo(fy, cell)) - h / 16 % (cell - 1);
            int size = layer == 2 ? 1 : 0;
            if (h % 3 != 0 && dx >= 0 && dx <= size && dy >= 0 && dy <= size) {
                return (layer == 0 ? ARGB.srgbLerp(0.5f, 0xff000000 | colorA, 0xff000000 | colorB) : colorB) & 0xffffff;
            }
        }
        return ARGB.scaleRGB(0xff000000 | colorA, 1.1f - 0.25f * y / 64.0f) & 0xffffff;
    }

    /**
     * Columns are 3 pixels wide, and the third pixel is always colorA as a gap. Each column's head
     * moves down at 0.5 to 1.06 rows per time unit from a hash-chosen start and wraps every 76
     * rows, so for 12 of those rows the head is below the tile. Pixels 0 to 32 above the head are
     * lit, fading from colorB to colorA, and the first 2 are near white.
     */
    private static int matrixColor(int x, int y, int colorA, int colorB, float t) {
        int column = x / 3;
        if (x % 3 == 2) {
            return colorA;
        }
        int h = hash(column, 7);
        int period = 76;
        float trail = Mth.positiveModulo(t * (0.5f + h % 5 * 0.14f) + h % period, period) - y;
        if (trail < 0.0f || trail > 32.0f) {
            return colorA;
        }
        // The hash knocks out one lit pixel in four so the trail looks like glyphs. In half of the
        // 3-row blocks, chosen per column by hash, the knocked-out pattern changes every 6 time
        // units.
        if (hash(x + column * 13, y / 3 * 7 + Mth.floor(t / 6.0f) * (hash(column, y / 3) % 2)) % 4 == 0) {
            return colorA;
        }
        if (trail < 2.0f) {
            return ARGB.srgbLerp(0.7f, 0xff000000 | colorB, 0xffffffff) & 0xffffff;
        }
        return ARGB.srgbLerp(trail / 32.0f, 0xff000000 | colorB, 0xff000000 | colorA) & 0xffffff;
    }

    /**
     * A solid core of radius 4.5 sits at (20, 28) in pixel-centre coordinates. Vertical distances
     * are shrunk by 0.85, so shapes stretch taller. Rings are 16 pixels apart and move outward by
     * 0.56 pixels per time unit. The fourth power sharpens each ring, and the clamp fades rings to
     * nothing near distance 50.
     */
    private static int pulseColor(int x, int y, int colorA, int colorB, float t) {
        float dist = (float) Math.hypot(x + 0.5 - 20.0, (y + 0.5 - 28.0) * 0.85);
        if (dist < 4.5f) {
            return ARGB.srgbLerp(0.5f, 0xff000000 | colorB, 0xffffffff) & 0xffffff;
        }
        float ring = 1.0f - Mth.frac(dist / 16.0f - t * 0.035f);
        return ARGB.srgbLerp(ring * ring * ring * ring * Mth.clamp(1.15f - dist / 44.0f, 0.0f, 1.0f), 0xff000000 | colorA,
                0xff000000 | colorB) & 0xffffff;
    }

    /**
     * Centred at (20, 32), with vertical distance scaled by 0.7. Sparkles use polar cells of
     * roughly 9 per radian and 2 pixels of radius, and one cell in 31 sparkles. Because the radial
     * key is dist * 0.5 + 0.12t, each sparkle moves inward by 0.24 pixels per time unit. Elsewhere
     * two spiral sines set the mix from colorA to colorB.
     */
    private static int portalColor(int x, int y, int colorA, int colorB, float t) {
        float dx = x + 0.5f - 20.0f;
        float dy = (y + 0.5f - 32.0f) * 0.7f;
        float dist = Mth.sqrt(dx * dx + dy * dy);
        float angle = (float) Mth.atan2(dy, dx);
        if (hash(Mth.floor(angle * 9.0f), Mth.floor(dist * 0.5f + t * 0.12f)) % 31 == 0) {
            return ARGB.srgbLerp(0.6f, 0xff000000 | colorB, 0xffffffff) & 0xffffff;
        }
        return ARGB.srgbLerp(Mth.clamp((Mth.sin(angle * 3.0f + dist * 0.42f - t * 0.11f) * 0.6f
                + Mth.sin(dist * 0.6f + t * 0.07f + angle) * 0.4f) * 0.5f + 0.5f, 0.0f, 1.0f), 0xff000000 | colorA,
                0xff000000 | colorB) & 0xffffff;
    }

    /**
     * Cells are 14 wide and 12 tall, starting at y 3, with odd rows shifted 7 columns. Where
     * (column + 2 * row) mod 4 is 3, one cell in four along each row, the cell holds the small
     * heart at local (4, 3) instead of the bunny at local (3, 1).
     */
    private static int bunniesColor(int x, int y, int colorA, int colorB) {
        int row = Math.floorDiv(y - 3, 12);
        int shifted = x + 2 - Math.floorMod(row, 2) * 7;
        int column = Math.floorDiv(shifted, 14);
        int cellX = Math.floorMod(shifted, 14);
        int cellY = Math.floorMod(y - 3, 12);
        if (Math.floorMod(column + row * 2, 4) == 3) {
            return maskChar(SMALL_HEART_SHAPE, cellX, cellY, 4, 3, 1) != 0 ? blendColor(0.6f, colorA, 0xff4d7a) : colorA;
        }
        char g = maskChar(BUNNY_SHAPE, cellX, cellY, 3, 1, 1);
        return g == 0 ? colorA : g == 'o' ? 0x4a3540 : g == 'n' ? blendColor(0.6f, colorA, 0xff4d7a) : colorB;
    }

    /**
     * Three tones come from two warped sine fields. The first field above 1 gives colorB, the
     * second above 1.05 gives a half mix with a fixed light colour, and the first below -1 darkens
     * colorA to 0.7.
     */
    private static int camoColor(int x, int y, int colorA, int colorB) {
        float blot = Mth.sin(x * 0.31f + Mth.sin(y * 0.21f) * 2.1f)
                + Mth.sin(y * 0.27f + Mth.sin(x * 0.17f + 1.3f) * 1.9f);
        if (blot > 1.0f) {
            return colorB;
        }
        if (Mth.sin(x * 0.19f - y * 0.23f + 2.0f) + Mth.sin(y * 0.13f + Mth.sin(x * 0.29f) * 1.5f + 4.0f) > 1.05f) {
            return blendColor(0.5f, colorA, 0xd8cfa6);
        }
        return blot < -1.0f ? shadeColor(colorA, 0.7f) : colorA;
    }

    /**
     * Scales are circles of radius 4.7 centred on y = row * 5 and spaced 8 apart, with odd rows
     * moved 4 to the right. The loop tests the row above, the current row and the row below in
     * that order, and the first circle that holds the pixel wins. The part of each rim between
     * radius 3.7 and 4.7 below the centre is colorB. The inside brightens from 0.66 at the centre
     * toward 1.0 at the rim. Gaps are colorA at 0.55.
     */
    private static int scalesColor(int x, int y, int colorA, int colorB) {
        for (int row = Math.floorDiv(y, 5) - 1; row <= Math.floorDiv(y, 5) + 1; row++) {
            int offset = Math.floorMod(row, 2) * 4;
            double dist = Math.hypot(x + 0.5 - (Math.floorDiv(x - offset, 8) * 8 + offset + 4), y + 0.5 - row * 5);
            if (dist < 4.7) {
                return dist > 3.7 && y + 0.5 > row * 5 ? colorB : shadeColor(colorA, 0.66f + 0.34f * (float) (dist / 4.7));
            }
        }
        return shadeColor(colorA, 0.55f);
    }

    /**
     * The canton covers x 0..21 and y 0..29, with dots where x and y are both 1 or both 3 mod 4.
     * Elsewhere x * 13 / 40 gives 13 vertical stripes along the tall axis: x 0..3 is stripe 0 and
     * x 4 is stripe 1. Even stripes take the first colour.
     */
    private static int usaColor(int x, int y) {
        if (x < 22 && y < 30) {
            return x % 4 == 1 && y % 4 == 1 || x % 4 == 3 && y % 4 == 3 ? 0xffffff : 0x3C3B6E;
        }
        return x * 13 / 40 % 2 == 0 ? 0xB22234 : 0xffffff;
    }

    private static int loadingColor(int x, int y, int colorA, int colorB, float t) {
        // The percent cycles every 200 time units. It climbs from 0 to 99 over the first 110,
        // rounding half up so a phase of 55 gives 50, holds 99 until 160, then shows 100.
        float phase = t % 200.0f;
        int percent = phase < 110.0f ? Math.round(phase / 110.0f * 99.0f) : phase < 160.0f ? 99 : 100;
        // LOADING is drawn at scale 1 from (3, 17), seven glyphs of 3 columns plus a gap, so it
        // ends at x 29.
        if (drawsGlyph(LOADING_GLYPHS, x, y, 3, 17, 1)) {
            return 0xffffff;
        }
        // Up to three dots at x 31, 33 and 35 on row 21; the count steps through 0, 1, 2, 3 every
        // 8 time units.
        if (y == 21 && x >= 31 && x <= 35 && x % 2 == 1 && (x - 31) / 2 < Mth.floor(t / 8.0f) % 4) {
            return 0xffffff;
        }
        // The bar frame spans x 4..35 and y 27..36 with a one-pixel colorB border. Inside,
        // segments 3 pixels wide with 1-pixel gaps fill the first 28 * percent / 100 pixels, so 50
        // percent fills 14. A highlight sweeps across at 0.9 pixels per time unit and reaches a
        // 0.5 mix with white at its centre.
        if (x >= 4 && x < 36 && y >= 27 && y < 37) {
            if (x != 4 && x != 35 && y != 27 && y != 36) {
                boolean filled = x >= 6 && x < 34 && y >= 29 && y < 35 && (x - 6) % 4 != 3 && x - 6 < 28 * percent / 100;
                return filled
                        ? blendColor(Math.max(0.0f, 0.5f - Math.abs(x - 6 - t * 0.9f % 44.0f) * 0.12f), colorB, 0xffffff)
                        : colorA;
            }
            return colorB;
        }
        // The number is drawn at scale 2 from y 43. At 100 it blinks between colorB and white
        // every 5 time units.
        if (drawsPercent(percent, x, y, 43, 2)) {
            return percent == 100 && Mth.floor(t / 5.0f) % 2 == 0 ? colorB : 0xffffff;
        }
        // Background scanlines: odd rows are darkened to 0.88.
        return y % 2 == 0 ? colorA : shadeColor(colorA, 0.88f);
    }

    // Draws a row of 3x5 glyphs with a one-cell gap between them.
    private static boolean drawsGlyph(int[] glyphs, int x, int y, int xOfs, int yOfs, int scale) {
        // cx / 4 picks the glyph and cx % 4 the column within it, where column 3 is the gap. Glyph
        // g's rows start at index g * 5 in DIGIT_GLYPHS. For LOADING drawn from x 3, x 7 gives cx
        // 4, the first column of the second glyph.
        int cx = Math.floorDiv(x - xOfs, scale);
        int cy = Math.floorDiv(y - yOfs, scale);
        if (cy >= 0 && cy < 5 && cx >= 0 && cx % 4 != 3 && cx / 4 < glyphs.length) {
            return DIGIT_GLYPHS[glyphs[cx / 4] * 5 + cy].charAt(cx % 4) == '#';
        }
        return false;
    }

    // Draws the value's digits followed by a percent sign, centred horizontally.
    private static boolean drawsPercent(int value, int x, int y, int yOfs, int scale) {
        // The text is digits + 1 glyphs of 4 cells each, minus the trailing gap; for 42 at scale 2
        // that is 11 cells, 22 pixels, starting at x 9. place counts digits from the right: slot 0
        // has place 1 and shows 4, slot 1 has place 0 and shows 2, and slot 2 has place -1 and
        // shows the percent sign. Values below 10, including 0, use one digit.
        int digits = value >= 100 ? 3 : value >= 10 ? 2 : 1;
        int cx = Math.floorDiv(x - (W - ((digits + 1) * 4 - 1) * scale) / 2, scale);
        int cy = Math.floorDiv(y - yOfs, scale);
        if (cy >= 0 && cy < 5 && cx >= 0 && cx % 4 != 3 && cx / 4 <= digits) {
            int place = digits - 1 - cx / 4;
            int glyph = place < 0 ? PERCENT_GLYPH : value / (place == 2 ? 100 : place == 1 ? 10 : 1) % 10;
            return DIGIT_GLYPHS[glyph * 5 + cy].charAt(cx % 4) == '#';
        }
        return false;
    }

    /**
     * diagonalA and diagonalB measure the perpendicular distance in pixels from the diagonals
     * through (0, 0)–(40, 64) and (40, 0)–(0, 64); dividing by hypot(40, 64) turns the cross
     * products into distances. The centre cross is coloured within 3 pixels of its centre lines
     * and white out to 5.5. The diagonals are coloured within 1.4 and white out to 4, and the
     * cross covers them because it is tested first.
     */
    private static int ukColor(int x, int y) {
        float norm = (float) Math.hypot(40.0, 64.0);
        float diagonalA = Math.abs((x + 0.5f) * 64.0f - (y + 0.5f) * 40.0f) / norm;
        float diagonalB = Math.abs((x + 0.5f) * 64.0f + (y + 0.5f) * 40.0f - 2560.0f) / norm;
        float ax = Math.abs(x - 19.5f);
        float ay = Math.abs(y - 31.5f);
        if (ax < 3.0f || ay < 3.0f) {
            return 0xC8102E;
        }
        if (ax < 5.5f || ay < 5.5f) {
            return 0xffffff;
        }
        return Math.min(diagonalA, diagonalB) < 1.4f ? 0xC8102E : Math.min(diagonalA, diagonalB) < 4.0f ? 0xffffff : 0x012169;
    }

    /**
     * The crescent is a disc of radius 9.5 at (19.5, 26.5) minus a disc of radius 7.8 at (19.5,
     * 29.0). The star is a diamond of radius 3.4 plus a thin plus sign reaching 4.6, both centred
     * at (19.5, 37.5).
     */
    private static int turkeyColor(int x, int y) {
        boolean crescent = Math.hypot(x - 19.5, y - 26.5) < 9.5 && Math.hypot(x - 19.5, y - 29.0) >= 7.8;
        boolean star = Math.abs(x - 19.5f) + Math.abs(y - 37.5f) < 3.4f
                || Math.abs(x - 19.5f) < 0.6f && Math.abs(y - 37.5f) < 4.6f
                || Math.abs(y - 37.5f) < 0.6f && Math.abs(x - 19.5f) < 4.6f;
        return !crescent && !star ? 0xE30A17 : 0xffffff;
    }

    /**
     * Centred at (19.5, 30.5): beyond radius 15.5 the pixel is a half mix of both colours, and
     * from 14 to 15.5 it is a colorA ring. Inside, colorB and colorA lobes of radius 7 sit 7
     * pixels above and below the centre, each with a dot of radius 2.3 in the other colour. The
     * rest splits at dx = 0, with colorB on the left.
     */
    private static int yinYangColor(int x, int y, int colorA, int colorB) {
        float dx = x - 19.5f;
        float dy = y - 30.5f;
        float dist = (float) Math.hypot(dx, dy);
        if (dist > 15.5f) {
            return blendColor(0.5f, colorA, colorB);
        }
        if (dist > 14.0f) {
            return colorA;
        }
        float upper = (float) Math.hypot(dx, dy + 7.0f);
        float lower = (float) Math.hypot(dx, dy - 7.0f);
        if (upper < 2.3f) {
            return colorA;
        }
        if (lower < 2.3f) {
            return colorB;
        }
        return upper < 7.0f ? colorB : lower < 7.0f ? colorA : dx < 0.0f ? colorB : colorA;
    }

    /**
     * The face has radius 14.5 at (19.5, 30.5), with an outline of colorA darkened to 0.35 out to
     * 16. Eyes are discs of radius 2.3 at dx ±5, dy -4.5. The mouth is a band 2.4 pixels thick
     * around radius 9 from (0, 0.5), kept only below dy 1.5. A brighter arc between radii 9.5 and
     * 12 marks the upper left.
     */
    private static int smileyColor(int x, int y, int colorA, int colorB) {
        float dx = x - 19.5f;
        float dy = y - 30.5f;
        float dist = (float) Math.hypot(dx, dy);
        if (dist > 16.0f) {
            return colorA;
        }
        int outline = shadeColor(colorA, 0.35f);
        if (dist > 14.5f) {
            return outline;
        }
        boolean eye = Math.hypot(Math.abs(dx) - 5.0, dy + 4.5) < 2.3;
        boolean mouth = dy > 1.5f && Math.abs(Math.hypot(dx, dy - 0.5) - 9.0) < 1.2;
        if (eye || mouth) {
            return outline;
        }
        return dy < -8.0f && dx < -3.0f && dist < 12.0f && dist > 9.5f ? shadeColor(colorB, 1.25f) : colorB;
    }

    /**
     * Eight bars, indexed by x / 5, each 4 pixels wide with a gap column, are split into 3-row
     * segments by every fourth row. Two sines set bar heights between about 8 and 54, measured up
     * from y 62. The top 4 pixels of a bar are near white, and the rest darkens toward the bottom.
     */
    private static int equalizerColor(int x, int y, int colorA, int colorB, float t) {
        int bar = x / 5;
        if (x % 5 != 4 && y % 4 != 3) {
            float height = 8.0f + 46.0f * Math.abs(Mth.sin(t * 0.19f + bar * 1.3f))
                    * (0.55f + 0.45f * Mth.sin(t * 0.071f + bar * 2.1f));
            int level = 62 - y;
            if (level >= 0 && level <= height) {
                return level > height - 4.0f ? blendColor(0.7f, colorB, 0xffffff)
                        : blendColor(level / 60.0f, shadeColor(colorB, 0.55f), colorB);
            }
            return colorA;
        }
        return colorA;
    }

    private static int heartbeatColor(int x, int y, int colorA, int colorB, float t) {
        // Grid lines every 8 pixels are colorA brightened 1.8 times. The trace head moves right
        // across 54 columns and restarts every 1 / 0.022, about 45, time units, so the trail
        // leaves the right edge before the head wraps. Columns up to 30 behind the head fade into
        // the grid, and those within 2 of the head are near white.
        int grid = x % 8 != 0 && y % 8 != 0 ? colorA : shadeColor(colorA, 1.8f);
        float trail = Mth.frac(t * 0.022f) * 54.0f - x;
        if (trail >= 0.0f && trail <= 30.0f) {
            int current = 31 - heartbeatOffset(x);
            int previous = 31 - heartbeatOffset(x - 1);
            // Filling the rows between this column's height and the previous one keeps steep
            // spikes joined: at column 10 the rows run from 31 - 20 = 11 to 31 - 14 = 17.
            return y >= Math.min(current, previous) && y <= Math.max(current, previous)
                    ? blendColor(trail / 30.0f, blendColor(trail < 2.0f ? 0.8f : 0.0f, colorB, 0xffffff), grid) : grid;
        }
        return grid;
    }

    // Height of the heartbeat trace at a column, repeating every 20 pixels.
    private static int heartbeatOffset(int x) {
        // Offsets count pixels upward from the baseline at row 31, and offsets not listed are 0.
        return switch (Math.floorMod(x, 20)) {
            case 4 -> 2;
            case 5 -> 3;
            case 6 -> 1;
            case 8 -> -3;
            case 9 -> 14;
            case 10 -> 20;
            case 11 -> -8;
            case 12 -> -3;
            case 15 -> 3;
            case 16 -> 4;
            case 17 -> 2;
            default -> 0;
        };
    }

    /**
     * Three layers scroll down by 0.22 * speed² rows per time unit, with speeds 3, 2 and 1, which
     * gives about 1.98, 0.88 and 0.22. Layer 0 is the fastest, rarest at 1 in 150 (against 130 and
     * 110) and brightest; layer 2 sits 0.6 of the way to colorA. A star in layer 0 also lights the
     * pixel above it at 0.55 as a streak. Below y 48 the background blends toward colorB, reaching
     * 0.25 at the bottom.
     */
    private static int starfieldColor(int x, int y, int colorA, int colorB, float t) {
        for (int layer = 0; layer < 3; layer++) {
            int speed = 3 - layer;
            int row = y - (int) (t * 0.22f * speed * speed);
            if (hash(x * 3 + layer * 17, row) % (150 - layer * 20) == 0) {
                return blendColor(layer * 0.3f, colorB, colorA);
            }
            if (layer == 0 && hash(x * 3, row + 1) % 150 == 0) {
                return blendColor(0.55f, colorB, colorA);
            }
        }
        return y > 48 ? blendColor((y - 48) / 60.0f, colorA, colorB) : colorA;
    }

    /**
     * Time is cut into frames of 3 units and rows into 3-row bands; in each frame, one band in 11
     * shifts sideways by -4 to 4. A plus shape at the centre is colorB, and in shifted bands a
     * copy 2 pixels to its right shows in a fixed colour. A 3-row noise bar moves down from y -10
     * to 73 at 0.8 rows per time unit and is drawn over everything.
     */
    private static int glitchColor(int x, int y, int colorA, int colorB, float t) {
        int frame = (int) (t / 3.0f);
        int band = y / 3;
        int shift = hash(band, frame) % 11 == 0 ? hash(band, frame + 7) % 9 - 4 : 0;
        int sx = x + shift;
        boolean cross = Math.abs(sx - 19.5f) < 5.0f && Math.abs(y - 31.5f) < 20.0f
                || Math.abs(y - 31.5f) < 5.0f && Math.abs(sx - 19.5f) < 14.0f;
        boolean ghost = Math.abs(sx - 2 - 19.5f) < 5.0f && Math.abs(y - 31.5f) < 20.0f
                || Math.abs(y - 31.5f) < 5.0f && Math.abs(sx - 2 - 19.5f) < 14.0f;
        if (Math.abs(y - (Math.floorMod((int) (t * 0.8f), 84) - 10)) < 2) {
            return hash(x, y + frame) % 3 == 0 ? 0xffffff : shadeColor(colorB, 0.4f);
        }
        return cross ? colorB : ghost && shift != 0 ? 0xFF2E7A : y % 2 == 0 ? colorA : shadeColor(colorA, 1.5f);
    }

    private static int rainColor(int x, int y, int colorA, int colorB, float t) {
        // The sky is colorA shaded from 0.8 at the top to about 1.3 at the bottom. For 2% of every
        // 250 time units it is mixed halfway to white as a flash.
        int sky = blendColor(Mth.frac(t * 0.004f) < 0.02f ? 0.5f : 0.0f, shadeColor(colorA, 0.8f + 0.5f * y / 64.0f), 0xffffff);
        // Two layers fall at 1.6 and 1.1 rows per time unit, and column shifts by 1 every 4 rows,
        // which slants the streaks. One column in three has drops, 6 and 4 rows long in a 40-row
        // cycle, fading from their colorB upper end into the sky.
        for (int layer = 0; layer < 2; layer++) {
            int fall = (int) (t * (1.6f - layer * 0.5f));
            int column = x + (y - fall) / 4;
            int drop = Math.floorMod(y - fall + hash(column, layer) % 40, 40);
            if (hash(column, layer + 5) % 3 == 0 && drop < 6 - layer * 2) {
                return blendColor(layer * 0.4f + drop / 12.0f, colorB, sky);
            }
        }
        return sky;
    }

    // Distance from a hexagonal cell edge; small values lie on the honeycomb walls.
    private static float hexDistance(float u, float v) {
        // Two interleaved rectangular lattices of centres, rows √3 apart and the second shifted by
        // half a column and half a row, together form a hexagonal grid. The nearer centre is
        // chosen, and the hexagon norm of the offset from it is subtracted from 0.5, so a cell
        // centre gives 0.5 and an edge about 0.
        float rowHeight = 1.7320508f;
        float ax = u - Mth.floor(u) - 0.5f;
        float ay = v - rowHeight * Mth.floor(v / rowHeight) - rowHeight / 2.0f;
        float bx = u - 0.5f - Mth.floor(u - 0.5f) - 0.5f;
        float by = v - rowHeight / 2.0f - rowHeight * Mth.floor((v - rowHeight / 2.0f) / rowHeight) - rowHeight / 2.0f;
        float px = ax * ax + ay * ay < bx * bx + by * by ? ax : bx;
        float py = ax * ax + ay * ay < bx * bx + by * by ? ay : by;
        return 0.5f - Math.max(Math.abs(px), Math.abs(px) * 0.5f + Math.abs(py) * 0.8660254f);
    }

    /**
     * Clouds are checked in CLOUD_SPOTS order. A cloud pixel whose cell one scale step below is
     * empty lies on the underside and is mixed 22% toward colorA. Without clouds, the sky blends
     * toward white down the tile, to about 45% at the bottom.
     */
    private static int cloudColor(int x, int y, int colorA, int colorB) {
        for (int[] spot : CLOUD_SPOTS) {
            if (maskChar(CLOUD_SHAPE, x, y, spot[0], spot[1], spot[2]) != 0) {
                return maskChar(CLOUD_SHAPE, x, y + spot[2], spot[0], spot[1], spot[2]) == 0
                        ? blendColor(0.22f, colorB, colorA) : colorB;
            }
        }
        return blendColor(0.45f * y / 64.0f, colorA, 0xffffff);
    }

    /**
     * A diamond with half-widths 17 across and 26 down around (19.5, 31.5). Inside it is a disc of
     * radius 9.5, crossed by a 2.6-pixel band along a circle of radius 14.5 centred at (14, 44).
     */
    private static int brazilColor(int x, int y) {
        if (Math.abs(x - 19.5f) / 17.0f + Math.abs(y - 31.5f) / 26.0f > 1.0f) {
            return 0x009C3B;
        }
        if ((float) Math.hypot(x - 19.5f, y - 31.5f) > 9.5f) {
            return 0xFFDF00;
        }
        return Math.abs((float) Math.hypot(x - 14.0f, y - 44.0f) - 14.5f) < 1.3f ? 0xffffff : 0x002776;
    }

    /**
     * The canton covers x 0..17 and y 0..35, with a cross at x 7..10 and y 15..20. Elsewhere y * 9
     * / 64 gives 9 horizontal stripes: y 0..7 is stripe 0 and y 8 is stripe 1. Even stripes take
     * the first colour.
     */
    private static int greeceColor(int x, int y) {
        if (x < 18 && y < 36) {
            return Math.abs(x - 8.5f) < 2.0f || Math.abs(y - 17.5f) < 3.5f ? 0xffffff : 0x0D5EAF;
        }
        return y * 9 / 64 % 2 == 0 ? 0x0D5EAF : 0xffffff;
    }

    /**
     * Four sines are summed, one of them radial around a centre that wanders 8 pixels across and
     * 12 down. The sum is scaled by 1.6 and passed through another sine into 0..1. That value
     * mixes colorA to colorB, and above 0.93 the pixel becomes a half-white highlight.
     */
    private static int plasmaColor(int x, int y, int colorA, int colorB, float t) {
        float phase = t * 0.06f;
        float value = 0.5f + 0.5f * Mth.sin((Mth.sin(x * 0.21f + phase) + Mth.sin(y * 0.15f - phase * 0.7f)
                + Mth.sin((x + y) * 0.11f + phase * 0.5f) + Mth.sin((float) Math.hypot(x - 20.0f
                + 8.0f * Mth.sin(phase * 0.3f), y - 32.0f + 12.0f * Mth.cos(phase * 0.23f)) * 0.24f - phase)) * 1.6f);
        return value > 0.93f ? blendColor(0.5f, colorB, 0xffffff) : blendColor(value, colorA, colorB);
    }

    /**
     * Five blobs swing up to 11 pixels sideways and 27 vertically around the centre at their own
     * rates. Their radii cycle 6, 8, 10, and each adds radius² / (d² + 1), where the +1 keeps the
     * sum finite at a blob centre. Above 1 the pixel is colorB, with a highlight above 1.7. From
     * 0.85 to 1 it forms a half-mix halo. Elsewhere the background fades from colorA at 1.3 to 0.6
     * down the tile.
     */
    private static int lavaLampColor(int x, int y, int colorA, int colorB, float t) {
        float field = 0.0f;
        for (int blob = 0; blob < 5; blob++) {
            float dx = x + 0.5f - 20.0f - 11.0f * Mth.sin(t * 0.011f * (blob + 2) + blob * 2.1f);
            float dy = y + 0.5f - 32.0f - 27.0f * Mth.sin(t * 0.008f * (blob + 1.5f) + blob * 1.3f);
            float radius = 6.0f + 2.0f * (blob % 3);
            field += radius * radius / (dx * dx + dy * dy + 1.0f);
        }
        int back = blendColor(y / 64.0f, shadeColor(colorA, 1.3f), shadeColor(colorA, 0.6f));
        if (field > 1.0f) {
            return field > 1.7f ? blendColor(0.35f, colorB, 0xffffff) : colorB;
        }
        return field > 0.85f ? blendColor(0.5f, back, colorB) : back;
    }

    /**
     * Three rockets repeat every 70, 83 and 96 time units, staggered by 23. Each cycle hashes a
     * new burst point in x 8..31 and y 12..37. For the first 14 units a 2 by 3 trail rises from
     * the bottom to the burst height. After that a shell grows toward radius 14 as 1 - e^(-0.09
     * age), sags by 0.004 age² and fades with life.
     */
    private static int fireworksColor(int x, int y, int colorA, int colorB, float t) {
        int sky = shadeColor(colorA, 1.0f - 0.3f * y / 64.0f);
        for (int rocket = 0; rocket < 3; rocket++) {
            float period = 70.0f + rocket * 13.0f;
            float local = (t + rocket * 23.0f) % period;
            int cycle = (int) ((t + rocket * 23.0f) / period);
            float burstX = 8.0f + hash(cycle, rocket * 7 + 1) % 24;
            float burstY = 12.0f + hash(cycle, rocket * 7 + 2) % 26;
            float[] hsv = CosmeticTextures.rgbToHsv(colorB);
            // Rocket 0 uses colorB, rocket 1 uses colorB halfway to white, and rocket 2 uses a hue
            // shifted by 0.33 plus 0.2 for each step of cycle mod 3.
            int color = rocket == 0 ? colorB
                    : rocket == 1 ? blendColor(0.55f, colorB, 0xffffff)
                    : CosmeticTextures.hsvToRgbInt(hsv[0] + 0.33f + 0.2f * (cycle % 3), Math.max(0.6f, hsv[1]), 1.0f);
            if (local < 14.0f) {
                float rise = 64.0f - (64.0f - burstY) * local / 14.0f;
                if (Math.abs(x + 0.5f - burstX) < 1.0f && y >= rise && y < rise + 3.0f) {
                    return blendColor(0.5f, color, 0xffffff);
                }
            } else {
                float age = local - 14.0f;
                float life = 1.0f - age / (period - 14.0f);
                float radius = 14.0f * (1.0f - (float) Math.exp(-age * 0.09f));
                float dx = x + 0.5f - burstX;
                float dy = y + 0.5f - burstY - age * age * 0.004f;
                float dist = (float) Math.hypot(dx, dy);
                if (dist < radius + 0.5f && dist > radius * 0.55f) {
                    float spoke = (float) Mth.atan2(dy, dx) / Mth.TWO_PI * 12.0f;
                    // The shell has twelve spokes. A pixel counts when its arc distance from the
                    // nearest spoke is under 0.9 pixels, and one spoke in four, chosen per cycle,
                    // is left out.
                    if (Math.abs(Mth.frac(spoke + 0.5f) - 0.5f) * dist * Mth.TWO_PI / 12.0f < 0.9f
                            && hash(Mth.floor(spoke + 0.5f) + 20, cycle + rocket * 5) % 4 != 0) {
                        return blendColor(1.0f - life, dist > radius - 1.5f ? blendColor(0.4f, color, 0xffffff) : color, sky);
                    }
                }
            }
        }
        // Background stars: one pixel in 131, mixed halfway to white.
        return hash(x, y) % 131 == 0 ? blendColor(0.5f, sky, 0xffffff) : sky;
    }

    private static int snakeColor(int x, int y, int colorA, int colorB, float t) {
        // The board is 8 columns by 12 rows of 5-pixel cells from y 2, numbered back and forth so
        // index runs 0..95 along one path. The head advances one cell every 3 time units. behind
        // is how many cells back along the path a cell lies. Length is 6 plus step / 17 mod 14,
        // and the food sits at the index of the next multiple of 17. At step 30 the length is 7
        // and food is at 34; at step 34 the head reaches it and the length becomes 8.
        int column = x / 5;
        int row = Math.floorDiv(y - 2, 5);
        if (y >= 2 && row < 12) {
            int cells = 96;
            // the snake runs back and forth through the rows
            int index = row * 8 + (row % 2 == 0 ? column : 7 - column);
            int step = (int) (t / 3.0f);
            int behind = Math.floorMod(step - index, cells);
            int length = 6 + step / 17 % 14;
            boolean inside = x % 5 != 4 && (y - 2) % 5 != 4;
            if (behind < length && inside) {
                return behind == 0 ? blendColor(0.45f, colorB, 0xffffff) : blendColor(0.5f * behind / length, colorB, colorA);
            }
            if (index == Math.floorMod((step / 17 + 1) * 17, cells) && inside) {
                return 0xE53935;
            }
            return (column + row) % 2 == 0 ? colorA : shadeColor(colorA, 1.25f);
        }
        // Rows outside the board, y 0..1 and 62..63, are colorA darkened to 0.6.
        return shadeColor(colorA, 0.6f);
    }

    private static int radarColor(int x, int y, int colorA, int colorB, float t) {
        // The sweep turns 0.07 radians per time unit, a full turn in about 90. behind is the
        // fraction of a turn since the sweep passed a pixel's angle, and the afterglow fades out
        // over 1 / 2.2 of a turn. Range rings every 9 pixels and the two axes are drawn as a 35%
        // mix.
        float dx = x + 0.5f - 20.0f;
        float dy = y + 0.5f - 32.0f;
        float dist = (float) Math.hypot(dx, dy);
        float sweep = t * 0.07f;
        float behind = Mth.frac((sweep - (float) Mth.atan2(dy, dx)) / Mth.TWO_PI);
        int grid = Math.abs(Mth.positiveModulo(dist, 9.0f) - 4.5f) > 4.0f || Math.abs(dx) < 0.6f || Math.abs(dy) < 0.6f
                ? blendColor(0.35f, colorA, colorB) : colorA;
        // Four blips sit at fixed hash positions within 15 pixels sideways and 22 vertically of
        // the centre. Each flashes to full when the sweep passes and fades over about three
        // quarters of a turn.
        for (int blip = 0; blip < 4; blip++) {
            float blipX = hash(blip, 3) % 30 - 15.0f;
            float blipY = hash(blip, 5) % 44 - 22.0f;
            if (Math.hypot(dx - blipX, dy - blipY) < 1.7) {
                return blendColor(Math.max(0.0f, 1.0f - Mth.frac((sweep - (float) Mth.atan2(blipY, blipX)) / Mth.TWO_PI) * 1.3f),
                        grid, blendColor(0.6f, colorB, 0xffffff));
            }
        }
        return blendColor(Math.max(0.0f, 1.0f - behind * 2.2f) * 0.75f, grid, colorB);
    }

    private static int bubblesColor(int x, int y, int colorA, int colorB, float t) {
        // Layers run from 2 down to 0 and the first hit returns, so layer 2 is drawn in front: it
        // has 16-pixel cells, the fastest rise and the largest radius, 3.4. Since fy = y + speed *
        // t, a bubble at a fixed fy moves up as t grows. Two cells in three hold a bubble, which
        // wobbles 1.2 pixels sideways. Its rim is colorB, its upper-left inside is a highlight,
        // and the rest is a light tint.
        int water = blendColor(y / 64.0f, shadeColor(colorA, 1.25f), shadeColor(colorA, 0.6f));
        for (int layer = 2; layer >= 0; layer--) {
            int cell = 10 + layer * 3;
            float cellHeight = cell * 1.6f;
            float fy = y + t * (0.25f + layer * 0.14f);
            int column = Math.floorDiv(x, cell);
            int row = Mth.floor(fy / cellHeight);
            int h = hash(column + layer * 17, row);
            if (h % 3 != 0) {
                float radius = 1.6f + layer * 0.9f;
                float dx = x + 0.5f - (column * cell + 3.0f + h % (cell - 5) + 1.2f * Mth.sin(fy * 0.12f + h % 7));
                float dy = fy - (row + 0.5f) * cellHeight;
                float dist = (float) Math.hypot(dx, dy);
                if (dist < radius + 0.5f) {
                    if (dist > radius - 0.6f) {
                        return colorB;
                    }
                    return dx < -radius * 0.2f && dy < -radius * 0.2f ? blendColor(0.7f, water, 0xffffff) : blendColor(0.2f, water, colorB);
                }
            }
        }
        return water;
    }

    // Triangle wave between 0 and 1 with period 1.
    private static float triangleWave(float value) {
        return Math.abs(Mth.frac(value) * 2.0f - 1.0f);
    }

    /**
     * Triangle waves bounce the ball between x 2 and 37 and between y 6 and 57, on periods of 53
     * and 71 in scaled time. The paddles, on rows 3..4 and 59..60, are 9 pixels wide and follow
     * the ball with up to 3 pixels of sway in opposite directions. Their centres are clamped to
     * 5..34 so they stay on the tile.
     */
    private static int pongColor(int x, int y, int colorA, int colorB, float t) {
        float time = t * 0.9f;
        float ballX = 2.0f + 35.0f * triangleWave(time / 53.0f);
        float ballY = 6.0f + 51.0f * triangleWave(time / 71.0f);
        if (Math.abs(x - ballX) < 1.0f && Math.abs(y - ballY) < 1.0f) {
            return 0xffffff;
        }
        float sway = 3.0f * Mth.sin(time * 0.05f);
        boolean topPaddle = (y == 3 || y == 4) && Math.abs(x - Mth.clamp(ballX + sway, 5.0f, 34.0f)) < 4.5f;
        boolean bottomPaddle = (y == 59 || y == 60) && Math.abs(x - Mth.clamp(ballX - sway, 5.0f, 34.0f)) < 4.5f;
        if (topPaddle || bottomPaddle) {
            return colorB;
        }
        // The score changes every 142 scaled time units. The top digit, at y 22, shows rally mod
        // 10; the bottom one, at y 37, shows (rally + 1) / 2 mod 10.
        int rally = (int) (time / 142.0f);
        if (drawsGlyph(DIGIT_INDICES[rally % 10], x, y, 4, 22, 1) || drawsGlyph(DIGIT_INDICES[(rally + 1) / 2 % 10], x, y, 4, 37, 1)) {
            return shadeColor(colorB, 0.55f);
        }
        // A dashed net on rows 31..32, two pixels on and two off.
        return (y == 31 || y == 32) && x % 4 < 2 ? shadeColor(colorB, 0.45f) : colorA;
    }

    private static int warpColor(int x, int y, int colorA, int colorB, float t) {
        // depth is the larger of the normalised x and y distances from the centre, 0 in the middle
        // and 1 at the edge, so rings are rectangles shaped like the tile. Rings are evenly spaced
        // in log depth and move outward as t grows, and the +0.03 keeps the logarithm finite. The
        // first fifth of each ring period is the frame line, darker near the centre. Elsewhere,
        // streaks in angular sectors of 14 per radian light one hash cell in 9.
        float depth = Math.max(Math.abs(x + 0.5f - 20.0f) / 20.0f, Math.abs(y + 0.5f - 32.0f) / 32.0f);
        float ring = Mth.frac((float) Math.log(depth + 0.03f) * 2.2f - t * 0.06f);
        if (ring < 0.2f) {
            return blendColor(depth, shadeColor(colorB, 0.25f), colorB);
        }
        return hash(Mth.floor((float) Mth.atan2(y - 31.5f, x - 19.5f) * 14.0f), Mth.floor(ring * 3.0f + t * 0.02f)) % 9
                == 0 ? blendColor(depth, colorA, 0xffffff) : colorA;
    }

    /**
     * Three layers fall at 0.3, 0.47 and 0.64 rows per time unit in 6 by 7 cells, with a sideways
     * sine sway. One cell in four holds a piece at offset 1..3 on each axis. The piece flips
     * between 2 by 1 and 1 by 2 every 6 time units and takes one of 12 hues from its hash. Layer 0
     * is checked first, so it is drawn in front.
     */
    private static int confettiColor(int x, int y, int colorA, float t) {
        for (int layer = 0; layer < 3; layer++) {
            float fy = y - t * (0.3f + layer * 0.17f);
            float fx = x + 1.5f * Mth.sin(fy * 0.1f + layer * 2.0f);
            int h = hash(Mth.floor(fx / 6.0f) + layer * 31, Mth.floor(fy / 7.0f));
            if (h % 4 == 0) {
                int dx = Mth.floor(Mth.positiveModulo(fx, 6.0f)) - 1 - h / 7 % 3;
                int dy = Mth.floor(Mth.positiveModulo(fy, 7.0f)) - 1 - h / 23 % 3;
                boolean wide = (h / 97 + (int) (t / 6.0f)) % 2 == 0;
                if (dx >= 0 && dx < (wide ? 2 : 1) && dy >= 0 && dy < (wide ? 1 : 2)) {
                    return Mth.hsvToRgb(h % 12 / 12.0f, 0.75f, 1.0f) & 0xffffff;
                }
            }
        }
        return colorA;
    }

    /**
     * Lays a 10 by 16 block, each unit px pixels, from core into a box layout. The front goes to
     * (px, px) and its mirror to x 12px..22px-1, darkened to 0.38. Strips from the first and last
     * rows go to (px, 0) and (11px, 0), and strips from the first and last columns go to x 0 and x
     * 11px. core must hold at least 160 * px² colours in rows of 10 * px, and img must be at least
     * 22px wide and 17px tall.
     */
    static void paintSideBorders(NativeImage img, int px, int[] core, HemShape hull) {
        int hullWidth = 10 * px, hullHeight = 16 * px;
        float edge = 1.5f / px;
        for (int sy = 0; sy < hullHeight; sy++) {
            float v = (sy + 0.5f) / hullHeight;
            // Visibility at u = 0 and u = 1 is computed once per row and reused for every pixel of
            // the two side strips.
            int leftEdge = toByte(hull.visibility(0, v, edge)), rightEdge = toByte(hull.visibility(1, v, edge));
            for (int sx = 0; sx < hullWidth; sx++) {
                float u = (sx + 0.5f) / hullWidth;
                int alpha = toByte(hull.visibility(u, v, edge));
                // A horizontal ripple between 0.92 and 1.0, times a darkening of up to 7% toward
                // the bottom.
                float shade = (0.96f + 0.04f * Mth.cos(u * Mth.TWO_PI * 1.5f)) * (1 - 0.07f * sy / hullHeight);
                int front = ARGB.scaleRGB(0xff000000 | core[sy * hullWidth + sx], shade);
                img.setPixel(px + sx, px + sy, ARGB.color(alpha, front));
                img.setPixel(12 * px + hullWidth - 1 - sx, px + sy, ARGB.color(alpha, ARGB.scaleRGB(front, 0.38f)));
                // The two upper strips copy the first and last core rows. Only the second takes
                // its alpha from visibility at v = 1; the first ignores the hull.
                if (sy < px) {
                    img.setPixel(px + sx, sy, ARGB.scaleRGB(0xff000000 | core[sx], 0.8f));
                    img.setPixel(11 * px + sx, sy, ARGB.color(toByte(hull.visibility(u, 1, edge)),
                            ARGB.scaleRGB(0xff000000 | core[(hullHeight - 1) * hullWidth + sx], 0.7f)));
                }
                if (sx < px) {
                    img.setPixel(sx, px + sy, ARGB.color(leftEdge, ARGB.scaleRGB(0xff000000 | core[sy * hullWidth], 0.75f)));
                    img.setPixel(11 * px + sx, px + sy, ARGB.color(rightEdge,
                            ARGB.scaleRGB(0xff000000 | core[sy * hullWidth + hullWidth - 1], 0.75f)));
                }
            }
        }
    }

    /**
     * Scales a visibility to an 8-bit alpha with rounding: 1 gives 255 and 0.5 gives 128.
     */
    private static int toByte(float value) { return Math.round(value * 255f); }

    /**
     * Allocates a 256 by 128 image, larger than the 88 by 68 area that paintTexture fills, and
     * paints it once.
     */
    NativeImage createImage(int previewPrimary, int previewAccent, float animTime, HemShape hull) {
        NativeImage img = new NativeImage(256, H * 2, true);
        paintTexture(img, previewPrimary, previewAccent, animTime, hull);
        return img;
    }

    /**
     * The front face goes to x 4..43, y 4..67 in pattern colours and the mirrored back panel to x
     * 48..87. Strips S deep around the front repeat the pattern's edge rows and columns. Every
     * pixel except the top strip takes its alpha from hull visibility at the matching point.
     */
    void paintTexture(NativeImage img, int previewPrimary, int previewAccent, float animTime, HemShape hull) {
        int backPanel = ARGB.scaleRGB(0xff000000 | previewPrimary, 0.55f);
        float edge = 0.01f;
        // The outer loop walks y (0..H-1) and the inner loop walks x (0..W-1).
        for (int y = 0; y < H; y++) {
            float v = (y + 0.5f) / H;
            for (int x = 0; x < W; x++) {
                // Alpha is sampled at the pixel centre in 0..1 hull coordinates, and the back
                // panel reuses it, so both faces cut out the same outline.
                int alpha = toByte(hull.visibility((x + 0.5f) / W, v, edge));
                // weave ripples between 0.86 and 1.0 across the width and darkens by up to 13%
                // toward the bottom; the back panel uses the same factor.
                float weave = (0.93f + 0.07f * Mth.cos((x + 0.5f) / W * Mth.TWO_PI * 1.5f)) * (1 - 0.13f * y / H);
                img.setPixel(S + x, S + y, ARGB.color(alpha,
                        ARGB.scaleRGB(0xff000000 | colorAt(x, y, previewPrimary, previewAccent, animTime), weave)));
                // The back panel is mirrored horizontally: (S + W) * 2 - 1 - x maps x = 0 to 87
                // and x = 39 to 48. It uses the darkened primary colour, not the pattern.
                img.setPixel((S + W) * 2 - 1 - x, S + y, ARGB.color(alpha, ARGB.scaleRGB(backPanel, weave)));
            }
        }
        // The strip above the front, x 4..43 and y 0..3, repeats pattern row 0 at 0.8 without hull
        // alpha. The strip at x 44..83 repeats row H-1 at 0.7, with alpha from the hull's bottom
        // edge.
        for (int x = 0; x < W; x++) {
            int bottomAlpha = toByte(hull.visibility((x + 0.5f) / W, 1, edge));
            for (int depth = 0; depth < S; depth++) {
                img.setPixel(S + x, depth, ARGB.scaleRGB(0xff000000 | colorAt(x, 0, previewPrimary, previewAccent, animTime), 0.8f));
                img.setPixel(S + W + x, depth, ARGB.color(bottomAlpha,
                        ARGB.scaleRGB(0xff000000 | colorAt(x, H - 1, previewPrimary, previewAccent, animTime), 0.7f)));
            }
        }
        // Side strips: x 0..3 repeats pattern column 0 and x 44..47 repeats column W-1, both at
        // 0.75, with alpha from hull visibility at u = 0 and u = 1 for each row.
        for (int y = 0; y < H; y++) {
            float v = (y + 0.5f) / H;
            int inner = toByte(hull.visibility(0, v, edge));
            int outer = toByte(hull.visibility(1, v, edge));
            for (int depth = 0; depth < S; depth++) {
                img.setPixel(depth, S + y, ARGB.color(inner,
                        ARGB.scaleRGB(0xff000000 | colorAt(0, y, previewPrimary, previewAccent, animTime), 0.75f)));
                img.setPixel(S + W + depth, S + y, ARGB.color(outer,
                        ARGB.scaleRGB(0xff000000 | colorAt(W - 1, y, previewPrimary, previewAccent, animTime), 0.75f)));
            }
        }
    }
}
