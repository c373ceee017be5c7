/*
 * Decides once whether the chat may jump to the newest page: the first newestPage call with no
 * loads running uses up pending, and it follows only if the user has not scrolled and there is no
 * anchor.
 */
package com.miretia.nativev3.im;

// 初始只能采用本次服务器最后页；用户一旦改变滚动或补页就不得再被异步返回拉走。
public final class ChatEntryPosition {
    private boolean touched, pending = true;
    public boolean mayFollow(){return !touched;}
    public void userMoved(){touched=true;}
    public boolean newestPage(boolean loadingBefore,boolean loadingAfter,boolean anchored){
        if(!pending || loadingBefore || loadingAfter)return false; pending=false; return !touched && !anchored;
    }
}
