/*
 * Holds immutable value types for learning screens, each checking its inputs in the constructor
 * and throwing IllegalArgumentException when a check fails. Request turns a screen and its filters
 * into a page kind, an action name and request fields. Page checks that its lists fit that kind
 * and the paging bounds. Media checks how its body is delivered. The static helpers id, amount,
 * text, filter and frozen are the checks the types share.
 */
package com.miretia.nativev3.learning;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Learning {
    public static final String SOURCE = "b86c3f3dce3b1033094bfe711bd05d2e047d005ad6484aba1d13e2aa723bae9c";
    private Learning() {}
    public enum Screen { CATALOG, COURSE, SEARCH, RECENT, MANAGE }
    /**
     * Every string passes through text, id or amount; mediaCount is the only field left null, and
     * only when count is null.
     */
    public static final class Course { public final String id,title,intro,coverUrl,category,statusRaw,sortOrder,payAsset,payAmount,mediaCount; public final boolean free,access;
        public Course(String i,String t,String in,String cover,String cat,String status,String sort,String asset,String amount,String count,boolean freeProgram,boolean visible){id=id(i,false);title=text(t,4096);intro=text(in,131072);coverUrl=text(cover,8192);category=text(cat,256);statusRaw=text(status,32);sortOrder=text(sort,32);payAsset=text(asset,64);payAmount=amount(amount);mediaCount=count==null?null:id(count,true);free=freeProgram;access=visible;}}
    public static final class Media { public final String id,courseId,title,type,entryMode,textContent,rawImageUrls,videoUrl,audioUrl,fileUrl,thumbUrl,durationRaw,createdAt,sortOrder,readMode,contentVersion,textCharacters,imageCharacters; public final Normalized normalized;
        /**
         * The read mode must be "inline" or "chunks" and the version 64 lowercase hex digits;
         * inline needs a normalized body, while chunks forbids it along with textContent and
         * rawImageUrls.
         */
        public Media(String i,String course,String t,String kind,String mode,String text,String images,String video,String audio,String file,String thumb,String duration,String created,String sort,String read,String version,String textCount,String imageCount,Normalized body){id=id(i,false);courseId=id(course,false);title=text(t,4096);type=text(kind,64);entryMode=text(mode,64);textContent=text==null?null:text(text,1048576);rawImageUrls=images!=null?text(images,1048576):null;videoUrl=text(video,8192);audioUrl=text(audio,8192);fileUrl=text(file,8192);thumbUrl=text(thumb,8192);durationRaw=text(duration,64);createdAt=text(created,64);sortOrder=text(sort,32);if(!"inline".equals(read)&&!"chunks".equals(read)||version==null||!version.matches("[a-f0-9]{64}"))throw new IllegalArgumentException("Original content descriptor required");readMode=read;contentVersion=version;textCharacters=LearningChunk.count(textCount);imageCharacters=LearningChunk.count(imageCount);normalized=body;if(read.equals("inline")&&body==null||read.equals("chunks")&&(body!=null||textContent!=null||rawImageUrls!=null))throw new IllegalArgumentException("Do not disguise deferred body as empty");}
        public boolean chunked(){return readMode.equals("chunks");}
        /**
         * Precedence is the normalized mode, then a non-empty entryMode, then "video" for video
         * types and "rich" for all others.
         */
        public String mode(){if(normalized!=null)return normalized.mode;if(!entryMode.isEmpty())return entryMode;return type.equals("video")?"video":"rich";}
        /**
         * Inline media always has a non-null normalized body, which the constructor enforces.
         */
        public String body(){if(chunked())throw new IllegalStateException("Original body requires version-bound chunks");return normalized.text;}
        /**
         * Without a normalized body, fileUrl stands in only when videoUrl is empty and the mode is
         * video.
         */
        public String video(){return normalized!=null?normalized.video:!videoUrl.isEmpty()||!mode().equals("video")?videoUrl:fileUrl;}
        public String audio(){return normalized!=null?normalized.audio:audioUrl;}
        public List<String> images(){return normalized==null?Collections.emptyList():normalized.images;}
        public boolean hasFile(){return !fileUrl.isEmpty()&&!type.equals("video")&&!type.equals("audio")&&!type.equals("image");}}
    public static final class Hit { public final String id,mediaId,courseId,title,courseTitle,type,viewedAt; public final boolean access;
        public Hit(String sourceId,String media,String course,String media_title,String course_title,String asset_kind,String viewed,boolean canOpen){id=id(sourceId,false);mediaId=id(media,false);courseId=id(course,false);title=text(media_title,4096);courseTitle=text(course_title,4096);type=text(asset_kind,64);viewedAt=text(viewed,64);access=canOpen;} }
    public static final class Page { public final String uid,kind,next; public final boolean admin,more; public final List<Course> courses; public final List<Media> media; public final List<Hit> hits; public final List<Category> categories; public final Course course;
        /**
         * Catalog and manage carry courses and categories; detail needs a course and can add media
         * only; search and recent carry hits only. A page may hold at most 30 rows, and recent at
         * most 8 with no next page. hasMore needs exactly 30 rows and a nextId, for example 30
         * hits with "123", and a nextId is rejected when hasMore is false. Null lists fail in
         * frozen before these checks.
         */
        public Page(String u,String k,boolean privileged,boolean hasMore,String nextId,List<Course> c,List<Media> m,List<Hit> h,List<Category> cats,Course detail){uid=id(u,false);kind=k;admin=privileged;more=hasMore;next=nextId;courses=frozen(c);media=frozen(m);hits=frozen(h);categories=frozen(cats);course=detail;if(!Arrays.asList("catalog","manage","detail","search","recent").contains(k))throw new IllegalArgumentException("Original kind required");boolean withCategory=k.equals("catalog")||k.equals("manage");boolean one=k.equals("detail");if(withCategory&&(!m.isEmpty()||!h.isEmpty()||detail!=null)||one&&(!c.isEmpty()||!h.isEmpty()||detail==null)||!withCategory&&!one&&(!c.isEmpty()||!m.isEmpty()||detail!=null)||!withCategory&&!cats.isEmpty())throw new IllegalArgumentException("Typed original page required");int size=c.size()+m.size()+h.size();if(size>30||k.equals("recent")&&(size>8||hasMore)||hasMore&&(size!=30||nextId==null)||!hasMore&&nextId!=null)throw new IllegalArgumentException("Original bounded page required");if(nextId!=null)id(nextId,false);}
        /**
         * Ids come out in the order courses, media, then hits.
         */
        public List<String>identifiers(){List<String>out=new ArrayList<>();for(Course row:courses)out.add(row.id);for(Media row:media)out.add(row.id);for(Hit row:hits)out.add(row.id);return out;}}
    public static final class Category { public final String name,count; public Category(String name,String count){this.name=text(name,256);this.count=id(count,true);}}
    /**
     * courseId is kept only for COURSE. The offset is checked by id before equals is called, so a
     * null offset throws there, and RECENT accepts only "0".
     */
    public static final class Request { public final Screen screen; public final String courseId,keyword,category,before; public Request(Screen target,String course,String search,String selected,String offset){if(target==null)throw new IllegalArgumentException("Screen required");screen=target;courseId=target==Screen.COURSE?id(course,false):"";keyword=filter(search);category=filter(selected);before=id(offset,true);if(target==Screen.RECENT&&!offset.equals("0"))throw new IllegalArgumentException("Recent has no next page");}
        public Request next(String offset){return new Request(screen,courseId,keyword,category,offset);}
        public String kind(){switch(screen){case COURSE:return "detail";case SEARCH:return "search";case RECENT:return "recent";case MANAGE:return "manage";default:return "catalog";}}
        public String action(){switch(screen){case COURSE:return "own_learning_course";case SEARCH:return "own_learning_search";case RECENT:return "own_learning_recent";case MANAGE:return "own_learning_manage";default:return "own_learning_catalog";}}
        /**
         * RECENT yields an empty map; the LinkedHashMap keeps the insertion order shown.
         */
        public Map<String,String>fields(){Map<String,String>out=new LinkedHashMap<>();if(screen!=Screen.RECENT)out.put("before_id",before);if(screen==Screen.COURSE)out.put("course_id",courseId);if(screen==Screen.SEARCH||screen==Screen.CATALOG||screen==Screen.MANAGE)out.put("keyword",keyword);if(screen==Screen.CATALOG||screen==Screen.MANAGE)out.put("category",category);return Collections.unmodifiableMap(out);}
        /**
         * The offset is ignored, so successive pages of one listing compare equal.
         */
        public boolean sameFilter(Request other){return other!=null&&screen==other.screen&&courseId.equals(other.courseId)&&keyword.equals(other.keyword)&&category.equals(other.category);}
        /**
         * The keyword and other filters stay out of logs.
         */
        @Override public String toString(){return "LearningRequest[redacted]";}}
    public static final class Normalized { public final String mode,video,audio,text; public final List<String>images; public final boolean complete;
        public Normalized(String mode,String video,String audio,String text,List<String>images,boolean complete){this.mode=text(mode,64);this.video=text(video,8192);this.audio=text(audio,8192);this.text=text(text,1048576);List<String>gallery=new ArrayList<>();for(String query:images)gallery.add(text(query,8192));this.images=frozen(gallery);this.complete=complete;}}
    /**
     * A 20-digit value is compared as a string against 18446744073709551615; equal lengths make
     * lexical order match numeric order. zero=true also accepts "0".
     */
    public static String id(String value,boolean zero){if(value==null||!value.matches(zero?"0|[1-9][0-9]{0,19}":"[1-9][0-9]{0,19}")||(value.length()==20&&value.compareTo("18446744073709551615")>0))throw new IllegalArgumentException("Original identifier required");return value;}
    /**
     * "-0.5" passes and "01" fails; up to 31 integer digits and 18 fraction digits are allowed.
     */
    public static String amount(String value){if(value==null||!value.matches("-?(?:0|[1-9][0-9]{0,30})(?:\\.[0-9]{1,18})?"))throw new IllegalArgumentException("Original amount string required");return value;}
    /**
     * The max counts UTF-16 chars; NUL characters and anything LearningChunk.unicode rejects fail.
     */
    public static String text(String value,int max){if(value==null||value.length()>max||value.indexOf(0)>=0||!LearningChunk.unicode(value))throw new IllegalArgumentException("Complete original text required");return value;}
    /**
     * The 256 limit also applies to UTF-8 bytes, so 100 three-byte characters (300 bytes) fail;
     * trimming happens after the checks.
     */
    public static String filter(String value){text(value,256);if(value.getBytes(StandardCharsets.UTF_8).length>256||value.matches("(?s).*[\\x00-\\x1f\\x7f].*"))throw new IllegalArgumentException("Original bounded filter required");return value.trim();}
    /**
     * Copies the rows first, so later changes to the source list do not show through.
     */
    public static <T>List<T>frozen(List<T>rows){return Collections.unmodifiableList(new ArrayList<>(rows));}}
