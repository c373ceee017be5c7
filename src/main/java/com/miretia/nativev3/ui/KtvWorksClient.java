/*
 * Wraps one work API endpoint for a single signed-in capture: publishing a recorded take, listing
 * public or own works, rating, changing visibility and downloading a work's audio. Each action
 * validates its input, then goes through json (form or multipart POST whose data object a
 * per-action reader checks) or straight to dispatch (raw GET), which queues the call on OkHttp and
 * tracks it in calls. Results reach listeners on the main thread through deliver, and only while
 * current() still holds. close() marks the client closed and cancels every tracked call.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capture-scoped work client.
 * Every request carries the capture's token. Delivery and byte sinks re-check the exact session, so a result cannot be consumed after sign-out or relogin.
 */
final class KtvWorksClient implements AutoCloseable{private static final String ENDPOINT="https://api.ktvworks.example/api_ktv_works_v1.php";private static final int PAGE_SIZE=20;static final long MAX_AUDIO=20L*1024L*1024L;private final NativeRuntime runtime;private final SessionManager.Capture owner;private final OkHttpClient http;private final Handler main=new Handler(Looper.getMainLooper());private final Set<Call>calls=ConcurrentHashMap.newKeySet();private volatile boolean closed;
/**
 * Cookies, redirects and connection retries are all off, so a 3xx reaches the readers as a
 * non-successful response and fails. Each whole call is capped at 100 seconds.
 */
KtvWorksClient(NativeRuntime runtime,SessionManager.Capture owner){this.runtime=runtime;this.owner=owner;http=runtime.api.socketClient().newBuilder().cookieJar(CookieJar.NO_COOKIES).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).callTimeout(100,TimeUnit.SECONDS).build();}
/**
 * Only the exact strings "public" and "private" pass; null or any other casing fails.
 */
static boolean permission(String value){return"public".equals(value)||"private".equals(value);}
/** Uploads the take with its track_id; title and artist are not sent by the client.*/
void publish(File audio,String requestId,String trackId,String visibility,String caption,BiConsumer<Work,String>listener){if(audio==null||!audio.isFile()||audio.length()<=0L||audio.length()>MAX_AUDIO||!requestId.matches("[A-Za-z0-9-]{16,80}")||!trackId.matches("[a-z0-9-]{1,48}")||!permission(visibility)){deliver(listener,null,"作品文件或发布信息无效");return;}
// Before sending, the file must exist and hold 1 byte to MAX_AUDIO (20 MiB); requestId must be 16
// to 80 letters, digits or hyphens; trackId must be lowercase. A published work that parses but
// belongs to another uid or a different track is rejected as an unconfirmed result.
RequestBody body=new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("action","publish").addFormDataPart("request_id",requestId).addFormDataPart("track_id",trackId).addFormDataPart("visibility",visibility).addFormDataPart("caption",caption).addFormDataPart("audio","take.m4a",RequestBody.create(audio,MediaType.get("audio/mp4"))).build();json(body,data->{Work work=Work.parse(data.optJSONObject("work"));if(work==null||!owner.stamp.uid.equals(work.ownerUid)||!trackId.equals(work.track))throw new IOException();return work;},listener,"发布结果还未确认。再试会核对同一份作品。");}
void list(boolean mine,int offset,BiConsumer<Page,String>listener){list(mine,offset,PAGE_SIZE,Sort.NEWEST,listener);}
/**
 * limit must be 1 to 20 and offset non-negative, or IllegalArgumentException is thrown. One bad
 * row fails the whole page, and so does an array longer than limit. Rows with a repeated id are
 * dropped, but rowCount keeps the raw array length. more is false for an empty array; otherwise
 * has_more decides, defaulting to a full page: 20 rows at limit 20 gives true, 12 gives false.
 */
Call list(boolean mine,int offset,int limit,Sort sort,BiConsumer<Page,String>listener){if(limit<1||limit>PAGE_SIZE||offset<0)throw new IllegalArgumentException("Invalid work page");FormBody.Builder body=new FormBody.Builder().add("action","list").add("scope",mine?"mine":"public").add("limit",String.valueOf(limit)).add("offset",String.valueOf(offset));if(!mine)body.add("sort",sort.apiValue);return json(body.build(),data->{JSONArray array=data.optJSONArray("works");if(array==null||array.length()>limit)throw new IOException();List<Work>works=new ArrayList<>();Set<String>seen=new HashSet<>();boolean more=false;for(int i=0;i<array.length();i++){Work work=Work.parse(array.optJSONObject(i));if(work==null||(mine&&!owner.stamp.uid.equals(work.ownerUid))||(!mine&&!"public".equals(work.visibility)))throw new IOException();if(seen.add(work.id))works.add(work);}more=array.length()>0&&data.optBoolean("has_more",array.length()==limit);return new Page(works,more,array.length());},listener,"作品暂时无法加载");}
/**
 * Rating needs a live owner, a work canRate allows for this uid, and a score of 1 to 5; otherwise
 * the listener gets the message with no request sent.
 */
void rate(Work original,int score,BiConsumer<Work,String>listener){if(original==null||owner==null||!original.canRate(owner.stamp.uid)||score<1||score>5){deliver(listener,null,"这首作品暂时不能评分");return;}
// The reply counts only if it is the same public work, with unchanged owner and track, and now
// records this viewer's rating as the score sent.
FormBody.Builder body=new FormBody.Builder().add("action","rate").add("work_id",original.id).add("score",String.valueOf(score));json(body.build(),data->{Work updated=Work.parse(data.optJSONObject("work"));if(updated==null||!original.id.equals(updated.id)||!original.ownerUid.equals(updated.ownerUid)||!original.track.equals(updated.track)||!"public".equals(updated.visibility)||updated.viewerRating!=score)throw new IOException();return updated;},listener,"评分未保存，请稍后重试");}
/**
 * Only the owner may change visibility, and only to a permitted value; otherwise no request is
 * sent.
 */
void visibility(Work original,String newVisibility,BiConsumer<Work,String>listener){if(!owner.stamp.uid.equals(original.ownerUid)||!permission(newVisibility))return;
FormBody.Builder body=new FormBody.Builder().add("action","visibility").add("id",original.id).add("visibility",newVisibility);json(body.build(),data->{Work updated=Work.parse(data.optJSONObject("work"));if(updated==null||!original.id.equals(updated.id)||!owner.stamp.uid.equals(updated.ownerUid))throw new IOException();return updated;},listener,"可见范围暂未确认，请刷新后再试");}
/**
 * A declared length over MAX_AUDIO fails at once; an unknown length (-1) passes and is limited
 * while reading. The media type before any ";" must be audio/mp4 or audio/x-m4a. Each 32 KiB chunk
 * re-checks the session and the running total. On any failure, including zero bytes, the finally
 * block deletes the partial destination.
 */
void download(Work work,File destination,BiConsumer<File,String>listener){HttpUrl url=HttpUrl.get(ENDPOINT).newBuilder().addQueryParameter("action","media").addQueryParameter("id",work.id).build();dispatch(builder().url(url).get().build(),response->{ResponseBody body=response.body();if(!response.isSuccessful()||body==null||body.contentLength()>MAX_AUDIO)throw new IOException();String type=response.header("Content-Type","").split(";",2)[0];if(!"audio/mp4".equalsIgnoreCase(type)&&!"audio/x-m4a".equalsIgnoreCase(type))throw new IOException();boolean complete=false;try(InputStream in=body.byteStream();FileOutputStream out=new FileOutputStream(destination)){byte[]buffer=new byte[32*1024];long total=0;int read;while((read=in.read(buffer))!=-1){if(!current()||(total+=read)>MAX_AUDIO)throw new IOException();out.write(buffer,0,read);}if(total==0)throw new IOException();complete=true;}finally{if(!complete)destination.delete();}return destination;},listener,"作品暂时无法收听，或可见范围已更改");}

/**
 * Built per request, so each call carries the bearer token the capture hands out at that moment
 * and asks that nothing be cached.
 */
private Request.Builder builder(){return new Request.Builder().url(ENDPOINT).header("Authorization","Bearer "+owner.tokenForRequest()).header("Cache-Control","no-store");}
/**
 * Reads the checked data object. A thrown exception turns into the fallback message unless it is a
 * WorkError.
 */
private interface Data<T>{T read(JSONObject data)throws Exception;}
/**
 * BoundedJson.read is given a 128 KiB limit. Success needs an HTTP 2xx, success true and a data
 * object. Otherwise the code comes from error_code, then code, then error.code. Known codes raise
 * a WorkError with a specific message; any other failure uses the caller's fallback.
 */
private <T>Call json(RequestBody body,Data<T>reader,BiConsumer<T,String>listener,String fallback){return dispatch(builder().post(body).build(),response->{JSONObject json=BoundedJson.read(response.body(),128*1024);JSONObject data=json.optJSONObject("data");if(response.isSuccessful()&&json.optBoolean("success")&&data!=null)return reader.read(data);String code=json.optString("error_code",json.optString("code"));JSONObject error=json.optJSONObject("error");if(code.isEmpty()&&error!=null)code=error.optString("code");if(code.contains("RIGHT")||code.equals("TRACK_UNAVAILABLE")||code.equals("TRACK_PUBLISH_DENIED"))throw new WorkError("这首歌暂未开放站内作品发布，草稿已保留");if(code.equals("REQUEST_CONFLICT"))throw new WorkError("已有同编号的作品，请到我的作品核对");if(code.equals("KTV_SELF_RATING_DENIED"))throw new WorkError("不能给自己的作品评分");if(code.equals("KTV_WORK_NOT_FOUND"))throw new WorkError("这首作品已下架或设为仅自己可见");throw new IOException();},listener,fallback);}
/**
 * Its message is shown to the user instead of the fallback.
 */
private static final class WorkError extends IOException{WorkError(String m){super(m);}}
/**
 * Reads the raw response for downloads and for json. dispatch closes the response afterwards.
 */
private interface Read<T>{T read(Response response)throws Exception;}
/**
 * Returns null and sends nothing once the session is no longer current. Every outcome removes the
 * call from calls. Cancelled calls deliver nothing. The response is closed before any delivery. A
 * value finished after cancel or session change is dropped, and a downloaded File is deleted.
 */
private <T>Call dispatch(Request request,Read<T>reader,BiConsumer<T,String>listener,String fallback){if(!current())return null;Call call=http.newCall(request);calls.add(call);call.enqueue(new Callback(){@Override public void onFailure(Call c,IOException e){calls.remove(c);if(!c.isCanceled())deliver(listener,null,fallback);}@Override public void onResponse(Call c,Response response){T value=null;try{value=reader.read(response);}catch(WorkError werror){if(!c.isCanceled())deliver(listener,null,werror.getMessage());calls.remove(c);return;}catch(Exception error){if(!c.isCanceled())deliver(listener,null,fallback);calls.remove(c);return;}catch(Error error){calls.remove(c);throw error;}finally{response.close();}calls.remove(c);if(c.isCanceled()||!current()){if(value instanceof File)((File)value).delete();return;}deliver(listener,value,"");}});return call;}
/**
 * close sets closed before cancelling, so callbacks still in flight see current() fail. deliver
 * checks current() again on the main thread, because a sign-out may land between posting and
 * running; a stale File result is deleted there.
 */
private boolean current(){return!closed&&owner!=null&&runtime.sessions.current(owner);}private <T>void deliver(BiConsumer<T,String>listener,T value,String message){main.post(()->{if(current())listener.accept(value,message);else if(value instanceof File)((File)value).delete();});}@Override public void close(){closed=true;for(Call call:calls)call.cancel();calls.clear();}
/**
 * Any value other than "score", null included, restores NEWEST.
 */
enum Sort{NEWEST("newest"),SCORE("score");final String apiValue;Sort(String v){apiValue=v;}static Sort restore(String value){return SCORE.apiValue.equals(value)?SCORE:NEWEST;}}
/**
 * Immutable work record; only parse creates one.
 */
static final class Work{final String id;final String track;final String title;final String artist;final String caption;final String visibility;final String ownerUid;final long duration;final boolean mediaAvailable;final long ratingCount;final double ratingAverage;final int viewerRating;private Work(String id,String track,String title,String artist,String caption,String visibility,String ownerUid,long duration,boolean mediaAvailable,long ratingCount,double ratingAverage,int viewerRating){this.id=id;this.track=track;this.title=title;this.artist=artist;this.caption=caption;this.visibility=visibility;this.ownerUid=ownerUid;this.duration=duration;this.mediaAvailable=mediaAvailable;this.ratingCount=ratingCount;this.ratingAverage=ratingAverage;this.viewerRating=viewerRating;}
/**
 * Rejects the row unless: id is 32 lowercase hex chars; owner_uid is a positive decimal with no
 * leading zero, at most 19 digits; the trimmed title is 1 to 128 chars; duration is 300 ms to one
 * hour. A zero rating_count must come with no viewer rating, and a positive count needs a finite
 * average of 1 to 5. media_available defaults to true.
 */
static Work parse(JSONObject o){if(o==null)return null;String id=o.optString("id"),track=o.optString("track_id"),title=o.optString("title").trim(),artist=o.optString("artist").trim(),caption=o.optString("caption"),visibility=o.optString("visibility"),owner=o.optString("owner_uid");long duration=o.optLong("duration_ms");if(!id.matches("[a-f0-9]{32}")||!track.matches("[a-z0-9-]{1,48}")||title.isEmpty()||title.length()>128||artist.length()>128||caption.length()>600||!permission(visibility)||!owner.matches("[1-9][0-9]{0,18}")||duration<300||duration>3_600_000)return null;long ratingCount=o.optLong("rating_count",0);double ratingAverage=o.optDouble("rating_average",Double.NaN);int viewerRating=o.optInt("viewer_rating",0);if(ratingCount<0||viewerRating<0||viewerRating>5||(ratingCount==0&&viewerRating!=0)||(ratingCount>0&&(!Double.isFinite(ratingAverage)||ratingAverage<1||ratingAverage>5)))return null;return new Work(id,track,title,artist,caption,visibility,owner,duration,o.optBoolean("media_available",true),ratingCount,ratingAverage,viewerRating);}
/**
 * Rating needs a public work with media and a different owner. The text rounds the average to one
 * decimal, e.g. 4.26 over 8 ratings shows 4.3 with count 8.
 */
boolean canRate(String ownerUid){return"public".equals(visibility)&&mediaAvailable&&!this.ownerUid.equals(ownerUid);}String ratingText(){return ratingCount==0?"暂无评分":String.format(Locale.CHINA,"%.1f 分 · %d 人评分",ratingAverage,ratingCount);}}
/**
 * rowCount is the server's raw row count before duplicates are dropped, so it can be used to
 * advance the offset.
 */
static final class Page{final List<Work>works;final boolean more;final int rowCount;Page(List<Work>w,boolean m,int r){works=Collections.unmodifiableList(w);more=m;rowCount=r;}}
}
