/*
 * Acts as the base class for screens and as the static runtime that drives them. A chain of scenes
 * runs on one worker thread: each scene's nextScene blocks, usually looping on waitFrame, and
 * returns the next scene to run, or null to stop. Static state links the parts: keyCode and
 * gameAction carry input set through setInput, current names the scene being run, and runState
 * controls the loop, where 0 ends it and 2 pauses every waitFrame. initialize must run first,
 * because all screen work goes through display and canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Scene
    implements Runnable, CommandListener
{
	//Font: This class represents fonts and font metrics.
	//The Font implementation in MIDP is populated with a small set of default fonts.
	//The basic font (as returned by the default constructor, for example) should be used for "normal" text on the particular device.
	//At least one bitmap font should be accessible, in two sizes: SMALL and LARGE.
    public static Font font = Font.getDefaultFont();
    public static Display display;
    public static MIDlet midlet;
    public static GameView canvas;
    public static int canvasWidth;
    /**
     * Time at which the previous waitFrame finished; waitFrame uses it to pace frames.
     */
    private static volatile long lastFrame;
    public static volatile int keyCode = 0;
    public static volatile int gameAction = 0;
    public static Scene current;
    /**
     * A placeholder scene meaning that no chain is running. It also listens for dialog commands.
     */
    public static Scene idleScene;
    public static volatile int runState;
    /**
     * Set by commandAction, and polled by showDialog while it waits for the button.
     */
    private static boolean dialogClosed;
    public static Command leftCommand;
    public static Command rightCommand;
    public Scene previous;
    public int backgroundColor = -1;
    private static Random random;
    public int tag;

    static
    {
        random = new Random(System.currentTimeMillis());
    }

    public Scene()
    {
    }
    //设输入
    public static void setInput(int i, int j)
    {
        keyCode = i;
        gameAction = j;
        
    }
    //清空输入
    public static void clearInput()
    {
        keyCode = 0;
        gameAction = 0;
    }

    public void paint(Graphics g)
    {
    }

    public Scene nextScene() throws Exception
    {
        return null;
    }
    //写Display.setCurrent(displayable)直到current ==幕Display.current
    public static void show(Displayable displayable)
    {
        display.setCurrent(displayable);
        // Display.setCurrent may take effect later, so this polls every 100 ms until the new
        // screen is actually showing.
        while(display.getCurrent() != displayable) 
        {
            sleep(100L);
        }
    }
    //showDialog内容是s,按钮标签是确认,要执行的命令
    public static void showMessage(String s)
    {
        showDialog("訊息", s, "確定", null);
    }
    //显示对话框：action为null时等按钮按下，否则执行action；最后恢复原来的画面
    public static void showDialog(String title, String text, String buttonLabel, Runnable action)
    {
    	//记下当前的displayable
        Displayable displayable = display.getCurrent();
        sleep(200L);
        //新建dialog Formatitle
        Form form = new Form(title);
        //dialog appendinfo
        form.append(text);
        //action是null时加按钮并等待关闭
        if(action == null)
        {
        	//给form加command buttonLabel
            form.addCommand(new Command(buttonLabel, Command.OK, 1));
            // The idleScene's commandAction sets dialogClosed when the button is pressed, which
            // ends the wait below.
            form.setCommandListener(idleScene);
            //show(form)
            show(form);
            dialogClosed = false;
            while(!dialogClosed) 
            {
                sleep(200L);
            
            }
        } else
        {
            show(form);
            // With an action, the form stays up only while the action runs on this thread, and
            // then the earlier screen is shown again.
            action.run();
        }
        show(displayable);
    }
    //初始化本地所有资源
    public static void initialize(MIDlet m)
    {
        display = Display.getDisplay(m);
        midlet = m;
        canvas = new GameView();
        canvasWidth = canvas.getWidth();
        // While current equals idleScene, startScene treats the program as not yet started.
        current = idleScene = new Scene();
    }

    public static int getRunState()
    {
        return runState;
    }

    public static void setRunState(int i)
    {
        runState = i;
    }
    //睡眠
    public static void sleep(long l)
    {
        try
        {
            Thread.sleep(l);
        }
        catch(InterruptedException interruptedexception) { }
    }

    public static boolean waitFrame(long l)
    {
        // Returns false once runState is 0, which lets scene loops notice shutdown.
        if(runState == 0)
        {
            return false;
        }
        if(runState == 2)
        {
            clearInput();
            SoundManager soundmanager = SoundManager.current;
            // The clip and its loop count are saved first, because SoundManager.stop clears
            // current; with no clip, i is set to 1 so nothing is resumed.
            int i = soundmanager == null ? 1 : soundmanager.loops;
            SoundManager.stop();
            while(runState == 2) 
            {
                sleep(150L);
            }
            // Only endlessly looping music, where loops is 0, is restarted after the pause ends.
            if(soundmanager != null && i == 0)
            {
                try
                {
                    soundmanager.play(0);
                }
                catch(Exception exception)
                {
                }
            }
        }
        //重绘画面
        repaintCanvas();
        Thread.yield();
        // Sleeps only for what is left of the frame time. For example, waitFrame(250) called 100
        // ms after the last frame sleeps 150 ms, and if 300 ms have passed it does not sleep at
        // all.
        if((l -= System.currentTimeMillis() - lastFrame) > 0L)
        {
            sleep(l);
        }
        lastFrame = System.currentTimeMillis();
        return true;
    }
    //clip到0,0,canvasWidth, canvasheight
    public static void setClipToCanvas(Graphics graphics)
    {
        // Negating the translation sets the clip in screen coordinates; with the origin translated
        // by (10, 5), the clip starts at (-10, -5), which is the canvas corner.
        graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), canvasWidth, canvas.getHeight());
    }

    public static void repaintCanvas()
    {
        canvas.repaint();
        // serviceRepaints blocks until the pending paint has run, so each frame is drawn before
        // the scene thread continues.
        canvas.serviceRepaints();
    }

    public static Displayable getCanvas()
    {
        return canvas;
    }

    //场景开始时调用，是当前场景就刷新
    public final void onStart(String s, String s1)
    {
        //当前场景等于自己
        if(current == this)
        {
            // Refreshes only when this scene is the current one; otherwise nothing happens.
            refresh();
        }
    }
    //清空键值，画面不是canvas就show(canvas)
    public final void refresh()
    {
        //置零
    	clearInput();
        if(display.getCurrent() != canvas)
        {
            show(canvas);
        }
    }
    //尚未启动时开线程执行场景链；否则就地执行场景链，结束后回到原场景
    public static void startScene(Scene scene)
        throws Exception
    {
        // On the first call the scene becomes current and a new thread runs idleScene.run, which
        // starts the chain from current.
        if(current == idleScene)
        {
            current = scene;
            //开启线程执行场景
            new Thread(idleScene).start();
            return;
        }
        // On later calls the nested chain runs on the calling thread, and when it ends the calling
        // scene is refreshed and made current again.
        Scene previousScene = current;
        do
        {
            scene.refresh();
            current = scene;
            scene = scene.nextScene();
        } while(runState != 0 && scene != null);
        previousScene.refresh();
        current = previousScene;
    }

    public void run()
    {
        runState = 1;
        try
        {
            Scene scene = current;
            do
            {
                scene.refresh();
                current = scene;
                scene = scene.nextScene();
            } while(runState != 0 && scene != null);
            // Also reached after an ordinary end of the chain; any throwable shows a message
            // instead, and both paths end in destroy.
            current = idleScene;
        }
        catch(Throwable throwable)
        {
            showMessage("記憶體不足, 無法繼續執行程式");
        }
        destroy();
    }

    public static boolean isSupported()
        throws Exception
    {
        return true;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == leftCommand)
        {
            // The left command is reported as key -6, which HomeScreen treats like FIRE; the right
            // command is reported as key -7.
            setInput(-6, 0);
        } else
        if(command == rightCommand)
        {
            setInput(-7, 0);
        }
        // Any command, including a dialog's OK button, ends a waiting showDialog.
        dialogClosed = true;
    }

    public static void setColor(Graphics graphics, int i)
    {
        graphics.setColor(i);
    }

    public static Font getFont()
    {
        return font;
    }

    public static void openDownloadPage(int i)
    {
        showMessage("打的不過癮嗎？快去下載正式版，體驗最超值好玩的遊戲。");
        try
        {
            midlet.platformRequest("http://download.example/bundle/?bid=" + i);
        }
        catch(Throwable throwable) { }
    }
    public static void destroy()
    {
    	//设置现在运行状态零
        runState = 0;
        //停音频
        SoundManager.stop();
        //通知MIDlet结束
        midlet.notifyDestroyed();
    }

    public static void drawText(Graphics graphics, String s, int i, int j)
    {
        graphics.drawString(s, i, j, Graphics.TOP | Graphics.LEFT);
    }
    //返回[i, j)内的随机数
    public static int randomRange(int i, int j)
    {
        int k;
        // For example, randomRange(3, 7) with k = 10 returns 3 + 10 % 4 = 5. j must be greater
        // than i, because equal bounds cause a division by zero.
        if((k = random.nextInt()) < 0)
        {
            k = -k;
        }
        return i + k % (j - i);
    }
    //返回font.stringWidth(s)
    public static int stringWidth(Font font1, String s)
    {
        // Returns 0 for a null font or for a null or empty string.
        if(font1 == null)
        {
            return 0;
        }
        if(s == null || s.length() == 0)
        {
            return 0;
        }
        return font1.stringWidth(s);
    }
}
