/*
 * Caches texture loaders by key with a parallel reference count: load returns a cached loader and
 * raises its count, or creates a LazyTextureLoader with count 1. release lowers the count of
 * cached keys and passes other actions to the superclass. purgeUnused later drops every entry
 * whose count is zero or less.
 */
import java.util.Vector;

// ================================================================================
// ResourceCache.java - 참조 횟수 기반 리소스 캐시
// ================================================================================
public final class ResourceCache extends ResourceSource {
    /**
     * Entry i's count lives at refCounts.values[i]; every add and removal touches both lists so
     * the indices stay aligned.
     */
    public Vector entries; // 42개 예약
    public ShortList refCounts; // 참조 횟수

    public ResourceCache() {
        entries = new Vector(0, 32); // Vector(초기=0, 증가=32)
        refCounts = new ShortList();
        entries.ensureCapacity(42);
        refCounts.ensureCapacity(42);
    }

    public final BaseAction load(int type, int index) {
        // 캐시 검색
        UpdatableComponent existing = null;
        int idx = indexOfKey(index);
        if (idx != -1) {
            // 참조 횟수 증가
            refCounts.values[idx] = (short)(refCounts.values[idx] + 1);
            existing = (UpdatableComponent)entries.elementAt(idx);
        }
        BaseAction result = (BaseAction)existing;
        if (result == null) {
            // 새 로더 생성
            SlotPool2 pool = ((GameMain)GameGlobals.state.camera).itemGrid;
            // 채널 선택: index < 1024 → 채널 0, 그 외 → 채널 1
            ModelHolder channel;
            // Example: index 1030 selects channel 1 and loads local index 1030 & 0x3FF = 6; index
            // 5 selects channel 0, local 5.
            if (index < 1024) {
                channel = pool.getChannel(0);
            } else {
                channel = pool.getChannel(1);
            }
            LazyTextureLoader loader = new LazyTextureLoader(channel, type, index & 0x3FF, this);
            result = loader;
            entries.addElement(loader);
            // 참조 횟수 1로 항목 추가
            int size = refCounts.size;
            // Grows the array before writing at size, then bumps size, so the count sits at the
            // same index as the element just appended.
            refCounts.ensureCapacity(size + 1);
            refCounts.values[size] = 1;
            refCounts.size = size + 1;
        }
        return result;
    }

    public final void release(BaseAction action) {
        // Counts may fall to zero or below; nothing is freed until purgeUnused.
        int idx = indexOfKey(action.order);
        if (idx != -1) {
            // 캐시 항목: 참조 횟수 감소 (해제 안 함)
            refCounts.values[idx] = (short)(refCounts.values[idx] - 1);
        } else {
            super.release(action);
        }
    }

    // 사용 안 되는 항목 제거 후 GC
    public final void purgeUnused() {
        int count = entries.size() - 1;
        // Walks backwards so removing entry i never shifts an index the loop has yet to visit.
        for (int i = count; i >= 0; i--) {
            if (refCounts.values[i] <= 0) {
                UpdatableComponent comp = (UpdatableComponent)entries.elementAt(i);
                if (comp != null) {
                    comp.update();
                    comp.owner = null;
                }
                entries.removeElementAt(i);
                refCounts.removeAt(i);
            }
        }
        System.gc();
    }

    private int indexOfKey(int key) {
        int result = -1;
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            UpdatableComponent comp = (UpdatableComponent)entries.elementAt(i);
            if (comp.order == key) {
                result = i;
                break;
            }
        }
        return result;
    }
}
