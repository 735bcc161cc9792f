package game;

import javax.microedition.lcdui.Graphics;

public final class PageView {
    public int state = 0;
    public static int layout = 0;
    public char[] text = new char[0];
    public short[][] lines;
    public char[] title = new char[0];
    public int baseX = 0;
    public int baseY = 0;
    public int width = 0;
    public int height = 0;
    public int textTop = 0;
    public int bottomY = 0;
    public int tickSpan = 0;
    public int tickCount = 0;
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = 0;
    public int clipHeight = 0;
    public int footerY = 0;
    public int pendingScroll = -1;
    public boolean scrollable = false;
    public int scrollOffset = 0;
    public int linesPerPage = 0;
    public int result = 0;
    public BitmapFont renderer;
    public GameCanvas host;
    public int keyMask;
    public static boolean compact = false;
    private boolean running;
    private byte scrollMode = 2;

    private PageView(int state, int layoutType, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int keyMask) {
        this.state = state;
        layout = layoutType;
        this.text = text;
        this.title = title;
        this.keyMask = keyMask;
        this.renderer = font;
        this.host = canvas;
        switch (layoutType) {
            case 0: {
                this.baseY = 0;
                this.baseX = 0;
                this.width = 176 - this.baseX * 2;
                this.height = 208 - this.baseY;
                break;
            }
            case 1: 
            case 2: 
            case 5: {
                this.baseX = 46;
                this.baseY = 56;
                this.width = 126;
                this.height = 130;
                this.scrollMode = 0;
                font.effectTimer = 310;
                break;
            }
            case 3: {
                this.baseX = 0;
                this.baseY = 122;
                this.width = 110;
                this.height = 70;
                this.scrollMode = 0;
                font.effectTimer = 310;
                break;
            }
            case 4: {
                this.baseX = 13;
                this.baseY = 10;
                font.effectTimer = 310;
                this.scrollMode = 2;
                this.width = 150;
                this.height = 130;
            }
        }
        this.textTop = this.baseY + 2;
        this.bottomY = this.baseY + this.height - 2;
        this.tickCount = 5;
        this.tickSpan = this.tickCount * 2;
        this.clipX = this.baseX + 2;
        this.clipY = this.textTop + this.tickCount + 2;
        this.clipWidth = this.width - 4;
        this.clipHeight = this.height - 4 - this.tickCount * 2 - 4;
        this.lines = font.wrapLines(text, this.clipWidth);
        int textHeight = this.lines.length * (font.height + font.lineSpacing) - font.lineSpacing;
        this.pendingScroll = -1;
        if (textHeight > this.clipHeight) {
            this.scrollable = true;
        }
        this.linesPerPage = this.clipHeight / (font.height + font.lineSpacing);
        switch (layoutType) {
            case 2: {
                this.clipY += (this.clipHeight - textHeight - 16 - 8 >> 1);
                this.footerY = this.clipY + textHeight + 8;
                break;
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        if (layout == 0) {
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 176, 208);
        } else if (layout == 3) {
            GameCanvas.drawResultPanel(graphics);
        } else if (layout == 4) {
            GameCanvas.paintMemoryBackground(graphics);
        } else {
            GameCanvas.drawBackground(graphics);
        }
        if (layout == 1 || layout == 5) {
            GameCanvas.drawFramedGauge(graphics, 46, 26, 126, 160, 198, 33, 78, 6, 10, 29117, 3, 30);
            if (this.title != null && this.title.length != 0) {
                this.renderer.drawChars(graphics, this.title, 109, 41, 3);
            }
        }
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        boolean finished = false;
        switch (this.state) {
            case 0: 
            case 1: 
            case 2: {
                if (this.scrollable) {
                    finished = this.renderer.drawLines(graphics, this.text, this.lines, this.clipX, this.clipY - this.scrollOffset % (this.renderer.height + this.renderer.lineSpacing), this.clipWidth, 1, this.scrollOffset / (this.renderer.height + this.renderer.lineSpacing), this.linesPerPage + 1, this.scrollMode);
                    break;
                }
                if (compact) {
                    finished = this.renderer.drawBox(graphics, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, 3, (byte)2);
                    break;
                }
                finished = this.renderer.drawBox(graphics, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, 3, this.scrollMode);
                break;
            }
            case 3: {
                finished = this.renderer.drawBox(graphics, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, 17, this.scrollMode);
            }
        }
        if (finished) {
            if (this.scrollMode == 0) {
                this.scrollMode = 2;
            } else if (this.scrollMode == 1) {
                this.running = false;
            }
        }
        graphics.setClip(0, 0, 176, 208);
        switch (this.state) {
            case 3: {
                graphics.drawRect(4, this.footerY, 167, 15);
                this.renderer.drawStringBox(graphics, GameCanvas.keyInput.buffer.toString(), 4, this.footerY, 168, 16, 3, this.scrollMode);
            }
        }
        if (this.scrollable) {
            graphics.setColor(0xFF000000);
            for (int step = 0; step < this.tickCount; ++step) {
                int span = this.tickSpan - 2 * step;
                int x = (layout == 1 || layout == 5) ? 46 + (126 - span >> 1) : (layout == 3 ? (110 - span >> 1) : (176 - span >> 1));
                graphics.drawLine(x, this.textTop + this.tickCount - step - 1, x + span - 1, this.textTop + this.tickCount - step - 1);
                graphics.drawLine(x, this.bottomY - this.tickCount + step, x + span - 1, this.bottomY - this.tickCount + step);
            }
        }
        if ((layout == 1 || layout == 5) && GameCanvas.sprites[12] != null) {
            GameCanvas.sprites[12].drawFrame(graphics, 1, 46, 191 - GameCanvas.sprites[12].getFrameHeight(0), (byte)0);
        }
        if (this.state != 2) {
            GameCanvas.drawSoftKeys(graphics, this.keyMask);
        }
    }

    public static int showPage(int state, int layoutType, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int keyMask) {
        canvas.alert = new PageView(state, layoutType, text, title, font, canvas, keyMask);
        canvas.alert.runLoop();
        int result = canvas.alert.result;
        canvas.alert = null;
        System.gc();
        return result;
    }

    public static String showText(char[] text, char[] title, BitmapFont font, GameCanvas canvas, int option, int inputMode) {
        GameCanvas.keyInput.setTextEntry(true, inputMode);
        if (GameCanvas.keyInput.buffer.length() > 0) {
            GameCanvas.keyInput.buffer.delete(0, GameCanvas.keyInput.buffer.length());
        }
        canvas.alert = new PageView(3, 2, text, title, font, canvas, 4);
        canvas.alert.runLoop();
        GameCanvas.keyInput.setTextEntry(false, 0);
        canvas.alert = null;
        System.gc();
        return GameCanvas.keyInput.buffer.toString();
    }

    public static void showAndWait(char[] text, char[] title, BitmapFont font, Thread thread, GameCanvas canvas) throws Exception {
        canvas.alert = new PageView(2, 1, text, title, font, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.alert = null;
        System.gc();
        Runtime.getRuntime().gc();
    }

    private void update() {
        this.renderer.effectTimer += 3;
        if (this.scrollMode == 2) {
            this.renderer.loopTimer += 3;
        }
        GameCanvas.playMusic(GameCanvas.currentMusic);
        if (this.scrollable) {
            if (this.pendingScroll == 1) {
                this.scrollUp();
            } else if (this.pendingScroll == 2) {
                this.scrollDown();
            }
        }
        switch (this.state) {
            case 3: {
                if (GameCanvas.keyInput.buffer.length() == 0) {
                    this.keyMask = 4;
                    break;
                }
                if (GameCanvas.keyInput.buffer.length() < 3) {
                    this.keyMask = 8;
                    break;
                }
                if (GameCanvas.keyInput.buffer.length() < 3) break;
                this.keyMask = 9;
            }
        }
    }

    private void handleInput() {
        if (GameCanvas.keyInput == null) {
            return;
        }
        while (GameCanvas.keyInput.hasEvents) {
            this.pendingScroll = -1;
            char key = GameCanvas.keyInput.nextKey();
            if (GameCanvas.keyInput.eventType == 0) {
                if (this.scrollMode == 0) {
                    this.scrollMode = 2;
                    this.renderer.effectTimer = 310;
                    if (key == '\u0002' || key == '5') {
                        return;
                    }
                } else if (this.scrollMode == 1) {
                    this.running = false;
                    if (key == '\u0002' || key == '5') {
                        return;
                    }
                }
            }
            switch (GameCanvas.keyInput.eventType) {
                case 0: {
                    switch (key) {
                        case '\u0000': 
                        case '\u0002': 
                        case '5': {
                            switch (this.state) {
                                case 0: 
                                case 3: {
                                    if ((this.keyMask & 1) != 1) break;
                                    this.scrollMode = 1;
                                    this.renderer.effectTimer = 0;
                                    break;
                                }
                                case 1: {
                                    this.result = 1;
                                    this.scrollMode = 1;
                                    this.renderer.effectTimer = 0;
                                }
                            }
                            break;
                        }
                        case '\u0001': {
                            switch (this.state) {
                                case 1: {
                                    this.result = 2;
                                    this.scrollMode = 1;
                                    this.renderer.effectTimer = 0;
                                    break;
                                }
                                case 0: {
                                    if ((this.keyMask & 4) != 4) break;
                                    this.scrollMode = 1;
                                    this.renderer.effectTimer = 0;
                                    break;
                                }
                                case 3: {
                                    this.deleteChar();
                                }
                            }
                            break;
                        }
                        case '8': 
                        case '\u0006': {
                            if (!this.scrollable) break;
                            this.pendingScroll = 2;
                            this.scrollDown();
                            break;
                        }
                        case '2': 
                        case '\u0005': {
                            if (!this.scrollable) break;
                            this.pendingScroll = 1;
                            this.scrollUp();
                            break;
                        }
                        case '\t': {
                            this.deleteChar();
                        }
                    }
                    break;
                }
                case 1: {
                    this.pendingScroll = -1;
                }
            }
        }
        GameCanvas.keyInput.eventType = -100;
    }

    private void deleteChar() {
        if (GameCanvas.keyInput.buffer != null && GameCanvas.keyInput.buffer.length() > 0) {
            GameCanvas.keyInput.buffer.deleteCharAt(GameCanvas.keyInput.buffer.length() - 1);
        } else {
            this.running = false;
        }
    }

    private void scrollDown() {
        this.scrollOffset += 10;
        if (this.scrollOffset >= (this.lines.length - this.linesPerPage) * (this.renderer.height + this.renderer.lineSpacing)) {
            this.scrollOffset = (this.lines.length - this.linesPerPage) * (this.renderer.height + this.renderer.lineSpacing);
        }
    }

    private void scrollUp() {
        this.scrollOffset -= 10;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    private void runLoop() {
        GameCanvas.keyInput.reset();
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.accumulatedTime = 0;
        this.running = true;
        while (this.running && GameCanvas.running) {
            GameCanvas.dirty = false;
            GameCanvas.accumulatedTime += GameCanvas.frameDelta();
            // advance in fixed 80 ms steps
            while (GameCanvas.accumulatedTime > 80 && this.running) {
                GameCanvas.dirty = true;
                this.update();
                GameCanvas.accumulatedTime -= 80;
            }
            if (GameCanvas.dirty) {
                this.host.repaint();
                this.host.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            this.handleInput();
        }
        GameCanvas.keyInput.reset();
    }
}
