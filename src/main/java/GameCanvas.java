/*
 * Drives a complete pipe-rotation puzzle game on a 128 by 160 full-screen canvas, with the int
 * field screen selecting what run, keyPressed and paint do. The game thread in run steps the
 * current screen at most ten times a second, the UI thread changes the same fields from key
 * presses and form commands, and paint draws whatever screen names. Any change that needs assets
 * goes through loading screen 10: the caller sets previousScreen and loadAction along with screen
 * = 10, and the next pass of run frees the old screen's images and music, loads the new ones and
 * switches. During play each pass counts down timeLeft, keeps the cursor inside the playable cells
 * and re-traces the flow from startCell across the 12 by 10 board; the level is won when every
 * branch leaves the left edge and all three goal rows are hit. Completed levels and the unlock
 * count persist in record stores, scores go through ScoreBoard, and one MIDI Player at a time is
 * created, started and closed as screens change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The values of screen used below are 0 music prompt, 5 title, 10 loading, 20 controls page over a
 * new board, 30 play, 40 game over, 45 level-complete speech, 50 chapter win picture, 52 score
 * tally, 55 chapter end picture, 60 menu with its subMode pages, 70 paused, 80 name entry form and
 * 90 the notice shown while the unlock worker runs.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	// 父游戏实例
	private GameMid midlet;
	// 游戏线程
	private Thread gameThread;
	// 是否退出
	private boolean quit = false;
	// 名字输入表单
	private Form nameForm;
	// 名字输入框
	private TextField nameField;
	// 确定命令
	private Command okCommand;
	// 返回命令
	private Command backCommand;
	// 当前屏幕
	public int screen;
	// 屏幕切换
	private int previousScreen;
	// 加载动作
	private int loadAction;
	// 章节
	private int chapter;
	// 章节内关卡
	private int stage;
	// 最大完成
	private int maxProgress;
	// 可选择的最大序号
	private int maxSelectable;
	// 主菜单子页面
	private int subMode;
	// 主菜单选项
	public int menuIndex;
	// 游戏字体
	public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	
	// 帮助文本
	private final String[][] helpText = {
			{"背景故事：", "一个空调修理工在某", "日进入一大厦修理空", "调，他突发奇想要对",
					"大厦里的美女们进行", "一场恶作剧。"},
			{"游戏规则：", "在游戏规定时间内，", "连接所有管道，使其", "形成一个通路对大美",
					"女们进行恶作剧。"},
			{"操作说明：", "2上 8下 4左 6右或", "导航方向键控制光标", "移动5键或导航键中", "键为旋转管道，1键",
					"为在游戏界面和道具", "栏之间的切换。"},
			{"左软键:确定/主菜单", "右软键:返回/暂停"} };
	
	// 角色对话
	private final String[][][] dialogs = {
			{
					{ "哎呀，怎么回事，怎么", // 角色1的对话
							"忽然有风吹出来了呢？" },
					{ "风忽然又大了，又走光", "了唉，是不是有人捣鬼",
							"呀！" },
					{ "怎么见人啊，衣服都被", "吹跑了，只剩下内衣我",
							"怎么出去啊。" } },
			{
					{ "啊！怎么搞的裙子被吹", "起来了，不会是有人在",
							"恶作剧吧。" },
					{ "我的小裤裤，还好没有", "别的同事，要不然就羞",
							"死人了。" },
					{ "啊，风怎么这么大，全", "暴光了，人家不玩了，",
							"羞死我了。" } },
			{
					{ "空调不是坏了吗？怎么", // 角色3的对话
							"还会有风，肯定是有人", "在捣乱。" },
					{ "哇！风不会在变大吧，", // 角色3的对话
							"要是被人看到了吧，那", "真是糗死了。" },
					{ "啊！只剩内衣了。这个", // 角色3的对话
							"样子一会要是有人进来", "我怎么办啊。" } } };
	
	// 资源管理
	// 游戏背景
	private Image menuBackground;
	// 开始画面
	private Image startPrompt;
	// 帮助背景
	private Image helpBackground;
	// 菜单图片
	private Image[] menuImages;
	// 场景图片
	private Image sceneImage;
	// 游标
	private Image cursorImage;
	// 提示图标
	private Image tipImage;
	// 目标行
	private int[] goalRows = new int[3];
	// 目标标记
	private Image flagImage;
	// 游标X
	private int cursorX = 0;
	// 游标Y
	private int cursorY = 0;
	// 管道1
	private Image[] pipeImages0;
	// 管道2
	private Image[] pipeImages1;
	// 管道3
	private Image[] pipeImages2;
	// 风
	private Image[] windImages;
	// 钉子
	private Image[] nailImages;
	// 空气
	private Image[] airImages;
	// 女孩
	private Image[] girlImages;
	// 道具
	private Image[] itemImages;
	// 胜利图片
	private Image winImage;
	// 游戏结束画面
	private Image overImage;
	// 结尾图片
	private Image endPicture;
	// 目标可达
	private boolean[] goalReached = new boolean[3];
	// 游戏棋盘：行、列、[类型, 朝向]
	private int[][][] board = new int[12][10][4];
	// 可清除的无用管道位置 (x, y)
	private int[][] uselessPipes;
	// 正确路径的单元 (x, y, 朝向)
	private int[][] flowCells;
	// 起始位置
	private int[] startCell;
	// 时间道具
	private int timeItems;
	// 清理道具
	private int clearItems;
	// 提示道具
	private int hintItems;
	// 对话序号或帮助页序号
	private int dialogIndex = 0;
	// 随机数生成器
	private Random random;
	// 当前帧数
	private int frame;
	// 动画帧数
	private int animTick;
	// 加载进度
	private int loadTicks;
	// 游戏时间
	private int timeLeft;
	// 奖励分数
	private int levelBonus;
	// 总分
	private int score;
	// 道具栏状态
	private boolean itemMode = false;
	// 已使用过清除道具
	private boolean clearItemUsed = false;
	// 显示路径
	private boolean showingFlow = false;
	// 存在可继续的游戏
	private boolean resumable = false;
	// 可继续游戏的章节和关卡（关卡选择会改动 chapter 和 stage）
	private int resumeChapter;
	private int resumeStage;
	// 选择道具
	private int itemIndex = 0;
	// 音乐状态
	private boolean soundOn = true;
	// 进入设置页时的音乐状态，“返回”时恢复
	private boolean soundBefore;
	// 音乐播放器
	private Player player;
	// 记分榜
	private ScoreBoard scores;
	// 记录存储
	private RecordStore store;
	// 流动路径
	private Vector pendingFlows;
	// 本轮已走过的流动状态 [行][列][方向]
	private boolean[][][] flowSeen;
	// 金钱图片
	Image[] moneyImages;
	// 资源包加载器
	PackLoader gameLoader;
	// 解锁进度
	byte unlocked;
	// 加载取消
	boolean loadCancelled;

	// 构造函数
	public GameCanvas(GameMid midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		random = new Random();
		screen = 0;
		previousScreen = 0;
		loadAction = 0;
		frame = 0;
		animTick = 0;
		loadTicks = 0;
		// Restores unlocked from the "sms" store and maxProgress from the "level" store, so the
		// title icon and the level select reflect earlier sessions; nothing moves on screen until
		// startThread starts the loop in run.
		loadSoundSetting();
		loadProgress();
	}

	// 绘制带描边的文字
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
			int anchor, int outlineColor, int fillColor) {
		// Four copies shifted one pixel left, up, right and down in the outline colour, then the
		// fill copy on top, give the glyphs a one-pixel border.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	public final void startThread() {
		// run is what ticks the timer and completes every pass through the loading screen, so no
		// screen change that goes through screen 10 happens before this is called.
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected final void hideNotify() {
		// When the canvas is hidden during play the game moves to the pause screen; run does
		// nothing on screen 70, so timeLeft stops falling until the player leaves the pause.
		if (screen == 30) {
			screen = 70;
		}
		if (soundOn) {
			pauseMusic();
		}
	}

	protected final void showNotify() {
		// The pause screen stays silent on return; elsewhere playMusic starts the player only if
		// it is prefetched and stopped, so this does nothing when no track is waiting.
		if (screen != 70 && soundOn) {
			playMusic();
		}
	}

	private void destroyGame() {
		gameThread = null;
		// Runs on the game thread after the loop ends; if destroyApp throws
		// MIDletStateChangeException the exception is printed and midlet stays set.
		try {
			midlet.destroyApp(true);
			midlet = null;
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	private void loadStartImages() {
		// An IOException part-way through leaves the images after the failing one null. The menu
		// track is prepared but not started here; the music prompt's key handler calls playMusic
		// when music was chosen.
		try {
			menuBackground = Image.createImage("/menu0.png");
			moneyImages = new Image[2];
			moneyImages[0] = Image.createImage("/money0.png");
			moneyImages[1] = Image.createImage("/money1.png");
			startPrompt = Image.createImage("/menu4.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		playMidi(0);
	}

	private void unloadStartImages() {
		// Frees the title assets on the way through the loading screen; each loadTicks++ with a
		// repaint advances the dots drawn on screen 10.
		closeMusic();
		menuBackground = null;
		loadTicks++;
		repaint();
		startPrompt = null;
		moneyImages = null;
		loadTicks++;
		repaint();
	}

	private void loadMenuAssets() {
		playMidi(0);
		// A fresh ScoreBoard is built for the ranking page, and frame restarts so the menu
		// animation begins at variant 0.
		scores = new ScoreBoard();
		frame = 0;
		menuImages = new Image[5];
		int i = 0;
		try {
			// Loads /menu0.png to /menu4.png into slots 0..4; slot 0 is the backdrop for the main
			// menu and both level-select pages.
			while (i < menuImages.length) {
				menuImages[i] = Image.createImage("/menu" + i + ".png");
				loadTicks++;
				repaint();
				i++;
			}
			helpBackground = Image.createImage("/help.png");
			loadTicks++;
			repaint();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void unloadMenuAssets() {
		// Closes the menu track before the next screen prepares its own player in the load step.
		closeMusic();
		scores = null;
		menuImages = null;
		loadTicks++;
		repaint();
		helpBackground = null;
		loadTicks++;
		repaint();
	}

	private void loadLevelImages() {
	    // The level track is prepared here; a rotation in play calls playMusic, which starts it
	    // only while the player is prefetched and stopped.
	    playMidi(1);
	    try {
	        tipImage = Image.createImage("/tishi.png");
	        sceneImage = Image.createImage("/scene.png");
	        loadTicks++;
	        repaint();
	        cursorImage = Image.createImage("/target.png");
	        loadTicks++;
	        repaint();
	        flagImage = Image.createImage("/shan.png");
	        loadTicks++;
	        repaint();
	        pipeImages0 = new Image[2];
	        pipeImages0[0] = Image.createImage("/pie00.png");
	        pipeImages0[1] = Image.createImage("/pie01.png");
	        loadTicks++;
	        repaint();
	        pipeImages1 = new Image[4];
	        pipeImages1[0] = Image.createImage("/pie10.png");
	        pipeImages1[1] = Image.createImage("/pie11.png");
	        pipeImages1[2] = Image.createImage("/pie12.png");
	        pipeImages1[3] = Image.createImage("/pie13.png");
	        loadTicks++;
	        repaint();
	        pipeImages2 = new Image[4];
	        pipeImages2[0] = Image.createImage("/pie20.png");
	        pipeImages2[1] = Image.createImage("/pie21.png");
	        pipeImages2[2] = Image.createImage("/pie22.png");
	        pipeImages2[3] = Image.createImage("/pie23.png");
	        loadTicks++;
	        repaint();
	        windImages = new Image[2];
	        windImages[0] = Image.createImage("/wind0.png");
	        windImages[1] = Image.createImage("/wind1.png");
	        loadTicks++;
	        repaint();
	        nailImages = new Image[2];
	        nailImages[0] = Image.createImage("/nail0.png");
	        nailImages[1] = Image.createImage("/nail1.png");
	        loadTicks++;
	        repaint();
	        airImages = new Image[2];
	        airImages[0] = Image.createImage("/air1.png");
	        airImages[1] = Image.createImage("/air2.png");
	        loadTicks++;
	        repaint();
	        itemImages = new Image[3];
	        itemImages[0] = Image.createImage("/item0.png");
	        itemImages[1] = Image.createImage("/item1.png");
	        itemImages[2] = Image.createImage("/item2.png");
	        loadTicks++;
	        repaint();
	        // Chapter picks the girl art prefix, the time limit and the level bonus; stage picks
	        // the goal rows, the layout, the start state and the LevelData tables. A chapter or
	        // stage outside 0..2 matches no case, so the girl images stay null and the level
	        // fields keep their previous values.
	        girlImages = new Image[4];
	        switch (chapter) {
	            case 0:
	                switch (stage) {
	                    case 0:
	                        girlImages[0] = Image.createImage("/girl1_1.png");
	                        girlImages[1] = Image.createImage("/girl1_2.png");
	                        girlImages[2] = Image.createImage("/girl1_3.png");
	                        girlImages[3] = Image.createImage("/girl1_6.png");
	                        // goalRows are the three board rows whose left-edge outlets must all
	                        // receive flow; drawBoard puts a flag beside each.
	                        goalRows[0] = 1;
	                        goalRows[1] = 6;
	                        goalRows[2] = 10;
	                        // Each row holds ten {type, orientation} cells. Rows 0 to 4 end in
	                        // four {4, 4} cells, which are never drawn and stop any flow; column 9
	                        // of rows 5 and 6 holds the type 5 and type 6 cells, and the type 5
	                        // cell sits next to the cell the start state enters.
	                        int[][][] l1 = {
	                                { { 1, 3 }, { 1, 0 }, { 1, 3 }, { 0, 0 }, { 1, 2 }, { 1, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 2 }, { 0, 0 }, { 1, 0 }, { 0, 1 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 0 }, { 0, 1 }, { 1, 3 }, { 1, 3 }, { 1, 1 }, { 2, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 2, 2 }, { 1, 2 }, { 1, 0 }, { 1, 3 }, { 0, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 0, 1 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 0 }, { 0, 1 }, { 1, 3 }, { 1, 3 }, { 1, 3 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 5, 1 } },
	                                { { 0, 1 }, { 1, 3 }, { 0, 0 }, { 1, 3 }, { 0, 1 }, { 2, 2 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 6, 0 } },
	                                { { 1, 1 }, { 0, 0 }, { 1, 2 }, { 1, 1 }, { 0, 1 }, { 1, 3 }, { 0, 1 }, { 2, 1 }, { 1, 1 }, { 0, 1 } },
	                                { { 0, 1 }, { 2, 3 }, { 1, 2 }, { 2, 1 }, { 1, 1 }, { 2, 3 }, { 1, 2 }, { 1, 0 }, { 2, 2 }, { 1, 1 } },
	                                { { 1, 1 }, { 1, 2 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 0, 0 }, { 0, 0 }, { 1, 2 }, { 0, 1 }, { 1, 2 } },
	                                { { 0, 1 }, { 0, 1 }, { 1, 3 }, { 0, 0 }, { 0, 0 }, { 1, 2 }, { 1, 3 }, { 1, 1 }, { 0, 0 }, { 0, 1 } },
	                                { { 1, 2 }, { 1, 2 }, { 0, 1 }, { 2, 0 }, { 1, 1 }, { 1, 3 }, { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 1 } } };
	                        // startCell is {direction, column, row}: the flow enters row 5, column
	                        // 8 moving left (1), coming from the type 5 cell at row 5, column 9.
	                        startCell = new int[] { 1, 8, 5 };
	                        // Only a fresh start installs this literal; a resumed game keeps the
	                        // rotated board that unloadLevelImages left in place. The literal is
	                        // rebuilt on every call, so rotations made in an earlier attempt never
	                        // carry into a later fresh start.
	                        if (!resumable) {
	                            board = l1;
	                            timeItems = 0;
	                            clearItems = 1;
	                            hintItems = 0;
	                            // 3000 ticks of at least 100 ms each; the HUD shows timeLeft / 10,
	                            // so the count starts at 300.
	                            timeLeft = 3000;
	                        }
	                        // These tables are set even when resuming, because unloadLevelImages
	                        // always clears uselessPipes and flowCells.
	                        uselessPipes = LevelData.uselessPipes1;
	                        flowCells = LevelData.flowCells1;
	                        break;
	                    case 1:
	                        girlImages[0] = Image.createImage("/girl1_1.png");
	                        girlImages[1] = Image.createImage("/girl1_4.png");
	                        girlImages[2] = Image.createImage("/girl1_5.png");
	                        girlImages[3] = Image.createImage("/girl1_6.png");
	                        goalRows[0] = 0;
	                        goalRows[1] = 4;
	                        goalRows[2] = 8;
	                        int[][][] l2 = {
	                                { { 1, 3 }, { 0, 0 }, { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 0 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 0, 1 }, { 2, 2 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 3 }, { 1, 1 }, { 1, 2 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 0 }, { 1, 2 }, { 1, 2 }, { 2, 3 }, { 1, 3 }, { 1, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 2 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 0, 1 }, { 0, 0 }, { 1, 0 }, { 1, 3 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 6, 1 } },
	                                { { 1, 0 }, { 1, 3 }, { 1, 0 }, { 0, 0 }, { 1, 1 }, { 2, 2 }, { 1, 1 }, { 2, 2 }, { 1, 3 }, { 5, 1 } },
	                                { { 0, 0 }, { 1, 1 }, { 2, 0 }, { 1, 1 }, { 1, 1 }, { 1, 3 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 0, 0 } },
	                                { { 1, 1 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 1, 1 }, { 1, 3 }, { 0, 1 }, { 1, 0 }, { 0, 0 }, { 1, 1 } },
	                                { { 0, 1 }, { 0, 1 }, { 1, 2 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 2 } },
	                                { { 1, 1 }, { 1, 1 }, { 0, 1 }, { 0, 0 }, { 1, 0 }, { 1, 2 }, { 0, 0 }, { 1, 1 }, { 1, 1 }, { 2, 0 } },
	                                { { 0, 0 }, { 1, 2 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 0 }, { 1, 2 }, { 0, 1 }, { 1, 1 } } };
	                        // Here the flow enters row 6, column 8 moving left, beside the type 5
	                        // cell at row 6, column 9.
	                        startCell = new int[] { 1, 8, 6 };
	                        if (!resumable) {
	                            board = l2;
	                            timeItems = 0;
	                            clearItems = 1;
	                            hintItems = 1;
	                            timeLeft = 3000;
	                        }
	                        uselessPipes = LevelData.uselessPipes2;
	                        flowCells = LevelData.flowCells2;
	                        break;
	                    case 2:
	                        girlImages[0] = Image.createImage("/girl1_1.png");
	                        girlImages[1] = Image.createImage("/girl1_4.png");
	                        girlImages[2] = Image.createImage("/girl1_5.png");
	                        girlImages[3] = Image.createImage("/girl1_6.png");
	                        goalRows[0] = 2;
	                        goalRows[1] = 6;
	                        goalRows[2] = 9;
	                        int[][][] l3 = {
	                                { { 0, 1 }, { 1, 0 }, { 0, 0 }, { 1, 0 }, { 2, 0 }, { 1, 2 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 2 }, { 1, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 0 }, { 1, 1 }, { 1, 3 }, { 1, 3 }, { 1, 1 }, { 0, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 2 }, { 0, 1 }, { 1, 0 }, { 0, 0 }, { 2, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 0, 0 }, { 1, 1 }, { 1, 0 }, { 2, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 2, 0 }, { 1, 1 }, { 1, 3 }, { 1, 3 }, { 1, 3 }, { 0, 0 }, { 1, 2 }, { 2, 0 }, { 6, 1 } },
	                                { { 1, 1 }, { 2, 0 }, { 1, 0 }, { 1, 3 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 5, 0 } },
	                                { { 0, 1 }, { 1, 0 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 1, 3 }, { 1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 1 } },
	                                { { 1, 1 }, { 1, 3 }, { 1, 2 }, { 1, 1 }, { 2, 0 }, { 1, 0 }, { 0, 0 }, { 1, 0 }, { 2, 2 }, { 0, 0 } },
	                                { { 1, 1 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 1 }, { 1, 2 } },
	                                { { 1, 1 }, { 1, 1 }, { 1, 3 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 0, 0 }, { 0, 1 }, { 1, 1 }, { 0, 1 } },
	                                { { 1, 2 }, { 1, 2 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 1, 0 }, { 1, 1 }, { 2, 0 }, { 0, 0 } } };
	                        // Direction 4 means the flow enters row 7, column 9 moving down, just
	                        // below the type 5 cell at row 6, column 9.
	                        startCell = new int[] { 4, 9, 7 };
	                        if (!resumable) {
	                            board = l3;
	                            timeItems = 0;
	                            clearItems = 1;
	                            hintItems = 1;
	                            timeLeft = 3000;
	                        }
	                        uselessPipes = LevelData.uselessPipes3;
	                        flowCells = LevelData.flowCells3;
	                        break;
	                }
	                // levelBonus is set after the stage switch, so it depends on the chapter only:
	                // 500 here, 800 and 1000 in the next two chapters.
	                levelBonus = 500;
	                break;
	            case 1:
	                switch (stage) {
	                    case 0:
	                        girlImages[0] = Image.createImage("/girl2_1.png");
	                        girlImages[1] = Image.createImage("/girl2_2.png");
	                        girlImages[2] = Image.createImage("/girl2_3.png");
	                        girlImages[3] = Image.createImage("/girl2_6.png");
	                        goalRows[0] = 1;
	                        goalRows[1] = 6;
	                        goalRows[2] = 10;
	                        int[][][] l4 = {
	                                { { 1, 0 }, { 0, 1 }, { 1, 0 }, { 1, 0 }, { 0, 0 }, { 1, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, 1 }, { 1, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 2 }, { 1, 2 }, { 1, 3 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 2, 2 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 0, 1 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 0, 0 }, { 1, 1 }, { 0, 1 }, { 1, 3 }, { 2, 3 }, { 0, 0 }, { 1, 2 }, { 0, 1 }, { 6, 1 } },
	                                { { 1, 2 }, { 0, 0 }, { 1, 0 }, { 1, 3 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 1, 1 }, { 2, 3 }, { 5, 0 } },
	                                { { 0, 1 }, { 0, 0 }, { 1, 1 }, { 0, 1 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 1 } },
	                                { { 1, 2 }, { 1, 2 }, { 2, 1 }, { 1, 2 }, { 1, 1 }, { 1, 3 }, { 1, 0 }, { 0, 0 }, { 1, 1 }, { 1, 1 } },
	                                { { 0, 1 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 0, 1 }, { 1, 0 }, { 1, 0 }, { 2, 2 }, { 0, 1 }, { 1, 2 } },
	                                { { 0, 1 }, { 1, 1 }, { 0, 1 }, { 1, 0 }, { 1, 0 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 2, 0 }, { 1, 1 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 1 }, { 1, 1 }, { 2, 1 }, { 1, 2 }, { 1, 1 }, { 1, 2 }, { 0, 1 } } };
	                        startCell = new int[] { 4, 9, 7 };
	                        if (!resumable) {
	                            board = l4;
	                            // From the second chapter on a time item is handed out as well;
	                            // each adds 300 ticks, 30 on the HUD.
	                            timeItems = 1;
	                            clearItems = 1;
	                            hintItems = 0;
	                            // Shorter limit in this chapter: 2700 ticks, shown as 270.
	                            timeLeft = 2700;
	                        }
	                        uselessPipes = LevelData.uselessPipes4;
	                        flowCells = LevelData.flowCells4;
	                        break;
	                    case 1:
	                        girlImages[0] = Image.createImage("/girl2_1.png");
	                        girlImages[1] = Image.createImage("/girl2_4.png");
	                        girlImages[2] = Image.createImage("/girl2_5.png");
	                        girlImages[3] = Image.createImage("/girl2_6.png");
	                        goalRows[0] = 0;
	                        goalRows[1] = 6;
	                        goalRows[2] = 11;
	                        int[][][] l5 = {
	                                { { 1, 3 }, { 1, 1 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 2, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 0, 1 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 1, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 1, 1 }, { 1, 3 }, { 1, 3 }, { 1, 0 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 1, 1 }, { 0, 1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 0, 1 }, { 1, 2 }, { 1, 3 }, { 1, 3 }, { 0, 0 }, { 1, 2 }, { 1, 0 }, { 5, 1 } },
	                                { { 1, 2 }, { 1, 3 }, { 1, 0 }, { 1, 3 }, { 0, 1 }, { 2, 2 }, { 1, 1 }, { 0, 1 }, { 0, 0 }, { 6, 0 } },
	                                { { 0, 0 }, { 1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 1 }, { 2, 2 }, { 1, 1 }, { 1, 1 } },
	                                { { 1, 1 }, { 1, 3 }, { 1, 2 }, { 1, 1 }, { 0, 1 }, { 1, 3 }, { 0, 0 }, { 2, 0 }, { 0, 1 }, { 1, 1 } },
	                                { { 0, 1 }, { 1, 2 }, { 1, 2 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 0, 1 }, { 1, 2 } },
	                                { { 1, 1 }, { 0, 1 }, { 1, 3 }, { 0, 0 }, { 1, 0 }, { 1, 2 }, { 0, 0 }, { 1, 1 }, { 1, 0 }, { 0, 1 } },
	                                { { 0, 1 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 1, 1 }, { 1, 1 } } };
	                        startCell = new int[] { 1, 8, 5 };
	                        if (!resumable) {
	                            board = l5;
	                            timeItems = 1;
	                            clearItems = 1;
	                            hintItems = 1;
	                            timeLeft = 2700;
	                        }
	                        uselessPipes = LevelData.uselessPipes5;
	                        flowCells = LevelData.flowCells5;
	                        break;
	                    case 2:
	                        girlImages[0] = Image.createImage("/girl2_1.png");
	                        girlImages[1] = Image.createImage("/girl2_4.png");
	                        girlImages[2] = Image.createImage("/girl2_5.png");
	                        girlImages[3] = Image.createImage("/girl2_6.png");
	                        goalRows[0] = 3;
	                        goalRows[1] = 6;
	                        goalRows[2] = 10;
	                        int[][][] l6 = {
	                                { { 1, 2 }, { 1, 3 }, { 1, 0 }, { 0, 0 }, { 0, 1 }, { 1, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 1, 1 }, { 1, 3 }, { 1, 3 }, { 0, 0 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 1 }, { 0, 1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, 2 }, { 1, 0 }, { 6, 1 } },
	                                { { 1, 2 }, { 0, 0 }, { 1, 0 }, { 0, 0 }, { 2, 1 }, { 1, 2 }, { 0, 1 }, { 0, 1 }, { 1, 0 }, { 5, 1 } },
	                                { { 1, 2 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 0, 1 }, { 2, 2 }, { 1, 1 }, { 1, 1 } },
	                                { { 1, 3 }, { 0, 0 }, { 1, 2 }, { 1, 1 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } },
	                                { { 1, 1 }, { 1, 2 }, { 1, 2 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 1 }, { 1, 2 } },
	                                { { 1, 1 }, { 1, 1 }, { 1, 3 }, { 1, 2 }, { 1, 0 }, { 1, 2 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 1 } },
	                                { { 1, 2 }, { 1, 0 }, { 0, 0 }, { 0, 1 }, { 1, 2 }, { 0, 1 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, 1 } } };
	                        startCell = new int[] { 1, 8, 6 };
	                        if (!resumable) {
	                            board = l6;
	                            timeItems = 1;
	                            clearItems = 1;
	                            hintItems = 1;
	                            timeLeft = 2700;
	                        }
	                        uselessPipes = LevelData.uselessPipes6;
	                        flowCells = LevelData.flowCells6;
	                        break;
	                }
	                levelBonus = 800;
	                break;
	            case 2:
	                switch (stage) {
	                    case 0:
	                        girlImages[0] = Image.createImage("/girl3_1.png");
	                        girlImages[1] = Image.createImage("/girl3_2.png");
	                        girlImages[2] = Image.createImage("/girl3_3.png");
	                        girlImages[3] = Image.createImage("/girl3_6.png");
	                        goalRows[0] = 1;
	                        goalRows[1] = 5;
	                        goalRows[2] = 9;
	                        int[][][] l7 = {
	                                { { 0, 1 }, { 1, 2 }, { 0, 0 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 1 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 2, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 0, 1 }, { 1, 3 }, { 1, 3 }, { 0, 1 }, { 1, 2 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 2 }, { 1, 2 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 2 }, { 2, 1 }, { 0, 0 }, { 1, 2 }, { 1, 0 }, { 6, 1 } },
	                                { { 1, 2 }, { 0, 1 }, { 1, 0 }, { 0, 0 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 1, 1 }, { 0, 0 }, { 5, 1 } },
	                                { { 0, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 1 }, { 1, 2 }, { 0, 1 }, { 1, 1 } },
	                                { { 1, 3 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 1, 0 }, { 1, 2 }, { 1, 0 }, { 1, 1 }, { 1, 2 } },
	                                { { 1, 1 }, { 1, 2 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 0, 0 }, { 0, 1 }, { 2, 2 }, { 1, 1 }, { 0, 0 } },
	                                { { 0, 1 }, { 1, 1 }, { 0, 0 }, { 1, 2 }, { 1, 0 }, { 1, 2 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 2, 3 } },
	                                { { 1, 2 }, { 1, 0 }, { 0, 0 }, { 0, 1 }, { 1, 2 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 0, 0 }, { 1, 2 } } };
	                        startCell = new int[] { 1, 8, 6 };
	                        if (!resumable) {
	                            board = l7;
	                            timeItems = 1;
	                            clearItems = 1;
	                            hintItems = 1;
	                            // The third chapter allows 2400 ticks, shown as 240.
	                            timeLeft = 2400;
	                        }
	                        uselessPipes = LevelData.uselessPipes7;
	                        flowCells = LevelData.flowCells7;
	                        break;
	                    case 1:
	                        girlImages[0] = Image.createImage("/girl3_1.png");
	                        girlImages[1] = Image.createImage("/girl3_4.png");
	                        girlImages[2] = Image.createImage("/girl3_5.png");
	                        girlImages[3] = Image.createImage("/girl3_6.png");
	                        goalRows[0] = 0;
	                        goalRows[1] = 6;
	                        goalRows[2] = 11;
	                        int[][][] l8 = {
	                                { { 1, 3 }, { 0, 0 }, { 1, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 0 }, { 1, 2 }, { 1, 1 }, { 1, 0 }, { 1, 1 }, { 1, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 0, 1 }, { 0, 0 }, { 1, 3 }, { 0, 0 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 1, 1 }, { 0, 1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 1 }, { 1, 0 }, { 2, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 3 }, { 1, 2 }, { 0, 1 }, { 1, 0 }, { 5, 1 } },
	                                { { 1, 2 }, { 1, 3 }, { 1, 0 }, { 0, 1 }, { 0, 0 }, { 1, 2 }, { 2, 1 }, { 1, 1 }, { 0, 0 }, { 6, 0 } },
	                                { { 0, 1 }, { 2, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 3 }, { 1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 1 } },
	                                { { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 1 }, { 1, 1 }, { 0, 1 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 0, 1 } },
	                                { { 1, 1 }, { 0, 0 }, { 0, 1 }, { 1, 1 }, { 0, 1 }, { 0, 0 }, { 1, 0 }, { 1, 2 }, { 1, 1 }, { 1, 2 } },
	                                { { 1, 1 }, { 1, 1 }, { 1, 3 }, { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 2 } },
	                                { { 0, 1 }, { 1, 0 }, { 1, 0 }, { 0, 1 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 2, 0 }, { 1, 1 } } };
	                        startCell = new int[] { 1, 8, 5 };
	                        if (!resumable) {
	                            board = l8;
	                            timeItems = 1;
	                            // Two clear items on this stage, so the second use draws from
	                            // entries 7 to 13 of uselessPipes8.
	                            clearItems = 2;
	                            hintItems = 1;
	                            timeLeft = 2400;
	                        }
	                        uselessPipes = LevelData.uselessPipes8;
	                        flowCells = LevelData.flowCells8;
	                        break;
	                    case 2:
	                        girlImages[0] = Image.createImage("/girl3_1.png");
	                        girlImages[1] = Image.createImage("/girl3_4.png");
	                        girlImages[2] = Image.createImage("/girl3_5.png");
	                        girlImages[3] = Image.createImage("/girl3_6.png");
	                        goalRows[0] = 2;
	                        goalRows[1] = 6;
	                        goalRows[2] = 9;
	                        int[][][] l9 = {
	                                { { 1, 3 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 0, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 2 }, { 1, 0 }, { 0, 0 }, { 1, 1 }, { 1, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 0 }, { 2, 1 }, { 1, 3 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 2 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 0, 1 }, { 1, 0 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
	                                { { 1, 1 }, { 1, 0 }, { 1, 1 }, { 1, 3 }, { 2, 3 }, { 1, 3 }, { 0, 0 }, { 0, 1 }, { 1, 0 }, { 6, 1 } },
	                                { { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 3 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 0, 0 }, { 2, 1 }, { 5, 0 } },
	                                { { 0, 0 }, { 1, 2 }, { 1, 2 }, { 0, 1 }, { 1, 1 }, { 2, 3 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 0, 0 } },
	                                { { 1, 3 }, { 0, 1 }, { 1, 2 }, { 0, 1 }, { 1, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 0 } },
	                                { { 1, 1 }, { 1, 3 }, { 1, 0 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 0, 1 }, { 2, 3 } },
	                                { { 1, 1 }, { 1, 1 }, { 1, 3 }, { 1, 0 }, { 2, 3 }, { 1, 2 }, { 0, 1 }, { 0, 1 }, { 1, 1 }, { 1, 1 } },
	                                { { 0, 0 }, { 1, 2 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 0, 0 }, { 1, 0 } } };
	                        startCell = new int[] { 4, 9, 7 };
	                        if (!resumable) {
	                            board = l9;
	                            // Two of every item on the last stage, so uselessPipes9 is
	                            // likewise used up to entry 13.
	                            timeItems = 2;
	                            clearItems = 2;
	                            hintItems = 2;
	                            timeLeft = 2400;
	                        }
	                        uselessPipes = LevelData.uselessPipes9;
	                        flowCells = LevelData.flowCells9;
	                        break;
	                }
	                levelBonus = 1000;
	                break;
	        }
	        // This step bumps the loading dots once more after the girl art and the stage data are
	        // in place.
	        loadTicks++;
	        repaint();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    // Per-level UI state is reset on both fresh and resumed loads: the cursor returns to row
	    // 0, column 0, item mode is off, and no goal flag is set until resolveFlow runs on the
	    // first play tick.
	    frame = 0;
	    animTick = 0;
	    goalReached[0] = false;
	    goalReached[1] = false;
	    goalReached[2] = false;
	    showingFlow = false;
	    // A resumed game keeps clearItemUsed, so a second clear item still takes slots 7..13.
	    if (!resumable) {
	        clearItemUsed = false;
	    }
	    itemMode = false;
	    cursorX = 0;
	    cursorY = 0;
	    itemIndex = 0;
	    // resolveFlow adds to this Vector from the first play tick; it lives only between this
	    // load and unloadLevelImages.
	    pendingFlows = new Vector();
	}

	private void unloadLevelImages() {
		// With resumable set the board array survives, together with timeLeft and the item counts,
		// which are never cleared here; that is the state "continue" reuses.
		if (!resumable) {
			board = null;
		}
		pendingFlows = null;
		closeMusic();
		startCell = null;
		tipImage = null;
		sceneImage = null;
		loadTicks++;
		repaint();
		cursorImage = null;
		loadTicks++;
		repaint();
		flagImage = null;
		loadTicks++;
		repaint();
		windImages = null;
		loadTicks++;
		repaint();
		nailImages = null;
		loadTicks++;
		repaint();
		pipeImages0 = null;
		loadTicks++;
		repaint();
		pipeImages1 = null;
		loadTicks++;
		repaint();
		pipeImages2 = null;
		loadTicks++;
		repaint();
		airImages = null;
		loadTicks++;
		repaint();
		girlImages = null;
		loadTicks++;
		repaint();
		uselessPipes = null;
		loadTicks++;
		repaint();
		flowCells = null;
		loadTicks++;
		repaint();
	}

	protected final void paint(Graphics g) {
		// Everything is laid out for a fixed 128 by 160 area, and the clip and a white fill
		// (0xFFFFFF) are reset before each screen draws. Anchors are Graphics constants: 20
		// top-left, 17 top-centre, 33 bottom-centre, 3 centred, 36 bottom-left, 40 bottom-right,
		// 24 top-right.
		g.setFont(font);
		g.setClip(0, 0, 128, 160);
		g.setColor(16777215);
		g.fillRect(0, 0, 128, 160);
		switch (screen) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				g.setColor(16777215);
				g.drawString("是否开启音乐？", 64, 80, 33);
				// The two answers are placed at the bottom corners over the soft keys; keyPressed
				// takes -6 as yes and -7 as no.
				g.drawString("是", 0, 160, 36);
				g.drawString("否", 128, 160, 40);
				return;
			case 5:
				g.drawImage(menuBackground, 64, 80, 3);
				g.setColor(16711680);
				// frame runs 0..60 on the title, so the prompt image and both text lines appear on
				// one tick in three and blink. The lines share the centre point (64, 80), one
				// anchored by its bottom and one by its top, so they sit just above and below it.
				if (frame % 3 == 0) {
					g.drawImage(startPrompt, 34, 26, 20);
					drawOutlinedText(g, "按任意键确定", 64, 80, 33, 16777215,
							0);
					drawOutlinedText(g, "开启无限乐趣", 64, 80, 17, 16777215,
							0);
				}
				// The corner icon switches to moneyImages[1] once unlocked reaches 4, the same
				// test the title key handler uses to skip the unlock step.
				if (unlocked >= 4) {
					g.drawImage(moneyImages[1], 0, 160, 36);
					return;
				}
				g.drawImage(moneyImages[0], 0, 160, 36);
				return;
			case 10:
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				g.setColor(16777215);
				// loadTicks counts the steps taken by the load and unload methods, so the row of
				// dots grows from three to six and restarts every four steps; run sets it back to
				// 0 after each transition.
				switch (loadTicks % 4) {
					case 0:
						g.drawString("读取中...", 25, 50, 20);
						return;
					case 1:
						g.drawString("读取中....", 25, 50, 20);
						return;
					case 2:
						g.drawString("读取中.....", 25, 50, 20);
						return;
					case 3:
						g.drawString("读取中......", 25, 50, 20);
						return;
					default:
						return;
				}
			case 20:
				// The controls page is drawn over the board just loaded. helpText pages 2 and 3
				// are stacked 15 pixels apart: page 2's seven lines fall at y 15 to 105 and page 3
				// continues at 120 and 135.
				drawBoard(g);
				drawPipes(g);
				g.drawImage(girlImages[0], 104, 16, 17);
				g.setColor(0);
				g.fillRect(10, 15, 118, 135);
				g.setColor(16777215);
				for (int i = 0; i < helpText[2].length; i++) {
					g.drawString(helpText[2][i], 10, 15 * (i + 1), 20);
				}
				for (int i = 0; i < helpText[3].length; i++) {
					g.drawString(helpText[3][i], 10,
							15 * (helpText[2].length + i + 1), 20);
				}
				break;
			case 30:
				drawBoard(g);
				// While a hint is active drawFlow replaces drawPipes, so the path cells show their
				// solution orientations instead of the current ones; in item mode the selected
				// item's description is drawn on top.
				if (showingFlow) {
					drawFlow(g);
				} else {
					drawPipes(g);
				}
				g.drawImage(girlImages[0], 104, 16, 17);
				if (itemMode) {
					drawItemHint(g);
					return;
				}
				break;
			case 40:
				g.drawImage(overImage, 0, 0, 20);
				return;
			case 45:
				drawBoard(g);
				drawPipes(g);
				drawGirl(g);
				// One line of the stage's speech is shown at a time; each confirm key in
				// keyPressed moves dialogIndex on, and the yellow triangle marks that another
				// press is expected.
				if (dialogIndex < dialogs[chapter][stage].length) {
					drawOutlinedText(g,
							dialogs[chapter][stage][dialogIndex], 10, 108,
							20, 16776960, 16711680);
					g.setColor(16776960);
					g.fillTriangle(72, 132, 78, 138, 84, 132);
					return;
				}
				break;
			case 50:
				g.drawImage(winImage, 0, 0, 20);
				return;
			case 52:
				g.drawImage(helpBackground, 0, 0, 20);
				g.setColor(16777215);
				// run moves 10 ticks into 10 points on each pass, so the remaining time drops by
				// one while the total rises by ten.
				g.drawString("剩余时间：" + (timeLeft / 10), 20, 50, 20);
				g.drawString("关卡奖励：" + levelBonus, 20, 70, 20);
				g.drawString("总    分：" + score, 20, 90, 20);
				return;
			case 55:
				g.drawImage(endPicture, 0, 0, 20);
				return;
			case 60:
				switch (subMode) {
					case 0:
						drawMainMenu(g);
						break;
					case 1:
						// maxSelectable is computed here and read by keyPressed. A chapter opens
						// once all three stages of the one before are done: maxProgress 4 gives 4
						// / 3 = 1, so chapters 0 and 1 are white and chapter 2 grey (0xAAAAAA).
						maxSelectable = maxProgress / 3;
						if (maxSelectable > 2) {
							maxSelectable = 2;
						}
						g.drawImage(menuImages[0], 0, 0, 20);
						g.setColor(0);
						g.fillRect(20, 96, 95, 60);
						switch (maxSelectable) {
							case 0:
								g.setColor(16777215);
								g.drawString("盈都大厦", 64, 100, 17);
								g.setColor(11184810);
								g.drawString("蓝翎中心", 64, 120, 17);
								g.drawString("未科国际", 64, 140, 17);
								break;
							case 1:
								g.setColor(16777215);
								g.drawString("盈都大厦", 64, 100, 17);
								g.drawString("蓝翎中心", 64, 120, 17);
								g.setColor(11184810);
								g.drawString("未科国际", 64, 140, 17);
								break;
							case 2:
								g.setColor(16777215);
								g.drawString("盈都大厦", 64, 100, 17);
								g.drawString("蓝翎中心", 64, 120, 17);
								g.drawString("未科国际", 64, 140, 17);
								break;
						}
						// The highlighted chapter is drawn again in yellow (0xFFFF00) over its
						// white or grey copy.
						g.setColor(16776960);
						switch (chapter) {
							case 0:
								g.drawString("盈都大厦", 64, 100, 17);
								break;
							case 1:
								g.drawString("蓝翎中心", 64, 120, 17);
								break;
							case 2:
								g.drawString("未科国际", 64, 140, 17);
								break;
						}
						break;
					case 2:
						g.setColor(0);
						g.fillRect(0, 0, 128, 160);
						g.setColor(16777215);
						g.drawString("游戏设置", 64, 30, 17);
						if (soundOn) {
							g.drawString("声音　　开", 64, 60, 17);
						} else {
							g.drawString("声音　　关", 64, 60, 17);
						}
						g.drawString("确定", 0, 160, 36);
						g.drawString("返回", 128, 160, 40);
						break;
					case 3:
						g.setColor(0);
						g.fillRect(0, 0, 128, 160);
						drawRanking(g);
						break;
					case 4:
						g.drawImage(helpBackground, 0, 0, 20);
						g.setColor(16777215);
						g.drawString("帮助说明", 64, 6, 17);
						// dialogIndex doubles as the page number here; keyPressed wraps it over
						// the four pages, and the counter reads 1/4 to 4/4.
						for (int i = 0; i < helpText[dialogIndex].length; i++) {
							g.drawString(helpText[dialogIndex][i], 10,
									30 + i * 15, 20);
						}
						g.drawString((dialogIndex + 1) + "/" + helpText.length,
								118, 140, 40);
						break;
					case 5:
						// Open stages in the chosen chapter are maxProgress minus three per
						// earlier chapter: with maxProgress 4, chapter 1 gives 4 - 3 = 1, so
						// stages 0 and 1 open, and chapter 0 gives 4, capped at 2.
						maxSelectable = maxProgress - chapter * 3;
						if (maxSelectable > 2) {
							maxSelectable = 2;
						}
						g.drawImage(menuImages[0], 0, 0, 20);
						g.setColor(0);
						g.fillRect(20, 96, 95, 60);
						switch (maxSelectable) {
							case 0:
								g.setColor(16777215);
								g.drawString("第1关", 64, 100, 17);
								g.setColor(11184810);
								g.drawString("第2关", 64, 120, 17);
								g.drawString("第3关", 64, 140, 17);
								break;
							case 1:
								g.setColor(16777215);
								g.drawString("第1关", 64, 100, 17);
								g.drawString("第2关", 64, 120, 17);
								g.setColor(11184810);
								g.drawString("第3关", 64, 140, 17);
								break;
							case 2:
								g.setColor(16777215);
								g.drawString("第1关", 64, 100, 17);
								g.drawString("第2关", 64, 120, 17);
								g.drawString("第3关", 64, 140, 17);
								break;
						}
						g.setColor(16776960);
						switch (stage) {
							case 0:
								g.drawString("第1关", 64, 100, 17);
								break;
							case 1:
								g.drawString("第2关", 64, 120, 17);
								break;
							case 2:
								g.drawString("第3关", 64, 140, 17);
								break;
						}
						break;
						
				}
				return;
			case 70:
				// The frozen board stays visible under the pause text; timeLeft holds because run
				// ticks it only on screen 30.
				drawBoard(g);
				drawPipes(g);
				g.drawImage(girlImages[0], 104, 16, 17);
				drawOutlinedText(g, "游戏暂停中", 64, 80, 33, 16776960, 16711680);
				break;
			case 90:
				// This text notice stays up while the worker thread started from the title calls
				// loadPack; that thread sets screen when it finishes.
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				g.setColor(16777215);
				g.drawString("系统将四次发送文字短", 64, 50, 17);
				g.drawString("信,请连续按'确定'键，", 64, 70, 17);
				g.drawString("即可开始精彩游戏，要", 64, 90, 17);
				g.drawString("有耐心哦！", 64, 110, 17);
				return;
		}
	}

	private void drawMainMenu(Graphics g) {
		g.drawImage(menuImages[0], 0, 0, 20);
		// frame runs 0..119 on the menu, so frame % 3 rotates three variants each tick and only
		// variant 0 adds menuImages[4].
		switch (frame % 3) {
			case 0:
				g.drawImage(menuImages[4], 34, 26, 20);
				g.drawImage(menuImages[3], 29, 135, 20);
				break;
			case 1:
				g.drawImage(menuImages[1], 29, 135, 20);
				break;
			case 2:
				g.drawImage(menuImages[2], 29, 135, 20);
				break;
		}
		g.setColor(16777215);
		// Only the label of the current entry is drawn. Entry 0 can be reached only while a
		// resumable game exists, because the menu wraps over 1..6 otherwise.
		switch (menuIndex) {
			case 0:
				g.drawString("继续游戏", 64, 140, 17);
				return;
			case 1:
				g.drawString("新游戏", 64, 140, 17);
				return;
			case 2:
				g.drawString("关卡选择", 64, 140, 17);
				return;
			case 3:
				g.drawString("选项设定", 64, 140, 17);
				return;
			case 4:
				g.drawString("排行榜", 64, 140, 17);
				return;
			case 5:
				g.drawString("帮助说明", 64, 140, 17);
				return;
			case 6:
				g.drawString("退出游戏", 64, 140, 17);
				return;
		}
	}

	private void drawBoard(Graphics g) {
		g.drawImage(sceneImage, 0, 0, 20);
		for (int r = 0; r < goalRows.length; r++) {
			// Flags sit at the left edge beside the goal rows: for goal row 1 the 24 by 24 clip
			// starts at x -12, y (1 + 1) * 12 - 6 = 18, so only its right half is on screen.
			g.setClip(-12, (goalRows[r] + 1) * 12 - 6, 24, 24);
			if (!goalReached[r]) {
				g.drawImage(flagImage, -12, (goalRows[r] + 1) * 12 - 6, 20);
			} else {
				// A reached goal shifts the image left by frame * 24, so the clip shows frame 0, 1
				// or 2 of a strip 24 pixels wide per frame, and the flag animates as frame cycles
				// 0..2.
				g.drawImage(flagImage, -12 - frame * 12 * 2,
						(goalRows[r] + 1) * 12 - 6, 20);
			}
			g.setClip(0, 0, 128, 160);
		}
		g.setColor(16777215);
		// The HUD shows timeLeft / 10; at 3000 ticks it reads 300.
		g.drawString(String.valueOf(timeLeft / 10), 8, 0, 20);
		if (itemMode) {
			// Item slots are 12 pixels apart at x 44, 56 and 68, in the same order as itemIndex;
			// an exhausted item's icon is hidden, but the cursor can still rest on its slot.
			if (timeItems > 0) {
				g.drawImage(itemImages[0], 44, 0, 20);
			}
			if (clearItems > 0) {
				g.drawImage(itemImages[1], 56, 0, 20);
			}
			if (hintItems > 0) {
				g.drawImage(itemImages[2], 68, 0, 20);
			}
			g.drawImage(cursorImage, 44 + itemIndex * 12, 0, 20);
		} else {
			g.drawImage(tipImage, 80, 0, 24);
		}
	}

	private void drawItemHint(Graphics g) {
		// The box appears only for an item that is still available, which matches useItem doing
		// nothing for a count of 0.
		switch (itemIndex) {
			case 0:
				if (timeItems > 0) {
					g.setColor(11184810);
					g.fillRect(16, 16, 96, 40);
					drawOutlinedText(g, "增加30秒时间", 18, 18, 20,
							16777215, 0);
					return;
				}
				break;
			case 1:
				if (clearItems > 0) {
					g.setColor(11184810);
					g.fillRect(16, 16, 96, 40);
					drawOutlinedText(g, "清除2个没", 18, 18, 20, 16777215, 0);
					drawOutlinedText(g, "用的管道", 18, 38, 20, 16777215, 0);
					return;
				}
				break;
			case 2:
				if (hintItems > 0) {
					g.setColor(11184810);
					g.fillRect(16, 16, 96, 40);
					drawOutlinedText(g, "显示正确的", 18, 18, 20, 16777215,
							0);
					drawOutlinedText(g, "连接路径", 18, 38, 20, 16777215, 0);
					return;
				}
				break;
		}
	}

	private void drawPipes(Graphics g) {
		// translate(8, 16) puts cell (row r, column c) at pixel (8 + 12c, 16 + 12r), so ten
		// columns fill x 8..128 and twelve rows fill y 16..160.
		g.translate(8, 16);
		for (int r = 0; r < board.length; r++) {
			for (int c = 0; c < board[r].length; c++) {
				// The orientation indexes the type's image array: two images for straights (0) and
				// four for elbows (1) and tees (2). Type 4 and any other unlisted type draw
				// nothing.
				switch (board[r][c][0]) {
					case 0:
						g.drawImage(pipeImages0[board[r][c][1]], c * 12,
								r * 12, 20);
						break;
					case 1:
						g.drawImage(pipeImages1[board[r][c][1]], c * 12,
								r * 12, 20);
						break;
					case 2:
						g.drawImage(pipeImages2[board[r][c][1]], c * 12,
								r * 12, 20);
						break;
					case 5:
						g.drawImage(windImages[board[r][c][1]], c * 12,
								r * 12, 20);
						break;
					case 6:
						g.drawImage(nailImages[board[r][c][1]], c * 12,
								r * 12, 20);
						break;
				}
			}
		}
		// In item mode the cursor is drawn on the item bar by drawBoard instead.
		if (!itemMode) {
			g.drawImage(cursorImage, cursorX * 12, cursorY * 12, 20);
		}
		g.translate(-8, -16);
	}

	private void drawGirl(Graphics g) {
        // animTick % 4 > 1 alternates the two poses every two ticks: ticks 0 and 1 use
        // girlImages[2] with airImages[1], ticks 2 and 3 use girlImages[1] with airImages[0].
        if ((animTick % 4) > 1) {
            // On the third stage of a chapter girlImages[3] takes over from animTick 20 on; run
            // wraps animTick from 200 back to 20, so it never drops below that again.
            if (stage == 2 && animTick >= 20) {
                g.drawImage(girlImages[3], 104, 16, 17);
            } else {
                g.drawImage(girlImages[1], 104, 16, 17);
            }
            g.drawImage(airImages[0], 104, 76, 33);
        } else {
            if (stage == 2 && animTick >= 20) {
                g.drawImage(girlImages[3], 104, 16, 17);
            } else {
                g.drawImage(girlImages[2], 104, 16, 17);
            }
            g.drawImage(airImages[1], 104, 76, 33);
        }
    }

	private void drawFlow(Graphics g) {
		g.translate(8, 16);
		// Each flowCells entry is {column, row, orientation}; the board's current type picks the
		// image set and the stored orientation picks the image, so only the path cells change.
		for (int i = 0; i < flowCells.length; i++) {
			int r = flowCells[i][1];
			int c = flowCells[i][0];
			int d = flowCells[i][2];
			switch (board[r][c][0]) {
				case 0:
					g.drawImage(pipeImages0[d], c * 12, r * 12, 20);
					break;
				case 1:
					g.drawImage(pipeImages1[d], c * 12, r * 12, 20);
					break;
				case 2:
					g.drawImage(pipeImages2[d], c * 12, r * 12, 20);
					break;
				case 5:
					g.drawImage(windImages[d], c * 12, r * 12, 20);
					break;
				case 6:
					g.drawImage(nailImages[d], c * 12, r * 12, 20);
					break;
			}
		}
		g.translate(-8, -16);
		// The hint's timer advances once per paint, not per game tick: it ends after 30 paints and
		// leaves animTick at 0 for the next use.
		animTick++;
		if (animTick >= 30) {
			animTick = 0;
			showingFlow = false;
		}
	}

	protected final void keyPressed(int key) {
		// Runs on the UI thread and mostly sets fields that run and paint read on their next pass.
		// The pairings below fix the key codes: -1 up, -2 down, -3 left, -4 right and -5 select go
		// with number keys 2, 8, 4, 6 and 5, while -6 and -7 are the two soft keys.
		switch (screen) {
			case 0:
				switch (key) {
					case -7:
						// -7 answers no and leaves music off; -6 turns it on and starts the menu
						// track that loadStartImages has just prepared.
						soundOn = false;
						loadStartImages();
						screen = 5;
						return;
					case -6:
						soundOn = true;
						loadStartImages();
						playMusic();
						screen = 5;
						return;
					default:
						return;
				}
			case 5:
				switch (key) {
					case -7:
						closeMusic();
						quit = true;
						return;
					default:
						{
							// With all four packs unlocked any key except -7 goes straight to the
							// menu through the loading screen.
							if (unlocked >= 4) {
								previousScreen = 5;
								screen = 10;
								loadAction = 60;
								frame = 0;
								return;
							}
							// Otherwise a worker thread calls loadPack for the next pack number
							// (unlocked + 1) until four have succeeded, a call returns false or
							// loadCancelled is set. Each success is saved at once with
							// saveSetting, so a later attempt continues from the last saved pack.
							gameLoader = new PackLoader(midlet, "/game.png");
							// Screen 90 is shown while the background thread works; that thread
							// alone decides where to go next, so it is set before the thread starts.
							screen = 90;
							frame = 0;
							final GameCanvas temp = this;
							Thread thread;
							(thread = new Thread() {
								private final GameCanvas canvas;
								{
									this.canvas = temp;
								}
								
								// Any exception, including the one thrown when loadPack returns
								// false, ends the loop silently. Afterwards the screen goes back
								// to the title unless all four packs are in, in which case it
								// follows the same menu transition as the key handler.
								public final synchronized void run() {
									try {
										boolean flag = true;
										while (canvas.unlocked < 4 &&
												!canvas.loadCancelled) {
											if (!(flag = canvas.gameLoader
													.loadPack(canvas.unlocked + 1, true))) {
												throw new Exception();
											}
											canvas.unlocked++;
											canvas.saveSetting();
										}
									} catch (Exception ex) {
									}
									if (canvas.loadCancelled) {
										canvas.screen = 5;
										return;
									}
									if (canvas.unlocked >= 4) {
										canvas.previousScreen = 5;
										canvas.screen = 10;
										canvas.loadAction = 60;
										canvas.frame = 0;
										return;
									}
									canvas.screen = 5;
								}
							}).start();
							return;
						}
				}
			case 10:
				// Keys are ignored while loading.
				return;
			case 20:
				// Any confirm or soft key leaves the controls page and starts play; the timer only
				// counts on screen 30.
				switch (key) {
					case -7:
					case -6:
					case -5:
					case KEY_NUM5:
						screen = 30;
						return;
					default:
						return;
				}
			case 30:
				switch (key) {
					case -7:
						// The right soft key pauses; only the same key resumes on screen 70.
						screen = 70;
						return;
					case -6:
						// The left soft key goes to the menu but marks the game resumable, so the
						// board is kept and "continue" appears. Its chapter and stage are kept too,
						// because browsing the level select changes them.
						resumable = true;
						resumeChapter = chapter;
						resumeStage = stage;
						previousScreen = 30;
						screen = 10;
						loadAction = 60;
						return;
					case -5:
					case KEY_NUM5:
						if (!itemMode) {
							playMusic();
							// The orientation steps by one and wraps: straights cycle 0, 1 and
							// elbows and tees 0..3, so an elbow at 3 becomes 4 and is set back to
							// 0.
							board[cursorY][cursorX][1]++;
							switch (board[cursorY][cursorX][0]) {
								case 0:
									if (board[cursorY][cursorX][1] > 1) {
										board[cursorY][cursorX][1] = 0;
									}
									break;
								case 1:
								case 2:
									if (board[cursorY][cursorX][1] > 3) {
										board[cursorY][cursorX][1] = 0;
									}
									break;
								default:
									return;
							}
						} else {
							// In item mode the select key applies the highlighted item instead of
							// rotating.
							useItem();
						}
						return;
					case -4:
					case KEY_NUM6:
						// In item mode left and right move itemIndex instead, and clampCursor
						// wraps it into 0..2 on the next tick. The horizontal limit depends on the
						// row: columns 0..5 in rows 0 to 4, 0..8 in rows 5 and 6, and 0..9 from
						// row 7 on.
						if (!itemMode) {
							cursorX++;
						} else {
							itemIndex++;
						}
						if (cursorY > 6) {
							if (cursorX > board[cursorY].length - 1) {
								cursorX = 0;
							}
						} else if (cursorY > 4) {
							if (cursorX > board[cursorY].length - 2) {
								cursorX = 0;
							}
						} else if (cursorX > 5) {
							cursorX = 0;
						}
						return;
					case -3:
					case KEY_NUM4:
						if (!itemMode) {
							cursorX--;
						} else {
							itemIndex--;
						}
						if (cursorY > 6) {
							if (cursorX < 0) {
								cursorX = board[cursorY].length - 1;
							}
						} else if (cursorY > 4) {
							if (cursorX < 0) {
								cursorX = board[cursorY].length - 2;
							}
						} else if (cursorX < 0) {
							cursorX = 5;
						}
						return;
					case -2:
					case KEY_NUM8:
						// The vertical limit depends on the column: columns 0..5 use all twelve
						// rows, columns 6..8 rows 5..11 and column 9 rows 7..11, so moving down
						// off the bottom of column 7 lands on row 5. In item mode the cursor stays
						// put.
						if (!itemMode) {
							cursorY++;
						}
						if (cursorX < 6) {
							if (cursorY > board.length - 1) {
								cursorY = 0;
							}
						} else if (cursorX < 9) {
							if (cursorY > board.length - 1) {
								cursorY = 5;
							}
						} else if (cursorY > board.length - 1) {
							cursorY = 7;
						}
						return;
					case -1:
					case KEY_NUM2:
						if (!itemMode) {
							cursorY--;
						}
						if (cursorX < 6) {
							if (cursorY < 0) {
								cursorY = board.length - 1;
							}
						} else if (cursorX < 9) {
							if (cursorY < 5) {
								cursorY = board.length - 1;
							}
						} else if (cursorY < 7) {
							cursorY = board.length - 1;
						}
						return;
					case KEY_NUM1:
						// Key 1 switches the direction keys and the select key between the board
						// and the item bar.
						itemMode = !itemMode;
						return;
					default:
						return;
				}
			case 40:
				if (key == -5 || key == -6 || key == KEY_NUM5) {
					// Confirm keys jump frame to 40, so the next pass of run leaves the game-over
					// screen at once.
					frame = 40;
				}
				return;
			case 45:
				switch (key) {
					case -6:
					case -5:
					case KEY_NUM5:
						// After the last line of the speech the stage is counted as finished.
						dialogIndex++;
						if (dialogIndex >= dialogs[chapter][stage].length) {
							dialogIndex = 0;
							animTick = 0;
							frame = 0;
							// stage++ comes before the comparison, so maxProgress counts completed
							// stages: finishing chapter 0 stage 2 gives 0 * 3 + 3 = 3, which opens
							// chapter 1 in the level select. A stage of 3 later sends the tally to
							// the chapter win screen instead of the next stage.
							stage++;
							if (maxProgress < chapter * 3 + stage) {
								maxProgress = chapter * 3 + stage;
								saveProgress();
							}
							// The level bonus is added now; the tally screen then adds the
							// remaining time on top.
							score += levelBonus;
							previousScreen = 45;
							screen = 10;
							loadAction = 52;
						}
						return;
					default:
						return;
				}
			case 50:
				if (key == -5 || key == -6 || key == KEY_NUM5) {
					// Confirm keys skip the win screen's wait by setting frame to its limit of 20.
					frame = 20;
				}
				return;
			case 52:
				if (key == -5 || key == -6 || key == KEY_NUM5) {
					// Skipping the tally converts everything left at the same 10 points per 10
					// ticks and drops any remainder below 10: timeLeft 1234 adds 1230. With
					// timeLeft at 0 the next pass of run leaves the screen.
					score += timeLeft / 10 * 10;
					timeLeft = 0;
				}
				return;
			case 55:
				if (key == -5 || key == -6 || key == KEY_NUM5) {
					// Confirm keys skip the chapter picture's wait by setting frame to its limit
					// of 50.
					frame = 50;
				}
				return;
			case 60:
				switch (subMode) {
					case 0:
						switch (key) {
							case -6:
							case -5:
							case KEY_NUM5:
								switch (menuIndex) {
									case 0:
										chapter = resumeChapter;
										stage = resumeStage;
										previousScreen = 60;
										screen = 10;
										// "Continue" reloads the level with resumable still set,
										// so the saved board and timer are reused.
										loadAction = 30;
										return;
									case 1:
										// A new game clears the saved game, starts at chapter 0
										// stage 0 with score 0, and shows the controls page first
										// (loadAction 20).
										resumable = false;
										chapter = 0;
										stage = 0;
										score = 0;
										previousScreen = 60;
										screen = 10;
										loadAction = 20;
										return;
									case 2:
										// The level select starts on the chapter list at chapter
										// 0; the stage is picked on page 5.
										subMode = 1;
										chapter = 0;
										return;
									case 3:
										// soundBefore remembers the setting so the back key can
										// undo toggles that were not confirmed.
										soundBefore = soundOn;
										subMode = 2;
										return;
									case 4:
										subMode = 3;
										return;
									case 5:
										subMode = 4;
										return;
									case 6:
										closeMusic();
										quit = true;
										return;
									default:
										return;
								}
							case -4:
							case -2:
							case KEY_NUM6:
							case KEY_NUM8:
								menuIndex++;
								// With a resumable game the menu wraps over 0..6; without one it
								// wraps over 1..6 and "continue" cannot be selected.
								if (resumable) {
									if (menuIndex > 6) {
										menuIndex = 0;
									}
								} else if (menuIndex > 6) {
									menuIndex = 1;
								}
								return;
							case -3:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4:
								menuIndex--;
								if (resumable) {
									if (menuIndex < 0) {
										menuIndex = 6;
									}
								} else if (menuIndex < 1) {
									menuIndex = 6;
								}
								return;
							default:
								return;
						}
					case 1:
						switch (key) {
							case -7:
								subMode = 0;
								return;
							case -6:
							case -5:
							case KEY_NUM5:
								// Confirming a chapter opens its stage list at stage 0.
								subMode = 5;
								stage = 0;
								return;
							case -2:
							case KEY_NUM8:
								chapter++;
								// This wraps against maxSelectable as last computed in paint.
								if (chapter > maxSelectable) {
									chapter = 0;
								}
								return;
							case -1:
							case KEY_NUM2:
								chapter--;
								if (chapter < 0) {
									chapter = maxSelectable;
								}
								return;
							default:
								return;
						}
					case 2:
						switch (key) {
							case -7:
								// Back drops a toggle that was not confirmed.
								soundOn = soundBefore;
								subMode = 0;
								return;
							case -6:
							case -5:
							case KEY_NUM5:
								// Confirm applies the choice: playMusic starts a stopped track
								// when sound is on, and pauseMusic stops and rewinds a playing one
								// when it is off.
								if (soundOn) {
									playMusic();
								} else {
									pauseMusic();
								}
								subMode = 0;
								return;
							case -4:
							case -3:
							case -2:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4:
							case KEY_NUM6:
							case KEY_NUM8:
								// Any direction key flips the setting; the player is touched only
								// when the choice is confirmed.
								soundOn = !soundOn;
								return;
							default:
								return;
						}
					case 3:
						if (key == -7) {
							subMode = 0;
						}
						return;
					case 4:
						switch (key) {
							case -7:
							case -6:
								// Leaving help resets dialogIndex, which also serves as the speech
								// line index on screen 45.
								dialogIndex = 0;
								subMode = 0;
								return;
							case -4:
							case -2:
							case KEY_NUM6:
							case KEY_NUM8:
								dialogIndex++;
								if (dialogIndex > helpText.length - 1) {
									dialogIndex = 0;
								}
								return;
							case -3:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4:
								dialogIndex--;
								if (dialogIndex < 0) {
									dialogIndex = helpText.length - 1;
								}
								return;
							default:
								return;
						}
					case 5:
						switch (key) {
							case -7:
								// Back returns to the chapter list at chapter 0.
								subMode = 1;
								chapter = 0;
								return;
							case -6:
							case -5:
							case KEY_NUM5:
								// Starting from the level select is a fresh attempt at that stage:
								// resumable is cleared so loadLevelImages installs the original
								// board, items and timer, and the score restarts at 0.
								resumable = false;
								score = 0;
								previousScreen = 60;
								screen = 10;
								loadAction = 30;
								return;
							case -2:
							case KEY_NUM8:
								stage++;
								// maxSelectable here holds the stage limit computed by the
								// stage-select paint.
								if (stage > maxSelectable) {
									stage = 0;
								}
								return;
							case -1:
							case KEY_NUM2:
								stage--;
								if (stage < 0) {
									stage = maxSelectable;
								}
								return;
							default:
								return;
						}
				}
				return;
			case 70:
				if (key == -7) {
					screen = 30;
				}
				return;
			case 90:
				if (key == -7) {
					screen = 5;
				}
				return;
			default:
				return;
		}
	}

	protected final void keyReleased(int key) {
	}

	private void clampCursor() {
		// Called on each play tick after keys have moved the cursor. It applies the row limit for
		// the column first and then the column limit for the now valid row, the same limits as
		// keyPressed.
		if (cursorX < 6) {
			if (cursorY > board.length - 1) {
				cursorY = 0;
			}
			if (cursorY < 0) {
				cursorY = board.length - 1;
			}
		} else if (cursorX < 9) {
			if (cursorY > board.length - 1) {
				cursorY = 5;
			}
			if (cursorY < 5) {
				cursorY = board.length - 1;
			}
		} else {
			if (cursorY > board.length - 1) {
				cursorY = 7;
			}
			if (cursorY < 7) {
				cursorY = board.length - 1;
			}
		}
		if (cursorY > 6) {
			if (cursorX > board[cursorY].length - 1) {
				cursorX = 0;
			}
			if (cursorX < 0) {
				cursorX = board[cursorY].length - 1;
			}
		} else if (cursorY > 4) {
			if (cursorX > board[cursorY].length - 2) {
				cursorX = 0;
			}
			if (cursorX < 0) {
				cursorX = board[cursorY].length - 2;
			}
		} else {
			if (cursorX > 5) {
				cursorX = 0;
			}
			if (cursorX < 0) {
				cursorX = 5;
			}
		}
		// frame cycles 0, 1, 2 during play, which drives the animation of reached goal flags in
		// drawBoard.
		if (frame < 2) {
			frame++;
		} else {
			frame = 0;
		}
		// itemIndex is only moved by the key handler, which does not wrap it; this brings it back
		// into 0..2.
		if (itemIndex < 0) {
			itemIndex = 2;
		}
		if (itemIndex > 2) {
			itemIndex = 0;
		}
	}

	private void resolveFlow() {
		// Recomputed from scratch every play tick, so a rotation that breaks the path clears the
		// flags again at once.
		goalReached[0] = false;
		goalReached[1] = false;
		goalReached[2] = false;
		// Indexed [row][column][direction] with direction 0..4; a new array each pass keeps states
		// traced on the previous tick from ending branches early.
		flowSeen = new boolean[12][10][5];
		traceFlow(startCell);
		// One branch ending with direction 0 (blocked, open or off the board) clears all three
		// goals, so a level is won only when every branch leaves the left edge and together they
		// hit all goal rows. Example: the main path exits at rows 1 and 6 but a tee branch runs
		// into a blocked elbow; that branch is stored as direction 0 and nothing counts.
		for (int i = 0; i < pendingFlows.size(); i++) {
			if (((int[]) pendingFlows.elementAt(i))[0] == 0) {
				goalReached[0] = false;
				goalReached[1] = false;
				goalReached[2] = false;
				break;
			}
		}
		pendingFlows.removeAllElements();
		if (goalReached[0] && goalReached[1] && goalReached[2]) {
			// Clearing resumable here means a won level cannot be resumed from the menu.
			resumable = false;
			screen = 45;
		}
	}

	// 流动状态为 {方向, 列, 行}；方向 0 表示断开，1 左，2 上，3 右，4 下
	private int[] stepFlow(int[] current) {
		// A state already traced in this pass, on a closed ring or where two branches meet, adds
		// nothing new: the branch ends here (null) and is not recorded.
		if (flowSeen[current[2]][current[1]][current[0]]) {
			return null;
		}
		flowSeen[current[2]][current[1]][current[0]] = true;
		// Works on a copy, so the caller's array, startCell included, is never changed. The cell
		// at column c[1], row c[2] is being entered moving in direction c[0]; the result is the
		// state for the neighbour it leaves into, or direction 0 if the cell does not accept flow
		// from that side.
		int[] c = { current[0], current[1], current[2] };
		switch (c[0]) {
			// Moving left: a straight at 0 passes on and at 1 blocks; an elbow at 2 turns up and
			// at 3 down, 0 and 1 block; a tee at 0 splits left and up, at 1 down and up, at 2 left
			// and down, at 3 blocks.
			case 1:
				switch (board[c[2]][c[1]][0]) {
					case 0:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[1]--;
								break;
							case 1:
								c[0] = 0;
								break;
						}
						break;
					case 1:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[0] = 0;
								break;
							case 1:
								c[0] = 0;
								break;
							case 2:
								c[0] = 2;
								c[2]--;
								break;
							case 3:
								c[0] = 4;
								c[2]++;
								break;
						}
						break;
					// A tee keeps one way in c and traces the other at once through traceFlow, so
					// that branch is followed to its end and recorded before this call returns.
					case 2: {
						int[] next = { c[0], c[1],
								c[2] };
						switch (board[c[2]][c[1]][1]) {
							case 0:
								next[1]--;
								traceFlow(next);
								c[0] = 2;
								c[2]--;
								break;
							case 1:
								next[0] = 4;
								next[2]++;
								traceFlow(next);
								c[0] = 2;
								c[2]--;
								break;
							case 2:
								next[1]--;
								traceFlow(next);
								c[0] = 4;
								c[2]++;
								break;
							case 3:
								c[0] = 0;
								break;
						}
						break;
					}
					// Any other type stops the flow here, including the empty cells (4) and the
					// column-9 cells (5, 6).
					default:
						c[0] = 0;
						break;
				}
				break;
			// Moving up: a straight at 1 passes on and at 0 blocks; an elbow at 0 turns left and
			// at 3 right, 1 and 2 block; a tee at 0 blocks, at 1 splits up and right, at 2 left
			// and right, at 3 up and left.
			case 2:
				switch (board[c[2]][c[1]][0]) {
					case 0:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[0] = 0;
								break;
							case 1:
								c[2]--;
								break;
						}
						break;
					case 1:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[0] = 1;
								c[1]--;
								break;
							case 1:
								c[0] = 0;
								break;
							case 2:
								c[0] = 0;
								break;
							case 3:
								c[0] = 3;
								c[1]++;
								break;
						}
						break;
					case 2: {
						int[] next = { c[0], c[1],
								c[2] };
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[0] = 0;
								break;
							case 1:
								next[2]--;
								traceFlow(next);
								c[0] = 3;
								c[1]++;
								break;
							case 2:
								next[0] = 1;
								next[1]--;
								traceFlow(next);
								c[0] = 3;
								c[1]++;
								break;
							case 3:
								next[2]--;
								traceFlow(next);
								c[0] = 1;
								c[1]--;
								break;
						}
						break;
					}
					default:
						c[0] = 0;
						break;
				}
				break;
			// Moving right: a straight at 0 passes on and at 1 blocks; an elbow at 0 turns down
			// and at 1 up, 2 and 3 block; a tee at 0 splits right and up, at 1 blocks, at 2 right
			// and down, at 3 up and down.
			case 3:
				switch (board[c[2]][c[1]][0]) {
					case 0:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[1]++;
								break;
							case 1:
								c[0] = 0;
								break;
						}
						break;
					case 1:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[0] = 4;
								c[2]++;
								break;
							case 1:
								c[0] = 2;
								c[2]--;
								break;
							case 2:
								c[0] = 0;
								break;
							case 3:
								c[0] = 0;
								break;
						}
						break;
					case 2: {
						int[] next = { c[0], c[1],
								c[2] };
						switch (board[c[2]][c[1]][1]) {
							case 0:
								next[1]++;
								traceFlow(next);
								c[0] = 2;
								c[2]--;
								break;
							case 1:
								c[0] = 0;
								break;
							case 2:
								next[1]++;
								traceFlow(next);
								c[0] = 4;
								c[2]++;
								break;
							case 3:
								next[0] = 2;
								next[2]--;
								traceFlow(next);
								c[0] = 4;
								c[2]++;
								break;
						}
						break;
					}
					default:
						c[0] = 0;
						break;
				}
				break;
			// Moving down: a straight at 1 passes on and at 0 blocks; an elbow at 1 turns left and
			// at 2 right, 0 and 3 block; a tee at 0 splits left and right, at 1 down and right, at
			// 2 blocks, at 3 down and left.
			case 4:
				switch (board[c[2]][c[1]][0]) {
					case 0:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[0] = 0;
								break;
							case 1:
								c[2]++;
								break;
						}
						break;
					case 1:
						switch (board[c[2]][c[1]][1]) {
							case 0:
								c[0] = 0;
								break;
							case 1:
								c[0] = 1;
								c[1]--;
								break;
							case 2:
								c[0] = 3;
								c[1]++;
								break;
							case 3:
								c[0] = 0;
								break;
						}
						break;
					case 2: {
						int[] next = { c[0], c[1],
								c[2] };
						switch (board[c[2]][c[1]][1]) {
							case 0:
								next[0] = 1;
								next[1]--;
								traceFlow(next);
								c[0] = 3;
								c[1]++;
								break;
							case 1:
								next[2]++;
								traceFlow(next);
								c[0] = 3;
								c[1]++;
								break;
							case 2:
								c[0] = 0;
								break;
							case 3:
								next[2]++;
								traceFlow(next);
								c[0] = 1;
								c[1]--;
								break;
						}
						break;
					}
					default:
						c[0] = 0;
						break;
				}
				break;
		}
		// Leaving through the top, bottom or right edge is a leak and ends the branch with
		// direction 0. Leaving left gives column -1 with the direction kept, which traceFlow reads
		// as reaching the outlet on row c[2].
		if (c[2] > 11 || c[2] < 0 ||
				c[1] > 9)
			c[0] = 0;
		return c;
	}

	private void traceFlow(int[] current) {
        // A state handed in from a tee may already point off the board: off the top, bottom or
        // right it is stored as a dead end, while column -1 skips stepping and goes straight to
        // the goal check in the loop.
        if (current[2] > 11 || current[2] < 0 || current[1] > 9) {
            // 分支已越出棋盘，视为断开
            current = new int[] { 0, current[1], current[2] };
        } else if (current[1] != -1) {
            current = stepFlow(current);
        }
        // Steps until the branch stops (direction 0), meets a state already traced (null) or exits
        // left, where its row is compared with the three goal rows. Example: in the first level a
        // branch leaving column 0 on row 6 sets goalReached[1], since goalRows[1] is 6.
        while (current != null && current[0] != 0) {
            if (current[1] != -1) {
                current = stepFlow(current);
                continue;
            }
            if (current[2] == goalRows[0]) goalReached[0] = true;
            if (current[2] == goalRows[1]) goalReached[1] = true;
            if (current[2] == goalRows[2]) goalReached[2] = true;
            break;
        }
        // Every branch end is recorded, including successful exits, which keep a non-zero
        // direction. A branch that ran into a ring is not.
        if (current != null) {
            pendingFlows.addElement(current);
        }
    }

	private void useItem() {
		// Applies the highlighted item when the player confirms in item mode; each case does
		// nothing once its count is 0.
		switch (itemIndex) {
			case 0:
				if (timeItems > 0) {
					// 300 ticks show as 30 more on the HUD.
					timeLeft += 300;
					timeItems--;
				}
				return;
			case 1:
				if (clearItems > 0) {
					clearItems--;
					// clearUselessPipes runs before clearItemUsed is set, so the first use draws
					// from slots 0..6 and a second use from slots 7..13.
					clearUselessPipes();
					clearItemUsed = true;
				}
				return;
			case 2:
				if (hintItems > 0) {
					hintItems--;
					// The hint lasts 30 paints; drawFlow clears showingFlow itself.
					showingFlow = true;
				}
				return;
		}
	}

	// 随机清除两个无用管道；第二次使用时取后半部分位置
	private void clearUselessPipes() {
		int[] n = new int[2];
		// Math.abs of nextInt() % 7 gives 0..6, because the remainder of a negative value is
		// negative; the loop redraws the second index until it differs, so two different cells are
		// removed.
		n[0] = Math.abs(random.nextInt() % 7);
		do {
			n[1] = Math.abs(random.nextInt() % 7);
		} while (n[1] == n[0]);
		// uselessPipes must therefore hold at least 14 {column, row} entries when two clear items
		// are available.
		if (clearItemUsed) {
			n[0] = n[0] + 7;
			n[1] = n[1] + 7;
		}
		// uselessPipes entries are {column, row}. Type 4 blanks the cell: drawPipes skips it and
		// stepFlow stops any flow entering it.
		board[uselessPipes[n[0]][1]][uselessPipes[n[0]][0]][0] = 4;
		board[uselessPipes[n[1]][1]][uselessPipes[n[1]][0]][0] = 4;
	}

	public final void run() {
	    // Each pass handles the current screen, requests a repaint and pads the pass to 100 ms;
	    // once quit is set by a key handler the loop ends and destroyGame shuts the MIDlet down.
	    while (!quit) {
	        // 获取当前时间
	        long currentTime = System.currentTimeMillis();

	        // 处理不同的游戏状态
	        switch (screen) {
	            case 5: // 标题画面
	                // frame counts 0..60 and restarts, driving the title's one-in-three blink.
	                if (frame < 60) {
	                    frame++;
	                } else {
	                    frame = 0;
	                }
	                break;

	            case 10: // 加载屏幕
	                // First half of a transition: release whatever the screen named by
	                // previousScreen held, mostly images and the current player.
	                switch (previousScreen) {
	                    case 5: // 开始画面
	                        unloadStartImages();
	                        break;
	                    case 30: // 游戏关卡
	                        // A level left for the menu keeps its board when resumable is set; see
	                        // unloadLevelImages.
	                        unloadLevelImages();
	                        break;
	                    case 40: // 游戏结束
	                        closeMusic();
	                        overImage = null;
	                        loadTicks++;
	                        repaint();
	                        break;
	                    case 45: // 关卡完成
	                        unloadLevelImages();
	                        break;
	                    case 50: // 获胜屏幕
	                        winImage = null;
	                        loadTicks++;
	                        repaint();
	                        break;
	                    case 52: // 结算画面
	                        closeMusic();
	                        helpBackground = null;
	                        loadTicks++;
	                        repaint();
	                        break;
	                    case 55: // 章节结尾图片
	                        closeMusic();
	                        endPicture = null;
	                        loadTicks++;
	                        repaint();
	                        break;
	                    case 60: // 主菜单
	                        unloadMenuAssets();
	                        break;
	                    case 80: // 记录输入
	                        // The name form gave up the display while it was shown; the canvas
	                        // takes it back before the menu loads.
	                        midlet.display.setCurrent(this);
	                        nameForm = null;
	                        nameField = null;
	                        okCommand = null;
	                        backCommand = null;
	                        break;
	                    default:
	                        break;
	                }

	                // 从上一个屏幕进入下一个屏幕的逻辑
	                switch (loadAction) {
	                    // Actions 20 and 30 load the same level; 20 shows the controls page first,
	                    // 30 goes straight to play.
	                    case 20: // 进入操作说明画面
	                        loadLevelImages();
	                        screen = 20;
	                        break;
	                    case 30: // 进入游戏主屏幕
	                        loadLevelImages();
	                        screen = 30;
	                        break;
	                    case 40: // 进入游戏结束屏幕
	                        try {
	                            overImage = Image.createImage("/over.png");
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                        playMidi(3); // 播放结束音乐
	                        // playMusic starts the game-over track only when sound is on.
	                        playMusic();
	                        screen = 40;
	                        break;
	                    case 45: // 重置动画计数
	                        animTick = 0;
	                        break;
	                    case 50: // 进入胜利画面
	                        try {
	                            winImage = Image.createImage("/win.png");
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                        playMidi(2); // 播放胜利音乐
	                        playMusic();
	                        screen = 50;
	                        break;
	                    case 52: // 进入结算画面
	                        try {
	                            helpBackground = Image.createImage("/help.png");
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                        playMidi(2); // 播放胜利音乐
	                        playMusic();
	                        screen = 52;
	                        break;
	                    case 55: // 进入章节结尾图片
	                        try {
	                            switch (chapter) {
	                                case 0:
	                                    endPicture = Image.createImage("/pic1.png");
	                                    break;
	                                case 1:
	                                    endPicture = Image.createImage("/pic2.png");
	                                    break;
	                                case 2:
	                                    endPicture = Image.createImage("/pic3.png");
	                                    break;
	                            }
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                        screen = 55;
	                        break;
	                    case 60: // 进入主菜单
	                        loadMenuAssets();
	                        playMusic();
	                        screen = 60;
	                        subMode = 0; // 子菜单模式
	                        // The menu opens on "continue" when there is a game to resume,
	                        // otherwise on "new game".
	                        if (resumable) {
	                            menuIndex = 0; // 继续游戏
	                        } else {
	                            menuIndex = 1; // 新游戏
	                        }
	                        break;
	                    case 80: // 进入记录输入屏幕
	                        // The name form replaces the canvas on the display; commandAction
	                        // brings the game back through the loading screen with previousScreen
	                        // 80.
	                        nameForm = new Form("请输入姓名");
	                        // The name is limited to 4 characters with any input allowed
	                        // (TextField.ANY), prefilled as "AAAA".
	                        nameField = new TextField("请输入姓名", "AAAA", 4, TextField.ANY);
	                        okCommand = new Command("确定", Command.OK, 1);
	                        backCommand = new Command("返回", Command.CANCEL, 1);
	                        nameForm.append(nameField);
	                        nameForm.addCommand(okCommand);
	                        nameForm.addCommand(backCommand);
	                        nameForm.setCommandListener(this);
	                        screen = 80;
	                        midlet.display.setCurrent(nameForm);
	                        break;
	                    default:
	                        break;
	                }

	                // Restarts the dot animation for the next transition.
	                loadTicks = 0; // 重置加载计时器
	                break;

	            case 30: // 游戏主屏幕
	                // Time runs only on this screen, so the controls page and the pause screen
	                // stop it. Once timeLeft goes below 0 the game-over screen is loaded, and the
	                // level is unloaded on the way.
	                timeLeft--;
	                if (timeLeft < 0) {
	                    frame = 0;
	                    previousScreen = 30;
	                    screen = 10; // 加载画面
	                    loadAction = 40;
	                }
	                // Cursor limits, flag frame and item wrap are settled first, then the flow
	                // check, which can switch to screen 45.
	                clampCursor();
	                resolveFlow();
	                break;

	            case 40: // 游戏结束屏幕
	                frame++;
	                // A positive score leads to name entry; with no score the game returns to the
	                // menu and any saved game is dropped.
	                if (frame >= 40) {
	                    if (score > 0) {
	                        previousScreen = 40;
	                        screen = 10;
	                        loadAction = 80; // 进入记录输入
	                    } else {
	                        resumable = false;
	                        previousScreen = 40;
	                        screen = 10;
	                        loadAction = 60; // 进入主菜单
	                    }
	                }
	                break;

	            case 50: // 胜利画面
	                frame++;
	                if (frame >= 20) {
	                    frame = 0;
	                    previousScreen = 50;
	                    screen = 10;
	                    loadAction = 55; // 进入章节结尾图片
	                }
	                break;

	            case 45: // 关卡完成屏幕
	                // frame cycles 0..2 for the goal flags while animTick drives drawGirl;
	                // wrapping animTick at 200 back to 20 keeps the third stage's final image on
	                // screen.
	                if (frame < 2) {
	                    frame++;
	                } else {
	                    frame = 0;
	                }
	                animTick++;
	                if (animTick >= 200) {
	                    animTick = 20;
	                }
	                break;

	            case 52: // 结算画面
	                // Each pass moves 10 ticks into 10 points: 1234 ticks take 123 passes and
	                // leave 4, which is not scored.
	                if (timeLeft >= 10) {
	                    timeLeft -= 10; // 剩余时间逐步转为分数
	                    score += 10;
	                } else {
	                    // A stage of 3 means all three stages of the chapter are done, so the
	                    // chapter win screen follows; otherwise the next stage of the same chapter
	                    // loads.
	                    if (stage >= 3) { // 本章节三关已完成
	                        previousScreen = 52;
	                        screen = 10;
	                        loadAction = 50;
	                    } else {
	                        previousScreen = 52;
	                        screen = 10;
	                        loadAction = 30;
	                    }
	                }
	                break;

	            case 55: // 章节结尾图片
	                frame++;
	                // After 50 passes, or at once after a confirm key, the next chapter starts at
	                // stage 0; past the third chapter the game ends with name entry instead.
	                if (frame >= 50) {
	                    frame = 0;
	                    stage = 0;
	                    chapter++;
	                    if (chapter > 2) { // 最后一章
	                        previousScreen = 55;
	                        screen = 10;
	                        loadAction = 80; // 记录输入
	                    } else {
	                        previousScreen = 55;
	                        screen = 10;
	                        loadAction = 30; // 主游戏屏幕
	                    }
	                }
	                break;

	            case 60: // 主菜单
	                frame++;
	                // frame counts 0..119 and restarts, feeding the three-variant menu animation.
	                if (frame == 120) {
	                    frame = 0;
	                }
	                break;

	            default:
	                break;
	        }

	        // 重绘屏幕
	        repaint();

	        // 每帧至少 100 毫秒
	        long elapsed = System.currentTimeMillis() - currentTime;
	        // Sleeps only for the rest of the 100 ms, so a slow pass such as a load is not
	        // followed by a sleep and the next pass starts straight away.
	        if (elapsed < 100L) {
	            try {
	                Thread.sleep(100L - elapsed);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    destroyGame(); // 销毁游戏
	}

	private void saveProgress() {
		try {
			// maxProgress is stored as one 4-byte big-endian int in record 1 of the "level" store,
			// added the first time and overwritten after that. Errors are only printed, and store
			// is cleared either way.
			store = RecordStore.openRecordStore("level", true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeInt(maxProgress);
			byte[] data = byteOut.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			dataOut.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		store = null;
	}

	private void loadProgress() {
		try {
			store = RecordStore.openRecordStore("level", true);
			// An empty store means nothing has been completed yet; any failure leaves maxProgress
			// as it was.
			if (store.getNumRecords() == 0) {
				maxProgress = 0;
			} else {
				DataInputStream dataIn = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(1)));
				maxProgress = dataIn.readInt();
				dataIn.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		store = null;
	}

	private void drawRanking(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(16777215);
		// Ten rows 15 pixels apart from y 5, with anchor 0, which MIDP treats as top-left; scores
		// must hold at least ten names and values.
		for (int i = 0; i < 10; i++) {
			g.drawString(String.valueOf(i + 1), 10, 5 + i * 15, 0);
			g.drawString(scores.names[i], 40, 5 + i * 15, 0);
			g.drawString(String.valueOf(scores.values[i]), 90, 5 + i * 15, 0);
		}
	}

	public final void commandAction(Command c, Displayable form) {
		// Called on the UI thread for the name form's commands. A blank name is ignored and the
		// form stays up.
		if (c == okCommand) {
			String name = nameField.getString();
			if (name.trim().length() <= 0) {
				return;
			}
			// The commands are removed before the score is written, so a second press cannot add
			// the same score twice; the wait message shows meanwhile.
			nameForm.removeCommand(okCommand);
			nameForm.removeCommand(backCommand);
			nameForm.append("请稍候!");
			// A new ScoreBoard receives add, load and save in that order, then the game returns to
			// the menu with the saved game dropped.
			ScoreBoard ranking = new ScoreBoard();
			ranking.add(name, score);
			ranking.load();
			ranking.save();
			resumable = false;
			previousScreen = 80;
			screen = 10;
			loadAction = 60;
		} else if (c == backCommand) {
			// Back discards the score and also returns to the menu.
			resumable = false;
			previousScreen = 80;
			screen = 10;
			loadAction = 60;
		}
	}

	private void playMusic() {
		// Playback starts only from a prefetched, stopped player, so a null, closed or already
		// playing player is ignored.
		if (soundOn && player != null &&
				player.getState() == Player.PREFETCHED) {
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	private void pauseMusic() {
		// Stopping a started player returns it to the prefetched state that playMusic checks for,
		// and rewinding to 0 makes the next start begin the track again.
		if (player != null &&
				player.getState() == Player.STARTED) {
			try {
				player.stop();
				player.setMediaTime(0L);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	private void playMidi(int id) {
		// Creates a new player for the chosen track and leaves it prefetched but not started,
		// ready for playMusic. The player already in the field is not closed here; when leaving a
		// screen, its unload step calls closeMusic.
		String resource = "";
		switch (id) {
			case 0:
				resource = "/menu.mid";
				break;
			case 1:
				resource = "/zhuan.mid";
				break;
			case 2:
				resource = "/win.mid";
				break;
			case 3:
				resource = "/over.mid";
				break;
		}
		InputStream input = getClass().getResourceAsStream(resource);
		try {
			player = Manager.createPlayer(input, "audio/midi");
			player.realize();
			player.prefetch();
			// The menu track (0) loops without end (-1); the level, win and game-over tracks play
			// once.
			if (id == 0) {
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeMusic() {
		// Closing releases the player, and clearing the field lets playMusic and pauseMusic skip
		// their work; the null check makes repeated unloads do nothing.
		if (player == null) {
			return;
		}
		player.close();
		player = null;
	}

	private synchronized void loadSoundSetting() {
		byte[] data;
		// Restores unlocked from the first byte of the "sms" store; with no record it keeps its
		// default of 0.
		if ((data = accessRecord(true, null, "sms")) != null) {
			unlocked = data[0];
		}
	}

	public final synchronized void saveSetting() {
		// Called by the unlock worker after each successful pack, and synchronized with
		// loadSoundSetting on this canvas.
		accessRecord(false, new byte[] { unlocked }, "sms");
	}

	private static byte[] accessRecord(boolean load, byte[] data, String filename) {
		// Single-record helper: a load returns record 1, or null when the store is empty or fails;
		// a save deletes the store and recreates it, so the data is written as record 1 of a fresh
		// store. Every exception is swallowed, so a failed save gives no sign.
		byte[] result = null;
		// A save without data does nothing and returns null.
		if (data == null && !load) {
			return null;
		}
		if (!load) {
			try {
				RecordStore.deleteRecordStore(filename);
			} catch (Exception ex) {
			}
		}
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(filename, true))
					.getNumRecords() == 0) {
				if (!load) {
					store.addRecord(data, 0, data.length);
				}
			} else if (load) {
				result = store.getRecord(1);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		return result;
	}
}
