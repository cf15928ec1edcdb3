/**
 * 동적 short 배열 컨테이너.
 *
 * short 값 목록을 자동 증가 배열로 저장한다.
 * 용량이 부족하면 최소 growStep(32)만큼 늘린다.
 *   - values: 전체 용량 short 배열 (values.length ≥ size)
 *   - size: 실제 저장된 short 수
 */
public final class ShortList {

    /** 내부 short 값 배열 */
    public short[] values = null;

    /** 실제 저장된 short 개수 */
    public int size;

    /** 최소 성장 폭 */
    private int growStep = 32;

    /**
     * 배열 전체 용량을 최소 n으로 확장.
     * n ≤ 현재 용량이면 아무 일도 없음.
     * n - 현재 용량 < growStep이면 growStep만큼 확장.
     */
    public final void ensureCapacity(int n) {
        int current = (this.values == null) ? 0 : this.values.length;
        if (current >= n) return;
        int target = n;
        // A small shortfall grows by a full step: capacity 42 asked for 43 becomes 74, not 43.
        if (n - current < this.growStep) target = current + this.growStep;

        short[] newArr = new short[target];
        // Only the first size values are copied; anything beyond size is dropped.
        for (int i = 0; i < this.size; i++) {
            newArr[i] = this.values[i];
        }
        this.values = newArr;
    }

    /** Appends value at the end, growing the array when it is full. */
    public final void add(int value) {
        ensureCapacity(this.size + 1);
        this.values[this.size] = (short) value;
        this.size++;
    }

    /** index 위치의 값을 제거하고 뒤의 값들을 앞으로 당긴다. */
    public final void removeAt(int index) {
        // Out-of-range indices do nothing, and the array capacity never shrinks.
        if (index < 0 || index >= this.size) {
            return;
        }
        if (this.size > 0) {
            this.size--;
        }
        for (int i = index; i < this.size; i++) {
            this.values[i] = this.values[i + 1];
        }
    }
}
