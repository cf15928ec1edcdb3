/**
 * 패널 화면.
 * 현재 선택된 패널 레코드의 이름과 본문을 SummaryScreen에 표시한다.
 */
public final class PanelScreen extends ContentScreen {

    // ================================================================
    // 생성자
    // ================================================================
    public PanelScreen() {
        super(13, 753687);
    }

    // ================================================================
    // GameScreen 라이프사이클 오버라이드
    // ================================================================
    /**
     * 화면 활성화 시 호출.
     */
    @Override
    public final void onAttach() {
        super.onAttach();

        // Called before the content is set up, so later layout sees this configuration.
        rightBar.applyState(0, -74);

        // 현재 패널 레코드 조회
        SortedList animationPlayer = ((GameMain)GameGlobals.state.camera).animationPlayer;
        // lastIndex is an id, not a position; it is turned into a list position before elementAt.
        int recordIdx = animationPlayer.indexOfId(animationPlayer.lastIndex);
        ConfigEntry panelRecord = (ConfigEntry)animationPlayer.items.elementAt(recordIdx);

        SummaryScreen summary = (SummaryScreen)this.content;

        summary.parentScreen = this;
        summary.setParent(this.root);
        summary.setTitle(panelRecord.name);

        // 항목 없음 처리: 메시지 표시
        if (!summary.hasItems()) {
            // With no items the list makes room for one entry, a fixed message string.
            summary.menuList.setCount(1);
            NullTermString msg = RecordCache.getText(1015839, 11);
            summary.createItem(msg, -93);
        }

        // 본문 레이블
        NullTermString bodyText = panelRecord.value;
        WrappedText bodyLbl = new WrappedText();
        summary.header = bodyLbl;
        bodyLbl.updateVisibility(true);
        bodyLbl.setFont(summary.loadIcon(2));
        bodyLbl.setText(new NullTermString(bodyText), true);
        // Width 196 is fixed and height 0 lets the wrapped text set its own height.
        bodyLbl.setSize((short)196, (short)0);
        // 위치: x=15, y=25 + body 높이 + 15
        bodyLbl.setPosition((short)15, (short)(25 + summary.background.height + 15));
        bodyLbl.setParent(summary.frameList);
        // 정렬 모드 1 적용 (값이 바뀔 때만 재배치)
        if (bodyLbl.align != 1) {
            bodyLbl.align = 1;
            bodyLbl.invalidate();
        }
        bodyLbl.setVisible(false);

        // 본문 스크롤 영역
        summary.footer = new ScrollingLayer();
        // The label moves from the frame into the scroll layer and takes position 0,0 inside it;
        // the scroll layer then carries the on-screen offset.
        bodyLbl.setParent(summary.footer);
        bodyLbl.setPosition((short)0, (short)0);

        // 스크롤 영역 높이 계산
        short itemH = (short)(9 + ((TileLookup)GameGlobals.loadRowFont(0).font).data[1] + 3);
        short listH = (short)(summary.menuList.count * itemH);
        // Room left out of 371: heading area (25 + title height + 15), list rows, 30, left margin
        // and 16. With a 20-pixel title, 2 rows of 24 and margin 8, that gives 371-60-48-30-8-16 =
        // 209.
        short maxH = (short)(371 - (short)(25 + summary.background.height + 15) - listH - 30
                           - summary.getLeftMargin() - 16);
        short scrollH;
        if (maxH < summary.header.height) {
            // 줄 높이의 배수로 내림
            TileLookup tl = (TileLookup)summary.header.font.font;
            // Integer division rounds down to whole lines; with room 209 and line height 12 the
            // area becomes 17 lines, 204 pixels.
            scrollH = (short)(maxH / tl.data[1] * tl.data[1]);
        } else {
            scrollH = summary.header.height;
        }

        // 스크롤 영역 위치/크기 설정
        summary.footer.setPosition((short)15, (short)(25 + summary.background.height + 15));
        summary.footer.setSize((short)196, scrollH);
        summary.footer.setVisible(false);
        summary.footer.setParent(summary.frameList);

        // ================================================================
        // 레이아웃 빌드
        // ================================================================
        summary.onEnter();
    }

    @Override
    public final GameScreen createContent() {
        return new SummaryScreen();
    }
}
