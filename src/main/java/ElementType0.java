// List menu screen with an optional stage view that slides in and
// an optional tab panel that is placed and shown after a delay.
public class ElementType0 extends ListMenu
{

    public StageView stage;
    public boolean enabled;
    public TabPanel tabs;
    public Sprite header;
    private AnimationTrack track;
    private ShapeAnimator animator;
    private short samples[];

    /**
     * The same screenId is passed both to the list menu and to the timer that is started right
     * after it.
     */
    public ElementType0(int screenId)
    {
        super(screenId);
        startTimer(screenId, 0, 0);
    }

    public boolean isEnabled()
    {
        // Also require the optional stage and tabs to be loaded
        boolean stageOk = (stage == null || stage.isEnabled()) && (tabs == null || tabs.isEnabled());
        // A null stage or null tabs counts as ready, so the result then depends only on the list
        // menu.
        return super.isEnabled() && stageOk;
    }

    public void startClose()
    {
        // The stage animation is stopped first, so the slide track is cleared before the root view
        // is asked for state 4.
        stopStageAnimation();
        // The line stays up (the next line of the same speaker is put in it in place, and the
        // router closes it for anything else); the waiting script goes on.
        notifyRoot();
    }

    public void resetState()
    {
        // The animation is stopped before the stage reference is dropped, so the track and its
        // animator are released together with it.
        stopStageAnimation();
        stage = null;
        if(tabs != null)
        {
            // Tab teardown runs in a fixed order: clear the animation for the current style, reset
            // and drop the active track, unregister, then reset the panel's own state before the
            // reference is cleared.
            tabs.clearAnimation(tabs.style);
            RecordCache.resetTrack(tabs.activeAnim);
            tabs.activeAnim = null;
            tabs.unregister();
            // unregister is called twice before the reset.
            tabs.unregister();
            tabs.resetState();
            tabs = null;
        }
        // enabled is cleared before the list menu reset, so a pooled screen starts again in the
        // non-primary layout.
        enabled = false;
        super.resetState();
    }

    public void onTick(int ticks, int delta)
    {
        super.onTick(ticks, delta);
        // state2 is read after the list menu's tick. Value 1 drives the reveal, and value 3 drives
        // the slide back out.
        int st = state2;
        if(st == 1)
        {
            // Reveal stage after position delay
            if(scrollPos > 182 && stage != null && !stage.visible)
            {
                // The visible flag is the once-only guard here; layoutAll hides both views, so
                // each one is revealed at most once per layout.
                stage.setVisible(true);
                startStageAnimation(0);
            }
            // Position and show tabs after additional delay
            if(scrollPos > 318 && tabs != null && !tabs.visible)
            {
                Sprite frame = frameList;
                // The panel top is the frame top plus slot 5 of header frame 1, less 21.
                short y = (short)(frame.top + getHeaderFrames().getOffsetY(1) - 21);
                tabs.setSize((short)174, (short)33);
                TabPanel tab = tabs;
                // The panel is right-aligned inside the frame, minus half the stage width.
                // Example: left 10, width 230 and stage width 60 give 10 + 230 - 30 - 174 = 36.
                int x = frame.left + frame.width - (stage != null ? stage.width : 0) / 2 - 174;
                // Vertical offset between sample heights
                SpriteFrames row = tab.getPlaceholder(tab.selectedIndex);
                short baseHeight = ((SpriteFrames)tab.handle2.model.getValue(24)).frameData[3];
                short rowHeight = row.frameData[3];
                short offset = row.getOffsetY(0);
                short extra = 0;
                // A row taller than the base height from model value 24 is centred by lifting the
                // panel. Example: base 20, row 30 and offset 2 give extra 7, so the panel is
                // placed 7 higher.
                if(baseHeight < rowHeight) extra = (short)((rowHeight - baseHeight) / 2 + offset);
                tab.setPosition((short)x, (short)(y - extra));
                tabs.buildAnimation((byte)0);
                tabs.setVisible(true);
            }
        }
        else if(st == 3 && scrollPos < 318)
        {
            // Slide the stage back out once the track is no longer running
            boolean playing = track != null && track.isUpdating();
            if(!playing && stage != null)
            {
                stopStageAnimation();
                startStageAnimation(1);
            }
        }
    }

    public int getKind()
    {
        return 0;
    }


    public final int getTransitionTime()
    {
        // The default of 318 is the same scroll point that reveals the tabs in onTick. When state2
        // is 3 and tabs exist, 766 is returned instead.
        int delay = 318;
        if(state2 == 3 && tabs != null)
        {
            delay = 766;
        }
        return delay;
    }

    public void layoutAll()
    {
        // The header is built on the first layout and kept while the screen stays pooled.
        if(header == null)
        {
            header = new Sprite();
            header.setParent(frameList);
            buildHeader();
        }
        super.layoutAll();
        if(tabs != null)
        {
            // Both views are hidden after the list layout, and onTick reveals them again once
            // scrollPos passes 182 and 318.
            tabs.setVisible(false);
        }
        if(stage != null)
        {
            stage.setVisible(false);
        }
    }

    public final void notifyRoot()
    {
        // Root view state 4 is requested with -1 as its second argument.
        RecordCache.getRootView().requestState((byte)4, -1);
    }

    public void stopMusic()
    {
    }

    public final void buildHeader()
    {
        SpriteFrames frames = getHeaderFrames();
        short cumWidth = 0;
        short prevRight = 0;
        Sprite segment = header;
        // Tiles are placed left to right. cumWidth is the next x position, and prevRight keeps the
        // width of the tile placed before.
        segment.setPosition(getHeaderInset(), (short)0);
        // Spawn 3 segments: left edge, stretchable center, right cap
        for(int i = 0; i < 3; i++)
        {
            AnimatedTile tile = new AnimatedTile();
            tile.frame = frames;
            tile.setFrame(tile.frameIndex);
            tile.setPosition(cumWidth, (short)0);
            tile.setFrame(i);
            // Center segment fills remaining space
            if(i == 1)
            {
                tile.flipH = true;
                // The centre tile is stretched so that the three tiles span 230 less twice the
                // inset. Example: inset 0, first tile 20 wide and a corner X of 15 for frame 2
                // give 230 - 0 - 20 - 15 = 195.
                short stretchW = (short)(230 - 2 * getHeaderInset() - prevRight - frames.getCornerX(2));
                tile.setSize(stretchW, tile.height);
            }
            tile.setParent(segment);
            prevRight = tile.width;
            cumWidth = (short)(cumWidth + tile.width);
        }
        // The header is as wide as the summed tile widths, and as tall as the bottom edge of the
        // third tile.
        segment.setSize(cumWidth, (short)(segment.getChild(2).height + segment.getChild(2).top));
    }

    public final void createStage(short screenId, int rowIdx)
    {
        // Create stage view for certain tab values
        if(selectedIndex == 2 || selectedIndex == 1 || selectedIndex == 3)
        {
            stage = (StageView)((GameMain)GameGlobals.state.camera).imageCache.acquire(31, screenId, 0, 0);
            stage.setSelected(rowIdx);
            // The stage copies enabled, which also decides which side startStageAnimation slides
            // it from.
            stage.enabled = enabled;
            stage.setParent(this);
            stage.setVisible(true);
        }
    }

    public final SpriteFrames getBodyFrames()
    {
        return (SpriteFrames)handle2.model.getValue(0);
    }

    public SpriteFrames getHeaderFrames()
    {
        return (SpriteFrames)handle2.model.getValue(2);
    }

    public short getSpacing()
    {
        return 7;
    }

    public short getHeaderInset()
    {
        return 0;
    }

    public short getTopMargin()
    {
        return 28;
    }

    public final short getHeaderWidth()
    {
        return 230;
    }

    public short getStageY()
    {
        // Requires a non-null stage. The stage's bottom edge is placed at the list bottom plus the
        // scroll top plus entry 1 of icon 2's lookup data.
        return (short)(getBottomY() + scroll.top + ((TileLookup)loadIcon(2).font).data[1] - stage.height);
    }

    public final void dismiss()
    {
        // Clear stage
        if(stage != null)
        {
            // onHide runs before the reference is cleared, and both happen before the list menu's
            // dismiss.
            stage.onHide();
            stage = null;
        }
        super.dismiss();
    }

    public void beginSwipe()
    {
        super.beginSwipe();
        if(track != null)
        {
            // Unlike stopStageAnimation, this halts the track and rewinds it but keeps it and its
            // animator attached.
            track.stopUpdates();
            this.track.offset = 0;
            this.track.looping = true;
        }
        if(tabs != null)
        {
            TabPanel tab = this.tabs;
            int transition = -1;
            // A target of -1 means no pending change, so the current selection is used as the
            // target.
            int target = tab.targetIndex != -1 ? tab.targetIndex : tab.selectedIndex;
            // Determine transition type
            boolean upTarget = target >= 4;
            boolean upActive = tab.selectedIndex >= 4;
            boolean crossSide = upTarget != upActive;
            if(crossSide)
            {
                transition = 4;
            }
            else if(target >= 4 && tab.selectedIndex > target || (target >= 0 && target < 4 && tab.selectedIndex < target))
            {
                transition = 2;
            }
            else if(target >= 4 && tab.selectedIndex < target || (target >= 0 && target < 4 && tab.selectedIndex > target))
            {
                transition = 3;
            }
            // Forward the direction of the tab change to the menu state
            if(tab.compareTarget() == 1)
            {
                ((GameMain)GameGlobals.state.camera).menuState.pressKey(7);
            }
            else if(tab.compareTarget() == -1)
            {
                ((GameMain)GameGlobals.state.camera).menuState.pressKey(6);
            }
            // Apply animation based on transition direction
            if(transition == 2)
            {
                tab.buildAnimation((byte)2);
            }
            else if(transition == 3 || transition == 4)
            {
                // Fix up pending animation palette before applying new style
                if(RecordCache.isReady(tab.pendingAnim))
                {
                    // The pending track's offset is set from the palette size of the style still
                    // in place, before setStyle replaces it.
                    tab.pendingAnim.offset = GameGlobals.getPaletteSize(tab.style);
                }
                tab.setStyle((byte)transition);
            }
        }
    }

    public void arrangeContents()
    {
        // Set tabs to style 1 before arranging
        if(tabs != null)
        {
            tabs.setStyle((byte)1);
        }
        super.arrangeContents();
    }

    public void setTitle(NullTermString text)
    {
        WrappedText label = this.background;
        // The label text is an uppercased NullTermString built from text, so the title always
        // renders in capitals.
        NullTermString upper = new NullTermString(text);
        upper.toUpperCase();
        TextLayout font = loadIcon(0);
        // The wrap width is entry 1 of icon 0's lookup data less twice entry 2. The style is 2
        // when enabled and 0 otherwise.
        short tabW = (short)(((TileLookup)font.font).data[1] - 2 * ((TileLookup)font.font).data[2]);
        RecordCache.configureItem(label, upper, font, label.parent,
            true, (byte)(enabled ? 2 : 0), (short)200, tabW);
        label.setPosition((short)15, (short)7);
    }


    public short getFlags()
    {
        // Reports the stage width, or 0 when there is no stage.
        return stage != null ? stage.width : 0;
    }

    public final boolean isPrimary()
    {
        return enabled;
    }

    public final int getTitleImageIndex()
    {
        // Selection 2 picks image 18, and every other selection picks 17.
        switch(selectedIndex)
        {
        case 2:
            return 18;
        default:
            return 17;
        }
    }

    public final int getBgImageIndex()
    {
        // Selection 2 picks background 15, and every other selection picks 14.
        switch(selectedIndex)
        {
        case 2:
            return 15;
        default:
            return 14;
        }
    }

    private void startStageAnimation(int animMode)
    {
        Sprite frame = frameList;
        short left = frame.left;
        // Requires a non-null stage. When enabled, the stage rests at the frame's left edge and
        // hides just off the left side of the screen; otherwise it rests flush with the frame's
        // right edge and hides at this screen's width.
        short shown = (short)(enabled ? left : left + frame.width - stage.width);
        short hidden = (short)(enabled ? -(stage != null ? stage.width : 0) : width);
        int dest[] = new int[2];
        this.samples = RecordCache.newSectionIndex((short)2);
        samples[5] = 1;
        // Mode 0 slides from the hidden to the shown position, otherwise the reverse
        dest[0] = animMode == 0 ? hidden : shown;
        dest[1] = getStageY();
        GameGlobals.packCodeBits(0, 0, dest, samples);
        dest[0] = animMode == 0 ? shown : hidden;
        dest[1] = getStageY();
        GameGlobals.packCodeBits(1, 136, dest, samples);

        animator = new ShapeAnimator();
        animator.attach(stage, animator.slot);
        animator.samples = samples;
        animator.attach(animator.owner, 1);

        track = new AnimationTrack();
        track.addChild(animator);
        // The track plays once rather than looping, so in state 3 onTick can detect its end
        // through isUpdating.
        track.looping = false;
        track.startUpdates();
    }

    public void stopStageAnimation()
    {
        // Does nothing without a track. Otherwise everything is nulled, so later track checks in
        // onTick and beginSwipe see no animation.
        if(track != null)
        {
            track.stopUpdates();
            this.track.offset = 0;
            this.track.looping = true;
            this.track.removeAll();
            samples = null;
            animator = null;
            this.track = null;
        }
    }
}
