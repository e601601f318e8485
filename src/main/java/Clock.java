/*
 * Runs the game on a full-screen canvas. startGame builds the static Format instance, initialises
 * it and schedules a RepaintTask every 10 ms. From then on, paint renders a frame, stores a time
 * factor from the gap since the previous frame and keeps music going. Key and pointer events
 * become game.onKeyDown and onKeyUp calls, with the pointer path chosen by Format.mode. hideNotify
 * and showNotify pause and resume the game and music and track how long the timer was hidden.
 * Every handler dereferences game, so startGame(true) must run before the canvas receives events
 * or paints.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Clock extends GameCanvas{        
    public MainMIDlet midlet;        
    public static Format game;    
    public static long lastFrameTime;
    private static long pauseTime;
    private Timer timer;
    private RepaintTask frameTask;
    private int touchAction;
    private int lastPointerY;
    private int maxFps = 20;
            
    public static final float SCALED_1600 = 1600 * Scale.scale;
    public static final float SCALED_1000 = 1000 * Scale.scale;
    public static final float SCALED_600 = 600 * Scale.scale;
    public static final float SCALED_500 = 500 * Scale.scale;
    public static final float SCALED_400 = 400 * Scale.scale;
    
    public static float fieldOfView = 70.5f;
    
    public static float lookHeight = 25.1f * Scale.scale;
    public static float ratio = 2.39f;
    
    public static float followDistance = 62.1f * Scale.scale;
    
    public Clock(MainMIDlet midlet){
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
    }
    
    /**
     * Nothing happens when newGame is false. lastFrameTime is set last, so the first paint
     * measures from the moment the timer was scheduled.
     */
    public final void startGame(boolean newGame){
        if (newGame){
            Runtime.getRuntime().freeMemory();                        
            game = new Format(this);
            game.init();     
            timer = new Timer();
            frameTask = new RepaintTask(this, this);
            timer.schedule(frameTask, 0, 10);
            lastFrameTime = System.currentTimeMillis();
        }    
    }
        
    public final void paint(Graphics g){
        g.setClip(0, 0, 240, 320);                        
        game.render(g);  
        // The factor is 12 times the elapsed seconds: 50 ms since the last paint gives 1000/50 =
        // 20 and 12/20 = 0.6. A zero interval makes the inner float division infinite, so the
        // factor becomes 0.
        game.frameTime = 12.0f / (1000.0f / (System.currentTimeMillis() - lastFrameTime));
        lastFrameTime = System.currentTimeMillis();
        
        if (!game.menu.finished && game.menu.menuId != 8 && game.menu.menuId != 31 && game.menu.menuId != 16 && game.menu.menuId != 23) SoundManager.playMusic();
    }
    
    protected final void keyPressed(int keyCode){        
        switch (keyCode){
            // The raw codes -6 and -7 reach the game unmapped, the same values the mode 3 pointer
            // zones send; every other key goes through getGameAction.
            case -7: game.onKeyDown(keyCode); break;
            case -6: game.onKeyDown(keyCode); break;
            
            default: 
                if (keyCode == Canvas.KEY_NUM1){
                    Random rand = new Random();
                    // (nextInt() >>> 1) is never negative, so % 80 gives 0..79. Adding 20 and a
                    // nextFloat in [0, 1) puts the distance in [20, 100) before scaling, e.g. 37 +
                    // 20 + 0.5 gives 57.5.
                    followDistance = (20 + (rand.nextInt() >>> 1) % 80 + rand.nextFloat()) * Scale.scale;
                }
                else if (keyCode == Canvas.KEY_NUM0){
                    Image img = Image.createImage(240, 320);                    
                    Graphics g2 = img.getGraphics();
                    game.render(g2);
                    midlet.getDisplay().setCurrent(new SaveImageForm(midlet, this, img));
                }
                else game.onKeyDown(getGameAction(keyCode));
        }
    }
    
    protected final void keyReleased(int keyCode){
        switch (keyCode){
            case -7: game.onKeyUp(keyCode); break;
            case -6: game.onKeyUp(keyCode); break;
            
            default: game.onKeyUp(getGameAction(keyCode));
        }
    }
    
    protected final void pointerPressed(int x, int y){
        SoundManager.vibrate(10);
        lastPointerY = y;
        if (Format.mode == 2){
           if (game.menu.screenState == 2 || game.menu.screenState == 16 || game.menu.screenState == 10) game.menu.handlePointer(x, y);
        }
        else if (Format.mode == 3){
            // Mode 3 splits the screen into zones. The strips x < 60 and x >= 180 give LEFT or
            // RIGHT above y = 240 and the raw codes -6 or -7 below it. In the middle, y < 80 is
            // UP, y >= 240 is DOWN and the rest is FIRE, so (30, 300) gives -6 and (120, 150)
            // gives FIRE.
            touchAction = 0;
            if (x < 60){
                if (y < 240) touchAction = Canvas.LEFT;
                else touchAction = -6;
            }
            else if (x >= 180){
                if (y < 240) touchAction = Canvas.RIGHT;
                else touchAction = -7;
            }
            else if (y < 80) touchAction = Canvas.UP;
            else if (y >= 240) touchAction = Canvas.DOWN;
            else touchAction = Canvas.FIRE;
            if (touchAction != 0) game.onKeyDown(touchAction);
        }
    }
    
    protected final void pointerReleased(int x, int y){
        switch (Format.mode){
            case 2: 
                SoundManager.vibrate(10);
                if (game.menu.screenState == 2 || game.menu.screenState == 10 || game.menu.screenState == 16) {
                    game.onKeyUp(Canvas.DOWN);
                    game.onKeyUp(Canvas.UP);
                    break;
                }
                game.menu.handlePointer(x, y);   
                break;
            case 3:
                game.pause();
                game.onKeyUp(touchAction);
                break;
            default: break;
        }
    }
    
    protected final void pointerDragged(int x, int y){
        
    }
    
    protected final void showNotify(){        
        if (game.menu.timerRunning){
            // pauseTime still holds the moment hideNotify stored, so the subtraction turns it into
            // the hidden duration: hidden at 10000 and shown at 13500 adds 3500 to totalPauseTime.
            pauseTime = System.currentTimeMillis() - pauseTime;
            game.menu.totalPauseTime += pauseTime;
        }    
        if (game.menu.timeTracking) game.lastActivity = System.currentTimeMillis();
        if (game.menu.finished || game.menu.failed) game.needsRedraw = true;
        if ((game.menu.menuId != 8 && game.menu.menuId != 31 && game.menu.menuId != 23 && game.menu.menuId != 16 && Format.mode == 2) || game.menu.menuId == 386 || Format.mode == 1) {
            if (game.menu.menuId != 30 && !game.menu.finished) SoundManager.resumeMusic();
        }
    }
    
    protected final void hideNotify(){
        if (game.menu.timerRunning) pauseTime = System.currentTimeMillis();
        game.pause();
        if (game.menu.finished || game.menu.failed) game.needsRedraw = true;
        // In mode 3 the state is saved and the method returns before the music is paused.
        if (Format.mode == 3){
            game.saveState();
            return;
        }
        SoundManager.pauseMusic();
    }          
}
