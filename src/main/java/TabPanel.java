/**
 * 탭 패널.
 *
 * 선택/대상 인덱스에 따라 슬롯 타일을 배치하고,
 * onTick에서 슬롯 애니메이션(pendingAnim)과 컨테이너 이동 애니메이션(activeAnim)을 처리한다.
 */
public final class TabPanel extends TimedTask {

    // ================================================================
    // 필드
    // ================================================================

    /** 슬롯 타일을 담는 컨테이너 */
    private Sprite root;

    /** 현재 선택된 인덱스 */
    public int selectedIndex;

    /** 대상 인덱스 (-1이면 대상 없음) */
    public int targetIndex;

    /** 인덱스 4~7의 placeholder 프레임 선택 플래그 */
    public boolean animating;

    /** 표시 모드 (2이면 데이터 29, 그 외 데이터 28 사용) */
    public int mode;

    /** 현재 애니메이션 스타일 (0~5) */
    public byte style;

    /** 컨테이너 이동 애니메이션 트랙 (buildAnimation으로 생성) */
    public AnimationTrack activeAnim;

    /** 슬롯 애니메이션 트랙 (setStyle로 생성) */
    public AnimationTrack pendingAnim;

    /** 슬롯 애니메이션 샘플 데이터 3종 */
    private short[][] frameData = new short[3][];

    // ================================================================
    // 생성자
    // ================================================================

    public TabPanel(int id) {
        // Index -1 means no selection or target; style -1 means nothing has been prepared yet, so
        // onTick's style checks match nothing until setStyle or buildAnimation runs.
        super(id);
        this.root = new Sprite();
        this.selectedIndex = -1;
        this.targetIndex = -1;
        this.mode = -1;
        this.style = -1;
        this.startTimer(id, 0, 0);

        // frameData stays null until onPause loads the sample arrays; setStyle before that
        // gives tracks with null samples.
        for (int i = 0; i < 3; i++) {
            this.frameData[i] = null;
        }
    }

    // ================================================================
    // onPause — 레이아웃 빌드
    // ================================================================

    public final void onPause() {
        // Rebuilds the slot layout from the model: values 24 to 32 supply frames, mode data and
        // sample arrays, and setStyle and buildAnimation read the frameData and slot children
        // placed here.
        super.onPause();
        SpriteFrames imgs = (SpriteFrames)
                handle2.model.getValue(24);
        ImageLoader spr =
                (ImageLoader)imgs.owner;

        // ---- 1) 모드별 데이터 적용 ----
        int dataSlot = (this.mode == 2) ? 29 : 28;
        // Mode 2 applies data value 29 to the loader's sprite; every other mode, including the
        // initial -1, applies 28.
        byte[] gifData = (byte[])handle2.model.getValue(dataSlot);
        spr.applyData(spr.sprite, gifData);

        // ---- 2) 슬롯 애니메이션 데이터 ----
        this.frameData[0] = (short[])handle2.model.getValue(30);
        this.frameData[1] = (short[])handle2.model.getValue(31);
        this.frameData[2] = (short[])handle2.model.getValue(32);

        // ---- 3) 양쪽 슬롯 위젯 재사용 또는 생성 ----
        AnimatedTile sideL0, sideR0;
        // Children 0 and 1 are the left and right side tiles; placeholder slots start at child 2,
        // which is why getChild2 adds 2.
        if (this.root.countChildren() != 0) {
            // 이미 생성됨: 양쪽 슬롯 재사용, 나머지 제거
            sideL0 = (AnimatedTile) this.root.getChild(0);
            sideR0 = (AnimatedTile) this.root.getChild(1);
            short sz = this.root.countChildren();
            for (int i = 2; i < sz; i++) {
                // Index 2 is detached on every pass, sz - 2 times, so the loop relies on each
                // detach moving the next remaining child down into that index, leaving only the
                // two side tiles.
                this.root.getChild(2).setParent(null);
            }
        } else {
            // 신규 생성
            AnimatedTile newL = new AnimatedTile();
            sideL0 = newL;
            AnimatedTile newR = new AnimatedTile();
            sideR0 = newR;
            newL.frame = imgs;
            newL.setFrame(newL.frameIndex);
            newR.frame = imgs;
            newR.setFrame(newR.frameIndex);
            // The left tile ends on frame 0 and the right tile on frame 1.
            newL.setFrame(0);
            newR.setFrame(1);
            newL.setParent(this.root);
            newR.setParent(this.root);
        }

        // ---- 4) 프레임 치수 ----
        this.clip = true;

        SpriteFrames selected =
                this.getPlaceholder(this.selectedIndex);

        // L0, T0 and H0 come from the side frames; W0, offY, plt0, px0 and H1 come from the
        // selected placeholder frames, so the layout changes with selectedIndex and animating.
        short L0  = imgs.getCornerX(0);
        short T0  = imgs.getCornerY(0);
        short H0  = imgs.frameData[3];
        short W0  = selected.frameData[4];
        short offY = selected.frameData[2];
        short plt0 = selected.getCornerY(0);
        short px0 = selected.getOffsetY(0);
        short H1  = selected.frameData[3];

        // midT is the larger of T0 and plt0 and becomes the container height.
        short midT = (T0 > plt0) ? T0 : plt0;
        short derY = 0;
        // The left tile is lowered only when the side frame is shorter: H0 10, H1 16 and px0 2
        // give derY = 3 + 2 = 5; otherwise it sits at 0.
        if (H0 < H1) {
            derY = (short)((H1 - H0) / 2 + px0);
        }

        sideL0.setPosition(sideL0.left, derY);

        short sideW = sideL0.width;
        // Four slot pitches plus the side tile: offY 10 gives pitch 12 and fourSpacings 48, and
        // with sideW 20 the width frmW is 70.
        short fourSpacings = (short)((offY + 2) << 2);
        short frmW = (short)(fourSpacings + sideW + 2);

        this.root.setSize(this.width, midT);
        this.root.setParent(this);

        int startIdx = GameGlobals.toDirectionIndex(this.selectedIndex);
        SpriteFrames selectedSpr = selected;
        // With a target, both the scroll position and the frames given to the new slots follow
        // targetIndex instead of selectedIndex.
        if (this.targetIndex != -1) {
            startIdx = GameGlobals.toDirectionIndex(this.targetIndex);
            selectedSpr = this.getPlaceholder(this.targetIndex);
        }

        // ---- 5) 컨테이너 위치 ----
        // root.x = frmW + 12 - (startIdx * (offY+2) + L0 + 2)
        short startOffset = (short)(startIdx * (offY + 2) + L0 + 2);
        // Example: frmW 70, startIdx 2, offY 10 and L0 4 give startOffset 24 + 4 + 2 = 30 and
        // container x 70 + 12 - 30 = 52.
        short sideLX = (short)(frmW + 12 - startOffset);
        this.root.setPosition(sideLX, (short)0);

        // ---- 6) 오른쪽 슬롯 ----
        // sideR.x = sideL 폭, sideR 폭 = 전체 폭 - sideL 폭
        short sideRW = (short)(this.width - sideW);
        // The right tile starts where the left one ends and fills the rest: width 100 and sideW 20
        // give 80.
        sideR0.setPosition(sideW, sideL0.top);
        sideR0.setSize(sideRW, sideL0.height);
        sideR0.visible = true;

        // ---- 7) placeholder 슬롯 × 4 ----
        short pltX = (short)(sideW + 2 - W0);
        // Exactly four placeholder slots become children 2 to 5, one pitch apart from pltX; with
        // sideW 20, W0 6 and offY 10 they sit at 16, 28, 40 and 52. They start hidden and setStyle
        // shows them.
        for (int i = 0; i < 4; i++) {
            AnimatedTile slot = new AnimatedTile();
            slot.frame = selectedSpr;
            slot.setFrame(slot.frameIndex);
            slot.setFrame(1);
            slot.setParent(this.root);
            slot.setPosition((short)(pltX + i * (offY + 2)), (short)0);
            slot.setVisible(false);
        }
    }

    // ================================================================
    // dispose — 정리
    // ================================================================

    public final void dispose() {
        // Clears pendingAnim first using the current style, so slots shown by styles 3 and 4 are
        // hidden before the tracks are reset.
        this.clearAnimation(this.style);
        RecordCache.resetTrack(this.activeAnim);
        this.activeAnim = null;
        this.release();
        this.release();
        if (this.root != null) {
            short sz = this.root.countChildren();
            for (int i = 0; i < sz; i++) {
                // The count is taken before the loop and child 0 is detached on each pass.
                this.root.getChild(0).setParent(null);
            }
            this.root.setParent(null);
            this.root = null;
        }
        super.dispose();
    }

    // ================================================================
    // onTick — 애니메이션 상태 처리
    // ================================================================

    /**
     * 애니메이션 진행 처리.
     *
     * activeAnim이 끝나면 style 0, 2, 4에서 setStyle을 다시 시작하고,
     * pendingAnim이 끝나면 style 1, 3(또는 인덱스가 다른 4)에서 buildAnimation을 시작한다.
     */
    public final void onTick(int time, int delta) {
        boolean moveDone = false;
        // activeAnim counts as finished when isReady holds and the track is either null or done
        // with its offset past getPaletteSize for the current style.
        if (RecordCache.isReady(this.activeAnim)) {
            int totalDuration = GameGlobals.getPaletteSize(this.style);
            boolean running = this.activeAnim != null &&
                    (!this.activeAnim.isDone() ||
                     this.activeAnim.offset <= totalDuration);
            if (!running) {
                moveDone = true;
            }
        }

        boolean pendingDone = false;
        // pendingAnim uses the same finish test against the same duration.
        if (RecordCache.isReady(this.pendingAnim)) {
            int totalDuration =
                    GameGlobals.getPaletteSize(this.style);
            boolean running = this.pendingAnim != null &&
                    (!this.pendingAnim.isDone() ||
                     this.pendingAnim.offset <= totalDuration);
            if (!running) {
                pendingDone = true;
            }
        }

        boolean startStyle = false;
        boolean startAnimation = false;
        // Both finish flags are computed before either track is acted on, and when both trigger,
        // setStyle runs before buildAnimation.
        if (moveDone) {
            RecordCache.resetTrack(this.activeAnim);
            this.activeAnim = null;
            this.release();
            // After a move, styles 0 and 2 go on to reveal slots with the same style, style 4
            // switches to 5, and styles 1, 3 and 5 stop here. Example: buildAnimation(0) ends,
            // then setStyle(0) runs.
            if (this.style == 0 || this.style == 2) {
                startStyle = true;
            } else if (this.style == 4) {
                this.style = 5;
                startStyle = true;
            }
        }
        if (pendingDone) {
            this.clearAnimation(this.style);
            // After a slot animation, styles 1 and 3 go on to move the container; style 4 moves
            // only if the selected and target direction counts differ, otherwise it goes straight
            // to style 5's slot animation. Styles 0, 2 and 5 stop here.
            if (this.style == 1 || this.style == 3) {
                startAnimation = true;
            } else if (this.style == 4) {
                int targetIdx =
                        GameGlobals.toDirectionIndex(this.targetIndex);
                if (GameGlobals.toDirectionIndex(this.selectedIndex) != targetIdx) {
                    startAnimation = true;
                } else {
                    this.style = 5;
                    startStyle = true;
                }
            }
        }
        if (startStyle) {
            this.setStyle(this.style);
        }
        if (startAnimation) {
            this.buildAnimation(this.style);
        }

        super.onTick(time, delta);
    }

    // ================================================================
    // paint
    // ================================================================

    public final void paint(Sprite2 screen) {
        super.paint(screen);
    }

    // ================================================================
    // getKind — 위젯 kind ID (33)
    // ================================================================

    public final int getKind() {
        return 0x21;
    }

    // ================================================================
    // setStyle — 슬롯 애니 트랙 준비
    // ================================================================

    /**
     * 슬롯 애니메이션(pendingAnim) 준비.
     *
     * style별 대상 슬롯:
     *  0: 앞에서부터 선택(대상이 있으면 대상) 인덱스 수만큼
     *  1: 앞에서부터 선택 인덱스 수만큼
     *  2: 뒤에서부터 (선택 - 대상) 수만큼
     *  3: 뒤에서부터 (대상 - 선택) 수만큼
     *  4: 뒤에서부터 대상 인덱스 수만큼
     *  5: 뒤에서부터 선택 인덱스 수만큼, 선택 인덱스의 프레임으로 교체
     */
    public final void setStyle(byte style) {
        // style is stored before the old track is cleared, so clearAnimation hides slots by the
        // incoming style rather than the one that built the old track.
        this.style = style;
        int targetTiles = GameGlobals.toDirectionIndex(this.targetIndex);
        int selectedTiles = GameGlobals.toDirectionIndex(this.selectedIndex);

        // 기존 pendingAnim 정리
        if (this.pendingAnim != null) {
            this.clearAnimation(this.style);
        }

        // Each shown slot gets its own ShapeAnimator, attached to the slot and then with 7,
        // carrying one of the sample sets loaded in onPause.
        this.pendingAnim = new AnimationTrack();

        if (style == 0) {
            // Style 0 covers the first N slots, where N is the target's direction count when a
            // target exists and the selection's otherwise.
            if (this.targetIndex != -1) {
                selectedTiles = targetTiles;
            }
            for (int i = 0; i < selectedTiles; i++) {
                AnimatedTile slot = this.getChild2(i);
                ShapeAnimator animator = new ShapeAnimator();
                slot.setVisible(true);
                animator.attach(slot, animator.slot);
                animator.attach(animator.owner, 7);
                animator.samples = this.frameData[0];
                this.pendingAnim.addChild(animator);
            }
        } else if (style == 1) {
            for (int i = 0; i < selectedTiles; i++) {
                AnimatedTile slot = this.getChild2(i);
                ShapeAnimator animator = new ShapeAnimator();
                slot.setVisible(true);
                animator.attach(slot, animator.slot);
                animator.attach(animator.owner, 7);
                animator.samples = this.frameData[1];
                this.pendingAnim.addChild(animator);
            }
        } else if (style == 2) {
            // Runs backwards from slot selectedTiles - 1: selected 4 and target 1 give slots 3, 2
            // and 1; a count of zero or less adds nothing.
            int rem = selectedTiles - targetTiles;
            for (int i = 0; i < rem; i++) {
                ShapeAnimator animator = new ShapeAnimator();
                Widget slot = this.getChild2(selectedTiles - i - 1);
                slot.setVisible(true);
                animator.attach(slot, animator.slot);
                animator.attach(animator.owner, 7);
                animator.samples = this.frameData[0];
                this.pendingAnim.addChild(animator);
            }
        } else if (style == 3) {
            // Example: target 4 and selected 1 give slots 3, 2 and 1, the same ones
            // clearAnimation(3) hides again.
            int hop = targetTiles - selectedTiles;
            for (int i = 0; i < hop; i++) {
                ShapeAnimator animator = new ShapeAnimator();
                Widget slot = this.getChild2(targetTiles - i - 1);
                slot.setVisible(true);
                animator.attach(slot, animator.slot);
                animator.attach(animator.owner, 7);
                animator.samples = this.frameData[2];
                this.pendingAnim.addChild(animator);
            }
        } else if (style == 4) {
            for (int i = 0; i < targetTiles; i++) {
                ShapeAnimator animator = new ShapeAnimator();
                Widget slot = this.getChild2(targetTiles - i - 1);
                slot.setVisible(true);
                animator.attach(slot, animator.slot);
                animator.attach(animator.owner, 7);
                animator.samples = this.frameData[2];
                this.pendingAnim.addChild(animator);
            }
        } else if (style == 5) {
            for (int i = 0; i < selectedTiles; i++) {
                ShapeAnimator animator = new ShapeAnimator();
                AnimatedTile slot = this.getChild2(selectedTiles - i - 1);
                // Style 5 also switches each slot to the selected index's placeholder frames,
                // replacing the target frames onPause may have given them.
                slot.frame = this.getPlaceholder(this.selectedIndex);
                slot.setFrame(slot.frameIndex);
                slot.setVisible(true);
                animator.attach(slot, animator.slot);
                animator.attach(animator.owner, 7);
                animator.samples = this.frameData[0];
                this.pendingAnim.addChild(animator);
            }
        }

        // The track starts from offset 0 and runs once; clearSlots then starts it and registers
        // the panel for ticks.
        this.pendingAnim.offset = 0;
        this.pendingAnim.compact();
        this.pendingAnim.looping = false;
        this.clearSlots();
    }

    // ================================================================
    // buildAnimation — 컨테이너 이동 애니메이션 준비
    // ================================================================

    /**
     * 컨테이너 이동 애니메이션(activeAnim) 준비.
     * style과 인덱스로 시작/중간/끝 x 좌표를 계산해 키프레임 4개를 만든다.
     */
    public final void buildAnimation(byte style) {
        // Style 0 moves from no tiles to the target's count (or the selection's without a target),
        // style 1 from the selection's count to none, and every other style from the target's
        // count to the selection's.
        this.style = style;
        int outTiles = GameGlobals.toDirectionIndex(this.targetIndex);
        int inTiles = GameGlobals.toDirectionIndex(this.selectedIndex);

        int startTiles, endTiles;
        if (style == 0) {
            startTiles = 0;
            if (this.targetIndex != -1) {
                inTiles = outTiles;
            }
        } else if (style == 1) {
            startTiles = inTiles;
            inTiles = 0;
        } else {
            startTiles = outTiles;
        }
        endTiles = inTiles;

        int[] p = new int[2];

        SpriteFrames selectedSpr =
                this.getPlaceholder(this.selectedIndex);
        short offY = selectedSpr.frameData[2];

        // q2 = ((offY + 2) << 2) + 10 + 2
        short q = (short)((offY + 2) << 2);
        short q2 = (short)(q + 12);
        short spacing = (short)(offY + 2);

        short gridW = this.width;
        // With offY 10: q2 = 48 + 12 = 60 and midL = 48, matching the container start used in
        // onPause.
        short midL = (short)(q2 - 2 - offY);

        // startX: 시작 x, endX: 끝 x
        short startX = gridW;
        // A count of zero leaves x at the panel width; otherwise each tile beyond the first moves
        // one pitch left of midL: offY 10 and 3 tiles give 48 - 12 * 2 = 24.
        if (startTiles != 0) {
            startX = (short)(midL - spacing * (startTiles - 1));
        }
        short endX = gridW;
        if (endTiles != 0) {
            endX = (short)(midL - spacing * (endTiles - 1));
        }

        // 중간 x: style 0은 끝 x의 90%, style 1은 시작 x의 90%
        short midX = 0;
        // Style 0 eases toward endX and style 1 away from startX by a tenth: endX 24 gives 24 - 24
        // * 10 / 100 = 24 - 2 = 22. Other styles keep midX at 0.
        if (this.style == 0) {
            midX = (short)(endX * 10 / 100);
            midX = (short)(endX - midX);
        } else if (this.style == 1) {
            midX = (short)(startX * 10 / 100);
            midX = (short)(startX - midX);
        }

        // dur is the same getPaletteSize value onTick compares the offset against, so the final
        // keyframe sits at the finish threshold.
        short dur = (short)GameGlobals.getPaletteSize(this.style);

        // 키프레임: 0 → 시작 x, 1·2 → 중간 x, 3(dur) → 끝 x
        short[] samples = RecordCache.newSectionIndex((short)4);
        // Keyframes at times 0, 55, 95 and dur hold x = startX, midX, midX, endX, while y stays at
        // the container's current top.
        p[0] = startX;
        p[1] = this.root.top;
        GameGlobals.packCodeBits(0, 0, p, samples);
        p[0] = midX;
        GameGlobals.packCodeBits(1, 55, p, samples);
        GameGlobals.packCodeBits(2, 95, p, samples);
        p[0] = endX;
        GameGlobals.packCodeBits(3, dur, p, samples);

        samples[5] = 1;

        // ShapeAnimator 생성 및 컨테이너에 연결
        ShapeAnimator animator = new ShapeAnimator();
        // The animator drives the container itself, attached with 1 instead of the 7 used for
        // slots.
        animator.attach(this.root, animator.slot);
        animator.attach(animator.owner, 1);
        animator.samples = samples;

        // The previous activeAnim reference is replaced here; onTick and dispose are where a track
        // gets reset.
        this.activeAnim = new AnimationTrack();
        this.activeAnim.addChild(animator);
        this.activeAnim.offset = 0;
        this.activeAnim.compact();
        this.activeAnim.looping = false;
        this.clearSlots();
    }

    // ================================================================
    // clearAnimation — pendingAnim 정리
    // ================================================================

    /**
     * pendingAnim 정리.
     * style==3: 뒤에서부터 (대상 - 선택) 수만큼 슬롯을 숨긴다.
     * style==4: 뒤에서부터 대상 인덱스 수만큼 슬롯을 숨긴다.
     */
    public final void clearAnimation(byte style) {
        // Styles 3 and 4 hide exactly the slots their setStyle call revealed; other styles leave
        // shown slots visible.
        if (style == 3) {
            int targetTiles =
                    GameGlobals.toDirectionIndex(this.targetIndex);
            int selectedTiles =
                    GameGlobals.toDirectionIndex(this.selectedIndex);
            int len = targetTiles - selectedTiles;
            for (int i = 0; i < len; i++) {
                Widget slot = this.getChild2(targetTiles - i - 1);
                slot.setVisible(false);
            }
        } else if (style == 4) {
            int targetTiles = GameGlobals.toDirectionIndex(this.targetIndex);
            for (int i = 0; i < targetTiles; i++) {
                AnimatedTile slot = this.getChild2(targetTiles - i - 1);
                slot.setVisible(false);
            }
        }
        // After resetting, the track is dropped and the panel unregistered, so onTick stops until
        // clearSlots registers it again.
        RecordCache.resetTrack(this.pendingAnim);
        this.pendingAnim = null;
        this.release();
    }

    // ================================================================
    // getChild2 — [idx + 2]번 슬롯 반환 (0, 1은 양쪽 슬롯)
    // ================================================================

    /**
     * Starts the tracks just built and ticks this panel until onTick sees them end.
     */
    private void clearSlots() {
        if (this.activeAnim != null) {
            this.activeAnim.startUpdates();
        }
        if (this.pendingAnim != null) {
            this.pendingAnim.startUpdates();
        }
        this.register();
    }

    /**
     * A track was taken away: this panel stops ticking until the next one starts.
     */
    private void release() {
        this.unregister();
    }

    private AnimatedTile getChild2(int idx) {
        AnimatedTile result = null;
        // Slot i is child i + 2, past the two side tiles; an index beyond the children returns
        // null, e.g. i = 4 with the usual six children.
        int total = idx + 2;
        if (total < this.root.countChildren()) {
            result = (AnimatedTile)this.root.getChild(total);
        }
        return result;
    }

    // ================================================================
    // compareTarget — 선택/대상 인덱스 비교
    // ================================================================

    /**
     * 선택 인덱스가 대상보다 작으면 -1, 크면 1, 같으면 0 반환.
     * targetIndex == -1이면 대상 없음 → 0.
     */
    public final int compareTarget() {
        int diff = 0;
        if (this.targetIndex != -1) {
            // Compares raw indices, not the direction counts used elsewhere: selected 3 and target
            // 5 give -1.
            if (this.selectedIndex < this.targetIndex) {
                diff = -1;
            } else if (this.selectedIndex > this.targetIndex) {
                diff = 1;
            }
        }
        return diff;
    }

    // ================================================================
    // getPlaceholder — index 범위에 따른 placeholder 프레임 반환
    // ================================================================

    /**
     * placeholder 프레임 선택:
     *  index 4-7:
     *    animating == true → 25
     *    animating == false → 27
     *  그 외: 26
     */
    public final SpriteFrames getPlaceholder(int index) {
        // An index of -1 falls outside 4 to 7 and gets value 26.
        int frameSlot = 26;
        if (index >= 4 && index <= 7) {
            if (this.animating) {
                frameSlot = 25;
            } else {
                frameSlot = 27;
            }
        }
        return (SpriteFrames)handle2.model.getValue(frameSlot);
    }
}
