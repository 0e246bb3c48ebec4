package jp.co.telvezo.ore1.host.sysinfo;

import java.util.Iterator;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * Items of one system information category. update() (re)starts the listing; next() may return
 * null while hasNext() is still true when the items are collected in the background.
 */
public interface IItemIterator extends Iterator<SysInfo.IItem> {
    /** Starts a new listing. False when none could be started. */
    boolean update();
    /** Stops a listing in progress. False when there was nothing to stop. */
    boolean abort();
}
