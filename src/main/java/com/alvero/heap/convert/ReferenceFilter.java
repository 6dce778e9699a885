/*
 * Sorts heap links of java.lang.ref objects into strong links and referent links. The constructor
 * scans the given class ids once. It maps each Reference subclass that has a referent field to
 * that field's index, and also files the class under at most one of weak, soft or final. It also
 * finds the Finalizer class and its unfinalized static link. The query methods and applyRetention
 * only read this state.
 */
package com.alvero.heap.convert;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.obfuscator.FieldRef;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.util.Assertions;
import com.alvero.util.Settings;

public final class ReferenceFilter {
    private final ReferenceKind reference = new ReferenceKind("java.lang.ref.Reference");

    private final ReferenceKind weakReference = new ReferenceKind("java.lang.ref.WeakReference");

    private final ReferenceKind softReference = new ReferenceKind("java.lang.ref.SoftReference");

    private final ReferenceKind finalReference = new ReferenceKind("java.lang.ref.FinalReference");

    private final HeapView heap;

    public int finalizerId;

    public int unfinalizedIndex;

    private final class ReferenceKind {
        private final IntKeyedMap<Integer/*fieldIndex*/> referentMap;

        private final String className;

        public ReferenceKind(String _className) {
            className = _className; referentMap = new IntKeyedMap<Integer>();
        }

        /**
         * Records id only when its superclass chain reaches className and the class has a referent
         * instance field; otherwise it returns false and records nothing.
         */
        public boolean matchReferent(int id) {
            if (!isInstanceOfClass(id, className)) {
                return false;
            }

            int ind = heap.classAt(id).indexOfInstanceField("referent");
            if (ind < 0) {
                /*not suitable class for referent*/
                return false;
            }

            referentMap.put(id, Integer.valueOf(ind));
            return true;
        }

        /**
         * cls is an object id here, and its class is looked up. Instance field links start at 1,
         * so a referent at field index 2 matches link 3.
         */
        public boolean hasReferentAt(int cls, int scan) {
            int parCls = heap.classIdOf(cls);

            Integer fld = referentMap.get(parCls);
            if (fld != null) {
                int ind = fld.intValue();
                return (ind + 1 == scan);
            }
            return false;
        }
    }

    public ReferenceFilter(int[] classIds, HeapView _heap) {
        heap = _heap;
        // A class must match Reference first; after that, the first of weak, soft and final that
        // matches wins.
        for (int classId : classIds) {
            if (!reference.matchReferent(classId)) {
                continue;
            }

            if (weakReference.matchReferent(classId)) {
                continue;
            }

            if (softReference.matchReferent(classId)) {
                continue;
            }

            if (finalReference.matchReferent(classId)) {
                if (finalizerId != 0) {
                    continue;
                }

                ClassInfo classInfo = heap.classAt(classId);
                String className = classInfo.getSignature();
                if (!"java.lang.ref.Finalizer".equals(className)) {
                    continue;
                }

                for (int i = 0; i < classInfo.getStaticFieldCount(); i++) {
                    FieldRef field = classInfo.getStaticField(i);
                    if (field == null) Assertions.fail();

                    if ("unfinalized".equals(field.getRawName())) {
                        finalizerId = classId;
                        // Static field links start at 5, so static field i is link 5 + i.
                        unfinalizedIndex = 5 + i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns flat pairs [classId, referentLink, ...] in map iteration order. Soft reference
     * classes are left out when softBackRefs is set.
     */
    public int[] collectReferentPairs(boolean softBackRefs) {
        final IntList refs = new IntList();
        // pairs of reference class id and referent link index
        reference.referentMap.forEachEntry((key, val) -> {
            if (val == null) Assertions.fail();

            if (softBackRefs && softReference.referentMap.containsKey(key)) {
                return true;
            }

            refs.add(key);
            refs.add(val + 1);
            return true;
        });
        return refs.toArray();
    }

    /**
     * Referent links of any Reference subclass and the Finalizer's unfinalized link are weak;
     * every other link is strong.
     */
    public boolean isStrongReference(int obj, int link) {
        if (reference.hasReferentAt(obj, link)) {
            return false;
        }
        if (obj == finalizerId) {
            if (link == unfinalizedIndex) {
                return false;
            }
        }
        return true;
    }

    public boolean isFinalReference(int obj, int link) {
        if (finalReference.hasReferentAt(obj, link)) {
            return true;
        }
        if (obj == finalizerId) {
            if (link == unfinalizedIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless a setting turns off keeping weak, soft or finalizer referents. Object
     * ids start at 1. Each object's class is looked up in the weak, soft and final maps in that
     * order, and a hit gives link 1 + field index, which is passed to setReference with 0.
     */
    void applyRetention() {
        boolean keepWeak = Settings.getBoolean("yjp.keep.weak.refs", true);
        boolean keepSoft = Settings.getBoolean("yjp.keep.soft.refs", true);
        boolean keepFinalizer = Settings.getBoolean("yjp.keep.finalizer.refs", true);
        if (keepSoft && keepWeak && keepFinalizer) {
            return;
        }

        for (int obj = 1; obj < heap.objectCount(); obj++) {
            int cls = heap.classIdOf(obj);

            Integer fld = null;
            if (!keepWeak) {
                fld = weakReference.referentMap.get(cls);
            }

            if (fld == null && !keepSoft) {
                fld = softReference.referentMap.get(cls);
            }

            if (fld == null && !keepFinalizer) {
                fld = finalReference.referentMap.get(cls);
            }

            if (fld != null) {
                heap.setReference(obj, 0, 1 + fld.intValue());
            }
        }

        // Also clears the unfinalized static link, but only when a Finalizer class was found.
        if (!keepFinalizer && finalizerId != 0) {
            heap.setReference(finalizerId, 0, unfinalizedIndex);
        }
    }

    private boolean isInstanceOfClass(int cls, String lookFor) {
        ClassInfo classInfo = heap.classAt(cls);
        String className = classInfo.getSignature();
        if (lookFor.equals(className)) {
            return true;
        }

        int superId = classInfo.getSuperIndex();
        if (superId != 0) {
            return isInstanceOfClass(superId, lookFor);
        }

        return false;
    }
}
