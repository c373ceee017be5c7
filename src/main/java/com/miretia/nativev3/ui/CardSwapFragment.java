/*
 * Builds a card-swap screen whose content depends on the mode argument: a filtered, paged market
 * list, the user's own offers and fills, a publish form, an offer detail with quote and accept,
 * and a screen for checking a pending operation. Reads go through read(), which tags each request
 * with the current generation counter and drops any reply that arrives after a pause, a session
 * change or a filter change. Writes go through command(), which records the operation in the
 * journal before sending it. send() then posts it, and finish() checks the returned receipt,
 * clears the journal and re-renders. Any journaled operation takes priority over the requested
 * mode on every render and on each later resume. The rows map, listing view, status label and
 * paging stacks are shared and rebuilt by whichever mode is showing.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.trade.CardSwapJournal;
import com.miretia.nativev3.trade.CardSwapMath;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CardSwapFragment extends Fragment {
    private static final String API = "api_card_swap_v1.php";
    /**
     * Parallel to NAMES: name() pairs entries by index, so both arrays must keep the same order
     * and length.
     */
    private static final String[] CODES = {"UA","UB","TOKEN","HONG"};
    private static final String[] NAMES = {"福利卡","算力卡","通用卡","特权卡"};
    private MainActivity host;
    private Ui u;
    private SessionManager.Capture owner;
    private CardSwapJournal journal;
    private LinearLayout root,body,listing;
    private ScrollView pageScroll;
    private TextView status;
    /**
     * offset and before are server paging cursors kept as strings, with "0" meaning the first
     * page; mineOverride, when not null, replaces before for exactly one mine() read.
     */
    private String mode="market",id="",receive="UB",pay="",side="receive",sort="ratio",offset="0",mineMode="open",before="0",mineOverride;
    private boolean reverse,more,busy;
    /**
     * Stacks of cursors for pages already left, used by the previous-page buttons; the Current
     * fields hold the cursor of the page now shown.
     */
    private final List<String> minePrevious=new ArrayList<>(),marketPrevious=new ArrayList<>(); private String mineCurrent="0",marketCurrent="0";
    /**
     * Keyed by the row's "id" so a repeated id keeps one entry; LinkedHashMap keeps the first
     * position of that id, which preserves the server order when drawing.
     */
    private final LinkedHashMap<String,JSONObject> rows=new LinkedHashMap<>();
    /**
     * In-memory publish draft; publish() loads the stored draft only while this object is empty.
     */
    private JSONObject composeDraft=new JSONObject();
    private String[] publishCodes; private EditText publishGive,publishWant;
    private Dialog dialog;
    private boolean active,mounted,readPending;
    private long lastReadAt;
    /**
     * Bumped on resume, on pause and on every filter or tab change; replies carrying an older
     * value are ignored.
     */
    private int generation;
    /**
     * Replays the last read() with the same arguments when a pause cut it off.
     */
    private Runnable interruptedRead;
    public static CardSwapFragment create(){return page("market","");}
    /**
     * Mode and id travel in the arguments bundle so onCreateView can restore them after
     * recreation.
     */
    public static CardSwapFragment page(String mode,String id){CardSwapFragment f=new CardSwapFragment();Bundle b=new Bundle();b.putString("mode",mode);b.putString("id",id);f.setArguments(b);return f;}
    /**
     * Unknown codes fall back to the code itself, e.g. name("XYZ") returns "XYZ".
     */
    private static String name(String c){for(int i=0;i<CODES.length;i++)if(CODES[i].equals(c))return NAMES[i];return c;}
    private static String number(String s){return DisplayNumbers.plain(s);}
    /**
     * Takes alternating key/value strings; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Map<String,String>fields(String...a){Map<String,String>v=new LinkedHashMap<>();for(int i=0;i<a.length;i+=2)v.put(a[i],a[i+1]);return v;}
    /**
     * A reply counts only if the page is active and attached, its generation is still the latest,
     * and the session captured in onCreateView is still the current one.
     */
    private boolean current(int g){return active&&isAdded()&&g==generation&&host.runtime().sessions.current(owner);}

    @Override public View onCreateView(LayoutInflater i,ViewGroup c,Bundle s){
        // Reuses the existing view tree only for the same session and the same activity context;
        // it is detached from its old parent first, because a view can have just one parent.
        if(root!=null&&owner!=null&&((MainActivity)getActivity()).runtime().sessions.current(owner)&&root.getContext()==getActivity()){
            if(root.getParent() instanceof ViewGroup)((ViewGroup)root.getParent()).removeView(root);return root;
        }
        // A rebuilt view drops everything tied to the old tree, and clearing mounted makes
        // onResume render again.
        if(root!=null){mounted=false;readPending=false;interruptedRead=null;rows.clear();composeDraft=new JSONObject();publishWant=null;publishGive=null;marketPrevious.clear();minePrevious.clear();}
        // The session is captured once here; every later check compares against this capture, so a
        // logout or account switch stops all callbacks.
        host=(MainActivity)getActivity();u=new Ui(host);owner=host.runtime().sessions.capture();journal=new CardSwapJournal(host.runtime().storageContext());mode=getArguments().getString("mode","market");id=getArguments().getString("id","");
        root=u.col();root.setBackgroundColor(0xff111111);return root;
    }

    @Override public void onResume(){
        // Incrementing generation here invalidates any reply that was requested before the pause.
        super.onResume();active=true;generation++;
        if(owner==null||!host.runtime().sessions.current(owner)){base("换卡中心");u.add(body,u.text("登录已变化，请重新进入换卡中心",15,0xff909090,false),-2);rows.clear();composeDraft=new JSONObject();readPending=false;return;}
        // First resume after building the view performs the initial render; later resumes only
        // refresh.
        if(!mounted){mounted=true;render();return;}
        // A journaled operation left by a crash or a lost connection replaces the normal screen
        // with the check screen.
        try{JSONObject pending=journal.pending(owner.stamp.uid);if(pending!=null){pending(pending);return;}}catch(Exception ignored){}
        // Resume a read that was cut off by the pause before falling back to a stale-list refresh.
        if(readPending&&interruptedRead!=null){readPending=false;interruptedRead.run();}
        else if(mode.equals("market")&&SystemClock.elapsedRealtime()-lastReadAt>15000)readMarketPage(marketCurrent,false,false);
    }
    @Override public void onPause(){
        // Saving the draft first keeps typed amounts, and bumping generation makes replies that
        // land while paused be ignored, leaving readPending set for onResume to replay.
        rememberCompose();active=false;generation++;if(dialog!=null)dialog.dismiss();super.onPause();
    }
    /**
     * Clears the page and creates a new header, scroll body and status label; the status label is
     * not attached here, so each mode adds it where it wants it.
     */
    private void base(String title){
        root.removeAllViews();
        LinearLayout top=u.row();top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(SocialStyle.action(host,u,"left","返回",()->getFragmentManager().popBackStack()),new LinearLayout.LayoutParams(u.d(44),u.d(52)));
        TextView heading=u.text(title,18,0xffd6d6d6,true);heading.setGravity(Gravity.CENTER);
        top.addView(heading,new LinearLayout.LayoutParams(0,u.d(52),1));
        TextView mine=u.text(mode.equals("market")?"我的":"",14,0xffd6d6d6,false);mine.setGravity(Gravity.CENTER);
        // The "mine" shortcut is shown and clickable only in market mode; other modes get an empty
        // placeholder of the same width.
        top.addView(mine,new LinearLayout.LayoutParams(u.d(56),u.d(52)));if(mode.equals("market"))mine.setOnClickListener(v->host.show(page("mine",""),true));
        u.add(root,top,52);
        pageScroll=new ScrollView(host);pageScroll.setFillViewport(true);body=u.col();body.setPadding(u.d(18),u.d(14),u.d(18),u.d(20));pageScroll.addView(body);
        root.addView(pageScroll,new LinearLayout.LayoutParams(-1,0,1));status=u.readState("",13,0xff909090,false);status.setPadding(0,u.d(10),0,u.d(8));
    }
    private void render(){
        // If the journal cannot be read, the page stops here rather than showing a mode that could
        // start a second operation.
        if(owner!=null){try{JSONObject pending=journal.pending(owner.stamp.uid);if(pending!=null){pending(pending);return;}}catch(Exception e){base("换卡中心");u.add(body,u.text("本机换卡记录暂不可读，请保留应用数据后重试",15,0xffd6d6d6,false),-2);return;}}
        else{base("换卡中心");u.add(body,u.text("请登录后换卡",16,0xffd6d6d6,false),48);return;}
        // Any unrecognized mode falls through to the market list.
        switch(mode){case "publish":publish();break;case "detail":detail();break;case "mine":mine(false);break;default:market(false);break;}
    }
    /**
     * Posts a read-only request and hands successful data to ok; the request and callback are kept
     * in interruptedRead so onResume can repeat it.
     */
    private void read(String action,Map<String,String>f,Consumer<JSONObject> ok){
        if(!current(generation))return;
        // The generation is copied into g so the reply can be compared with the value at send
        // time, not with a later one.
        int g=generation;readPending=true;interruptedRead=()->read(action,f,ok);status.setText("正在加载…");
        // A stale reply returns before clearing readPending, which is how onResume knows to replay
        // it; runtime errors inside ok are shown as a message instead of crashing; failures make
        // the status label retry by re-rendering.
        try{host.runtime().api.post(API,action,f,r->{if(!current(g))return;readPending=false;lastReadAt=SystemClock.elapsedRealtime();if(r.status==LegacyApiClient.Status.SUCCESS&&r.data!=null){status.setText("");try{ok.accept(r.data);}catch(RuntimeException e){status.setText("换卡数据暂不可用，请刷新后重试");}}else{status.setText(r.message+" · 点击重试");status.setOnClickListener(v->render());}});}
        catch(Exception e){readPending=false;status.setText("暂未连接，点击重试");status.setOnClickListener(v->render());}
    }
    /**
     * Draws one card tile over the card artwork; with a null amount it shows only the name in
     * smaller text, used for the filter strip.
     */
    private View card(String code,String amount,int height){
        FrameLayout cell=new FrameLayout(host);cell.setBackground(u.bg(0xff181818,8,false));
        cell.addView(new ServiceCardSurface(host,ServiceArtwork.cardKey(code),8),new FrameLayout.LayoutParams(-1,-1));
        // UA artwork takes dark text; every other code takes light text.
        int ink=code.equals("UA")?0xff372813:0xfff2f0e9;LinearLayout stack=u.col();stack.setPadding(u.d(9),u.d(7),u.d(6),u.d(7));
        TextView brand=u.text("MIRETIA",8,ink,true);brand.setLetterSpacing(.2f);u.add(stack,brand,-2);
        u.add(stack,u.text(name(code),amount==null?12:13,ink,true),-2);
        // Amount text shrinks uniformly from 17 down to 10 in steps of 1 so long numbers stay on
        // one line.
        if(amount!=null){u.gap(stack,4);AppCompatTextView money=new AppCompatTextView(host);money.setTextSize(17);money.setText(number(amount));money.setTextColor(ink);money.setSingleLine(true);TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(money,10,17,1,2);u.add(stack,money,-2);}
        cell.addView(stack,new FrameLayout.LayoutParams(-1,-1));cell.setMinimumHeight(u.d(height));cell.setContentDescription(name(code)+(amount==null?"":" "+number(amount)));return cell;
    }
    private void choose(String current,boolean all,Consumer<String> done){
        // With all set, an extra first choice maps to the empty code, which the market treats as
        // no filter on the other card.
        List<String> labels=new ArrayList<>(),codes=new ArrayList<>();if(all){labels.add("全部卡种");codes.add("");}
        for(int i=0;i<CODES.length;i++){labels.add(NAMES[i]);codes.add(CODES[i]);}
        dialog=new AlertDialog.Builder(host).setTitle("选择卡种").setItems(labels.toArray(new String[0]),(d,i)->done.accept(codes.get(i))).show();
    }
    private void market(boolean append){
        // A full rebuild resets the list and both paging stacks; append=true skips the layout and
        // only loads the page at the stored next-offset.
        if(!append){readPending=false;rows.clear();offset="0";marketCurrent="0";marketPrevious.clear();base("换卡中心");u.add(body,u.text("我想换到",19,0xffd6d6d6,true),32);
        // Picking a receive card clears pay when they match, so the two filters never name the
        // same card.
        LinearLayout got=u.row();for(String c:CODES){LinearLayout cell=u.col();u.add(cell,card(c,null,54),54);TextView label=u.text(name(c),13,0xffd6d6d6,false);label.setGravity(Gravity.CENTER);label.setVisibility(View.GONE);u.add(cell,label,0);View rail=new View(host);rail.setBackgroundColor(c.equals(receive)?0xffff6a00:0);u.add(cell,rail,3);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(u.d(3),0,u.d(3),0);got.addView(cell,p);cell.setContentDescription("筛选"+name(c));cell.setOnClickListener(v->{receive=c;if(pay.equals(c))pay="";generation++;market(false);});}
        u.add(body,got,-2);u.gap(body,8);LinearLayout p=u.row();String[] sv={"related","receive","pay"},sl={"全部相关","我想换到","我想拿出"};
        for(int i=0;i<3;i++){String val=sv[i],text=sl[i];TextView b=u.text(text,14,side.equals(val)?0xffff6a00:0xff909090,side.equals(val));b.setGravity(Gravity.CENTER);p.addView(b,new LinearLayout.LayoutParams(0,u.d(42),1));b.setOnClickListener(v->{side=val;generation++;market(false);});}u.add(body,p,42);u.line(body);u.gap(body,12);
        String subtitle=side.equals("receive")?"可换到"+name(receive):side.equals("pay")?"可拿"+name(receive)+"换其他卡":"与"+name(receive)+"相关的需求";
        u.add(body,u.text(subtitle,15,0xff909090,false),28);
        LinearLayout s=u.row();String[] sk={"ratio","latest","quantity"},sl2={"兑换比例","最新发布","换卡数量"};
        // Tapping the active sort toggles reverse, and tapping another sort resets reverse to
        // false; the arrow is flipped for ratio, e.g. ratio with reverse false shows ↑, quantity
        // with reverse false shows ↓.
        for(int i=0;i<3;i++){String val=sk[i];TextView b=u.text(sl2[i]+(sort.equals(val)?((val.equals("ratio")?!reverse:reverse)?" ↑":" ↓"):""),13,sort.equals(val)?0xffff6a00:0xff909090,sort.equals(val));b.setGravity(Gravity.CENTER);s.addView(b,new LinearLayout.LayoutParams(0,u.d(44),1));b.setOnClickListener(v->{reverse=sort.equals(val)&&!reverse;sort=val;generation++;market(false);});}
        // Choosing the receive card as the other card is stored as empty, meaning any other card.
        s.setBackground(u.bg(0xff181818,8,false));u.add(body,s,44);LinearLayout filterRow=u.row();TextView other=u.text("另一种卡："+(pay.isEmpty()?"全部":name(pay))+"  ▾",13,0xff909090,false);other.setGravity(Gravity.CENTER_VERTICAL);filterRow.addView(other,new LinearLayout.LayoutParams(0,u.d(48),1));other.setOnClickListener(v->choose(pay,true,x->{pay=x.equals(receive)?"":x;generation++;market(false);}));
        TextView refresh=u.text("刷新",14,0xffff6a00,true);refresh.setGravity(Gravity.CENTER);filterRow.addView(refresh,new LinearLayout.LayoutParams(u.d(60),u.d(40)));refresh.setOnClickListener(v->{generation++;market(false);});u.add(body,filterRow,48);
        u.add(body,u.text(sort.equals("ratio")?(reverse?"同一卡种组合内，比例从高到低":"同一卡种组合内，付出更少的排前面"):sort.equals("quantity")?name(receive)+"数量"+(reverse?"从少到多":"从多到少"):(reverse?"较早发布的排前面":"最新发布的排前面"),11,0xff909090,false),28);
        // The publish button goes on root below the scroll view so it stays visible; the new page
        // is given the current receive card and side to pick its default pair.
        u.add(body,status,-2);Button publish=u.button("发起换卡",true,()->{CardSwapFragment f=page("publish","");f.receive=receive;f.side=side;host.show(f,true);});LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,u.d(48));pp.setMargins(u.d(18),u.d(6),u.d(18),u.d(16));root.addView(publish,pp);
        }readMarketPage(offset,append,false);
    }
    /**
     * Drops the call while another read is in flight. requestedOffset is the cursor to load,
     * append pushes the current cursor as a back step, and previous pops one.
     */
    private void readMarketPage(String requestedOffset,boolean append,boolean previous){
        if(readPending)return;
        read("list",fields("receive_code",receive,"counter_code",pay,"side",side,"sort",sort,"direction",reverse?"reverse":"default","offset",requestedOffset),r->{
            // A missing array or more than 100 items is treated as a failed read and leaves the
            // old rows in place.
            JSONArray items=r.optJSONArray("items");if(items==null||items.length()>100){status.setText("换卡列表未能读取，请重试");return;}
            // Example: on page "0" with next offset "20", next page pushes "0" and shows "20";
            // previous then reads "0" and pops it, leaving the stack empty.
            if(append)marketPrevious.add(marketCurrent);if(previous&&!marketPrevious.isEmpty())marketPrevious.remove(marketPrevious.size()-1);
            marketCurrent=requestedOffset;rows.clear();for(int i=0;i<items.length();i++){JSONObject x=items.optJSONObject(i);if(x!=null)rows.put(x.optString("id"),x);}
            // offset now holds the next page cursor, used only by the next-page button through
            // market(true).
            offset=r.optString("next_offset","0");more=r.optBoolean("has_more");drawMarket();});
    }
    /**
     * Replaces only the listing block under the filters, so the filter controls stay as drawn.
     */
    private void drawMarket(){
        if(listing!=null&&listing.getParent()==body)body.removeView(listing);listing=u.col();u.add(body,listing,-2);String group="";
        // When sorting by ratio, a header is inserted each time the give/want pair changes, which
        // relies on the server returning rows grouped by pair.
        for(JSONObject row:rows.values()){String current=row.optString("give_code")+"/"+row.optString("want_code");if(sort.equals("ratio")&&!current.equals(group)){u.add(listing,u.text("提供"+name(row.optString("give_code"))+" · 换取"+name(row.optString("want_code")),12,0xff909090,false),32);group=current;}offerRow(listing,row);}
        if(rows.isEmpty()){
            u.add(listing,u.text("这个筛选条件下暂无换卡需求",15,0xffd6d6d6,true),54);
            u.add(listing,u.text("可查看全部相关需求，或发布自己的换卡需求。",13,0xff909090,false),-2);
            // The reset button appears only when side or pay narrows the list below "all related".
            if(!side.equals("related")||!pay.isEmpty())u.add(listing,u.button("查看全部相关需求",false,()->{side="related";pay="";generation++;market(false);}),44);
        }
        // Previous reads the cursor on top of the stack and pops it only when that read succeeds.
        if(!marketPrevious.isEmpty())u.add(listing,u.button("上一页",false,()->{List<String> pages=marketPrevious;readMarketPage(pages.get(pages.size()-1),false,true);}),48);if(more)u.add(listing,u.button("下一页",false,()->market(true)),48);u.add(listing,u.text("包含我的发布 · 仅展示可换需求；成交前核对手续费及实际到账",11,0xff909090,false),44);
    }
    /**
     * An offer is the user's own if its user_id matches the captured uid or the server marks it
     * with is_self.
     */
    private boolean isSelf(JSONObject offer){return owner!=null&&(owner.stamp.uid.equals(offer.optString("user_id"))||offer.optBoolean("is_self"));}
    private void offerRow(LinearLayout parent,JSONObject offer){
        // The avatar load gets a liveness check so it stops updating once the page is inactive or
        // the session changed.
        boolean mine=isSelf(offer);LinearLayout row=u.col();row.setPadding(0,u.d(12),0,u.d(14));LinearLayout head=u.row();head.setGravity(Gravity.CENTER_VERTICAL);PublicAvatarView avatar=new PublicAvatarView(host,u,4);head.addView(avatar,new LinearLayout.LayoutParams(u.d(32),u.d(32)));if(!offer.optString("user_id").isEmpty())avatar.loadIdentity(host.runtime().api.socketClient(),offer.optString("user_id"),offer.optString("avatar"),()->active&&host.runtime().sessions.current(owner));
        TextView nm=u.text(mine?"我的发布":offer.optString("name","换卡用户"),15,mine?0xffff6a00:0xffd6d6d6,true);nm.setSingleLine(true);nm.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams nameP=new LinearLayout.LayoutParams(0,-2,1);nameP.leftMargin=u.d(9);head.addView(nm,nameP);
        String st=offer.optString("status","open");head.addView(u.text(st.equals("open")?"进行中":st.equals("completed")?"已成交":"已撤回",12,0xff909090,false));
        u.add(row,head,44);
        LinearLayout flow=u.row();flow.setGravity(Gravity.CENTER_VERTICAL);LinearLayout give=u.col();LinearLayout want=u.col();
        // For others' offers the amount received prefers taker_net, the figure after fee, and
        // falls back to remaining_give; own offers show the raw remaining_give.
        u.add(give,u.text(mine?"我拿出":"我可获得",13,0xff909090,false),26);String showGot=offer.optString("taker_net",offer.optString("remaining_give"));String showGive=mine?offer.optString("remaining_give"):showGot;u.add(give,card(offer.optString("give_code"),showGive,80),80);
        u.add(want,u.text(mine?"我想换到":"我需付出",13,0xff909090,false),26);u.add(want,card(offer.optString("want_code"),offer.optString("remaining_want"),80),80);
        flow.addView(give,new LinearLayout.LayoutParams(0,-2,1));TextView arrow=u.text("⇄",20,0xff909090,false);arrow.setGravity(Gravity.CENTER);flow.addView(arrow,new LinearLayout.LayoutParams(u.d(28),-2));flow.addView(want,new LinearLayout.LayoutParams(0,-2,1));
        if(!mode.equals("detail")){Button action=u.button(mine?"管理":"查看",false,()->host.show(page("detail",offer.optString("id")),true));LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(u.d(76),u.d(48));action.setTextSize(14);action.setContentDescription(mine?"管理我的换卡需求":"查看换卡需求并核对报价");ap.leftMargin=u.d(8);flow.addView(action,ap);}u.add(row,flow,-2);
        // Per-unit rate is received divided by given, at 24 decimal places rounded half-up.
        // Example: paying remaining_want 50 for taker_net 99 gives 1.98 per unit. A zero amount
        // skips the line, and a non-numeric field throws NumberFormatException, which is ignored.
        try{String giveCode=mine?offer.optString("give_code"):offer.optString("want_code"),getCode=mine?offer.optString("want_code"):offer.optString("give_code");BigDecimal getAmount=new BigDecimal(mine?offer.optString("remaining_want"):showGot);BigDecimal giveAmount=new BigDecimal(mine?offer.optString("remaining_give"):offer.optString("remaining_want"));if(giveAmount.signum()>0)u.add(row,u.text("每拿出 1 "+name(giveCode)+"，"+(mine?"想换到约 ":"可获得约 ")+number(getAmount.divide(giveAmount,24,RoundingMode.HALF_UP).toPlainString())+" "+name(getCode),11,0xff909090,false),32);}catch(NumberFormatException ignored){}
        u.add(parent,row,-2);u.line(parent);
    }
    /**
     * Numeric decimal entry is capped at 17 characters.
     */
    private EditText input(String hint){EditText e=u.field(hint,false,false);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);e.setSingleLine(true);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});u.add(body,e,52);return e;}
    private void publish(){
        // The stored draft is loaded only when there is no in-memory draft, so values kept from a
        // pause win over disk.
        base("发起换卡");try{if(composeDraft.length()==0)composeDraft=new SupportTextDraftStore(host.runtime().storageContext(),owner.stamp.uid,"swap-compose").load();}catch(Exception ignored){}
        // The default pair comes from the market side; a draft pair is used only when both of its
        // codes are known; equal codes are split, e.g. receive UA on side "receive" gives UA/UA,
        // which becomes UA/UB. publishCodes shares this array, so later picks are what
        // rememberCompose saves.
        u.add(body,u.text("我拿什么，想换什么",23,0xffd6d6d6,true),52);String[] pair=new String[]{side.equals("pay")?receive:"UA",side.equals("pay")?"UB":receive};if(composeDraft.has("give_code")&&Arrays.asList(CODES).contains(composeDraft.optString("give_code"))&&Arrays.asList(CODES).contains(composeDraft.optString("want_code"))){pair[0]=composeDraft.optString("give_code");pair[1]=composeDraft.optString("want_code");}if(pair[0].equals(pair[1]))pair[1]=pair[0].equals("UB")?"UA":"UB";publishCodes=pair;
        TextView give=u.text("我拿出："+name(pair[0])+"  ▾",16,0xffd6d6d6,true);u.add(body,give,44);EditText giveInput=input("拿出数量");publishGive=giveInput;giveInput.setText(composeDraft.optString("give_amount"));u.gap(body,14);
        TextView want=u.text("我想换到："+name(pair[1])+"  ▾",16,0xffd6d6d6,true);u.add(body,want,44);EditText wantInput=input("想换到的数量");publishWant=wantInput;wantInput.setText(composeDraft.optString("want_amount"));TextView summary=u.text("填写数量，核对拿出和换到的卡",14,0xffff6a00,true);summary.setPadding(0,u.d(14),0,u.d(10));u.add(body,summary,-2);
        // Rebuilds the labels and summary from the current pair and fields; when either amount
        // fails to parse with IllegalArgumentException, the hint text comes back.
        Runnable refresh=()->{give.setText("我拿出："+name(pair[0])+"  ▾");want.setText("我想换到："+name(pair[1])+"  ▾");try{String a=number(CardSwapMath.amount(giveInput.getText().toString().trim()).toPlainString()),b=number(CardSwapMath.amount(wantInput.getText().toString().trim()).toPlainString());summary.setText(pair[0].equals(pair[1])?"请选择两种不同的卡":"拿出 "+a+" "+name(pair[0])+"\n想换到 "+b+" "+name(pair[1]));}catch(IllegalArgumentException e){summary.setText("填写数量，核对拿出和换到的卡");}};
        giveInput.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int x){}public void onTextChanged(CharSequence s,int a,int c,int x){refresh.run();}public void afterTextChanged(Editable s){}});
        wantInput.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int x){}public void onTextChanged(CharSequence s,int a,int c,int x){refresh.run();}public void afterTextChanged(Editable s){}});
        // Swapping the direction also swaps the typed amounts; each setText fires the watchers,
        // and the final refresh shows the swapped pair.
        give.setOnClickListener(v->choose(pair[0],false,r->{pair[0]=r;refresh.run();}));want.setOnClickListener(v->choose(pair[1],false,r->{pair[1]=r;refresh.run();}));u.add(body,u.button("交换拿出 / 换到方向",false,()->{String t=pair[0];pair[0]=pair[1];pair[1]=t;String tmp=giveInput.getText().toString();giveInput.setText(wantInput.getText().toString());wantInput.setText(tmp);refresh.run();}),40);u.gap(body,14);u.add(body,u.text("比例和数量由你决定。发布后锁定拿出的卡，未成交部分可随时撤回。",13,0xff909090,false),-2);u.add(body,status,-2);
        // Config supplies the available balance of each card and the fee text shown under the
        // form.
        read("config",fields(),r->{JSONArray balances=r.optJSONArray("cards");StringBuilder text=new StringBuilder("当前可用\n");if(balances!=null)for(int i=0;i<balances.length();i++){JSONObject x=balances.optJSONObject(i);if(x!=null)text.append(name(x.optString("code"))).append(" ").append(number(x.optString("available","0"))).append("    ");}status.setText(text+"\n\n"+r.optString("fee_description","部分卡种互换按1%收取手续费，确认时展示实际到账。"));});
        // Both amounts are validated and the pair checked before the confirm dialog; any exception
        // message, including the same-card one, lands in the status label.
        u.add(body,u.button("发布换卡需求",true,()->{try{String amountA=CardSwapMath.amount(giveInput.getText().toString().trim()).toPlainString(),amountB=CardSwapMath.amount(wantInput.getText().toString().trim()).toPlainString();if(pair[0].equals(pair[1]))throw new IllegalArgumentException("请选择两种不同的卡");confirm("确认发布换卡需求","我拿出 "+number(amountA)+" "+name(pair[0])+"\n我想换到 "+number(amountB)+" "+name(pair[1])+"\n\n发布后锁定拿出的卡，需求会展示在这两种卡的全部相关列表中。",()->command("publish",fields("give_code",pair[0],"want_code",pair[1],"give_amount",amountA,"want_amount",amountB)));}catch(Exception e){status.setText(e.getMessage());}}),48);
    }
    private void detail(){
        // Closed offers show only their row; the owner of an open offer gets only the cancel
        // action.
        base("换卡详情");u.add(body,status,-2);read("detail",fields("offer_id",id),o->{boolean mine=o.optBoolean("is_self");u.add(body,u.text(mine?"我发布的换卡单":o.optString("name")+"的换卡单",21,0xffd6d6d6,true),46);offerRow(body,o);if(!o.optString("status").equals("open")){u.add(body,u.text("此换卡单已结束",16,0xff909090,false),48);return;}
            if(mine){u.add(body,u.button("撤回未成交部分",false,()->confirm("撤回换卡单","剩余 "+number(o.optString("remaining_give"))+" "+name(o.optString("give_code"))+"将回到可用余额。",()->command("cancel",fields("offer_id",id)))),48);return;}
            // The amount starts at the full remaining_give with trailing zeros stripped, e.g.
            // "12.500" becomes "12.5". Accepting checks the value against remaining_give and runs
            // cost() only to reject amounts off the ratio. The quote then supplies pay, net, fee,
            // version and fee_rule, and the accept command sends the quote's version and fee_rule
            // back.
            u.add(body,u.text("我想换到的数量（"+name(o.optString("give_code"))+"）",15,0xffd6d6d6,false),44);EditText amount=input("换到数量");amount.setText(new BigDecimal(o.optString("remaining_give")).stripTrailingZeros().toPlainString());TextView quote=u.text("",16,0xffff6a00,true);u.add(body,quote,46);Runnable refreshQuote=()->{try{quote.setText("需付出 "+number(CardSwapMath.cost(amount.getText().toString(),o.optString("give_amount"),o.optString("want_amount")).toPlainString())+" "+name(o.optString("want_code")));}catch(Exception e){quote.setText("按原比例可换步长："+number(o.optString("fill_step")));}};amount.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int x){}public void onTextChanged(CharSequence s,int a,int c,int x){refreshQuote.run();}public void afterTextChanged(Editable s){}});refreshQuote.run();u.add(body,u.text("双方卡片将同时到账，请核对本次付出和获得的数量。",13,0xff909090,false),44);u.add(body,u.button("确认换卡",true,()->{try{String value=CardSwapMath.amount(amount.getText().toString()).toPlainString();if(new BigDecimal(value).compareTo(new BigDecimal(o.optString("remaining_give")))>0)throw new IllegalArgumentException("超过当前可换数量");CardSwapMath.cost(value,o.optString("give_amount"),o.optString("want_amount")).toPlainString();read("quote",fields("offer_id",id,"receive_amount",value),q->{String fee=q.optString("fee_amount","0");String message="付出 "+number(q.optString("pay_amount"))+" "+name(q.optString("pay_code"))+"\n实际获得 "+number(q.optString("taker_net"))+" "+name(q.optString("receive_code"));if(new BigDecimal(fee).signum()>0)message+="\n手续费（1%）："+number(fee)+" "+name(q.optString("fee_asset_code"))+(owner.stamp.uid.equals(q.optString("fee_payer_id"))?"（从我的到账中扣除）":"（对方承担）");else message+="\n本次手续费：0";confirm("确认这笔换卡",message,()->command("accept",fields("offer_id",id,"version",q.optString("version"),"receive_amount",value,"fee_rule",q.optString("fee_rule"))));});}catch(Exception e){status.setText(e.getMessage());}}),48);});
    }
    // Rebuilds the list at the given page cursor while keeping the earlier page history.
    private void mine(boolean append,String requestedBefore){List<String> history=new ArrayList<>(minePrevious);mineOverride=requestedBefore;mine(false);minePrevious.clear();minePrevious.addAll(history);}
    /**
     * A full rebuild resets before to "0" and clears the back stack; a pending mineOverride from
     * the page-cursor overload replaces that "0" below, and that overload restores the stack
     * afterwards.
     */
    private void mine(boolean append){if(!append){rows.clear();before="0";mineCurrent="0";minePrevious.clear();base("我的换卡");LinearLayout tabs=u.row();String[] modes={"open","fills","history"},labels={"进行中","已成交","已结束"};for(int i=0;i<3;i++){String val=modes[i];TextView b=u.text(labels[i],14,val.equals(mineMode)?0xffff6a00:0xff909090,true);b.setGravity(Gravity.CENTER);tabs.addView(b,new LinearLayout.LayoutParams(0,u.d(44),1));b.setOnClickListener(v->{mineMode=val;generation++;mine(false);});}u.add(body,tabs,44);u.add(body,status,-2);}
        // requestedBefore is fixed before the request so a later change to before cannot alter the
        // cursor recorded for this page.
        String requested=mineOverride;mineOverride=null;if(requested!=null)before=requested;final String requestedBefore=before;read("mine",fields("mode",mineMode,"before_id",before),r->{
            // More than 100 items or a missing array drops the reply without a message; append
            // pushes the page being left onto the back stack.
            JSONArray items=r.optJSONArray("items");if(items==null||items.length()>100)return;if(append)minePrevious.add(mineCurrent);mineCurrent=requestedBefore;rows.clear();for(int i=0;i<items.length();i++){JSONObject x=items.optJSONObject(i);if(x!=null)rows.put(x.optString("id"),x);}
            // In fills, maker decides the sides: a maker paid give_amount and got want_amount, a
            // taker the reverse. Other tabs recompute ratio before drawing each row as an offer.
            if(listing!=null&&listing.getParent()==body)body.removeView(listing);listing=u.col();u.add(body,listing,-2);for(JSONObject item:rows.values()){if(mineMode.equals("fills")){boolean maker=owner.stamp.uid.equals(item.optString("maker_id"));u.add(listing,u.text("付出 "+number(item.optString(maker?"give_amount":"want_amount"))+" "+name(item.optString(maker?"give_code":"want_code"))+"\n获得 "+number(fillNet(item,maker))+" "+name(item.optString(maker?"want_code":"give_code"))+"\n"+item.optString("created_at"),15,0xffd6d6d6,false),90);u.line(listing);}else{item.remove("ratio");try{item.put("ratio",CardSwapMath.ratio(item.optString("give_amount"),item.optString("want_amount")).toPlainString());}catch(Exception ignored){}offerRow(listing,item);}}
            // has_more moves before to the next cursor, so "load more" reads the following page
            // through mine(true); previous is ignored while a read is pending.
            if(rows.isEmpty())u.add(listing,u.text("暂无换卡记录",15,0xff909090,false),80);if(!minePrevious.isEmpty())u.add(listing,u.button("上一页",false,()->{if(readPending)return;List<String> pages=minePrevious;mine(false,before=pages.remove(pages.size()-1));}),48);if(r.optBoolean("has_more")){before=r.optString("next_before");u.add(listing,u.button("加载更多",false,()->mine(true)),44);}});
    }
    /**
     * Subtracts the fee only when the user paid it, e.g. want_amount 100 with fee 1 returns 99.
     */
    private String fillNet(JSONObject x,boolean maker){String amount=x.optString(maker?"want_amount":"give_amount");if(owner.stamp.uid.equals(x.optString("fee_payer_id")))return new BigDecimal(amount).subtract(new BigDecimal(x.optString("fee_amount","0"))).toPlainString();return amount;}
    /**
     * Saves only in publish mode with the form built and the same session. The draft is copied
     * before leaving the thread, and the disk write re-checks the session so one account's draft
     * is not written after a switch.
     */
    private void rememberCompose(){if(!"publish".equals(mode)||publishCodes==null||publishGive==null||publishWant==null||owner==null||!host.runtime().sessions.current(owner))return;try{composeDraft=new JSONObject().put("give_code",publishCodes[0]).put("want_code",publishCodes[1]).put("give_amount",publishGive.getText().toString()).put("want_amount",publishWant.getText().toString());JSONObject draft=new JSONObject(composeDraft.toString());SessionManager.Capture mineOwner=owner;host.runtime().chatDisk.execute(()->{if(!host.runtime().sessions.current(mineOwner))return;try{new SupportTextDraftStore(host.runtime().storageContext(),mineOwner.stamp.uid,"swap-compose").save(draft);}catch(Exception ignored){}});}catch(Exception ignored){}}
    /**
     * Saving on view teardown keeps the draft even when no pause preceded it.
     */
    @Override public void onDestroyView(){rememberCompose();super.onDestroyView();}
    /**
     * Only the confirm button runs the action; the other button just closes the dialog.
     */
    private void confirm(String title,String message,Runnable medium){dialog=new AlertDialog.Builder(host).setTitle(title).setMessage(message).setNegativeButton("再看看",null).setPositiveButton("确认",(d,w)->medium.run()).show();}
    /**
     * The operation is journaled before it is sent, so a crash or lost reply leaves a record that
     * render shows on the check screen; busy blocks a second submit while one is in flight.
     */
    private void command(String action,Map<String,String>fields){if(!current(generation)||busy)return;try{JSONObject operation=journal.begin(owner.stamp.uid,action,fields);pending(operation);send(operation);}catch(Exception e){status.setText(e.getMessage());}}
    private void pending(JSONObject operation){
        // The query looks up the journaled client_id, and retry resends the very same operation
        // with that id, so the server can recognize a repeat.
        base("核对换卡结果");u.add(body,u.text("这笔操作正在核对",22,0xffd6d6d6,true),54);u.add(body,u.text("网络中断也不需要重新发布或重复兑换。先查询同一笔操作的结果。",14,0xff909090,false),-2);u.add(body,status,-2);u.add(body,u.button("查询结果",true,()->{try{read("receipt",fields("client_id",operation.getJSONObject("fields").getString("client_id")),r->{if(r.optBoolean("found"))finish(operation,r.optJSONObject("result"));else status.setText("暂未查询到结果，可使用下方按钮核对同一笔操作");});}catch(Exception e){status.setText("记录未能读取");}}),48);u.add(body,u.button("重试同一笔操作",false,()->send(operation)),48);
    }
    private void send(JSONObject operation){
        if(!current(generation)||busy)return;
                // busy is cleared in the reply whatever the generation. Success goes to finish
                // even when stale, so the journal is still cleared. A rejection clears the journal
                // and re-renders only if still current. Any other outcome keeps the journal so the
                // result can be queried.
                try{JSONObject f=operation.getJSONObject("fields");Map<String,String>fields=new LinkedHashMap<>();Iterator<String>it=f.keys();while(it.hasNext()){String k=it.next();fields.put(k,f.getString(k));}busy=true;status.setText("正在提交，请稍候…");int g=generation;host.runtime().api.post(API,operation.getString("action"),fields,r->{busy=false;if(r.status==LegacyApiClient.Status.SUCCESS&&r.data!=null)finish(operation,r.data);else if(r.status==LegacyApiClient.Status.REJECTED){try{journal.clear(owner.stamp.uid,f.optString("client_id"));}catch(Exception ignored){}if(current(g)){render();host.notice("未完成换卡",r.message);}}else if(current(g))status.setText("结果尚未确认，请查询同一笔操作");});}
        catch(Exception e){busy=false;status.setText("结果尚未确认，请保留这笔操作并查询结果");}
    }
    private void finish(JSONObject operation,JSONObject result){
        // The receipt must match owner uid, client_id and action, or the journal stays and the
        // status asks for a check. After clearing, a publish also wipes the draft. A page no
        // longer visible stops there; otherwise publish returns to the market showing the given
        // card by latest, accept opens fills, and cancel opens open offers, with the arguments
        // updated so recreation lands there.
        try{String client=operation.getJSONObject("fields").getString("client_id");if(result==null||!owner.stamp.uid.equals(result.optString("owner_uid"))||!client.equals(result.optString("client_id"))||!operation.getString("action").equals(result.optString("operation")))throw new IllegalStateException();journal.clear(owner.stamp.uid,client);if("publish".equals(operation.optString("action"))){composeDraft=new JSONObject();publishWant=null;publishGive=null;try{new SupportTextDraftStore(host.runtime().storageContext(),owner.stamp.uid,"swap-compose").clear();}catch(Exception ignored){}}if(!active||!isAdded()||!host.runtime().sessions.current(owner))return;String action=operation.optString("action");if(action.equals("publish")){mode="market";receive=operation.getJSONObject("fields").optString("give_code","UA");side="related";pay="";sort="latest";reverse=false;}else{mode="mine";mineMode=action.equals("accept")?"fills":"open";}getArguments().putString("mode",mode);getArguments().putString("id","");generation++;render();host.notice(action.equals("publish")?"换卡需求已发布":"操作完成",action.equals("accept")?"换卡成功，双方卡片已到账":action.equals("cancel")?"已撤回，未成交部分已解锁":"已回到大厅，可查看带有“我的发布”标记的需求，也可在“我的”中管理。");
        }catch(Exception e){if(active)status.setText("回执待核对，请查询原操作结果");}
    }
}
