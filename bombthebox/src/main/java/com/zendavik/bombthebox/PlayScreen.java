/*
 * Runs one gameplay screen of a tile-clearing game on an 8 by 10 grid, as a fixed-level puzzle
 * mode or an endless mode chosen by the level passed in. The board lives in field, indexed
 * [column][row] with row 0 at the bottom, and each live cell is mirrored by a Box in boxes that
 * shares its id; taps are mapped from screen pixels to a Box and then back to its cell. A tap
 * removes the connected same-type group through checkFields, then correctFields drops the
 * remaining cells down and records each moved box's new target in position2. Each frame update
 * handles input, endless-mode spawning, scoring and saving to the activity's settings, and render
 * then draws background, boxes, explosions, text and the end overlay with meshes and textures
 * built once in the constructor. Endless mode adds a rising top row on a timer, bomb boxes, a
 * score and an optional post through the SDK.
 */
package com.zendavik.bombthebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.zendavik.bombthebox.Mesh.PrimitiveType;
import com.zendavik.bombthebox.Texture.TextureFilter;
import com.zendavik.bombthebox.Texture.TextureWrap;

import java.io.Serializable;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The activity drives this screen through the GameScreen methods overridden below: update and
 * render each frame, viewportChanged on resize, isDone to learn when the last reachable level is
 * passed, and dispose to free the GL resources.
 */
public class PlayScreen implements GameScreen, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Builds every mesh, button and texture against the given GL context, then seeds the board. A
     * level of -1 selects endless mode (mode 1); any other value is used with _world as indexes
     * into the built-in level tables, so both must be in range for initGame, and the GL context
     * must be current for the uploads.
     */
    public PlayScreen( GL10 gl, GameActivity activity, int _level, int _world ) {
        Log.v( "Debug", "MapsScreen()" );
        level = _level;
        world = _world;
        if ( level == -1 ) {
            mode = 1;
        }

        // The SDK session object is taken from the activity and kept for posting a score later in
        // update.
        mFacebook = activity.facebook;
        // Full-screen quad in the -1..1 range: render loads identity projection and modelview
        // matrices, so corners at plus and minus one fill the viewport. Vertices go clockwise from
        // top-left with texture v = 0 at the top, drawn as a triangle fan.
        backgroundMesh = new Mesh( gl, 4, false, true, false );
        backgroundMesh.texCoord( 0, 0 );
        backgroundMesh.vertex( -1, 1, 0 );
        backgroundMesh.texCoord( 1, 0 );
        backgroundMesh.vertex( 1, 1, 0 );
        backgroundMesh.texCoord( 1, 1 );
        backgroundMesh.vertex( 1, -1, 0 );
        backgroundMesh.texCoord( 0, 1 );
        backgroundMesh.vertex( -1, -1, 0 );
        int width = activity.getViewportWidth();
        int height = activity.getViewportHeight();
        // Aspect ratio used to stretch heights so quads come out square in pixels: with identity
        // matrices one vertical unit covers height/2 pixels and one horizontal unit width/2
        // pixels, so a half-height of 0.12*scale equals the 0.12*width/2 pixels of the half-width.
        // On a 480x800 viewport scale is 0.6 and each box is 57.6 pixels on a side.
        float scale = (float) width / height;

        // boxes
        boxMesh = new Mesh( gl, 4, false, true, false );

        // The box quad is 0.24 units wide, just under the 0.25 column pitch used for box
        // positions, so neighbouring boxes keep a small gap.
        boxMesh.texCoord( 0, 0 );
        boxMesh.vertex( -0.12f, 0.12f * scale, 0 );
        boxMesh.texCoord( 1, 0 );
        boxMesh.vertex( 0.12f, 0.12f * scale, 0 );
        boxMesh.texCoord( 1, 1 );
        boxMesh.vertex( 0.12f, -0.12f * scale, 0 );
        boxMesh.texCoord( 0, 1 );
        boxMesh.vertex( -0.12f, -0.12f * scale, 0 );

        // explosion
        explosionMesh = new Mesh( gl, 64, false, true, false );

        // Sixteen frames of a 4x4 sprite sheet, each a 0.25 square of the texture, stored back to
        // back in one mesh with four vertices per frame; frame k = x + 4*y starts at vertex 4*k,
        // which renderExplosions uses as its draw offset.
        for ( int y = 0; y < 4; y++ ) {
            for ( int x = 0; x < 4; x++ ) {

                // The u coordinates are mirrored against the box quad: the left vertex takes the
                // right edge of the cell, so each frame is drawn flipped horizontally.
                explosionMesh.texCoord( 0 + x * 0.25f + 0.25f, 0 + y * 0.25f );
                explosionMesh.vertex( -0.12f, 0.12f * scale, 0 );
                explosionMesh.texCoord( 0 + x * 0.25f, 0 + y * 0.25f );
                explosionMesh.vertex( 0.12f, 0.12f * scale, 0 );
                explosionMesh.texCoord( 0 + x * 0.25f, 0 + y * 0.25f + 0.25f );
                explosionMesh.vertex( 0.12f, -0.12f * scale, 0 );
                explosionMesh.texCoord( 0 + x * 0.25f + 0.25f, 0 + y * 0.25f + 0.25f );
                explosionMesh.vertex( -0.12f, -0.12f * scale, 0 );
            }
        }

        // text and digits
        textMesh = new Mesh[13];
        // Digits come from a five-column grid of 0.2 cells: u is i mod 5 and v is 2 for digits 0-4
        // and 3 for 5-9, so digit 7 maps to cell (2,3), texture rect u 0.4-0.6, v 0.6-0.8. The
        // textMesh index equals the digit value, which renderText relies on when it parses each
        // character of a number back to an int.
        for ( int i = 0; i < 10; i++ ) {
            int u = 0;
            int v = 0;
            switch ( i ) {
                case 0:
                    u = 0;
                    v = 2;
                    break;
                case 1:
                    u = 1;
                    v = 2;
                    break;
                case 2:
                    u = 2;
                    v = 2;
                    break;
                case 3:
                    u = 3;
                    v = 2;
                    break;
                case 4:
                    u = 4;
                    v = 2;
                    break;
                case 5:
                    u = 0;
                    v = 3;
                    break;
                case 6:
                    u = 1;
                    v = 3;
                    break;
                case 7:
                    u = 2;
                    v = 3;
                    break;
                case 8:
                    u = 3;
                    v = 3;
                    break;
                case 9:
                    u = 4;
                    v = 3;
                    break;
            }
            // Half-extents of each digit quad, making it 0.2 units wide; numbers are laid out in
            // steps of 0.1, so neighbouring digits overlap by half their width.
            float x = 0.1f;
            float y = 0.1f;

            textMesh[i] = new Mesh( gl, 4, false, true, false );
            textMesh[i].texCoord( u * .2f, v * .2f );
            textMesh[i].vertex( -x, y * scale, 0 );
            textMesh[i].texCoord( (u + 1) * .2f, v * .2f );
            textMesh[i].vertex( x, y * scale, 0 );
            textMesh[i].texCoord( (u + 1) * .2f, (v + 1) * .2f );
            textMesh[i].vertex( x, -y * scale, 0 );
            textMesh[i].texCoord( u * .2f, (v + 1) * .2f );
            textMesh[i].vertex( -x, -y * scale, 0 );
        }

        // Index 10 takes the first three cells of row 0 of the text atlas and index 11 the same
        // span of row 1; both are 0.6 units wide. renderText draws 10 beside the level number and
        // 11 beside the endless score.
        float x = 0.3f;
        float y = 0.1f;
        textMesh[10] = new Mesh( gl, 4, false, true, false );
        textMesh[10].texCoord( 0, 0 );
        textMesh[10].vertex( -x, y * scale, 0 );
        textMesh[10].texCoord( 0.6f, 0 );
        textMesh[10].vertex( x, y * scale, 0 );
        textMesh[10].texCoord( 0.6f, 0.2f );
        textMesh[10].vertex( x, -y * scale, 0 );
        textMesh[10].texCoord( 0, 0.2f );
        textMesh[10].vertex( -x, -y * scale, 0 );

        textMesh[11] = new Mesh( gl, 4, false, true, false );
        textMesh[11].texCoord( 0, 0.2f );
        textMesh[11].vertex( -x, y * scale, 0 );
        textMesh[11].texCoord( 0.6f, 0.2f );
        textMesh[11].vertex( x, y * scale, 0 );
        textMesh[11].texCoord( 0.6f, 0.4f );
        textMesh[11].vertex( x, -y * scale, 0 );
        textMesh[11].texCoord( 0, 0.4f );
        textMesh[11].vertex( -x, -y * scale, 0 );

        // Index 12 spans the full width of the atlas's last row, v 0.8-1.0, and is 1.0 unit wide;
        // it is drawn at half scale beside the stored best endless score.
        float xx = 0.5f;
        float yy = 0.1f;
        textMesh[12] = new Mesh( gl, 4, false, true, false );
        textMesh[12].texCoord( 0, 0.8f );
        textMesh[12].vertex( -xx, yy * scale, 0 );
        textMesh[12].texCoord( 1, 0.8f );
        textMesh[12].vertex( xx, yy * scale, 0 );
        textMesh[12].texCoord( 1, 1 );
        textMesh[12].vertex( xx, -yy * scale, 0 );
        textMesh[12].texCoord( 0, 1 );
        textMesh[12].vertex( -xx, -yy * scale, 0 );

        // Touch rectangles in screen pixels, given as fractions of the viewport: restart covers
        // the right 40% at 87-93% of the height, undo the same width at 93-100%, and the middle
        // button the centre where the end overlay is drawn. viewportChanged rebuilds them with the
        // same fractions.
        button = new Button[3];
        button[0] = new Button( width * 0.6f, height * 0.87f, width * 1, height * 0.93f ); // restart button
        button[1] = new Button( width * 0.2f, height * 0.40f, width * 0.8f, height * 0.65f );// finished(nextlevel) button
        button[2] = new Button( width * 0.6f, height * 0.93f, width * 1, height * 1 ); // undo button

        // textures
        try {
            Bitmap bitmap;
            // The background image depends on mode, which is why mode is settled at the top of the
            // constructor before this point.
            if ( mode == 0 ) {
                bitmap = activity.decodeAsset( "screen_gameplay0.jpg" );
            } else {
                bitmap = activity.decodeAsset( "screen_gameplay1.jpg" );
            }
            // Each asset is decoded to a Bitmap, uploaded into a Texture and the Bitmap recycled
            // right after, so only the GL copy is kept; every texture below follows the same
            // steps.
            backgroundTexture = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Nearest, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();

            bitmap = activity.decodeAsset( "text.png" );
            textTexture = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Nearest, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();

            // Five box textures indexed by a cell's type: 0-3 are the colors used by the level
            // tables and random spawns, and 4 is the special box that newBoxes places in endless
            // mode. renderBoxs binds boxTexture[box.color], so box types must stay within 0-4.
            boxTexture = new Texture[5];
            bitmap = activity.decodeAsset( "box1.png" );
            boxTexture[0] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Nearest, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();
            bitmap = activity.decodeAsset( "box2.png" );
            boxTexture[1] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Nearest, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();
            bitmap = activity.decodeAsset( "box3.png" );
            boxTexture[2] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Nearest, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();
            bitmap = activity.decodeAsset( "box4.png" );
            boxTexture[3] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Nearest, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();
            bitmap = activity.decodeAsset( "box_sp1.png" );
            boxTexture[4] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Nearest, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();

            bitmap = activity.decodeAsset( "explode.png" );
            // Explosion and overlay textures magnify with linear filtering, unlike the box and
            // text textures, which use nearest.
            explosionTexture = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Linear, TextureWrap.ClampToEdge,
                    TextureWrap.ClampToEdge );
            bitmap.recycle();

            // Overlay images chosen by renderCongraulation: index 0 for a cleared puzzle level, 1
            // when an endless score beats the stored best, 2 otherwise.
            congratulationTexture = new Texture[3];
            bitmap = activity.decodeAsset( "congratulation.png" );
            congratulationTexture[0] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Linear,
                    TextureWrap.ClampToEdge, TextureWrap.ClampToEdge );
            bitmap.recycle();

            bitmap = activity.decodeAsset( "newscore.png" );
            congratulationTexture[1] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Linear,
                    TextureWrap.ClampToEdge, TextureWrap.ClampToEdge );
            bitmap.recycle();

            bitmap = activity.decodeAsset( "again.png" );
            congratulationTexture[2] = new Texture( gl, bitmap, TextureFilter.MipMap, TextureFilter.Linear,
                    TextureWrap.ClampToEdge, TextureWrap.ClampToEdge );
            bitmap.recycle();

        } catch ( Exception ex ) {
            Log.d( "Legendary Defense", "couldn't load textures" );
            // Any load failure is logged and rethrown unchecked, so construction fails instead of
            // leaving a screen with missing textures.
            throw new RuntimeException( ex );
        }

        // Both init methods build fresh lists again, so these are replaced right away; they give
        // the fields a value before seeding.
        boxes = new ArrayList<Box>();
        explosions = new ArrayList<Explosion>();

        // initEndlessMode takes the activity because it reads the stored best score from its
        // settings.
        if ( mode == 0 ) {
            initGame();
        } else {
            initEndlessMode( activity );
        }

    }

    /**
     * Overwrites the live game state with the fields of a saved game, keeping the meshes, textures
     * and buttons built by the constructor. Board, box list and explosion list are taken as they
     * come from sg, so the ids in sg.field must match the Box ids in sg.boxes for taps and gravity
     * to find the right box. Mode and maxmoves keep what the constructor set, so the screen should
     * be built with the same level and world as the save.
     */
    public void loadSavedGame( SaveGame sg ) {
        field = sg.field;
        boxes = sg.boxes;
        explosions = sg.explosions;
        history = sg.history;
        moves = sg.moves;
        level = sg.level;
        world = sg.world;
        playTime = sg.playTime;
        endlessbonus = sg.endlessbonus;
        endlessscore = sg.endlessscore;
        respawnTime = sg.respawnTime;
        boxid = sg.boxid;
        lastNewBoxes = sg.lastNewBoxes;
        finished = sg.finished;
    }

    /**
     * Resets to a fresh endless game: rows 0-4 get random colors 0-2, rows 5-9 start empty, moves
     * starts as a budget of 10 and the best score is reloaded from settings. update calls it again
     * to restart after a game ends.
     */
    private void initEndlessMode( GameActivity activity ) {
        finished = false;
        endlessscore = activity.settings.getInt( "endlessscore", 0 );

        boxes = new ArrayList<Box>();
        explosions = new ArrayList<Explosion>();
        bombs = 0;
        endlessbonus = 0;
        endlessbonustime = 0;
        moves = 10;
        level = 1;
        // Starting spawn interval in seconds and difficulty step; newBoxes raises both as playTime
        // grows.
        respawnTime = 1.8f;
        // Starts the 30-second wait before the first special box can appear.
        lastSpBox = System.currentTimeMillis();
        playTime = 0;
        // Third index: 0 holds the type (-1 empty, 0-4 a box type), 1 the alive flag (0 or 1), 2
        // the box id.
        field = new int[8][10][3]; // x, y, type/alive/id
        for ( int x = 0; x < 8; x++ ) {
            for ( int y = 0; y < 10; y++ ) {
                field[x][y][1] = 0;
                field[x][y][0] = -1;
                // Every cell takes the next boxid, empty ones included, so ids stay unique: from
                // the initial boxid of 1 this uses ids 1-80 and leaves boxid at 81, and a restart
                // keeps counting from wherever spawning left it.
                field[x][y][2] = boxid;
                if ( y < 5 ) {
                    // Math.random is in [0,1), so the cast gives 0, 1 or 2.
                    field[x][y][0] = (int) (Math.random() * 3);
                    field[x][y][1] = 1;
                    // Cell (x,y) maps to x = -0.875 + 0.25x and y = -0.63 + 0.15y, so column 0
                    // sits at -0.875, column 7 at 0.875, row 0 at -0.63 and row 9 at 0.72. The
                    // same formula appears in initGame, setnewbxposition and newBoxes and must
                    // stay identical in all four, or hit tests and gravity targets drift apart.
                    boxes.add( new Box( new Vector( -1.0f + x * .25f + 0.125f, (float) (-0.63 + y * .25f * 0.6f), 0 ), boxid,
                            field[x][y][0] ) );
                }
                boxid++;
            }
        }

    }

    /**
     * Loads puzzle level [world][level] from the built-in tables, resets moves, undo history and
     * the finished flag, and sets the move limit. Runs at construction, on restart and when
     * advancing a level.
     */
    private void initGame() {
        field = new int[8][10][3];

        int ww = 0;
        int ll = 0;
        // Tables are indexed [world][level][cell]; each level holds 80 values read as x + 8*y, so
        // the first printed row of each literal is the bottom row of the board and the last
        // printed row is the top. A value of -1 marks an empty cell and 0-3 a box color.
        int extern[][][] = new int[2][][]; // worldcount
        int extern1[][] = new int[25][]; // levelcount world 1
        extern1[ll++] = new int[] { -1, -1,  3,  0,  0,  0, -1, -1,
                                    -1, -1,  0,  1,  1,  1, -1, -1,
                                    -1, -1,  1,  2,  2,  2, -1, -1,
                                    -1, -1,  2,  3,  3,  3, -1, -1,
                                    -1, -1,  3, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  0,  1,  0,  0,  1,  0, -1,
                                    -1, -1,  2,  1,  1,  2, -1, -1,
                                    -1, -1,  2,  2,  2,  2, -1, -1,
                                    -1, -1,  0,  1,  1,  0, -1, -1,
                                    -1, -1,  0,  1,  1,  0, -1, -1,
                                    -1, -1,  0,  1,  1,  0, -1, -1,
                                    -1, -1, -1,  0,  0, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1, -1,  1,  0,  0,  1, -1, -1,
                                    -1, -1,  0,  1,  1,  0, -1, -1,
                                    -1, -1,  2,  0,  0,  2, -1, -1,
                                    -1, -1,  2,  2,  2,  2, -1, -1,
                                    -1, -1,  2,  3,  3,  2, -1, -1,
                                    -1, -1, -1,  2,  2, -1, -1, -1,
                                    -1, -1, -1,  3,  3, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] {  0,  1,  0,  1,  0,  1,  0,  1,
                                     0,  1,  0,  1,  0,  1,  0,  1,
                                     3,  3,  3,  2,  3,  2,  2,  3,
                                     2,  3,  2,  2,  2,  3,  2,  2,
                                     2,  2,  2,  3,  3,  3,  3,  2,
                                     0,  0,  0,  0,  0,  0,  0,  0,
                                     1,  1,  1,  1,  1,  1,  1,  1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  0,  0,  0,  1,  1,  1, -1,
                                    -1,  0,  1,  0,  1,  0,  1, -1,
                                    -1,  0,  0,  0,  1,  1,  1, -1,
                                    -1,  2,  2,  2,  3,  3,  3, -1,
                                    -1,  2,  3,  2,  3,  2,  3, -1,
                                    -1,  2,  2,  2,  3,  3,  3, -1,
                                    -1, -1, -1,  3,  0, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  0,  0,  0,  0,  0,  0, -1,
                                    -1,  0,  3,  3,  3,  3,  0, -1,
                                    -1,  0,  3,  0,  0,  0,  0, -1,
                                    -1,  0,  3,  0,  2,  2,  2, -1,
                                    -1,  0,  3,  0,  0,  0,  0, -1,
                                    -1,  0,  2,  2,  2,  2,  0, -1,
                                    -1,  0,  1,  1,  0,  0,  0, -1,
                                    -1, -1,  0,  0, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  1,  2,  3,  3,  1,  2, -1,
                                    -1,  1,  2,  3,  3,  1,  2, -1,
                                    -1,  0,  1,  2,  2,  3,  0, -1,
                                    -1, -1,  1,  2,  0,  3, -1, -1,
                                    -1, -1,  1,  0,  2,  2, -1, -1,
                                    -1, -1,  0, -1, -1,  2, -1, -1,
                                    -1, -1, -1, -1, -1,  2, -1, -1,
                                    -1, -1, -1, -1, -1,  0, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  1,  1,  0,  2,  3,  3, -1,
                                    -1,  1,  0,  2, -1,  2,  3, -1,
                                    -1,  0,  1,  2, -1,  3,  2, -1,
                                    -1, -1,  0,  2, -1,  2, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  0,  1,  3,  3,  1,  0, -1,
                                    -1, -1,  3,  3,  3,  3, -1, -1,
                                    -1, -1,  3,  2,  2,  3, -1, -1,
                                    -1, -1,  0,  3,  3,  0, -1, -1,
                                    -1, -1, -1,  1,  1, -1, -1, -1,
                                    -1, -1, -1,  0,  0, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] {  0,  1,  0,  3,  0,  1,  0, -1,
                                     2,  2,  3,  3, -1,  2, -1, -1,
                                    -1,  0,  2,  3, -1,  2, -1, -1,
                                    -1, -1, -1, -1, -1,  0, -1, -1,
                                    -1, -1, -1, -1, -1,  2, -1, -1,
                                    -1, -1, -1, -1, -1,  0, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  1,  1,  1,  0,  0,  1, -1,
                                    -1,  0,  0,  0,  0,  0,  1, -1,
                                    -1,  0,  2,  2,  3,  1,  1, -1,
                                    -1,  0,  3,  3,  3,  1,  0, -1,
                                    -1, -1,  0,  3,  3,  1,  0, -1,
                                    -1, -1,  0,  3,  3,  1,  0, -1,
                                    -1, -1,  0,  3,  1,  1,  0, -1,
                                    -1, -1,  0,  0,  0,  0,  0, -1,
                                    -1, -1, -1,  0, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  2,  0,  1,  1,  0,  2, -1,
                                    -1,  2,  0,  1,  1,  0,  2, -1,
                                    -1,  0,  1,  0,  0,  1,  0, -1,
                                    -1,  3,  0,  1,  1,  0,  3, -1,
                                    -1,  3,  0,  1,  1,  0,  3, -1,
                                    -1,  3,  2,  2,  2,  2,  3, -1,
                                    -1,  0,  0,  3,  3,  0,  0, -1,
                                    -1,  1,  1,  0,  0,  1,  1, -1,
                                    -1,  1,  3,  0,  0,  3,  1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  3,  3,  2,  2,  3,  3, -1,
                                    -1,  2,  2,  0,  0,  1,  1, -1,
                                    -1,  0,  3,  0,  3,  0,  3, -1,
                                    -1,  0,  0,  3,  3,  0,  0, -1,
                                    -1,  2,  2,  3,  3,  1,  1, -1,
                                    -1,  2,  2,  0,  0,  1,  1, -1,
                                    -1,  0,  3,  0,  3,  3,  0, -1,
                                    -1,  0,  0,  3,  3,  3,  0, -1,
                                    -1,  2,  3,  3,  3,  0,  0, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  1,  2,  0,  0,  2,  1, -1,
                                    -1,  1,  1,  2,  2,  1,  1, -1,
                                    -1,  1,  1,  3,  3,  1,  0, -1,
                                    -1,  0,  2,  3,  3,  2,  3, -1,
                                    -1,  3,  0,  2,  2,  3,  3, -1,
                                    -1,  3,  3,  1,  1,  0,  3, -1,
                                    -1,  0,  3,  3,  3,  3,  0, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] {  1,  1,  1,  1,  1,  1,  1,  1,
                                     1,  1,  1,  2,  2,  1,  1,  1,
                                     0,  0,  0,  1,  1,  0,  0,  0,
                                     1,  1,  1,  1,  1,  1,  1,  1,
                                     0,  0,  0,  0,  0,  0,  0,  0,
                                    -1, -1,  2,  1,  1,  2, -1, -1,
                                    -1, -1,  2,  0,  0,  2, -1, -1,
                                    -1, -1, -1,  2,  2, -1, -1, -1,
                                    -1, -1, -1,  1,  1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] {  0,  0,  1,  1,  2,  2,  3,  3,
                                     2,  2,  2,  2,  2,  2,  2,  2,
                                     0,  0,  0,  0,  0,  0,  0,  0,
                                     0,  0,  1,  1,  0,  0,  0,  0,
                                     1,  1, -1, -1,  1,  1,  2,  2,
                                    -1, -1, -1, -1,  1,  1,  2,  2,
                                    -1, -1, -1, -1,  2,  2,  1,  1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  0,  0,  0,  0,  0,  0, -1,
                                    -1,  0,  0,  1,  1,  0,  0, -1,
                                    -1,  0,  1,  0,  1,  1,  0, -1,
                                    -1,  0,  1,  1,  0,  1,  0, -1,
                                    -1,  0,  1,  0,  1,  0,  0, -1,
                                    -1,  0,  0,  1,  0,  0,  0, -1,
                                    -1,  0,  1,  1,  1,  1,  0, -1,
                                    -1, -1,  0,  1,  1,  0, -1, -1,
                                    -1, -1, -1,  0,  0, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  0,  2,  2,  2,  2,  0, -1,
                                    -1,  0,  3,  3,  3,  3,  0, -1,
                                    -1,  0,  3,  1,  1,  3,  0, -1,
                                    -1,  1,  2,  2,  2,  2,  1, -1,
                                    -1,  0,  1,  1,  1,  1,  0, -1,
                                    -1, -1,  0,  2,  2,  0, -1, -1,
                                    -1, -1, -1,  0,  0, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] {  0,  0,  0,  0,  2,  2,  2,  2,
                                     2,  2,  1,  1,  1,  1,  2,  2,
                                     1,  1,  1,  1,  3,  3,  3,  3,
                                     0,  0,  2,  2,  0,  0,  3,  3,
                                     0,  0,  0,  0,  3,  3,  3,  3,
                                     3,  3,  3,  3,  2,  3,  2,  3,
                                     0,  0,  0,  0,  0,  0,  0,  0,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] { -1,  2,  0,  0,  2,  0,  2, -1,
                                    -1,  2,  0,  1,  0,  0,  2, -1,
                                    -1,  2,  0,  2,  2,  0,  2, -1,
                                    -1,  1,  1,  2,  2,  1,  1, -1,
                                    -1, -1,  2,  2,  2,  2, -1, -1,
                                    -1, -1, -1,  2,  1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] {  3,  0,  0,  0,  2,  0,  0,  3,
                                     3,  0,  0,  1,  0,  0,  0,  3,
                                     3,  3,  3,  3,  3,  3,  3,  3,
                                    -1,  1,  3,  1,  3,  1,  1, -1,
                                    -1,  3,  1,  2,  2,  1,  3, -1,
                                    -1,  3,  2,  2,  1,  2,  3, -1,
                                    -1,  3,  3,  3,  3,  3,  3, -1,
                                    -1,  3,  3,  3,  3,  3,  3, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                    };

        extern1[ll++] = new int[] {  3,  0,  2,  0,  0,  1,  0,  3,
                                     3,  0,  0,  0,  0,  0,  0,  3,
                                     3,  3,  1,  0,  1,  0,  3,  3,
                                     0,  0,  0,  0,  0,  0,  0,  0,
                                     0,  3,  0,  1,  0,  1,  3,  0,
                                     0,  3,  2,  0,  0,  2,  3,  0,
                                     0,  3,  0,  2,  2,  0,  3,  0,
                                     0,  3,  3,  3,  3,  3,  3,  0,
                                     0,  0,  0,  0,  0,  0,  0,  0,
                                    -1, -1,  0, -1, -1,  0, -1, -1
                                   };

        extern1[ll++] = new int[] { -1,  0,  0,  0,  0,  0,  0, -1,
                                    -1,  2,  1,  1,  1,  1,  2, -1,
                                    -1,  0,  2,  0,  0,  2,  0, -1,
                                    -1,  2,  1,  1,  1,  1,  2, -1,
                                    -1,  0,  0,  2,  2,  0,  0, -1,
                                    -1,  1,  1,  0,  0,  1,  1, -1,
                                    -1,  0,  2,  2,  2,  2,  0, -1,
                                    -1,  1,  0,  0,  0,  0,  1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                   };

        extern1[ll++] = new int[] {  0,  1,  0,  2,  2,  0,  1,  0,
                                    -1,  0,  0,  0,  0,  0,  0, -1,
                                    -1,  2,  1,  1,  1,  1,  2, -1,
                                    -1,  2,  0,  0,  0,  0,  2, -1,
                                    -1, -1,  2,  1,  1,  2, -1, -1,
                                    -1, -1,  2,  1,  1,  2, -1, -1,
                                    -1, -1,  2,  1,  1,  2, -1, -1,
                                    -1, -1,  0,  0,  0,  0, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                   };

        extern1[ll++] = new int[] { -1,  1,  1,  1,  1,  1,  1, -1,
                                    -1, -1,  0,  0,  0,  0, -1, -1,
                                    -1, -1,  3,  2,  2,  3, -1, -1,
                                    -1, -1, -1,  0,  0, -1, -1, -1,
                                    -1, -1, -1,  1,  1, -1, -1, -1,
                                    -1, -1, -1,  0,  0, -1, -1, -1,
                                    -1, -1, -1,  2,  2, -1, -1, -1,
                                    -1, -1, -1,  1,  1, -1, -1, -1,
                                    -1, -1, -1,  3,  3, -1, -1, -1,
                                    -1, -1, -1, -1, -1, -1, -1, -1
                                   };

        // ww counts worlds as they are added; extern has room for exactly two.
        extern[ww++] = extern1;

        int extern2[][] = new int[25][]; // levelcount world 2
        // The level counter restarts for the second world's table.
        ll = 0;

        // World 2 layouts hold no -1 entries, so each of them starts as a full 80-box board.
        extern2[ll++] = new int[] {  1,  1,  1,  2,  2,  1,  1,  2,
                                     1,  1,  2,  2,  1,  2,  2,  2,
                                     1,  1,  2,  1,  2,  1,  1,  1,
                                     2,  2,  2,  2,  2,  1,  2,  2,
                                     2,  2,  2,  1,  1,  1,  2,  1,
                                     1,  2,  1,  2,  1,  1,  2,  1,
                                     1,  1,  1,  2,  1,  1,  1,  2,
                                     2,  2,  1,  2,  1,  2,  1,  1,
                                     1,  2,  1,  1,  1,  2,  2,  1,
                                     1,  1,  2,  2,  2,  1,  2,  2
                                    };

        extern2[ll++] = new int[] {  1,  2,  2,  2,  3,  3,  3,  3,
                                     0,  2,  0,  0,  3,  1,  3,  3,
                                     2,  2,  2,  0,  3,  1,  1,  3,
                                     0,  2,  0,  0,  1,  1,  1,  1,
                                     0,  0,  3,  3,  1,  3,  3,  1,
                                     1,  0,  0,  1,  2,  2,  3,  3,
                                     1,  0,  1,  1,  0,  1,  2,  2,
                                     1,  0,  3,  1,  1,  3,  1,  2,
                                     1,  1,  3,  3,  1,  3,  3,  1,
                                     1,  1,  3,  3,  3,  3,  3,  3
                                    };

        extern2[ll++] = new int[] {  3,  3,  3,  0,  0,  0,  0,  0,
                                     1,  3,  3,  0,  0,  1,  1,  1,
                                     2,  2,  2,  0,  3,  3,  1,  0,
                                     1,  1,  2,  2,  3,  1,  1,  0,
                                     2,  2,  2,  3,  3,  3,  3,  3,
                                     0,  0,  0,  2,  2,  0,  1,  0,
                                     0,  0,  0,  1,  2,  2,  2,  2,
                                     3,  3,  1,  1,  2,  0,  3,  2,
                                     2,  2,  2,  1,  2,  0,  0,  3,
                                     3,  3,  1,  0,  0,  0,  0,  3
                                    };

        extern2[ll++] = new int[] {  0,  0,  2,  1,  3,  0,  1,  0,
                                     0,  3,  2,  0,  0,  0,  2,  0,
                                     2,  3,  2,  2,  3,  0,  1,  0,
                                     2,  3,  3,  3,  0,  2,  1,  0,
                                     2,  0,  2,  0,  3,  2,  2,  2,
                                     2,  0,  2,  0,  1,  1,  1,  1,
                                     2,  0,  2,  3,  3,  1,  1,  0,
                                     2,  2,  0,  0,  3,  1,  2,  0,
                                     0,  0,  0,  0,  0,  1,  1,  2,
                                     1,  1,  1,  1,  1,  2,  2,  2
                                    };

        extern2[ll++] = new int[] {  0,  3,  1,  0,  2,  0,  0,  2,
                                     0,  3,  1,  2,  2,  3,  3,  1,
                                     0,  3,  0,  0,  2,  0,  0,  2,
                                     1,  3,  3,  1,  1,  3,  3,  1,
                                     3,  0,  3,  1,  2,  3,  3,  1,
                                     3,  0,  0,  1,  3,  0,  0,  2,
                                     3,  0,  1,  0,  3,  3,  3,  0,
                                     1,  1,  1,  2,  3,  1,  1,  1,
                                     1,  1,  2,  2,  3,  0,  0,  1,
                                     1,  2,  3,  1,  1,  0,  0,  0
                                    };

        extern2[ll++] = new int[] {  0,  2,  1,  2,  2,  2,  0,  0,
                                     0,  0,  1,  3,  2,  3,  3,  0,
                                     0,  1,  1,  1,  3,  0,  2,  3,
                                     3,  2,  2,  1,  0,  3,  2,  2,
                                     3,  1,  2,  0,  0,  2,  3,  3,
                                     2,  1,  1,  2,  2,  2,  2,  0,
                                     2,  1,  0,  0,  1,  2,  1,  1,
                                     2,  0,  0,  3,  0,  0,  3,  1,
                                     1,  0,  0,  3,  3,  0,  3,  0,
                                     3,  3,  0,  0,  2,  2,  3,  3
                                    };

        extern2[ll++] = new int[] {  1,  3,  2,  1,  1,  3,  2,  2,
                                     1,  0,  1,  1,  3,  3,  0,  2,
                                     3,  0,  2,  2,  2,  3,  0,  2,
                                     3,  0,  1,  1,  1,  3,  0,  2,
                                     1,  1,  2,  3,  3,  1,  0,  2,
                                     1,  2,  2,  3,  3,  3,  3,  0,
                                     0,  1,  2,  3,  1,  3,  3,  0,
                                     0,  1,  3,  2,  1,  1,  3,  0,
                                     0,  2,  0,  0,  3,  1,  3,  3,
                                     2,  2,  3,  1,  1,  1,  1,  1
                                    };

        extern2[ll++] = new int[] {  1,  1,  1,  1,  2,  2,  2,  3,
                                     3,  3,  1,  2,  2,  3,  3,  1,
                                     3,  1,  2,  3,  1,  2,  3,  1,
                                     1,  2,  2,  1,  1,  3,  2,  1,
                                     2,  2,  2,  3,  1,  1,  3,  3,
                                     3,  2,  1,  1,  3,  3,  1,  3,
                                     1,  2,  2,  1,  3,  1,  1,  3,
                                     1,  2,  1,  3,  3,  1,  1,  1,
                                     2,  2,  3,  3,  3,  1,  3,  1,
                                     3,  1,  2,  3,  3,  3,  1,  3
                                    };

        extern2[ll++] = new int[] {  3,  2,  0,  0,  1,  0,  1,  2,
                                     3,  3,  0,  3,  3,  1,  1,  2,
                                     1,  2,  2,  2,  2,  3,  3,  0,
                                     0,  3,  0,  3,  2,  3,  1,  1,
                                     0,  1,  1,  3,  1,  3,  1,  3,
                                     1,  1,  3,  2,  0,  2,  2,  3,
                                     3,  0,  0,  2,  2,  0,  0,  1,
                                     3,  2,  0,  2,  1,  1,  1,  2,
                                     3,  1,  3,  3,  3,  1,  0,  1,
                                     3,  3,  2,  3,  2,  1,  0,  1
                                    };

        extern2[ll++] = new int[] {  1,  1,  2,  1,  0,  3,  2,  3,
                                     2,  0,  0,  0,  0,  2,  2,  2,
                                     2,  1,  1,  0,  2,  0,  0,  3,
                                     2,  1,  2,  1,  1,  1,  3,  0,
                                     2,  1,  2,  0,  3,  1,  3,  0,
                                     3,  1,  0,  0,  0,  0,  1,  1,
                                     3,  2,  1,  2,  3,  3,  1,  3,
                                     3,  3,  0,  2,  2,  3,  1,  3,
                                     2,  3,  0,  0,  0,  2,  1,  1,
                                     2,  3,  0,  1,  1,  2,  1,  1
                                    };

        extern2[ll++] = new int[] {  0,  2,  2,  2,  2,  3,  3,  0,
                                     0,  2,  1,  1,  3,  2,  2,  0,
                                     2,  2,  3,  1,  3,  3,  2,  2,
                                     0,  1,  3,  3,  1,  1,  2,  1,
                                     2,  2,  1,  3,  1,  1,  2,  1,
                                     2,  2,  1,  1,  1,  3,  1,  1,
                                     3,  3,  3,  3,  1,  3,  1,  3,
                                     0,  0,  0,  3,  0,  3,  1,  3,
                                     0,  3,  3,  3,  0,  1,  3,  3,
                                     0,  0,  0,  0,  0,  0,  0,  0
                                    };

        extern2[ll++] = new int[] {  1,  1,  3,  3,  3,  1,  1,  3,
                                     1,  3,  2,  3,  2,  1,  2,  2,
                                     3,  2,  2,  2,  3,  1,  2,  2,
                                     3,  3,  3,  3,  0,  3,  3,  3,
                                     2,  3,  2,  3,  0,  3,  2,  2,
                                     3,  3,  3,  1,  1,  2,  3,  3,
                                     0,  0,  2,  0,  0,  1,  1,  3,
                                     0,  1,  0,  1,  1,  0,  1,  1,
                                     1,  1,  1,  1,  1,  3,  2,  1,
                                     2,  2,  3,  2,  0,  3,  3,  2
                                    };

        extern2[ll++] = new int[] {  0,  0,  2,  0,  3,  2,  1,  3,
                                     1,  0,  2,  1,  3,  0,  1,  1,
                                     2,  1,  0,  1,  0,  1,  0,  3,
                                     2,  1,  2,  2,  0,  3,  2,  3,
                                     2,  1,  0,  3,  1,  1,  0,  3,
                                     3,  0,  0,  0,  2,  1,  0,  2,
                                     3,  3,  2,  3,  1,  0,  0,  1,
                                     0,  1,  0,  2,  1,  3,  2,  1,
                                     0,  3,  3,  2,  1,  3,  0,  3,
                                     3,  2,  1,  1,  1,  0,  0,  3
                                    };

        extern2[ll++] = new int[] {  1,  1,  3,  2,  2,  2,  2,  2,
                                     1,  1,  1,  2,  3,  3,  2,  1,
                                     3,  1,  1,  3,  2,  3,  3,  1,
                                     0,  0,  0,  2,  3,  3,  1,  2,
                                     2,  2,  3,  1,  1,  1,  1,  2,
                                     1,  3,  0,  2,  0,  0,  1,  1,
                                     3,  0,  0,  1,  0,  0,  2,  2,
                                     2,  2,  2,  1,  1,  1,  0,  2,
                                     3,  1,  1,  2,  2,  1,  0,  1,
                                     3,  1,  2,  1,  1,  0,  0,  1
                                    };

        extern2[ll++] = new int[] {  0,  0,  0,  2,  2,  3,  0,  3,
                                     2,  2,  2,  2,  0,  3,  3,  3,
                                     0,  0,  0,  0,  0,  0,  0,  3,
                                     0,  3,  1,  3,  2,  2,  2,  2,
                                     3,  3,  1,  1,  1,  1,  1,  0,
                                     3,  2,  1,  3,  2,  3,  3,  0,
                                     2,  2,  1,  3,  2,  2,  2,  0,
                                     2,  3,  1,  3,  3,  2,  2,  0,
                                     3,  3,  2,  3,  2,  3,  2,  2,
                                     2,  2,  1,  2,  3,  0,  2,  0
                                    };

        extern2[ll++] = new int[] {  1,  3,  3,  0,  2,  3,  3,  0,
                                     0,  0,  3,  3,  0,  0,  0,  3,
                                     0,  0,  0,  2,  0,  3,  2,  3,
                                     1,  3,  0,  3,  0,  0,  2,  0,
                                     1,  1,  0,  0,  2,  0,  3,  3,
                                     3,  1,  2,  3,  2,  3,  3,  2,
                                     3,  1,  1,  1,  0,  0,  0,  3,
                                     2,  1,  0,  0,  0,  0,  0,  3,
                                     2,  1,  0,  1,  2,  0,  3,  2,
                                     3,  1,  0,  0,  0,  0,  3,  2
                                    };

        extern2[ll++] = new int[] {  3,  3,  3,  3,  2,  3,  3,  3,
                                     1,  0,  0,  2,  3,  2,  3,  2,
                                     1,  1,  2,  3,  3,  2,  3,  2,
                                     1,  2,  3,  3,  3,  2,  1,  1,
                                     1,  3,  1,  0,  2,  3,  2,  3,
                                     0,  1,  3,  0,  2,  3,  3,  3,
                                     0,  3,  2,  3,  1,  1,  1,  2,
                                     0,  1,  0,  2,  1,  2,  2,  1,
                                     0,  2,  3,  1,  1,  1,  1,  1,
                                     3,  1,  3,  2,  1,  2,  2,  2
                                    };

        extern2[ll++] = new int[] {  2,  2,  2,  2,  2,  2,  3,  3,
                                     0,  2,  2,  1,  3,  2,  2,  2,
                                     0,  0,  1,  3,  3,  2,  3,  1,
                                     2,  0,  2,  2,  1,  1,  3,  1,
                                     0,  0,  2,  2,  1,  3,  3,  1,
                                     0,  0,  2,  2,  2,  3,  3,  1,
                                     1,  0,  0,  1,  2,  3,  3,  3,
                                     0,  1,  1,  1,  0,  1,  0,  0,
                                     0,  1,  1,  1,  0,  1,  1,  0,
                                     0,  0,  0,  0,  0,  0,  0,  0
                                    };

        extern2[ll++] = new int[] {  3,  2,  0,  3,  0,  3,  0,  1,
                                     2,  2,  2,  3,  2,  1,  2,  1,
                                     3,  3,  2,  3,  3,  2,  2,  1,
                                     1,  3,  0,  0,  2,  2,  2,  2,
                                     1,  1,  0,  0,  0,  3,  0,  3,
                                     1,  0,  0,  3,  3,  3,  0,  0,
                                     1,  3,  3,  3,  3,  1,  0,  0,
                                     3,  1,  1,  1,  3,  0,  0,  0,
                                     3,  1,  2,  1,  1,  1,  1,  0,
                                     3,  3,  1,  3,  2,  1,  3,  3
                                    };

        extern2[ll++] = new int[] {  3,  0,  1,  2,  0,  0,  3,  3,
                                     0,  2,  2,  3,  1,  2,  0,  1,
                                     0,  2,  2,  2,  2,  0,  2,  3,
                                     2,  2,  2,  1,  0,  3,  0,  0,
                                     1,  0,  3,  0,  2,  1,  3,  2,
                                     0,  0,  3,  0,  1,  2,  3,  3,
                                     0,  1,  3,  3,  1,  0,  2,  2,
                                     2,  2,  2,  2,  0,  2,  0,  3,
                                     0,  3,  3,  1,  0,  2,  3,  1,
                                     0,  1,  0,  2,  0,  2,  3,  2
                                    };

        extern2[ll++] = new int[] {  0,  1,  0,  2,  3,  3,  0,  2,
                                     2,  0,  3,  2,  0,  1,  3,  1,
                                     0,  1,  3,  3,  3,  2,  0,  3,
                                     1,  0,  0,  1,  3,  1,  1,  0,
                                     0,  1,  1,  0,  2,  2,  2,  3,
                                     2,  0,  2,  3,  2,  0,  1,  2,
                                     2,  2,  2,  1,  3,  3,  1,  0,
                                     3,  3,  3,  0,  2,  3,  3,  1,
                                     2,  2,  1,  3,  3,  1,  3,  3,
                                     1,  1,  1,  1,  1,  2,  2,  1
                                    };

        extern2[ll++] = new int[] {  0,  0,  0,  0,  0,  0,  0,  0,
                                     0,  0,  3,  2,  3,  3,  0,  0,
                                     0,  0,  0,  1,  0,  3,  2,  0,
                                     0,  2,  1,  3,  2,  0,  0,  0,
                                     0,  2,  3,  0,  1,  1,  2,  0,
                                     0,  3,  3,  1,  0,  0,  3,  0,
                                     0,  2,  2,  2,  2,  1,  0,  0,
                                     0,  3,  0,  1,  0,  2,  0,  0,
                                     0,  1,  0,  1,  3,  3,  3,  0,
                                     0,  0,  0,  0,  0,  0,  0,  0
                                    };

        extern2[ll++] = new int[] {  2,  1,  0,  0,  1,  1,  1,  2,
                                     2,  3,  1,  2,  3,  3,  2,  1,
                                     0,  0,  2,  1,  0,  0,  0,  3,
                                     1,  3,  1,  0,  3,  0,  0,  3,
                                     2,  2,  1,  0,  1,  1,  2,  0,
                                     0,  2,  2,  1,  3,  2,  1,  2,
                                     3,  0,  2,  0,  0,  3,  1,  0,
                                     3,  3,  2,  3,  0,  0,  2,  3,
                                     0,  3,  0,  0,  1,  2,  1,  1,
                                     1,  0,  0,  0,  0,  2,  2,  3
                                    };

        extern2[ll++] = new int[] {  3,  2,  1,  1,  1,  0,  2,  3,
                                     3,  0,  0,  1,  1,  3,  2,  2,
                                     3,  2,  2,  3,  0,  2,  2,  0,
                                     3,  0,  0,  0,  0,  2,  0,  0,
                                     2,  2,  2,  1,  1,  1,  2,  3,
                                     0,  1,  1,  1,  2,  2,  2,  2,
                                     0,  3,  0,  3,  0,  0,  2,  3,
                                     1,  1,  3,  1,  1,  0,  2,  3,
                                     0,  0,  0,  1,  3,  3,  2,  1,
                                     2,  0,  1,  3,  1,  1,  1,  1
                                    };

        extern2[ll++] = new int[] {  3,  0,  2,  1,  3,  1,  1,  2,
                                     1,  1,  0,  3,  3,  0,  1,  0,
                                     0,  0,  2,  0,  0,  1,  1,  2,
                                     2,  3,  1,  1,  1,  1,  2,  3,
                                     2,  1,  1,  0,  0,  2,  3,  3,
                                     3,  0,  3,  2,  0,  1,  1,  3,
                                     1,  2,  1,  3,  1,  1,  2,  1,
                                     2,  3,  2,  2,  1,  2,  1,  3,
                                     0,  2,  1,  2,  0,  0,  1,  2,
                                     1,  2,  2,  0,  2,  0,  2,  2
                                    };

        extern[ww++] = extern2;

        // Fresh lists drop any boxes, explosions and undo steps left from the previous level or
        // attempt.
        boxes = new ArrayList<Box>();
        explosions = new ArrayList<Explosion>();
        history = new ArrayList<HistoryItem>();
        // Move limits per level, indexed [world][level] like the layouts: world 0 level 0 allows 5
        // moves and world 1 level 0 allows 3.
        int stepextern[][] = {{5,4,5,5,6,4,5,6,4,8,4,9,6,7,5,6,3,5,5,4,5,6,12,12,10},{3,6,11,15,18,18,15,9,18,14,11,16,21,16,15,16,17,6,14,25,20,17,22,18,24}};
            // maxmoves is a target, not a hard stop: moves may exceed it, and update declares the
            // level finished only when the board is clear and moves <= maxmoves.
            maxmoves = stepextern[world][level];

        moves = 0;
        finished = false;

        for ( int x = 0; x < 8; x++ ) {
            for ( int y = 0; y < 10; y++ ) {

                // The cell index doubles as the box id, so puzzle ids run 0-79 and are unique
                // within a level.
                int id = x + y * 8;

                field[x][y][0] = extern[world][level][id];
                field[x][y][2] = id; // id

                if ( extern[world][level][id] == -1 ) {
                    field[x][y][1] = 0; // alive
                } else {
                    field[x][y][1] = 1; // alive
                    boxes.add( new Box( new Vector( -1.0f + x * .25f + 0.125f, (float) ( -0.63 + y * .25f * 0.6f ), 0 ), id,
                            field[x][y][0] ) );
                }
            }
        }

    }

    /**
     * Kills every live cell in rows y through 9 across all columns and removes their boxes,
     * leaving rows below y untouched. Each removed box adds to combo through destroyBox. Types are
     * left in place, so a correctFields call afterwards clears them to -1 and closes the gaps.
     */
    public void doSpecialBomb( int y ) {
        for ( int yy = y; yy < 10; yy++ ) {
            for ( int x = 0; x < 8; x++ ) {
                if ( field[x][yy][1] == 1 ) {
                    field[x][yy][1] = 0;
                    destroyBox( field[x][yy][2] );
                }
            }
        }
    }

    /**
     * Flood fill from (x,y): marks the cell dead, removes its box, then recurses into each of the
     * four neighbours that is alive and has the same type. Marking the cell dead before recursing
     * keeps the fill from returning to it, so each cell is taken once and the depth stays within
     * the 80 cells of the board. In endless mode a cell whose box has not reached its target row
     * is skipped, which also stops the fill there.
     */
    public void checkFields( int x, int y ) {
        if ( mode == 0 || checkboxPosition( field[x][y][2] ) ) {
            // The type is read before the cell is cleared; it stays in the cell until
            // correctFields resets dead cells to -1, and it is what neighbours are compared
            // against.
            int color = field[x][y][0];
            field[x][y][1] = 0;
            destroyBox( field[x][y][2] );
            int xx = 0;
            int yy = 0;
            // right
            xx = x + 1;
            yy = y;
            // Keeps each neighbour inside the 8x10 grid before field is indexed.
            if ( xx < 8 && xx >= 0 && yy < 10 && yy >= 0 ) {
                if ( field[xx][yy][0] == color && field[xx][yy][1] == 1 ) {
                    checkFields( xx, yy );
                }
            }
            // left
            xx = x - 1;
            yy = y;
            if ( xx < 8 && xx >= 0 && yy < 10 && yy >= 0 ) {
                if ( field[xx][yy][0] == color && field[xx][yy][1] == 1 ) {
                    checkFields( xx, yy );
                }
            }
            // up
            xx = x;
            // Up means the next row index, which is drawn higher on screen because row 0 is at the
            // bottom.
            yy = y + 1;
            if ( xx < 8 && xx >= 0 && yy < 10 && yy >= 0 ) {
                if ( field[xx][yy][0] == color && field[xx][yy][1] == 1 ) {
                    checkFields( xx, yy );
                }
            }
            // down
            xx = x;
            yy = y - 1;
            if ( xx < 8 && xx >= 0 && yy < 10 && yy >= 0 ) {
                if ( field[xx][yy][0] == color && field[xx][yy][1] == 1 ) {
                    checkFields( xx, yy );
                }
            }
        }
    }

    /**
     * Clears the 5x5 square centred on (x,y), clipped at the board edges. combo grows by two for
     * each live box removed here, once in this loop and once in destroyBox when the Box is found,
     * which is why the bomb branch of update halves it: a blast that removes 9 boxes makes combo
     * 18 and the bonus 9.
     */
    private void useBomb( int x, int y ) {
        for ( int xx = x - 2; xx < x + 3; xx++ ) {
            for ( int yy = y - 2; yy < y + 3; yy++ ) {
                if ( xx < 8 && xx >= 0 && yy < 10 && yy >= 0 ) {
                    if ( field[xx][yy][1] == 1 ) {
                        field[xx][yy][1] = 0;
                        destroyBox( field[xx][yy][2] );
                        combo++;
                    }
                }
            }
        }
    }

    /**
     * Linear search by id; for each matching Box it removes the box, starts an explosion at its
     * current position and increments combo. The field cell is not touched here, so callers mark
     * it dead themselves.
     */
    public void destroyBox( int id ) {
        for ( int i = 0; i < boxes.size(); i++ ) {
            Box box = boxes.get( i );
            if ( box.id == id ) {
                boxes.remove( i );
                explosions.add( new Explosion( box.position ) );
                combo++;
            }
        }
    }

    /**
     * True when the box with this id has reached its target row, meaning its current y equals its
     * target y exactly; false when it is still moving or when no box has the id.
     */
    private boolean checkboxPosition( int id ) {
        for ( int i = 0; i < boxes.size(); i++ ) {
            Box box = boxes.get( i );
            if ( box.id == id ) {
                if ( box.position.y == box.position2.y ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Current position of the box with this id, or a new origin vector when none matches.
     */
    public Vector getboxPosition( int id ) {
        for ( int i = 0; i < boxes.size(); i++ ) {
            Box box = boxes.get( i );
            if ( box.id == id ) {
                return box.position;
            }
        }
        return new Vector( 0, 0, 0 );
    }

    /**
     * Sets only the target position of the box with this id to the centre of cell (x,y); its
     * current position changes through its own update.
     */
    public void setnewbxposition( int id, int x, int y ) {
        for ( int i = 0; i < boxes.size(); i++ ) {
            Box box = boxes.get( i );
            if ( box.id == id ) {
                box.position2 = new Vector( -1.0f + x * .25f + 0.125f, (float) ( -0.63 + y * .25f * 0.6f ), 0 );
            }
        }
    }

    /**
     * Applies gravity column by column: scanning each column from the bottom, every dead cell
     * takes the type and id of the nearest alive cell above it, which then turns dead, and the
     * moved box gets its new target. Live cells keep their order and end up packed at the bottom.
     * Example: a column alive only at rows 0 and 3 moves row 3 to row 1 and leaves rows 2-9 dead.
     */
    public void correctFields() {
        for ( int x = 0; x < 8; x++ ) {
            for ( int y = 0; y < 10; y++ ) {
                if ( field[x][y][1] == 0 ) {
                    for ( int yy = y; yy < 10; yy++ ) {
                        if ( field[x][yy][1] == 1 ) {

                            setnewbxposition( field[x][yy][2], x, y );
                            field[x][y][0] = field[x][yy][0];
                            field[x][y][2] = field[x][yy][2];
                            // The vacated cell's id is set to -1 so it no longer points at the
                            // moved box.
                            field[x][yy][2] = -1;
                            field[x][y][1] = 1;
                            field[x][yy][1] = 0;
                            break;
                        }
                    }
                }
            }
        }
        // Second pass sets the type of every dead cell to -1, including cells just killed by
        // checkFields or useBomb, whose type was left in place.
        for ( int x = 0; x < 8; x++ ) {
            for ( int y = 0; y < 10; y++ ) {
                if ( field[x][y][1] == 0 ) {
                    field[x][y][0] = -1;
                }
            }
        }

    }

    /**
     * Finds the grid cell under the current touch. It first hit-tests every box in screen pixels,
     * converting each box centre from the -1..1 range with (p + 1) / 2 * size and flipping touchY,
     * since screen y grows downward while GL y grows upward. The hit area is 0.125 units each side
     * horizontally and 0.125*scale vertically, square in pixels like the drawn quad; among
     * overlapping boxes the last in the list wins. It then looks up the cell holding that id and
     * returns {x, y}, or null when no cell carries it.
     */
    public int[] getXYByBoxlist( GameActivity activity ) {
        int tmpid = -1;
        for ( int i = 0; i < boxes.size(); i++ ) {
            float d = .125f;
            Box box = boxes.get( i );
            // Horizontal test: with width 480 a box centred at x = -0.875 covers pixels (0 / 2) *
            // 480 = 0 up to (0.25 / 2) * 480 = 60.
            if ( ( box.position.x - d + 1 ) / 2 * activity.getViewportWidth() < activity.touchX
                    && ( box.position.x + d + 1 ) / 2 * activity.getViewportWidth() > activity.touchX ) {
                float scale = (float) activity.getViewportWidth() / activity.getViewportHeight();

                // Vertical test on the flipped y: with height 800 and scale 0.6 a box at y = -0.63
                // covers 118 to 178 pixels from the bottom, so touchY must fall between 622 and
                // 682.
                if ( ( box.position.y - d * scale + 1 ) / 2 * activity.getViewportHeight() < activity.getViewportHeight()
                        - activity.touchY
                        && ( box.position.y + d * scale + 1 ) / 2 * activity.getViewportHeight() > activity.getViewportHeight()
                                - activity.touchY ) {
                    tmpid = box.id;
                    Log.d( "Debug", "id:" + box.id + " ?" );
                }
            }
        }

        int[] xy = null;

        for ( int x = 0; x < 8; x++ ) {
            for ( int y = 0; y < 10; y++ ) {
                // Scans the whole grid for the cell that now holds the hit box's id, so the result
                // reflects moves made by correctFields.
                if ( field[x][y][2] == tmpid ) {
                    xy = new int[2];
                    xy[0] = x;
                    xy[1] = y;
                }
            }
        }
        return xy;
    }

    /**
     * Runs once per frame: handles the tap for the current mode, then in a running endless game
     * spawns rows and advances the clock and the bonus popup, then lets boxes and explosions
     * advance, and finally sends a pending post. Touch input comes from the activity's isTouched,
     * touchX and touchY, in screen pixels with y measured from the top.
     */
    @Override
    public void update( GameActivity activity ) {
        int x = 0;
        int y = 0;

        // Normal Mode
        if ( mode == 0 ) {
            if ( activity.isTouched ) {
                // Handles at most one touch every 400 ms; lastTouch is updated before the buttons
                // are checked, so a finger held down is handled every 400 ms rather than every
                // frame.
                if ( lastTouch < System.currentTimeMillis() - 400 ) {
                    lastTouch = System.currentTimeMillis();
                    if ( button[0].checktouch( activity.touchX, activity.touchY ) ) {
                        activity.vibrate( 100 );
                        // Restart reloads the current level from the tables, discarding moves and
                        // undo history.
                        initGame();
                    }
                    if ( button[2].checktouch( activity.touchX, activity.touchY ) ) {
                        // Undo restores the field and box list saved in the most recent history
                        // entry and takes back one move; with an empty history nothing changes.
                        // Explosions are not part of an entry, and correctFields runs on the
                        // restored field to close gaps and set box targets again.
                        int index = history.size() - 1;
                        if ( index >= 0 ) {
                            field = history.get( index ).field;
                            boxes = history.get( index ).boxes;
                            moves--;
                            history.remove( index );
                            correctFields();
                        }

                    }
                    // The middle button only acts once the level is finished. It advances while
                    // the next level is one the code allows (world 0 up to level 9, world 1 up to
                    // level 2) and otherwise sets isDone so the activity can leave this screen.
                    if ( finished && button[1].checktouch( activity.touchX, activity.touchY ) ) {
                        if ( ( ( world == 0 && level < 9 ) || ( world == 1 && level < 2 ) ) ) {
                            level++;
                            initGame();
                            // Restarting the clock makes board taps wait another 500 ms, so the
                            // tap on the button cannot also take a box of the new level.
                            gameStart = System.currentTimeMillis();
                        } else {
                            isDone = true;
                        }
                    }
                    // The board tap is tested in the same pass as the buttons; the checks below
                    // keep button presses from counting as moves.
                    int[] tmpi = getXYByBoxlist( activity );
                    if ( tmpi != null ) {
                        x = tmpi[0];
                        y = tmpi[1];
                        Log.d( "Debug", "y:" + String.valueOf( y ) );

                        // A board tap counts only on a live cell, at least 500 ms after the level
                        // started and above 87% of the screen height, since the bottom strip holds
                        // the restart and undo buttons.
                        if ( x < 8 && x >= 0 && y < 10 && y >= 0 && gameStart < System.currentTimeMillis() - 500
                                && activity.touchY < activity.getViewportHeight() * 0.87f && field[x][y][1] == 1 ) {
                            // The history entry is built from the field as it is before the move,
                            // so undo can return to it.
                            history.add( new HistoryItem( field ) );
                            checkFields( x, y );
                            correctFields();
                            moves++;

                            // The level is clear when no cell is alive after gravity.
                            boolean tmpfinished = true;
                            for ( int xx = 0; xx < 8; xx++ ) {
                                for ( int yy = 0; yy < 10; yy++ ) {
                                    if ( field[xx][yy][1] == 1 ) {
                                        tmpfinished = false;
                                    }
                                }
                            }

                            // Clearing the board with more moves than the limit does not finish
                            // the level; the player can only restart or undo.
                            if ( tmpfinished && moves <= maxmoves ) {

                                finished = true;

                                // Progress per world is stored under the key world1 or world2 as
                                // the next level to unlock, and it only moves forward when the
                                // finished level is the one stored, so replaying an earlier level
                                // never lowers it: finishing world 0 level 3 with the stored value
                                // 3 writes 4.
                                if ( activity.settings.getInt( "world" + ( world + 1 ), 0 ) == level ) {
                                    activity.editor.putInt( "world" + ( world + 1 ), level + 1 );
                                    activity.editor.commit();
                                }
                            }

                        }
                    }
                }
            }
        } // Normal Mode end

        // EndlessMode
        if ( mode == 1 ) {
            if ( activity.isTouched ) {
                // Endless taps need 300 ms since the last handled board tap and one second since
                // the game started or restarted.
                if ( lastTouch < System.currentTimeMillis() - 300 && gameStart < System.currentTimeMillis() - 1000 ) {
                    // After a game ends the middle button is split by height: the part above 56%
                    // of the screen height offers to post the score, and the rest starts a new
                    // endless game.
                    if ( finished && button[1].checktouch( activity.touchX, activity.touchY ) ) {

                        if ( activity.touchY < activity.getViewportHeight() * 0.56f ) {

                            // popedupDialog keeps a second dialog from opening while one is up;
                            // every dialog button clears it again.
                            if ( !popedupDialog ) {
                                popedupDialog = true;
                                // The message carries the score as (int) (playTime +
                                // endlessbonus), the same value shown on screen, plus a
                                // placeholder that update fills in before posting.
                                facebookMsg = "I did an insane score OVER " + (int) ( playTime + endlessbonus )
                                        + " in Bomb the Box for Android [link]";
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( DialogInterface dialog, int which ) {
                                        switch ( which ) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Yes only raises a flag; the post itself happens in
                                                // update on a later frame.
                                                postFacebook = true;
                                                popedupDialog = false;
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                popedupDialog = false;
                                                break;

                                            // Any other button from the dialog also clears
                                            // popedupDialog.
                                            default:
                                                try {
                                                    popedupDialog = false;
                                                    finalize();
                                                } catch ( Throwable e ) {
                                                    break;
                                                }
                                        }
                                    }

                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder( activity );
                                // Android requires dialogs to be shown from the UI thread, so show
                                // is called inside runOnUiThread.
                                activity.runOnUiThread( new Runnable() {
                                    public void run() {
                                        builder.setMessage( facebookMsg ).setPositiveButton( "Yes", dialogClickListener )
                                                .setNegativeButton( "No", dialogClickListener ).setTitle( "Post this ?" ).show();
                                    }
                                } );
                            }
                        } else {
                            // The lower part of the button restarts; resetting gameStart also
                            // holds off taps for the next second through the check above.
                            initEndlessMode( activity );
                            gameStart = System.currentTimeMillis();
                        }
                    }

                    int[] tmpi = getXYByBoxlist( activity );
                    if ( tmpi != null ) {
                        x = tmpi[0];
                        y = tmpi[1];

                        // Once the game is over the board stays as it ended, so the score
                        // that was saved and shown stays too.
                        if ( !finished && x < 8 && x >= 0 && y < 10 && y >= 0 && gameStart < System.currentTimeMillis() - 500
                                && activity.touchY < activity.getViewportHeight() * 0.87f && field[x][y][1] == 1 ) {

                            // Type 4 is the special box: it clears a 5x5 area without spending a
                            // move, and the bonus is the number of boxes removed.
                            if ( field[x][y][0] == 4 ) {
                                combo = 0;
                                useBomb( x, y );
                                correctFields();
                                // Halving undoes the double count made by useBomb together with
                                // destroyBox.
                                combo /= 2;
                                endlessbonus += combo;
                                tmpbonus = combo;
                                // Starts the 3-second bonus popup; update captures the popup's
                                // start position while the timer is exactly 3.
                                endlessbonustime = 3;
                            } else {
                                // combo is reset so destroyBox counts only the boxes of this
                                // group.
                                combo = 0;
                                // Each ordinary tap costs one move in endless mode, where moves
                                // works as a budget rather than a count. A box still sliding to
                                // its row is not taken by checkFields, so that tap costs nothing.
                                if ( checkboxPosition( field[x][y][2] ) ) {
                                    moves--;
                                }
                                checkFields( x, y );
                                correctFields();
                                // A group of five or more earns a bomb count and half the group
                                // size in moves, rounded down: a group of 7 adds 3 moves. The
                                // group size is shown in the bonus popup.
                                if ( combo >= 5 ) {
                                    tmpbonus = combo;
                                    endlessbonustime = 3;

                                    bombs++;
                                    moves += combo / 2;
                                }
                            }
                        }
                        if ( lastTouch > System.currentTimeMillis() - 400 && bombs > 0 ) {
                            if ( lastxy[0] == x && lastxy[1] == y ) {
                            }
                        }
                        // The cell and time of the last handled board tap are kept; lastTouch
                        // throttles the next endless tap.
                        lastxy[0] = x;
                        lastxy[1] = y;
                        lastTouch = System.currentTimeMillis();
                    }
                }
            }
        } // EndlessMode end

        // The clock and spawning only run while the endless game is in progress, so finishing
        // freezes playTime and with it the score.
        if ( mode == 1 && finished == false ) {
            newBoxes( activity );
            // playTime sums deltaTime in seconds; it is both the base of the score and the clock
            // for difficulty in newBoxes.
            playTime += activity.deltaTime;

            if ( endlessbonustime > 0 ) {
                if ( endlessbonustime == 3 ) {
                    // Converts the touch to pixels with y up, so the popup starts where the player
                    // tapped.
                    bonusposition = new Vector( activity.touchX, activity.getViewportHeight() - activity.touchY, 0 );

                }

                // Each frame the popup moves a deltaTime fraction of the remaining distance toward
                // the bottom and toward the right edge: at 60 frames per second that is about 1.7%
                // per frame. The timer runs down at the same rate, three seconds in all.
                bonusposition.y -= bonusposition.y * activity.deltaTime;
                bonusposition.x += ( activity.getViewportWidth() - bonusposition.x ) * activity.deltaTime;
                endlessbonustime -= activity.deltaTime;
            }
        }

        // Boxes and explosions advance in both modes, including after a game has finished.
        updateBoxes( activity.deltaTime );
        updateExplosions( activity.deltaTime );

        // Posting happens here rather than in the dialog callback. The placeholder is replaced
        // with the store link; without a valid session the activity starts a login and keeps the
        // message in tmpfacemsg, otherwise the message is posted at once. The flag is cleared
        // either way, so each Yes leads to a single attempt.
        if ( postFacebook ) {
            facebookMsg = facebookMsg.replace( "[link]",
                    "https://play.google.com/store/apps/details?id=com.zendavik.bombthebox" );
            if ( !mFacebook.isSessionValid() ) {
                activity.loginfacebook();
                activity.tmpfacemsg = facebookMsg;
            } else {
                postOnWall( facebookMsg, activity );
            }
            postFacebook = false;
        }
    }

    /**
     * Ends an endless game when a new row finds the top row occupied. Unspent moves become bonus
     * points one for one, and the total playTime + endlessbonus is saved as the best score if it
     * beats the best loaded when the game started. endlessscore itself keeps the old best, which
     * renderCongraulation compares against to choose the new-record image.
     */
    private void finishEndlessGame( GameActivity activity ) {
        endlessbonus += moves;
        moves = 0;

        if ( endlessscore < playTime + endlessbonus ) {
            // The cast binds to playTime alone before endlessbonus is added; since endlessbonus is
            // an int this equals the truncated total: 42.7 + 15 stores 57.
            activity.editor.putInt( "endlessscore", (int) playTime + endlessbonus );
            activity.editor.commit();
        }
        // Resetting gameStart makes the endless touch handler ignore taps for the next second.
        gameStart = System.currentTimeMillis();
        finished = true;

    }

    /**
     * Spawns a new top row each time the accumulated frame time passes respawnTime, and each spawn
     * adds one move to the budget. If any top-row cell is still alive the game ends, though the
     * row is written anyway. New boxes take fresh ids from boxid, and correctFields then lets the
     * row fall onto the stack.
     */
    private void newBoxes( GameActivity activity ) {
        float delta = activity.deltaTime;
        lastNewBoxes += delta;

        // lastNewBoxes sums frame times: with respawnTime 1.8 and frames of 0.016 s a row comes
        // after about 113 frames.
        if ( lastNewBoxes > respawnTime ) {
            moves++;
            int rand = -1;

            // At most one special box per 30 seconds: rand picks a column 0-6, and in every other
            // spawn rand stays -1, matching no column.
            if ( lastSpBox < System.currentTimeMillis() - 30000 ) {
                rand = (int) ( Math.random() * 7 );
                lastSpBox = System.currentTimeMillis();
            }
            // The outer loop runs only for row 9, the top row.
            for ( int y = 9; y < 10; y++ ) {
                for ( int x = 0; x < 8; x++ ) {

                    if ( field[x][y][1] == 1 ) {
                        // This runs once for each occupied top cell; after the first call moves is
                        // 0, so later calls add nothing more to the bonus.
                        finishEndlessGame( activity );
                    }

                    int xt = 3;

                    // Colors 0-2 at first; once level passes 1, after more than 30 seconds of
                    // play, a fourth color, 3, joins.
                    if ( level > 1 ) {
                        xt = 4;
                    }

                    // The type is drawn from 0 to xt - 1, then replaced by 4 in the special
                    // column.
                    field[x][y][0] = (int) (Math.random() * xt);
                    field[x][y][2] = boxid;
                    if ( x == rand ) {
                        field[x][y][0] = 4;
                    }

                    field[x][y][1] = 1;

                    boxes.add( new Box( new Vector( -1.0f + x * .25f + 0.125f, (float) ( -0.63 + y * .25f * 0.6f ), 0 ), boxid,
                            field[x][y][0] ) );
                    boxid++;
                }
            }
            // Difficulty ladder by elapsed play: past 15 s level 1 with a row every 1.8 s, past 30
            // s level 2 at 1.7, past 50 level 3 at 1.65, past 70 level 4 at 1.6, past 90 level 5
            // at 1.55, past 120 level 6 at 1.45, past 180 level 7 at 1.4, past 240 level 8 at 1.3
            // and past 300 level 9 at 1.25. With playTime 100 this gives level 5 and a row every
            // 1.55 s.
            if ( playTime > 15 ) {
                level = 1;
                respawnTime = 1.8f;
                if ( playTime > 30 ) {
                    level = 2;
                    respawnTime = 1.7f;
                    if ( playTime > 50 ) {
                        level = 3;
                        respawnTime = 1.65f;
                        if ( playTime > 70 ) {
                            level = 4;
                            respawnTime = 1.6f;
                            if ( playTime > 90 ) {
                                level = 5;
                                respawnTime = 1.55f;
                                if ( playTime > 120 ) {
                                    level = 6;
                                    respawnTime = 1.45f;
                                    if ( playTime > 180 ) {
                                        level = 7;
                                        respawnTime = 1.4f;
                                        if ( playTime > 240 ) {
                                            level = 8;
                                            respawnTime = 1.3f;
                                            if ( playTime > 300 ) {
                                                level = 9;
                                                respawnTime = 1.25f;

                                            }
                                        }
                                    }
                                }

                            }

                        }

                    }

                }
            }
            // Lets the new row fall onto the stack and sets each moved box's target.
            correctFields();
            // Resetting to zero drops any time beyond respawnTime, so rows come at least
            // respawnTime apart.
            lastNewBoxes = 0;
        }
    }

    /**
     * Passes the frame time in seconds to every box's own update.
     */
    private void updateBoxes( float delta ) {
        for ( int i = 0; i < boxes.size(); i++ ) {
            Box box = boxes.get( i );
            box.update( delta );
        }
    }

    /**
     * Ages each explosion and drops it once it has lived more than one second, the length of the
     * sprite run in renderExplosions.
     */
    private void updateExplosions( float delta ) {
        for ( int i = 0; i < explosions.size(); i++ ) {
            Explosion explosion = explosions.get( i );
            explosion.update( delta );
            if ( explosion.aliveTime > 1.0f ) {
                explosions.remove( i );
            }
        }
    }

    /**
     * Draws each explosion at its position, choosing the sprite frame from its age: frame = (int)
     * (aliveTime * 15), drawn from vertex 4 * frame, so age 0.5 s shows frame 7 from vertex 28 and
     * age 1.0 the last frame, 15, from vertex 60. Blending is turned on for the call and off at
     * the end.
     */
    private void renderExplosions( GL10 gl, ArrayList<Explosion> explosions ) {
        gl.glEnable( GL10.GL_BLEND );
        gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
        explosionTexture.bind();
        for ( int i = 0; i < explosions.size(); i++ ) {
            Explosion explosion = explosions.get( i );
            gl.glPushMatrix();
            gl.glTranslatef( explosion.position.x, explosion.position.y, 0 );
            explosionMesh.render( PrimitiveType.TriangleFan, (int) ( ( explosion.aliveTime / 1.0f ) * 15f ) * 4, 4 );
            gl.glPopMatrix();
        }
        gl.glDisable( GL10.GL_BLEND );
    }

    /**
     * Draws the end image centred on screen with the box quad scaled seven times: 0.24 * 7 = 1.68
     * units wide. Puzzle mode uses image 0; endless mode uses 1 when the score beats the stored
     * best and 2 otherwise.
     */
    private void renderCongraulation( GL10 gl ) {
        int id = 0;
        if ( mode == 1 ) {
            if ( endlessscore < playTime + endlessbonus ) {
                id = 1;
            } else {
                id = 2;
            }
        }

        gl.glEnable( GL10.GL_BLEND );
        gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );

        gl.glPushMatrix();
        gl.glTranslatef( 0, 0, 0 );
        congratulationTexture[id].bind();
        gl.glScalef( 7, 7, 1 );
        boxMesh.render( PrimitiveType.TriangleFan );
        gl.glPopMatrix();

        gl.glDisable( GL10.GL_BLEND );
    }

    /**
     * Draws the text overlay from the text atlas, one quad per digit. Each number is turned into a
     * string and each character parsed back to the textMesh index of that digit, so only
     * non-negative values can be drawn; the move counts pass through an absolute value first for
     * that reason.
     */
    private void renderText( GL10 gl, GameActivity activity ) {
        gl.glEnable( GL10.GL_BLEND );
        gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
        textTexture.bind();

        gl.glPushMatrix();
        gl.glTranslatef( 0.45f, 0.93f, 0 );
        textMesh[10].render( PrimitiveType.TriangleFan );
        gl.glPopMatrix();

        // The level is zero-based inside and shown one-based; at most two digits are drawn, at x
        // 0.79 and 0.89.
        String tmp = String.valueOf( level + 1 );
        char[] digits = tmp.toCharArray();

        gl.glPushMatrix();
        gl.glTranslatef( 0.79f, 0.93f, 0 );
        textMesh[Integer.valueOf( String.valueOf( digits[0] ) )].render( PrimitiveType.TriangleFan );
        gl.glPopMatrix();
        if ( level + 1 > 9 ) {
            gl.glPushMatrix();
            gl.glTranslatef( 0.89f, 0.93f, 0 );
            textMesh[Integer.valueOf( String.valueOf( digits[1] ) )].render( PrimitiveType.TriangleFan );
            gl.glPopMatrix();
        }

        if ( mode == 0 ) {
            // moves remaining
            tmp = String.valueOf( (int) Math.sqrt( ( maxmoves - moves ) * ( maxmoves - moves ) ) );
            digits = tmp.toCharArray();

            for ( int i = 0; i < tmp.length(); i++ ) {
                gl.glPushMatrix();
                gl.glTranslatef( -0.35f + i * 0.1f, -0.88f, 0 );

                // Nothing in puzzle mode sets endlessbonustime, so it stays 0 there and the digits
                // keep their normal size.
                if ( endlessbonustime > 2.7f ) {
                    gl.glScalef( 1.2f, 1.2f, 1 );
                }
                if ( maxmoves - moves >= 0 ) {
                    gl.glColor4f( 0.0f, 0.0f, 0.0f, 1.0f );
                } else {
                    gl.glColor4f( 0.8f, 0.1f, 0.0f, 1.0f );
                }

                textMesh[Integer.valueOf( String.valueOf( digits[i] ) )].render( PrimitiveType.TriangleFan );
                gl.glPopMatrix();
            }
            // The tint is reset to white because with the default texture environment later draws
            // multiply their texture colours by it.
            gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );

        } else if ( mode == 1 ) {

            gl.glPushMatrix();
            gl.glTranslatef( 0.2f, -0.85f, 0 );
            textMesh[11].render( PrimitiveType.TriangleFan );
            gl.glPopMatrix();

            // Score shown is the whole part of play time plus bonus points.
            String tmp2 = String.valueOf( (int) ( playTime + endlessbonus ) );
            char[] chartmp = tmp2.toCharArray();

            for ( int i = 0; i < tmp2.length(); i++ ) {
                gl.glPushMatrix();
                // Digits step 0.1 units to the right of 0.55, on the same row as the label drawn
                // just before.
                gl.glTranslatef( 0.55f + i * 0.1f, -0.85f, 0 );

                textMesh[Integer.valueOf( String.valueOf( chartmp[i] ) )].render( PrimitiveType.TriangleFan );
                gl.glPopMatrix();
            }

            gl.glPushMatrix();
            gl.glTranslatef( 0.2f, -0.95f, 0 );
            gl.glScalef( 0.5f, 0.5f, 1 );
            textMesh[12].render( PrimitiveType.TriangleFan );
            gl.glPopMatrix();

            // The stored best score, drawn at half size with half the spacing, so digits still
            // overlap by half their width.
            tmp2 = String.valueOf( endlessscore );
            chartmp = tmp2.toCharArray();

            for ( int i = 0; i < tmp2.length(); i++ ) {
                gl.glPushMatrix();
                gl.glTranslatef( 0.5f + i * 0.05f, -0.95f, 0 );
                gl.glScalef( 0.5f, 0.5f, 1 );
                textMesh[Integer.valueOf( String.valueOf( chartmp[i] ) )].render( PrimitiveType.TriangleFan );
                gl.glPopMatrix();
            }

            // While the popup timer runs, the last bonus is drawn at bonusposition, converted from
            // pixels back to the -1..1 range with p / size * 2 - 1.
            if ( endlessbonustime > 0 ) {
                tmp2 = String.valueOf( tmpbonus );
                chartmp = tmp2.toCharArray();

                for ( int i = 0; i < tmp2.length(); i++ ) {
                    gl.glPushMatrix();
                    gl.glTranslatef( bonusposition.x / activity.getViewportWidth() * 2 - 1 + i * 0.1f, bonusposition.y
                            / activity.getViewportHeight() * 2 - 1, 0 );
                    textMesh[Integer.valueOf( String.valueOf( chartmp[i] ) )].render( PrimitiveType.TriangleFan );
                    gl.glPopMatrix();
                }
            }

            // Remaining move budget, shown as an absolute value and coloured red when negative.
            tmp2 = String.valueOf( (int) Math.sqrt( moves * moves ) );
            chartmp = tmp2.toCharArray();

            for ( int i = 0; i < tmp2.length(); i++ ) {
                gl.glPushMatrix();
                gl.glTranslatef( -0.4f + i * 0.1f, -0.88f, 0 );

                if ( endlessbonustime > 2.7f ) {
                    gl.glScalef( 1.2f, 1.2f, 1 );
                }
                if ( moves >= 0 ) {
                    gl.glColor4f( 0.0f, 0.0f, 0.0f, 1.0f );
                } else {
                    gl.glColor4f( 0.8f, 0.1f, 0.0f, 1.0f );
                }

                textMesh[Integer.valueOf( String.valueOf( chartmp[i] ) )].render( PrimitiveType.TriangleFan );
                gl.glPopMatrix();
            }
            gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
        }
        gl.glDisable( GL10.GL_BLEND );
    }

    /**
     * Draws each box at its current position with the texture of its type. In endless mode a box
     * whose doBlink and blink flags are both set is tinted red; those flags are kept by Box.
     */
    private void renderBoxs( GL10 gl ) {
        for ( int i = 0; i < boxes.size(); i++ ) {
            Box box = boxes.get( i );

            if ( box.doBlink && box.blink && mode == 1 ) {
                gl.glColor4f( 1.0f, 0.0f, 0.0f, 1.0f );
            } else {
                gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
            }

            gl.glPushMatrix();
            gl.glTranslatef( box.position.x, box.position.y, 0 );
            boxTexture[box.color].bind();
            boxMesh.render( PrimitiveType.TriangleFan );
            gl.glPopMatrix();
        }
        gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );

    }

    /**
     * Draws one frame in painter's order without depth testing: background, boxes, explosions,
     * text, then the end overlay when finished. Projection and modelview are reset to identity, so
     * every mesh coordinate is in the -1..1 viewport range.
     */
    @Override
    public void render( GL10 gl, GameActivity activity ) {
        gl.glViewport( 0, 0, activity.getViewportWidth(), activity.getViewportHeight() );
        gl.glClear( GL10.GL_COLOR_BUFFER_BIT );
        gl.glEnable( GL10.GL_TEXTURE_2D );

        gl.glMatrixMode( GL10.GL_PROJECTION );
        gl.glLoadIdentity();

        gl.glMatrixMode( GL10.GL_MODELVIEW );
        gl.glLoadIdentity();

        gl.glEnable( GL10.GL_BLEND );
        gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );

        // White vertex colour so the background texture is drawn as it is.
        gl.glColor4f( 1, 1, 1, 1 );
        backgroundTexture.bind();
        backgroundMesh.render( PrimitiveType.TriangleFan );

        renderBoxs( gl );
        renderExplosions( gl, explosions );

        renderText( gl, activity );

        if ( finished ) {
            renderCongraulation( gl );
        }

        gl.glDisable( GL10.GL_LIGHTING );
    }

    /**
     * Sets an orthographic projection in pixels with the origin at the bottom-left corner and y
     * up, then resets the modelview.
     */
    private void set2DProjection( GL10 gl, GameActivity activity ) {
        gl.glMatrixMode( GL10.GL_PROJECTION );
        gl.glLoadIdentity();
        GLU.gluOrtho2D( gl, 0, activity.getViewportWidth(), 0, activity.getViewportHeight() );
        gl.glMatrixMode( GL10.GL_MODELVIEW );
        gl.glLoadIdentity();
    }

    /**
     * Quads in -1..1 units built by the constructor; textMesh holds digits 0-9 at their own
     * indexes and three labels at 10-12.
     */
    Mesh backgroundMesh;
    Mesh boxMesh;
    Mesh explosionMesh;

    Texture[] boxTexture;
    Texture backgroundTexture;
    Texture textTexture;
    Button[] button;

    /**
     * One Box per live cell, linked to field through its id; list order matters only for hit
     * tests, where the last overlapping box wins.
     */
    ArrayList<Box> boxes;
    ArrayList<Explosion> explosions;
    /**
     * Undo stack for puzzle mode: an entry is pushed before each counted tap and popped by the
     * undo button.
     */
    ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
    Mesh[] textMesh;

    /**
     * In puzzle mode moves counts the taps made; in endless mode it is a budget that taps spend
     * and that spawns and large groups refill, and it can go below zero.
     */
    int moves = 0;
    /**
     * Move limit for the current puzzle level, set by initGame.
     */
    int maxmoves = 10;
    /**
     * Incremented for each group of five or more in endless mode and reset by initEndlessMode.
     */
    int bombs = 1;

    /**
     * Zero-based index into the puzzle tables; in endless mode a difficulty step from 1 to 9 set
     * by newBoxes.
     */
    int level = 1;
    /**
     * World index into the puzzle tables, 0 or 1.
     */
    int world = 0;
    /**
     * True once a puzzle level is cleared within its limit or an endless game ends; it enables the
     * middle button and the end overlay.
     */
    boolean finished = false;

    Texture explosionTexture;
    Texture[] congratulationTexture;
    int[] externmoves;

    // x, y, type/alive/id
    int[][][] field;

    /**
     * Set only in the constructor, from the level passed in.
     */
    int mode = 0; // 0: normal, 1: endless

    /**
     * Best endless score read from settings when an endless game starts.
     */
    int endlessscore = 0;
    /**
     * Seconds of endless play, also the base of the score.
     */
    float playTime;
    /**
     * Points added to playTime for the score: bomb clears during play and unspent moves at game
     * end.
     */
    int endlessbonus = 0;
    /**
     * Seconds left on the bonus popup, counting down from 3.
     */
    float endlessbonustime = 0;
    /**
     * Popup position in pixels with y up.
     */
    Vector bonusposition = new Vector( 0, 0, 0 );
    
    /**
     * Set when the player passes the last level the code advances to.
     */
    boolean isDone = false;
    /**
     * Boxes removed by the current tap, reset before each endless tap.
     */
    int combo = 0;
    /**
     * Last bonus value, shown in the popup.
     */
    int tmpbonus = 0;

    /**
     * Both times start at construction, so the first taps face the same delays as after a restart.
     */
    long lastTouch = System.currentTimeMillis();
    long gameStart = System.currentTimeMillis();
    /**
     * Cell of the last handled endless tap.
     */
    float[] lastxy = { 0, 0 };

    // fb connect

    Facebook mFacebook;
    /**
     * Raised by the dialog's Yes button and cleared by the next update, which makes the post.
     */
    boolean postFacebook = false;
    boolean popedupDialog = false;
    /**
     * Built when the dialog opens and completed in update before posting.
     */
    String facebookMsg = "";

    // endless mode spawning
    float lastNewBoxes = 0;
    /**
     * Next id for a new endless-mode box; it only increases.
     */
    int boxid = 1;
    /**
     * Seconds between new rows; initEndlessMode sets 1.8 and newBoxes lowers it as play goes on.
     */
    float respawnTime = 2.0f;
    /**
     * Time in milliseconds when the last special box was placed.
     */
    long lastSpBox = System.currentTimeMillis();

    /**
     * Posts the message to the user's feed through the SDK's request call with a message and a
     * description, and shows the activity's toast when the response is not null, empty or the
     * string false. Exceptions are only logged, so a failed post leaves the game running.
     */
    public void postOnWall( String msg, GameActivity activity ) {
        Log.d( "Tests", "Post on Facebookwall" );
        try {
            Bundle parameters = new Bundle();
            parameters.putString( "message", msg );
            parameters.putString( "description", "test" );
            String response = mFacebook.request( "me/feed", parameters, "POST" );
            System.out.println( response );
            Log.d( "Tests", "got response: " + response );
            if ( response == null || response.equals( "" ) || response.equals( "false" ) ) {
                Log.v( "Error", "Blank response" );
            } else {
                activity.facebookToast.show();
            }
        } catch ( Exception e ) {
            Log.d( "Tests", e.toString() );
        }

    }

    /**
     * Rebuilds the three button rectangles for the new viewport size with the same fractions as
     * the constructor.
     */
    @Override
    public void viewportChanged( int viewportWidth, int viewportHeight ) {
        button[0] = new Button( viewportWidth * 0.6f, viewportHeight * 0.87f, viewportWidth * 1, viewportHeight * 0.93f ); // restart button

        button[1] = new Button( viewportWidth * 0.2f, viewportHeight * 0.40f, viewportWidth * 0.8f, viewportHeight * 0.65f );// finished(nextlevel) button
        button[2] = new Button( viewportWidth * 0.6f, viewportHeight * 0.93f, viewportWidth * 1, viewportHeight * 1 ); // undo button

    }

    /**
     * Polled by the activity; true after the player passes the last level the code advances to.
     */
    @Override
    public boolean isDone() {
        return isDone;
    }

    @Override
    public void dispose() {
        // Frees the GL textures and meshes created in the constructor.
        backgroundTexture.dispose();
        textTexture.dispose();
        explosionTexture.dispose();
        // The texture arrays were filled slot by slot in the constructor, so every entry holds a
        // texture to free.
        for ( Texture texture : boxTexture ) {
            texture.dispose();
        }
        for ( Texture texture : congratulationTexture ) {
            texture.dispose();
        }
        for ( Mesh mesh : textMesh ) {
            mesh.dispose();
        }
        backgroundMesh.dispose();
        boxMesh.dispose();
        explosionMesh.dispose();
    }
}
