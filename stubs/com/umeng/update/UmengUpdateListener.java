/*
 * Plain stand-in for Umeng's update service (com.umeng.update), which no registry here serves.
 * It is not the real library. Status 0 means an update, 1 no update, 2 no wifi, 3 time out.
 */
package com.umeng.update;

public interface UmengUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
