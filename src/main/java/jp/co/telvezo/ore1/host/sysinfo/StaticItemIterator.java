/*
 * Iterator over a fixed item list made by Builder. update() rewinds, hasNext() and next() walk the
 * list, and abort() has nothing to stop. Example: three items give items 0, 1 and 2, after which
 * hasNext() stays false until update() rewinds.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * A fixed list of items. update() starts again from the first item; each item reads its value
 * when asked, so every listing shows the current values.
 */
public class StaticItemIterator implements IItemIterator {
    private final List<SysInfo.IItem> mItems;
    private int mPosition = 0;

    private StaticItemIterator(List<SysInfo.IItem> items) {
        super();
        mItems = items;
    }

    @Override
    public boolean update() {
        mPosition = 0;
        return true;
    }

    @Override
    public boolean abort() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return mPosition < mItems.size();
    }

    @Override
    public SysInfo.IItem next() {
        // Past the end this returns null instead of throwing.
        return hasNext() ? mItems.get(mPosition++) : null;
    }

    @Override
    public void remove() {
    }

    public static class Builder {
        private final List<SysInfo.IItem> mItems = new ArrayList<SysInfo.IItem>();

        public Builder() {
            super();
        }

        public Builder add(SysInfo.IItem item) {
            mItems.add(item);
            return this;
        }

        public StaticItemIterator build() {
            // The builder's list is copied, so later add() calls do not change an iterator already
            // built.
            return new StaticItemIterator(new ArrayList<SysInfo.IItem>(mItems));
        }
    }
}
