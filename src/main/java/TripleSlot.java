// ================================================================================
// TripleSlot.java - 3개 ResourceSlot 보유자
// ================================================================================
// 슬롯 3개를 함께 보유하는 단순 홀더
public final class TripleSlot {
    /**
     * All three slots are public and stand alone; nothing ties them together.
     */
    public ResourceSlot first;  // 슬롯 A
    public ResourceSlot second; // 슬롯 B
    public ResourceSlot third;  // 슬롯 C
}
