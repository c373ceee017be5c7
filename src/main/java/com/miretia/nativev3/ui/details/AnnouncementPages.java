/*
 * Maps the two notice routes to PublicNoticeFragment subclasses and attaches a copied argument
 * bundle whose "id" is normalized.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;

import com.miretia.nativev3.ui.PublicNoticeFragment;

public final class AnnouncementPages {
    private AnnouncementPages(){}
    public static Fragment create(String route,Bundle args){
        Fragment result;
        if("notice-list".equals(route))result=new Listing();
        else if("notice-detail".equals(route))result=new Detail();
        else return null;
        // The bundle is copied so the caller's arguments stay unchanged; null becomes an empty
        // bundle.
        Bundle copy=args==null?new Bundle():new Bundle(args);
        // The listing always gets an empty id. The detail page falls back to "announcement_id", or
        // to "" if that key is also missing.
        if("notice-list".equals(route))copy.putString("id","");
        else if(!copy.containsKey("id"))copy.putString("id",copy.getString("announcement_id",""));
        result.setArguments(copy);
        return result;
    }
    public static final class Listing extends PublicNoticeFragment{}
    public static final class Detail extends PublicNoticeFragment{}
}
