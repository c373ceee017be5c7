/*
 * Shows either a paged list of the signed-in account's published notices or one notice's full
 * text, depending on whether the "id" argument is empty. Every request increments epoch, and its
 * callback does nothing unless the fragment is still added and active, the epoch is unchanged and
 * the session captured in onCreateView is still current. This drops replies that arrive after
 * onStop, after view teardown or after a login change. List pages are fetched backwards with a
 * before_id cursor, and a detail body is rendered from HTML with links and colour spans removed.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.AnnouncementProjection;
import com.miretia.nativev3.domain.NoticeBody;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * seen holds every id already shown in the list, cursor is the before_id for the next page and is
 * empty for the first page, and busy stops a second list request while one is pending.
 */
public class PublicNoticeFragment extends Fragment{private Ui b;private LinearLayout r,rows;private TextView status;private String selected;private String cursor="";private int epoch;private boolean active,busy;private SessionManager.Capture owner;private final Set<String> seen=new HashSet<>();
/**
 * An empty id is what onCreateView treats as list mode, so listing is just detail with "".
 */
static PublicNoticeFragment listing(){return detail("");} static PublicNoticeFragment detail(String id){PublicNoticeFragment f=new PublicNoticeFragment();Bundle b=new Bundle();b.putString("id",id);f.setArguments(b);return f;}
private MainActivity host(){return(MainActivity)getActivity();}
/**
 * Paging state is reset and the session owner is captured here, so a view rebuilt later starts
 * from the first page and is tied to the login that was active when it was created.
 */
@Override public View onCreateView(LayoutInflater i,ViewGroup c,Bundle s){owner=host().runtime().sessions.capture();active=true;cursor="";seen.clear();busy=false;b=new Ui(getActivity());r=b.col();r.setBackgroundColor(0xff111111);selected=getArguments()==null?"":getArguments().getString("id","");b.add(r,b.pageHeader(selected.isEmpty()?"公告":"公告详情",()->getFragmentManager().popBackStack()),52);LinearLayout body=b.col();body.setPadding(b.d(16),0,b.d(16),b.d(24));status=b.status(body,"");rows=b.col();b.add(body,rows,-2);r.addView(b.scroll(body),new LinearLayout.LayoutParams(-1,0,1));if(selected.isEmpty())load();else detail();return r;}
/**
 * Each callback passes the epoch it was issued with, so any later request, onStop or onDestroyView
 * makes older replies stale.
 */
private boolean current(int e){return isAdded()&&active&&e==epoch&&owner!=null&&host().runtime().sessions.current(owner);}
/**
 * Before any row is added, the whole page is rejected if an id was already seen or does not sort
 * strictly before the previous id, starting from the cursor. For example, with before "50", items
 * "49","48" pass, but "50" or a repeated "49" throws. The old "more" button is removed so only the
 * last page carries one.
 */
private void load(){if(busy||!current(epoch))return;clearRetry();busy=true;int e=++epoch;String before=cursor;HashMap<String,String>f=new HashMap<>();if(!before.isEmpty())f.put("before_id",before);host().runtime().api.post("api_account_v3.php","own_announcements",f,x->{if(!current(e))return;busy=false;if(x.status!=LegacyApiClient.Status.SUCCESS||x.data==null){status.setText("通知暂未刷新");retry(this::load);return;}try{AnnouncementProjection.Page p=new AnnouncementProjection.Page(x.data);String previous=before;for(AnnouncementProjection.Summary s:p.items){if(seen.contains(s.id)||!previous.isEmpty()&&MessageId.ORDER.compare(s.id,previous)>=0)throw new IllegalArgumentException("Announcement page overlap");previous=s.id;}View old=rows.findViewWithTag("notice-more");if(old!=null)rows.removeView(old);status.setText("");for(AnnouncementProjection.Summary s:p.items){seen.add(s.id);LinearLayout row=b.item(s.title,s.createdAt==null?"时间未登记":s.createdAt,null,()->host().show(detail(s.id),true));b.add(rows,row,-2);b.line(rows);}if(seen.isEmpty())status.setText("暂无已发布通知");if(p.hasMore){cursor=p.nextBefore;Button more=b.button("更多通知",false,this::load);more.setTag("notice-more");b.add(rows,more,44);}}catch(Exception bad){status.setText("通知分页暂不可用，请重试");retry(this::load);}});}
/**
 * The id is validated locally before any request. The body passes through NoticeBody.inertMarkup
 * and Html.fromHtml, and then URL, foreground and background colour spans are removed. The text
 * therefore has no tappable links and keeps the view's own colours.
 */
private void detail(){if(!current(epoch))return;clearRetry();int e=++epoch;if(!AnnouncementProjection.validId(selected)){status.setText("通知编号无效");return;}host().runtime().api.post("api_account_v3.php","own_announcement_detail",Collections.singletonMap("announcement_id",selected),x->{if(!current(e))return;if(x.status!=LegacyApiClient.Status.SUCCESS||x.data==null){status.setText("通知暂不可读取");retry(this::detail);return;}try{AnnouncementProjection.Detail d=new AnnouncementProjection.Detail(x.data,selected);status.setText("");rows.removeAllViews();b.add(rows,b.text(d.summary.title,20,0xffd6d6d6,true),-2);b.gap(rows,12);b.add(rows,b.text(d.summary.createdAt==null?"时间未登记":d.summary.createdAt,12,0xff909090,false),-2);b.gap(rows,24);Spanned rich=Html.fromHtml(NoticeBody.inertMarkup(d.content),Html.FROM_HTML_MODE_COMPACT);SpannableStringBuilder safe=new SpannableStringBuilder(rich);for(URLSpan link:safe.getSpans(0,safe.length(),URLSpan.class))safe.removeSpan(link);for(ForegroundColorSpan color:safe.getSpans(0,safe.length(),ForegroundColorSpan.class))safe.removeSpan(color);for(BackgroundColorSpan paint:safe.getSpans(0,safe.length(),BackgroundColorSpan.class))safe.removeSpan(paint);TextView body=b.text("",17,0xffd6d6d6,false);body.setText(safe);body.setLinksClickable(false);body.setLineSpacing(b.d(5),1);body.setTextIsSelectable(true);b.add(rows,body,-2);}catch(Exception bad){rows.removeAllViews();status.setText("通知范围无法确认");retry(this::detail);}});}
/**
 * The retry button is found by its tag, so at most one exists, and each new request removes it
 * first.
 */
private void clearRetry(){View old=rows.findViewWithTag("notice-retry");if(old!=null)rows.removeView(old);}private void retry(Runnable action){clearRetry();Button retry=b.button("重新读取",false,action);retry.setTag("notice-retry");b.add(rows,retry,48);}
/**
 * onStart acts only after onStop has cleared active, so the first start after onCreateView does
 * not load twice. It reloads from scratch if the same session is still current, and otherwise
 * clears the rows and shows a login-changed message. onStop and onDestroyView bump epoch to
 * invalidate in-flight callbacks.
 */
@Override public void onStart(){super.onStart();if(!active&&rows!=null){active=true;if(owner!=null&&host().runtime().sessions.current(owner)){rows.removeAllViews();seen.clear();cursor="";busy=false;if(selected.isEmpty())load();else detail();}else{rows.removeAllViews();status.setText("登录已变化，请重新进入。");}}} @Override public void onStop(){active=false;epoch++;busy=false;super.onStop();} @Override public void onDestroyView(){active=false;epoch++;seen.clear();super.onDestroyView();}}
