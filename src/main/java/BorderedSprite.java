/**
 * 이미지 위젯 (BorderedSprite).
 *
 * 단일 ImageResource를 그린다. flipH/flipV가 모두 false이면
 * 위젯 크기를 이미지 크기에 맞추고 클리핑 영역과 겹치는 부분만 그리며,
 * 하나라도 true이면 이미지를 위젯 영역 전체에 그린다.
 *
 * 직렬화 (readState):
 *   - 타입 21 참조: ImageResource
 *   - 플래그 바이트:
 *       bit0 → flipH
 *       bit1 → flipV
 *       bit2 → turned
 *       bit3 → tinted
 */
public class BorderedSprite extends Widget {

    /** 그릴 이미지 */
    public ImageResource target;

    /** 플래그 (readState에서 설정) */
    public boolean flipH; // bit0
    public boolean flipV; // bit1
    public boolean turned; // bit2
    public boolean tinted; // bit3

    // ================================================================
    // setTarget: 대상 ImageResource 설정
    // ================================================================
    /**
     * 대상 이미지 설정.
     * 대상이 설정되고 flipH/flipV가 모두 false이면
     * setSize로 대상 폭/높이를 설정한다.
     */
    public final void setTarget(ImageResource target) {
        this.target = target;
        // Once either flip flag is set the widget keeps its own size and the image fills it, so no
        // resize happens.
        if (this.target != null && !this.flipH && !this.flipV) {
            setSize(this.target.width, this.target.height);
        }
    }

    // ================================================================
    // disable: flipH/flipV 모두 true로 설정
    // ================================================================
    public final void disable() {
        // Sets both flags, which puts paint on the fill-whole-widget path; a later setTarget then
        // leaves the size alone.
        this.flipH = true;
        this.flipV = true;
    }

    // ================================================================
    // paint
    // ================================================================
    /**
     * 이미지 렌더링 — Widget.paint 오버라이드.
     *
     * flipH/flipV 중 하나라도 true → paintTiles로 위젯 영역 전체에 그림.
     * 둘 다 false → 클리핑 후 paintFrame으로 보이는 부분만 그림.
     */
    @Override
    public void paint(Sprite2 surface) {
        if (this.target == null) {
            return;
        }

        // transform 비트마스크 구성
        int transformBits = 0xFF;

        // turned → 0x20000, tinted → 0x10000
        int areaBits = (this.turned) ? 0x20000 : 0x00000;
        areaBits |= (this.tinted) ? 0x10000 : 0x00000;
        transformBits |= areaBits;

        // flipH → 0x80000, flipV → 0x100000
        int flipBits = 0x00000;
        if (this.flipH) {
            flipBits = 0x80000;
        }
        if (this.flipV) {
            flipBits |= 0x100000;
        }
        // Bits 0x180000 are cleared before the flip bits are ORed in, so only the flags read here
        // decide them.
        int transform = (transformBits & ~0x180000) | flipBits;

        boolean isFlipped = this.flipH || this.flipV;

        if (isFlipped) {
            // 원본 이미지 전체를 위젯 영역(left, top, width, height)에 그림
            surface.paintTiles(this.target,
                       this.target.width, this.target.height, (short)0,
                       (short)0, (short)0, (short)0, this.target.width, this.target.height,
                       this.left, this.top, this.width, this.height,
                       transform);
        } else {
            short frameL = this.left;
            short frameT = this.top;
            short frameW = this.width;
            short frameH = this.height;
            short targX = (short)(frameL + surface.offsetX);
            short targY = (short)(frameT + surface.offsetY);
            short targW = frameW;
            short targH = frameH;

            // These four values of bits 0x70000 swap width and height in the output.
            boolean needSwap = (transform & 0x70000) == 0x50000
                             || (transform & 0x70000) == 0x60000
                             || (transform & 0x70000) == 0x70000
                             || (transform & 0x70000) == 0x40000;

            short finalX = targX, finalY = targY, finalW = targW, finalH = targH;
            // 가로/세로가 바뀌는 변환이면 폭과 높이를 서로 바꿈
            if (needSwap) {
                finalW = frameH;
                finalH = frameW;
            }

            // 클리핑 영역과 교차
            if (!surface.drawing) {
                short clipX = surface.clipX;
                short clipY = surface.clipY;
                int clipR = clipX + surface.clipWidth;
                int frameRight = targX + finalW;
                int clipB = clipY + surface.clipHeight;
                int frameBot = targY + finalH;
                // Left and top edges are pulled in to the clip start, and right and bottom edges
                // to the nearer limit. A frame at x 10 width 50 with a clip from 30 to 100 becomes
                // x 30 width 30.
                if (clipX > targX) finalX = clipX;
                if (clipY > targY) finalY = clipY;
                int effR = (clipR < frameRight) ? clipR : frameRight;
                int effB = (clipB < frameBot) ? clipB : frameBot;
                finalW = (short)(effR - finalX);
                finalH = (short)(effB - finalY);
            }

            // A frame entirely outside the clip gives zero or negative size and draws nothing.
            if (finalW <= 0 || finalH <= 0) {
                return; // 보이는 영역 없음
            }

            int startX = 0, startY = 0;
            boolean tinted = RecordCache.isSecondFlagSet(transform);
            boolean turned = RecordCache.isFlagSet(transform);
            if (needSwap) {
                // 가로/세로가 바뀐 상태에서 원본 내 시작 좌표 계산
                short srcW = this.width;
                short srcH = this.height;
                // With this flag the source start is counted from the opposite edge: the pixels
                // cut off on the far side become the offset into the image.
                if (tinted) {
                    // In the swapped case the source x comes from the vertical cut and uses width
                    // as the span.
                    startX = targY + srcW - (finalY + finalH);
                } else {
                    startX = finalY - targY;
                }
                if (turned) {
                    startY = targX + srcH - (finalX + finalW);
                } else {
                    startY = finalX - targX;
                }
            } else {
                short srcW = this.width;
                short srcH = this.height;
                if (tinted) {
                    startX = targX + srcW - (finalX + finalW);
                } else {
                    startX = finalX - targX;
                }
                if (turned) {
                    startY = targY + srcH - (finalY + finalH);
                } else {
                    startY = finalY - targY;
                }
            }

            surface.paintFrame(this.target, finalX, finalY, startX, startY,
                          finalW, finalH, transform);
        }
    }

    // ================================================================
    // readState: 스트림에서 상태 읽기
    // ================================================================
    public void readState(SerialObject src) {
        super.readState(src);
        // Order must match the stream: the base fields first, then the image reference as type 21,
        // then one flag byte.
        this.target = (ImageResource)src.readValue((byte)21, true);
        byte flags = src.reader.readByte();
        this.flipH = (flags & 0x01) != 0;
        this.flipV = (flags & 0x02) != 0;
        this.turned = (flags & 0x04) != 0;
        this.tinted = (flags & 0x08) != 0;
    }
}
